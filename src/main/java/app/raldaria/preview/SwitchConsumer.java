/*
 * Passes each accepted value to one of three static handlers, chosen by the kind fixed at
 * construction, along with the stored target cast to the type that handler expects.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class SwitchConsumer implements Consumer {
   public final int kind;
   public final Object target;

   public SwitchConsumer(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void accept(Object value) {
      int mode = this.kind;
      if (mode == 0) {
         AppFeel.buzzToggled((LinearLayout)this.target, (Boolean)value);
      } else if (mode != 1) {
         Lab.runTask((DispatchRunnable)this.target, (String)value);
      } else {
         BarStyle.putItems((List)this.target, (JSONObject)value);
      }

   }
}
