/*
 * Long-click listener that forwards the view and a fixed boolean to BarStyle.showMoneyTip and
 * returns its result, which tells Android whether the long click was consumed.
 */
package app.raldaria.preview;

import android.view.View;

public final class LongClickToggle implements View.OnLongClickListener {
    public final boolean enabled;

    public LongClickToggle(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onLongClick(View v) {
        return BarStyle.showMoneyTip(v, enabled);
    }
}
