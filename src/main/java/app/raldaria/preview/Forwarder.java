/*
 * Puts one object behind many single-method callback interfaces, each method passing its arguments
 * to a static handler or a method on target. Where one method signature serves several interfaces,
 * kind picks the handler. The switches match case labels first and use default for any other kind.
 * target is cast to whatever the chosen handler needs, so creators must pair each kind with a
 * target of the right type, or the call throws ClassCastException.
 */
package app.raldaria.preview;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Stands in for several one-line callbacks that hand their values on to a target;
   kind picks the target where one interface method serves more than one. */
public final class Forwarder implements Chain.Holdings, Alerts.Priced, Away.Done, Net.Coded, Look.Draw, Live.Step, Live.Sent, Supa.Json, Chain.Got, Xray.When {
  public final int kind; public final Object target;
  public Forwarder(int kind, Object target) { this.kind = kind; this.target = target; }
  /**
   * These methods ignore kind and always use the same handler.
   */
  public void done(boolean yes, String got) { Away.relayDone((Away.Done) target, yes, got); }
  public void sent(String via, String err) { MoneyBack.okResult((MoneyBack.Ok) target, via, err); }
  public void step(String line) { ((Island) target).step(line); }
  public void got(JSONObject o) {
    switch (kind) {
      // Any kind except 0 treats target as a String and publishes balances under it.
      default: Sync.publishBalances((String) target, o); break;
      case 0: Alerts.onHoldings((Alerts.Pools) target, o); break;
    }
  }
  public void got(JSONObject body, int code, String err) { Supa.onSignedIn((Supa.Done) target, body, code, err); }
  public void got(int code, String body) {
    switch (kind) {
      // Kind 3 loads costs into a map, kind 7 notifies a Net.Done, and every other kind relays to
      // a Supa.Json.
      default: Supa.gotReply((Supa.Json) target, code, body); break;
      case 3: LiveWatch.loadCosts((Map) target, code, body); break;
      case 7: Net.notifyResponse((Net.Done) target, code, body); break;
    }
  }
  public void at(float v) {
    switch (kind) {
      // Kind 4 drives a Look.Spark, and every other kind drives a Views.Chart.
      default: Views.Chart.setDrawn((Views.Chart) target, v); break;
      case 4: Look.Spark.setDrawn((Look.Spark) target, v); break;
    }
  }
  public void got(List prices) { ((Alerts.Coins) target).got(prices); }
  public void at(long millis) { Xray.setAgoText((LinearLayout) target, millis); }
  public void got(double got, double alpha, double devKept, String why) {
    Widget.pushLive((Context) target, got, alpha, devKept, why);
  }
}
