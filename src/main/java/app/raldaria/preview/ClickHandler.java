/*
 * Routes a view click to one of two MainActivity handlers for the same signal: kind 0 goes to
 * onSignalClick and any other kind to onSignalOptionClick, each given the activity, the signal and
 * the clicked view.
 */
package app.raldaria.preview;

import android.view.View;

public final class ClickHandler implements View.OnClickListener {
    public final MainActivity activity;
    public final Copy.Signal signal;
    public final int kind;

    public ClickHandler(MainActivity mainActivity, Copy.Signal signal, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.signal = signal;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MainActivity.onSignalClick(activity, signal, view);
                return;
            default:
                MainActivity.onSignalOptionClick(activity, signal, view);
                return;
        }
    }
}
