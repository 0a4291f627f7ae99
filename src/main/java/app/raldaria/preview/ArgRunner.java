/*
 * Packs the arguments of one of two deferred calls into a shared set of fields, with the
 * constructor used deciding which call run makes. The slots do not line up by meaning: the same
 * field holds different types depending on kind, and run casts each back to the type its
 * constructor stored.
 */
package app.raldaria.preview;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public final class ArgRunner implements Runnable {
   // Selects which call run() makes; the fields are reused for both.
   public final int kind;
   public final KeyEvent.Callback first;
   public final Object second;
   public final Serializable text;
   public final Serializable list;
   public final double amount;
   public final Object flags;
   public final TextView view;
   public final Object other;

   /**
    * Kind 1 stores the digit array in text, the list of old values in list, and the second
    * TextView in other.
    */
   public ArgRunner(EditText tp, EditText sl, int[] digits, ArrayList old, double minimum, boolean[] isShort, TextView title, TextView note) {
      this.kind = 1;
      this.first = tp;
      this.second = sl;
      this.text = digits;
      this.list = old;
      this.amount = minimum;
      this.flags = isShort;
      this.view = title;
      this.other = note;
   }

   /**
    * Kind 0 stores the gain string in list, the opened array in flags, and the last-closed array
    * in other.
    */
   public ArgRunner(MainActivity activity, Closed share, String size, double side, String gain, long[] opened, long[] lastClosedAt, TextView progress) {
      this.kind = 0;
      this.first = activity;
      this.second = share;
      this.text = size;
      this.amount = side;
      this.list = gain;
      this.flags = opened;
      this.other = lastClosedAt;
      this.view = progress;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            TextView progress = this.view;
            String gain = (String)this.list;
            long[] opened = (long[])this.flags;
            // Each cast relies on the kind 0 constructor's slot assignment; using a slot as the
            // other kind would throw a ClassCastException.
            ShareMore.exportClosedVideo((MainActivity)this.first, (Closed)this.second, (String)this.text, this.amount, gain, opened, (long[])this.other, progress);
            break;
         default:
            TextView title = this.view;
            TextView note = (TextView)this.other;
            int[] digits = (int[])this.text;
            ArrayList old = (ArrayList)this.list;
            boolean[] isShort = (boolean[])this.flags;
            MainActivity.editExitsRun((EditText)this.first, (EditText)this.second, digits, old, this.amount, isShort, title, note);
      }

   }
}
