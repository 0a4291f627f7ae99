package app.raldaria.preview;

import android.view.View;
import android.widget.TextView;

/**
 * Routes a click on a text view to one of two MainActivity handlers, chosen by the caller-supplied
 * kind. Both handlers get the activity, the stored text, the stored TextView and the view that was
 * actually clicked.
 */
public final class TextClickListener implements View.OnClickListener {
 public final MainActivity activity;
 public final String text;
 public final TextView textView;
 public final int kind;
 public TextClickListener(MainActivity activity, TextView textView, int kind, String text) {
  this.kind = kind;
  this.activity = activity;
  this.text = text;
  this.textView = textView;
 }
 @Override public final void onClick(View v) {
  // Kind 0 goes to onTextClick; every other value, including negatives, goes to onLabelClick.
  switch (kind) {
   case 0: {
    TextView view = textView;
    MainActivity.onTextClick(activity, text, view, v);
    break; }
   default: {
    TextView view = textView;
    MainActivity.onLabelClick(activity, text, view, v);
   }
  }
 }
}
