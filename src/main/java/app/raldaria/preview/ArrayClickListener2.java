package app.raldaria.preview;

import android.view.View;

/**
 * Routes a click to one of two MainActivity handlers by kind: 0 goes to onTicksClick, and anything
 * else goes to onTicksClickAlt. Both receive the stored string array, the DeferredCall and the
 * clicked view.
 */
public final class ArrayClickListener2 implements View.OnClickListener {
 public final String[] ticks;
 public final DeferredCall call;
 public final int kind;
 public ArrayClickListener2(String[] ticks, DeferredCall call, int kind) {
  this.kind = kind;
  this.ticks = ticks;
  this.call = call;
 }
 @Override public final void onClick(View v) {
  switch (kind) {
   case 0: {
    // The array is passed by reference, so the handler sees any later changes to it.
    String[] ticks = this.ticks;
    DeferredCall call = this.call;
    MainActivity.onTicksClick(ticks, call, v);
    break; }
   default: {
    String[] labels = this.ticks;
    DeferredCall pending = this.call;
    MainActivity.onTicksClickAlt(labels, pending, v);
   }
  }
 }
}
