/*
 * Click listener whose kind picks between MoneyMore.onValueClick (kind 0) and
 * MainActivity.moneySheetFill (kind 1), with the clicked view passed last. The flags and value
 * arrays are stored without copying, so the handler changes the same arrays its creator holds.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class FieldClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * The three input slots change type with kind. Kind 0 holds boolean[], double[] and
     * DeferredTask; kind 1 holds three EditTexts.
     */
    public final Object firstInput;
    public final Object secondInput;
    public final MainActivity activity;
    public final TextView titleView;
    public final String label;
    public final Object thirdInput;
    public final boolean[] flags;
    public final double[] firstValues;
    public final double[] secondValues;
    public final TextView resultView;

    /**
     * Kind 0: parameter order differs from the handler's argument order, so keep the casts in
     * onClick in line with this signature.
     */
    public FieldClickListener(boolean[] flags, double[] firstValues, double[] secondValues, boolean[] firstInput, TextView titleView, TextView resultView, double[] secondInput, String label, DeferredTask thirdInput, MainActivity activity) {
        this.kind = 0;
        this.flags = flags;
        this.firstValues = firstValues;
        this.secondValues = secondValues;
        this.firstInput = firstInput;
        this.titleView = titleView;
        this.resultView = resultView;
        this.secondInput = secondInput;
        this.label = label;
        this.thirdInput = thirdInput;
        this.activity = activity;
    }

    /**
     * Kind 1: the activity comes first here and is also passed first to moneySheetFill.
     */
    public FieldClickListener(MainActivity activity, boolean[] flags, TextView titleView, EditText firstInput, EditText secondInput, String label, double[] firstValues, double[] secondValues, EditText thirdInput, TextView resultView) {
        this.kind = 1;
        this.activity = activity;
        this.flags = flags;
        this.titleView = titleView;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.label = label;
        this.firstValues = firstValues;
        this.secondValues = secondValues;
        this.thirdInput = thirdInput;
        this.resultView = resultView;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns, so a single click reaches exactly one handler.
        switch (kind) {
            case 0:
                MoneyMore.onValueClick(flags, firstValues, secondValues, (boolean[]) firstInput, titleView, resultView, (double[]) secondInput, label, (DeferredTask) thirdInput, activity, view);
                return;
            default:
                MainActivity.moneySheetFill(activity, flags, titleView, (EditText) firstInput, (EditText) secondInput, label, firstValues, secondValues, (EditText) thirdInput, resultView, view);
        }
    }
}
