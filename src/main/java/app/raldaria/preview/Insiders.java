/*
 * Scores how much of a pump.fun coin's 1B supply went to its creator and to linked launch buyers,
 * using public Solana RPC nodes. check() filters and caches, then runs read() on the pool and
 * posts the Result back to the main thread. read() derives the bonding-curve address, pages its
 * signature history back to the first slot, and parses up to CAP launch transactions into LTx
 * moves. It then calls measure() once with no links to list the big buyers, traces a funder for up
 * to TRACE of them, and calls measure() again with those links.
 */
package app.raldaria.preview;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Launch-insider scan for pump.fun coins: how much of the 1B supply the coin's creator and the
 *  launch buyers linked to it took in the launch window, read over public Solana RPC nodes. */
final class Insiders {
    private Insiders() {}

    /** Outcome of one insider scan. */
    public static final class Result {
        boolean ok;
        /**
         * When set, ok stays false and no percentages are filled.
         */
        boolean na;           // not a pump coin / too old for the launch window — not a trust problem
        double pct;           // how much of the 1B supply the ring holds, %
        int insiders;
        /**
         * Percent of supply held by big buyers whose funder lookup failed and so could not be
         * judged either way.
         */
        double untracedPct;
        String creator;
        /**
         * Holds a failure reason, except that measure() puts the comma-joined list of big
         * non-creator buyers here, which read() uses as its trace list before clearing it.
         */
        String why;
    }
    public interface Done { void done(Result r); }

    // ---- constants ----
    static final String PUMP = "6EF8rrecthR5Dkzon8Nwu78hRvfCKubJ14M5uBEwF6P";
    static final double SUPPLY = 1e9;
    /**
     * PAGES pages of 1000 signatures at most; CAP launch transactions at most; the first FILL by
     * slot always join the window; funders of at most TRACE wallets are looked up; TRIES RPC
     * attempts per call.
     */
    static final int PAGES = 6, CAP = 20, FILL = 10, TRACE = 12, TRIES = 4;
    /**
     * BIG is 5M whole tokens, 0.5% of supply; GRAD_LO and GRAD_HI bound the graduation transfer;
     * WARN and FAIL are percents of supply.
     */
    static final double BIG = 5e6, GRAD_LO = 2.068e8, GRAD_HI = 2.07e8, WARN = 40, FAIL = 70;
    /**
     * One deadline for every RPC call of a check, in milliseconds.
     */
    static final long WHOLE_MS = 25_000;
    /** The RPC nodes, tried in turn. */
    static final String[] HOSTS = {
        "https://rpc-gateway.example/rpc",
        "https://public.rpc.solanavibestation.com",
        "https://solana-rpc.publicnode.com",
    };

    private static final OkHttpClient HTTP;

    /** Passing results per mint. Failures are not kept, so they are read again on the next check. */
    private static final Map<String, Result> CACHE = new ConcurrentHashMap<>();

    static {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        b.connectTimeout(4L, TimeUnit.SECONDS);
        b.readTimeout(5L, TimeUnit.SECONDS);
        b.callTimeout(6L, TimeUnit.SECONDS);
        b.addInterceptor(Net.ROUTE);
        HTTP = b.build();
    }

    /** This measure can speak to the coin at all: a genuine pump launch, inside the window. */
    public static boolean applies(Coin c) {
        // Mints without the pump suffix get an na result, and so does anything older than
        // 86,400,000 ms (24 hours).
        if (c == null || c.mint == null || !c.mint.endsWith("pump")) return false;
        // Only coins created within the last day, or with no known creation time.
        return c.createdAt <= 0 || System.currentTimeMillis() - c.createdAt < 86_400_000L;
    }

    /** Reports one result for the coin; reads run on the pool and are posted back to the main thread. */
    public static void check(final Coin c, final Done done) {
        if (!applies(c)) { Result r = new Result(); r.na = true; done.done(r); return; }
        // Only ok results are cached; failures and na results are computed again every time.
        Result hit = CACHE.get(c.mint);
        if (hit != null && hit.ok) { done.done(hit); return; }
        // The deadline is fixed here, so queue time on the pool counts against the 25 s budget.
        final long deadline = System.currentTimeMillis() + WHOLE_MS;
        Net.POOL.execute(new DeferredCall3(c, deadline, done));
    }

