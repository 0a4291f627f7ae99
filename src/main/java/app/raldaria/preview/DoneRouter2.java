/*
 * Net.Done callback that forwards each result and error unchanged to one of ten static handlers
 * picked by type. It keeps no state besides type, so a single instance per type can serve many
 * requests.
 */
package app.raldaria.preview;

public final class DoneRouter2 implements Net.Done {
    public final int type;

    public DoneRouter2(int type) {
        this.type = type;
    }

    @Override
    public void done(String result, Exception error) {
        // Types above 8 or below 0 all fall through to Sync.onThesisError.
        switch (type) {
            case 0: CopyMore.ignoreError(result, error); break;
            case 1: CopyMore.ignoreResult(result, error); break;
            case 2: Crash.onReportError(result, error); break;
            case 3: Dm.ignoreError(result, error); break;
            case 4: Inbox.onLoadError(result, error); break;
            case 5: MainActivity.ignoreResponse(result, error); break;
            case 6: Social.onCopiersFetched(result, error); break;
            case 7: Sync.onClearError(result, error); break;
            case 8: Sync.onPaid(result, error); break;
            default: Sync.onThesisError(result, error); break;
        }
    }
}
