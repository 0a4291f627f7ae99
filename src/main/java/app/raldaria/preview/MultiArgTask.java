/*
 * Lets one Runnable class carry five different argument sets by storing them in four untyped slots
 * plus a boolean. The constructor signature fixes the mode, and the mode decides how run casts the
 * slots back. Each constructor fills the slots differently, so the names first to fourth say
 * nothing about the contents; only the matching case in run shows which cast applies.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class MultiArgTask implements Runnable {
    public final Object first; public final Object second;
    public final Object third; public final Object fourth;
    public final boolean flag; public final int mode;
    /**
     * Mode 0 slots are first for the text, second for the symbol, third for the columns and fourth
     * for the activity.
     */
    public MultiArgTask(MainActivity activity, LinearLayout cols, String text, String symbol, boolean flag) {
        this.mode = 0; this.first = text; this.third = cols; this.second = symbol; this.fourth = activity; this.flag = flag; }
    /**
     * Mode 1 slots are first for the quote, second for the coin, third for the follow-up Runnable
     * and fourth for the activity.
     */
    public MultiArgTask(MainActivity activity, boolean flag, Live.Quote quote, Coin coin, Runnable then) {
        this.mode = 1; this.fourth = activity; this.flag = flag; this.first = quote; this.second = coin; this.third = then; }
    /**
     * Mode 2 keeps the chart, the rows, the x list and the y list in slot order.
     */
    public MultiArgTask(Look.AxisChart chart, double[][] rows, ArrayList xs, ArrayList ys, boolean flag) {
        this.mode = 2; this.first = chart; this.second = rows; this.third = xs; this.fourth = ys; this.flag = flag; }
    /**
     * Mode 3 slots are first for the TextView, second for the builder, third for the smooth array
     * and fourth for the updater.
     */
    public MultiArgTask(boolean flag, TextView text, StringBuilder builder, double[] smooth, OrderPreviewUpdater updater) {
        this.mode = 3; this.flag = flag; this.first = text; this.second = builder; this.third = smooth; this.fourth = updater; }
    /**
     * Mode 4 slots are first for the list, second for the labels, third for the percentages and
     * fourth for the mods.
     */
    public MultiArgTask(ArrayList list, boolean flag, String[][] labels, int[] pcts, String[] mods) {
        this.mode = 4; this.first = list; this.flag = flag; this.second = labels; this.third = pcts; this.fourth = mods; }
    /**
     * Only the constructors set mode, and only to 0 through 4, so the default branch runs only for
     * mode 4.
     */
    @Override public final void run() {
        switch (mode) {
            case 0: { final MainActivity activity = (MainActivity) fourth;
                LinearLayout cols = (LinearLayout) third;
                final String symbol = (String) second;
                Account.showCopierCount(activity, cols, (String) first, symbol, flag); break; }
            case 1: MainActivity.realSheetQuote((MainActivity) fourth, flag, (Live.Quote) first, (Coin) second, (Runnable) third); break;
            case 2: MainActivity.applyRowsStatic((Look.AxisChart) first, (double[][]) second,
                        (ArrayList) third, (ArrayList) fourth, flag); break;
            case 3: { final double[] smooth = (double[]) third;
                OrderPreviewUpdater u = (OrderPreviewUpdater) fourth;
                MainActivity.realSheetPrint(flag, (TextView) first, (StringBuilder) second, smooth, u); break; }
            default: { final int[] pcts = (int[]) third;
                String[] mods = (String[]) fourth;
                MainActivity.tradeSheetSetup((ArrayList) first, flag, (String[][]) second, pcts, mods); break; } } } }
