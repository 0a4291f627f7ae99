/*
 * Runs one context-bound task chosen by kind: flushing pending crash data, saving pictures,
 * deleting legacy preferences, or the Jup soon and flush tasks. Kinds above 3 and negatives run
 * the flush.
 */
package app.raldaria.preview;

import android.content.Context;

public final class ContextRunnable implements Runnable {
   public final Context context;
   public final int kind;

   public ContextRunnable(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         Crash.flushPending(this.context);
         break;
      case 1:
         Img.savePicsNow(this.context);
         break;
      case 2:
         Img.deleteLegacyPrefs(this.context);
         break;
      case 3:
         Img.runJupSoon(this.context);
         break;
      default:
         Img.runJupFlush(this.context);
      }

   }
}
