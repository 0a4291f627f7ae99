/*
 * A single animator listener for a ring: kind 0 forwards each frame to the pop update, and any
 * other kind to the spin update.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;

public final class RingAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Island.Ring ring;
    public RingAnimListener(Island.Ring ring, int kind) { this.kind = kind; this.ring = ring; }
    @Override public final void onAnimationUpdate(ValueAnimator animator) {
        switch (kind) {
            case 0 -> Island.Ring.updatePop(ring, animator);
            default -> Island.Ring.updateSpin(ring, animator);
        }
    }
}
