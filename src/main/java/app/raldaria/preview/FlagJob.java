/*
 * Runnable that hands a stored flag to a Picks step. Picks.bar posts kind 1 as the end action of a
 * floating bar move, so Picks.runBarMoved learns whether the bar ended hidden; that is the only
 * kind posted, so every kind runs it.
 */
package app.raldaria.preview;

public final class FlagJob implements Runnable {
	public final int kind;
	public final boolean flag;

	public FlagJob(int kind, boolean flag) { this.kind = kind; this.flag = flag; }

	@Override public final void run() { Picks.runBarMoved(flag); }
}
