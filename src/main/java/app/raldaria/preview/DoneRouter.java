/*
 * Adapts a Net.Done completion to one of four static result handlers. Each handler receives the
 * three stored values, the stored double, and the response string and exception as delivered. Any
 * kind beyond 2 goes to the payment-result handler.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

/** {@link Net.Done} callback that forwards the result to one of several static handlers, chosen by
 *  {@link #kind}, together with the values it was built with. */
public final class DoneRouter implements Net.Done {
    public final int kind;
    // Captured values; their meaning depends on the kind.
    public final Object a, b, c;
    public final double e;

    public DoneRouter(Object a, Object b, Object c, double e, int kind) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.c = c;
        this.e = e;
    }

    /**
     * The parameter e shadows the double field, so the field is read as this.e while the exception
     * is passed on as e.
     */
    @Override public void done(String r, Exception e) {
        switch (kind) {
            case 0: {
                Holders.readLargestAccounts((TextView) a, (LinearLayout) b,
                        (MainActivity) c, this.e, r, e);
                break;
            }
            case 1: {
                Live.quoteDone((Live.Quoted) a, (String) b, (String) c, this.e, r, e);
                break;
            }
            case 2: {
                Look.AxisChart chart = (Look.AxisChart) b;
                MainActivity.jupTickStatic((String) a, chart, this.e, (double[][]) c,
                        r, e);
                break;
            }
            default: {
                Sync.checkPaymentResult((Sync.Verdict) a, (String) b, (String) c, this.e,
                        r, e);
                break;
            }
        }
    }

    /**
     * Builds kind 2 with t placed in the double field; the chart arrives as b, matching the cast
     * in that branch.
     */
    public DoneRouter(String a, Look.AxisChart b, double t, double[][] c) {
        this(a, b, c, t, 2);
    }
}
