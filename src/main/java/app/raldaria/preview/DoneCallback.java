/*
 * Completion callback for Net requests that keeps an output TextView, a layout and the activity,
 * and on done hands them with the reply text and error to CopyMore, Invite or one of two Owned
 * routines.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class DoneCallback implements Net.Done {
	public final int kind;
	public final TextView output;
	public final LinearLayout layout;
	public final MainActivity activity;

	/**
	 * Kind is chosen by constructor signature only: all four take the same three objects in a
	 * different order, so the argument order at the call site picks the routine.
	 */
	public DoneCallback(TextView output, LinearLayout layout, MainActivity activity) {
		kind = 0; this.output = output; this.layout = layout; this.activity = activity;
	}

	public DoneCallback(LinearLayout layout, MainActivity activity, TextView output) {
		kind = 1; this.layout = layout; this.activity = activity; this.output = output;
	}

	public DoneCallback(TextView output, MainActivity activity, LinearLayout layout) {
		kind = 2; this.output = output; this.activity = activity; this.layout = layout;
	}

	public DoneCallback(MainActivity activity, LinearLayout layout, TextView output) {
		kind = 3; this.activity = activity; this.layout = layout; this.output = output;
	}

	@Override public final void done(String text, Exception error) {
		switch (kind) {
			case 0: CopyMore.l(this.layout, this.activity, this.output, text, error); break;
			case 1: { MainActivity activity = this.activity; TextView output = this.output; Invite.c(this.layout, activity, output, text, error); break; }
			case 2: { LinearLayout layout = this.layout; TextView output = this.output; Owned.g(layout, this.activity, output, text, error); break; }
			default: { TextView output = this.output; MainActivity activity = this.activity; Owned.a(this.layout, activity, output, text, error); break; }
		}
	}
}
