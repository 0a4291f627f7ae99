/*
 * Packs the arguments of one deferred call into five untyped slots plus a kind tag, so a single
 * Runnable class can stand in for many different UI or network steps. Each constructor writes its
 * parameters into the slots in the layout that run() expects for that kind. run() then casts each
 * slot back and hands them all to one static method in another class. A constructor and its switch
 * case must therefore agree slot for slot, and a mismatch only shows up as a ClassCastException
 * when run() executes.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 16 have their own cases, and any other value falls
     * through to the default case, which fills saved rows.
     */
    public final int kind;
    /**
     * The five slots have no fixed meaning; each holds whatever its kind's case reads, so first is
     * a String for kind 0 but a LinearLayout for kind 3.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * Generic form that keeps the slots in parameter order. It fits kinds whose first slot is
     * Serializable, such as 10 (a boolean[]) and 11 (a String).
     */
    public DispatchRunnable(int kind, Serializable serializable, Object second, Object third, Object fourth, Object fifth) {
        this.kind = kind;
        this.first = serializable;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * Builds kind 12. The text view goes into third and the second drawable into fourth, which is
     * the order case 12 reads them in.
     */
    public DispatchRunnable(GradientDrawable gradientDrawable, Context context, GradientDrawable gradientDrawable2, TextView textView, FrameLayout frameLayout) {
        this.kind = 12;
        this.first = gradientDrawable;
        this.second = context;
        this.fourth = gradientDrawable2;
        this.third = textView;
        this.fifth = frameLayout;
    }

    /**
     * Puts the view in first and the activity in fourth. Case 15 and the default case read this
     * layout, and the default case treats the view as a LinearLayout.
     */
    public DispatchRunnable(View view, MainActivity mainActivity, Object second, Object third, Object fifth, int kind) {
        this.kind = kind;
        this.first = view;
        this.fourth = mainActivity;
        this.second = second;
        this.third = third;
        this.fifth = fifth;
    }

    /**
     * Builds kind 2. The message string lands in first even though it is the third parameter.
     */
    public DispatchRunnable(EditText editText, TextView view, String str, MainActivity mainActivity, ListRunnable listRunnable) {
        this.kind = 2;
        this.second = editText;
        this.third = view;
        this.first = str;
        this.fourth = mainActivity;
        this.fifth = listRunnable;
    }

    /**
     * Builds kind 5. The TreeMap goes to third and the Map to fifth, matching the casts in case 5.
     */
    public DispatchRunnable(LinearLayout searchLink, EditText editText, TreeMap net, Map pools, MainActivity app) {
        this.kind = 5;
        this.first = searchLink;
        this.second = editText;
        this.third = net;
        this.fifth = pools;
        this.fourth = app;
    }

    /**
     * Builds kind 14 with the coin in fifth and the done callback in fourth, the slots Rug.check
     * receives them from.
     */
    public DispatchRunnable(Coin coin, List shown, List chartShowW, boolean[] chartForcedW, Rug.Done done) {
        this.kind = 14;
        this.fifth = coin;
        this.first = shown;
        this.second = chartShowW;
        this.third = chartForcedW;
        this.fourth = done;
    }

    /**
     * Builds kind 6, with the double[] in first, the chart in second and the series array in
     * third.
     */
    public DispatchRunnable(MainActivity mainActivity, Coin vol, double[] p, Look.AxisChart coin, double[][] d) {
        this.kind = 6;
        this.fourth = mainActivity;
        this.fifth = vol;
        this.first = p;
        this.second = coin;
        this.third = d;
    }

    /**
     * Sends its Coin-typed third parameter to fifth, while the overload below sends an Object
     * third parameter to second. Java picks between the two by the argument's static type, so a
     * Coin passed through an Object variable lands in second instead of the fifth slot that kinds
     * 0, 7, 8 and 9 read it from.
     */
    public DispatchRunnable(MainActivity mainActivity, Object first, Coin coin, Object second, Object third, int kind) {
        this.kind = kind;
        this.fourth = mainActivity;
        this.first = first;
        this.fifth = coin;
        this.second = second;
        this.third = third;
    }

    /**
     * Fits kinds such as 1 and 4, whose fifth slot holds an array rather than a Coin.
     */
    public DispatchRunnable(MainActivity mainActivity, Object first, Object second, Object third, Object fifth, int kind) {
        this.kind = kind;
        this.fourth = mainActivity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fifth = fifth;
    }

    /**
     * Builds kind 13, with the grid in first and barH in second.
     */
    public DispatchRunnable(MainActivity mainActivity, int[] barH, Month.Grid rows, TextView charts, LinearLayout barNs) {
        this.kind = 13;
        this.fourth = mainActivity;
        this.second = barH;
        this.first = rows;
        this.third = charts;
        this.fifth = barNs;
    }

    /**
     * Builds kind 3, with the ruler layout in first and the lab counts in second.
     */
    public DispatchRunnable(int[] lab, MainActivity app, LinearLayout ruler, Coin cursor, JSONObject[] ghosts) {
        this.kind = 3;
        this.second = lab;
        this.fourth = app;
        this.first = ruler;
        this.fifth = cursor;
        this.third = ghosts;
    }

    /**
     * Builds kind 16, with the trade list in first and the layout in third.
     */
    public DispatchRunnable(int[] pending, List usedTrades, MainActivity app, LinearLayout ambF, Runnable[] followed) {
        this.kind = 16;
        this.second = pending;
        this.first = usedTrades;
        this.fourth = app;
        this.third = ambF;
        this.fifth = followed;
    }

    @Override
    public final void run() {
        // Each case casts the slots to the types its constructor stored and returns after one
        // call. Because the fields are final, running the object again repeats the same call with
        // the same arguments.
        switch (this.kind) {
            case 0: {
                Coin coin = (Coin) this.fifth;
                int[] finalized = (int[]) this.second;
                TextView stats = (TextView) this.third;
                BoardMore.finishBurst((String) this.first, finalized, stats, (MainActivity) this.fourth, coin);
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.fourth;
                Runnable[] runnables = (Runnable[]) this.fifth;
                Set[] ranks = (Set[]) this.second;
                LinearLayout ranksBox = (LinearLayout) this.third;
                Clans.showRanks((String) this.first, ranks, ranksBox, activity, runnables);
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.fourth;
                ListRunnable listRunnable = (ListRunnable) this.fifth;
                Dm.sendMessage((EditText) this.second, (TextView) this.third, (String) this.first, activity, listRunnable);
                return;
            }
            case 3: {
                Coin coin = (Coin) this.fifth;
                JSONObject[] ghosts = (JSONObject[]) this.third;
                Holders.finishWhenAllLoaded((int[]) this.second, (MainActivity) this.fourth, (LinearLayout) this.first, coin, ghosts);
                return;
            }
            case 4: {
                TreeMap map = (TreeMap) this.third;
                String[] labels = (String[]) this.fifth;
                MainActivity activity = (MainActivity) this.fourth;
                String[] names = (String[]) this.second;
                Lab.fillYearRows((LinearLayout) this.first, activity, names, map, labels);
                return;
            }
            case 5: {
                Map mutex = (Map) this.fifth;
                MainActivity activity = (MainActivity) this.fourth;
                TreeMap date = (TreeMap) this.third;
                Lab.renderDayEntries((LinearLayout) this.first, (EditText) this.second, date, mutex, activity);
                return;
            }
            case 6: {
                Look.AxisChart chart = (Look.AxisChart) this.second;
                double[][] series = (double[][]) this.third;
                MainActivity.drawAxisChart((MainActivity) this.fourth, (Coin) this.fifth, (double[]) this.first, chart, series);
                return;
            }
            case 7: {
                CoinTop.Foot[] feet = (CoinTop.Foot[]) this.second;
                LinearLayout layout = (LinearLayout) this.third;
                MainActivity.fillCoinTop((MainActivity) this.fourth, (CoinTop.Tiles) this.first, (Coin) this.fifth, feet, layout);
                return;
            }
            case 8: {
                Runnable[] runnables = (Runnable[]) this.third;
                MainActivity activity = (MainActivity) this.fourth;
                String text = (String) this.first;
                int[] counts = (int[]) this.second;
                MainActivity.loadCoin((Coin) this.fifth, activity, text, counts, runnables);
                return;
            }
            case 9: {
                long[] times = (long[]) this.second;
                Runnable[] runnables = (Runnable[]) this.third;
                MainActivity.fillCoinRows((MainActivity) this.fourth, (LinearLayout) this.first, (Coin) this.fifth, times, runnables);
                return;
            }
            case 10: {
                FrameLayout figureView = (FrameLayout) this.fourth;
                Moments.placeMark((boolean[]) this.first, (Moments.ZMark) this.second, (FrameLayout) this.third, figureView, (View) this.fifth);
                return;
            }
            case 11: {
                String second = (String) this.second;
                String third = (String) this.third;
                Net.send((String) this.first, second, third, (Map) this.fourth, (Net.Coded) this.fifth);
                return;
            }
            case 12: {
                TextView view = (TextView) this.third;
                FrameLayout frame = (FrameLayout) this.fifth;
                GradientDrawable drawable = (GradientDrawable) this.first;
                GradientDrawable drawable2 = (GradientDrawable) this.fourth;
                Picks.stylePick(drawable, (Context) this.second, drawable2, view, frame);
                return;
            }
            case 13: {
                LinearLayout layout = (LinearLayout) this.fifth;
                Replay.fillMonth((MainActivity) this.fourth, (int[]) this.second, (Month.Grid) this.first, (TextView) this.third, layout);
                return;
            }
            case 14: {
                List shown = (List) this.first;
                List chartShowW = (List) this.second;
                Rug.check((Coin) this.fifth, shown, chartShowW, (boolean[]) this.third, (Rug.Done) this.fourth);
                return;
            }
            case 15: {
                boolean[] flags = (boolean[]) this.third;
                Themes.applyTheme((View) this.first, (MainActivity) this.fourth, (int[]) this.second, flags, (EditText) this.fifth);
                return;
            }
            case 16: {
                Runnable[] followed = (Runnable[]) this.fifth;
                Tracked.fillTracked((int[]) this.second, (List) this.first, (MainActivity) this.fourth, (LinearLayout) this.third, followed);
                return;
            }
            // Reached by every kind outside 0 to 16, including negative values. Its slots must
            // hold a LinearLayout, EditText, ArrayList and SharedPreferences as cast here.
            default: {
                ArrayList list = (ArrayList) this.third;
                MainActivity.fillSavedRows((MainActivity) this.fourth, (LinearLayout) this.first, (EditText) this.second, list, (SharedPreferences) this.fifth);
                return;
            }
        }
    }
}
