/*
 * Keeps each home-screen coin widget's display state in one private preferences store, as a JSON
 * string under "w" plus the widget id, with a single "pending" slot between pinning and seating.
 * pin saves a coin as pending and asks the launcher to place a widget. onUpdate moves pending onto
 * a newly seated id, and paint draws every placed id from its entry. pools tells a refresh which
 * pools to fetch, prices writes the new quotes back and repaints, and onDeleted drops the entries
 * of removed widgets.
 */
package app.raldaria.preview;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home-screen widget for ONE coin: symbol, price, 24h move.
 * Adding it is a picker step, not a config step: opening a coin in Raldaria
 * asks the launcher to pin Raldaria's own widget and remembers that coin's state
 * as pending. The moment the OS seats that pending widget, its remembered state
 * attaches to the real widget id and the widget is repainted.
 *
 * Each widget draws whatever Raldaria already stored for it and opens the app
 * when tapped.
 *
 *   "w<widgetId>" = {pool, mint, symbol, price, change, at} render the coin it watches, if any
 *   "pending"     = {state}     remembered by the moment a widget is pinned, until it seats
 */
public final class CoinWidget extends AppWidgetProvider {

    /**
     * Every method reads and writes through this one store, so the "w" and "pending" key names
     * must match everywhere.
     */
    public static SharedPreferences prefs(Context x) {
        return x.getSharedPreferences("coinwidget", Context.MODE_PRIVATE);
    }

    /** Ask the user to seat a coin widget, carrying this coin's state into it. */
    public static void pin(MainActivity a, Coin c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(a);
        // Without launcher pinning the user is told to add the widget by hand, and the state is
        // still saved so the first widget seated that way claims it in onUpdate.
        if (!mgr.isRequestPinAppWidgetSupported()) {
            Picks.Note.make(a,
                    "Your home screen doesn't let apps add widgets. Long-press it, tap Widgets, "
                            + "and add \"Raldaria coin\".", 1).show();
            // Still keep the state, so a manually-picked widget has something to show.
            try {
                prefs(a).edit().putString("pending", coinJson(c).toString()).apply();
            } catch (Exception ignored) { }
            return;
        }
        try {
            // Saved before the request so onUpdate can find it; a second pin before seating
            // overwrites it, so only the latest coin is pending.
            prefs(a).edit().putString("pending", coinJson(c).toString()).apply();
        } catch (Exception ignored) { }
        // No success callback is passed, so seating is seen only through onUpdate.
        mgr.requestPinAppWidget(new ComponentName(a, CoinWidget.class), new Bundle(), null);
    }

    /** A coin's state as the widget paints it, everything it needs to draw alone. */
    public static JSONObject coinJson(Coin c) throws JSONException {
        // JSONObject rejects NaN, so an unknown price or change is stored as JSON null, which
        // paint turns back into NaN; "at" is the time of writing.
        return new JSONObject()
                .put("pool", c.pool)
                .put("mint", c.mint == null ? "" : c.mint)
                .put("symbol", c.symbol)
                .put("price", Double.isNaN(c.price) ? JSONObject.NULL : c.price)
                .put("change", Double.isNaN(c.change) ? JSONObject.NULL : c.change)
                .put("at", System.currentTimeMillis());
    }

    @Override public void onUpdate(Context x, AppWidgetManager mgr, int[] ids) {
        // A fresh seat carries the remembered state; attach it to whatever new id(s) the
        // launcher just handed us, exactly once, so two plain pins don't draw one state.
        SharedPreferences p = prefs(x);
        String pending = p.getString("pending", null);
        // Only ids with no entry yet can claim pending; known ids just repaint. Example: ids {7,
        // 9}, "w7" stored and pending set, so "w9" gets pending. pending was read once before the
        // loop, so nulling the local copy stops a second new id in this batch from claiming it
        // too.
        for (int wid : ids)
            if (!p.contains("w" + wid) && pending != null) {
                p.edit().putString("w" + wid, pending).remove("pending").apply();
                pending = null;
            }
        paint(x);
    }

    @Override public void onDeleted(Context x, int[] ids) {
        SharedPreferences.Editor e = prefs(x).edit();
        // Removing the entry also stops pools from asking for that coin.
        for (int wid : ids) e.remove("w" + wid);
        e.apply();
    }

