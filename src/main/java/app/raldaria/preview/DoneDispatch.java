/*
 * Adapts Net.Done replies to static handlers across the app. The constructor stores a kind and one
 * target object, and done passes the reply body and error to the handler the kind selects, with
 * the target cast to that handler's first parameter type.
 */
package app.raldaria.preview;

import android.content.Context;

import java.util.HashSet;

/** Network reply forwarded to one of many handlers, chosen by kind. */
public final class DoneDispatch implements Net.Done {
	/**
	 * Kinds 0 to 17 each name one handler, and any other value, negative ones included, reaches
	 * Xray.onLastActive.
	 */
	public final int doneKind;
	/**
	 * Held as Object so one field fits every handler, and its runtime type must match the cast in
	 * the chosen case, or done throws ClassCastException.
	 */
	public final Object target;
	public DoneDispatch(int k, Object t) {
		doneKind = k; target = t;
	}
	/**
	 * Both arguments are forwarded as received, so each handler decides what a null body or a
	 * non-null error means.
	 */
	@Override public void done(String body, Exception err) {
		switch (doneKind) {
		case 0: Alerts.onDexPairs((Alerts.Priced) target, body, err); break;
		case 1: Alerts.onTestPrice((Context) target, body, err); break;
		case 2: Alerts.onTopPools((Alerts.Pools) target, body, err); break;
		case 3: Away.onRows((Away.Rows) target, body, err); break;
		case 4: Book.onGeckoPools((Book) target, body, err); break;
		case 5: Chain.holdingsReply((Chain.Holdings) target, body, err); break;
		case 6: Compare.onHoursLoaded((Compare.Hours) target, body, err); break;
		case 7: Compare.onHoldersLoaded((Compare.Hold) target, body, err); break;
		case 8: CopyMore.runFirst((Runnable[]) target, body, err); break;
		case 9: Live.onRaw((Live.Raw) target, body, err); break;
		case 10: MainActivity.countFailed((MainActivity.Count) target, body, err); break;
		case 11: MainActivity.chartReadFailed(
			(String) target, body, err); break;
		case 12: MainActivity.updateOnlineCount((MainActivity.CountAtMoneySheet) target, body,
			err); break;
		case 13: MoneyBack.reportOwed((MoneyBack.Owed) target, body, err); break;
		case 14: Social.onFollowingFetched((Runnable) target, body, err); break;
		case 15: Socials.parseIdentities((Socials.Idents) target, body, err); break;
		case 16: Trader.followsLoaded((HashSet<String>) target, body, err); break;
		case 17: Trader.storeFounders((MultiRunner) target, body, err); break;
		default: Xray.onLastActive((Xray.When) target, body, err); break;
		}
	}
}
