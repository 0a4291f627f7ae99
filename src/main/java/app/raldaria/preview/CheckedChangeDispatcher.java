/*
 * Forwards a switch's checked-state change, together with two captured values, to one of five
 * static toggle handlers chosen by kind. target and extra are cast separately in each branch, so
 * their types must match the kind supplied.
 */
package app.raldaria.preview;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import org.json.JSONObject;

public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
   public final int kind;
   public final Object target;
   public final Object extra;

   /**
    * The parameter order is target, kind, extra, so a caller must not pass kind first.
    */
   public CheckedChangeDispatcher(Object target, int kind, Object extra) {
      this.kind = kind;
      this.target = target;
      this.extra = extra;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean checked) {
      switch(this.kind) {
      case 0:
         CopyMore.onSkipUnsafeChanged((JSONObject)this.target, (ArgsTask)this.extra, button, checked);
         break;
      case 1:
         Filters.hideRugChanged((MainActivity)this.target, (Runnable)this.extra, button, checked);
         break;
      case 2:
         MainActivity.fillPrivacyToggle((MainActivity)this.target, (String)this.extra, button, checked);
         break;
      case 3:
         MainActivity.fillAlertsStatic((SharedPreferences)this.target, (String[])this.extra, button, checked);
         break;
      // Kind 4 and any unlisted value reach the trading toggle, which expects the activity in
      // target and the preferences in extra.
      default:
         MainActivity.fillTradingToggle((MainActivity)this.target, (SharedPreferences)this.extra, button, checked);
      }

   }
}
