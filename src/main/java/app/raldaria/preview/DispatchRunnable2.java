/*
 * Maps a fixed integer code to one static call that takes no arguments, so a single Runnable class
 * can carry many different tasks. Codes 0 to 19 each pick their own call, and any other value
 * falls through to MainActivity.runExitFired. Nothing is shared between instances except the
 * static methods they reach.
 */
package app.raldaria.preview;

/** Runs one of several static tasks, chosen by code. */
public final class DispatchRunnable2 implements Runnable {
    /**
     * Final, so an instance always runs the same task every time it is invoked.
     */
    public final int code;

    public DispatchRunnable2(int code) {
        this.code = code;
    }

    @Override
    public final void run() {
        // Each case returns at once, so exactly one call runs per run().
        switch (code) {
            case 0:
                CardWeb.Bridge.closeOverlay();
                return;
            case 1:
                ChainLive.connect();
                return;
            case 2:
                Look.Sparks.writeKept();
                return;
            case 3:
                Picks.topLine2();
                return;
            case 4:
                Picks.runHidePill();
                return;
            case 5:
                Picks.Typing.heartbeatTask();
                return;
            case 6:
                Picks.Typing.resetTask();
                return;
            case 7:
                Social.profFlush();
                return;
            case 8:
                Social.flush();
                return;
            case 9:
                TopBar.doNothing();
                return;
            case 10:
                MainActivity.flashBuyStatic();
                return;
            case 11:
                MainActivity.loadCopyingTask();
                return;
            case 12:
                MainActivity.startCopyStep();
                return;
            case 13:
                MainActivity.startCopyNow();
                return;
            case 14:
                MainActivity.runRefreshHeld();
                return;
            case 15:
                MainActivity.orderFiredNow();
                return;
            case 16:
                MainActivity.flashSellNow();
                return;
            case 17:
                MainActivity.refreshHeldAll();
                return;
            case 18:
                MainActivity.runLoadRanks();
                return;
            case 19:
                MainActivity.initRun();
                return;
            // Negative codes and codes above 19 all land here.
            default:
                MainActivity.runExitFired();
        }
    }
}
