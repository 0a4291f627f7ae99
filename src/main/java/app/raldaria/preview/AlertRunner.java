/*
 * Wraps three Alerts calls that each take a context and a Runnable: case 0 runs runDevs, case 1
 * runs copiedCards, and any other number runs checkAway, passing both held values unchanged.
 */
package app.raldaria.preview;

import android.content.Context;

/** Runs one of the alert actions, chosen by case number. */
public final class AlertRunner implements Runnable {
    public final int n;
    public final Context context;
    public final Runnable context2;
    public AlertRunner(Context context, Runnable context2, int n) { this.n = n; this.context = context; this.context2 = context2; }
    @Override public final void run() {
        switch (n) {
            case 0:
                Alerts.runDevs(context, context2);
                break;
            case 1:
                Alerts.copiedCards(context, context2);
                break;
            default:
                Alerts.checkAway(context, context2);
                break;
        }
    }
}
