/*
 * Sends a network result that needs only the activity to one of five handlers, chosen by the mode
 * fixed at construction.
 */
package app.raldaria.preview;

public final class ActivityDoneRouter implements Net.Done {
    public final int mode;
    public final MainActivity activity;

    public ActivityDoneRouter(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void done(String body, Exception err) {
        // 0 calls Account.onSignOutEverywhere, 1 calls Invite.sendAfterLookup, 2 and 3 call
        // MainActivity.resumeError and ensureBoardFailed, and every other value calls
        // Sync.importSwaps. Body and error pass through unchanged.
        switch (mode) {
            case 0:
                Account.onSignOutEverywhere(this.activity, body, err);
                break;
            case 1:
                Invite.sendAfterLookup(this.activity, body, err);
                break;
            case 2:
                MainActivity.resumeError(this.activity, body, err);
                break;
            case 3:
                MainActivity.ensureBoardFailed(this.activity, body, err);
                break;
            default:
                Sync.importSwaps(this.activity, body, err);
                break;
        }
    }
}
