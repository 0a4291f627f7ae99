/*
 * Captures the ten arguments of one Live.sendBatch call so the call can be handed around as a
 * Runnable and started later. The arrays are kept by reference, so later writes to lit, sel or
 * pending are seen when run() fires.
 */
package app.raldaria.preview;

public final class BatchRunnable implements Runnable {
 public final Live.Sent sent;
 public final Live.Step step;
 public final Runnable[] pending;
 public final String label;
 public final boolean[] lit;
 public final boolean on;
 public final int[] sel;
 public final long dt;
 public final long win;
 public final String gran;
 public BatchRunnable(boolean[] lit, int[] sel, boolean on, String label, long dt,
               String gran, Live.Sent sent, long win, Live.Step step, Runnable[] pending) {
  this.lit = lit;
  this.sel = sel;
  this.on = on;
  this.label = label;
  this.dt = dt;
  this.gran = gran;
  this.sent = sent;
  this.win = win;
  this.step = step;
  this.pending = pending;
 }
 /**
  * Every call to run() issues another sendBatch with the same captured values; nothing marks the
  * batch as already sent.
  */
 @Override public final void run() {
  Live.sendBatch(lit, sel, on, label, dt, gran, sent, win, step, pending);
 }
}
