/*
 * Wraps overlay removal as a Runnable so it can run later: op 0 calls Moments.removeFromParent,
 * while any other op calls Moments.removeIfAttached, on the same container and overlay.
 */
package app.raldaria.preview;

import android.widget.FrameLayout;

public final class LayoutRunnable implements Runnable {
    public final int kind;
    public final FrameLayout container;
    public final FrameLayout overlay;
    public LayoutRunnable(FrameLayout fl, FrameLayout sw, int op) { kind = op; container = fl; overlay = sw; }
    @Override public void run() {
        switch (kind) {
            case 0:
                Moments.removeFromParent(container, overlay);
                return;
            default:
                Moments.removeIfAttached(container, overlay);
        }
    }
}
