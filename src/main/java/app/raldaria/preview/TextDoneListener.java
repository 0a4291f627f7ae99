/*
 * Routes a network result for a TextView-backed screen element to one of four handlers by kind.
 * The two-argument constructor fixes kind 0, which goes to Account.onAccountResult. The
 * three-argument constructor takes kind from the caller: 1 gives onLabelResult, 2 gives
 * onTermResult, and anything else gives onTextResult.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class TextDoneListener implements Net.Done {
 public final MainActivity activity;
 public final int kind;
 public final TextView textView;
 public TextDoneListener(TextView textView, MainActivity activity) {
  this.kind = 0;
  this.textView = textView;
  this.activity = activity;
 }
 /**
  * Passing kind 0 here behaves the same as the two-argument constructor. Only the parameter order
  * differs.
  */
 public TextDoneListener(MainActivity activity, TextView textView, int kind) {
  this.kind = kind;
  this.activity = activity;
  this.textView = textView;
 }
 @Override public final void done(String result, Exception err) {
  switch (kind) {
   case 0: {
    MainActivity activity = this.activity;
    Account.onAccountResult(textView, activity, result, err);
    break; }
   case 1: {
    TextView label = textView;
    MainActivity activity = this.activity;
    MainActivity.onLabelResult(label, activity, result, err);
    break; }
   case 2: {
    MainActivity activity = this.activity;
    TextView termDisplay = textView;
    MainActivity.onTermResult(termDisplay, activity, result, err);
    break; }
   default: {
    MainActivity activity = this.activity;
    MainActivity.onTextResult(textView, activity, result, err);
   }
  }
 }
}
