/*
 * Click listener holding a boolean fixed when it is built. Each click forwards that value, the
 * activity and the clicked view to BarStyle.balanceTap.
 */
package app.raldaria.preview;

import android.view.View;

public final class ToggleClickListener implements View.OnClickListener {
    public final boolean enabled;
    public final MainActivity activity;

    public ToggleClickListener(MainActivity activity, boolean enabled) {
        this.enabled = enabled;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        BarStyle.balanceTap(enabled, activity, v);
    }
}
