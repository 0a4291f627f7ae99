/*
 * Sends a click to one of two handlers with a stored TextView, passed as tog. kind 0 toggles
 * through MoneyMore, and any other kind fills alerts.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.TextView;

public final class TextClick implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final TextView view;

    public TextClick(MainActivity activity, TextView tog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = tog;
    }

    /**
     * view is the stored TextView, which need not be v, the view that was clicked.
     */
    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: MoneyMore.toggleClick(activity, view, v); break;
            default: MainActivity.fillAlertsTap(activity, view, v); break;
        }
    }
}
