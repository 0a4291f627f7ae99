/*
 * Rates how hard it may be to sell a coin, in two stages. fastFlags builds flags from market
 * figures and the name without touching the network. The deep path then adds Jupiter's asset
 * audit, Token-2022 extensions read over RPC and a sell quote. Deep requests go through one queue
 * that ScanStep drains one coin at a time on Net.MAIN, and callbacks are gathered per pool in WAIT
 * so repeat requests share a single scan. Deep verdicts are cached per pool in DEEP and quotes per
 * mint in ROUTE, and a 429 from the quote endpoint starts a cool-down that both the queue and
 * sellRoute respect.
 */
package app.raldaria.preview;

import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client-side safety analysis. */
final class Rug {

    // Flag severities.
    static final int NOTE = 1, HIGH = 2, SEVERE = 3;
    // How long a deep verdict is kept: briefly when part of it could not be read, else five minutes.
    static final long DEEP_RETRY = 20000L, DEEP_TTL = 300000L;

    /**
     * A single finding. The id groups findings of one kind so that put can keep one flag per id,
     * and sev is NOTE, HIGH or SEVERE.
     */
    public static final class Flag {
        final String id, label, why; final int sev;
        public Flag(String id, int sev, String label, String why) { this.id = id; this.sev = sev; this.label = label; this.why = why; }
    }
    /**
     * verdictOf sets level to danger, warn, watch, partial or clear, and it copies unknown without
     * duplicates.
     */
    public static final class Verdict {
        String level;
        final List<Flag> flags = new ArrayList<>();
        final List<String> unknown = new ArrayList<>();
        boolean deep;
        /**
         * Only danger and warn count as alarms, so watch, partial and clear all return false.
         */
        public boolean alarm() { return "danger".equals(level) || "warn".equals(level); }
    }

    /**
     * The time and lifetime are Longs in milliseconds, and peek checks both. Nothing here removes
     * a stale entry; it is only ignored.
     */
    private static final Map<String, Object[]> DEEP = new HashMap<>(); // pool -> {time, ttl, Verdict}
    /**
     * The layout is the same as DEEP. The cached quote may be null, which means the last reply
     * could not be read.
     */
    private static final Map<String, Object[]> ROUTE = new HashMap<>(); // mint -> {time, ttl, JSONObject}

    public interface Done { void done(Verdict v); }
    public interface Route { void got(JSONObject q); }

    private Rug() {}

    /**
     * Queues the coin at the back, like any non-urgent request.
     */
    public static void deep(final Coin c, final Done done) {
        deep(c, done, false);
    }

    /**
     * @param urgent true to put the coin at the front of the queue, moving it
     *     there if it is already waiting.
     */
    public static void deep(final Coin c, final Done done, boolean urgent) {
        // Without a pool and a mint there is nothing to key the cache and queue on, so the request
        // is dropped and done is never called.
        if (c == null || c.pool == null || c.mint == null || c.mint.isEmpty()) return;
        // A fresh cached verdict answers at once, synchronously, without the queue.
        Verdict have = peek(c); if (have != null) { if (done != null) done.done(have); return; }
        // Callbacks are gathered per pool, so every caller asking about one coin receives the
        // single verdict that ScanStep.notifyDone hands out.
        List<Done> w = WAIT.get(c.pool); if (w == null) { w = new ArrayList<>(); WAIT.put(c.pool, w); }
        if (done != null) w.add(done);
        // Already queued: promoting it is a move, not a second request.
        if (QUEUED.contains(c.pool)) {
            if (urgent) {
                // This is a linear search by pool. The entry already queued keeps its original
                // Coin object.
                for (Object[] e : QUEUE) if (((Coin) e[0]).pool.equals(c.pool)) { QUEUE.remove(e); QUEUE.addFirst(e); break; }
            }
            return;
        }
        QUEUED.add(c.pool);
        // Each queue entry is a one-element array holding the Coin.
        if (urgent) QUEUE.addFirst(new Object[]{c}); else QUEUE.addLast(new Object[]{c});
        // One at a time, and never two at once, for any reason.
        if (!pumping) { pumping = true; Net.MAIN.post(STEP); }
    }
    // The Runnable is reused for every step of the queue.
    private static final Runnable STEP = new ScanStep();
    // Pools currently waiting in the queue.
    private static final Set<String> QUEUED = new HashSet<>();
    private static final ArrayDeque<Object[]> QUEUE = new ArrayDeque<>();
    private static final Map<String, List<Done>> WAIT = new HashMap<>();
    /**
     * Stays true from the first post of STEP until ScanStep finds the queue empty, which keeps a
     * second drain loop from starting.
     */
    private static boolean pumping;
    // Until this time Jupiter is rate-limiting us, so no route is asked for.
    private static long jupCoolUntil;

