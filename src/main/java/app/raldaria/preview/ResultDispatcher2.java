/*
 * Routes a finished Net request to one of fifteen screen-filling callbacks, chosen by the integer
 * mode fixed at construction. Every callback gets the target layout, the activity, and the raw
 * result and error. The caller picks the mode when it starts the request, so the mode number is
 * the only link between a request and its renderer.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

public final class ResultDispatcher2 implements Net.Done {
    public final MainActivity activity; public final LinearLayout layout;
    public final int mode;
    /**
     * The two constructors differ only in parameter order and store the same three fields, so call
     * sites can pass layout and activity in either order.
     */
    public ResultDispatcher2(LinearLayout layout, MainActivity activity, int mode) {
        this.mode = mode; this.layout = layout; this.activity = activity; }
    public ResultDispatcher2(MainActivity activity, LinearLayout layout, int mode) {
        this.mode = mode; this.activity = activity; this.layout = layout; }
    /**
     * Mode 14 and any value outside 0 to 13 both end in Trader.showCoins, so a mistyped mode shows
     * that list and raises no error.
     */
    @Override public final void done(String result, Exception error) {
        switch (mode) {
            case 0: Account.showDevices(layout, activity, result, error); break;
            case 1: Challenge.onPodiumsLoaded(layout, activity, result, error); break;
            case 2: app.raldaria.preview.Clans.showList(layout, activity, result, error); break;
            case 3: CopyMore.showList(layout, activity, result, error); break;
            case 4: Dm.fillList(layout, activity, result, error); break;
            case 5: Feed.showSurges(layout, activity, result, error); break;
            case 6: Inbox.fillNotifications(layout, activity, result, error); break;
            case 7: Invite.showEarnings(layout, activity, result, error); break;
            case 8: MainActivity.openClanOldError(layout, activity, result, error); break;
            case 9: MainActivity.openClanOldFailed(layout, activity, result, error); break;
            case 10: MainActivity.openClanFailed(layout, activity, result, error); break;
            case 11: Pages.showNews(layout, activity, result, error); break;
            case 12: SmartMoney.onSmartMoneyLoaded(layout, activity, result, error); break;
            case 13: Trader.showHoldings(layout, activity, result, error); break;
            default: Trader.showCoins(layout, activity, result, error); break; } } }
