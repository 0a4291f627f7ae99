/*
 * Defers one of two static calls that both take the same activity, coin list and name, with the
 * caller's kind picking which one run makes.
 */
package app.raldaria.preview;

public final class ActivityRun implements Runnable {
   // Selects which call run() makes.
   public final int kind;
   public final MainActivity activity;
   public final String text;
   public final MainActivity.Coins coins;

   public ActivityRun(MainActivity activity, String name, MainActivity.Coins coins, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.text = name;
      this.coins = coins;
   }

   @Override
   public final void run() {
      // Kind 0 calls AppFeel.fetchViewedMulti with the coins first; every other value calls
      // paintRecentUpdate, which also takes the list first and then the activity and name.
      switch (this.kind) {
         case 0:
            AppFeel.fetchViewedMulti(this.coins, this.activity, this.text);
            break;
         default:
            MainActivity owner = this.activity;
            MainActivity.Coins list = this.coins;
            String name = this.text;
            MainActivity.paintRecentUpdate(list, owner, name);
      }

   }
}