    /**
     * These package-level accessors let ScanStep drive the queue state that is kept here.
     */
    static ArrayDeque<Object[]> queue() { return QUEUE; }
    static Set<String> queued() { return QUEUED; }
    static Runnable step() { return STEP; }
    static Map<String, List<Done>> waiting() { return WAIT; }
    static long jupCooldownUntil() { return jupCoolUntil; }
    static void stopPumping() { pumping = false; }
    static void scanCoin(Coin c, Done done) { scan(c, done); }

    /**
     * The safety read before the deep one lands. Never blocks on the network.
     *
     * What it cannot see: who controls the mint, and where the liquidity sits.
     * Those are reported as unknown, not guessed.
     */
    public static Verdict fast(Coin c) {
        // A fresh unknown list is made on every call, and the verdict is marked not deep.
        List<String> unknown = new ArrayList<>();
        return verdictOf(fastFlags(c, unknown), unknown, false);
    }

    /** The flags, shared by {@link #fast} and the deep reads that build on it. */
    public static List<Flag> fastFlags(Coin c, List<String> unknown) {
        List<Flag> flags = new ArrayList<>();
        // NaN figures count as zero, so missing liquidity reads the same as none and is recorded
        // as unknown below.
        double liq = orZero(c.liquidity), mcap = orZero(c.mcap), vol = orZero(c.volume);
        int buys = c.buys, sells = c.sells, txns = buys + sells;
        // Age in minutes, with null when createdAt is zero or less. For example, a coin created
        // 90,000 ms ago gives 1.5.
        Double mins = c.createdAt > 0 ? (System.currentTimeMillis() - c.createdAt) / 60000.0 : null;

        if (mins == null) unknown.add("age");

        // Below 25 trades the split is too small to judge. For example, 2 sells out of 40 is 0.05
        // and gives SEVERE, 5 out of 40 is 0.125 and gives HIGH, and 6 out of 40 is 0.15 and gives
        // no flag.
        if (txns >= 25) {
            double ratio = (double) sells / txns;
            if (ratio <= 0.06)
                flags.add(new Flag("oneway", SEVERE, "Nobody is selling",
                        "Only " + sells + (sells == 1 ? " sell" : " sells") + " against " + buys + " buys. Either nobody can get out, or nobody has tried. A freeze authority or a transfer hook looks exactly like this from the outside."));
            else if (ratio <= 0.14)
                flags.add(new Flag("oneway", HIGH, "Almost no sells", sells + " sells against " + buys + " buys. Heavily one-directional."));
        }

        // Under 500 is SEVERE and 500 to 2,499 is a NOTE. A pool of zero or less is reported as
        // unknown, not as thin.
        if (liq > 0) {
            if (liq < 500) flags.add(new Flag("thin", SEVERE, "There is no pool", "Only " + usd(liq) + " backing it. There is nothing here to sell into at any size worth trading."));
            else if (liq < 2500) flags.add(new Flag("thin", NOTE, "Thin pool", usd(liq) + " in the pool — ordinary for a coin this new, but it means your own sell moves the price."));
        } else unknown.add("liquidity");

        // Only checked for caps under 150,000. For example, a 1,000 pool on an 80,000 cap is
        // 1.25%, which is SEVERE, while 2,000 is 2.5%, which is HIGH.
        if (liq > 0 && mcap > 0 && mcap < 150_000) {
            double pct = liq / mcap * 100;
            if (pct < 1.5) flags.add(new Flag("ratio", SEVERE, "Cap is not backed", "The pool is " + String.format(Locale.US, "%.1f", pct) + "% of the market cap. Nearly all the supply sits outside a pool that cannot absorb it."));
            else if (pct < 3.5) flags.add(new Flag("ratio", HIGH, "Thinly backed cap", "The pool is " + String.format(Locale.US, "%.1f", pct) + "% of the market cap."));
        }

        // change is a percentage and is tested for NaN itself, because orZero is not applied to
        // it.
        if (!Double.isNaN(c.change) && c.change <= -70 && vol > 0)
            flags.add(new Flag("dumped", HIGH, "Already collapsed", "Down " + Math.round(Math.abs(c.change)) + "% with " + usd(vol) + " traded through it. If this was the rug, it is behind you."));

        // Tests the raw c.volume, so a missing volume is not mistaken for zero. For example, a
        // 10,000 pool seven hours old with under 500 traded is flagged.
        if (liq > 0 && mins != null && mins > 360 && !Double.isNaN(c.volume) && vol < liq * 0.05)
            flags.add(new Flag("dead", HIGH, "Nothing trades it",
                    "Only " + usd(vol) + " of volume against a " + usd(liq) + " pool, hours after launch. Whoever was here has left."));

        // For example, 50,000 traded through a 1,000 pool is 50x, above the 40x line.
        if (liq > 0 && vol > liq * 40)
            flags.add(new Flag("churn", NOTE, "Extreme turnover", Math.round(vol / liq) + "x the pool traded. Frenzied, or wash."));

        if (mins != null && mins < 15)
            flags.add(new Flag("age", NOTE, "Minutes old", "The median Solana rug lives about fourteen minutes. That does not make this one a rug; it means nothing here has been tested yet."));

        // Name tricks that make a fake read as a real coin.
        int marks = nameMarks((c.name != null ? c.name : "") + " " + (c.symbol != null ? c.symbol : ""));
        // Null name or symbol parts become empty strings. Bit 1 or bit 2 alone is enough to flag.
        if ((marks & 1) != 0)
            flags.add(new Flag("bidi", SEVERE, "Name reverses itself", "This name contains a text-direction override — an invisible character that makes it display as something other than what is on chain. It is how a fake impersonates a real coin."));
        if ((marks & 2) != 0)
            flags.add(new Flag("zwsp", SEVERE, "Invisible characters in the name", "Zero-width characters are hidden inside this name, so it can look identical to another coin while being a different mint."));
        // Latin alone or Cyrillic/Greek alone is ordinary; only the mix of bits 4 and 8 is
        // flagged.
        if ((marks & 4) != 0 && (marks & 8) != 0)
            flags.add(new Flag("homoglyph", HIGH, "Look-alike letters", "The name mixes Latin with Cyrillic or Greek letters that look the same. Copying a well-known ticker with one swapped letter is the oldest impersonation there is."));

        // The fast read can never see these three, so it always lists them. scan removes the first
        // two and re-adds what it cannot settle.
        unknown.add("mint authority"); unknown.add("concentration"); unknown.add("LP burn");
        return flags;
    }

