/*
 * Defers a call to MainActivity.tradeSheetRun. The twelve values it needs are captured at
 * construction, so the call can run later, for example when posted.
 */
package app.raldaria.preview;

import android.widget.TextView;

// Runnable that replays the captured values into MainActivity.tradeSheetRun.
public final class DisplayUpdater implements Runnable {
    public final MainActivity activity;
    public final boolean flag;
    public final ValueSupplier state;
    public final StringBuilder builder;
    public final TextView titleView;
    public final int[] counts;
    public final TextView subtitleView;
    public final Coin coin;
    public final TextView priceView;
    public final TextView changeView;
    public final double[] values;
    public final Book.Pos position;

    /**
     * Only the references are stored. The StringBuilder, the int and double arrays and the
     * ValueSupplier stay shared with the caller, so changes made between construction and run are
     * visible to tradeSheetRun.
     */
    public DisplayUpdater(MainActivity activity, boolean flag, ValueSupplier state, StringBuilder builder, TextView titleView, int[] counts, TextView subtitleView, Coin coin, TextView priceView, TextView changeView, double[] values, Book.Pos position) {
        this.activity = activity;
        this.flag = flag;
        this.state = state;
        this.builder = builder;
        this.titleView = titleView;
        this.counts = counts;
        this.subtitleView = subtitleView;
        this.coin = coin;
        this.priceView = priceView;
        this.changeView = changeView;
        this.values = values;
        this.position = position;
    }

    @Override
    public final void run() {
        // Passes the fields in constructor order. Each run repeats the call with the same
        // references.
        MainActivity.tradeSheetRun(activity, flag, state, builder, titleView, counts, subtitleView, coin, priceView, changeView, values, position);
    }
}
