/*
 * Serves as both a pick listener and a pull-to-refresh listener over one shared activity, layout
 * and string array, with kind choosing which static handler each event goes to.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

public final class PickRefreshHandler implements MainActivity.Pick, Pull.Refresh {
	public final int kind;
	public final MainActivity activity;
	public final LinearLayout layout;
	public final String[] strings;

	public PickRefreshHandler(MainActivity activity, LinearLayout layout, String[] strings, int kind) {
		this.kind = kind; this.activity = activity; this.layout = layout; this.strings = strings;
	}

	/**
	 * Sets the same fields as the first constructor with the arguments in another order; the two
	 * differ only in signature.
	 */
	public PickRefreshHandler(String[] strings, MainActivity activity, LinearLayout layout, int kind) {
		this.kind = kind; this.strings = strings; this.activity = activity; this.layout = layout;
	}

	@Override public void pick(String s) {
		switch (kind) {
			case 0: Challenge.a(strings, activity, layout, s); break;
			default: Feed.d(strings, activity, layout, s);
		}
	}

	@Override public void refresh() {
		switch (kind) {
			case 1: Challenge.b(activity, layout, strings); break;
			default: Feed.j(activity, layout, strings);
		}
	}
}