    /** The deep verdict while it is fresh, else the fast one. */
    public static Verdict now(Coin c) { Verdict v = peek(c); return v != null ? v : fast(c); }

    /**
     * Returns null when no deep verdict exists or when its lifetime has passed. deep and now rely
     * on that null to decide whether to scan.
     */
    public static Verdict peek(Coin c) {
        Object[] r = DEEP.get(c.pool); if (r == null) return null;
        if (System.currentTimeMillis() - (long) r[0] > (long) r[1]) return null;
        return (Verdict) r[2];
    }

    // One flag per id, keeping the more severe one.
    private static void put(List<Flag> flags, Flag f) {
        // For example, a HIGH mint flag arriving over an existing SEVERE one is dropped, while one
        // of equal severity replaces the older flag in place.
        for (int i = 0; i < flags.size(); i++) if (flags.get(i).id.equals(f.id)) {
            if (f.sev >= flags.get(i).sev) flags.set(i, f);
            return;
        }
        flags.add(f);
    }

    /**
     * Runs the chain of asset search, optional extension read over RPC, and sell quote. Each step
     * happens in the previous one's callback, so parseRoute runs once with the combined flags.
     */
    private static void scan(final Coin c, final Done done) {
        final List<String> unknown = new ArrayList<>();
        final List<Flag> flags = fastFlags(c, unknown);
        // LP burn stays unknown. The asset reply adds back mint authority and holder concentration
        // only when it cannot settle them.
        unknown.remove("mint authority"); unknown.remove("concentration");
        // An array so the lambda can set it. It is true only when the search returned no body,
        // which shortens the cache lifetime in parseRoute.
        final boolean[] notOurAnswer = new boolean[1];
        // Only body is read; err is ignored, and a failure shows up as the parse exception.
        Net.get("https://datapi.jup.ag/v1/assets/search?query=" + c.mint, null,
                new DoneDispatcher5(3, notOurAnswer, c, (ArrayList<String>) unknown, flags, done));
    }