    /** Repaint every placed coin widget from its own remembered state. Never throws. */
    public static void paint(Context x) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(x);
            // Ids come from the manager, so a placed widget with no entry shows the placeholder.
            int[] ids = mgr.getAppWidgetIds(new ComponentName(x, CoinWidget.class));
            SharedPreferences p = prefs(x);
            for (int wid : ids) {
                RemoteViews v = new RemoteViews(x.getPackageName(), R.layout.widget_coin);
                String raw = p.getString("w" + wid, null);

                Intent open = new Intent(x, MainActivity.class)
                        .setAction("app.raldaria.preview.ALERT")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (raw == null) {
                    v.setTextViewText(R.id.c_sym, "Pick a coin");
                    v.setTextViewText(R.id.c_price, "");
                    v.setTextViewText(R.id.c_move, "");
                    v.setTextViewText(R.id.c_at, "Open a coin in Raldaria and tap Home screen");
                } else {
                    JSONObject s = new JSONObject(raw);
                    // The pool extra is only added when a coin is stored, so a placeholder tap
                    // opens the app with no coin.
                    open.putExtra("pool", s.optString("pool")).putExtra("kind", "coin");
                    v.setTextViewText(R.id.c_sym, "$" + s.optString("symbol").toUpperCase(Locale.US));
                    // isNull catches the JSON null written for NaN, since optDouble would not
                    // return NaN for it.
                    double price = s.isNull("price") ? Double.NaN : s.optDouble("price");
                    double change = s.isNull("change") ? Double.NaN : s.optDouble("change");
                    v.setTextViewText(R.id.c_price, Double.isNaN(price) ? "—" : Ui.price(price));
                    v.setTextViewText(R.id.c_move, Double.isNaN(change) ? ""
                            : Ui.pct(change) + " 24h");
                    v.setTextColor(R.id.c_move, Double.isNaN(change) ? Ui.DIM : Ui.moveColor(change));
                    // A missing "at" gives 0, which leaves the time blank.
                    long at = s.optLong("at");
                    v.setTextViewText(R.id.c_at, at == 0 ? "" : "Updated "
                            + new SimpleDateFormat("h:mm a", Locale.US).format(new Date(at)));
                }
                // Request code wid + 1000 keeps each widget's PendingIntent distinct, so
                // FLAG_UPDATE_CURRENT does not replace another widget's pool extra.
                v.setOnClickPendingIntent(R.id.c_root, PendingIntent.getActivity(x,
                        wid + 1000, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                mgr.updateAppWidget(wid, v);
            }
        } catch (Exception e) {
            // Any exception, such as from a malformed entry, ends the whole pass and is only
            // logged, keeping the never-throws contract.
            Alerts.log("coin widget failed: " + e);
        }
    }

    /** Pools watched by the placed coin widgets, each once. */
    public static List<String> pools(Context x) {
        List<String> out = new ArrayList<>();
        for (String key : prefs(x).getAll().keySet()) {
            // "pending" does not start with "w", so only seated widgets count; two widgets on one
            // pool give one entry.
            if (!key.startsWith("w")) continue;
            try {
                // A missing entry reads as "{}", giving an empty pool that is skipped.
                String pool = new JSONObject(prefs(x).getString(key, "{}")).optString("pool");
                if (!pool.isEmpty() && !out.contains(pool)) out.add(pool);
            } catch (Exception ignored) { }
        }
        return out;
    }

    /** Absorb a refresh's quotes into every widget watching that coin, coins without a price skipped. */
    public static void prices(Context x, List<Coin> coins) {
        SharedPreferences p = prefs(x);
        SharedPreferences.Editor e = p.edit();
        boolean any = false;
        for (String key : p.getAll().keySet()) {
            if (!key.startsWith("w")) continue;
            try {
                JSONObject s = new JSONObject(p.getString(key, "{}"));
                for (Coin c : coins) {
                    // A matching priced coin replaces the whole entry, including a fresh "at"; an
                    // empty symbol or mint is filled in from the stored entry, which also changes
                    // the caller's Coin.
                    if (c.pool == null || !c.pool.equals(s.optString("pool")) || Double.isNaN(c.price)) continue;
                    if (c.symbol == null || c.symbol.isEmpty()) c.symbol = s.optString("symbol");
                    if (c.mint == null || c.mint.isEmpty()) c.mint = s.optString("mint");
                    e.putString(key, coinJson(c).toString());
                    any = true;
                }
            } catch (Exception ignored) { }
        }
        // All rewrites go in one apply, and apply updates the in-memory values at once, so paint
        // already sees the new prices.
        e.apply();
        if (any) paint(x);
    }
}
