/*
 * Keeps a home-screen widget showing a practice book's worth or a live wallet total, plus up to
 * three rows. fromBackground and pushLive build rows with practiceRows or liveRows and pass them
 * to save, which stores JSON in the "widget" preferences and calls paint only on a change or after
 * five minutes. paint, also run through onUpdate, reads only that stored JSON and its time.
 */
package app.raldaria.preview;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Widget extends AppWidgetProvider {
	/**
	 * View ids per row: container, label, value and percent move; the array's length of three caps
	 * what save stores and paint shows.
	 */
	private static final int[][] ROWS = {
		{R.id.w_r1, R.id.w_s1, R.id.w_v1, R.id.w_p1},
		{R.id.w_r2, R.id.w_s2, R.id.w_v2, R.id.w_p2},
		{R.id.w_r3, R.id.w_s3, R.id.w_v3, R.id.w_p3},
	};

	// ============================== pushing data in ==============================


	// balance fetch callback: writes the live total and rows
	static void pushLive(Context ctx, double stable, double sol, double price, String mint) {
		// Returns only when both balances failed; one missing counts as zero, e.g. stable NaN, sol
		// 2, price 150 gives total = coins + 300.
		if (Double.isNaN(stable) && Double.isNaN(sol)) return;
		if (Double.isNaN(stable)) stable = 0;
		if (Double.isNaN(sol)) sol = 0;
		double coins = coins(ctx);
		double solUsd = Double.isNaN(price) ? 0 : sol * price;
		double total = stable + coins + solUsd;
		// With NaN inputs already zeroed, the Dollars row is always added here and the SOL row
		// needs only a known price.
		save(ctx, true, total, liveRows(stable, sol, price, coins));
	}

	// coin total kept for the live rows
	public static double coins(Context ctx) { return prefs(ctx).getFloat("coins", 0); }

	// practice writes the book straight away; live with a signed-in address
	// starts a balance fetch whose callback writes the fresh number through pushLive
	public static void fromBackground(Context ctx, Book book) {
		// no widget on the home screen = no point polling
		if (!installed(ctx)) { Alerts.log("no widget on the home screen"); return; }
		// Live mode without a stored address falls through to the practice save below, which is
		// marked not live.
		boolean live = "live".equals(ctx.getSharedPreferences("app", 0).getString("mode", "practice"));
		String addr = Alerts.prefs(ctx).getString("addr", null);
		if (live && addr != null) { Chain.balances(addr, new Forwarder(12, ctx)); return; }
		save(ctx, false, book.worth(), practiceRows(book));
	}

	/**
	 * Stored as a float, so coins() returns it with float precision; it reads 0 until first set.
	 */
	public static void keepCoins(Context ctx, double coins) {
		prefs(ctx).edit().putFloat("coins", (float) coins).apply();
	}

	// ============================== rendering ==============================

	public static void save(Context ctx, boolean live, double total, List<Object[]> rows) {
		try {
			JSONObject o = new JSONObject();
			o.put("live", live);
			o.put("bal", Double.isNaN(total) ? JSONObject.NULL : Double.valueOf(total));
			JSONArray r = new JSONArray();
			// Each row is stored as [label, value, move] with NaN written as null; rows past the
			// third are dropped.
			for (int i = 0; i < rows.size() && i < ROWS.length; i++) {
				Object[] x = rows.get(i);
				r.put(new JSONArray().put(x[0])
					// NaN is not JSON -- store null instead
					.put(Double.isNaN((Double) x[1]) ? JSONObject.NULL : x[1])
					.put(Double.isNaN((Double) x[2]) ? JSONObject.NULL : x[2]));
			}
			o.put("rows", r);
			String data = o.toString();
			// only repaint when something changed, or the clock never moves
			SharedPreferences p = prefs(ctx);
			long now = System.currentTimeMillis();
			// E.g. identical JSON three minutes after the last write returns here; six minutes
			// later it rewrites "at" and repaints so the Updated time moves.
			if (data.equals(p.getString("data", "")) && now - p.getLong("at", 0) < 5 * 60_000L) return;
			p.edit().putString("data", data).putLong("at", now).apply();
			paint(ctx);
		} catch (Exception e) {
			Alerts.log("widget save failed: " + e);
		}
	}

	public static List<Object[]> liveRows(double stable, double sol, double price, double coins) {
		ArrayList<Object[]> rows = new ArrayList<>();
		// Live rows carry no move, so slot 2 is NaN and paint leaves the percent blank.
		if (!Double.isNaN(stable)) rows.add(new Object[]{"Dollars", stable, Double.NaN});
		// coins under half a cent are left out
		if (coins >= 0.005) rows.add(new Object[]{"Coins", coins, Double.NaN});
		if (!Double.isNaN(sol) && !Double.isNaN(price))
			rows.add(new Object[]{"SOL for fees", sol * price, Double.NaN});
		return rows;
	}

	/** SortComparator 4: the larger holding first. */
	static int compareByWorth(Book.Pos first, Book.Pos second) {
		return Double.compare(second.worth(), first.worth());
	}

	public static List<Object[]> practiceRows(Book book) {
		ArrayList<Book.Pos> held = new ArrayList<>(book.pos.values());
		// largest holdings first
		held.sort(new SortComparator(4));
		ArrayList<Object[]> rows = new ArrayList<>();
		for (Book.Pos p : held) {
			if (rows.size() >= 3) break;
			// Profit as a percent of cost: cost 200 and pnl 50 give 25; zero cost gives NaN, shown
			// as an empty dim percent.
			double move = p.cost > 0 ? p.pnl() / p.cost * 100 : Double.NaN;
			rows.add(new Object[]{p.symbol != null ? p.symbol : "?", p.worth(), move});
		}
		return rows;
	}

	public static void paint(Context ctx) {
		try {
			AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
			int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, Widget.class));
			if (ids.length == 0) return;
			RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget);
			// Missing data parses as {}, so the mode reads Practice, the balance says "Open
			// Raldaria" and all rows hide behind the empty message.
			JSONObject d = new JSONObject(prefs(ctx).getString("data", "{}"));
			boolean live = d.optBoolean("live");
			v.setTextViewText(R.id.w_mode, live ? "Live" : "Practice");
			v.setTextColor(R.id.w_mode, live ? Ui.GREEN : Ui.DIM);
			boolean has = !d.isNull("bal") && d.has("bal");
			v.setTextViewText(R.id.w_bal, has ? Ui.money(d.optDouble("bal")) : "Open Raldaria");
			v.setTextColor(R.id.w_bal, has ? (live ? Ui.GREEN : 0xFFDC143C) : 0xFFB8B8B8);
			JSONArray rows = d.optJSONArray("rows");
			int n = rows == null ? 0 : rows.length();
			for (int i = 0; i < ROWS.length; i++) {
				// Rows past the stored count are hidden; a null value shows a dash.
				if (i >= n) { v.setViewVisibility(ROWS[i][0], View.GONE); continue; }
				JSONArray r = rows.getJSONArray(i);
				v.setViewVisibility(ROWS[i][0], View.VISIBLE);
				v.setTextViewText(ROWS[i][1], r.optString(0));
				double value = r.isNull(1) ? Double.NaN : r.optDouble(1);
				double move = r.isNull(2) ? Double.NaN : r.optDouble(2);
				v.setTextViewText(ROWS[i][2], Double.isNaN(value) ? "—" : Ui.money(value));
				v.setTextViewText(ROWS[i][3], Double.isNaN(move) ? "" : Ui.pct(move));
				v.setTextColor(ROWS[i][3], Double.isNaN(move) ? Ui.DIM : Ui.moveColor(move));
			}
			v.setViewVisibility(R.id.w_none, n == 0 ? View.VISIBLE : View.GONE);
			v.setTextViewText(R.id.w_none, live ? "Sign in on Account to see your wallet." : "Nothing held yet. Buy a coin and it shows here.");
			long at = prefs(ctx).getLong("at", 0);
			// A zero time means nothing was ever saved and leaves the footer blank.
			v.setTextViewText(R.id.w_at, at == 0 ? "" : "Updated " + new SimpleDateFormat("h:mm a", Locale.US).format(new Date(at)));
			Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Tapping anywhere opens MainActivity, reusing it through SINGLE_TOP when it is
			// already on top.
			v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(ctx, 7, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			mgr.updateAppWidget(ids, v);
		} catch (Exception e) {
			Alerts.log("widget paint failed: " + e);
		}
	}

	// true when at least one widget sits on the home screen
	public static boolean installed(Context ctx) {
		try {
			AppWidgetManager m = AppWidgetManager.getInstance(ctx);
			// Any failure counts as no widget, so fromBackground does nothing.
			return m.getAppWidgetIds(new ComponentName(ctx, Widget.class)).length > 0;
		} catch (Exception e) { return false; }
	}

	/**
	 * Holds the JSON under "data", its write time under "at" and the live coin total under
	 * "coins".
	 */
	public static SharedPreferences prefs(Context ctx) { return ctx.getSharedPreferences("widget", Context.MODE_PRIVATE); }

	@Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) { paint(ctx); }
}
