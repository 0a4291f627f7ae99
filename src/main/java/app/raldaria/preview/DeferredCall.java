/*
 * Packs four untyped arguments and a kind into a Runnable, and on run casts them back to the
 * parameter types of the handler the kind picks: 0 goes to Xray.finishChainReads, 1 and 2 to
 * MainActivity taps, and any other value to MainActivity.orderSheetRun.
 */
package app.raldaria.preview;

import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** Deferred call to one of four handlers, chosen by kind. */
public final class DeferredCall implements Runnable {
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;
	public final Object fourth;
	public DeferredCall(Object first, Object second, Object third, Object fourth, int kind) {
		this.kind = kind; this.first = first; this.second = second; this.third = third; this.fourth = fourth;
	}
	@Override public void run() {
		// The casts must match what the creator stored for that kind, and a mismatch throws
		// ClassCastException when the call runs, not when it is built.
		switch (kind) {
		case 0: Xray.finishChainReads((int[])first, (boolean[])second, (Xray.Snap)third, (Xray.Looked)fourth); break;
		case 1: MainActivity.openSettingsTap((MainActivity)first,
			(LinearLayout)second, (String)third, (HorizontalScrollView)fourth); break;
		case 2: MainActivity.runMoneySheetTap((MainActivity)first,
			(String[])second, (TextView)third, (TextView)fourth); break;
		default: MainActivity.orderSheetRun((MainActivity)first,
			(ArrayList)second, (double[])third, (double[])fourth); break;
		}
	}
}
