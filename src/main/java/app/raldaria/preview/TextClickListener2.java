package app.raldaria.preview;

import android.view.View;
import android.widget.TextView;

/**
 * Routes a click by kind, with no activity involved. Kind 0 sends a reset link through
 * Account.sendResetLink using the stored TextView and string. Any other kind opens the full text
 * through Holders.showFullText.
 */
public final class TextClickListener2 implements View.OnClickListener {
 public final String text;
 public final TextView textView;
 public final int kind;
 public TextClickListener2(TextView textView, int kind, String text) {
  this.kind = kind;
  this.textView = textView;
  this.text = text;
 }
 @Override public final void onClick(View v) {
  switch (kind) {
   case 0: {
    // The stored string goes to sendResetLink as its second argument, after the target TextView.
    String label = text;
    TextView target = textView;
    Account.sendResetLink(target, label, v);
    break; }
   default: {
    TextView view = textView;
    String text = this.text;
    Holders.showFullText(view, text, v);
   }
  }
 }
}
