/*
 * Lets one callback object implement thirteen interfaces. Each callback method casts four stored
 * untyped slots to the types its handler declares and appends its own result. Some methods switch
 * on mode to pick among several handlers. Others always call one handler and ignore mode. The
 * creator must therefore pick a mode and fill the slots to match the single method that will
 * actually be called, because any mismatch fails as a ClassCastException only at callback time.
 *
 * The constructors that take five slots build a second family that implements seven more callback
 * interfaces. Every callback method of that family reads the same five Object slots but gives them a
 * different meaning and a different target handler. An instance therefore works only through the
 * interface its slots were filled for. Only got(List) looks at mode; the other methods ignore it. The
 * flag five marks that family, and the methods both families declare dispatch on it.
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// One callback object for several interfaces; each method forwards the captured values and its result
// to the handler chosen by mode.
public final class MultiCallback implements Alerts.Coins, Alerts.Pools, Chain.Holdings, Net.Coded, MainActivity.Coins,
                                    Supa.Json, Views.Scrub, OnChain.Done, MainActivity.Found, MoneyBack.Owed,
                                    Socials.Saved, MainActivity.Pick, Xray.Priced, Away.Done, Live.Sent, Chain.Got,
                                    Rug.Route {
    /**
     * In the five-slot family, read only by got(List). Mode 2 goes to Compare.showWhenLoaded and
     * any other value to MainActivity.openWhereResult.
     */
    public final int mode;
    public final Object third;
    public final Object first;
    public final Object second;
    public final Object fourth;
    public final Object ints;
    public final Object activity;
    public final Object runnables;
    public final Object coin;
    public final Object label;
    /** True for the five-slot family (constructors with five slots), false for the four-slot one. */
    private final boolean five;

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
        ints = null;  this.activity = null;  runnables = null;  coin = null;  label = null;  five = false;
    }

    @Override
    public void got(int code, String body) {
        if (five) {
            // Reads the slots as a Set array, a layout, the activity, a String and a Runnable array,
            // then appends code and body.
            Clans.onCodedResult(
                (Set[]) this.ints,
                (LinearLayout) this.activity,
                (MainActivity) this.runnables,
                (String) this.coin,
                (Runnable[]) this.label,
                code,
                body);
            return;
        }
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
        ints = null;  this.activity = null;  runnables = null;  coin = null;  label = null;  five = false;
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
        ints = null;  this.activity = null;  runnables = null;  coin = null;  label = null;  five = false;
    }

    @Override public void got(List coins) {
        if (five) {
            switch (mode) {
                case 2:
                    Compare.showWhenLoaded(
                        (MainActivity) this.ints,
                        (LinearLayout) this.activity,
                        (LinearLayout) this.runnables,
                        (Coin) this.coin,
                        (String) this.label,
                        coins);
                    break;
                default:
                    MainActivity.openWhereResult(
                        (MainActivity) this.activity,
                        (int[]) this.ints,
                        (Runnable[]) this.runnables,
                        (Coin) this.coin,
                        (String) this.label,
                        coins);
                    break;
            }
            return;
        }
        // Modes 0, 1 and 6 are explicit. Every other mode goes to ExitLab.showOrRetry with a
        // MainActivity in first.
        switch (mode) {
            case 0: Alerts.processPriced((Map) first, (Book) second, (Context) third, (Runnable) fourth, coins); break;
            case 1: {
                Alerts.startWatching((Context) third, (LinkedHashMap) first, (Book) second, (ActionRunner2) fourth, coins);
                break;
            }
            case 6: Compare.checkPairLoaded((MainActivity.Coins) first, (MainActivity) second, (ArrayList) third, (ArrayList) fourth, coins); break;
            default: ExitLab.showOrRetry((MainActivity) first, (LinearLayout) second, (LinkedHashMap) third, (ArrayList) fourth, coins); break;
        }
    }

    @Override public void got(Map tokens, boolean hadError) {
        if (five) {
            // Here the activity sits in ints and an ArrayList sits in activity, so this callback
            // requires the general constructor.
            MainActivity.readLiveHeldStep(
                (MainActivity) this.ints,
                (ArrayList) this.activity,
                (Map) this.runnables,
                (List) this.coin,
                (Runnable) this.label,
                tokens,
                hadError);
            return;
        }
        // Ignores mode. The map slot first is passed after the activity and the list, and the
        // tokens and error flag follow.
        MainActivity.holdRestList((MainActivity) second, (ArrayList) third, (Map) first, (List) fourth, tokens, hadError);
    }

    @Override public void got(JSONObject got) {
        if (five) {
            // Reads two lists, a boolean array, a Coin and a Rug.Done, then passes the JSON body last.
            Rug.parseRoute(
                (List) this.ints,
                (List) this.activity,
                (boolean[]) this.runnables,
                (Coin) this.coin,
                (Rug.Done) this.label,
                got);
            return;
        }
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
        if (five) {
            Away.onRuleDone(
                (int[]) this.ints,
                (Exits.Rule) this.runnables,
                (Context) this.coin,
                (int[]) this.activity,
                (Away.Done) this.label,
                ok,
                error);
            return;
        }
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

    /**
     * Fills the slots for done: the Context goes in coin and the second int array in activity,
     * which is where Away.onRuleDone reads them.
     */
    public MultiCallback(int[] holds, Exits.Rule rule, Context id, int[] cb, Away.Done err) {
        this.mode = 0;
        this.ints = holds;
        this.runnables = rule;
        this.coin = id;
        this.activity = cb;
        this.label = err;
        first = null;  second = null;  third = null;  fourth = null;  five = true;
    }

    /**
     * Sets up the slots for got(List) with a mode other than 2, so activity, level, box, coin and
     * lane reach openWhereResult in that order.
     */
    public MultiCallback(Coin coin, MainActivity activity, String lane, int[] level, Runnable[] box) {
        mode = 4;
        this.activity = activity;
        this.ints = level;
        this.runnables = box;
        this.coin = coin;
        this.label = lane;
        first = null;  second = null;  third = null;  fourth = null;  five = true;
    }

    /**
     * General form. The caller arranges the slots for whichever callback will fire, for example a
     * MainActivity in parent for mode 2 of got(List) or for readLiveHeldStep.
     */
    public MultiCallback(Object parent, Object close, Object style, Object hold, Object group, int mode) {
        this.mode = mode;
        this.ints = parent;
        this.activity = close;
        this.runnables = style;
        this.coin = hold;
        this.label = group;
        first = null;  second = null;  third = null;  fourth = null;  five = true;
    }

    @Override
    public void got(double current, double target, double reference, String label) {
        // Reads all five slots as three double arrays and two TextViews. The four reported values
        // follow them unchanged.
        MoneyMore.onChainGot(
            (double[]) this.ints,
            (double[]) this.activity,
            (double[]) this.runnables,
            (TextView) this.coin,
            (TextView) this.label,
            current,
            target,
            reference,
            label);
    }

    @Override
    public void sent(String ra, String txid) {
        // Here ints holds a Launch instance, and the other slots hold a Runnable and three
        // strings.
        Launch.onSent(
            (Launch) this.ints,
            (Runnable) this.activity,
            (String) this.runnables,
            (String) this.coin,
            (String) this.label,
            ra,
            txid);
    }
}
