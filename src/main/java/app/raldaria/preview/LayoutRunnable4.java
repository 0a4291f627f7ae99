/*
 * Runnable holding a view group, a frame layout and a follow-up runnable. Kind 0 passes all three
 * to Picks.scan2 and any other kind to Picks.faceDone2. The nested runnable is only forwarded,
 * never run here.
 */
package app.raldaria.preview;

import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class LayoutRunnable4 implements Runnable {
    public final int kind;
    public final ViewGroup group;
    public final FrameLayout layout;
    public final Runnable runnable;

    public LayoutRunnable4(ViewGroup group, FrameLayout layout, Runnable runnable, int kind) {
        this.kind = kind;
        this.group = group;
        this.layout = layout;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                 Picks.scan2(group, layout, runnable);
                 break;
            default:
                 Picks.faceDone2(group, layout, runnable);
                 break;
        }
    }
}
