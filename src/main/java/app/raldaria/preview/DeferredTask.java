/*
 * Packs six values and a mode into a Runnable, so a rendering or refresh step can be handed around
 * and performed when run is called. run switches on mode and casts the six Object slots back to
 * the parameter types of one static method. The field names do not describe what each slot holds;
 * the constructor that was used decides that. Its placement must agree with the casts in run, or
 * the task throws ClassCastException only when it finally runs.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public final class DeferredTask implements Runnable {
    /**
     * Values 0 to 7 each have their own case, and any other value runs Trader.fillTheses.
     */
    public final int mode;
    public final Object layout;
    public final Object extra;
    public final Object activity;
    public final Object coin;
    public final Object tasks;
    public final Object counts;

    /**
     * Mode 1. The slots line up with the parameter order of Creators.renderRows, so book, color,
     * counts, highlighted, colors and focus arrive in that order.
     */
    public DeferredTask(LinearLayout book, boolean[] color, List counts, MainActivity highlighted, Coin colors, Runnable[] focus) {
        mode = 1;
        this.layout = book;
        this.extra = color;
        this.counts = counts;
        this.activity = highlighted;
        this.coin = colors;
        this.tasks = focus;
    }

    /**
     * Mode 2. The labels sit in the coin slot and the series in the activity slot, which is
     * exactly where run reads them for renderChart.
     */
    public DeferredTask(Look.AxisChart chart, String[] labels, Coin coin, double[][] series, double[] values, Runnable[] tasks) {
        mode = 2;
        this.layout = chart;
        this.coin = labels;
        this.extra = coin;
        this.activity = series;
        this.counts = values;
        this.tasks = tasks;
    }

    /**
     * Mode 6. The boolean array goes in coin and the int array in counts, which become the fourth
     * and last arguments of Month.renderGrid.
     */
    public DeferredTask(LinearLayout result, Month.Grid prefs, MainActivity view, boolean[] layout, Runnable[] text, int[] color) {
        mode = 6;
        this.layout = result;
        this.extra = prefs;
        this.activity = view;
        this.coin = layout;
        this.tasks = text;
        this.counts = color;
    }

    /**
     * General form for modes that need a MainActivity in the activity slot, such as 0, 7 and the
     * default. In mode 0, scroll, activity, outer, trades, coin and inner become the layout,
     * activity, second layout, int array, String array and Runnable array of autoRefresh.
     */
    public DeferredTask(Object scroll, MainActivity activity, Object outer, Object trades, Object coin, Object inner, int listMode) {
        this.mode = listMode;
        this.layout = scroll;
        this.activity = activity;
        this.extra = outer;
        this.counts = trades;
        this.coin = coin;
        this.tasks = inner;
    }

    /**
     * General form with an untyped activity slot. Mode 5 needs it because MoneyMore.updateTotals
     * reads that slot as a double[].
     */
    public DeferredTask(Object list, Object coin, Object activity, Object focus, Object colors, Object book, int mode) {
        this.mode = mode;
        this.layout = list;
        this.extra = coin;
        this.activity = activity;
        this.counts = focus;
        this.coin = colors;
        this.tasks = book;
    }

    /**
     * Mode 4. Root ends up in layout and the Foot array in tasks, and run hands them to
     * renderCoinTop as its last and fifth arguments.
     */
    public DeferredTask(MainActivity activity, Coin host, TextView text, CoinTop.Tiles data, CoinTop.Foot[] layout, LinearLayout root) {
        this.mode = 4;
        this.activity = activity;
        this.extra = host;
        this.counts = text;
        this.coin = data;
        this.tasks = layout;
        this.layout = root;
    }

    /**
     * Mode 3. The Coin lands in layout and the chart in counts, so loadChart receives them third
     * and fifth.
     */
    public DeferredTask(MainActivity activity, String[] coin, Coin time, double[] price, Look.AxisChart position, double[][] source) {
        this.mode = 3;
        this.activity = activity;
        this.coin = coin;
        this.layout = time;
        this.extra = price;
        this.counts = position;
        this.tasks = source;
    }

    @Override
    public final void run() {
        // Every case passes exactly the six stored values; run takes no input of its own.
        switch (mode) {
            case 0:
                ClanBoard.autoRefresh(
                    (LinearLayout) this.layout,
                    (MainActivity) this.activity,
                    (LinearLayout) this.extra,
                    (int[]) this.counts,
                    (String[]) this.coin,
                    (Runnable[]) this.tasks);
                break;
            case 1:
                Creators.renderRows(
                    (LinearLayout) this.layout,
                    (boolean[]) this.extra,
                    (List) this.counts,
                    (MainActivity) this.activity,
                    (Coin) this.coin,
                    (Runnable[]) this.tasks);
                break;
            case 2:
                MainActivity.renderChart(
                    (Look.AxisChart) this.layout,
                    (String[]) this.coin,
                    (Coin) this.extra,
                    (double[][]) this.activity,
                    (double[]) this.counts,
                    (Runnable[]) this.tasks);
                break;
            case 3:
                MainActivity.loadChart(
                    (MainActivity) this.activity,
                    (String[]) this.coin,
                    (Coin) this.layout,
                    (double[]) this.extra,
                    (Look.AxisChart) this.counts,
                    (double[][]) this.tasks);
                break;
            case 4:
                MainActivity.renderCoinTop(
                    (MainActivity) this.activity,
                    (Coin) this.extra,
                    (TextView) this.counts,
                    (CoinTop.Tiles) this.coin,
                    (CoinTop.Foot[]) this.tasks,
                    (LinearLayout) this.layout);
                break;
            case 5:
                MoneyMore.updateTotals(
                    (String) this.layout,
                    (double[]) this.extra,
                    (double[]) this.activity,
                    (double[]) this.counts,
                    (TextView) this.coin,
                    (TextView) this.tasks);
                break;
            case 6:
                Month.renderGrid(
                    (LinearLayout) this.layout,
                    (Month.Grid) this.extra,
                    (MainActivity) this.activity,
                    (boolean[]) this.coin,
                    (Runnable[]) this.tasks,
                    (int[]) this.counts);
                break;
            case 7:
                TopBar.updateSpark(
                    (TextView[]) this.layout,
                    (MainActivity) this.activity,
                    (String) this.extra,
                    (Look.Spark) this.counts,
                    (TextView) this.coin,
                    (TextView) this.tasks);
                break;
            default:
                Trader.fillTheses(
                    (LinearLayout) this.layout,
                    (JSONArray[]) this.extra,
                    (MainActivity) this.activity,
                    (int[]) this.counts,
                    (HashSet) this.coin,
                    (Coin) this.tasks);
                break;
        }
    }
}
