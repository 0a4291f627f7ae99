/*
 * Handles clicks on many of MainActivity's buttons with one listener class, instead of one class
 * per button. Each instance holds the activity and a kind number fixed at construction. On a
 * click, the switch calls the static MainActivity handler for that kind and passes it the activity
 * and the clicked view. Because the number alone picks the handler, giving a button the wrong kind
 * sends its clicks to another button's handler without any error.
 */
package app.raldaria.preview;

import android.view.View;

// One click listener for many of MainActivity's buttons; the kind number picks the handler.
public final class ActivityClickListener implements View.OnClickListener {

    /**
     * Chooses the handler. Values 0 to 28 each map to their own method, and every other value maps
     * to trenchesTabsClick.
     */
    public final int kind;
    public final MainActivity activity;

    /**
     * Keeps a reference to the activity for as long as the listener stays attached to a view.
     */
    public ActivityClickListener(MainActivity activity, int what) { this.activity = activity; this.kind = what; }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: MainActivity.runTrenchesSettings(activity, v); break;
            case 1: MainActivity.tabBarOldClick(activity, v); break;
            case 2: MainActivity.tabBarOldClick2(activity, v); break;
            case 3: MainActivity.paintWalletTap2(activity, v); break;
            case 4: MainActivity.walletTapped(activity, v); break;
            case 5: MainActivity.paintWalletClick(activity, v); break;
            case 6: MainActivity.paintWalletTap(activity, v); break;
            case 7: MainActivity.paintWalletNow(activity, v); break;
            case 8: MainActivity.orderFiredView(activity, v); break;
            case 9: MainActivity.runPagesMenuOld(activity, v); break;
            case 10: MainActivity.trenchesTopTap(activity, v); break;
            case 11: MainActivity.runTrenchesTop(activity, v); break;
            case 12: MainActivity.trenchesTopClick(activity, v); break;
            case 13: MainActivity.openCoinHeader(activity, v); break;
            case 14: MainActivity.paintRecentClick(activity, v); break;
            case 15: MainActivity.journalFiltersClick(activity, v); break;
            case 16: MainActivity.activityStripTop(activity, v); break;
            case 17: MainActivity.backButtonClick(activity, v); break;
            case 18: MainActivity.rankBannerTap(activity, v); break;
            case 19: MainActivity.paintDeskClick(activity, v); break;
            case 20: MainActivity.boardControlClick(activity, v); break;
            case 21: MainActivity.runBoardControls(activity, v); break;
            case 22: MainActivity.fillAlertsHeader(activity, v); break;
            case 23: MainActivity.dustSwitchClick(activity, v); break;
            case 24: MainActivity.drawRealClick(activity, v); break;
            case 25: MainActivity.tradeSheetView(activity, v); break;
            case 26: MainActivity.runTrendingSettings(activity, v); break;
            case 27: MainActivity.fillJournalClick(activity, v); break;
            case 28: MainActivity.fillJournalTap(activity, v); break;
            // This default branch catches every value not matched above, so an out-of-range kind
            // still runs trenchesTabsClick.
            default: MainActivity.trenchesTabsClick(activity, v);
        }
    }
}
