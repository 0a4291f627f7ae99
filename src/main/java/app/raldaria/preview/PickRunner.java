/*
 * Runnable that names one deferred view step by number. Steps 0 and 1 go to Moments, 2 to 8 go to
 * Motion, 9 to 27 go to Picks, and any other number runs Picks.searchOpen3. Each step receives
 * only the stored view, so any further state it needs must come from the view or from those
 * classes.
 */
package app.raldaria.preview;

import android.view.View;

/** Runs one view step from Moments, Motion or Picks, chosen by step. */
public final class PickRunner implements Runnable {
	public final int step;
	public final View view;
	public PickRunner(View v, int step) {
		this.view = v; this.step = step;
	}
	@Override public void run() {
		// The numbers are the only link to callers, so renumbering a case changes which step every
		// existing caller gets.
		switch (step) {
		case 0: Moments.showViewFully(view); break;
		case 1: Moments.showView(view); break;
		case 2: Motion.finishSheetIn(view); break;
		case 3: Motion.showSettled(view); break;
		case 4: Motion.resetScale(view); break;
		case 5: Motion.resetTransform(view); break;
		case 6: Motion.resetRotation(view); break;
		case 7: Motion.finishArrive(view); break;
		case 8: Motion.finishView(view); break;
		case 9: Picks.cascadeFirst(view); break;
		case 10: Picks.cascadeNext(view); break;
		case 11: Picks.fanDownOne(view); break;
		case 12: Picks.fan2(view); break;
		case 13: Picks.resetStarPop(view); break;
		case 14: Picks.alarm2(view); break;
		case 15: Picks.alarmDone(view); break;
		case 16: Picks.pageIn2(view); break;
		case 17: Picks.noteView(view); break;
		case 18: Picks.blinkDone(view); break;
		case 19: Picks.gone2(view); break;
		case 20: Picks.newLine2(view); break;
		case 21: Picks.newLine3(view); break;
		case 22: Picks.dropNew2(view); break;
		case 23: Picks.dropNew3(view); break;
		case 24: Picks.bar2(view); break;
		case 25: Picks.resetTranslation(view); break;
		case 26: Picks.searchOpen2(view); break;
		case 27: Picks.popView(view); break;
		default: Picks.searchOpen3(view); break;
		}
	}
}
