/*
 * Forwards each animation frame to Look.onFrame when kind is 0, treating target as a Look.Draw.
 * For any other kind it forwards to MainActivity.foldAnimUpdate, treating target as a MainActivity.Fold.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final View view;
    public final Object target;

    public AnimListener(Object obj, View view, int i) {
        this.kind = i;
        this.target = obj;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (kind) {
            case 0:
                Look.onFrame((Look.Draw) this.target, view, valueAnimator);
                return;
            default:
                MainActivity.foldAnimUpdate((MainActivity.Fold) this.target, view, valueAnimator);
                return;
        }
    }
}
