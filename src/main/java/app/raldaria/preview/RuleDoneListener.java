package app.raldaria.preview;

import android.content.Context;

/**
 * Routes a Net.Done result to one of two handlers, reusing the same untyped slots for different
 * types. Kind 0 holds an Exits.Rule in subject, a Context in extra, a string in target and an
 * Away.Done in callback, and calls Away.onRuleResult. Kind 1 holds a Coin in subject, a double[][]
 * in extra, an AxisChart in target and a Runnable in callback, and calls onChartCoinResult. key
 * and amount are typed, so both kinds pass them unchanged.
 */
public final class RuleDoneListener implements Net.Done {
 public final double amount;
 public final Object subject;
 public final Object extra;
 public final Object target;
 public final Object callback;
 public final int kind;
 public final String key;
 /**
  * The two String parameters are easy to swap: key goes to the key field, while k is stored in
  * target.
  */
 public RuleDoneListener(String key, Exits.Rule rule, double amount, Context ctx, String k, Away.Done done5) {
  this.kind = 0;
  this.key = key;
  this.subject = rule;
  this.amount = amount;
  this.extra = ctx;
  this.target = k;
  this.callback = done5;
 }
 /**
  * The matrix is kept by reference, so the handler receives the same array the caller may still be
  * filling.
  */
 public RuleDoneListener(String key, Look.AxisChart chart, double amount, Coin coin, double[][] k, Runnable cb) {
  this.kind = 1;
  this.key = key;
  this.target = chart;
  this.amount = amount;
  this.subject = coin;
  this.extra = k;
  this.callback = cb;
 }
 @Override public final void done(String result, Exception err) {
  switch (kind) {
   case 0: {
    Exits.Rule rule = (Exits.Rule) subject;
    double px = amount;
    Context ctx = (Context) extra;
    String k = (String) target;
    Away.Done done5 = (Away.Done) callback;
    String key = this.key;
    Away.onRuleResult(key, rule, px, ctx, k, done5, result, err);
    break; }
   // Only kind 1 reaches here, because only the two constructors set kind.
   default: {
    double side = amount;
    Coin coin = (Coin) subject;
    double[][] k = (double[][]) extra;
    Runnable cb = (Runnable) callback;
    Look.AxisChart chart = (Look.AxisChart) target;
    String key = this.key;
    MainActivity.onChartCoinResult(key, chart, side, coin, k, cb, result, err);
   }
  }
 }
}
