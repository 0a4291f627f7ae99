package app.raldaria.preview;

/**
 * Serves as three different callbacks for one activity and coin. done() goes to
 * Moments.onAwayDone, got() goes to ClanWatch.onCoded, and moved() goes to
 * MainActivity.onExitMoved. Each forwards the pair plus the callback's own arguments unchanged.
 */
public final class ActivityCallbacks implements Net.Coded, Look.AxisChart.ExitDrag, Away.Done {
 public final MainActivity activity;
 public final Coin coin;
 public ActivityCallbacks(MainActivity activity, Coin coin) {
  this.activity = activity;
  this.coin = coin;
 }
 @Override public void done(boolean ok, String message) {
  Moments.onAwayDone(this.activity, this.coin, ok, message);
 }
 @Override public void got(int code, String body) {
  ClanWatch.onCoded(this.activity, this.coin, code, body);
 }
 @Override public void moved(double p, double v1, boolean v2) {
  MainActivity.onExitMoved(this.activity, this.coin, p, v1, v2);
 }
}
