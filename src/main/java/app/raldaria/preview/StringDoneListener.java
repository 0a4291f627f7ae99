package app.raldaria.preview;

/**
 * Routes a network result for an activity plus one string by kind. Kind 0 goes to
 * ClanWatch.onClanResult; 1, 2, 3 and 4 go to MainActivity's onSendResult, onUploadResult,
 * onStateResult and onRequestResult. Any other value goes to Trader.onTraderResult. The string,
 * result and exception are all passed on unchanged.
 */
public final class StringDoneListener implements Net.Done {
 public final MainActivity activity;
 public final int kind;
 public final String value;
 public StringDoneListener(MainActivity activity, String value, int kind) {
  this.kind = kind;
  this.activity = activity;
  this.value = value;
 }
 @Override public final void done(String result, Exception err) {
  switch (kind) {
   case 0: {
    MainActivity activity = this.activity;
    String value = this.value;
    ClanWatch.onClanResult(activity, value, result, err);
    break; }
   case 1: {
    MainActivity activity = this.activity;
    String value = this.value;
    MainActivity.onSendResult(activity, value, result, err);
    break; }
   case 2: {
    MainActivity ctx = this.activity;
    String localPath = this.value;
    MainActivity.onUploadResult(ctx, localPath, result, err);
    break; }
   case 3: {
    MainActivity activity = this.activity;
    String stateName = this.value;
    MainActivity.onStateResult(activity, stateName, result, err);
    break; }
   case 4: {
    MainActivity activity = this.activity;
    String value = this.value;
    MainActivity.onRequestResult(activity, value, result, err);
    break; }
   // Any kind outside 0 to 4, including negative values, ends up at Trader.onTraderResult rather
   // than failing.
   default: {
    MainActivity activity = this.activity;
    String value = this.value;
    Trader.onTraderResult(activity, value, result, err);
   }
  }
 }
}