    /** DoneDispatcher5 3: the asset search's answer, then the extensions and the sell route. */
    static void onRugResult(Coin c, boolean[] notOurAnswer, ArrayList unknown, List flags, Done done, String body, Exception err) {
            JSONObject mine = null;
            try {
                JSONArray arr = new JSONArray(body);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    // The search may return several assets. Only one whose id equals the mint is
                    // used, and the last match wins.
                    if (c.mint.equals(item.optString("id"))) mine = item;
                }
            } catch (Exception e) {
                // No reply at all, as opposed to a reply that is not a list.
                notOurAnswer[0] = body == null;
            }
            // Cached for asset(), whatever the audit contains.
            if (mine != null) ASSET.put(c.mint, mine);
            if (mine == null) {
                unknown.add("mint authority");
                unknown.add("freeze authority");
                unknown.add("holder concentration");
            } else {
                JSONObject audit = mine.optJSONObject("audit");
                // A missing field means unknown, not disabled. Only an explicit false raises the
                // flag, and it goes through put to keep one flag per id.
                if (audit == null || !audit.has("mintAuthorityDisabled")) unknown.add("mint authority");
                else if (!audit.optBoolean("mintAuthorityDisabled"))
                    put(flags, new Flag("mint", SEVERE, "Mint still open", "They can print more of this token whenever they want."));
                if (audit == null || !audit.has("freezeAuthorityDisabled")) unknown.add("freeze authority");
                else if (!audit.optBoolean("freezeAuthorityDisabled"))
                    put(flags, new Flag("freeze", SEVERE, "Freeze authority live", "They can freeze your balance so you cannot sell. This is the mechanism behind most honeypots."));

                // topHoldersPercentage is Jupiter's number, with pools left out.
                double conc = share(audit, "topHoldersPercentage");
                // share gives NaN when the value is absent or outside 0 to 100. The label floors
                // to one decimal, so 47.86 shows as 47.8 and never rounds up.
                if (Double.isNaN(conc)) unknown.add("holder concentration");
                else if (conc >= 40)
                    put(flags, new Flag("conc", HIGH, "Top 10 hold " + String.format(Locale.US, "%.1f", Math.floor(conc * 10) / 10) + "%", "A handful of wallets can end this at will. Jupiter's count, pools left out."));
            }
            // Token-2022 mints get their extensions read from chain before the sell route.
            boolean t22 = mine != null && "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb".equals(mine.optString("tokenProgram"));
            // The sell route runs last in both branches, so parseRoute always sees any extension
            // flags.
            DispatchRunnable b = new DispatchRunnable(c, unknown, flags, notOurAnswer, done);
            if (t22) {
                String payload = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getAccountInfo\",\"params\":["
                        + JSONObject.quote(c.mint) + ",{\"encoding\":\"base64\"}]}";
                // rpcErr is not read. parseToken2022 treats any unreadable reply as unknown and
                // still calls b.
                Chain.rpc(payload, 0, new DoneDispatcher(flags, unknown, b, 12));
            } else b.run();
    }

    /** DispatchRunnable 14: the sell route, then the verdict. */
    static void check(Coin c, List unknown, List flags, boolean[] notOurAnswer, Done done) {
        sellRoute(c.mint, new MultiCallback(unknown, flags, notOurAnswer, c, done, 0));
    }

    // Reads the Token-2022 extension list of the mint account and flags the ones that can trap a seller.
    static void parseToken2022(List<Flag> flags, List<String> unknown, DispatchRunnable next, String body, Exception rpcErr) {
        try {
            // A missing field or bad base64 throws into the catch, which records the extensions as
            // unknown.
            JSONArray data = new JSONObject(body).getJSONObject("result").getJSONObject("value").getJSONArray("data");
            int count = 0;
            byte[] bytes = Base64.decode(data.getString(0), 0);
            List<String> traps = new ArrayList<>();
            // Byte 165 is the account type (1 = mint); the extensions follow as type/length/value entries.
            if (bytes.length > 165 && bytes[165] == 1) {
                int at = 166;
                // Each entry is a two-byte little-endian type, a two-byte length, then len value
                // bytes, and at most 40 entries are read. For example, bytes 0E 00 40 00 give type
                // 14 with 64 value bytes, so at advances by 68.
                while (at + 4 <= bytes.length && count++ < 40) {
                    int type = bytes[at] & 0xff | (bytes[at + 1] & 0xff) << 8;
                    int len = bytes[at + 2] & 0xff | (bytes[at + 3] & 0xff) << 8;
                    // A zero type with a zero length ends the walk early.
                    if (type == 0 && len == 0) break;
                    String name;
                    if (type == 1) name = "Transfer fee";
                    else if (type == 3) name = "Mint close authority";
                    else if (type == 6) name = "Default frozen";
                    else if (type == 9) name = "Non-transferable";
                    else if (type == 12) name = "Permanent delegate";
                    else if (type == 14) name = "Transfer hook";
                    else name = null;
                    // Types not listed above are skipped without a flag.
                    if (name != null) traps.add(name);
                    at += len + 4;
                }
            }
            if (!traps.isEmpty())
                put(flags, new Flag("t2022", SEVERE, "Token-2022 trap: " + TextUtils.join(", ", traps),
                        "An extension on this mint can stop or tax your exit."));
        } catch (Exception e) {
            unknown.add("token-2022 extensions");
        }
        // Runs after both success and failure, so the scan always continues to the sell route.
        next.run();
    }

    // Adds the sell route's flags, caches the verdict and hands it over.
    static void parseRoute(List<String> unknown, List<Flag> flags, boolean[] notOurAnswer, Coin c, Done done, JSONObject q) {
        boolean noRoute;
        // A null quote means there was no answer. The route is recorded as unknown, and the
        // verdict is cached only briefly.
        if (q == null) {
            unknown.add("sell route");
            noRoute = true;
        } else {
            // ok false comes only from a reply whose error mentions routing. impact is a fraction,
            // so 0.45 shows as 45%.
            if (!q.optBoolean("ok"))
                flags.add(new Flag("nosell", SEVERE, "No way out", "There is no route to sell this back into SOL right now. Whatever you put in, you cannot currently take out."));
            else if (q.optDouble("impact", 0.0) > 0.3)
                flags.add(new Flag("impact", HIGH, "Selling costs " + Math.round(q.optDouble("impact") * 100.0) + "%", "Even a one dollar sell moves the price that far. The exit is narrower than the entrance."));
            noRoute = false;
        }
        Verdict v = verdictOf(flags, unknown, true);
        // Any gap a retry could fill keeps the verdict for only 20 seconds instead of five
        // minutes. That covers no quote, no asset reply, or an active cool-down.
        boolean retry = noRoute || notOurAnswer[0] || System.currentTimeMillis() < jupCoolUntil;
        DEEP.put(c.pool, new Object[]{System.currentTimeMillis(), retry ? DEEP_RETRY : DEEP_TTL, v});
        // The verdict is cached before done runs, so a callback that asks again gets it from peek.
        done.done(v);
    }

    private static void sellRoute(String mint, final Route cb) {
        Object[] hit = ROUTE.get(mint);
        // A fresh cached quote, including a cached null, answers without a request.
        if (hit != null && System.currentTimeMillis() - (long) hit[0] < (long) hit[1]) { cb.got((JSONObject) hit[2]); return; }
        // Back off while rate-limited, and admit that we do not know.
        if (System.currentTimeMillis() < jupCoolUntil) { cb.got(null); return; }
        // Quotes a sell of 1,000,000 base units with up to 500 basis points of slippage.
        String url = "https://lite-api.jup.ag/swap/v1/quote?inputMint=" + mint
                + "&outputMint=So11111111111111111111111111111111111111112&amount=1000000&slippageBps=500";
        Net.call("GET", url, null, null, (code, body) -> routeReply(mint, cb, code, body));
    }

    static void routeReply(String mint, Route cb, int code, String body) {
        JSONObject q = null;
        // A 429 starts a 60-second cool-down and is left uncached, so the first request after the
        // cool-down asks again.
        if (code == 429) jupCoolUntil = System.currentTimeMillis() + 60_000;
        else try { JSONObject j = new JSONObject(body);
            // priceImpactPct is parsed from a string. A bad number throws, and q stays null.
            if (j.has("outAmount")) q = new JSONObject().put("ok", true).put("impact", Double.parseDouble(j.optString("priceImpactPct", "0")));
            else if (j.has("error") && String.valueOf(j.opt("error")).toLowerCase(Locale.US).matches("(?s).*(route|liquidity|not found|no.*pool).*"))
                q = new JSONObject().put("ok", false);
        } catch (Exception ignore) {}
        // Readable answers are kept for three minutes and unreadable ones for 45 seconds.
        if (code != 429) ROUTE.put(mint, new Object[]{System.currentTimeMillis(), q != null ? 180_000L : 45_000L, q});
        cb.got(q);
    }

    // Jupiter asset records by mint, filled in by the deep scan.
    static final Map<String, JSONObject> ASSET = new HashMap<>();

    /**
     * Null until a deep scan of this mint has found its asset record.
     */
    public static JSONObject asset(String mint) {
        if (mint == null) return null;
        return ASSET.get(mint);
    }

    // A percentage, or NaN when it is absent or outside 0..100.
    public static double share(JSONObject obj, String key) {
        // For example, 120, -5 or a JSON null all give NaN.
        double v = (obj == null || obj.isNull(key)) ? Double.NaN : obj.optDouble(key, Double.NaN);
        return (v < 0 || v > 100) ? Double.NaN : v;
    }

    // Bits: 1 text-direction overrides (U+202A-202E, U+2066-2069),
    // 2 zero-width characters (U+200B-200D, 2060, FEFF, 180E),
    // 4 Latin letters, 8 Cyrillic or Greek letters.
    public static int nameMarks(String s) {
        int marks = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // The branches are exclusive, so each character sets at most one bit. A name with both
            // a Latin and a Cyrillic letter returns 12.
            if ((ch >= 0x202A && ch <= 0x202E) || (ch >= 0x2066 && ch <= 0x2069)) marks |= 1;
            else if ((ch >= 0x200B && ch <= 0x200D) || ch == 0x2060 || ch == 0xFEFF || ch == 0x180E) marks |= 2;
            else if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') marks |= 4;
            else if ((ch >= 0x0400 && ch <= 0x04FF) || (ch >= 0x0370 && ch <= 0x03FF)) marks |= 8;
        }
        return marks;
    }

    private static double orZero(double v) { return Double.isNaN(v) ? 0 : v; }
    /**
     * Rounds the absolute value to whole dollars with commas, so 12345.6 becomes $12,346.
     */
    private static String usd(double n) { return "$" + String.format(Locale.US, "%,d", Math.round(Math.abs(n))); }

    /**
     * Higher severity comes first. List.sort is stable, so equal severities keep their order.
     */
    static int bySeverity(Flag a, Flag b) { return b.sev - a.sev; }

    public static Verdict verdictOf(List<Flag> flags, List<String> unknown, boolean deep) {
        Verdict v = new Verdict();
        int s = 0, h = 0, n = 0;
        for (Flag f : flags) { if (f.sev == SEVERE) s++; else if (f.sev == HIGH) h++; else n++; }
        // One SEVERE or two HIGH give danger, and exactly one HIGH gives warn. Otherwise two or
        // more NOTEs give watch. Below that, any unknown gives partial and none gives clear.
        v.level = s >= 1 || h >= 2 ? "danger" : h == 1 ? "warn" : n >= 2 ? "watch" : unknown.isEmpty() ? "clear" : "partial";
        v.flags.addAll(flags); v.flags.sort(Rug::bySeverity);
        // Removes duplicate unknowns while keeping the order of first appearance.
        for (String u : unknown) if (!v.unknown.contains(u)) v.unknown.add(u);
        v.deep = deep; return v;
    }


    /**
     * For example, a partial verdict with one flag and three unknowns reads "3 could not be
     * checked, 1 to note".
     */
    public static String headline(Verdict v) {
        if ("danger".equals(v.level)) return v.flags.size() + (v.flags.size() == 1 ? " reason" : " reasons") + " to walk away";
        if ("warn".equals(v.level)) return "One real problem";
        if ("watch".equals(v.level)) return "Worth a look first";
        int n = v.flags.size(), u = v.unknown.size();
        String soft = n == 1 ? "1 to note" : n + " to note";
        if ("partial".equals(v.level)) return n > 0 ? u + " could not be checked, " + soft : "Nothing failed, " + u + " could not be checked";
        return n > 0 ? "Nothing failed, " + soft : "Everything checkable is clean";
    }

}
