/*
 * Adapts three callback interfaces to static handlers, passing the held views and the activity
 * along unchanged. The four-value result goes to MainActivity.paintWalletFigures, a code result to
 * Clans.onCoded, and a send result to MoneyBack.onCollectDone. The three constructors set the same
 * fields and differ only in parameter order.
 */
package app.raldaria.preview;

import android.widget.TextView;

/** Forwards query results to the two views it holds. */
public final class ResultForwarder implements Chain.Got, Net.Coded, Live.Sent {
    public final TextView sol, token;
    public final MainActivity activity;
    public ResultForwarder(TextView sol, TextView token, MainActivity activity) { this.sol = sol; this.token = token; this.activity = activity; }
    public ResultForwarder(TextView sol, MainActivity activity, TextView token) { this.sol = sol; this.activity = activity; this.token = token; }
    public ResultForwarder(MainActivity activity, TextView sol, TextView token) { this.activity = activity; this.sol = sol; this.token = token; }
    @Override public void got(double s, double bnb, double t, String mint) {
        MainActivity.paintWalletFigures(activity, sol, token, s, bnb, t, mint);
    }
    @Override public void got(int code, String token2) { Clans.onCoded(sol, activity, token, code, token2); }
    @Override public void sent(String sig, String err) { MoneyBack.onCollectDone(sol, token, activity, sig, err); }
}
