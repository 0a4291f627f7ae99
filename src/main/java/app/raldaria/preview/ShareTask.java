/*
 * Runnable carrying a trade with its view, activity, text, amount, label and time into a deferred
 * call to ShareMore. Both constructors take the same values in different orders; that order picks
 * kind 0 for ShareMore.i or kind 1 for ShareMore.d, and run passes every field in the same order
 * either way.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class ShareTask implements Runnable {
	public final int kind;
	public final TextView view;
	public final MainActivity activity;
	public final Book.Trade trade;
	public final String text;
	public final double amount;
	public final String label;
	public final long time;

	public ShareTask(TextView view, MainActivity activity, Book.Trade trade, String text, double amount, String label, long time) {
		kind = 0;
		this.view = view;
		this.activity = activity;
		this.trade = trade;
		this.text = text;
		this.amount = amount;
		this.label = label;
		this.time = time;
	}

	public ShareTask(MainActivity activity, Book.Trade trade, String text, double amount, String label, long time, TextView view) {
		kind = 1;
		this.activity = activity;
		this.trade = trade;
		this.text = text;
		this.amount = amount;
		this.label = label;
		this.time = time;
		this.view = view;
	}

	@Override public final void run() {
		switch (kind) {
			case 0: {
				MainActivity activity = this.activity;
				Book.Trade trade = this.trade;
				String text = this.text;
				double amount = this.amount;
				ShareMore.i(this.view, activity, trade, text, amount, this.label, this.time);
				break;
			}
			// Any kind other than 0 takes this branch.
			default: {
				TextView view = this.view;
				double amount = this.amount;
				String label = this.label;
				ShareMore.d(view, this.activity, this.trade, this.text, amount, label, this.time);
			}
		}
	}
}
