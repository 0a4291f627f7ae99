/*
 * Carries an activity, a string and a flag into one of three handlers when run: the
 * picture-updated notice, the image save or the video-picked notice.
 */
package app.raldaria.preview;

public final class AccountRunnable implements Runnable {
   /**
    * Is set only by which constructor is called; the three differ just in parameter order, so the
    * argument order alone selects the behavior.
    */
   public final int kind;
   public final MainActivity activity;
   public final boolean flag;
   public final String text;

   public AccountRunnable(MainActivity activity, boolean flag, String text) {
      this.kind = 2;
      this.activity = activity;
      this.flag = flag;
      this.text = text;
   }

   public AccountRunnable(String text, MainActivity activity, boolean flag) {
      this.kind = 1;
      this.text = text;
      this.activity = activity;
      this.flag = flag;
   }

   public AccountRunnable(boolean flag, String text, MainActivity activity) {
      this.kind = 0;
      this.flag = flag;
      this.text = text;
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Kind 0 shows the picture update, 2 reports the video pick and 1 saves the image.
      int mode = this.kind;
      if (mode == 0) {
         MainActivity owner = this.activity;
         String value = this.text;
         Account.showPictureUpdated(owner, value, this.flag);
      } else if (mode != 1) {
         MainActivity owner = this.activity;
         String value = this.text;
         CardStyle.notifyVideoPicked(owner, value, this.flag);
      } else {
         boolean enabled = this.flag;
         String value = this.text;
         Account.saveImage(this.activity, value, enabled);
      }

   }
}
