/*
 * A Runnable carrying either of two large argument sets through fourteen shared fields, with the
 * constructor choosing the mode. Mode 0 runs LiveWatch.refresh and any other mode runs
 * ShareMore.bindTradePage. Most fields are Object, so each case must cast them back in the layout
 * its constructor used. Reordering a constructor's assignments without changing run breaks those
 * casts. Only symbol, title, actions and activity keep one type in both modes.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class LiveWatchTask implements Runnable {
    public final Object root; public final Object left;
    public final Object mapping; public final String symbol;
    public final Object label;
    public final Object middle; public final TextView title;
    public final Object sizes; public final Runnable[] actions;
    public final Object rows; public final Object extra;
    public final Object items; public final MainActivity activity;
    public final Object right; public final int mode;
    /**
     * Mode 0 layout: root is host, left is stamps, mapping is initial, label is bySell, title is
     * withCount, rows is payload, extra is maps, items is field, middle is box, sizes is upper and
     * right is lower.
     */
    public LiveWatchTask(LinearLayout host, long[] stamps, String symbol,
                  Map initial, String bySell, TextView withCount,
                  Runnable[] done, List payload, Map[] maps,
                  List field, MainActivity activity,
                  LinearLayout box, LinearLayout upper, LinearLayout lower) {
        this.mode = 0; this.root = host; this.left = stamps; this.symbol = symbol;
        this.mapping = initial; this.label = bySell; this.title = withCount; this.actions = done;
        this.rows = payload; this.extra = maps; this.items = field; this.activity = activity;
        this.middle = box; this.sizes = upper; this.right = lower; }
    /**
     * Mode 1 layout: root is animators, middle is wrap, sizes is counts, right is the trade item,
     * title is price, left is arg, label is chip, mapping is icon, rows is row, items is rowsLabel
     * and extra is tail.
     */
    public LiveWatchTask(ValueAnimator[] animators, ArrayList wrap, int[] counts,
                  MainActivity activity, Book.Trade item, String symbol,
                  TextView price, TextView arg, TextView chip, ImageView icon,
                  TextView row, TextView rowsLabel, Runnable[] done,
                  TextView tail) {
        this.mode = 1; this.root = animators; this.middle = wrap; this.sizes = counts;
        this.activity = activity; this.right = item; this.symbol = symbol; this.title = price;
        this.left = arg; this.label = chip; this.mapping = icon; this.rows = row;
        this.items = rowsLabel; this.actions = done; this.extra = tail; }
    @Override public final void run() {
        switch (mode) {
            case 0: LiveWatch.refresh((LinearLayout) root, (long[]) left, symbol,
                        (Map) mapping, (String) label, title, actions, (List) rows,
                        (Map[]) extra, (List) items, activity, (LinearLayout) middle,
                        (LinearLayout) sizes, (LinearLayout) right); break;
            // This branch needs right to hold a Book.Trade. Mode-0 objects never reach it, because
            // the mode 0 constructor fixes the mode to 0.
            default: Runnable[] done = actions;
                TextView tail = (TextView) extra;
                ShareMore.bindTradePage((ValueAnimator[]) root, (ArrayList) middle, (int[]) sizes,
                        activity, (Book.Trade) right, symbol, title, (TextView) left,
                        (TextView) label, (ImageView) mapping, (TextView) rows,
                        (TextView) items, done, tail); break; } } }
