/*
 * Captures a fixed set of views, state arrays and the owning activity, then hands them to one of
 * three static handlers when run. Each constructor sets kind and decides which argument goes into
 * which field, so one untyped slot holds different types for different kinds. run casts each slot
 * back according to that per-kind mapping.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ActionRunnable implements Runnable {
   public final Object coin;
   public final Object extra;
   public final Object flags;
   public final Object fourthView;
   /**
    * Is 0, 1 or 2, set only by the constructor used; run treats every value other than 0 and 1
    * like 2.
    */
   public final int kind;
   public final Object label;
   public final MainActivity activity;
   public final Object input;
   public final Object secondView;
   public final View thirdView;

   /**
    * Kind 0: arguments are stored so run can pass them back in the same order to the chat submit
    * handler.
    */
   public ActionRunnable(EditText input, TextView label, Coin coin, boolean[] flags, MainActivity activity, TextView secondView, LinearLayout extra, TextView thirdView, TextView fourthView) {
      this.kind = 0;
      this.input = input;
      this.label = label;
      this.coin = coin;
      this.flags = flags;
      this.activity = activity;
      this.secondView = secondView;
      this.extra = extra;
      this.thirdView = thirdView;
      this.fourthView = fourthView;
   }

   /**
    * Kind 1: input, label and fourthView hold String arrays, secondView a Runnable, thirdView the
    * chart, flags a double array and extra a two-dimensional double array.
    */
   public ActionRunnable(MainActivity activity, String[] input, String[] label, Runnable secondView, Look.AxisChart thirdView, String[] fourthView, Coin coin, double[] flags, double[][] extra) {
      this.kind = 1;
      this.activity = activity;
      this.input = input;
      this.label = label;
      this.secondView = secondView;
      this.thirdView = thirdView;
      this.fourthView = fourthView;
      this.coin = coin;
      this.flags = flags;
      this.extra = extra;
   }

   /**
    * Kind 2: coin holds a TextView array rather than a Coin, so only the default branch of run may
    * read it that way.
    */
   public ActionRunnable(MainActivity activity, boolean[] flags, TextView label, TextView secondView, LinearLayout extra, TextView[] coin, TextView thirdView, TextView fourthView, EditText input) {
      this.kind = 2;
      this.activity = activity;
      this.flags = flags;
      this.label = label;
      this.secondView = secondView;
      this.extra = extra;
      this.coin = coin;
      this.thirdView = thirdView;
      this.fourthView = fourthView;
      this.input = input;
   }

   @Override
   public final void run() {
      Coin coinValue;
      // A slot cast to a type other than the one stored throws ClassCastException, so a field must
      // only be read under the kind that wrote it.
      switch(this.kind) {
      case 0:
         TextView labelView = (TextView)this.label;
         coinValue = (Coin)this.coin;
         boolean[] flagValues = (boolean[])this.flags;
         TextView third = (TextView)this.thirdView;
         TextView fourth = (TextView)this.fourthView;
         Chat.submitMessage((EditText)this.input, labelView, coinValue, flagValues, this.activity, (TextView)this.secondView, (LinearLayout)this.extra, third, fourth);
         break;
      case 1:
         MainActivity owner = this.activity;
         String[] labels = (String[])this.label;
         String[] names = (String[])this.fourthView;
         coinValue = (Coin)this.coin;
         MainActivity.updateChart(owner, (String[])this.input, labels, (Runnable)this.secondView, (Look.AxisChart)this.thirdView, names, coinValue, (double[])this.flags, (double[][])this.extra);
         break;
      default:
         TextView last = (TextView)this.fourthView;
         EditText field = (EditText)this.input;
         MainActivity.ticketUpdate(this.activity, (boolean[])this.flags, (TextView)this.label, (TextView)this.secondView, (LinearLayout)this.extra, (TextView[])this.coin, (TextView)this.thirdView, last, field);
      }

   }
}
