/*
 * Lets one Runnable class stand for several deferred layout routines. The FrameLayout and a kind
 * number are fixed at construction, and each run call dispatches on kind to a static method that
 * receives the layout. Any kind outside 0 to 5 reaches Tour.detachFromParent.
 */
package app.raldaria.preview;

import android.widget.FrameLayout;

/** Runs one of several FrameLayout callbacks, chosen by kind:
 * 0 CardWeb::fallBackIfPending, 1 Moments::resetLayout, 2 Picks::slider3,
 * 3 Picks::notePulse, 4 Picks::noteSettle, 5 Tour::fadeOut, any other Tour::detachFromParent. */
public final class FrameTask implements Runnable {
    public final int kind;
    public final FrameLayout layout;

    public FrameTask(FrameLayout layout, int kind) {
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> CardWeb.fallBackIfPending(layout);
            case 1 -> Moments.resetLayout(layout);
            case 2 -> Picks.slider3(layout);
            case 3 -> Picks.notePulse(layout);
            case 4 -> Picks.noteSettle(layout);
            case 5 -> Tour.fadeOut(layout);
            default -> Tour.detachFromParent(layout);
        }
    }
}
