/*
 * Animator update listener that hands each frame, with its stored target, to one of two static
 * handlers. Kind 0 treats target as a Hero and applies a fold frame; any other kind (Picks builds
 * kind 6) treats it as the news card's FrameLayout and wobbles it.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

public final class AnimUpdate implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public AnimUpdate(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (kind) {
            case 0:
                Hero.applyFoldFrame((Hero) target, animator);
                break;
            default:
                Picks.newsWobble((FrameLayout) target, animator);
                break;
        }
    }
}
