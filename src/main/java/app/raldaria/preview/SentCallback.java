/*
 * Forwards a Live.Sent notification to MainActivity.moneySheetRun along with the amount, views and
 * activity captured at construction.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class SentCallback implements Live.Sent {
    public final MainActivity activity;
    /**
     * Held by reference, so changes moneySheetRun makes are visible to the callback's creator.
     */
    public final boolean[] done;
    public final TextView messageView;
    public final double amount;
    public final TextView detailView;
    public SentCallback(MainActivity x, boolean[] done, TextView m2, double amt, TextView d) {
        activity = x; this.done = done; messageView = m2; amount = amt; detailView = d;
    }
    @Override public void sent(String u, String s) { MainActivity.moneySheetRun(amount, messageView, detailView, activity, u, s, done); }
}
