/*
 * One click listener type for many buttons: each instance holds the activity and a kind, and
 * onClick passes both the activity and the clicked view to the MainActivity static method matching
 * that kind.
 */
package app.raldaria.preview;

import android.view.View;

public final class ClickRouter2 implements View.OnClickListener {
	public final int kind;
	public final MainActivity activity;

	public ClickRouter2(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }

	@Override public final void onClick(View view) {
		switch (kind) {
			case 0: MainActivity.Y2(activity, view); break;
			case 1: MainActivity.y1(activity, view); break;
			case 2: MainActivity.u0(activity, view); break;
			case 3: MainActivity.q(activity, view); break;
			case 4: MainActivity.N5(activity, view); break;
			case 5: MainActivity.d1(activity, view); break;
			case 6: MainActivity.y4(activity, view); break;
			case 7: MainActivity.j2(activity, view); break;
			case 8: MainActivity.U1(activity, view); break;
			case 9: MainActivity.R4(activity, view); break;
			case 10: MainActivity.o4(activity, view); break;
			case 11: MainActivity.b5(activity, view); break;
			// Kind 12 and any other unlisted value, including negatives, fall through to I4.
			default: MainActivity.I4(activity, view);
		}
	}
}
