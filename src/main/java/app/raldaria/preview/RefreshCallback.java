/*
 * Serves two callback roles over one Runnable array. A coded reply always goes to
 * Clans.runWithCode regardless of kind. A refresh goes to Tracked.runNext for kind 1 and to
 * Xray.runFirstTask for any other kind.
 */
package app.raldaria.preview;

public final class RefreshCallback implements Net.Coded, Pull.Refresh {
    public final int kind;
    public final Runnable[] runnables;

    public RefreshCallback(int kind, Runnable[] runnables) {
        this.kind = kind;
        this.runnables = runnables;
    }

    @Override
    public void got(int code, String raw) {
        Clans.runWithCode(runnables, code, raw);
    }

    @Override
    public void refresh() {
        // The default label is written first but still catches every kind except 1.
        switch (kind) {
            default:
                 Xray.runFirstTask(runnables);
                 break;
            case 1:
                 Tracked.runNext(runnables);
                 break;
        }
    }
}
