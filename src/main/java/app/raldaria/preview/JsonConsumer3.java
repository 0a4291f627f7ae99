/*
 * Feeds each JSON object the Consumer receives, for example during a forEach, into a compare-sheet
 * helper along with a shared double array and a MultiRunnable. Kind 0 calls runCompareSheetRow and
 * any other value calls compareSheetFill.
 */
package app.raldaria.preview;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class JsonConsumer3 implements Consumer {
    public final int kind;
    /**
     * The same array is passed on every accept call, so whatever a helper writes into it persists
     * across rows.
     */
    public final double[] doubles;
    public final MultiRunnable totals;

    public JsonConsumer3(double[] doubles, MultiRunnable totals, int kind) {
        this.kind = kind;
        this.doubles = doubles;
        this.totals = totals;
    }

    @Override
    public final void accept(Object j) {
        switch (kind) {
            case 0:
                MainActivity.runCompareSheetRow(doubles, totals, (JSONObject) j);
                break;
            default:
                MainActivity.compareSheetFill(doubles, totals, (JSONObject) j);
                break;
        }
    }
}
