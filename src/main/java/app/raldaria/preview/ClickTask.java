/*
 * Runnable that simulates a click on its view for kind 0 and otherwise passes the view to Picks.runBlinkBack.
 */
package app.raldaria.preview;

import android.view.View;

public final class ClickTask implements Runnable {
	public final int kind;
	public final View view;

	public ClickTask(View view, int kind) { this.kind = kind; this.view = view; }

	@Override public final void run() {
		switch (kind) {
			case 0: view.performClick(); break;
			default: Picks.runBlinkBack(view);
		}
	}
}
