/*
 * Click listener that pairs the activity with a LinearLayout and, by type, calls one of eight
 * static handlers with both plus the clicked view.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;

public final class LayoutClick implements View.OnClickListener {
    public final int type;
    public final MainActivity activity;
    public final LinearLayout layout;
    /**
     * Both references are kept for the listener's lifetime, so every click hands the handler this
     * same layout.
     */
    public LayoutClick(MainActivity activity, LinearLayout layout, int type) {
        this.type = type; this.activity = activity; this.layout = layout;
    }
    @Override
    public void onClick(View unused) {
        // Types 0 to 6 map one-to-one to handlers; every other value, negative included, runs
        // MainActivity.loadCopyingTap.
        switch (type) {
            case 0: AppFeel.clearViewed(activity, layout, unused); break;
            case 1: BarStyle.confirmReset(activity, layout, unused); break;
            case 2: CardStyle.removeBackground(activity, layout, unused); break;
            case 3: CardStyle.resetStyle(activity, layout, unused); break;
            case 4: Discipline.openAddRule(activity, layout, unused); break;
            case 5: Store.takeOffAll(activity, layout, unused); break;
            case 6: Tracked.onCheckAllClick(activity, layout, unused); break;
            default: MainActivity.loadCopyingTap(activity, layout, unused); break;
        }
    }
}
