package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * An animator update listener that forwards each frame to one of four handlers by kind. Each
 * handler gets the stored target, the stored float and the animator. Kind 0 treats target as a
 * Picks.RippleDrawable, 1 as a View, 2 as a Picks.SpringThumb, and any other value as a Pull.
 * target must match kind, or the first frame throws ClassCastException.
 */
public final class AnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
 public final Object target;
 public final float amount;
 public final int kind;
 public AnimatorUpdater(Object target, float amount, int kind) {
  this.kind = kind;
  this.target = target;
  this.amount = amount;
 }
 /**
  * Called once per animation frame, so each handler runs repeatedly for the animator's whole
  * duration.
  */
 @Override public final void onAnimationUpdate(ValueAnimator animator) {
  switch (kind) {
   case 0: {
    Picks.RippleDrawable drawable = (Picks.RippleDrawable) target;
    float maxR = amount;
    Picks.updateRipple(drawable, maxR, animator);
    break; }
   case 1: {
    View v = (View) target;
    float dy = amount;
    Picks.updateViewOffset(v, dy, animator);
    break; }
   case 2: {
    Picks.SpringThumb thumb = (Picks.SpringThumb) target;
    float dx = amount;
    thumb.kickUpdate(dx, animator);
    break; }
   default: {
    Pull obj = (Pull) target;
    float visible = amount;
    Pull.updateSpin(obj, visible, animator);
   }
  }
 }
}
