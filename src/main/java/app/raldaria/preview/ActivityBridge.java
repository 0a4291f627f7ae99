/*
 * Adapts a single MainActivity to a dozen callback interfaces, so one object can be handed to
 * network, chart, order and list code. Methods whose interface has a single target forward
 * straight to the activity and ignore kind. By contrast, got(int, String), got(Coin, boolean),
 * pick(String) and refresh() use kind to choose among several handlers. All these switches share
 * the same kind numbers, so a bridge built for one purpose still answers every interface, and an
 * unmatched kind falls to each switch's default.
 */
package app.raldaria.preview;

import org.json.JSONObject;

public final class ActivityBridge implements AppFeel.Found, Net.Coded, Heatmap.Pick,
        Chain.Got, MainActivity.Pick, Exits.Fired, Orders.Fired,
        DevWatch.Bought, Pull.Refresh, Copy.Changed, Picks.Ribbon.Open, Chain.Holdings {
    /**
     * Chooses the target in the switch-based callbacks. The values used run from 0 to 24 with
     * gaps, and the caller must pass the number the intended method checks for.
     */
    public final int kind;
    public final MainActivity activity;

    public ActivityBridge(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void fired(JSONObject order, Coin coin) {
        activity.orderFired(order, coin);
    }

    @Override
    public void got(JSONObject arr) {
        MainActivity.loadRealHoldingsDone(activity, arr);
    }

    @Override
    public void got(int status, String body) {
        // Kinds 2 and 3 send the status and body to join or leave a clan, and every other kind
        // shows the clan.
        switch (kind) {
            case 2:
                Clans.joinClan(activity, status, body);
                break;
            case 3:
                Clans.leaveClan(activity, status, body);
                break;
            default:
                Clans.showClan(activity, status, body);
                break;
        }
    }

    @Override
    public void got(double pot, double yours, double lose, String token) {
        MainActivity.potLoaded(activity, pot, yours, lose, token);
    }

    @Override
    public void got(Coin coin, boolean copied) {
        // Only kind 0 offers the coin; every other kind opens it.
        switch (kind) {
            case 0:
                AppFeel.offerCoin(activity, coin, copied);
                break;
            default:
                AppFeel.openResolved(activity, coin, copied);
                break;
        }
    }

    @Override
    public void fired(Exits.Rule rule, String symbol, Coin coin) {
        activity.exitFired(rule, symbol, coin);
    }

    @Override
    public void open(Coin coin) {
        activity.openCoin(coin);
    }

    @Override
    public void pick(Coin coin) {
        // Has the same effect as open(Coin), since both interfaces lead to activity.openCoin.
        activity.openCoin(coin);
    }

    @Override
    public void pick(String symbol) {
        // For example, kind 13 sends the symbol to buildRanksLabel2. A kind that only refresh()
        // handles, such as 12, reaches buildHomeLabel if pick is called on it.
        switch (kind) {
            case 7:
                MainActivity.paintDeskTab(activity, symbol);
                break;
            case 11:
                MainActivity.runTrenchesTabs(activity, symbol);
                break;
            case 13:
                MainActivity.buildRanksLabel2(activity, symbol);
                break;
            case 14:
                MainActivity.buildRanksLabel(activity, symbol);
                break;
            case 16:
                MainActivity.buildCopyClick(activity, symbol);
                break;
            case 19:
                MainActivity.buildProfileLabel(activity, symbol);
                break;
            case 20:
                MainActivity.buildProfileUpdate(activity, symbol);
                break;
            default:
                MainActivity.buildHomeLabel(activity, symbol);
                break;
        }
    }

    @Override
    public void refresh() {
        // Kinds with no case here, including those that pick(String) uses, fall back to
        // activity.fillJournal.
        switch (kind) {
            case 12:
                MainActivity.buildTrenchesNow(activity);
                break;
            case 15:
                MainActivity.buildRanksNow(activity);
                break;
            case 17:
                MainActivity.buildCopyAction(activity);
                break;
            case 21:
                MainActivity.buildProfileNow(activity);
                break;
            case 24:
                MainActivity.buildHomeStep(activity);
                break;
            default:
                activity.fillJournal();
                break;
        }
    }

    @Override
    public void changed() {
        MainActivity.buildCopyRun(activity);
    }

    @Override
    public void bought(String mint, int meta, String what) {
        MainActivity.refreshHeldRow(activity, mint, meta, what);
    }
}
