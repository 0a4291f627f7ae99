/*
 * Packs up to five captured values and an integer selector into one Net.Done, so one class can
 * stand in for six different result handlers. Each constructor stores the values in untyped Object
 * slots. done() later casts them back according to kind and passes them, with the result string
 * and exception, to one static handler. The slots are final, so which handler runs and what it
 * receives are fixed when the object is built.
 */
package app.raldaria.preview;

import android.content.Context;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DoneDispatcher5 implements Net.Done {
 public final Object subject;
 public final Serializable key;
 public final Object extra;
 public final Object state;
 public final Object callback;
 // selects which handler done() forwards to
 public final int kind;
 /**
  * General constructor: kind 0 to 4 picks the numbered cases, and any other value falls to the
  * Xray branch. Each slot must hold exactly the type that the chosen case casts it to. A mismatch
  * is not caught here; it shows up only when done() runs, as a ClassCastException.
  */
 public DoneDispatcher5(int kind,
                 Serializable key,
                 Object subject,
                 Object extra,
                 Object state,
                 Object callback) {
  this.kind = kind;
  this.subject = subject;
  this.key = key;
  this.extra = extra;
  this.state = state;
  this.callback = callback;
 }
 /**
  * Kind 5 matches no numbered case, so done() takes the default branch. That branch reads subject
  * as the MainActivity, key as the client string, extra as the LinearLayout, state as the snap and
  * callback as the map, which is how they are placed here.
  */
 public DoneDispatcher5(MainActivity context, LinearLayout input,
                 String client, Xray.Snap snap, Map ctx) {
  this.kind = 5;
  this.subject = context;
  this.key = client;
  this.extra = input;
  this.state = snap;
  this.callback = ctx;
 }
 /**
  * Kind 1 makes done() call MoneyBack.onEmptiesResult. The slot placement here (list in subject,
  * clan in key, coin in extra, int array in state, Empties in callback) matches the casts in case
  * 1.
  */
 public DoneDispatcher5(String clan, ArrayList mp,
                 String coin, int[] mph, MoneyBack.Empties em) {
  this.kind = 1;
  this.subject = mp;
  this.key = clan;
  this.extra = coin;
  this.state = mph;
  this.callback = em;
 }
 /**
  * result and err are forwarded untouched; nothing here inspects them. A null slot passes its cast
  * and reaches the handler as null.
  */
 @Override public final void done(String result, Exception err) {
  switch (kind) {
   case 0: {
    int[] info = (int[]) state;
    String userId = (String) key;
    DevWatch.Bought bought = (DevWatch.Bought) extra;
    Runnable statsRefresh = (Runnable) callback;
    DevWatch.onBoughtResult((Context) subject, userId, bought, info, statsRefresh, result, err);
    break; }
   case 1: {
    int[] info = (int[]) state;
    ArrayList mp = (ArrayList) subject;
    String coin = (String) extra;
    MoneyBack.Empties em = (MoneyBack.Empties) callback;
    String clan = (String) key;
    MoneyBack.onEmptiesResult(clan, mp, coin, info, em, result, err);
    break; }
   case 2: {
    String coin = (String) key;
    MainActivity context = (MainActivity) extra;
    Book.Pos pos = (Book.Pos) state;
    Runnable reset = (Runnable) callback;
    Coin c = (Coin) subject;
    Positions.onPositionResult(c, coin, context, pos, reset, result, err);
    break; }
   case 3: {
    // key is declared Serializable, so it can also carry a boolean array here and a HashMap in
    // case 4, because both are Serializable.
    boolean[] info = (boolean[]) key;
    ArrayList checks = (ArrayList) extra;
    List symbols = (List) state;
    Rug.Done cb = (Rug.Done) callback;
    Coin c = (Coin) subject;
    Rug.onRugResult(c, info, checks, symbols, cb, result, err);
    break; }
   case 4: {
    ArrayList info = (ArrayList) state;
    HashMap stories = (HashMap) key;
    HashMap per = (HashMap) subject;
    MainActivity context = (MainActivity) callback;
    LinearLayout input = (LinearLayout) extra;
    SmartMoney.onSmartMoneyResult(per, stories, input, info, context, result, err);
    break; }
   default: {
    LinearLayout input = (LinearLayout) extra;
    String valueName = (String) key;
    Xray.Snap snap = (Xray.Snap) state;
    Map ctx = (Map) callback;
    MainActivity context = (MainActivity) subject;
    Xray.onSnapResult(context, input, valueName, snap, ctx, result, err);
   }
  }
 }
}
