package app.raldaria.preview;

/**
 * Defers one of five calls that each take the activity and a single string, chosen by kind. Kind 0
 * clears a picture, 1 applies a feel, 2 applies a membership, 3 shows something by id, and any
 * other value shows a message.
 */
public final class StringRunnable implements Runnable {
 public final MainActivity activity;
 public final int kind;
 public final String text;
 /**
  * The two constructors differ only in parameter order, and both take kind explicitly, so order
  * has no effect on which branch runs.
  */
 public StringRunnable(MainActivity activity, String text, int kind) {
  this.kind = kind;
  this.activity = activity;
  this.text = text;
 }
 public StringRunnable(String text, MainActivity activity, int kind) {
  this.kind = kind;
  this.text = text;
  this.activity = activity;
 }
 @Override public final void run() {
  switch (kind) {
   case 0: {
    String id = text;
    Account.clearPicture(activity, id);
    break; }
   case 1: {
    String m = text;
    AppFeel.applyFeel(activity, m);
    break; }
   case 2: {
    MainActivity m = activity;
    String membership = text;
    Clans.applyMembership(m, membership);
    break; }
   case 3: {
    String id = text;
    MainActivity.showById(activity, id);
    break; }
   default: {
    String msg = text;
    MainActivity.showMessage(activity, msg);
   }
  }
 }
}
