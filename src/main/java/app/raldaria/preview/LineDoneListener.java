package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Routes a Net.Done result to one of two handlers, storing different types in the same Object
 * slots. Kind 0 keeps a boolean[] in source, a Live.Sent in data, a label string, an int[] in
 * extra and a Live.Step in host, and calls Live.onStepResult. Kind 1 keeps a Replay.Line, a
 * float[] of rows, a heading TextView, a loading TextView and a LinearLayout in the same slots,
 * and calls Replay.loadCandles. s0, s1 and the Runnable array are typed fields shared by both,
 * passed through unchanged.
 */
public final class LineDoneListener implements Net.Done {
 public final Runnable[] actions;
 public final Object source;
 public final Object data;
 public final Object label;
 public final Object extra;
 public final Object host;
 public final int kind;
 public final long s0, s1;
 /**
  * The caller's value array v is stored in extra and the Step in host, not in fields named after
  * them.
  */
 public LineDoneListener(boolean[] tf, Live.Sent snt, String lbl, long s0, long s1,
                  int[] v, Live.Step stp, Runnable[] actions) {
  this.kind = 0;
  this.source = tf;
  this.data = snt;
  this.label = lbl;
  this.s0 = s0;
  this.s1 = s1;
  this.extra = v;
  this.host = stp;
  this.actions = actions;
 }
 /**
  * Here extra holds the loading TextView and host holds the container, while label holds the
  * heading.
  */
 public LineDoneListener(long s0, long s1, Replay.Line line, float[] rows,
                  TextView txt, Runnable[] actions, TextView loading, LinearLayout box) {
  this.kind = 1;
  this.s0 = s0;
  this.s1 = s1;
  this.source = line;
  this.data = rows;
  this.label = txt;
  this.actions = actions;
  this.extra = loading;
  this.host = box;
 }
 @Override public final void done(String result, Exception err) {
  switch (kind) {
   case 0: {
    boolean[] tf = (boolean[]) this.source;
    int[] v = (int[]) this.extra;
    Runnable[] actions = this.actions;
    String lbl = (String) this.label;
    long s0 = this.s0, s1 = this.s1;
    Live.Sent snt = (Live.Sent) this.data;
    Live.Step stp = (Live.Step) this.host;
    Live.onStepResult(tf, snt, lbl, s0, s1, v, stp, actions, result, err);
    break; }
   default: {
    Replay.Line ln = (Replay.Line) this.source;
    float[] rows = (float[]) this.data;
    TextView heading = (TextView) this.label;
    Runnable[] actions = this.actions;
    LinearLayout box = (LinearLayout) this.host;
    TextView loading = (TextView) this.extra;
    long s0 = this.s0, s1 = this.s1;
    // The Runnable array is passed by reference, so the handler can read or replace entries the
    // caller will see.
    Replay.loadCandles(s0, s1, ln, rows, heading, actions, loading, box, result, err);
   }
  }
 }
}
