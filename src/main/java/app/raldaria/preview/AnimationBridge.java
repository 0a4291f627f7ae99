/*
 * Relays each ValueAnimator frame, together with a Consumer, to a ShareMore helper. Kind 0 uses
 * the closed-progress helper and any other value uses the trade-progress one.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;

import java.util.function.Consumer;

public final class AnimationBridge implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    /**
     * This is a raw Consumer, so the helper decides which value type it passes to it.
     */
    public final Consumer consumer;

    public AnimationBridge(Consumer consumer, int kind) {
        this.kind = kind;
        this.consumer = consumer;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (kind) {
            case 0:
                ShareMore.forwardClosedProgress(consumer, animation);
                break;
            default:
                ShareMore.forwardTradeProgress(consumer, animation);
                break;
        }
    }
}
