/*
 * Routes a Net.Done outcome for one Live.Sent: kind 0 goes to Live.onSentResult, and any other
 * kind goes to onSentFollowUp.
 */
package app.raldaria.preview;

public final class SentDoneListener implements Net.Done {
 public final Live.Sent sent;
 public final int kind;
 public SentDoneListener(Live.Sent sent, int kind) {
  this.kind = kind;
  this.sent = sent;
 }
 @Override public final void done(String result, Exception err) {
  switch (kind) {
   case 0: {
    Live.onSentResult(sent, result, err);
    break; }
   default: {
    Live.Sent sent = this.sent;
    Live.onSentFollowUp(sent, result, err);
   }
  }
 }
}
