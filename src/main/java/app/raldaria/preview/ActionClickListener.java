/*
 * Lets several buttons share one listener class: the captured activity, value, amount and extra
 * object are passed to one of three static handlers, chosen by kind. The value and the extra
 * object are stored untyped and cast on click, so each kind needs matching types.
 */
package app.raldaria.preview;

import android.view.View;

import java.util.ArrayList;

/**
 * One {@link View.OnClickListener} for several buttons; the kind picks the
 * handler, which gets the activity, the captured value, the amount and the rest.
 */
public final class ActionClickListener implements View.OnClickListener {

  public final int kind;
  public final MainActivity activity;
  public final Object arg;
  public final double amt;
  public final Object rest;

  /**
   * General form: arg and rest must have the types the chosen kind casts to, or onClick throws
   * ClassCastException.
   */
  public ActionClickListener(MainActivity act, Object firstArg, double amt2, Object rest, int kind2) {
    this.kind = kind2;
    this.activity = act;
    this.arg = firstArg;
    this.amt = amt2;
    this.rest = rest;
  }

  /**
   * Shortcut that fixes kind 0, buying a fixed amount of the coin, with the runnable passed along.
   */
  public ActionClickListener(MainActivity a2, double amt2, Coin c, Runnable r) {
    this.kind = 0;
    this.activity = a2;
    this.amt = amt2;
    this.arg = c;
    this.rest = r;
  }

  @Override
  public void onClick(View v) {
    switch (kind) {
      case 0 -> CoinTop.buyFixedAmount(activity, amt, (Coin) arg, (Runnable) rest, v);
      case 1 -> MainActivity.alertSheetCheck(activity, (Coin) arg, amt, (Runnable[]) rest, v);
      // Any kind other than 0 or 1 lands here and expects a double array and a list.
      default -> MainActivity.awaySheetClick(activity, (double[]) arg, amt, (ArrayList) rest, v);
    }
  }

}
