/*
 * Delivers a Rug verdict, together with the layout captured at construction, to one of three
 * handlers. target holds the activity for kinds 0 and 1 and an ArgsTask for kind 2.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

public final class RugDoneDispatcher implements Rug.Done {
   public final int kind;
   public final LinearLayout layout;
   public final Object target;

   /**
    * Fixes kind 2, so the stored task is read only by the attached-layout branch.
    */
   public RugDoneDispatcher(LinearLayout layout, ArgsTask task) {
      this.kind = 2;
      this.layout = layout;
      this.target = task;
   }

   /**
    * The caller picks 0 to open the coin verdict or 1 to show the rug sheet.
    */
   public RugDoneDispatcher(MainActivity activity, LinearLayout layout, int kind) {
      this.kind = kind;
      this.target = activity;
      this.layout = layout;
   }

   @Override
   public final void done(Rug.Verdict verdict) {
      switch(this.kind) {
      case 0:
         MainActivity.openCoinVerdict((MainActivity)this.target, this.layout, verdict);
         break;
      case 1:
         MainActivity.rugSheetShow((MainActivity)this.target, this.layout, verdict);
         break;
      default:
         BoardMore.runIfAttached(this.layout, (ArgsTask)this.target, verdict);
      }

   }
}
