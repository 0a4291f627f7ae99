package app.raldaria.preview;

import android.widget.LinearLayout;

/**
 * Defers one of four layout-filling calls, picked by kind. Each call receives the same three
 * values: the LinearLayout, the activity and an int. The four-argument constructor takes kind from
 * the caller: 0 runs Discipline.fillLayout, 1 runs Store.fillStore, 2 runs MainActivity.fillSlot,
 * and any other value runs refreshSlot. The three-argument constructor always sets kind 1, so it
 * always fills the store.
 */
public final class ActivityRunnable implements Runnable {
 public final MainActivity activity;
 public final int value;
 public final LinearLayout layout;
 public final int kind;
 public ActivityRunnable(MainActivity ctx, int v, LinearLayout box, int kind) {
  this.kind = kind;
  this.activity = ctx;
  this.value = v;
  this.layout = box;
 }
 public ActivityRunnable(MainActivity activity, LinearLayout layout, int value) {
  this.kind = 1;
  this.activity = activity;
  this.layout = layout;
  this.value = value;
 }
 /**
  * Each run() repeats the fill with the same captured layout and int. Nothing here clears the
  * layout first, so whether running twice duplicates content depends on the delegate.
  */
 @Override public final void run() {
  switch (kind) {
   case 0: {
    MainActivity ctx = activity;
    LinearLayout box = layout;
    int amount = value;
    Discipline.fillLayout(box, ctx, amount);
    break; }
   case 1: {
    int field = value;
    MainActivity owner = activity;
    LinearLayout frozen = layout;
    Store.fillStore(frozen, owner, field);
    break; }
   case 2: {
    int slot = value;
    MainActivity ctx = activity;
    LinearLayout host = layout;
    MainActivity.fillSlot(host, ctx, slot);
    break; }
   default: {
    MainActivity host = activity;
    LinearLayout slot = layout;
    int state = value;
    MainActivity.refreshSlot(slot, host, state);
   }
  }
 }
}
