/*
 * Routes each animation frame to one of two Picks routines, passing the gradient drawable, the
 * view and the animator. Kind 0 selects climbFrame; any other value, from the caller's int,
 * selects creatorSold2.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class GradientAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final GradientDrawable drawable;
    public final View view;

    public GradientAnimListener(GradientDrawable drawable, View view, int i) {
        this.kind = i;
        this.drawable = drawable;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (kind) {
            case 0:
                Picks.climbFrame(drawable, view, valueAnimator);
                return;
            default:
                Picks.creatorSold2(drawable, view, valueAnimator);
                return;
        }
    }
}
