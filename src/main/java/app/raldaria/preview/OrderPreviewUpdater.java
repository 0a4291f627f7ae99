/*
 * Runs one of three deferred updates with arguments captured at construction. Each constructor
 * fixes the kind and spreads its arguments over shared Object slots. The slot mapping differs per
 * constructor, and run() casts the slots back in the matching order before calling the handler.
 * Whoever edits a constructor's slot assignments must change the matching case in run() the same
 * way. A mismatch shows up only as a ClassCastException when the task runs.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;

public final class OrderPreviewUpdater implements Runnable {
    // kind: 0 = Clans.fillRows, 1 = MainActivity.showRealSheet, 2 = MainActivity.orderSheetUpdate
    public final int kind;  public final Object source;  public final Object extra;  public final Object flags;  public final Object items;  public final boolean flag;  public final Object more;  public final Object target;  public final Object payload;

    /**
     * Slots for kind 2: target holds the activity, source p, extra amts, flags cn, items t, more
     * prev and payload digits.
     */
    public OrderPreviewUpdater(MainActivity a, TextView p, double[] amts, Coin cn, TextView t, boolean freeze, ArrayList prev, int[] digits) {
        this.kind = 2;
        this.target = a;  this.source = p;  this.extra = amts;  this.flags = cn;  this.items = t;  this.flag = freeze;  this.more = prev;  this.payload = digits;
    }

    /**
     * Slots for kind 1: source holds the sheet, flags opening, extra buying, target tokens, items
     * in, more quote and payload root. This differs from the kind 2 mapping.
     */
    public OrderPreviewUpdater(MainActivity.RealSheet c, boolean[] opening, boolean[] buying, java.util.function.Supplier tokens, String[] in, Live.Quote[] quote, TextView root, boolean posted) {
        this.kind = 1;
        this.source = c;  this.flags = opening;  this.extra = buying;  this.target = tokens;  this.items = in;  this.more = quote;  this.payload = root;  this.flag = posted;
    }

    /**
     * Slots for kind 0: source holds b, extra brow, flags flash, target the activity, items pubs,
     * more next and payload lastKey.
     */
    public OrderPreviewUpdater(JSONArray[] b, LinearLayout brow, boolean[] flash, MainActivity a, HashSet pubs, Runnable[] next, boolean z, String lastKey) {
        this.kind = 0;
        this.source = b;  this.extra = brow;  this.flags = flash;  this.target = a;  this.items = pubs;  this.more = next;  this.flag = z;  this.payload = lastKey;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                JSONArray[] p = (JSONArray[]) source;
                boolean[] a = (boolean[]) flags;
                HashSet x = (HashSet) items;
                Runnable[] d = (Runnable[]) more;
                Clans.fillRows(p, (LinearLayout) extra, a, (MainActivity) target, x, d, flag, (String) payload);
                return;
            }
            case 1: {
                MainActivity.showRealSheet((MainActivity.RealSheet) source, (boolean[]) flags, (boolean[]) extra, (java.util.function.Supplier) target, (String[]) items, (Live.Quote[]) more, (TextView) payload, flag);
                return;
            }
            // Only the kind 2 constructor reaches this branch, because constructors set kind to
            // exactly 0, 1 or 2.
            default: {
                ArrayList x = (ArrayList) more;
                int[] g = (int[]) payload;
                MainActivity.orderSheetUpdate((MainActivity) target, (TextView) source, (double[]) extra, (Coin) flags, (TextView) items, flag, x, g);
                return;
            }
        }
    }
}
