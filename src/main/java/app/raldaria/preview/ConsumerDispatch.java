/*
 * Routes an accepted value to one of several static handlers chosen by kind, with first and second
 * holding the arguments captured when the instance was built. Both constructors store target in
 * second and extra in first; they differ only in parameter order. Each case casts first, second
 * and the value to fixed types, so an instance must be built with the kind that matches its
 * arguments. Any kind outside 0 to 3 takes the default TopBar.cacheCoin path.
 */
package app.raldaria.preview;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.function.Consumer;

public final class ConsumerDispatch implements Consumer {
	public final int kind;

	public final Object first;

	public final Object second;

	public ConsumerDispatch(int kind, KeyEvent.Callback target, Object extra) {
		this.kind = kind;
		this.first = extra;
		this.second = target;
	}

	public ConsumerDispatch(Object target, int kind, Object extra) {
		this.kind = kind;
		this.second = target;
		this.first = extra;
	}

	@Override
	public final void accept(Object value) {
		switch (kind) {
			default:
				Consumer callback = (Consumer) first;
				Coin coin = (Coin) value;
				String address = (String) second;
				TopBar.cacheCoin(address, callback, coin);
				break;
			case 3:
				ArgsTask task = (ArgsTask) first;
				FrameLayout scrim = (FrameLayout) second;
				String choice = (String) value;
				PagesGrid.onPick(scrim, task, choice);
				break;
			case 2:
				SharedPreferences prefs = (SharedPreferences) first;
				MainActivity activity = (MainActivity) second;
				String option = (String) value;
				CoinTop.applyOption(prefs, activity, option);
				break;
			case 1:
				LinearLayout tabs = (LinearLayout) first;
				LinearLayout content = (LinearLayout) second;
				String name = (String) value;
				CoinTop.showSegment(tabs, content, name);
				break;
			case 0: Clans.onTextPicked((MainActivity) second, (LinearLayout) first, (String) value);
		}
	}
}
