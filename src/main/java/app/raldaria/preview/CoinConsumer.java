/*
 * Adapts TopBar.sellCoin to a raw Consumer. Feeding it a collection of Coin objects calls sellCoin
 * once per coin, always with the same activity, paired flag and symbol. An element that is not a
 * Coin throws ClassCastException.
 */
package app.raldaria.preview;

import java.util.function.Consumer;

public final class CoinConsumer implements Consumer {
    public final boolean paired; public final MainActivity activity;
    public final String symbol;
    public CoinConsumer(boolean paired, MainActivity activity, String symbol) {
        this.paired = paired; this.activity = activity; this.symbol = symbol; }
    @Override public final void accept(Object c) {
        Coin coin = (Coin) c; final boolean paired = this.paired;
        MainActivity owner = activity; String key = symbol;
        TopBar.sellCoin(owner, coin, paired, key); } }
