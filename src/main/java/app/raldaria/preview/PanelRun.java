/*
 * Runs one action on a stored layout: kind 0 removes it from its parent, kind 1 refreshes it as a
 * clan layout, and any other kind hides it.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

public final class PanelRun implements Runnable {
    public final int kind;
    public final LinearLayout layout;

    public PanelRun(int kind, LinearLayout layout) {
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: AppFeel.removeFromParent(layout); break;
            case 1: Clans.refreshLayout(layout); break;
            default: UpdateCard.hideLayout(layout); break;
        }
    }
}
