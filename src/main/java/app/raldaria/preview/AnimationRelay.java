/*
 * Animator update listener that, on every frame, passes its TextView, its stored amount and the
 * running animator to Motion for kind 0 and to Picks otherwise.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.widget.TextView;

public final class AnimationRelay implements ValueAnimator.AnimatorUpdateListener {
	public final int kind;
	public final TextView view;
	public final float amount;

	public AnimationRelay(TextView view, float amount, int kind) { this.kind = kind; this.view = view; this.amount = amount; }

	@Override public final void onAnimationUpdate(ValueAnimator valueAnimator) {
		switch (kind) {
			case 0: Motion.d(view, amount, valueAnimator); break;
			default: Picks.runVolGlow(view, amount, valueAnimator);
		}
	}
}
