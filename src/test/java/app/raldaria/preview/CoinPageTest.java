/*
 * Robolectric tests that drive the coin page and the features it opens, with every network source
 * answered by canned JSON on a per-test mock server. Each UI test registers routes on `net`,
 * builds a `Coin` with its own seeded address, opens `MainActivity`, opens the page (optionally on
 * one tab) and polls with `TestNet.until` until the expected text renders. The rule-level tests
 * skip the UI and call `Rug.fast`, `Insiders.measure`, `Creators.verdict` and `Tracked.add`
 * directly. Static state outlives a test, so it is reset on both sides: `Rug`'s scan queues before
 * each test, and `Book.realistic`, the wallet sign-in and the server after it.
 */
package app.raldaria.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Function;
import java.util.function.Predicate;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11-22: the coin page and what hangs off it (chart, safety, holders, insiders, creator, chat, theses, compare, X-ray, tracked). */
@RunWith(RobolectricTestRunner.class)
public class CoinPageTest {
    /**
     * Holds this test's canned routes. It is created fresh in `up` and closed in `down`, so no
     * route leaks into the next test.
     */
    private TestNet net;

    @Before public void up() throws Exception {
        net = new TestNet();
        // Rug's scan queue is static: a step posted in an earlier test died with that test's looper.
        Rug.stopPumping(); Rug.queue().clear(); Rug.queued().clear(); Rug.waiting().clear();
    }
    /**
     * `Book.realistic` goes back to true because the quick-sell test turns it off.
     * `Wallet.signOut` undoes the static wallet fields that the your-coin test sets by reflection.
     */
    @After public void down() throws Exception { Book.realistic = true; Wallet.signOut(); net.close(); }

    /** A valid Solana address made of 32 bytes of seed (each test uses its own, so no cache is shared). */
    static String addr(int seed) {
        byte[] b = new byte[32];
        java.util.Arrays.fill(b, (byte) seed);
        // The other 31 bytes hold the seed, so different seeds give different encoded addresses; a
        // seed above 255 wraps when cast to a byte.
        b[0] = 7;
        return Live.Base58.encode(b);
    }

    /**
     * Only identity fields are set and every figure keeps its default, which is what gives the
     * bare "NEW" coin in `quickSafetyReadRules` its "partial" verdict.
     */
    static Coin coin(String symbol, String mint, String pool) {
        Coin c = new Coin();
        c.symbol = symbol; c.name = symbol + " coin"; c.mint = mint; c.pool = pool; c.image = "";
        return c;
    }

    /** Jupiter chart bars, n of them, 15 minutes apart and ending now. */
    static String candles(int n) {
        StringBuilder b = new StringBuilder("{\"candles\":[");
        // Takes the current time in seconds, floors it to a 15-minute (900 s) slot and steps back
        // n slots. With n = 3 and floor F the bars fall at F-1800, F-900 and F, so the last bar
        // sits in the current slot.
        long t = System.currentTimeMillis() / 900_000 * 900 - 900L * n;
        // Each bar's close is the text "1." followed by its index, so three bars close at 1.0, 1.1
        // and 1.2. The chart test checks that last value.
        for (int i = 0; i < n; i++) b.append(i == 0 ? "" : ",").append("{\"time\":").append(t + 900L * (i + 1))
                .append(",\"open\":1,\"high\":2,\"low\":0.5,\"close\":1.").append(i).append(",\"volume\":10}");
        return b.append("]}").toString();
    }

    /** JSON-RPC on host: answer(method, params) gives the result JSON, or null for an error reply. */
    private void rpc(String host, java.util.function.BiFunction<String, JSONArray, String> answer) {
        // Routes are keyed by "/" plus the host, the same shape as the path keys given to
        // `net.on`. The body is read from a clone of the request buffer, which leaves the original
        // unread.
        net.routes.put("/" + host, r -> {
            try {
                JSONObject q = new JSONObject(r.getBody().clone().readUtf8());
                // `params` may be absent, leaving `p` null. Any exception in `answer`, or a body
                // that isn't JSON, falls to the catch and gives an HTTP 500.
                String res = answer.apply(q.getString("method"), q.optJSONArray("params"));
                return new MockResponse().setBody(res == null ? "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-32000,\"message\":\"x\"}}"
                        : "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":" + res + "}");
            } catch (Exception e) { return new MockResponse().setResponseCode(500); }
        });
    }

    private static View find(View v, Predicate<View> p) {
        // Anything that isn't VISIBLE (the root or any subtree) is never matched. So `find`
        // returning null also covers a view that is hidden, not only one that was removed.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        // Depth-first and in child order; the first match wins, so with duplicate labels the
        // earliest one in the tree is returned.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    private static View text(MainActivity a, String t) {
        // Matches the whole text exactly, unlike `shows`, which looks for a part. That is why
        // labels such as "$500K" or "⚡ Sell 100%" are looked up with `text`.
        return find(a.getWindow().getDecorView(), v -> v instanceof TextView && t.equals(((TextView) v).getText().toString()));
    }

    private static boolean shows(MainActivity a, String part) { return TestNet.shows(a.getWindow().getDecorView(), part); }

