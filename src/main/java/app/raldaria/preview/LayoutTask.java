/*
 * Defers one of two Pull steps as a Runnable: kind 0 runs Pull.runFinish, and any other kind runs
 * Pull.armListener, both given the same owner and listener slot array.
 */
package app.raldaria.preview;

import android.view.ViewTreeObserver;

/** Runs one of two Pull layout steps, chosen by kind. */
public final class LayoutTask implements Runnable {
	public final int kind;
	public final Pull pull;
	public final ViewTreeObserver.OnGlobalLayoutListener[] listenerSlot;
	public LayoutTask(Pull owner, ViewTreeObserver.OnGlobalLayoutListener[] slot, int kind) {
		this.pull = owner;
		this.listenerSlot = slot;
		this.kind = kind;
	}
	@Override public void run() {
		if (kind == 0) {
			Pull.runFinish(pull, listenerSlot);
		} else {
			Pull.armListener(pull, listenerSlot);
		}
	}
}
