/*
 * Acts as both a Live.Quoted and a Live.Raw listener by keeping its arguments in untyped Object
 * fields, and each constructor fills those fields for one role. The first constructor's values
 * suit raw(), which passes them on with the balance to OnChain.placeWithBalance. The second's suit
 * quoted(), which passes them to MoneyMore.onQuoted. Invoking the callback that doesn't match the
 * constructor used fails on the casts.
 */
package app.raldaria.preview;

import android.widget.TextView;

import java.math.BigInteger;

public final class QuoteRawListener implements Live.Quoted, Live.Raw {
    public final Object source;
    public final Object coin;
    public final String key;
    public final Object rule;
    public final Object extra;
    public final TextView view;
    public final MainActivity activity;

    public QuoteRawListener(OnChain.Done source, Coin coin, String key, Exits.Rule rule, String extra, TextView view, MainActivity activity) { this.source = source; this.coin = coin; this.key = key; this.rule = rule; this.extra = extra; this.view = view; this.activity = activity; }
    /**
     * In this role the fields hold other types: coin holds a TextView, rule a double[], and extra
     * a Runnable.
     */
    public QuoteRawListener(boolean[] source, TextView view, TextView coin, double[] rule, String key, Runnable extra, MainActivity activity) { this.source = source; this.view = view; this.coin = coin; this.rule = rule; this.key = key; this.extra = extra; this.activity = activity; }

    @Override public void quoted(Live.Quote q, String err) { MoneyMore.onQuoted((boolean[]) source, view, (TextView) coin, (double[]) rule, key, (Runnable) extra, activity, q, err); }
    @Override public void raw(BigInteger bal, String err) { OnChain.placeWithBalance((OnChain.Done) source, (Coin) coin, key, (Exits.Rule) rule, (String) extra, view, activity, bal, err); }
}
