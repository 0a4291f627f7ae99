/*
 * Lets one callback object implement thirteen interfaces. Each callback method casts four stored
 * untyped slots to the types its handler declares and appends its own result. Some methods switch
 * on mode to pick among several handlers. Others always call one handler and ignore mode. The
 * creator must therefore pick a mode and fill the slots to match the single method that will
 * actually be called, because any mismatch fails as a ClassCastException only at callback time.
 */
package app.raldaria.preview;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// One callback object for several interfaces; each method forwards the captured values and its result
// to the handler chosen by mode.
public final class MultiCallback implements Alerts.Coins, Alerts.Pools, Chain.Holdings, Net.Coded, MainActivity.Coins,
                                    Supa.Json, Views.Scrub, OnChain.Done, MainActivity.Found, MoneyBack.Owed,
                                    Socials.Saved, MainActivity.Pick, Xray.Priced {
    public final int mode;
    public final Object third;
    public final Object first;
    public final Object second;
    public final Object fourth;

    /**
     * Dedicated form for mode 1. The parameters are stored out of order, with context in third,
     * pos in first, book in second and then in fourth, so that they match the slot casts in
     * got(List) case 1.
     */
    public MultiCallback(Context context, LinkedHashMap pos, Book book, ActionRunner2 then) {
        mode = 1;
        third = context;
        first = pos;
        second = book;
        fourth = then;
    }

    @Override
    public void got(int code, String body) {
        // Modes 3 and 4 go to specific Clans handlers. Any other mode, including one made for a
        // different interface, falls through to onListReply and must then hold an array of
        // JSONArray in first.
        switch (mode) {
            case 3:
                Clans.onFieldReply((EditText) first, (TextView) second, (Runnable[]) third, (MainActivity) fourth, code, body);
                return;
            case 4:
                Clans.onObjectReply((LinearLayout) first, (MainActivity) second, (JSONObject) third, (String) fourth, code, body);
                return;
            default:
                Clans.onListReply((JSONArray[]) first, (LinearLayout) second, (MainActivity) third, (Runnable[]) fourth, code, body);
                return;
        }
    }

    /**
     * General form. The slots are stored as passed, so their types must match what the target
     * method casts for this mode.
     */
    public MultiCallback(Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Fixes mode 12 and stores the values in the slots that got(Map, boolean) reads. That method
     * does not check mode at all.
     */
    public MultiCallback(MainActivity activity, ArrayList group, Map coins, List prices) {
        mode = 12;
        this.second = activity;
        this.third = group;
        this.first = coins;
        this.fourth = prices;
    }

    @Override public void got(List coins) {
        // Modes 0, 1 and 6 are explicit. Every other mode goes to ExitLab.showOrRetry with a
        // MainActivity in first.
        switch (mode) {
            case 0: Alerts.processPriced((Map) first, (Book) second, (Context) third, (Runnable) fourth, coins); break;
            case 1: {
                Alerts.startWatching((Context) third, (LinkedHashMap) first, (Book) second, (ActionRunner2) fourth, coins);
                break;
            }
            case 6: Compare.checkPairLoaded((CompareSlot) first, (MainActivity) second, (ArrayList) third, (ArrayList) fourth, coins); break;
            default: ExitLab.showOrRetry((MainActivity) first, (LinearLayout) second, (LinkedHashMap) third, (ArrayList) fourth, coins); break;
        }
    }

    @Override public void got(Map tokens, boolean hadError) {
        // Ignores mode. The map slot first is passed after the activity and the list, and the
        // tokens and error flag follow.
        MainActivity.holdRestList((MainActivity) second, (ArrayList) third, (Map) first, (List) fourth, tokens, hadError);
    }

    @Override public void got(JSONObject got) {
        // Mode 2 routes to Away.onRuleReply. Every other mode opens a coin object and needs a
        // MainActivity, an axis chart, a Coin and an array of Runnable.
        switch (mode) {
            case 2: {
                Away.onRuleReply((Exits.Rule) first, (Away.Done) second, (Context) third, (String) fourth, got);
                break;
            }
            default: MainActivity.openCoinObject((MainActivity) first, (Look.AxisChart) second, (Coin) third, (Runnable[]) fourth, got); break;
        }
    }

    @Override
    public void got(JSONObject root, int code, String body) {
        // Mode 8 runs the money sheet. Any other mode shows a status reply and expects TextViews
        // in the first, third and fourth slots.
        switch (mode) {
            case 8: MainActivity.runMoneySheet((MainActivity) first, (boolean[]) second, (TextView) third, (String[]) fourth, root, code, body); break;
            default: MoneyMore.showStatusReply((TextView) first, (MainActivity) second, (TextView) third, (TextView) fourth, root, code, body); break;
        }
    }

    @Override
    public void at(int i) {
        // This and the remaining methods ignore mode. Each always calls one fixed handler with the
        // four slots cast in its own way.
        MainActivity.openCoinFigures((ScrubData) first, (TextView) second, (TextView) third, (TextView) fourth, i);
    }

    @Override
    public void done(boolean ok, String error) {
        MainActivity.coinToolsUpdate((MainActivity) first, (LinearLayout) second, (long[]) third, (Runnable[]) fourth, ok, error);
    }

    @Override public void owed(long raw) {
        MoneyBack.showOwed((TextView) first, (MainActivity) second, (TextView) third, (String) fourth, raw);
    }

    @Override
    public void pick(String which) {
        Trader.applyPick((MainActivity) first, (LinearLayout) second, (String) third, (String) fourth, which);
    }

    @Override
    public void ok(boolean onThisDevice) {
        Socials.showLinkResult((MainActivity) first, (String[]) second, (String) third, (String) fourth, onThisDevice);
    }

    @Override public void got(Map priced) {
        // Like every other method here, it sends its argument last, after the four slots.
        Xray.rowsBuilt((MainActivity) first, (LinearLayout) second, (String) third, (Xray.Snap) fourth, priced);
    }
}
