/*
 * Adapts the two-argument Live.Quoted callback to MainActivity.realSheetUpdate by adding thirteen
 * captured values in front of the fresh quote and its note.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Supplier;

// Quote callback that hands the quote and its note to MainActivity.realSheetUpdate.
public final class QuotedHandler implements Live.Quoted {
public final MainActivity activity;
public final int index;
public final int[] state;
public final LinearLayout box;
public final String label;
public final Supplier supplier;
public final Live.Quote[] holder;
public final String[] lastMark;
public final boolean[] met;
public final TextView counter;
public final Coin coin;
public final TextView tapped;
public final Runnable reprice;
public QuotedHandler(MainActivity activity, int index, int[] state, LinearLayout box, String label, Supplier supplier, Live.Quote[] holder, String[] lastMark, boolean[] met, TextView counter, Coin coin, TextView tapped, Runnable reprice) {
    this.activity = activity;
    this.index = index;
    this.state = state;
    this.box = box;
    this.label = label;
    this.supplier = supplier;
    this.holder = holder;
    this.lastMark = lastMark;
    this.met = met;
    this.counter = counter;
    this.coin = coin;
    this.tapped = tapped;
    this.reprice = reprice;
}
@Override
public final void quoted(Live.Quote fresh, String note) {
    // The captured arrays and views are shared references, so whatever one quote writes into
    // state, holder, lastMark or met is visible to the next quote passing through this instance.
    MainActivity.realSheetUpdate(activity, index, state, box, label, supplier, holder, lastMark, met, counter, coin, tapped, reprice, fresh, note);
}
}
