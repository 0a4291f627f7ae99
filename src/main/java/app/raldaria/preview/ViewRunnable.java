/*
 * Runs one of three MainActivity updates on a TextView, chosen by kind: 0 styles a follow button,
 * 1 refreshes a label, and any other kind fills the alerts title.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class ViewRunnable implements Runnable {
    public final int kind;
    public final TextView view;
    public final MainActivity activity;

    /**
     * The two-argument form always sets kind 0; the other constructor takes the kind explicitly.
     */
    public ViewRunnable(TextView textView, MainActivity activity) {
        this.kind = 0;
        this.view = textView;
        this.activity = activity;
    }

    public ViewRunnable(MainActivity activity, TextView textView, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = textView;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                MainActivity.ProfileView.styleFollowButton(view, activity);
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                MainActivity.refreshLabel(view, activity);
                return;
            }
            default: {
                MainActivity activity = this.activity;
                MainActivity.fillAlertsTitle(view, activity);
            }
        }
    }
}
