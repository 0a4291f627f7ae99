/*
 * Adapts one Net.Done result callback to one of five static handlers, chosen by the kind fixed at
 * construction. Each handler receives the stored activity and callback, plus the result string and
 * exception exactly as delivered.
 */
package app.raldaria.preview;

public final class DoneRouter4 implements Net.Done {
    // Selects which handler receives the result.
    public final int kind;
    public final Runnable callback;
    public final MainActivity activity;

    public DoneRouter4(MainActivity activity, Runnable callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void done(String str, Exception exc) {
        switch (kind) {
            case 0:
                Account.onSaveResult(activity, callback, str, exc);
                return;
            case 1:
                MainActivity.ensureBoardError(activity, callback, str, exc);
                return;
            case 2:
                MainActivity.loadRatingsFailed(activity, callback, str, exc);
                return;
            case 3:
                MainActivity.fetchSolFailed(activity, callback, str, exc);
                return;
            default:
                // Any kind other than 0 to 3, negative values included, falls through to the board
                // backup error handler.
                MainActivity.backupBoardError(activity, callback, str, exc);
                return;
        }
    }
}
