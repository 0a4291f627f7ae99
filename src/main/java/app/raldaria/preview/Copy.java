/*
 * The wallets you copy and what they do. Each leader is a trader's handle with the wallet the
 * backend gives for it (rpc pay_address), the copy rules set for them and the last snapshot of
 * their bag (mint to amount). lookAll reads every leader's wallet (Chain.holdings), compares it
 * with the snapshot and turns each move beyond 2% into a buy or sell signal, priced through
 * DexScreener; the first read of a wallet only stores the snapshot. Leaders and signals are kept
 * in the "copy" preferences, so the background alert job (Alerts.copied) and the copy tab read the
 * same lists. One pass runs at a time; a call made during a pass waits for it. Whoever shows the
 * lists sets onChange and hears about every change.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Copy {
    private Copy() {}

    /** The end of a follow: ok, or why not. */
    public interface Done { void done(boolean ok, String msg); }

    /** Leaders, rules or signals changed. */
    public interface Changed { void changed(); }

    /** A trader you copy. */
    public static final class Leader {
        String handle, wallet;
        /** The trader's user id once looked up; null until then. */
        String id;
        /** The copy rules (CopyMore); never null. */
        JSONObject rules = new JSONObject();
        long since;
        /** Mint to amount at the last read; null until the first read. */
        Map<String, Double> snap;
    }

    /** One move of a leader: a buy (new coin or a bigger bag) or a sell. */
    public static final class Signal {
        String handle, kind, mint, symbol, image;
        /** Dollars moved, NaN when no price was found. */
        double usd = Double.NaN;
        /** Price per token when seen, NaN when unknown. */
        double px = Double.NaN;
        /** A buy that adds to a coin they already held. */
        boolean add;
        long at;
    }

    static final ArrayList<Leader> leaders = new ArrayList<>();
    /** Newest first. */
    static final ArrayList<Signal> signals = new ArrayList<>();
    /** The screen showing the lists, if any. */
    static Changed onChange;

    private static SharedPreferences prefs;
    private static boolean busy;
    private static final ArrayList<Runnable> WAITING = new ArrayList<>();

    /** Signals kept: the newest 80, none older than a week. */
    private static final int KEEP = 80;
    private static final long KEEP_MS = 7 * 86400000L;

    /** Reads the stored lists once per process. */
    static void init(Context c) {
        if (prefs != null) return;
        prefs = c.getApplicationContext().getSharedPreferences("copy", Context.MODE_PRIVATE);
        try {
            JSONArray ls = new JSONArray(prefs.getString("leaders", "[]"));
            for (int i = 0; i < ls.length(); i++) {
                JSONObject o = ls.optJSONObject(i);
                if (o == null || o.optString("h").isEmpty()) continue;
                Leader l = new Leader();
                l.handle = o.optString("h");
                l.wallet = o.optString("w");
                l.id = o.isNull("id") ? null : o.optString("id", null);
                if (o.optJSONObject("r") != null) l.rules = o.optJSONObject("r");
                l.since = o.optLong("at");
                JSONObject s = o.optJSONObject("snap");
                if (s != null) {
                    l.snap = new HashMap<>();
                    for (Iterator<String> it = s.keys(); it.hasNext();) { String k = it.next(); l.snap.put(k, s.optDouble(k, 0)); }
                }
                leaders.add(l);
            }
            JSONArray ss = new JSONArray(prefs.getString("signals", "[]"));
            for (int i = 0; i < ss.length(); i++) {
                JSONObject o = ss.optJSONObject(i);
                if (o == null) continue;
                Signal s = new Signal();
                s.handle = o.optString("h"); s.kind = o.optString("k"); s.mint = o.optString("m");
                s.symbol = o.optString("s"); s.image = o.optString("i");
                s.usd = o.optDouble("u", Double.NaN); s.px = o.optDouble("p", Double.NaN);
                s.add = o.optBoolean("add"); s.at = o.optLong("at");
                signals.add(s);
            }
        } catch (Exception ignored) {}
    }

    static void save() {
        if (prefs == null) return;
        try {
            JSONArray ls = new JSONArray();
            for (Leader l : leaders) {
                JSONObject o = new JSONObject().put("h", l.handle).put("w", l.wallet).put("id", l.id == null ? JSONObject.NULL : l.id)
                        .put("r", l.rules).put("at", l.since);
                if (l.snap != null) o.put("snap", new JSONObject(l.snap));
                ls.put(o);
            }
            JSONArray ss = new JSONArray();
            for (Signal s : signals) {
                ss.put(new JSONObject().put("h", s.handle).put("k", s.kind).put("m", s.mint).put("s", s.symbol)
                        .put("i", s.image == null ? "" : s.image).put("u", Double.isNaN(s.usd) ? JSONObject.NULL : s.usd)
                        .put("p", Double.isNaN(s.px) ? JSONObject.NULL : s.px).put("add", s.add).put("at", s.at));
            }
            prefs.edit().putString("leaders", ls.toString()).putString("signals", ss.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Tells the screen showing the lists, if there is one. */
    static void tell() {
        if (onChange != null) onChange.changed();
    }

    /** The leader with this handle, ignoring case; null when not copied. */
    static Leader find(String handle) {
        for (Leader l : leaders) if (l.handle.equalsIgnoreCase(handle)) return l;
        return null;
    }

    /** A copy of the leader's rules to edit; an empty object when not copied. */
    static JSONObject rulesOf(String handle) {
        Leader l = find(handle);
        try { return new JSONObject(l == null ? "{}" : l.rules.toString()); } catch (Exception e) { return new JSONObject(); }
    }

    static void setRules(String handle, JSONObject rules) {
        Leader l = find(handle);
        if (l == null) return;
        l.rules = rules;
        save();
    }

    // -- follow and stop ---------------------------------------------------------------------------

    /** Starts copying a trader: their wallet from the backend, then a first read of it. */
    static void follow(String handle, Done d) {
        String h = handle.trim();
        if (h.startsWith("@")) h = h.substring(1);
        if (h.isEmpty()) { d.done(false, "Type a trader's @handle."); return; }
        if (find(h) != null) { d.done(false, "You already copy @" + h + "."); return; }
        Supa.rpc("pay_address", Clans.arg("p_handle", h.toLowerCase(Locale.US)), new DoneDispatch2(7, d, h));
    }

    /** DoneDispatch2 7: the wallet behind the handle. */
    static void onWalletFetched(Done d, String handle, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        JSONObject row = rows != null ? rows.optJSONObject(0) : null;
        String wallet = row == null ? "" : row.optString("address", "");
        if (wallet.isEmpty()) {
            d.done(false, err != null ? Supa.why(body, "Couldn't reach Raldaria. Try again in a moment.")
                    : "@" + handle + " keeps their trades private or hasn't linked a wallet, so there is nothing to copy.");
            return;
        }
        if (find(handle) != null) { d.done(true, null); return; }
        Leader l = new Leader();
        l.handle = handle;
        l.wallet = wallet;
        l.since = System.currentTimeMillis();
        leaders.add(l);
        save();
        // The first read only stores their bag, so what they held before is not news.
        Chain.holdings(wallet, new CallbackForwarder(new RunDispatcher(2, d), 6, l));
    }

    /** RunDispatcher 2: the new leader's first read is in. */
    static void onFollowDone(Done d) {
        tell();
        d.done(true, null);
    }

    static void unfollow(String handle) {
        Leader l = find(handle);
        if (l == null) return;
        leaders.remove(l);
        save();
        tell();
    }

    // -- reading the wallets -----------------------------------------------------------------------

    /** Reads every leader's wallet, records their moves, then runs done (null for none). */
    static void lookAll(Runnable done) {
        if (done != null) WAITING.add(done);
        if (busy) return;
        if (leaders.isEmpty()) { finish(); return; }
        busy = true;
        final List<Leader> all = new ArrayList<>(leaders);
        final int[] left = {all.size()};
        Runnable one = () -> { if (--left[0] == 0) { busy = false; finish(); } };
        for (Leader l : all) {
            if (l.wallet == null || l.wallet.isEmpty()) { one.run(); continue; }
            Chain.holdings(l.wallet, new CallbackForwarder(one, 6, l));
        }
    }

    private static void finish() {
        tell();
        ArrayList<Runnable> all = new ArrayList<>(WAITING);
        WAITING.clear();
        for (Runnable r : all) r.run();
    }

    /** CallbackForwarder 6: a leader's balances (Jupiter Ultra; null when unread). */
    static void onHoldingsFetched(Runnable next, Leader l, JSONObject r) {
        // An unread wallet keeps its old snapshot and is tried again on the next pass.
        if (r == null) { next.run(); return; }
        HashMap<String, Double> now = new HashMap<>();
        for (Iterator<String> it = r.keys(); it.hasNext();) {
            String k = it.next();
            // SOL and USDC are their cash, not coins.
            if ("SOL".equals(k) || Chain.USDC.equals(k) || Chain.SOL.equals(k)) continue;
            JSONObject b = r.optJSONObject(k);
            double amt = b == null ? 0 : b.optDouble("uiAmount", 0);
            if (amt > 0) now.put(k, amt);
        }
        if (l.snap == null) { l.snap = now; save(); next.run(); return; }
        ArrayList<String> moved = new ArrayList<>();
        HashSet<String> both = new HashSet<>(now.keySet());
        both.addAll(l.snap.keySet());
        for (String m : both) {
            double before = l.snap.containsKey(m) ? l.snap.get(m) : 0;
            double after = now.containsKey(m) ? now.get(m) : 0;
            // Moves within 2% are dust, fees or rounding.
            if (after > before * 1.02 || after < before * 0.98) moved.add(m);
        }
        if (moved.isEmpty()) { l.snap = now; save(); next.run(); return; }
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < moved.size() && i < 30; i++) { if (i > 0) ids.append(','); ids.append(moved.get(i)); }
        Net.get("https://api.dexscreener.com/tokens/v1/solana/" + ids, null,
                new DoneDispatcher2(moved, new HashMap<>(l.snap), now, l, signals, next));
    }

    /** DoneDispatcher2 0: prices and names for a leader's moved mints; the moves become signals. */
    static void onPricesFetched(ArrayList moved, HashMap before, Map now, Leader l, ArrayList out, Runnable next, String body, Exception err) {
        HashMap<String, JSONObject> pairs = new HashMap<>();
        try {
            JSONArray arr = new JSONArray(body);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.optJSONObject(i);
                JSONObject b = p == null ? null : p.optJSONObject("baseToken");
                // The first pair per token wins.
                if (b != null && !pairs.containsKey(b.optString("address"))) pairs.put(b.optString("address"), p);
            }
        } catch (Exception ignored) {}
        long at = System.currentTimeMillis();
        ArrayList<Signal> fresh = new ArrayList<>();
        for (Object o : moved) {
            String m = (String) o;
            double was = before.containsKey(m) ? (Double) before.get(m) : 0;
            double is = now.containsKey(m) ? (Double) now.get(m) : 0;
            JSONObject p = pairs.get(m);
            JSONObject b = p == null ? null : p.optJSONObject("baseToken");
            JSONObject info = p == null ? null : p.optJSONObject("info");
            Signal s = new Signal();
            s.handle = l.handle;
            s.kind = is > was ? "buy" : "sell";
            s.add = is > was && was > 0;
            s.mint = m;
            s.symbol = b != null && !b.optString("symbol").isEmpty() ? b.optString("symbol") : m.substring(0, Math.min(4, m.length()));
            s.image = info == null ? "" : info.optString("imageUrl", "");
            s.px = p == null ? Double.NaN : p.optDouble("priceUsd", Double.NaN);
            s.usd = s.px > 0 ? Math.abs(is - was) * s.px : Double.NaN;
            s.at = at;
            fresh.add(s);
        }
        out.addAll(0, fresh);
        // Old and surplus signals go; the list stays newest first.
        for (int i = out.size() - 1; i >= 0; i--) if (i >= KEEP || ((Signal) out.get(i)).at < at - KEEP_MS) out.remove(i);
        l.snap = new HashMap<String, Double>(now);
        save();
        next.run();
    }
}
