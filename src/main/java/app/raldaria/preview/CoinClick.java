/*
 * Forwards a coin button click: kind 0 opens CoinTop's buy sheet, 1 opens its sell sheet, and any
 * other value runs flashBuyAndClose, each given the activity, coin, done callback and clicked
 * view.
 */
package app.raldaria.preview;

import android.view.View;

/** Coin button click forwarded to one of three CoinTop handlers. */
public final class CoinClick implements View.OnClickListener {
	public final MainActivity act;
	public final Coin coin;
	public final Runnable done;
	public final int kind;
	public CoinClick(MainActivity act, Coin coin, Runnable done, int kind) {
		this.act = act; this.coin = coin;
		this.done = done; this.kind = kind;
	}
	@Override public void onClick(View v) {
		switch (kind) {
		case 0: CoinTop.openBuySheet(act, coin, done, v); break;
		case 1: CoinTop.openSellSheet(act, coin, done, v); break;
		default: CoinTop.flashBuyAndClose(act, coin, done, v); break;
		}
	}
}
