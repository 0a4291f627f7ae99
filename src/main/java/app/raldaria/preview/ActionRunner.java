/*
 * Wraps a MainActivity and a selector into a Runnable, so that a no-argument action from the
 * account, theme, funds, picks or activity code can be posted or passed as a callback. Each call
 * to run() performs exactly one action. The runner keeps no state of its own, so the same instance
 * can be run many times.
 */
package app.raldaria.preview;

// kind selects which activity action run() performs.
public final class ActionRunner implements Runnable {
    /**
     * Values 0 to 28 have their own cases. Any other value, including a negative one, runs
     * onCreateTap.
     */
    public final int kind;
    public final MainActivity activity;

    public ActionRunner(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Most cases call static helpers that take the activity as an argument, while cases 19 and
        // 24 call instance methods on the activity directly.
        switch (kind) {
            case 0:
                Account.resetTradeNotes(activity);
                break;
            case 1:
                Account.showPictureError(activity);
                break;
            case 2:
                Account.signOutEverywhere(activity);
                break;
            case 3:
                Appearance.resetTheme(activity);
                break;
            case 4:
                Appearance.pickTheme(activity);
                break;
            case 5:
                Appearance.applyTheme(activity);
                break;
            case 6:
                Funds.onBuyWithCard(activity);
                break;
            case 7:
                Funds.onDepositCrypto(activity);
                break;
            case 8:
                Funds.onCashOut(activity);
                break;
            case 9:
                Funds.openMoneySheet(activity);
                break;
            case 10:
                MoneyBack.runAfterSell(activity);
                break;
            case 11:
                Picks.back2(activity);
                break;
            case 12:
                Picks.goBack(activity);
                break;
            case 13:
                Picks.resetStage(activity);
                break;
            case 14:
                Picks$10.goOffline(activity);
                break;
            case 15:
                Picks$10.goBack(activity);
                break;
            case 16:
                MainActivity.lockIfAskedNow(activity);
                break;
            case 17:
                MainActivity.boardArrivedNow(activity);
                break;
            case 18:
                MainActivity.paintTrenchesRun(activity);
                break;
            case 19:
                activity.openTopsAtTop();
                break;
            case 20:
                MainActivity.armAfterLiveBuyRun(activity);
                break;
            case 21:
                MainActivity.loadCoinsStep(activity);
                break;
            case 22:
                MainActivity.paintDeskRefresh(activity);
                break;
            case 23:
                MainActivity.paintDeskNow(activity);
                break;
            case 24:
                activity.paintRecent();
                break;
            case 25:
                MainActivity.readLiveHeldNow(activity);
                break;
            case 26:
                MainActivity.awayWatchTick(activity);
                break;
            case 27:
                // The onCreate steps sit at the end of the range, so an out-of-range kind lands on
                // onCreateTap instead of failing.
                MainActivity.onCreateInit(activity);
                break;
            case 28:
                MainActivity.onCreateNext(activity);
                break;
            default:
                MainActivity.onCreateTap(activity);
                break;
        }
    }
}
