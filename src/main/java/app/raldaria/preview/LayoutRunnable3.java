package app.raldaria.preview;

import android.widget.LinearLayout;

import java.util.List;

/**
 * Defers a bar-layout call for an activity, a LinearLayout and a list of entries. Kind 0 runs
 * BarStyle.fillBars, and any other kind runs BarStyle.refreshBars.
 */
public final class LayoutRunnable3 implements Runnable {
 public final MainActivity activity;
 public final LinearLayout layout;
 public final List entries;
 public final int kind;
 public LayoutRunnable3(MainActivity ctx, LinearLayout view, List entries, int kind) {
  this.kind = kind;
  this.activity = ctx;
  this.layout = view;
  this.entries = entries;
 }
 @Override public final void run() {
  switch (kind) {
   case 0: {
    MainActivity ctx = activity;
    LinearLayout layout = this.layout;
    // The entries list is passed by reference, so changes the caller makes before run() fires show
    // up in the bars.
    List items = entries;
    BarStyle.fillBars(ctx, layout, items);
    break; }
   default: {
    MainActivity activity = this.activity;
    LinearLayout layout = this.layout;
    List entries = this.entries;
    BarStyle.refreshBars(activity, layout, entries);
   }
  }
 }
}
