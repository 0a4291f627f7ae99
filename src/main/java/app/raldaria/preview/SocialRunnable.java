/*
 * Decorates a text view with a text and a subtext when run, using the copiers styling for kind 0
 * and the traders styling otherwise.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class SocialRunnable implements Runnable {
   public final int kind;
   public final String subtext;
   public final TextView view;
   public final String text;

   public SocialRunnable(TextView view, String text, int kind, String subtext) {
      this.kind = kind;
      this.view = view;
      this.text = text;
      this.subtext = subtext;
   }

   @Override
   public final void run() {
      // Only 0 is tested, so every nonzero kind takes the traders path.
      if (this.kind == 0) {
         String second = this.subtext;
         Social.decorateAfterCopiers(this.view, this.text, second);
      } else {
         String second = this.subtext;
         Social.decorateAfterTraders(this.view, this.text, second);
      }

   }
}