    /** Opens the coin's page and, when tab is given, that section's tab. */
    private static MainActivity.SheetHolder page(MainActivity a, Coin c, String tab) {
        a.openCoin(c);
        MainActivity.SheetHolder h = a.pageOf(c);
        if (tab != null) {
            // The tab strip fills after the page opens, so the test waits for it. A tag with no
            // visible tab makes `find` return null and the click throw.
            TestNet.until(() -> h.tabs.getChildCount() > 0);
            find(h.tabs, v -> tab.equals(v.getTag())).performClick();
        }
        return h;
    }

    // ---- the coin page and its live chart ------------------------------------------------

    @Test public void coinPageShowsItsTopAndJupiterChart() {
        Coin c = coin("CHRT", addr(11), "PoolChart11");
        // Only the Jupiter chart route exists, so the wait below also proves that source was the
        // one used.
        net.on("/datapi.jup.ag/v2/charts/" + c.mint, candles(3));
        MainActivity a = TestNet.open();
        MainActivity.SheetHolder h = page(a, c, null);
        // `v` is filled with the bars' closes in order, so `v[2]` is the third close, 1.2.
        TestNet.until(() -> h.chart.v.length == 3 && shows(a, "Jupiter"));
        assertTrue(TestNet.shows(h.page, "CHRT"));
        assertTrue(TestNet.shows(h.page, "3 bars"));
        assertEquals(1.2, h.chart.v[2], 1e-9);
        assertEquals("$0.0000797", h.chart.fmt.f(0.0000797)); // the axis and the crosshair read small prices
        assertTrue(a.getSharedPreferences("app", Context.MODE_PRIVATE).getString("recent", "").contains(c.pool)); // recently viewed
    }

    @Test public void chartFallsBackToGeckoTerminalWhenJupiterHasNoBars() {
        Coin c = coin("GKO", addr(12), "PoolGecko12");
        // An empty `candles` array makes the page fall back to GeckoTerminal's minute OHLCV for
        // the pool.
        net.on("/datapi.jup.ag/v2/charts/" + c.mint, "{\"candles\":[]}");
        long s = System.currentTimeMillis() / 1000 / 900 * 900;
        // Rows are [time, open, high, low, close, volume] with the newer row first (s, then
        // s-900). The chart reverses them, so `v` reads 2 then 3.
        net.on("/api.geckoterminal.com/api/v2/networks/solana/pools/" + c.pool + "/ohlcv/minute",
                "{\"data\":{\"attributes\":{\"ohlcv_list\":[[" + s + ",1,1,1,3,5],[" + (s - 900) + ",1,1,1,2,5]]}}}");
        MainActivity a = TestNet.open();
        MainActivity.SheetHolder h = page(a, c, null);
        TestNet.until(() -> shows(a, "GeckoTerminal"));
        assertEquals(2, h.chart.v.length);
        assertEquals(3, h.chart.v[1], 1e-9); // newest last
    }

    @Test public void sectionsSayWhenNothingAnswers() {
        // No route is registered for this coin, so every source fails and each section must show
        // its own failure text.
        Coin c = coin("DARK", addr(33), "PoolDark");
        MainActivity a = TestNet.open();
        MainActivity.SheetHolder h = page(a, c, null);
        TestNet.until(() -> TestNet.shows(h.holder, "Neither holder source answered")
                && TestNet.shows(h.holder, "The top wallets couldn't be read right now."));
        TestNet.until(() -> TestNet.shows(h.page, "No chart for this coin right now."));
        String[][] tabs = {{"creator", "Jupiter didn't answer"}, {"chat", "Couldn't load the room right now."},
                {"why", "Couldn't read them right now."}};
        // Each tab is clicked and waited on in turn, checking that the shared `holder` area shows
        // that tab's failure message.
        for (String[] t : tabs) {
            find(h.tabs, v -> t[0].equals(v.getTag())).performClick();
            TestNet.until(() -> TestNet.shows(h.holder, t[1]));
        }
    }

    // ---- chart options -------------------------------------------------------------------

