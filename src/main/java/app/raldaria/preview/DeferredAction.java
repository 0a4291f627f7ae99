/*
 * Runnable that, when run, passes its stored target and flag to one of three static routines
 * chosen by kind.
 */
package app.raldaria.preview;

import android.view.KeyEvent;
import android.view.View;

public final class DeferredAction implements Runnable {
	public final int kind;
	public final KeyEvent.Callback target;
	public final boolean after;

	public DeferredAction(KeyEvent.Callback target, boolean after, int kind) { this.kind = kind; this.target = target; this.after = after; }

	@Override public final void run() {
		switch (kind) {
			case 0: Motion.g((View) target, after); break;
			case 1: Picks.popNow((View) target, after); break;
			// Any kind other than 0 or 1 casts the target to MainActivity.
			default: CardStyle.a((MainActivity) target, after);
		}
	}
}
