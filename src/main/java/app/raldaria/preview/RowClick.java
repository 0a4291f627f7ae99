/*
 * Click listener that packs a handler's arguments into shared fields. Each of the four
 * constructors fixes kind and stores its values in first to fourth, idx and act in its own order.
 * onClick casts them back by kind and calls the handler with the clicked view added last. Kind is
 * set only by the constructor used, so the casts line up with what was stored.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Row click forwarded to one of four handlers, chosen by kind. */
public final class RowClick implements View.OnClickListener {
	/**
	 * 0 is CardStyle.selectSwatch, 1 is CopyMore.onDayClick, 2 is Dm.talkFromRow and 3 is
	 * Replay.selectRange.
	 */
	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;
	public final MainActivity act;
	/**
	 * Holds the int argument of whichever constructor ran: row, idx, which or k.
	 */
	public final int idx;
	public RowClick(ArrayList<Long> times, int row, MainActivity act, TextView bar,
		 JSONObject js, ArgsTask again) {
		kind = 1;
		this.first = times; this.idx = row; this.act = act; this.second = bar;
		this.third = js; this.fourth = again;
	}
	public RowClick(JSONObject js, String key, int idx, List<View> shown,
		MainActivity act, Runnable done) {
		kind = 0; this.first = js; this.second = key; this.idx = idx;
		this.third = shown; this.act = act; this.fourth = done;
	}
	public RowClick(LinearLayout buttons, MainActivity act, JSONObject js,
		 String key, int which, String known) {
		kind = 2; this.idx = which; this.act = act;
		this.first = js; this.second = key; this.third = known; this.fourth = buttons;
	}
	public RowClick(int[] range, int k, LinearLayout buttons, MainActivity act,
		TextView bar, ReplayRunnable fill) {
		// Here range, buttons, bar and fill sit in first, second, third and fourth, matching the
		// casts in the default case of onClick.
		kind = 3; this.first = range; this.idx = k;
		this.second = buttons; this.act = act; this.third = bar; this.fourth = fill;
	}
	@Override public void onClick(View v) {
		switch (kind) {
			case 0 -> CardStyle.selectSwatch((JSONObject) first, (String) second,
				idx, (List<View>) third, act, (Runnable) fourth, v);
			case 1 -> CopyMore.onDayClick(
				(ArrayList<Long>) first, idx, act, (TextView) second,
				(JSONObject) third, (ArgsTask) fourth, v);
			case 2 -> Dm.talkFromRow(idx, act,
				(JSONObject) first, (String) second, (String) third,
				(LinearLayout) fourth, v);
			default -> Replay.selectRange((int[]) first, idx,
				(LinearLayout) second, act, (TextView) third, (ReplayRunnable) fourth, v);
		}
	}

	/**
	 * Declared last, but final and assigned in every constructor like the other fields.
	 */
	public final Object fourth;
}