    /** DeferredCall3 0: the read on the pool; the result is posted back to the main thread. */
    static void scan(Coin c, long deadline, Done done) {
        Result r;
        try {
            r = read(c.mint, deadline);
        } catch (Exception e) {
            r = new Result();
            // Any exception becomes a not-ok Result, so done is always called exactly once.
            r.why = e.getMessage() != null ? e.getMessage() : "the nodes would not answer";
        }
        if (r.ok) CACHE.put(c.mint, r);
        Net.MAIN.post(new ActionRunner2(done, 16, r));
    }

    // Hands the result to the caller.
    static void deliver(Done done, Result r) { done.done(r); }

    // ---- the measure ----

    /** A parsed launch transaction: who paid, whether it created the coin, and the token moves.
     *  {@code moves} holds each owner's nonzero token balance change, the curve excluded —
     *  {address, in whole tokens}. */
    public static final class LTx { String sig; String payer; boolean create; final List<Object[]> moves = new ArrayList<>(); }

    /** From the launch transactions and each insider's funder link, sums how much of the 1B
     *  supply the creator and the linked insiders took. Insiders with no link entry count as
     *  untraced. */
    public static Result measure(List<LTx> txs, Map<String, String> linkOf) {
        Map<String, Double> got = new LinkedHashMap<>();
        String creator = null;
        for (LTx tx : txs) {
            // The creator is the payer of the first create transaction in list order; with no
            // create seen it stays null and adds nothing to pct.
            if (tx.create && creator == null) creator = tx.payer;
            for (Object[] mv : tx.moves) {
                String addr = (String) mv[0]; double n = (Double) mv[1];
                // Skips the ~207M-token graduation transfer unless it lands on the payer.
                if (n > GRAD_LO && n < GRAD_HI && !addr.equals(tx.payer)) continue;
                // Only gains are summed; sells within the window do not reduce an address's total.
                if (n > 0) got.merge(addr, n, Double::sum);
            }
        }
        List<String> insiders = new ArrayList<>();
        for (Map.Entry<String, Double> e : got.entrySet())
            if (!e.getKey().equals(creator) && e.getValue() >= BIG) insiders.add(e.getKey());
        // How many insiders share each funder.
        Map<String, Integer> kinRing = new HashMap<>();
        for (String w : insiders) { String k = linkOf.get(w); if (k != null && !k.isEmpty()) kinRing.merge(k, 1, Integer::sum); }
        List<String> insiderSet = new ArrayList<>(), inconclusive = new ArrayList<>();
        for (String w : insiders) {
            String k = linkOf.get(w);
            // Only a missing key is inconclusive; an empty-string link, as read() stores for busy
            // or self-funded wallets, counts as traced but not linked.
            if (!linkOf.containsKey(w)) inconclusive.add(w);
            // Linked if the funder is the creator, funds two or more big buyers, or itself
            // received tokens in the window. Example: creator 30M, A 20M funded by creator, B 10M
            // with no entry gives pct 5 and untracedPct 1.
            if (k != null && !k.isEmpty() && (k.equals(creator) || kinRing.getOrDefault(k, 0) >= 2
                    || got.containsKey(k))) insiderSet.add(w);
        }
        Result r = new Result();
        r.ok = true; r.creator = creator;
        double pct = creator != null ? got.getOrDefault(creator, 0.0) : 0;
        for (String w : insiderSet) pct += got.getOrDefault(w, 0.0);
        double opaque = 0; for (String w : inconclusive) opaque += got.getOrDefault(w, 0.0);
        r.pct = pct / SUPPLY * 100;
        r.untracedPct = opaque / SUPPLY * 100;
        // Counts the creator only if it gained tokens.
        r.insiders = insiderSet.size() + (creator != null && got.containsKey(creator) ? 1 : 0);
        r.why = String.join(",", insiders);
        return r;
    }

