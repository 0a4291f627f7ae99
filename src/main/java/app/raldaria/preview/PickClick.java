/*
 * Serves as one click listener for two MainActivity pickers, passing the stored items, label and
 * current Pick along with the clicked view to a static handler.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public final class PickClick implements View.OnClickListener {
   // Selects which MainActivity click handler is used.
   public final int kind;
   public final MainActivity activity;
   public final ArrayList items;
   public final TextView label;
   public final MainActivity.Pick choice;

   public PickClick(MainActivity activity, ArrayList items, TextView label, MainActivity.Pick choice, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.items = items;
      this.label = label;
      this.choice = choice;
   }

   @Override
   public final void onClick(View view) {
      // Kind 0 forwards to chipsClick and every other value to segmentClick; both receive the same
      // arguments in the same order.
      switch (this.kind) {
         case 0:
            MainActivity.chipsClick(this.activity, this.items, this.label, this.choice, view);
            break;
         default:
            MainActivity.segmentClick(this.activity, this.items, this.label, this.choice, view);
      }

   }
}
