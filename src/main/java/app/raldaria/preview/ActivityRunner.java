/*
 * Packages one of four MainActivity steps as a Runnable, each given the stored activity and
 * callback. Kind comes straight from the caller, and any value outside 0 to 2 runs openCoinRun.
 */
package app.raldaria.preview;

public final class ActivityRunner implements Runnable {
    // Selects the MainActivity step that run() performs.
    public final int kind;
    public final MainActivity activity;
    public final Runnable callback;

    public ActivityRunner(MainActivity activity, Runnable callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.runCoinToolsPost(activity, callback);
                return;
            case 1:
                MainActivity.boardControlsRun(activity, callback);
                return;
            case 2:
                MainActivity.tradeSheetRun(activity, callback);
                return;
            default:
                MainActivity.openCoinRun(activity, callback);
                return;
        }
    }
}
