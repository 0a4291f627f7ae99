/*
 * Keeps the coin list's filters in a private preferences file named "filters": a min and max bound
 * per numeric field stored as floats under keys like "mcMin" and "mcMax", a chart-stage string and
 * a hideRug flag. Every read goes through prefs(), which runs a one-time cleanup first, and get()
 * turns an absent bound into NaN so callers can test for "not set". pass() checks a Coin against
 * these bounds using figure() to work out each field's value. sheet() builds the editing UI and
 * fillSheet() redraws it in place; presets, chips, boxes and the toggle all write the same keys
 * and then call the caller's onChange.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.raldaria.preview.ColoredText;

final class Filters {
    private Filters() {}

    // Range filters: {key, human name, unit}.
    static final String[][] FIELDS = {
        {"mc",    "Market cap",   "$"},
        {"liq",   "Liquidity",    "$"},
        {"vol",   "Volume 24h",   "$"},
        {"ch",    "Change 24h",   "%"},
        {"age",   "Age",          "minutes"},
        {"buys",  "Buys 24h",     ""},
        {"sells", "Sells 24h",    ""},
        {"tx",    "Trades 24h",   ""},
        {"press", "Buy pressure", "%"},
    };
    // One-tap presets, each a set of {min/max field=value} assignments.
    static final String[][] PRESETS = {
        {"Under 1 hour", "ageMax=60"},
        {"$10K\u2013$100K cap", "mcMin=10000", "mcMax=100000"},
        {"$20K+ liquidity", "liqMin=20000"},
        {"100+ trades", "txMin=100"},
        {"Buyers winning", "pressMin=50.01"},
        {"Up 20%+", "chMin=20"},
    };

    public static SharedPreferences prefs(Context c) {
        SharedPreferences p = c.getSharedPreferences("filters", Context.MODE_PRIVATE);
        // One-time migration: drop these filter keys where they hold 0, then mark it done with "v2".
        if (!p.getBoolean("v2", false)) {
            SharedPreferences.Editor e = p.edit();
            String[] keys = {"mcMin", "mcMax", "liqMin", "volMin", "ageMax", "pressMin"};
            // Only keys that are present are tested, so the 0f default of getFloat never removes
            // anything. The removals go through the editor and are not visible through p until
            // apply.
            for (String k : keys) if (p.contains(k) && p.getFloat(k, 0f) == 0f) e.remove(k);
            e.putBoolean("v2", true).apply();
        }
        return p;
    }

    public static double get(Context c, String k) {
        SharedPreferences p = prefs(c);
        // Stored as float, so round-trip through Float.toString to keep the value exact (0.3 stays
        // 0.3). A plain cast would carry float error out as e.g. 0.30000001117587.
        return p.contains(k) ? Double.parseDouble(Float.toString(p.getFloat(k, 0))) : Double.NaN;
    }

    // Chart stage filter; empty means any stage.
    public static String stage(Context c) { return prefs(c).getString("stage", ""); }

    /**
     * Counts one for each set bound, so nine fields give at most 18 plus the stage and rug
     * filters. For example, ageMax=60 with hideRug on gives 2.
     */
    public static int active(Context c) {
        // Counts active filters: RUG RISK coins hidden, a stage picked, and each min/max bound set.
        int n = hideRug(c) ? 1 : 0;
        if (!stage(c).isEmpty()) n++;                    // chart-stage filter is a filter too
        for (String[] f : FIELDS) {
            if (!Double.isNaN(get(c, f[0] + "Min"))) n++;
            if (!Double.isNaN(get(c, f[0] + "Max"))) n++;
        }
        return n;
    }

    // Whether coins rated RUG RISK are hidden. Stored in this device's preferences.
    public static boolean hideRug(Context c) { return prefs(c).getBoolean("hideRug", false); }

    /**
     * Bounds are inclusive: a value equal to lo or hi passes. A NaN figure, such as buys on a coin
     * with no trades, skips that field, so such coins are never excluded by it. For example,
     * pressMin=50.01 with 1 buy and 1 sell gives 50.0, and the coin is rejected.
     */
    public static boolean pass(Context c, Coin x) {
        if (active(c) == 0) return true;
        for (String[] f : FIELDS) {
            double v = figure(x, f[0]);
            if (Double.isNaN(v)) continue;
            double lo = get(c, f[0] + "Min"), hi = get(c, f[0] + "Max");
            if (!Double.isNaN(lo) && v < lo) return false;
            if (!Double.isNaN(hi) && v > hi) return false;
        }
        String st = stage(c);
        // The stage check runs only when the context is the MainActivity, because stageOf comes
        // from there; with any other context a chosen stage is ignored.
        if (!st.isEmpty() && c instanceof MainActivity && !st.equals(((MainActivity) c).stageOf(x))) return false;
        // If Rug.now throws, the exception is swallowed and the coin is kept.
        if (hideRug(c)) { try { if ("danger".equals(Rug.now(x).level)) return false; } catch (Exception e) {} }
        return true;
    }

    // Saves one bound from its box (ArgsTask 13): a blank or unreadable box clears it, an unchanged
    // value is skipped, anything else is stored; onChange runs only when something was written.
    public static void saveField(MainActivity a, String k, EditText et, Runnable onChange) {
        // Commas are stripped so that a typed "10,000" parses as 10000.
        String s = et.getText().toString().trim().replace(",", "");
        double old = get(a, k);
        double v = Double.NaN;
        try {
            if (!s.isEmpty()) v = Double.parseDouble(s);
        } catch (Exception e) {}
        // Nothing is written when the box was blank and no bound was stored, or when the new value
        // matches the stored one within 1e-9. This keeps a debounced save of unchanged text from
        // writing or firing onChange.
        if (Double.isNaN(v) && Double.isNaN(old) || !Double.isNaN(v) && !Double.isNaN(old) && Math.abs(v - old) < 1e-9) return;
        boolean clear = Double.isNaN(v);
        SharedPreferences.Editor ed = prefs(a).edit();
        (clear ? ed.remove(k) : ed.putFloat(k, (float) v)).apply();
        onChange.run();
    }

    /**
     * Whole values print without ".0", so 60.0 shows as "60" while 50.01 stays "50.01". NaN gives
     * "", so an unset bound shows an empty box.
     */
    public static String plain(double v) { return Double.isNaN(v) ? "" : (v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v)); }

    // Opens the filter sheet; onChange runs after every edit.
    public static void sheet(MainActivity a, Runnable onChange) {
        ViewGroup root = a.openSheet();

        LinearLayout head = ColoredText.row(a, 16);
        ColoredText.addWeighted(1, 0, -2, head, Ui.text(a, "Filters", 18, 0xFFB8B8B8, true));
        TextView clear = Ui.medium(a, "Clear all", 13.5f, Ui.MUTED);
        clear.setPadding(a.dp(10), a.dp(6), a.dp(6), a.dp(6));
        head.addView(clear);
        head.setPadding(a.dp(6), 0, 0, a.dp(8));
        root.addView(head);

        LinearLayout body = a.column();
        ScrollView body_scroll = new ScrollView(a);
        body_scroll.addView(body);
        // The body scrolls inside a fixed 470dp height, so the header with Clear all stays in
        // view.
        root.addView(body_scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(470)));

        // Self-reference so the listeners can redraw the sheet after an edit (ArgsTask 14).
        final Runnable[] rebuild = new Runnable[1];
        rebuild[0] = new ArgsTask(body, a, rebuild, onChange, 14);
        clear.setOnClickListener(new ClickRouter3(6, a, rebuild, onChange));
        rebuild[0].run();
    }

    /** ClickRouter3 6: Clear all wipes every key, including stage and hideRug, and then writes "v2"
     *  back so prefs() does not run the cleanup again. */
    static void resetFilters(MainActivity a, Runnable[] rebuild, Runnable onChange, View v) {
        prefs(a).edit().clear().putBoolean("v2", true).apply();
        rebuild[0].run();
        onChange.run();
    }

	static void fillSheet(LinearLayout body, MainActivity a, Runnable[] self, Runnable onChange) {
		// Re-runnable: this body is rebuilt in place after every preset / stage edit.
		body.removeAllViews();

		// Quick: one-tap presets, so the most common narrowings don't need any typing.
		LinearLayout quickRow = ColoredText.labeledRow(body, a, Ui.text(a, "Quick", 12.5f, Ui.DIM, false));
		quickRow.setPadding(0, a.dp(6), 0, a.dp(12));
		for (String[] pr : PRESETS) {
			// The on state is captured when the chip is built. A tap uses it to decide between
			// removing and writing, and this stays correct because every tap rebuilds the sheet.
			boolean on = presetOn(a, pr);
			TextView c = chip(a, pr[0], on);
			LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			clp.rightMargin = a.dp(6);
			quickRow.addView(c, clp);
			c.setOnClickListener(new ActionClickListener5(a, pr, on, self, onChange, 1));
		}
		body.addView(strip(a, quickRow));

		// Chart stage chips; the empty key means any stage.
		LinearLayout stageRow = ColoredText.labeledRow(body, a, Ui.text(a, "Stage", 12.5f, Ui.DIM, false));
		stageRow.setPadding(0, a.dp(6), 0, a.dp(12));
		// The "" key matches stage()'s default, so "Any" is the chip lit when no stage is stored.
		String[][] stages = {{"", "Any"}, {"new", "New"}, {"heating", "Heating"}, {"migrated", "Graduated"}};
		for (String[] s : stages) {
			TextView c = chip(a, s[1], stage(a).equals(s[0]));
			LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			clp.rightMargin = a.dp(6);
			stageRow.addView(c, clp);
			c.setOnClickListener(new ViewClickListener(a, s, self, onChange, 9));
		}
		body.addView(strip(a, stageRow));

		// Custom range filters: set your own min and/or max on any number.
		for (String[] f : FIELDS) {
			String human = f[1] + (f[2].isEmpty() ? "" : " (" + f[2] + ")");
			LinearLayout block = ColoredText.labeledRow(body, a, Ui.text(a, human, 12.5f, Ui.DIM, false));
			block.setPadding(0, a.dp(6), 0, a.dp(12));
			// Only the change field accepts a minus sign, since a 24h change can be negative; the
			// other fields take unsigned decimals.
			int input_type = "ch".equals(f[0]) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			for (String side : new String[]{"Min", "Max"}) {
				String k = f[0] + side;
				TextView et = a.field(side.equals("Min") ? "Lowest" : "Highest", input_type);
				// The text is set before the watcher is added, so filling the box does not
				// schedule a save.
				et.setText(plain(get(a, k)));
				Runnable save = new ArgsTask(a, k, et, onChange, 13);
				// Save while typing, debounced: the bound is stored 700 ms after the last change.
				et.addTextChangedListener(new TextWatcher() {
					@Override public void beforeTextChanged(CharSequence s, int st, int c, int a2) {}
					@Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
					// Removing the same Runnable before posting it again resets the timer, so only
					// the last edit within 700 ms is saved. The save does not rebuild the sheet,
					// so focus stays in the box.
					@Override public void afterTextChanged(Editable ed) { Net.MAIN.removeCallbacks(save); Net.MAIN.postDelayed(save, 700); }
				});
				LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				if (side.equals("Min")) tp.rightMargin = a.dp(8);
				block.addView(et, tp);
			}
			body.addView(block);
		}

		// Toggle that hides RUG RISK coins.
		CompoundButton rrBlock = a.toggle("Hide RUG RISK coins", hideRug(a));
		// The sheet is not rebuilt here, because the switch already shows its own state.
		rrBlock.setOnCheckedChangeListener(new CheckedChangeDispatcher(a, 1, onChange));
		body.addView(rrBlock);
	}

	// Apply (or reverse) a preset's assignments, then refresh the sheet + feed (ActionClickListener5 1).
	static void applyPreset(MainActivity a, String[] pr, boolean on, Runnable[] self, Runnable onChange, View v) {
		// Turning a preset off removes its keys rather than restoring earlier values. For example,
		// turning off "$10K–$100K cap" removes mcMin and mcMax even if they were typed by hand.
		// Turning a preset on overwrites whatever bound was stored.
		SharedPreferences.Editor e = prefs(a).edit();
		for (int i = 1; i < pr.length; i++) {
			String[] kv = pr[i].split("=");
			if (on) e.remove(kv[0]); else e.putFloat(kv[0], Float.parseFloat(kv[1]));
		}
		e.apply();
		self[0].run();
		onChange.run();
	}

	// ViewClickListener 9: a stage chip; the "" key means any stage.
	static void selectStage(MainActivity a, String[] s, Runnable[] self, Runnable onChange, View v) {
		prefs(a).edit().putString("stage", s[0]).apply();
		self[0].run();
		onChange.run();
	}

	// CheckedChangeDispatcher 1: the RUG RISK toggle.
	static void hideRugChanged(MainActivity a, Runnable onChange, CompoundButton button, boolean checked) {
		prefs(a).edit().putBoolean("hideRug", checked).apply();
		onChange.run();
	}

	// A preset counts as "on" only when every bound it sets is stored with that value.
	public static boolean presetOn(Context c, String[] pr) {
		for (int i = 1; i < pr.length; i++) {
			String[] kv = pr[i].split("=");
			double v = get(c, kv[0]);
			// get() reads the value back through Float.toString, so the stored 50.01 compares
			// equal to "50.01" within the 1e-6 tolerance.
			if (Double.isNaN(v) || Math.abs(v - Double.parseDouble(kv[1])) > 1e-6) return false;
		}
		return true;
	}

	// A discrete filter chip: pill when off, filled accent when on.
	public static TextView chip(MainActivity a, String text, boolean on) {
		TextView c = Ui.medium(a, text, 12.5f, on ? 0xFFB8B8B8 : Ui.DIM);
		c.setGravity(Gravity.CENTER);
		c.setPadding(a.dp(11), a.dp(7), a.dp(11), a.dp(7));
		c.setBackground(Ui.lit(a, on ? Ui.alpha(Ui.PURPLE, 0.7f) : 0xFF2B2B2B, 999));
		return c;
	}

	// Chip row that scrolls horizontally instead of wrapping.
	public static HorizontalScrollView strip(MainActivity a, LinearLayout row) {
		HorizontalScrollView s = new HorizontalScrollView(a);
		s.setHorizontalScrollBarEnabled(false);
		s.addView(row);
		return s;
	}

	public static double figure(Coin x, String key) {
		switch (key) {
			case "mc":    return x.mcap;
			case "liq":   return x.liquidity;
			case "vol":   return x.volume;
			case "ch":    return x.change;
			// Age is in minutes from the current clock: a coin created 5,400,000 ms ago gives
			// 90.0. A createdAt of zero or less means age is unknown.
			case "age":   return x.createdAt > 0 ? (System.currentTimeMillis() - x.createdAt) / 60000.0 : Double.NaN;
			case "buys":  return x.buys + x.sells > 0 ? x.buys : Double.NaN;
			case "sells": return x.buys + x.sells > 0 ? x.sells : Double.NaN;
			case "tx":    return x.buys + x.sells > 0 ? (x.buys + x.sells) : Double.NaN;
			// With 3 buys and 1 sell this gives 75.0. When there are no trades, buys, sells, tx
			// and press are all NaN, so pass() skips those fields.
			case "press": { int t = x.buys + x.sells; return t > 0 ? 100.0 * x.buys / t : Double.NaN; }
		}
		return Double.NaN;
	}
} // end Filters
