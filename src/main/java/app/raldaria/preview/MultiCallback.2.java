/*
 * Implements seven callback interfaces in one class, so a single instance can be handed to
 * whichever of them a caller needs. Every callback method reads the same five Object slots but
 * gives them a different meaning and a different target handler. An instance therefore works only
 * through the interface its slots were filled for. Only got(List) looks at mode; the other methods
 * ignore it.
 */
package app.raldaria.preview;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class MultiCallback implements Away.Done, Net.Coded, MainActivity.Coins, Live.Sent, MainActivity.Found, Chain.Got, Rug.Route {
    /**
     * Read only by got(List). Mode 2 goes to Compare.showWhenLoaded and any other value to
     * MainActivity.openWhereResult.
     */
    public final int mode;
    public final Object ints;
    public final Object activity;
    public final Object runnables;
    public final Object coin;
    public final Object label;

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
    }

    @Override
    public void got(int status, String body) {
        // Reads the slots as a Set array, a layout, the activity, a String and a Runnable array,
        // then appends status and body.
        Clans.onCodedResult(
            (Set[]) this.ints,
            (LinearLayout) this.activity,
            (MainActivity) this.runnables,
            (String) this.coin,
            (Runnable[]) this.label,
            status,
            body);
    }

    @Override
    public void got(List wallets) {
        switch (mode) {
            case 2:
                Compare.showWhenLoaded(
                    (MainActivity) this.ints,
                    (LinearLayout) this.activity,
                    (LinearLayout) this.runnables,
                    (Coin) this.coin,
                    (String) this.label,
                    wallets);
                break;
            default:
                MainActivity.openWhereResult(
                    (MainActivity) this.activity,
                    (int[]) this.ints,
                    (Runnable[]) this.runnables,
                    (Coin) this.coin,
                    (String) this.label,
                    wallets);
                break;
        }
    }

    @Override
    public void got(Map rule, boolean keepCollecting) {
        // Here the activity sits in ints and an ArrayList sits in activity, so this callback
        // requires the general constructor.
        MainActivity.readLiveHeldStep(
            (MainActivity) this.ints,
            (ArrayList) this.activity,
            (Map) this.runnables,
            (List) this.coin,
            (Runnable) this.label,
            rule,
            keepCollecting);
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
    public void got(JSONObject body) {
        // Reads two lists, a boolean array, a Coin and a Rug.Done, then passes the JSON body last.
        Rug.parseRoute(
            (List) this.ints,
            (List) this.activity,
            (boolean[]) this.runnables,
            (Coin) this.coin,
            (Rug.Done) this.label,
            body);
    }

    @Override
    public void done(boolean ok, String body) {
        Away.onRuleDone(
            (int[]) this.ints,
            (Exits.Rule) this.runnables,
            (Context) this.coin,
            (int[]) this.activity,
            (Away.Done) this.label,
            ok,
            body);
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
