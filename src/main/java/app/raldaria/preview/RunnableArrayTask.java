/*
 * Runs a step over a Runnable array: kind 0 hands it to Tracked.postNext, and any other kind to
 * MainActivity.realSheetRun. The constructor stores the array reference without copying it.
 */
package app.raldaria.preview;

public final class RunnableArrayTask implements Runnable {
    public final int kind;
    public final Runnable[] runnables;

    public RunnableArrayTask(int kind, Runnable[] runnables) {
        this.kind = kind;
        this.runnables = runnables;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                 Tracked.postNext(runnables);
                 break;
            default:
                 MainActivity.realSheetRun(runnables);
                 break;
        }
    }
}
