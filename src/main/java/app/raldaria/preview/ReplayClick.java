/*
 * Forwards a month-arrow click to Replay.prevMonth for kind 0, or to Replay.nextMonth for any
 * other kind, passing the month array, the rebuild runnable and the clicked view unchanged.
 */
package app.raldaria.preview;

import android.view.View;

/** Month step button in Replay: back for kind 0, forward otherwise. */
public final class ReplayClick implements View.OnClickListener {
	public final int kind;
	public final int[] month;
	public final DispatchRunnable rebuild;
	public ReplayClick(int[] month, DispatchRunnable rebuild, int kind) {
		this.kind = kind; this.month = month; this.rebuild = rebuild;
	}
	@Override public void onClick(View v) {
		switch (kind) {
		case 0: Replay.prevMonth(month, rebuild, v); break;
		default: Replay.nextMonth(month, rebuild, v); break;
		}
	}
}
