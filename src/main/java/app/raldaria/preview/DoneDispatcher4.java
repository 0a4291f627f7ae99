/*
 * Receives a network completion, either a body string or an exception, and hands it to one of
 * three result handlers chosen by kind, along with two captured objects and a captured time.
 */
package app.raldaria.preview;

import java.lang.ref.WeakReference;

public final class DoneDispatcher4 implements Net.Done {
   public final int kind;
   public final Object target;
   public final Object extra;
   /**
    * Is forwarded unchanged to whichever handler runs.
    */
   public final long time;

   public DoneDispatcher4(Object target, Object extra, long time, int kind) {
      this.kind = kind;
      this.target = target;
      this.extra = extra;
      this.time = time;
   }

   @Override
   public final void done(String body, Exception error) {
      int mode = this.kind;
      if (mode == 0) {
         Live.Step step = (Live.Step)this.extra;
         Live.onStepDone((CallbackForwarder)this.target, step, this.time, body, error);
      } else if (mode != 1) {
         long started = this.time;
         MoneyBack.checkSimulation((MoneyBack.Ok)this.target, (byte[])this.extra, started, body, error);
      } else {
         WeakReference ref = (WeakReference)this.extra;
         long started = this.time;
         Look$Sparks$1.storeCandles((String)this.target, ref, started, body, error);
      }

   }
}
