/*
 * Wraps one of two deferred static calls as a Runnable, with the constructor used deciding which
 * call run makes. The fields are declared as Object so both calls can share them, and run casts
 * them back.
 */
package app.raldaria.preview;

import android.view.View;

public final class DeferredCall3 implements Runnable {
   // Selects which deferred call run() makes.
   public final int kind;
   public final Object subject;
   public final long stamp;
   public final Object anchor;

   public DeferredCall3(Coin subject, long stamp, Insiders.Done anchor) {
      this.kind = 0;
      this.subject = subject;
      this.stamp = stamp;
      this.anchor = anchor;
   }

   public DeferredCall3(Picks.Shine subject, View anchor, long stamp) {
      this.kind = 1;
      this.subject = subject;
      this.anchor = anchor;
      this.stamp = stamp;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            // The casts hold because kind 0 is set only by the constructor that takes a Coin and
            // an Insiders.Done.
            Insiders.scan((Coin)this.subject, this.stamp, (Insiders.Done)this.anchor);
            break;
         default:
            View view = (View)this.anchor;
            Picks.shine2((Picks.Shine)this.subject, view, this.stamp);
      }

   }
}
