/*
 * Click listener whose three constructors reuse the same fields for different values, and onClick
 * casts them back by kind. Kind 0 saves through MainActivity.paintWalletSave, 1 calls
 * Moments.hideButtonAndChips, and any other kind runs MainActivity.realSheetFill. The field names
 * fit kind 0 only.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Click forwarded to one of three handlers, chosen by kind. */
public final class ActionClick implements View.OnClickListener {
	public final int kind;
	public final Object act;
	public final TextView bar;
	public final Object numBar;
	public final boolean isSell;
	public final Object extra;
	public final Object rows;
	public ActionClick(MainActivity act, EditText field, TextView bar,
		 TextView numBar, boolean isSell, Picks.CodeBoxes built) {
		this.kind = 0;
		this.act = act; this.extra = field; this.bar = bar;
		this.numBar = numBar; this.isSell = isSell;
		this.rows = built;
	}
	public ActionClick(TextView head, TextView msgLabel, MainActivity act,
		 Coin coin, boolean fresh, LinearLayout button) {
		this.kind = 1;
		this.bar = head;
		this.numBar = msgLabel;
		this.act = act;
		this.extra = coin;
		// For kind 1, isSell carries the fresh flag.
		this.isSell = fresh;
		this.rows = button;
	}
	public ActionClick(boolean buy, StringBuilder value,
		 double[] rate2, String coin, MultiArgTask dot, TextView card) {
		this.kind = 2;
		this.isSell = buy;
		// The value builder, rate array, coin name and task sit in act, extra, numBar and rows,
		// and isSell holds the buy flag, matching the casts in the default case.
		this.act = value;
		this.extra = rate2;
		this.numBar = coin;
		this.rows = dot;
		this.bar = card;
	}
	@Override public void onClick(View v) {
		switch (kind) {
		case 0:
			MainActivity.paintWalletSave((MainActivity) act, (EditText) extra, bar,
				(TextView) numBar, isSell, (Picks.CodeBoxes) rows, v);
			break;
		case 1:
			Moments.hideButtonAndChips(bar, (TextView) numBar, (MainActivity) act,
				(Coin) extra, isSell, (LinearLayout) rows, v);
			break;
		default:
			MainActivity.realSheetFill(isSell, (StringBuilder) act,
				(double[]) extra, (String) numBar,
				(MultiArgTask) rows, bar, v);
			break;
		}
	}
}
