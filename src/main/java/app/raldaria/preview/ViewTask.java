/*
 * Runnable that, for kind 0, hands its TextView to MainActivity.U8 and otherwise simulates a click
 * on it.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class ViewTask implements Runnable {
	public final int kind;
	public final TextView view;

	public ViewTask(TextView view, int kind) { this.kind = kind; this.view = view; }

	@Override public final void run() {
		switch (kind) {
			case 0: MainActivity.U8(view); break;
			default: view.performClick();
		}
	}
}
