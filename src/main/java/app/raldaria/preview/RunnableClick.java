/*
 * Lets one listener class serve tap handlers on several screens. Each handler receives the clicked
 * view and the stored Runnable, and that handler decides whether and when the Runnable runs.
 */
package app.raldaria.preview;

import android.view.View;

// kind selects which click handler receives the view and the action.
public final class RunnableClick implements View.OnClickListener {
    public final int kind;
    /**
     * The listener keeps no per-click state, so one instance can serve many views.
     */
    public final Runnable action;

    public RunnableClick(int kind, Runnable action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        // Kinds 0 to 5 each name their own handler, and 6 or any other value uses xRowTap.
        switch (kind) {
            case 0:
                AppFeel.runTapped(v, action);
                break;
            case 1:
                Appearance.tapAction(v, action);
                break;
            case 2:
                Funds.onRowClick(v, action);
                break;
            case 3:
                Picks.fireButton2(v, action);
                break;
            case 4:
                Themes.tapAction(v, action);
                break;
            case 5:
                MainActivity.modeSwitchClick(v, action);
                break;
            default:
                MainActivity.xRowTap(v, action);
                break;
        }
    }
}
