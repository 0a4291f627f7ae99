/*
 * Lets one View.OnClickListener class serve two click handlers. The constructor stores an array,
 * an amount and a Runnable, and onClick passes them on with the clicked view, casting target to
 * the type that the chosen handler expects.
 */
package app.raldaria.preview;

import android.view.View;

// Click listener that hands the captured values to Replay.selectAmount or MainActivity.orderSheetClick,
// chosen by mode.
public final class ClickDispatcher implements View.OnClickListener {
    public final int mode;
    public final double[] values;
    public final double amount;
    public final Runnable target;

    public ClickDispatcher(double[] values, double amount, Runnable target, int mode) {
        this.mode = mode;
        this.values = values;
        this.amount = amount;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // Mode 0 needs target to be a ReplayRunnable. Every other mode needs a DeferredCall, or
        // the cast throws ClassCastException on the click.
        switch (mode) {
            case 0: {
                Replay.selectAmount(values, amount, (ReplayRunnable) target, v);
                break;
            }
            default: {
                MainActivity.orderSheetClick(values, amount, (DeferredCall) target, v);
                break;
            }
        }
    }
}
