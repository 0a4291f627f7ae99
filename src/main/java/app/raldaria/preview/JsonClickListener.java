package app.raldaria.preview;

import android.view.View;

import org.json.JSONArray;

/**
 * Routes a click on a themes entry to one of two Themes handlers. Both get the activity, an int
 * depth, the stored JSONArray and the clicked view. The handler is fixed by which constructor was
 * used: the activity-first form sets kind 0 and goes to onThemePathClick, while the array-first
 * form sets kind 1 and goes to onThemeChainClick.
 */
public final class JsonClickListener implements View.OnClickListener {
 public final JSONArray items;
 public final MainActivity activity;
 public final int depth;
 public final int kind;
 public JsonClickListener(MainActivity activity, int depth, JSONArray items) {
  this.kind = 0;
  this.activity = activity;
  this.depth = depth;
  this.items = items;
 }
 /**
  * Swapping these arguments into the other constructor's order silently changes which handler the
  * click reaches.
  */
 public JsonClickListener(JSONArray items, int depth, MainActivity activity) {
  this.kind = 1;
  this.items = items;
  this.depth = depth;
  this.activity = activity;
 }
 @Override public final void onClick(View v) {
  switch (kind) {
   case 0: {
    MainActivity activity = this.activity;
    int level = this.depth;
    JSONArray path = this.items;
    Themes.onThemePathClick(activity, level, path, v);
    break; }
   default: {
    MainActivity ctx = this.activity;
    JSONArray chain = this.items;
    int depth = this.depth;
    Themes.onThemeChainClick(ctx, depth, chain, v);
   }
  }
 }
}
