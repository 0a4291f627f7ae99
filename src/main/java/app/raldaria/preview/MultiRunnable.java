/*
 * Bundles three untyped references and, when run, casts them according to kind and forwards them
 * to one of nine static routines, from list refreshes to sheet and totals updates. The fields are
 * plain Object, so a mismatch between kind and the stored types shows up only when run() casts, as
 * a ClassCastException.
 */
package app.raldaria.preview;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class MultiRunnable implements Runnable {

    /**
     * Despite its name, this slot does not always hold an activity: kind 3 stores an int[][] here
     * and kind 7 a TextView.
     */
    public final Object activity;

    public final Object extra;

    public final Object data;

    // Selects which handler run() forwards to and how the fields are cast.
    public final int kind;

    /**
     * Generic form taking the slots in data, extra, activity order. The caller must choose a kind
     * whose casts in run() match what it passes.
     */
    public MultiRunnable(Object data, Object extra, Object activity, int kind) {
        this.kind = kind;
        this.data = data;
        this.extra = extra;
        this.activity = activity;
    }

    /**
     * Same as the generic form but with kind first and the activity typed, for kinds whose
     * handlers take a MainActivity.
     */
    public MultiRunnable(int kind,
                  MainActivity activity,
                  Object data,
                  Object extra) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
        this.extra = extra;
    }

    /**
     * Always sets kind 1, storing the EditText in extra and the layout in data for
     * Xray.submitAddress.
     */
    public MultiRunnable(EditText extra,
                  MainActivity activity,
                  LinearLayout layout) {
        kind = 1;
        this.extra = extra;
        this.activity = activity;
        this.data = layout;
    }

    @Override
    public final void run() {
        // Kinds 0 to 7 are handled explicitly; any other value, such as 8, reaches
        // fillTradingTotals.
        switch (kind) {
            case 0: {
                SmartMoney.refreshCopied((LinearLayout) data,
                        extra,
                        (MainActivity) activity);
                break;
            }
            case 1: {
                Xray.submitAddress((EditText) extra,
                        (MainActivity) activity,
                        (LinearLayout) data);
                break;
            }
            case 2: {
                MainActivity.applyTextChoice((MainActivity) activity,
                        (String[]) data,
                        (TextView) extra);
                break;
            }
            case 3: {
                MainActivity.editExitsStatic((ArrayList) data,
                        (int[]) extra,
                        (int[][]) activity);
                break;
            }
            case 4: {
                MainActivity.fromLinkNow((MainActivity) activity,
                        (String[]) data,
                        (String) extra);
                break;
            }
            case 5: {
                MainActivity.fillAlertsLayout((MainActivity) activity,
                        (LinearLayout) data,
                        (Runnable[]) extra);
                break;
            }
            case 6: {
                MainActivity.tradeSheetList((MainActivity) activity,
                        (ArrayList) data,
                        (int[]) extra);
                break;
            }
            case 7: {
                MainActivity.compareSheetRun((double[]) data,
                        (TextView) extra,
                        (TextView) activity);
                break;
            }
            default: {
                MainActivity.fillTradingTotals((TextView) data,
                        (TextView) extra,
                        (MainActivity) activity);
            }
        }
    }

}
