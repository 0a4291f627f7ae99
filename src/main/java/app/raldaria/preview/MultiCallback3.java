/*
 * Implements many unrelated callback interfaces so one object can carry up to three captured
 * values to whichever static handler a callback needs. The fields first, second and activity are
 * untyped, and each callback casts them to the types its own handler expects. An instance must
 * therefore be built with the constructor, or the argument order, that matches the interface it is
 * registered for. A mismatch throws ClassCastException only when the callback fires, not at
 * construction.
 */
package app.raldaria.preview;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MultiCallback3 implements MainActivity.Coins, Chain.Holdings, MainActivity.ExitsSet, MainActivity.Pick, Chain.Got, MoneyBack.Empties, MoneyBack.Ok, Month.OnDay, MainActivity.Found, Net.Coded {
    // Selects the handler used by got(List); the other callbacks each have a single target.
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object activity;

    /**
     * Sets kind 7, which sends got(List) to MoneyBack.continueRun with the done callback, the text
     * and the activity.
     */
    public MultiCallback3(MoneyBack.Done done, String str, MainActivity activity) {
        kind = 7;
        this.first = done;
        this.second = str;
        this.activity = activity;
    }

    @Override
    public void got(double d, double d2, double d3, String str) {
        // Both first and the activity slot are read as double arrays here. The typed constructors
        // all store other types in activity, so this callback works only on an instance built by
        // the general constructor.
        double[] values = (double[]) this.first;
        TextView textView = (TextView) this.second;
        MainActivity.moneySheetTotals((double[]) this.activity, values, textView, d, d2, d3, str);
    }

    /**
     * Lays out the fields that day() reads: second holds the month grid and first the layout. Kind
     * 10 is not a listed case in got(List), so a list result would reach the default branch.
     */
    public MultiCallback3(Month.Grid grid, LinearLayout layout, MainActivity activity) {
        kind = 10;
        this.second = grid;
        this.first = layout;
        this.activity = activity;
    }

    @Override
    public void got(int i, String str) {
        // Reads first as an EditText and both other slots as TextViews, then hands them to
        // Trader.reportSent in the order activity, first, second.
        EditText editText = (EditText) this.first;
        TextView textView = (TextView) this.activity;
        TextView otherView = (TextView) this.second;
        Trader.reportSent(textView, editText, otherView, i, str);
    }

    /**
     * General constructor for callers that choose kind themselves. The argument order is activity,
     * first, second, so values must be placed in the slots the target callback casts from.
     */
    public MultiCallback3(Object activity, Object first, Object second, int i) {
        this.kind = i;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public void got(List list) {
        switch (kind) {
            case 0:
                Map map = (Map) this.second;
                ExitLab.showRows((MainActivity) this.activity, (LinearLayout) this.first, map, list);
                return;
            // Kinds 1, 3, 5, 6 and 9 share the default branch with every unlisted kind, including
            // 8 and 10. That branch treats activity as a Coin, first as a Book.Pos and second as a
            // Runnable.
            case 1:
            case 3:
            case 5:
            case 6:
            case 9:
            default:
                Book.Pos pos = (Book.Pos) this.first;
                Positions.onCoinsListed((Coin) this.activity, pos, (Runnable) this.second, list);
                return;
            case 2:
                String key = (String) this.first;
                MainActivity.fromAlertList((MainActivity) this.activity, key, (String) this.second, list);
                return;
            case 4:
                ArrayList rows = (ArrayList) this.second;
                MainActivity.loadMineDone((MainActivity) this.activity, (String) this.first, rows, list);
                return;
            case 7:
                String text = (String) this.second;
                MainActivity mainActivity = (MainActivity) this.activity;
                MoneyBack.continueRun((MoneyBack.Done) this.first, text, mainActivity, list);
                return;
        }
    }

    public MultiCallback3(List list, MainActivity activity, MoneyBack.Done done) {
        kind = 8;
        this.first = list;
        this.activity = activity;
        this.second = done;
    }

    @Override
    public void got(Map map, boolean z) {
        // The activity slot holds the rows list here, and first holds a LinkedHashMap.
        LinkedHashMap ordered = (LinkedHashMap) this.first;
        ArrayList rows = (ArrayList) this.activity;
        Sync.upsertHoldings(rows, ordered, (String) this.second, map, z);
    }

    @Override
    public void got(JSONObject json) {
        // The activity slot is read as a String for this callback, and first as the Live.Raw
        // target.
        String str = (String) this.second;
        Live.gotRaw((String) this.activity, (Live.Raw) this.first, str, json);
    }

    @Override
    public void day(int i) {
        // Matches the kind 10 constructor's layout, with the grid in second and the layout in
        // first.
        LinearLayout layout = (LinearLayout) this.first;
        MainActivity activity = (MainActivity) this.activity;
        Replay.showDayTrades((Month.Grid) this.second, layout, activity, i);
    }

    @Override
    public void ok(boolean z, String str) {
        // Matches the kind 8 constructor's layout: the list in first, the activity, and the done
        // callback in second.
        MoneyBack.Done done = (MoneyBack.Done) this.second;
        MoneyBack.finishRun((List) this.first, (MainActivity) this.activity, done, z, str);
    }

    @Override
    public void pick(String str) {
        LinearLayout layout = (LinearLayout) this.first;
        MainActivity activity = (MainActivity) this.activity;
        ScrollView scrollView = (ScrollView) this.second;
        MainActivity.openSettingsUpdate(activity, layout, scrollView, str);
    }

    @Override
    public void set(int i, int i2, JSONArray array) {
        // Needs an instance from the general constructor, with a Coin in first and a LayoutUpdater
        // in second.
        Coin coin = (Coin) this.first;
        MainActivity activity = (MainActivity) this.activity;
        LayoutUpdater updater = (LayoutUpdater) this.second;
        MainActivity.coinToolsFill(activity, coin, updater, i, i2, array);
    }
}
