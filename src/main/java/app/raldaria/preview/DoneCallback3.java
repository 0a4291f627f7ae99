/*
 * Forwards a Net.Done result, the response text and the exception, to
 * MainActivity.moneySheetFailed. It adds the amount, two strings, a flags array and the status and
 * message views captured when the request was made.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class DoneCallback3 implements Net.Done {
    public final MainActivity activity;

    public final String first;
    public final String second;
    public final double amount;
    /**
     * Shared by reference, so the handler and the creator of this callback see the same elements.
     */
    public final boolean[] flags;
    public final TextView statusView;
    public final TextView messageView;

    public DoneCallback3(double amount, TextView statusView, TextView messageView, MainActivity activity, String first, String second, boolean[] flags) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.amount = amount;
        this.flags = flags;
        this.statusView = statusView;
        this.messageView = messageView;
    }

    @Override
    public final void done(String str, Exception exc) {
        MainActivity.moneySheetFailed(activity, first, second, amount, flags, statusView, messageView, str, exc);
    }
}
