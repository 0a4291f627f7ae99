/*
 * Keeps the list of creator wallets the user watches, stored as a JSON array in private
 * preferences. Each entry holds the wallet, the time watching began, an auto-buy amount and a list
 * of mints already seen. check() polls a rotating slice of creators for their newest coins. rows()
 * alerts on each unseen mint, buys it when the creator is armed, and writes the updated seen list
 * back. Every method reads the stored list afresh. Changes to a returned object persist only
 * through save().
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/* Watches creator wallets and reports, and when armed auto-buys, the coins they launch. */
final class DevWatch {
    private DevWatch() {}

    /** Most creators that can be watched at once. */
    static final int MAX = 50;

    /**
     * Holds the "list" JSON and the "turn" rotation index.
     */
    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("devwatch", Context.MODE_PRIVATE);
    }

    /**
     * Unparseable stored text gives an empty list rather than an exception.
     */
    public static JSONArray list(Context c) {
        try {
            return new JSONArray(prefs(c).getString("list", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** This creator's auto-buy, or 0. */
    public static int buy(Context c, String wallet) {
        JSONObject d = find(c, wallet);
        return d == null ? 0 : d.optInt("buy", 0);
    }

    /**
     * Replaces the whole stored list, and apply() writes it asynchronously.
     */
    public static void save(Context c, JSONArray a) {
        prefs(c).edit().putString("list", a.toString()).apply();
    }

    /**
     * A 10-character wallet "ABCDEFGHIJ" gives "ABCD…GHIJ". Anything null or under 9 characters
     * gives an empty string.
     */
    public static String shortAddr(String w) {
        return w == null || w.length() < 9 ? ""
            : w.substring(0, 4) + "…" + w.substring(w.length() - 4);
    }

    /** Null when watched (or already watching), else a message saying why not.
     *  The given mints are stored as already seen, so a later scan does not
     *  report them as launches. */
    public static String watch(Context c, String wallet, List<String> alreadySeen) {
        if (wallet == null || wallet.length() < 32) return "That isn't a wallet address.";
        // An existing watch is left as it is, and its seen list isn't updated.
        if (watching(c, wallet)) return null;
        JSONArray a = list(c);
        if (a.length() >= MAX) return "You are watching " + MAX + " creators. Stop watching one first.";
        try {
            JSONArray seen = new JSONArray();
            // At most 60 mints are copied, the same cap rows() trims to.
            if (alreadySeen != null)
                for (int i = 0; i < alreadySeen.size() && i < 60; i++) seen.put(alreadySeen.get(i));
            a.put(new JSONObject()
                .put("dev", wallet)
                .put("at", System.currentTimeMillis())
                .put("buy", 0)
                .put("seen", seen));
            save(c, a);
            return null;
        } catch (Exception e) {
            return "Couldn't save that.";
        }
    }

    /** Sets the auto-buy used on this creator's next coins. */
    public static void setBuy(Context c, String wallet, int sol) {
        // Every entry for this wallet is updated. The list is saved even when none matched, and
        // sol isn't checked against BUYS.
        JSONArray a = list(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject d = a.optJSONObject(i);
            if (d != null && wallet.equals(d.optString("dev")))
                try { d.put("buy", sol); } catch (Exception ignored) {}
        }
        save(c, a);
    }

    public static void unwatch(Context c, String wallet) {
        // Drops every entry for this wallet, along with any null entries.
        JSONArray a = list(c), b = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject d = a.optJSONObject(i);
            if (d != null && !wallet.equals(d.optString("dev"))) b.put(d);
        }
        save(c, b);
    }

    public static boolean watching(Context c, String wallet) {
        return wallet != null && find(c, wallet) != null;
    }

    /**
     * Returns the first matching entry.
     */
    public static JSONObject find(Context c, String wallet) {
        JSONArray a = list(c);
        for (int i = 0; i < a.length(); i++) {
            JSONObject d = a.optJSONObject(i);
            if (d != null && wallet.equals(d.optString("dev"))) return d;
        }
        return null;
    }

    /** Auto-buy choices. */
    static final int[] BUYS = {0, 10, 25, 50, 100};

    /** Polls up to budget watched creators, continuing in turn from where the last call stopped. */
    public static void check(Context c, int budget, Bought onBought, Runnable done) {
        JSONArray a = list(c);
        if (a.length() == 0) { done.run(); return; }
        SharedPreferences p = prefs(c);
        // With 5 creators, turn 3 and budget 4, start is 3 and n is 4. Indices 3, 4, 0 and 1 are
        // polled, and turn becomes 7 % 5 = 2.
        int start = Math.max(0, p.getInt("turn", 0)) % a.length();
        int n = Math.min(budget, a.length());
        p.edit().putInt("turn", (start + n) % a.length()).apply();
        // A shared one-element counter lets each completion count down, so done runs once, after
        // the last creator finishes.
        int[] pending = {n};
        for (int i = 0; i < n; i++) {
            JSONObject d = a.optJSONObject((start + i) % a.length());
            // A missing entry counts as finished right away, so the count still reaches zero.
            if (d == null) { if (--pending[0] == 0) done.run(); continue; }
            final String dev = d.optString("dev");
            Net.Done feedDone = new DoneDispatcher5(0, dev, c, onBought, pending, done);
            // Asks for this creator's five newest coins, newest first.
            Net.get("https://frontend-api-v3.pump.fun/coins?creator=" + dev
                    + "&limit=5&offset=0&sort=created_timestamp&order=DESC&includeNsfw=true", null, feedDone);
        }
    }

    public interface Bought { void bought(String symbol, int sol, String result); }

    /**
     * The counter is decremented even on a network error or unparseable reply, so done still runs.
     */
    static void onBoughtResult(Context c, String dev, Bought bought, int[] pending, Runnable done, String r, Exception e) {
        if (r != null) {
            try { rows(c, dev, new JSONArray(r), bought); } catch (Exception ignored) {}
        }
        if (--pending[0] == 0) done.run();
    }

    /** Whether the seen list already holds this mint. */
    public static boolean has(JSONArray seen, String mint) {
        for (int i = 0; i < seen.length(); i++) if (mint.equals(seen.optString(i))) return true;
        return false;
    }

    /** Reads a creator's latest coins, alerts on new ones and auto-buys when armed. */
    public static void rows(Context c, String dev, JSONArray coins, Bought onBought) {
        // w must come from this freshly loaded list, because that is the list save() writes back.
        JSONArray watched = list(c);
        // The last entry for this creator, taken from the list that gets saved.
        JSONObject w = null;
        for (int i = 0; i < watched.length(); i++) {
            JSONObject d = watched.optJSONObject(i);
            if (d != null && dev.equals(d.optString("dev"))) w = d;
        }
        if (w == null) return;
        JSONArray seen = w.optJSONArray("seen");
        if (seen == null) seen = new JSONArray();
        long added = w.optLong("at", System.currentTimeMillis());
        boolean changed = false;
        for (int i = 0; i < coins.length(); i++) {
            JSONObject o = coins.optJSONObject(i);
            // Coins credited to another creator are ignored.
            if (o == null || !dev.equals(o.optString("creator"))) continue;
            String mint = o.optString("mint", "");
            if (mint.isEmpty() || has(seen, mint)) continue;
            // Marked seen before the age check, so older coins are also never looked at again.
            seen.put(mint);
            /* Skip coins made before the watch began. */
            long created = o.optLong("created_timestamp", 0);
            // The 5000 ms slack still reports coins made shortly before the watch. With at 100000,
            // a coin created at 94000 is skipped and one at 96000 is reported. A zero or missing
            // timestamp is always reported.
            if (created > 0 && created < added - 5000) { changed = true; continue; }
            String sym = o.optString("symbol", "");
            // With no symbol, the first four characters of the mint are used instead.
            if (sym.isEmpty()) sym = mint.substring(0, 4);
            double mcap = o.optDouble("usd_market_cap", 0);
            String bonding = o.optString("bonding_curve", "");
            String label = w.optString("label", "");
            if (label.isEmpty()) label = shortAddr(dev);
            StringBuilder body = new StringBuilder("A creator you watch made a new coin");
            if (mcap > 0) body.append(", ").append(Ui.usd(mcap)).append(" market cap");
            body.append(".");
            Alerts.post(c, "devs", label + " just launched " + sym, body.toString(),
                    bonding.isEmpty() ? null : bonding);
            /* Auto-buy the new coin when this creator is armed. */
            int buy = w.optInt("buy", 0);
            // Buys only when a callback exists, the creator is armed, a market cap is known and a
            // pool address is present.
            if (onBought != null && buy > 0 && mcap > 0 && !bonding.isEmpty()) {
                Coin launch = new Coin();
                launch.pool = bonding; launch.mint = mint; launch.symbol = sym;
                launch.name = o.optString("name", sym);
                launch.mcap = mcap;
                // A market cap of 30000 gives a price of 0.00003.
                launch.price = mcap / 1e9;
                launch.dex = "pumpfun";
                launch.image = o.optString("image_uri", "");
                // Stays as the result when the buy throws.
                String result = "the desk refused it";
                try { result = Book.shared(c).buy(launch, buy); } catch (Exception ignored) {}
                onBought.bought(sym, buy, result);
            }
            /* Every new mint is kept as seen so it is not reported again. */
            changed = true;
        }
        // Only the newest 60 mints are kept. With 65 stored, indices 5 to 64 remain.
        if (seen.length() > 60) {
            JSONArray keep = new JSONArray();
            for (int i = seen.length() - 60; i < seen.length(); i++) keep.put(seen.opt(i));
            seen = keep;
        }
        // Nothing is saved when no new mint was found, so the list is only written back after a
        // change.
        if (changed) {
            try { w.put("seen", seen); } catch (Exception ignored) {}
            save(c, watched);
        }
    }
}
