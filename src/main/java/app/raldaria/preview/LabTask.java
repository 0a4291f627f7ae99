/*
 * Captures a full set of Lab.simulateTrade arguments so the call can be posted and run later.
 * price, amount, limit, time and rate are fixed at construction. counter, values, trades and the
 * views are shared references, so their contents may have changed by the time run executes.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

// Posted step that calls Lab.simulateTrade with the captured values.
public final class LabTask implements Runnable {
public final String label;
public final int[] counter;
public final MainActivity activity;
public final Book book;
public final List trades;
public final int index;
public final double price;
public final double amount;
public final double limit;
public final double[] values;
public final LinearLayout box;
public final TextView status;
public final long time;
public final Book.Trade trade;
public final double rate;
public LabTask(String label, int[] counter, MainActivity activity, Book book, List trades, int index, double price, double amount, double limit, double[] values, LinearLayout box, TextView status, long time, Book.Trade trade, double rate) {
    this.label = label;
    this.counter = counter;
    this.activity = activity;
    this.book = book;
    this.trades = trades;
    this.index = index;
    this.price = price;
    this.amount = amount;
    this.limit = limit;
    this.values = values;
    this.box = box;
    this.status = status;
    this.time = time;
    this.trade = trade;
    this.rate = rate;
}
@Override
public final void run() {
    // Fields are passed in constructor order, and each run repeats the same call.
    Lab.simulateTrade(label, counter, activity, book, trades, index, price, amount, limit, values, box, status, time, trade, rate);
}
}
