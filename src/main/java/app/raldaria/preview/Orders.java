/*
 * Keeps a JSON array of price-triggered buy orders in the "orders" preferences under "list", and
 * fires each one when a coin's price crosses its target. Adding an order records which side of the
 * target the price started on. Checking a fresh Coin walks the orders for its pool, fires the
 * hits, and writes back only the orders left. A hit is a practice buy through Book or an alert for
 * live orders. Every read goes through all and every write through save, so the whole list is
 * rewritten each time.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Buy orders set at a target price, kept until the price reaches them. */
final class Orders {
    private Orders() {}

    /** Where the order list is stored. */
    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("orders", Context.MODE_PRIVATE);
    }

    public static JSONArray all(Context c) {
        // A missing or corrupt stored value gives an empty array rather than an error.
        try { return new JSONArray(prefs(c).getString("list", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    public static void save(Context c, JSONArray a) {
        // The stored string replaces the whole list, and apply writes it asynchronously.
        prefs(c).edit().putString("list", a.toString()).apply();
    }

    public static void remove(Context c, int i) {
        JSONArray all = all(c), keep = new JSONArray();
        // Removal is by position: the list is rebuilt without index i, and an index outside the
        // list leaves the entries unchanged.
        for (int j = 0; j < all.length(); j++) if (j != i) keep.put(all.opt(j));
        save(c, keep);
    }

    /** Remembers an order to buy this many dollars of the coin once it reaches the
     *  target price. */
    public static void add(Context c, Coin coin, double target, double usd, boolean live) {
        // Any JSON error drops the new order without saving.
        try {
            JSONArray a = all(c);
            // "below" records which way the price must move. Set at 2.0 with a target of 1.5, it
            // stores true and fires at 1.5 or lower; a target at or above the price stores false
            // and waits for a rise. Missing mint, symbol and image are stored as defaults.
            a.put(new JSONObject()
                    .put("pool", coin.pool)
                    .put("mint", coin.mint == null ? "" : coin.mint)
                    .put("symbol", coin.symbol == null ? "?" : coin.symbol)
                    .put("image", coin.image == null ? "" : coin.image)
                    .put("target", target)
                    .put("usd", usd)
                    .put("below", target < coin.price)
                    .put("live", live)
                    .put("set", coin.price)
                    .put("at", System.currentTimeMillis()));
            save(c, a);
        } catch (Exception e) {}
    }

    /** Told about each order that fired. */
    public interface Fired { void fired(JSONObject order, Coin coin); }

    /** Fires every order on this coin whose target the current price has reached, and
     *  drops it, so each fires at most once. */
    public static void check(Context c, Coin coin, Fired fired) {
        // Nothing to judge means nothing to fire: leave every order alone.
        if (coin == null || coin.pool == null || Double.isNaN(coin.price) || coin.price <= 0) return;
        // No order fires on a coin mid-trade.
        if (ChainLive.settling(coin)) return;
        // Orders for other pools and orders not yet hit are copied into keep unchanged.
        JSONArray all = all(c), keep = new JSONArray();
        boolean changed = false;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            if (!coin.pool.equals(o.optString("pool"))) { keep.put(o); continue; }
            double target = o.optDouble("target");
            // With below=false and a target of 3.0, a price of 3.1 is a hit, while 2.9 is kept for
            // later.
            boolean hit = o.optBoolean("below") ? coin.price <= target : coin.price >= target;
            if (!hit) { keep.put(o); continue; }

            String sym = o.optString("symbol");
            // A coin with no symbol takes the one stored with the order, for the messages below.
            if (coin.symbol == null || coin.symbol.isEmpty()) coin.symbol = sym;
            if (!o.optBoolean("live")) {
                // Practice mode: the order buys with practice money.
                boolean held = Book.shared(c).pos.containsKey(coin.pool);
                String err = Book.shared(c).buy(coin, o.optDouble("usd"));
                // A fresh position starts its exit rule from the fill price; one already
                // held keeps its base.
                if (err == null && !held) {
                    Exits.Rule r = Exits.get(c, coin.pool);
                    // Only a practice rule is rebased, and only after a successful buy into a new
                    // position; pending is cleared with it.
                    if (r != null && !r.live) { r.base = coin.price; r.pending = false; Exits.put(c, r); }
                }
                String tape = err == null ? "Bought " + sym + " at " + Ui.price(coin.price)
                                          : "Your buy order on " + sym + " couldn't fill";
                String say = err != null ? err
                        : "Your order to buy " + Ui.money(o.optDouble("usd")) + " when it got to "
                          + Ui.price(target) + " went through. Practice money.";
                Alerts.post(c, "moves", tape, say, coin.pool);
            } else {
                // Live mode only alerts; the user buys by hand.
                Alerts.post(c, "rug", sym + " reached your buy price",
                        sym + " is at " + Ui.price(coin.price) + ". Open Raldaria to buy "
                        + Ui.money(o.optDouble("usd")) + "; it needs your swipe.", coin.pool);
            }
            // Fired is called in both modes, even when a practice buy failed, and the order is
            // dropped either way, so a failed fill never retries.
            if (fired != null) fired.fired(o, coin);
            changed = true;
        }
        // Saving only when something fired avoids rewriting the list on every price check.
        if (changed) save(c, keep);
    }

    /** Pools that have an order, each once. */
    public static List<String> pools(Context c) {
        // The contains check keeps each pool once, in the order first seen.
        ArrayList<String> out = new ArrayList<>();
        JSONArray all = all(c);
        for (int i = 0; i < all.length(); i++) {
            String p = all.optJSONObject(i).optString("pool");
            if (!out.contains(p)) out.add(p);
        }
        return out;
    }
}
