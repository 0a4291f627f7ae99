/*
 * Implements two callbacks at once, a holdings result and a quote-sent notice. Each one forwards
 * the captured views, runnable and activity to a static handler. Which callback works depends on
 * the constructor, because the data, extra and secondView slots hold different types for each.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class HoldingsSentHandler implements Chain.Holdings, Live.Sent {
   public final MainActivity activity;
   public final Object data;
   public final Runnable callback;
   public final Object extra;
   public final View secondView;
   public final TextView view;

   /**
    * Built for got: data holds the Coin, extra a Runnable array and secondView a LinearLayout;
    * sent would instead cast data to a boolean array.
    */
   public HoldingsSentHandler(MainActivity activity, TextView view, Coin coin, Runnable callback, Runnable[] extra, LinearLayout secondView) {
      this.activity = activity;
      this.view = view;
      this.data = coin;
      this.callback = callback;
      this.extra = extra;
      this.secondView = secondView;
   }

   /**
    * Built for sent: data holds the flag array, extra the quote and secondView a TextView,
    * matching the casts in sent.
    */
   public HoldingsSentHandler(boolean[] flags, TextView view, Live.Quote quote, Runnable callback, MainActivity activity, TextView secondView) {
      this.data = flags;
      this.view = view;
      this.extra = quote;
      this.callback = callback;
      this.activity = activity;
      this.secondView = secondView;
   }

   @Override
   public void got(JSONObject object) {
      MainActivity owner = this.activity;
      TextView textView = this.view;
      Coin coin = (Coin)this.data;
      Runnable done = this.callback;
      Runnable[] runnables = (Runnable[])this.extra;
      LinearLayout layout = (LinearLayout)this.secondView;
      MainActivity.openCoinRunnable(owner, textView, coin, done, runnables, layout, object);
   }

   @Override
   public void sent(String first, String second) {
      boolean[] flags = (boolean[])this.data;
      TextView textView = this.view;
      Live.Quote quote = (Live.Quote)this.extra;
      Runnable done = this.callback;
      MainActivity owner = this.activity;
      TextView otherView = (TextView)this.secondView;
      MoneyMore.onQuoteSent(flags, textView, quote, done, owner, otherView, first, second);
   }
}
