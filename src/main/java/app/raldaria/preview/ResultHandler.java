/*
 * One class serves two callback interfaces, and its Object fields take a different meaning in each
 * constructor. got casts them as the first constructor stores them, and raw casts them as the
 * second does.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;

public final class ResultHandler implements Net.Coded, Live.Raw {
    public final Object target;
    public final TextView status;
    public final Object extra;
    public final Object sink;
    public final boolean flag;

    /**
     * For invite responses: target, extra and sink must stay a LinearLayout and TextViews for got.
     */
    public ResultHandler(LinearLayout target, TextView status, TextView extra, TextView sink, boolean flag) {
        this.target = target;
        this.status = status;
        this.extra = extra;
        this.sink = sink;
        this.flag = flag;
    }

    /**
     * For the trade sheet: raw casts target to BigInteger[], extra to Coin and sink to
     * OrderPreviewUpdater, so only raw fits this constructor.
     */
    public ResultHandler(BigInteger[] minorOut, TextView status, Coin coin, boolean buying, OrderPreviewUpdater onAmount) {
        this.target = minorOut;
        this.status = status;
        this.extra = coin;
        this.flag = buying;
        this.sink = onAmount;
    }

    @Override public void got(int code, String body) { Inbox.onInviteResponse((LinearLayout) target, status, (TextView) extra, (TextView) sink, flag, code, body); }
    @Override public void raw(BigInteger amount, String symbol) { MainActivity.realSheetUpdate((BigInteger[]) target, status, (Coin) extra, flag, (OrderPreviewUpdater) sink, amount, symbol); }
}
