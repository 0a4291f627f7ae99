/*
 * Drives the home area end to end under Robolectric, with TestNet serving canned feed answers.
 * Helpers build GeckoTerminal pools and bare Coins, and walk the view tree for shown text. Most
 * tests open MainActivity, wait with TestNet.until for the feed to paint, click views and assert
 * on shown text or on the requests made. Other tests call the rule holders directly with hand-made
 * coins: BoardMore, Filters, Heatmap.Map, the book and ComparatorDispatcher. The static Net cache
 * and the static sort fields are shared across tests, so the cache is cleared before and after
 * each test.
 */
package app.raldaria.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2-10: trenches, board card details and the moving strip, filters, heatmap, majors, search,
 *  saved coins and folders, recently viewed, the Pages hub; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Shared path prefix for GeckoTerminal's Solana network routes; routes are registered with it
     * and requests are counted under it.
     */
    private static final String GT = "/api.geckoterminal.com/api/v2/networks/solana/";
    private TestNet net;

    @Before public void up() throws Exception {
        net = new TestNet();
        // Clearing here as well as in down() means a test never sees an answer cached by one that
        // ran earlier.
        clearNetCache();
    }

    @After public void down() throws Exception {
        net.close();
        clearNetCache();
    }

    /** Net's short GET cache outlives a test (it is static); every test serves its own answers. */
    private static void clearNetCache() throws Exception {
        // The cache is private, so it is reached by reflection; get(null) works because the field
        // is static.
        java.lang.reflect.Field f = Net.class.getDeclaredField("CACHE");
        f.setAccessible(true);
        // Holds the map's own monitor while clearing, so the clear does not run partway through
        // another synchronized use of the map.
        synchronized (f.get(null)) { ((java.util.Map<?, ?>) f.get(null)).clear(); }
    }

    /** One GeckoTerminal pool: {data, included} parts of a JSON:API answer. */
    static String[] pool(String sym, String pool, String dex, double mc, double ch, double vol, int buys, int sells, int minsOld) {
        // Uses the same mint form as coin(), so a fetched pool and a hand-made Coin of the same
        // symbol share a mint.
        String mint = "Mint" + sym + "1111";
        String data = "{\"id\":\"solana_" + pool + "\",\"attributes\":{\"address\":\"" + pool + "\",\"name\":\"" + sym + " / SOL\","
                + "\"base_token_price_usd\":\"" + (mc / 1e9) + "\",\"market_cap_usd\":\"" + mc + "\",\"reserve_in_usd\":\"" + (mc / 5) + "\","
                + "\"price_change_percentage\":{\"h24\":\"" + ch + "\"},\"volume_usd\":{\"h24\":\"" + vol + "\"},"
                + "\"transactions\":{\"h24\":{\"buys\":" + buys + ",\"sells\":" + sells + "}},"
                + "\"pool_created_at\":\"" + Instant.now().minusSeconds(minsOld * 60L) + "\"},"
                + "\"relationships\":{\"base_token\":{\"data\":{\"id\":\"solana_" + mint + "\"}},\"dex\":{\"data\":{\"id\":\"" + dex + "\"}}}}";
        // The included token entry has an id matching the pool's base_token relationship; that
        // match is how Coin.parse finds the symbol.
        String inc = "{\"id\":\"solana_" + mint + "\",\"attributes\":{\"address\":\"" + mint + "\",\"symbol\":\"" + sym + "\",\"name\":\"" + sym + " coin\"}}";
        return new String[]{data, inc};
    }

    /**
     * Joins the pools' data parts and included parts into one answer, keeping the pools' order as
     * the board order.
     */
    static String feed(String[]... pools) {
        List<String> d = new ArrayList<>(), i = new ArrayList<>();
        for (String[] p : pools) { d.add(p[0]); i.add(p[1]); }
        return "{\"data\":[" + String.join(",", d) + "],\"included\":[" + String.join(",", i) + "]}";
    }

    private static Coin coin(String sym, String pool, String dex, double mc) {
        Coin c = new Coin();
        // Leaves price, liquidity, trades and createdAt at their defaults; tests set the ones they
        // need.
        c.symbol = sym; c.name = sym + " coin"; c.pool = pool; c.mint = "Mint" + sym + "1111"; c.dex = dex; c.mcap = mc;
        return c;
    }

    /** The first shown TextView under v whose text contains part; null when none. */
    private static TextView find(View v, String part) {
        // A hidden subtree counts as not shown, even when it holds matching text.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), part);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Depth-first; unlike find, it also descends into views that are not visible.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** Home with this trending board, its coins painted. */
    private MainActivity home(String board, String waitFor) {
        // The route must exist before open(), because the activity requests the trending board as
        // it starts.
        net.on(GT + "trending_pools", board);
        MainActivity a = TestNet.open();
        // waitFor should be a symbol on the board, so the test only goes on once the rows are
        // painted.
        TestNet.until(() -> TestNet.shows(a.root, waitFor));
        return a;
    }

    // ---- trenches ----------------------------------------------------------------------------

    @Test public void trenchesListNewLaunchesByStage() {
        // Three launches: BABY (pump-fun, 8K cap, 3 minutes old) for the new tab, WARM (pump-fun,
        // 50K) for heating, and GRAD on raydium, which counts as migrated.
        net.on(GT + "new_pools", feed(pool("BABY", "PoolBaby", "pump-fun", 8_000, 5, 900, 10, 5, 3),
                pool("WARM", "PoolWarm", "pump-fun", 50_000, 40, 9_000, 60, 30, 20),
                pool("GRAD", "PoolGrad", "raydium", 900_000, 12, 90_000, 300, 200, 600)));
        MainActivity a = TestNet.open();
        a.show("trenches");
        TestNet.until(() -> TestNet.shows(a.root, "BABY"));
        assertFalse(TestNet.shows(a.root, "WARM"));
        MainActivity.runTrenchesTabs(a, "heating");
        assertTrue(TestNet.shows(a.root, "WARM"));
        assertFalse(TestNet.shows(a.root, "BABY"));
        // Opening the trenches also asks for a second page of new pools.
        assertTrue(net.requests(GT + "new_pools?page=2").size() > 0);
    }

    @Test public void stageAndSortRules() {
        MainActivity a = TestNet.open();
        // One dollar below half of GRAD_MC still counts as new, and exactly half counts as
        // heating; "pumpfun" without the hyphen is treated as a pump dex too.
        Coin fresh = coin("A", "P1", "pump-fun", BoardMore.GRAD_MC / 2 - 1), hot = coin("B", "P2", "pumpfun", BoardMore.GRAD_MC / 2);
        Coin moved = coin("C", "P3", "pump-fun", 10_000), grad = coin("D", "P4", "raydium", Double.NaN);
        moved.moved = true;
        assertEquals("new", a.stageOf(fresh));
        assertEquals("heating", a.stageOf(hot));
        // A pump coin that has moved its pool belongs to no stage.
        assertNull(a.stageOf(moved));
        assertEquals("migrated", a.stageOf(grad));
        // Bigger first, an unknown figure last; "rank" keeps the board's order.
        List<Coin> l = new ArrayList<>(Arrays.asList(grad, fresh, hot));
        MainActivity.boardSort = "mc";
        // The sort reads the static boardSort. By cap: hot is 1 above fresh, and grad's NaN cap
        // sorts last.
        l.sort(new ComparatorDispatcher(25));
        assertEquals(Arrays.asList(hot, fresh, grad), l);
        MainActivity.boardSort = "rank";
        List<Coin> r = new ArrayList<>(Arrays.asList(grad, fresh, hot));
        r.sort(new ComparatorDispatcher(25));
        // Under "rank" the comparator must find every pair equal; List.sort is stable, so the
        // input order survives.
        assertEquals(Arrays.asList(grad, fresh, hot), r);
        fresh.buys = 9; hot.buys = 3; hot.sells = 20;
        // trenchSort is static too. By trades, hot has 3 + 20 = 23 and fresh has 9, so hot leads.
        MainActivity.trenchSort = "tx";
        l.sort(new ComparatorDispatcher(22));
        assertEquals(hot, l.get(0));
    }

    // ---- a board card's details and the "Moving right now" strip ------------------------------

    @Test public void boardCardFoldsOutDetailsAndMoversStrip() {
        // One pump-fun coin with a 23K cap, 10 minutes old, with 30 buys and 12 sells.
        MainActivity a = home(feed(pool("CURVY", "PoolCurvy", "pump-fun", 23_000, 25, 40_000, 30, 12, 10)), "CURVY");
        assertTrue(TestNet.shows(a.root, "Moving right now"));
        // The row's chevron (its last button) folds the details out.
        LinearLayout row = (LinearLayout) find(a.homeLists.get(0), "CURVY").getParent().getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        TestNet.until(() -> TestNet.shows(a.root, "to graduating"));
        // A 23K cap at 10 minutes old gives the same ~20m ETA that gradEta returns below.
        assertTrue(TestNet.shows(a.root, "33% to graduating  ·  ~20m"));
        // Trades are buys plus sells: 30 + 12 = 42.
        assertTrue(TestNet.shows(a.root, "42 trades  30 / 12"));
        assertTrue(TestNet.shows(a.root, "Vol $"));
    }

    @Test public void cleanKeepsTheBestTwinAndGradEtaNeedsAnHonestRate() {
        // All three share the name "Dog", and their symbols differ only in case and a trailing
        // space, so clean treats them as one coin.
        Coin a = coin("DOG", "P1", "raydium", 10_000), b = coin("Dog ", "P2", "raydium", 20_000), c = coin("dog", "P3", "raydium", 5_000);
        a.name = b.name = c.name = "Dog";
        Coin other = coin("CAT", "P4", "raydium", 1_000);
        a.buys = 5; b.buys = 5; c.buys = 50;
        List<Coin> out = BoardMore.clean(new ArrayList<>(Arrays.asList(a, other, b, c)));
        // c is kept because it has 50 buys against 5, even though b has the bigger cap; other
        // keeps its place ahead of it.
        assertEquals(Arrays.asList(other, c), out);
        // copies records how many twins were folded together, here 3.
        assertEquals(3, c.copies);
        Coin g = coin("G", "P5", "pump-fun", 23_000);
        g.createdAt = System.currentTimeMillis() - 30_000;          // too fresh
        // At 30 seconds old the coin is too young for an ETA, so none is given.
        assertNull(BoardMore.gradEta(g));
        g.createdAt = System.currentTimeMillis() - 600_000;
        assertEquals("20m", BoardMore.gradEta(g));
        g.mcap = BoardMore.GRAD_MC;                                 // already there
        // Once the cap reaches GRAD_MC, no ETA is given.
        assertNull(BoardMore.gradEta(g));
    }

    @Test public void moversStripTakesRisersOnlyBiggestFirst() {
        MainActivity a = TestNet.open();
        List<Coin> src = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            Coin c = coin("UP" + i, "PU" + i, "raydium", 1_000_000);
            // Ten risers with good liquidity and changes of 10% to 19%, so UP9 is the biggest.
            c.liquidity = 200_000; c.change = 10 + i;
            src.add(c);
        }
        Coin down = coin("DOWN", "PD", "raydium", 1_000_000);
        down.liquidity = 200_000; down.change = -50;
        Coin dry = coin("DRY", "PX", "raydium", 1_000_000);
        dry.liquidity = 100; dry.change = 500;                      // no pool: RUG RISK
        src.add(down); src.add(dry);
        // texts collects the shown strings of the strip that spot builds.
        List<String> t = TestNet.texts(BoardMore.spot(a, src));
        assertFalse(t.contains("DOWN"));
        assertFalse(t.contains("DRY"));
        assertTrue(t.indexOf("UP9") >= 0 && t.indexOf("UP9") < t.indexOf("UP8"));
        assertTrue(t.contains("UP2"));
        // At most eight fit, UP9 down to UP2, so UP1 and UP0 are left out.
        assertFalse(t.contains("UP1"));                             // eight at most
    }

    // ---- filters -----------------------------------------------------------------------------

    @Test public void filterPresetNarrowsTheBoardAndClearBringsItBack() {
        // BIGGY has a 2.1M cap and SMALLY a 50K cap; only SMALLY falls inside the preset's 10K to
        // 100K range.
        MainActivity a = home(feed(pool("BIGGY", "PoolBig", "raydium", 2_100_000, 10, 500_000, 300, 200, 600),
                pool("SMALLY", "PoolSmall", "raydium", 50_000, 10, 40_000, 60, 40, 600)), "SMALLY");
        a.filterLabel.performClick();
        find(a.root, "$10K\u2013$100K cap").performClick();
        LinearLayout list = a.homeLists.get(0);
        assertTrue(TestNet.shows(list, "SMALLY"));
        assertFalse(TestNet.shows(list, "BIGGY"));
        // The label counts active filters; this preset sets two of them.
        assertEquals("Filters · 2", a.filterLabel.getText().toString());
        // pop() closes the filter sheet so that the clear button can be reached.
        a.pop();
        a.filterClear.performClick();
        assertTrue(TestNet.shows(list, "BIGGY"));
        assertEquals("Filters", a.filterLabel.getText().toString());
    }

    @Test public void filterBoundsAreInclusiveUnknownFiguresPassStageAndOldZerosGo() {
        Context ctx = RuntimeEnvironment.getApplication();
        // An old install's 0 bounds are dropped once.
        ctx.getSharedPreferences("filters", Context.MODE_PRIVATE).edit().putFloat("mcMin", 0f).putFloat("liqMin", 5f).apply();
        // The 0 mcMin is dropped and liqMin 5 remains, so one filter is active.
        assertEquals(1, Filters.active(ctx));
        Filters.prefs(ctx).edit().putFloat("mcMin", 10_000f).putFloat("mcMax", 100_000f).remove("liqMin").putFloat("pressMin", 50.01f).apply();
        Coin c = coin("X", "P", "raydium", 10_000);
        // 10,000 equals mcMin and still passes. With no buys or sells, pressure is unknown, so the
        // 50.01 minimum does not reject the coin.
        assertTrue(Filters.pass(ctx, c));                           // on the bound; no trades: pressure unknown
        c.mcap = 100_000.5;
        // 0.5 over the 100,000 maximum is enough to fail.
        assertFalse(Filters.pass(ctx, c));
        c.mcap = 50_000; c.buys = 1; c.sells = 1;                   // 50% buy pressure
        // 1 buy out of 2 trades is 50%, just below 50.01.
        assertFalse(Filters.pass(ctx, c));
        c.buys = 3;
        // 3 buys out of 4 trades is 75%.
        assertTrue(Filters.pass(ctx, c));
        // The stage check is made with an activity rather than a bare context, since stageOf lives
        // on MainActivity.
        MainActivity a = TestNet.open();
        Filters.prefs(a).edit().putString("stage", "heating").apply();
        assertFalse(Filters.pass(a, c));                            // raydium: graduated
        Filters.prefs(a).edit().putString("stage", "migrated").apply();
        assertTrue(Filters.pass(a, c));
    }

    // ---- heatmap -----------------------------------------------------------------------------

    @Test public void heatmapTilesTheBoardAndATapOpensTheCoin() {
        // FAST has far more volume than SLOW, and DEAD has none.
        MainActivity a = home(feed(pool("SLOW", "PoolSlow", "raydium", 900_000, -5, 1_000, 10, 10, 600),
                pool("FAST", "PoolFast", "raydium", 900_000, 30, 800_000, 300, 200, 600),
                pool("DEAD", "PoolDead", "raydium", 900_000, 0, 0, 0, 0, 600)), "FAST");
        find(a.tabHost, "Heatmap").performClick();
        // The heatmap page is the top of the stack.
        Heatmap.Map map = first(a.stack.get(a.stack.size() - 1), Heatmap.Map.class);
        // Only two coins get tiles, because DEAD has no volume.
        TestNet.until(() -> map.coins.size() == 2);
        assertEquals("FAST", map.coins.get(0).symbol);              // bigger volume first; no volume, no tile
        // Lays the view out at 300×200 so that rects hold real tile bounds to touch.
        map.layout(300, 200);
        android.graphics.RectF r = map.rects.get(0);
        int before = a.stack.size();
        // An ACTION_UP at the first tile's centre counts as a tap and pushes that coin's page.
        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        assertEquals(before + 1, a.stack.size());
    }

    @Test public void squarifyLaysRowsAlongTheShorterSide() {
        Heatmap.Map m = new Heatmap.Map(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 2; i++) m.rects.add(new android.graphics.RectF());
        // Weights 6 and 4 go into a 300×200 box. The shorter side is the 200 height, so the row
        // runs along it and the tiles split the 300 width 6:4, giving 180 and 120.
        m.squarify(new double[]{6, 4}, 0, 2, 0, 0, 300, 200, 10);
        assertEquals(new android.graphics.RectF(0, 0, 180, 200), m.rects.get(0));
        assertEquals(new android.graphics.RectF(180, 0, 300, 200), m.rects.get(1));
    }

    // ---- majors ------------------------------------------------------------------------------

    @Test public void majorsPricesFeedTheEthPanelWithChartAndStats() {
        // Coinbase gives the spot price; this same price becomes a.ethUsd once the activity is
        // open.
        net.on("/api.coinbase.com/v2/prices/ETH-USD/spot", "{\"data\":{\"amount\":\"3000\",\"currency\":\"USD\"}}");
        // Kraken's OHLC rows hold the close at index 4. The two closes, 100 and then 110, make a
        // 10% rise, which the later "10" check looks for.
        net.on("/api.kraken.com/0/public/OHLC", "{\"error\":[],\"result\":{\"XETHZUSD\":[[1,\"1\",\"1\",\"1\",\"100\",\"1\",\"1\",1],"
                + "[2,\"1\",\"1\",\"1\",\"110\",\"1\",\"1\",1]],\"last\":2}}");
        net.on("/api.coingecko.com/api/v3/simple/price", "{\"ethereum\":{\"usd\":3000,\"usd_market_cap\":3.6e11,\"usd_24h_vol\":1.2e10}}");
        MainActivity a = TestNet.open();
        TestNet.until(() -> a.ethUsd == 3000);
        // Range 0 asks for 15-minute candles, as the request check at the end confirms.
        TopBar.range = 0;
        // Opens the ETH panel in a.root directly instead of through a tap.
        MainActivity.activityStripMajor(a, "ETH", a.root);
        // Waits for both the chart's range labels and CoinGecko's stats, which come from separate
        // requests.
        TestNet.until(() -> TestNet.shows(a.root, "1d") && TestNet.shows(a.root, "Market cap $"));
        assertTrue(TestNet.shows(a.root, "Ethereum  ETH"));
        assertTrue(TestNet.shows(a.root, Ui.money(3000)));
        assertTrue(TestNet.shows(a.root, "10"));
        assertTrue(net.requests("/api.kraken.com/0/public/OHLC?pair=XETHZUSD&interval=15").size() > 0);
    }

    @Test public void krakenSilentShowsANoteAndIsNotCached() {
        net.on("/api.kraken.com/0/public/OHLC", 404, "{}");
        MainActivity a = TestNet.open();
        // The SERIES key is the symbol, a bar, then the range, so range 1 for BTC is stored under
        // "BTC|1".
        TopBar.range = 1;
        TopBar.major(a, "BTC");
        TestNet.until(() -> TestNet.shows(a.root, "Kraken didn't answer"));
        // A failed answer is not stored, so a later open asks Kraken again.
        assertFalse(TopBar.SERIES.containsKey("BTC|1"));
    }

    // ---- search ------------------------------------------------------------------------------

    @Test public void searchFindsCoinsOnTheSearchKey() {
        net.on("/api.geckoterminal.com/api/v2/search/pools", feed(pool("MOONDOG", "PoolMoon", "raydium", 700_000, 8, 90_000, 100, 90, 600)));
        MainActivity a = TestNet.open();
        a.show("search");
        a.searchBox.setText("moondog");
        // Calls the editor-action handler as the keyboard's search key would, with no key event.
        MainActivity.onSearchKey(a, a.searchBox, EditorInfo.IME_ACTION_SEARCH, null);
        TestNet.until(() -> TestNet.shows(a.tabHost, "MOONDOG"));
        // Exactly one request is made for the typed query.
        assertEquals(1, net.requests("/api.geckoterminal.com/api/v2/search/pools?query=moondog").size());
    }

    @Test public void searchFallsBackToDexScreenerThenSaysNothingFound() {
        // An empty GeckoTerminal answer sends the search on to DexScreener.
        net.on("/api.geckoterminal.com/api/v2/search/pools", "{\"data\":[]}");
        net.on("/api.dexscreener.com/latest/dex/search", "{\"pairs\":[{\"chainId\":\"solana\",\"pairAddress\":\"PoolDx\","
                + "\"baseToken\":{\"address\":\"MintDx111\",\"symbol\":\"DEXY\",\"name\":\"Dexy\"},\"priceUsd\":\"0.01\",\"marketCap\":100000}]}");
        MainActivity a = TestNet.open();
        a.show("search");
        a.search("dexy");
        TestNet.until(() -> TestNet.shows(a.tabHost, "DEXY"));
        // The route is replaced mid-test; "zzzq" is a new query, so no cached answer for "dexy" is
        // reused.
        net.on("/api.dexscreener.com/latest/dex/search", "{\"pairs\":[]}");
        a.search("zzzq");
        // The empty-result text quotes the query in curly quotes.
        TestNet.until(() -> TestNet.shows(a.tabHost, "No coin found for “zzzq”."));
    }

    // ---- saved coins and folders -------------------------------------------------------------

    @Test public void starSavesAFolderHoldsItAndTheSavedFeedShowsIt() {
        String board = feed(pool("KEEPER", "PoolKeep", "raydium", 700_000, 8, 90_000, 100, 90, 600));
        // Serves the saved feed, which asks for the saved pools by address.
        net.on(GT + "pools/multi/PoolKeep", board);
        MainActivity a = home(board, "KEEPER");
        LinearLayout row = (LinearLayout) find(a.homeLists.get(0), "KEEPER").getParent().getParent();
        row.getChildAt(row.getChildCount() - 2).performClick();       // the star
        assertTrue(a.book.isSaved("PoolKeep"));
        // Opens the folder sheet for the board's first coin; tapping "Long hold" on it sets the
        // folder.
        AppFeel.putInFolder(a, a.trendingCoins().get(0));
        find(a.root, "Long hold").performClick();
        assertEquals("Long hold", a.book.saved.get("PoolKeep").optString("folder"));
        // Switching to the saved feed fetches pools/multi/PoolKeep, which is why that route was
        // registered.
        a.pickFeed("saved");
        TestNet.until(() -> TestNet.shows(a.tabHost, "KEEPER"));
        // Folder chips narrow the saved feed, so another folder hides the coin.
        find(a.tabHost, "Watching").performClick();                   // another folder: not there
        assertFalse(TestNet.shows(a.tabHost, "KEEPER"));
        find(a.tabHost, "Long hold").performClick();
        assertTrue(TestNet.shows(a.tabHost, "KEEPER"));
    }

    @Test public void bookSaveTogglesAndFoldersOnlySavedCoins() {
        MainActivity a = TestNet.open();
        Coin c = coin("SAV", "PoolSav", "raydium", 1);
        // A folder set on a coin that is not saved is ignored and does not save it.
        a.book.setFolder("PoolSav", "Watching");                      // not saved: ignored
        assertFalse(a.book.isSaved("PoolSav"));
        a.book.toggleSave(c);
        a.book.setFolder("PoolSav", "Watching");
        assertEquals("Watching", a.book.saved.get("PoolSav").optString("folder"));
        // A null folder removes the key instead of storing an empty value.
        a.book.setFolder("PoolSav", null);
        assertFalse(a.book.saved.get("PoolSav").has("folder"));
        // A second toggle unsaves the coin.
        a.book.toggleSave(c);
        assertFalse(a.book.isSaved("PoolSav"));
    }

    // ---- recently viewed ---------------------------------------------------------------------

    @Test public void viewedCoinsShowOnHomeReopenPricedAndClear() {
        // The reopen fetch returns a new symbol, SEENIT, for the same pool; it replaces the stored
        // name.
        net.on(GT + "pools/multi/PoolSeen", feed(pool("SEENIT", "PoolSeen", "raydium", 700_000, 8, 90_000, 100, 90, 600)));
        MainActivity a = TestNet.open();
        Coin c = coin("OLDNAME", "PoolSeen", "raydium", 1);
        a.viewed(c);
        a.viewed(coin("OTHER", "PoolOther", "raydium", 1));
        // Viewing the same coin again moves it to the front and does not add it twice.
        a.viewed(c);                                                  // once, first
        TestNet.until(() -> TestNet.shows(a.tabHost, "Recently viewed"));
        List<String> t = TestNet.texts(a.recentRow);
        assertTrue(t.indexOf("OLDNAME") < t.indexOf("OTHER") && t.lastIndexOf("OLDNAME") == t.indexOf("OLDNAME"));
        int before = a.stack.size();
        ((View) find(a.recentRow, "OLDNAME").getParent()).performClick();
        TestNet.until(() -> a.stack.size() > before);
        // Reopening refreshes the stored "recent" entry with the fetched symbol.
        assertTrue(a.getSharedPreferences("app", 0).getString("recent", "").contains("SEENIT"));
        // Closes the opened coin page so that the home row's Clear button can be reached.
        a.closeAll();
        find(a.recentRow, "Clear").performClick();
        assertEquals(View.GONE, a.recentRow.getVisibility());
        // Clear removes the key itself, not just its contents.
        assertFalse(a.getSharedPreferences("app", 0).contains("recent"));
    }

    // ---- the Pages hub ----------------------------------------------------------------------

    @Test public void pagesHubFiltersCardsAndEnterOpensTheOneMatch() {
        MainActivity a = TestNet.open();
        a.pagesMenu();
        // The Pages hub is pushed as the top of the stack.
        View fan = a.stack.get(a.stack.size() - 1);
        assertTrue(TestNet.shows(fan, "Leaderboard"));
        EditText box = first(fan, EditText.class);
        // Typing filters the cards at once; no key press is needed.
        box.setText("heat");
        assertFalse(TestNet.shows(fan, "Leaderboard"));
        assertTrue(TestNet.shows(fan, "Search coins for “heat”"));
        // Enter with one match opens that page, here the heatmap, and removes the hub from the
        // stack.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(TestNet.shows(a.stack.get(a.stack.size() - 1), "Size: trading in the last 24 hours"));
        assertFalse(a.stack.contains(fan));
    }

    @Test public void pagesHubSendsAComingSoonMatchToCoinSearch() {
        MainActivity a = TestNet.open();
        a.pagesMenu();
        EditText box = first(a.stack.get(a.stack.size() - 1), EditText.class);
        // "store" matches only a coming-soon card, so Enter falls through to coin search with the
        // same text.
        box.setText("store");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("search", a.tab);
        assertEquals("store", a.searchBox.getText().toString());
        // Every page is closed when it falls through to coin search.
        assertTrue(a.stack.isEmpty());
    }
}
