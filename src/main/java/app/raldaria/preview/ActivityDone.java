/*
 * Forwards an Away.Done result, together with the stored activity and action, to one of two static
 * MainActivity handlers chosen by kind.
 */
package app.raldaria.preview;

public final class ActivityDone implements Away.Done {
   // Selects which MainActivity callback done() forwards to.
   public final int kind;
   public final MainActivity activity;
   public final Runnable action;

   public ActivityDone(MainActivity activity, Runnable action, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.action = action;
   }

   @Override
   public final void done(boolean worked, String message) {
      // Kind 0 uses awaySheetRun; every other value uses awayOffRun.
      switch (this.kind) {
         case 0:
            MainActivity.awaySheetRun(this.activity, this.action, worked, message);
            break;
         default:
            MainActivity.awayOffRun(this.activity, this.action, worked, message);
      }

   }
}
