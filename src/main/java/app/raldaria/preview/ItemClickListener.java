/*
 * One click-listener class serves two kinds of row. The Coin constructor sets kind 0, and clicks
 * go to MainActivity.onCoinItemClick. The JSONArray constructor sets kind 1, and clicks go to
 * Themes.onThemeItemClick. The item is held as Object and cast back on each click, and both paths
 * also receive activity, index, n and the clicked view.
 */
package app.raldaria.preview;

import android.view.View;

import org.json.JSONArray;

public final class ItemClickListener implements View.OnClickListener {
 public final Object item;
 public final int index;
 public final MainActivity activity;
 public final int kind;
 public final int n;
 public ItemClickListener(MainActivity activity, int index, int n, Coin item) {
  this.kind = 0;
  this.activity = activity;
  this.index = index;
  this.n = n;
  this.item = item;
 }
 public ItemClickListener(MainActivity activity, JSONArray item, int index, int n) {
  this.kind = 1;
  this.activity = activity;
  this.item = item;
  this.index = index;
  this.n = n;
 }
 @Override public final void onClick(View v) {
  switch (kind) {
   case 0: {
    Coin coin = (Coin) item;
    MainActivity.onCoinItemClick(activity, index, n, coin, v);
    break; }
   // Only the two constructors set kind, to 0 or 1, so this branch always handles the JSONArray
   // item.
   default: {
    JSONArray things = (JSONArray) item;
    Themes.onThemeItemClick(activity, things, index, n, v);
   }
  }
 }
}