    /** The token-balance moves of one launch transaction — the shape measure() speaks. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static LTx parse(JSONObject tr, String mint, String curve) throws JSONException {
        LTx tx = new LTx();
        tx.payer = payerOf(tr);
        JSONObject meta = tr.optJSONObject("meta");
        // Maps each owner to post minus pre balance for this mint, so an unchanged holding nets to
        // zero and is dropped below.
        Map dm = new LinkedHashMap<String, double[]>();
        if (meta != null) {
            JSONArray pre = meta.optJSONArray("preTokenBalances"), post = meta.optJSONArray("postTokenBalances");
            if (pre != null) for (int i = 0; i < pre.length(); i++) {
                JSONObject b = pre.getJSONObject(i);
                if (mint.equals(b.optString("mint")))
                    ((Map<String, Double>) dm).merge(b.optString("owner"),
                        -Double.parseDouble(b.getJSONObject("uiTokenAmount").getString("amount")), Double::sum);
            }
            if (post != null) for (int i = 0; i < post.length(); i++) {
                JSONObject b = post.getJSONObject(i);
                if (mint.equals(b.optString("mint")))
                    ((Map<String, Double>) dm).merge(b.optString("owner"),
                        Double.parseDouble(b.getJSONObject("uiTokenAmount").getString("amount")), Double::sum);
            }
            JSONArray logs = meta.optJSONArray("logMessages");
            if (logs != null) for (int i = 0; i < logs.length(); i++)
                if (logs.optString(i).matches("^Program log: Instruction: Create(V2)?$")) tx.create = true;
        }
        for (Map.Entry<String, Double> e : ((Map<String, Double>) dm).entrySet())
            if (!e.getKey().equals(curve) && e.getValue() != 0)
                tx.moves.add(new Object[] { e.getKey(), e.getValue() / 1e6 });
        return tx;
    }

    public static String payerOf(JSONObject tr) throws JSONException {
        // Account key 0 is taken as the payer; jsonParsed output gives objects with a pubkey,
        // other encodings give plain strings.
        Object k0 = tr.getJSONObject("transaction").getJSONObject("message").getJSONArray("accountKeys").get(0);
        return k0 instanceof JSONObject ? ((JSONObject) k0).getString("pubkey") : String.valueOf(k0);
    }

    // ---- the read: bonding curve -> launch window -> first funder per insider -> measure ----

    public static Result read(String mint, long deadline) throws Exception {
        String curve = curveOf(mint);
        // 1. full launch history, newest-first, oldest page found by walking back
        List<JSONObject> hist = new ArrayList<>();
        String before = null;
        for (int p = 0; p < PAGES; p++) {
            JSONObject cfg = new JSONObject().put("limit", 1000);
            if (before != null) cfg.put("before", before);
            JSONArray page = (JSONArray) rpc("getSignaturesForAddress", new JSONArray().put(curve).put(cfg), deadline);
            // An empty first page means the nodes returned no history for the curve at all.
            if (page.length() == 0 && hist.isEmpty()) throw new Exception("no launch history from the nodes");
            for (int i = 0; i < page.length(); i++) hist.add(page.getJSONObject(i));
            // A short page means the oldest signature has been reached.
            if (page.length() < 1000) break;
            before = page.getJSONObject(page.length() - 1).getString("signature");
            // A full sixth page means the launch lies beyond 6000 signatures, so the check gives
            // up rather than guess a window.
            if (p == PAGES - 1) { Result r = new Result(); r.why = "too much trading to page back to the launch"; return r; }
        }
        // Only successful transactions are kept, so failed attempts neither set t0 nor fill the
        // window.
        hist.removeIf(s -> !s.isNull("err"));
        hist.sort(Insiders::compareSlots);
        if (hist.isEmpty()) { Result r = new Result(); r.why = "no launch found"; return r; }
        long t0 = hist.get(0).optLong("slot");

        // 2. the launch window — prefer the creation-slot, top up by landing order
        List<String> launch = new ArrayList<>();
        for (int i = 0; i < hist.size(); i++)
            if (hist.get(i).optLong("slot") == t0 || i < FILL) {
                launch.add(hist.get(i).getString("signature"));
                if (launch.size() >= CAP) break;
            }

        // 3. each launch minter's token moves
        List<LTx> txs = new ArrayList<>();
        for (String sig : launch) {
            LTx t = parse((JSONObject) rpc("getTransaction", new JSONArray().put(sig).put(txOpts()), deadline), mint, curve);
            t.sig = sig; txs.add(t);
        }
        Map<String, String> firstSig = new HashMap<>();
        // For each address, the first launch transaction in which it gained tokens; it bounds that
        // wallet's trace to earlier history.
        for (LTx t : txs) for (Object[] mv : t.moves)
            if ((Double) mv[1] > 0 && !firstSig.containsKey((String) mv[0])) firstSig.put((String) mv[0], t.sig);

        // 4. trace the funder of each big launch buyer
        Map<String, String> linkOf = new HashMap<>();
        // With an empty link map every big buyer is listed and none linked; only the why list is
        // used here.
        String probe = measure(txs, linkOf).why;
        int left = TRACE;
        for (String w : probe.isEmpty() ? new String[0] : probe.split(",")) {
            // The counter drops before each wallet, so the busy-history branch also uses up a
            // trace.
            if (left-- <= 0) break;
            try {
                JSONObject cfg = new JSONObject().put("limit", 100).put("before", firstSig.get(w));
                JSONArray mine = (JSONArray) rpc("getSignaturesForAddress", new JSONArray().put(w).put(cfg), deadline);
                // A hundred or more earlier signatures is treated as a long-lived wallet; the
                // empty link marks it traced and unlinked.
                if (mine.length() >= 100) { linkOf.put(w, ""); continue; }   // too much history — no link
                // The payer of the wallet's oldest earlier transaction is taken as its funder.
                String s = mine.length() > 0 ? mine.getJSONObject(mine.length() - 1).getString("signature") : firstSig.get(w);
                JSONObject tm = (JSONObject) rpc("getTransaction", new JSONArray().put(s).put(txOpts()), deadline);
                String funder = payerOf(tm);
                linkOf.put(w, funder.equals(w) ? "" : funder);
            } catch (Exception e) { /* left untraced */ }
        }

        Result r = measure(txs, linkOf);
        r.why = null;
        // Fails when the untraced share could push the score across a threshold it has not
        // reached. Example: pct 30 with untracedPct 15 reaches 45 and fails; pct 50 with
        // untracedPct 10 reaches 60 and passes.
        if (r.pct < FAIL && (r.pct < WARN && r.untracedPct + r.pct >= WARN || r.pct + r.untracedPct >= FAIL)) { r.ok = false; r.why = "some big launch buyers couldn't be traced"; }
        return r;
    }

    /** Orders signatures by slot, oldest first. */
    static int compareSlots(JSONObject a, JSONObject b) {
        return Long.compare(a.optLong("slot"), b.optLong("slot"));
    }

    /** One JSON-RPC call: tries the hosts in turn and returns the first clean result that
     *  arrives before the deadline. */
    public static Object rpc(String method, JSONArray params, long deadline) throws Exception {
        for (int a = 0; a < TRIES; a++) {
            // The deadline is checked only before each attempt, so a call already running can
            // finish past it.
            if (System.currentTimeMillis() > deadline) throw new Exception("the launch took too long to read");
            // With four tries over three hosts, the first host is tried twice.
            String url = HOSTS[a % HOSTS.length];
            try {
                String body = new JSONObject().put("jsonrpc", "2.0").put("id", 1)
                    .put("method", method).put("params", params).toString();
                Request.Builder req = new Request.Builder();
                req.url(url);
                req.method("POST", RequestBody.create(body, MediaType.get("application/json")));
                if (url.equals("https://rpc-gateway.example/rpc")) req.header("Origin", "https://rpc-gateway.example");
                try (Response res = HTTP.newCall(req.build()).execute()) {
                    // Rate-limit and server errors wait 250, 500, then 750 ms before the next
                    // attempt.
                    if (res.code() == 429 || res.code() >= 500) { Thread.sleep(250L * (a + 1)); continue; }
                    JSONObject j = new JSONObject(res.body().string());
                    // An RPC error object or a null result moves on to the next attempt without
                    // delay.
                    if (j.has("error")) continue;
                    if (j.has("result") && !j.isNull("result")) return j.get("result");
                }
            } catch (Exception e) { /* retry on the next host */ }
        }
        throw new Exception("the nodes would not answer " + method);
    }

    public static JSONObject txOpts() throws JSONException {
        // jsonParsed gives the object-form account keys that payerOf reads.
        return new JSONObject().put("encoding", "jsonParsed").put("maxSupportedTransactionVersion", 1);
    }

    /** A pump.fun bonding-curve PDA: seeds "bonding-curve" + mint under the program, scanning
     *  bumps from 255 down. */
    public static String curveOf(String mint) throws Exception {
        byte[] prog = Tx.b58(PUMP), m = Tx.b58(mint);
        // Bumps are tried from 255 down and the first off-curve hash is returned, so the result is
        // unique for a given mint.
        for (int bump = 255; bump >= 0; bump--) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update("bonding-curve".getBytes("UTF-8"));
            // Hash input order is seed, mint, bump, program id, then the marker string; changing
            // it gives a different address.
            md.update(m); md.update(new byte[] { (byte) bump }); md.update(prog);
            md.update("ProgramDerivedAddress".getBytes("UTF-8"));
            byte[] h = md.digest();
            if (!Tx.onCurve(h)) return Live.Base58.encode(h);  // an off-curve hash is a valid PDA
        }
        throw new Exception("no curve address");
    }
}