    @Test public void rangeAndIndicatorsAreKeptAndRedrawTheChart() {
        Coin c = coin("OPT", addr(13), "PoolOpt13");
        net.on("/datapi.jup.ag/v2/charts/" + c.mint, candles(4));
        MainActivity a = TestNet.open();
        MainActivity.SheetHolder h = page(a, c, null);
        TestNet.until(() -> h.chart.v.length == 4);
        text(a, "1H").performClick();
        // Choosing 1H has to trigger a new chart request with the 1_HOUR interval and store the
        // range as "1h".
        TestNet.until(() -> !net.requests("/datapi.jup.ag/v2/charts/" + c.mint + "?interval=1_HOUR").isEmpty());
        assertEquals("1h", a.getSharedPreferences("app", Context.MODE_PRIVATE).getString("chartRange", ""));
        text(a, "Draw").performClick();
        assertTrue(h.chart.tvTouch); // only in touch mode does a tap place the armed tool's shape
        // Log and percent scale rule each other out.
        find(a.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Indicators")).performClick();
        View log = find(a.getWindow().getDecorView(), v -> "log".equals(v.getTag()));
        View pct = find(a.getWindow().getDecorView(), v -> "pct".equals(v.getTag()));
        // Log is switched on and then percent is chosen. Percent wins: the scale ends as 2, the
        // log toggle (child 1 of its row) is off, and 2 is saved as "chartScale".
        log.performClick();
        pct.performClick();
        assertEquals(2, h.chart.scale);
        assertFalse(((Look.Toggle) ((ViewGroup) log).getChildAt(1)).on);
        assertEquals(2, a.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("chartScale", 0));
        assertTrue(shows(a, "Indicators \u00b7 2")); // volume (on by default) and the scale
    }

    // ---- the safety scan -----------------------------------------------------------------

    @Test public void safetyLineTakesTheDeepVerdict() {
        Coin c = coin("RUGX", addr(14), "PoolRug14");
        // Two hours old with $50K liquidity, $1M cap and $20K volume, so the flags below come from
        // the deep scan's audit and quote, not from these figures.
        c.liquidity = 50_000; c.mcap = 1e6; c.volume = 20_000; c.createdAt = System.currentTimeMillis() - 7_200_000;
        net.on("/datapi.jup.ag/v1/assets/search?query=" + c.mint, "[{\"id\":\"" + c.mint + "\",\"audit\":"
                + "{\"mintAuthorityDisabled\":false,\"freezeAuthorityDisabled\":true,\"topHoldersPercentage\":47.86}}]");
        net.on("/lite-api.jup.ag/swap/v1/quote?inputMint=" + c.mint, "{\"outAmount\":\"5\",\"priceImpactPct\":\"0.45\"}");
        MainActivity a = TestNet.open();
        MainActivity.SheetHolder h = page(a, c, null);
        // Before the deep scan answers, the line holds the fast verdict, which may be either of
        // these two texts.
        assertTrue(TestNet.shows(h.safety, "Everything checkable is clean") || TestNet.shows(h.safety, "could not be checked"));
        TestNet.until(() -> TestNet.shows(h.safety, "3 reasons to walk away"));
        // `Rug.peek` returns the verdict stored for the coin after the deep scan. Flags keep the
        // order mint, holders, exit.
        Rug.Verdict v = Rug.peek(c);
        assertEquals("Mint still open", v.flags.get(0).label);
        // 47.86 is shown as 47.8%, cut to one decimal rather than rounded up to 47.9.
        assertEquals("Top 10 hold 47.8%", v.flags.get(1).label);
        // The quote's `priceImpactPct` of "0.45" is a fraction, read as 45%.
        assertEquals("Selling costs 45%", v.flags.get(2).label);
        assertEquals(java.util.List.of("LP burn"), v.unknown);
    }

    @Test public void deepScanReadsToken2022TrapsAndAMissingRoute() {
        Coin c = coin("T22", addr(15), "PoolT22");
        c.liquidity = 50_000; c.mcap = 1e6;
        net.on("/datapi.jup.ag/v1/assets/search?query=" + c.mint, "[{\"id\":\"" + c.mint + "\",\"tokenProgram\":"
                + "\"TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb\",\"audit\":{\"mintAuthorityDisabled\":true,"
                + "\"freezeAuthorityDisabled\":true,\"topHoldersPercentage\":10}}]");
        // A 400 from the quote with no route is what produces the "No way out" flag.
        net.on("/lite-api.jup.ag/swap/v1/quote?inputMint=" + c.mint, 400, "{\"error\":\"Could not find any route\"}");
        // 166 bytes of mint data, then a 4-byte extension header (type at 166, length at 168),
        // then the 64 bytes that length announces: 234 bytes in all.
        byte[] acct = new byte[166 + 4 + 64];
        acct[165] = 1;                  // a mint
        acct[166] = 14; acct[168] = 64; // transfer hook, 64 bytes
        String data = android.util.Base64.encodeToString(acct, android.util.Base64.NO_WRAP);
        rpc("wallet-site.example/rpc", (m, p) -> "getAccountInfo".equals(m)
                ? "{\"value\":{\"data\":[\"" + data + "\",\"base64\"]}}" : null);
        Rug.Verdict[] got = new Rug.Verdict[1];
        TestNet.open();
        // The deep scan is called directly, and its callback stores the verdict for the wait
        // below.
        Rug.deep(c, v -> got[0] = v);
        TestNet.until(() -> got[0] != null);
        assertEquals("danger", got[0].level);
        assertEquals("Token-2022 trap: Transfer hook", got[0].flags.get(0).label);
        assertEquals("No way out", got[0].flags.get(1).label);
        assertEquals("2 reasons to walk away", Rug.headline(got[0]));
    }

    @Test public void quickSafetyReadRules() {
        long hourAgo = System.currentTimeMillis() - 3_600_000;
        Coin oneWay = coin("GOOD", "m1", "p1");
        // 35 buys against 5 sells is one-sided enough for a single warn flag, and one flag reads
        // "One real problem".
        oneWay.buys = 35; oneWay.sells = 5; oneWay.liquidity = 10_000; oneWay.mcap = 1e6; oneWay.volume = 20_000; oneWay.createdAt = hourAgo;
        Rug.Verdict v = Rug.fast(oneWay);
        assertEquals("warn", v.level);
        assertEquals("Almost no sells", v.flags.get(0).label);
        assertEquals("One real problem", Rug.headline(v));

        Coin thin = coin("THIN", "m2", "p2");
        thin.liquidity = 2_000; thin.mcap = 1e6; thin.volume = 100_000; thin.createdAt = hourAgo;
        assertEquals("watch", Rug.fast(thin).level); // thin pool and churn: two notes

        // The symbol mixes a Cyrillic letter with Latin ones while the name is plain Latin, which
        // trips the look-alike check.
        Coin fake = coin("\u0420EPE", "m3", "p3"); // Cyrillic R among Latin letters
        fake.name = "PEPE"; fake.liquidity = 10_000; fake.mcap = 1e6; fake.createdAt = hourAgo;
        assertEquals("Look-alike letters", Rug.fast(fake).flags.get(0).label);
        // A zero-width space inside the name lifts the same coin to "danger".
        fake.name = "PE\u200BPE";
        assertEquals("danger", Rug.fast(fake).level);

        // With no age, liquidity or audit known, the fast read cannot judge, so it reports
        // "partial" and lists what it couldn't check.
        Rug.Verdict none = Rug.fast(coin("NEW", "m4", "p4"));
        assertEquals("partial", none.level);
        assertTrue(none.unknown.containsAll(java.util.List.of("age", "liquidity", "mint authority")));
    }

    // ---- holders ---------------------------------------------------------------------------

    @Test public void holdersCardShowsCountAndTopWallets() {
        Coin c = coin("HOLD", addr(16), "PoolHold16");
        String owner = addr(17);
        // GeckoTerminal gives the holder count 12345, shown with grouping as "12,345".
        net.on("/api.geckoterminal.com/api/v2/networks/solana/tokens/" + c.mint + "/info", "{\"data\":{\"attributes\":{\"holders\":"
                + "{\"count\":12345,\"distribution_percentage\":{\"top_10\":\"45.5\",\"11_20\":\"20\",\"21_40\":\"15\",\"rest\":\"19.5\"}}}}}");
        net.on("/lite-api.jup.ag/tokens/v2/search?query=" + c.mint, "[]");
        rpc("wallet-site.example/rpc", (m, p) -> {
            switch (m) {
                case "getTokenSupply": return "{\"value\":{\"uiAmount\":1000000000}}";
                // A largest account of 50M against a 1B supply gives the "5.00%" share. The row
                // shows the owner found through `getMultipleAccounts`, not this token-account
                // address.
                case "getTokenLargestAccounts": return "{\"value\":[{\"address\":\"" + addr(18) + "\",\"uiAmount\":50000000}]}";
                case "getMultipleAccounts": return "{\"value\":[{\"data\":{\"parsed\":{\"info\":{\"owner\":\"" + owner + "\"}}}}]}";
                default: return null;
            }
        });
        MainActivity a = TestNet.open();
        MainActivity.SheetHolder h = page(a, c, null);
        TestNet.until(() -> TestNet.shows(h.holder, "12,345 holders") && TestNet.shows(h.holder, "5.00%"));
        assertTrue(TestNet.shows(h.holder, Xray.shortAddr(owner)));
        // A top wallet: Track keeps it in the tracked wallets, a tap looks inside it with the X-ray.
        View track = find(h.holder, v -> v instanceof TextView && "Track".equals(((TextView) v).getText().toString()));
        // Tracking is saved right away and the button text flips to "Tracking".
        track.performClick();
        assertTrue(Tracked.has(a, owner));
        assertEquals("Tracking", ((TextView) track).getText().toString());
        ((View) track.getParent()).performClick();
        TestNet.until(() -> shows(a, "Wallet X-ray") && shows(a, "last moved"));
    }

    // ---- launch insiders -------------------------------------------------------------------

    @Test public void insidersLineSumsCreatorAndLinkedBuyers() throws Exception {
        Coin c = coin("INS", "9BB6NFEcjBCtnNLFko2FqVQBq8HHM13kCyYcdQbgpump", "PoolIns15");
        // The insider check reads the bonding-curve address derived from the mint by
        // `Insiders.curveOf`, which is why this test uses a real pump-style mint.
        String curve = Insiders.curveOf(c.mint), creator = addr(19), buyer = addr(20);
        // Builds a transaction whose first account key is the wallet w[0]. When w[1] is set, that
        // wallet receives that raw token amount; when w[2] is set, the logs include a Create
        // instruction.
        Function<String[], String> tx = w -> "{\"transaction\":{\"message\":{\"accountKeys\":[{\"pubkey\":\"" + w[0] + "\"}]}},"
                + "\"meta\":{\"preTokenBalances\":[],\"postTokenBalances\":[" + (w[1] == null ? "" : "{\"mint\":\"" + c.mint
                + "\",\"owner\":\"" + w[0] + "\",\"uiTokenAmount\":{\"amount\":\"" + w[1] + "\"}}") + "],"
                + "\"logMessages\":[\"" + (w[2] == null ? "" : "Program log: Instruction: Create") + "\"]}}";
        rpc("rpc-gateway.example/rpc", (m, p) -> {
            String first = p.optString(0);
            // The curve lists sigB (slot 101) before sigA (slot 100), newest first. The buyer's
            // own history has one transaction, sigF, and any other address has none.
            if ("getSignaturesForAddress".equals(m)) return curve.equals(first)
                    ? "[{\"signature\":\"sigB\",\"slot\":101,\"err\":null},{\"signature\":\"sigA\",\"slot\":100,\"err\":null}]"
                    : buyer.equals(first) ? "[{\"signature\":\"sigF\",\"slot\":50}]" : "[]";
            // sigA is the creator's create plus a buy of 3e14 raw units, and sigB is the buyer's
            // 1e14. Together they give the 40% line, with the buyer tied to the creator through
            // sigF.
            if ("getTransaction".equals(m)) return "sigA".equals(first) ? tx.apply(new String[]{creator, "300000000000000", "c"})
                    : "sigB".equals(first) ? tx.apply(new String[]{buyer, "100000000000000", null})
                    : tx.apply(new String[]{creator, null, null}); // the buyer's funder is the creator
            return null;
        });
        MainActivity a = TestNet.open();
        page(a, c, null);
        TestNet.until(() -> shows(a, "bought 40% of the coin at launch"));
        assertTrue(shows(a, "The creator and 1 wallet tied to them"));
    }

    @Test public void insiderShareRules() {
        // Creator 30M, A 20M funded by the creator, B 10M untraced, C 8M funded by an outsider.
        Insiders.LTx t = new Insiders.LTx();
        // The create transaction is paid by "creator", so that wallet is taken as the creator.
        t.payer = "creator"; t.create = true;
        t.moves.add(new Object[]{"creator", 30e6});
        t.moves.add(new Object[]{"A", 20e6});
        t.moves.add(new Object[]{"B", 10e6});
        t.moves.add(new Object[]{"C", 8e6});
        t.moves.add(new Object[]{"pool", 2.069e8}); // the graduation transfer is not a buy
        java.util.Map<String, String> link = new java.util.HashMap<>();
        link.put("A", "creator");
        link.put("C", "outsider");
        // The creator's 30M plus A's 20M (funded by the creator) is 50M, which is 5%. B's 10M is
        // 1% untraced. C is funded by an outsider and not counted, and the pool transfer is not a
        // buy, so the insiders are 2: the creator and A.
        Insiders.Result r = Insiders.measure(java.util.List.of(t), link);
        assertEquals("creator", r.creator);
        assertEquals(5, r.pct, 1e-9);
        assertEquals(1, r.untracedPct, 1e-9);
        assertEquals(2, r.insiders);
        // Not a pump mint: no check, the line goes.
        Insiders.Result[] na = new Insiders.Result[1];
        // The assertion runs straight after `check` returns, so for a non-pump mint the callback
        // has already been called by then.
        Insiders.check(coin("X", "So11111111111111111111111111111111111111112", "p"), x -> na[0] = x);
        assertTrue(na[0].na);
    }

    // ---- creator card ----------------------------------------------------------------------

    @Test public void creatorCardJudgesTheDevAndListsTheirCoins() {
        Coin c = coin("DEVC", addr(21), "PoolDev16");
        String dev = addr(22);
        // 25 mints with 1 migration is the record behind "Serial launcher".
        net.on("/lite-api.jup.ag/tokens/v2/search?query=" + c.mint, "[{\"id\":\"" + c.mint + "\",\"dev\":\"" + dev
                + "\",\"launchpad\":\"pump.fun\",\"audit\":{\"devMints\":25,\"devMigrations\":1}}]");
        // The creator's coin list has one coin by someone else. It must be filtered out by its
        // `creator` field, which is why NOTHIS must not appear.
        net.on("/frontend-api-v3.pump.fun/coins?creator=" + dev, "[{\"mint\":\"" + addr(23) + "\",\"symbol\":\"OLDONE\",\"creator\":\""
                + dev + "\",\"usd_market_cap\":5000,\"complete\":false,\"created_timestamp\":" + (System.currentTimeMillis() - 86_400_000L)
                + "},{\"mint\":\"x\",\"symbol\":\"NOTHIS\",\"creator\":\"someone\"}]");
        MainActivity a = TestNet.open();
        MainActivity.SheetHolder h = page(a, c, "creator");
        TestNet.until(() -> TestNet.shows(h.holder, "OLDONE"));
        assertTrue(TestNet.shows(h.holder, "Serial launcher"));
        assertFalse(TestNet.shows(h.holder, "NOTHIS"));
    }

    @Test public void yourCoinCardShowsOnceAndANullDevIsNoCreator() throws Exception {
        Coin c = coin("MINE", addr(36), "PoolMine16");
        String me = addr(37), found = "[{\"id\":\"" + c.mint + "\",\"dev\":\"" + me + "\"}]";
        net.on("/lite-api.jup.ag/tokens/v2/search?query=" + c.mint, found);
        net.on("/datapi.jup.ag/v1/assets/search?query=" + c.mint, found);
        MainActivity a = TestNet.open();
        // Sets `Wallet`'s static token, id and address by reflection so the signed-in wallet is
        // the coin's dev. `down` signs it out again.
        for (String[] f : new String[][]{{"token", "t"}, {"id", "w"}, {"address", me}}) {
            java.lang.reflect.Field w = Wallet.class.getDeclaredField(f[0]);
            w.setAccessible(true);
            w.set(null, f[1]);
        }
        MainActivity.SheetHolder h = page(a, c, null);
        TestNet.until(() -> TestNet.shows(h.safety, "Safety check") && TestNet.shows(h.holder, "Your coin"));
        // Both the token search and the asset search name this dev, yet the page must show "Your
        // coin" once.
        assertEquals(1, java.util.Collections.frequency(TestNet.texts(h.page), "Your coin"));
        LinearLayout body = a.column();
        // `dev` is a JSON null here; the card must treat it as no creator at all, not as the word
        // "null".
        Holders.paint(a, body, c, null, new JSONObject("{\"dev\":null,\"organicScore\":50}"));
        assertTrue(TestNet.shows(body, "Organic trading score 50"));
        assertFalse(TestNet.shows(body, "Creator")); // not "Creator null…null"
    }

    @Test public void creatorVerdictRules() {
        // `verdict(mints, migrations)` returns the label first and a detail line second.
        assertEquals("Serial launcher", Creators.verdict(25, 1)[0]);
        assertEquals("Strong record", Creators.verdict(5, 2)[0]);
        assertEquals("Mixed record", Creators.verdict(10, 1)[0]);
        assertEquals("First coin", Creators.verdict(1, 1)[0]);
        // 1 migration out of 200 mints is shown in the detail as 0.5%.
        assertTrue(((String) Creators.verdict(200, 1)[1]).contains("(0.5%)"));
    }

    // ---- chat ------------------------------------------------------------------------------

    @Test public void chatRoomShowsMessagesAndPinsTheses() {
        Coin c = coin("CHAT", addr(24), "PoolChat17");
        // Two messages, of which only m1 carries `is_thesis`. That one is pinned under
        // `Chat.THESES` by pool, so the list has exactly one entry.
        net.on("/db.example/rest/v1/rpc/room", "[{\"id\":\"m2\",\"user_id\":\"u2\",\"handle\":\"bob\",\"body\":\"gm all\","
                + "\"created_at\":\"2026-01-01T00:00:00Z\"},{\"id\":\"m1\",\"user_id\":\"u1\",\"handle\":\"alice\","
                + "\"body\":\"Dev burned the LP\",\"is_thesis\":true,\"created_at\":\"2026-01-01T00:00:00Z\"}]");
        MainActivity a = TestNet.open();
        MainActivity.SheetHolder h = page(a, c, "chat");
        TestNet.until(() -> TestNet.shows(h.holder, "Dev burned the LP"));
        assertTrue(TestNet.shows(h.holder, "gm all"));
        assertTrue(TestNet.shows(h.holder, "THESIS"));
        // No one is signed in here, so the room offers the sign-in prompt instead of a post box.
        assertTrue(TestNet.shows(h.holder, "Sign in on Account to post"));
        assertEquals(1, Chat.THESES.get(c.pool).size());
        assertEquals("Dev burned the LP", Chat.THESES.get(c.pool).get(0).text);
    }

    // ---- why people traded it --------------------------------------------------------------

    @Test public void thesesListNamesTheirTraders() {
        Coin c = coin("WHY", addr(25), "PoolWhy18");
        // u1 has a thesis and a closed trade. u2's thesis is only spaces and must be dropped, not
        // shown under a fallback "A trader" name.
        net.on("/db.example/rest/v1/trades?mint=eq." + c.mint, "[{\"user_id\":\"u1\",\"closed_at\":\"2026-01-01T00:00:00Z\","
                + "\"pnl_usd\":12.5,\"thesis\":\"Volume was climbing\"},{\"user_id\":\"u2\",\"thesis\":\"  \"}]");
        // The profiles route maps u1 to the handle shown as "@alice".
        net.on("/db.example/rest/v1/profiles", "[{\"id\":\"u1\",\"handle\":\"alice\"}]");
        MainActivity a = TestNet.open();
        MainActivity.SheetHolder h = page(a, c, "why");
        TestNet.until(() -> TestNet.shows(h.holder, "Volume was climbing"));
        assertTrue(TestNet.shows(h.holder, "@alice"));
        assertFalse(TestNet.shows(h.holder, "A trader")); // the blank thesis is skipped
    }

    // ---- compare ---------------------------------------------------------------------------

    @Test public void compareShowsBothCoinsSideBySide() {
        // Pool B's `h24` argument gives a 50% day change, which is the "+50" checked below. Only B
        // has a holders route, so the 1,234 and 45.678% come from B.
        String body = "{\"data\":[" + pool("PoolCmpA", "MintCmpA", "0.5") + "," + pool("PoolCmpB", "MintCmpB", "2") + "],"
                + "\"included\":[" + token("MintCmpA", "CMPA") + "," + token("MintCmpB", "CMPB") + "]}";
        net.on("/api.geckoterminal.com/api/v2/networks/solana/pools/multi/", body);
        net.on("/api.geckoterminal.com/api/v2/networks/solana/tokens/MintCmpB/info",
                "{\"data\":{\"attributes\":{\"holders\":{\"count\":1234,\"distribution_percentage\":{\"top_10\":\"45.678\"}}}}}");
        MainActivity a = TestNet.open();
        Compare.open(a, coin("CMPA", "MintCmpA", "PoolCmpA"), "PoolCmpB");
        TestNet.until(() -> shows(a, "CMPA vs CMPB") && shows(a, "1,234"));
        // 45.678 is rounded to one decimal as 45.7%.
        assertTrue(shows(a, "45.7%"));
        assertTrue(shows(a, "+50.00%") || shows(a, "+50%") || shows(a, "+50.0%"));
    }

    static String pool(String pool, String mint, String h24) {
        // The `h24` argument only chooses the change written: "2" gives 50 and any other value
        // gives -5.
        return "{\"id\":\"solana_" + pool + "\",\"attributes\":{\"address\":\"" + pool + "\",\"name\":\"X / SOL\",\"base_token_price_usd\":\"1\","
                + "\"price_change_percentage\":{\"h24\":\"" + (h24.equals("2") ? "50" : "-5") + "\"}},"
                + "\"relationships\":{\"base_token\":{\"data\":{\"id\":\"solana_" + mint + "\"}}}}";
    }

    static String token(String mint, String symbol) {
        return "{\"id\":\"solana_" + mint + "\",\"attributes\":{\"address\":\"" + mint + "\",\"symbol\":\"" + symbol + "\",\"name\":\"" + symbol + "\"}}";
    }

    // ---- quick actions ---------------------------------------------------------------------

    @Test public void moreSheetCopiesTheAddressAndSaves() {
        Coin c = coin("QUIK", addr(26), "PoolQuick20");
        MainActivity a = TestNet.open();
        // The more sheet acts on `a.moreCoin`, so it is set before the sheet is built. The sheet
        // is opened again before Save.
        a.moreCoin = c;
        MainActivity.moreSheetNow(a);
        text(a, "Copy the address").performClick();
        TestNet.until(() -> true);
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(c.mint, cb.getPrimaryClip().getItemAt(0).getText().toString());
        MainActivity.moreSheetNow(a);
        text(a, "Save").performClick();
        TestNet.until(() -> true);
        assertTrue(a.book.isSaved(c.pool));
    }

    @Test public void quickSellShowsWhileHeldAndSellsTheShare() {
        Coin c = coin("QSEL", addr(38), "PoolQSell20");
        c.price = 1;
        MainActivity a = TestNet.open();
        // Switched off so the buy and the sell go through exactly; `down` sets it back.
        Book.realistic = false; // no random drops
        // A null return means the buy went through.
        assertNull(a.book.buy(c, 100));
        page(a, c, null);
        TestNet.until(() -> text(a, "\u26A1 Sell 100%") != null);
        text(a, "\u26A1 Sell 100%").performClick();
        // After "Sell 100%" nothing of the pool is held, and the button is hidden.
        assertEquals(0, a.book.held(c.pool), 0);
        assertNull(text(a, "\u26A1 Sell 100%")); // nothing held: it goes
    }

    @Test public void coinOpenedFromItsAddressReadsItsFiguresAtOnce() {
        // 12,600 s is 3.5 hours, which the page shows as "3h", so the age is cut down rather than
        // rounded.
        String mint = addr(39), created = java.time.Instant.now().minusSeconds(12_600).toString();
        net.on("/api.geckoterminal.com/api/v2/networks/solana/tokens/multi/" + mint, "{\"data\":[{\"attributes\":{\"symbol\":\"ADDR\","
                + "\"price_usd\":\"0.0021\"},\"relationships\":{\"top_pools\":{\"data\":[{\"id\":\"solana_PoolAddr39\"}]}}}]}");
        // The pool's creation time is spliced in just before `reserve_in_usd` in the shared pools
        // fixture.
        net.on("/api.geckoterminal.com/api/v2/networks/solana/pools/multi/PoolAddr39", HomeTest.pools("ADDR", mint, "PoolAddr39")
                .replace("\"reserve_in_usd\"", "\"pool_created_at\":\"" + created + "\",\"reserve_in_usd\""));
        MainActivity a = TestNet.open();
        Feed.openMint(a, mint, "ADDR");               // price, market cap and pool only, as from Rug check
        TestNet.until(() -> text(a, "$500K") != null); // volume, long before the 30 s reread
        assertTrue(text(a, "$90K") != null);
        assertTrue(text(a, "3h") != null);             // the pool's age
    }

    // ---- wallet X-ray ----------------------------------------------------------------------

    @Test public void xrayPricesAWalletsHoldings() {
        String wallet = addr(27), mint = addr(28);
        // 2 SOL at $150 is $300 and 100 XRY at $0.5 is $50, for a $350 total over 2 holdings.
        net.on("/lite-api.jup.ag/ultra/v1/balances/" + wallet, "{\"SOL\":{\"uiAmount\":2},\"" + mint + "\":{\"uiAmount\":100}}");
        net.on("/api.geckoterminal.com/api/v2/networks/solana/tokens/multi/" + mint, "{\"data\":[{\"attributes\":{\"address\":\""
                + mint + "\",\"symbol\":\"XRY\",\"price_usd\":\"0.5\"}}]}");
        net.on("/lite-api.jup.ag/price/v3", "{\"So11111111111111111111111111111111111111112\":{\"usdPrice\":150}}");
        // An empty signature list gives "No transactions yet"; any other RPC method gets an error
        // reply.
        rpc("wallet-site.example/rpc", (m, p) -> "getSignaturesForAddress".equals(m) ? "[]" : null);
        MainActivity a = TestNet.open();
        Xray.open(a, wallet);
        TestNet.until(() -> shows(a, "$350.00"));
        assertTrue(shows(a, "XRY"));
        assertTrue(shows(a, "2 holdings"));
        assertTrue(shows(a, "No transactions yet"));
    }

    /**
     * With no Jupiter balances route, the holdings must come from RPC: lamports from `getBalance`
     * and token accounts from `getTokenAccountsByOwner`.
     */
    @Test public void xrayReadsTheChainWhenJupiterCannot() {
        String wallet = addr(34), mint = addr(35);
        String acct = "{\"account\":{\"data\":{\"parsed\":{\"info\":{\"mint\":\"" + mint + "\",\"tokenAmount\":{\"uiAmount\":%s}}}}}}";
        rpc("wallet-site.example/rpc", (m, p) -> {
            if ("getBalance".equals(m)) return "{\"value\":1000000000}";
            // Only the program `Xray.TOKEN` returns accounts. Both hold the same mint, 30 and 20,
            // so they count as one holding next to SOL.
            if ("getTokenAccountsByOwner".equals(m)) return Xray.TOKEN.equals(p.optJSONObject(1).optString("programId"))
                    ? "{\"value\":[" + String.format(acct, "30") + "," + String.format(acct, "20") + "]}" : "{\"value\":[]}";
            return "getSignaturesForAddress".equals(m) ? "[]" : null;
        });
        // Replacing the quoted "1" raises the fixture's price to $2.
        net.on("/api.geckoterminal.com/api/v2/networks/solana/tokens/multi/" + mint, "{\"data\":[" + priced(mint, "RPCX").replace("\"1\"", "\"2\"") + "]}");
        net.on("/lite-api.jup.ag/price/v3", "{\"So11111111111111111111111111111111111111112\":{\"usdPrice\":150}}");
        MainActivity a = TestNet.open();
        Xray.open(a, wallet);
        // 1e9 lamports is 1 SOL.
        TestNet.until(() -> shows(a, "$250.00")); // 1 SOL at 150 and 30 + 20 RPCX at 2
        assertTrue(shows(a, "2 holdings"));
    }

    // ---- tracked wallets -------------------------------------------------------------------

    @Test public void trackedWalletShowsWhatItBoughtAndSold() throws Exception {
        String wallet = addr(29), ma = addr(30), mb = addr(31), mc = addr(32);
        // Compared with the snapshot below, AAA grows from 100 to 103, BBB is gone and CCC is new.
        net.on("/lite-api.jup.ag/ultra/v1/balances/" + wallet, "{\"SOL\":{\"uiAmount\":0},\"" + ma + "\":{\"uiAmount\":103},\""
                + mc + "\":{\"uiAmount\":5}}");
        net.on("/api.geckoterminal.com/api/v2/networks/solana/tokens/multi/", "{\"data\":[" + priced(ma, "AAA") + ","
                + priced(mb, "BBB") + "," + priced(mc, "CCC") + "]}");
        MainActivity a = TestNet.open();
        JSONObject w = new JSONObject().put("addr", wallet).put("name", "Whale").put("at", System.currentTimeMillis() - 3_600_000)
                .put("snap", new JSONObject().put(ma, 100).put(mb, 50));
        // The tracked wallet is stored with a last check one hour old.
        a.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("tracked", new JSONArray().put(w).toString()).commit();
        Tracked.open(a); // the last check is over ten minutes old, so it checks again
        assertNull(Tracked.add(a, addr(33), "", null)); // added while the check runs, and kept by its save
        TestNet.until(() -> shows(a, "Bought into: CCC"));
        assertTrue(shows(a, "Added to: AAA"));
        assertTrue(shows(a, "Sold out of: BBB"));
        assertTrue(shows(a, "Whale"));
        assertTrue(Tracked.has(a, addr(33)));
    }

    /**
     * Each token is priced at "1"; the tests swap that text to set another price.
     */
    static String priced(String mint, String symbol) {
        return "{\"attributes\":{\"address\":\"" + mint + "\",\"symbol\":\"" + symbol + "\",\"price_usd\":\"1\"}}";
    }

    @Test public void trackRules() {
        MainActivity a = TestNet.open();
        assertEquals("That isn't a Solana address.", Tracked.add(a, "nope", "", null));
        // The name is trimmed, so " Big " is stored as "Big".
        assertNull(Tracked.add(a, addr(40), " Big ", null));
        assertEquals("You're already tracking that wallet.", Tracked.add(a, addr(40), "", null));
        // Eleven more wallets bring the list to twelve, and the thirteenth add is refused.
        for (int i = 41; i < 52; i++) assertNull(Tracked.add(a, addr(i), "", null));
        assertTrue(Tracked.add(a, addr(52), "", null).startsWith("You can track 12 wallets"));
        // The first wallet added sits at index 11, last of the twelve, so the list puts newer
        // wallets first.
        assertEquals("Big", Tracked.list(a).get(11).optString("name"));
        Tracked.remove(a, addr(40));
        assertFalse(Tracked.has(a, addr(40)));
    }
}
