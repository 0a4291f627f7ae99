/*
 * Robolectric tests for the calendar tab: the journal list and its totals, round trips built from
 * book trades and server rows, the month and year views with day notes, month and trade replays,
 * the exit lab, trading rules and the mistake finder, badges, share cards and the rug scoreboard.
 * Tests start from app(), which opens a fresh activity over a reset Book. They seed round trips
 * through trip() or liveTrip(), open a page with show(), and drive the view tree with find, exact,
 * tap and click. They then check visible texts, saved preferences or the requests the TestNet fake
 * server caught, using TestNet.until to wait for background work.
 */
package app.raldaria.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 72-83: the Calendar tab (journal, month, year), its review tools, badges and share cards. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    /** A base58 signature long enough for the server sync (64-90 characters). */
    static final String SIG = "5VfydnLu4XwV2H2dLHPv22JxhLbYJruaM9YTaGY31AAbnQpS7sGx1Vq2iT9NVkW3JCKzQjCtU7dE8J4fY2cU3ar";
    /**
     * Fake network made fresh before each test: net.on registers canned replies for a path and
     * net.requests returns what the app sent there.
     */
    private TestNet net;

    @Before public void up() throws Exception { net = new TestNet(); }
    /**
     * Sign-in and Book.realistic are static and outlive a test, so both are put back here along
     * with closing the fake server.
     */
    @After public void down() throws Exception { Supa.signOut(); Book.realistic = true; net.close(); }

    /** The app as launched, practice costs off so results are round numbers. */
    static MainActivity app() {
        // A failure to find or set the private static field turns into a test failure, not a book
        // silently shared with an earlier test.
        try { // the book is a process-wide singleton: each test starts from a new one
            java.lang.reflect.Field shared = Book.class.getDeclaredField("shared");
            shared.setAccessible(true);
            shared.set(null, null);
        } catch (Exception e) { throw new AssertionError(e); }
        MainActivity a = TestNet.open();
        // Set only after the launch, so the activity opens with the default setting; down() turns
        // it back on.
        Book.realistic = false;
        return a;
    }

    static Coin coin(String symbol, double price) {
        Coin c = new Coin();
        // Mint and pool ids are built from the symbol, so a coin's pool is "Pool" plus symbol;
        // later tests key positions and canned candle replies on these, such as PoolCAT and
        // PoolWINR.
        c.symbol = symbol; c.name = symbol; c.mint = "Mint" + symbol; c.pool = "Pool" + symbol; c.price = price;
        return c;
    }

    /** $100 bought at one price and sold in full at another, an hour held, closed agoMin minutes ago. */
    static void trip(Book b, String symbol, double buy, double sell, long agoMin) {
        Coin c = coin(symbol, buy);
        // A null return means the trade went through; anything else is taken as the refusal text.
        assertEquals(null, b.buy(c, 100));
        c.price = sell;
        // Selling fraction 1 closes the whole position at the new price: with buy 1.0 and sell
        // 1.5, $100 buys 100 coins that come back as $150, a $50 gain.
        assertEquals(null, b.sell(c, 1));
        long now = System.currentTimeMillis();
        // Index 0 is taken as the sell and index 1 as the buy, newest first, so the sale lands
        // agoMin minutes ago and the buy an hour before it; a second trip() call rewrites the same
        // two indexes, which then hold its own trades.
        b.trades.get(0).at = now - agoMin * 60_000L;
        b.trades.get(1).at = now - (agoMin + 60) * 60_000L;
    }

    /** A real-money round trip as the wallet logs it: a buy, then a full sell carrying SIG that
     *  brings back less than the coins are worth at the shown price. */
    static void liveTrip(MainActivity a) {
        // Live mode is switched on through the "app" preferences before any trade is logged.
        a.getSharedPreferences("app", 0).edit().putString("mode", "live").commit();
        Coin c = coin("REAL", 1);
        a.book.logLive(c, "buy", 100, "BuySig1", 1);
        c.price = 1.2;
        // The buy paid $100 at price 1 for 100 coins; the sale returns $110 although 100 coins at
        // 1.2 would show $120, so the trip gains 10%, the pnl_pct the server test expects.
        a.book.logLive(c, "sell", 110, SIG, 1);
        a.book.markAll(SIG);
        // Moving the buy an hour back gives the trip a held time, as trip() does.
        a.book.trades.get(1).at -= 3_600_000L;
    }

    static void signIn() throws Exception {
        // Calls the private Supa.keep with a made-up session (tokens, an expiry in seconds and a
        // user id), so tests become signed in by storing a session directly.
        java.lang.reflect.Method keep = Supa.class.getDeclaredMethod("keep", JSONObject.class);
        keep.setAccessible(true);
        keep.invoke(null, new JSONObject().put("access_token", "tok").put("refresh_token", "ref")
                .put("expires_in", 3600).put("user", new JSONObject().put("id", "user-1")));
    }

    /** The first visible text view under v whose text (or hint) contains part. */
    static TextView find(View v, String part) {
        // A hidden view ends the search for its whole subtree, so text under a gone or invisible
        // parent is never found.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Matching the hint lets tests reach empty edit fields by their placeholder, such as
            // "How did it go?".
            if (t.getText().toString().contains(part) || (t.getHint() != null && t.getHint().toString().contains(part))) return t;
        }
        // Depth-first in child order, so the first match in layout order wins.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), part);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the visible text view under root whose whole text is text. */
    static void tap(View root, String text) {
        TextView t = exact(root, text);
        // On a miss the failure message carries the texts TestNet.texts gathers under root, to
        // show what was on screen.
        assertNotNull(text + " not in " + TestNet.texts(root), t);
        click(t);
    }

    /** Clicks v, or the nearest view holding it that answers clicks, as a finger would. */
    static void click(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // The climb stops at the first ancestor with a click listener, as rows often put the
        // listener on the container; if none has one, the topmost view reached is clicked.
        v.performClick();
    }

    /**
     * Like find but needs the whole text to be equal and ignores hints, so a short label such as
     * "All" or "Replay" does not match a longer text that contains it.
     */
    static TextView exact(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = exact(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /** The newest page or sheet. */
    static View top(MainActivity a) { return a.stack.get(a.stack.size() - 1); }

    /** Asserts that a visible text under root contains part, and returns it. */
    static TextView has(View root, String part) {
        TextView t = find(root, part);
        assertNotNull(part + " not in " + TestNet.texts(root), t);
        return t;
    }

    /**
     * Builds a candle reply with one row per timestamp in seconds, each open 1, high 1.1, low 0.7,
     * close 1 and volume 10, written newest first because the loop runs backwards.
     */
    static String ohlcv(long... secs) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = secs.length - 1; i >= 0; i--) rows.put(new JSONArray().put(secs[i]).put(1).put(1.1).put(0.7).put(1).put(10));
        return "{\"data\":{\"attributes\":{\"ohlcv_list\":" + rows + "}}}";
    }

    // ---- the journal -----------------------------------------------------------------

    @Test public void journalListsClosedTripsWithTotalsAndFilters() {
        MainActivity a = app();
        trip(a.book, "WINR", 1.0, 1.5, 30);
        // WINR gains $50 (100 coins from 1.0 to 1.5) and LOSR loses $50 (50 coins from 2.0 to
        // 1.0), so the summary reads 1 of 2 won with a $0.00 total.
        trip(a.book, "LOSR", 2.0, 1.0, 10);
        a.show("journal");
        // The list fills after show returns, so the test waits for the later trip's row.
        TestNet.until(() -> TestNet.shows(a.jList, "LOSR"));
        assertTrue(a.jSum.getText().toString(), a.jSum.getText().toString().contains("1 of 2 won"));
        assertTrue(a.jSum.getText().toString().contains("total $0.00"));
        tap(a.root, "Wins");
        TestNet.until(() -> !TestNet.shows(a.jList, "LOSR"));
        assertTrue(TestNet.shows(a.jList, "+$50.00"));
        // All clears the Wins filter first, so Worst sorts both trips and the -$50 LOSR row comes
        // first.
        tap(a.root, "All");
        tap(a.root, "Worst");
        assertTrue(TestNet.texts(a.jList).get(0).equals("LOSR"));
        a.jSum.performClick(); // the totals line switches to the average per trade
        assertTrue(a.jSum.getText().toString().contains("average"));
    }

    @Test public void liveRoundTripIsRecordedOnceOnTheServer() throws Exception {
        net.on("/db.example/functions/v1/record-trade", "{}");
        MainActivity a = app();
        signIn();
        liveTrip(a);
        a.show("journal");
        // Waits both for the single request and for the sell at index 0 to carry the recorded
        // flag, which the second show relies on to send nothing.
        TestNet.until(() -> net.requests("/db.example/functions/v1/record-trade").size() == 1 && a.book.trades.get(0).recorded);
        JSONObject row = new JSONObject(net.requests("/db.example/functions/v1/record-trade").get(0).getBody().readUtf8());
        assertEquals(SIG, row.getString("signature"));
        // size_usd is the $100 cost and pnl_pct the $10 gain on it, the $110 sale less the $100
        // buy.
        assertEquals(100, row.getDouble("size_usd"), 1e-9);
        assertEquals(10, row.getDouble("pnl_pct"), 1e-9);
        a.show("journal"); // already recorded: not sent again
        // A wait that is true at once, used as a pause before counting requests.
        TestNet.until(() -> true);
        assertEquals(1, net.requests("/db.example/functions/v1/record-trade").size());
    }

    @Test public void liveSellsEachTakeTheirShareOfTheCost() {
        MainActivity a = app();
        Coin c = coin("REAL", 1);
        a.book.logLive(c, "buy", 100, "BuySig1", 1);
        c.price = 1.2;
        a.book.logLive(c, "sell", 55, "SellSig1", 0.5); // half the coins
        a.book.logLive(c, "sell", 50, SIG, 1);          // the rest
        // Index i is moved back i seconds so the trades keep the order they were made in: the
        // final sell newest, then the half sell, then the buy.
        for (int i = 0; i < 3; i++) a.book.trades.get(i).at -= i * 1000L; // a second apart, as made
        a.book.markAll(SIG);
        Closed trip = Closed.fromBook(a.book, true).get(0);
        assertEquals(100, trip.cost, 1e-9);
        // The two sells bring back $55 + $50 = $105 against the single $100 buy, so the trip makes
        // $5 and both sells share that one cost.
        assertEquals(5, trip.pnl, 1e-9);
    }

    @Test public void roundTripRulesFromBookAndServer() throws Exception {
        MainActivity a = app();
        Book b = a.book;
        Coin c = coin("CAT", 1);
        b.buy(c, 100);                        // 100 units
        c.price = 2; b.sell(c, 0.5);           // 50 units for $100: +$50
        c.price = 0.5; b.sell(c, 1);           // the rest for $25: -$25
        c.price = 1; b.buy(c, 10);             // a new run, never sold
        long t = System.currentTimeMillis();
        // Spaces the four trades a minute apart, with index 0, the unsold buy, the newest.
        for (int i = 0; i < 4; i++) b.trades.get(i).at = t - i * 60_000L;
        List<Closed> trips = Closed.fromBook(b, false);
        assertEquals(1, trips.size());        // the open run is not a round trip
        Closed m = trips.get(0);
        assertEquals(100, m.cost, 1e-9);
        assertEquals(25, m.pnl, 1e-9);
        // pct is pnl over cost: 25 / 100 gives 25%.
        assertEquals(25, m.pct(), 1e-9);
        assertEquals("1 buy \u00b7 2 sells", m.parts());
        JSONObject card = m.toCard();
        // The exit works out as money back over units sold: $125 for 100 units gives 1.25.
        assertEquals(1.25, card.getDouble("exit"), 1e-9);
        // One part per trade in the trip: the buy and the two sells.
        assertEquals(3, card.getJSONArray("parts").length());

        // Server rows: one opening as the other closes joins its run; a later one is its own trip.
        JSONArray rows = new JSONArray()
                .put(new JSONObject("{mint:'M',symbol:'dog',opened_at:'2026-01-01T00:00:00Z',closed_at:'2026-01-01T01:00:00Z',size_usd:100,pnl_usd:10,signature:'s1'}"))
                .put(new JSONObject("{mint:'M',symbol:'DOG',opened_at:'2026-01-01T01:00:00Z',closed_at:'2026-01-01T02:00:00Z',size_usd:50,pnl_usd:-5,signature:'s2'}"))
                .put(new JSONObject("{mint:'M',symbol:'DOG',opened_at:'2026-01-01T05:00:00Z',closed_at:'2026-01-01T06:00:00Z',size_usd:10,pnl_usd:1,signature:'s3'}"))
                .put(new JSONObject("{mint:'M',symbol:'DOG',opened_at:'',closed_at:'2026-01-01T06:00:00Z',size_usd:99}"));
        // The first two rows share mint M though one symbol is lower case, and the second opens as
        // the first closes, so they merge (cost 150, pnl 10 - 5 = 5); the 05:00 row stands alone,
        // and the row with a blank opened_at and no signature adds no trip.
        List<Closed> server = Closed.fromServer(rows);
        assertEquals(2, server.size());
        // The later, separate trip comes first.
        assertEquals(10, server.get(0).cost, 1e-9);
        Closed merged = server.get(1);
        assertEquals(150, merged.cost, 1e-9);
        assertEquals(5, merged.pnl, 1e-9);
        assertEquals("2 buys \u00b7 2 sells", merged.parts());
        // A server trip counts a buy and a sell for each row, so two merged rows give four parts.
        assertEquals(4, merged.toCard().getJSONArray("parts").length());
    }

    @Test public void signedInPracticeSaleKeepsItsPool() throws Exception {
        MainActivity a = app();
        a.book.web = Book.blankWeb();          // signed in: the book is the web book
        Coin c = coin("WINR", 1);
        assertEquals(null, a.book.buy(c, 100));
        // The buy is moved a minute back before the sale, so the trip's span from open to close
        // can be checked as at least 60 seconds.
        a.book.trades.get(0).at -= 60_000L;
        c.price = 1.5;
        assertEquals(null, a.book.sell(c, 1)); // the position closes; the sale still names its pool
        // Both trades, buy and sell, must name PoolWINR; the side goes into the failure message.
        for (Book.Trade t : a.book.trades) assertEquals(t.side, "PoolWINR", t.pool);
        Closed trip = Closed.fromBook(a.book, false).get(0); // the round trip keeps its buy
        assertEquals("1 buy \u00b7 1 sell", trip.parts());
        assertTrue(trip.closed - trip.opened >= 60_000L);
    }

    // ---- the month calendar ----------------------------------------------------------

    @Test public void monthCardShowsTheMonthAndKeepsDayNotes() {
        MainActivity a = app();
        // The trip closes a minute ago, so it falls on today's cell.
        trip(a.book, "WINR", 1.0, 1.5, 1);
        a.show("journal");
        Calendar now = Calendar.getInstance();
        // The header joins the month name, the year and the book's mode, with two spaces before
        // the middle dot.
        has(a.root, Month.name(now.get(Calendar.MONTH)) + " " + now.get(Calendar.YEAR) + "  \u00b7 practice");
        has(a.root, "+$50.00");
        Month.Grid grid = grid(a.root);
        int day = now.get(Calendar.DAY_OF_MONTH);
        // Calls the grid's day listener directly, selecting today as a tap on its cell would.
        grid.onDay.day(day);
        assertTrue(find(a.root, "No closed trades this day.") == null);
        EditText note = (EditText) find(a.root, "How did it go?");
        note.setText("Patient day");
        // Typing saves at once: the note reads back through Month.note, and today's number joins
        // the grid's set of noted days.
        assertEquals("Patient day", Month.note(a, grid.data, day));
        assertTrue(grid.data.notes.contains(day));
        EditText head = (EditText) find(a.root, "e.g. Patient, took one clean trade");
        head.setText("Calm");
        // The headline lands in the "dayjournal" preferences under the key Month.noteKey gives for
        // the day.
        assertTrue(a.getSharedPreferences("dayjournal", 0).getString(Month.noteKey(grid.data, day), "").contains("Calm"));
    }

    static Month.Grid grid(View v) {
        if (v instanceof Month.Grid) return (Month.Grid) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Month.Grid g = grid(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        return null;
    }

    // ---- month replay and export -----------------------------------------------------

    @Test public void monthReplaySavesAPictureButNoPracticeVideo() {
        MainActivity a = app();
        trip(a.book, "WINR", 1.0, 1.5, 1);
        a.show("journal");
        find(a.root, "Play month").performClick();
        has(a.root, "Save picture");
        // The JVM here can't open real file descriptors, so the picture is caught as it is written.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(android.net.Uri.parse("content://media/external/images/media/1"), png);
        find(a.root, "Save picture").performClick();
        has(a.root, "Saved to your photos.");
        // Bytes 1 to 3 of every PNG file spell "PNG", after the first byte of its signature.
        assertEquals("PNG", new String(png.toByteArray(), 1, 3));
        find(a.root, "Save video").performClick();
        // A practice month gets a message instead of a saved video.
        assertTrue(TestNet.shows(a.root, "Videos are for real-money months."));
        tap(top(a), "Close");
        // Closing the sheet removes the replay's buttons.
        assertTrue(find(a.root, "Save picture") == null);
    }

    // ---- the per-trade journal --------------------------------------------------------

    @Test public void tradeJournalSavesPicksAndSyncsTheThesis() throws Exception {
        // Registers an empty-list reply for paths under the database host, covering both the trade
        // fetch and the thesis write.
        net.on("/db.example/", "[]");
        MainActivity a = app();
        signIn();
        liveTrip(a);
        a.show("journal");
        TestNet.until(() -> a.jList.getChildCount() == 1);
        a.jList.getChildAt(0).performClick();          // the editor folds open
        find(a.jList, "fomo").performClick();
        find(a.jList, "no stop").performClick();
        ((EditText) find(a.jList, "What did you expect")).setText("Breakout over the high");
        // Live trips keep their journal under the sell's signature; the mood pick goes to key "e"
        // as a string and the mistakes to key "m" as an array.
        JSONObject j = Journal.get(a, SIG);
        assertEquals("fomo", j.getString("e"));
        assertEquals("[\"no stop\"]", j.getJSONArray("m").toString());
        // The row's summary updates to the picked mood and the mistake count.
        assertTrue(TestNet.shows(a.jList, "fomo \u00b7 1 mistake"));
        // The thesis is synced with a request filtered on the sell's signature.
        TestNet.until(() -> net.requests("/db.example/rest/v1/trades?signature=eq." + SIG).size() == 1);
        assertTrue(net.requests("/db.example/rest/v1/trades").get(0).getBody().readUtf8().contains("Breakout over the high"));
    }

    // ---- CSV export and mood card -------------------------------------------------------

    @Test public void csvExportGuardsFormulasAndMoodCardSumsByMood() throws Exception {
        MainActivity a = app();
        trip(a.book, "WINR", 1.0, 1.5, 30);
        // A practice trip's journal key is its last trade's time followed by the symbol.
        String id = Closed.fromBook(a.book, false).get(0).last.at + "WINR";
        // The thesis starts with "=", which a spreadsheet would read as a formula if written as
        // is.
        Journal.put(a, id, new JSONObject().put("e", "greed").put("th", "=cmd|calc"));
        a.show("journal");
        has(a.root, "What each mood cost you");
        has(a.root, "greed");
        find(a.root, "Download CSV").performClick();
        // Export goes through a share chooser; the file is read back from the cache's "share"
        // folder.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        java.io.File dir = new java.io.File(a.getCacheDir(), "share");
        String csv = new String(java.nio.file.Files.readAllBytes(dir.listFiles()[0].toPath()), "UTF-8");
        // The expected row carries the trip's numbers ($100 in at 1, out at 1.5, an hour held,
        // +$50 and 50%), the mood, and the thesis behind a leading apostrophe so it stays text.
        assertTrue(csv, csv.contains(",WINR,win,100,1,1.5,60,50,50,,greed,,,,'=cmd|calc,,"));
    }

    // ---- year grid and your days --------------------------------------------------------

    @Test public void yearGridAndDayHistorySearch() {
        MainActivity a = app();
        trip(a.book, "WINR", 1.0, 1.5, 30);
        trip(a.book, "LOSR", 2.0, 1.0, 10);
        // Day notes use year-month-day keys, and 2025-3-9 is expected to show as Sun, Mar 9 2025,
        // so the key's month counts from 1.
        a.getSharedPreferences("daynotes", 0).edit().putString("2025-3-9", "Cut losers fast").putString("2025-3-10", "Slept in").commit();
        a.show("journal");
        has(a.root, "Year by month");
        find(a.root, "Win rate").performClick();
        // One win in two trips gives 50%.
        has(a.root, "50%");
        find(a.root, "Trades").performClick();
        has(a.root, "Your days"); // the tool chip
        find(a.root, "Your days").performClick();
        has(a.root, "Sun, Mar 9 2025");
        ((EditText) find(a.root, "Search your journal")).setText("losers");
        has(a.root, "Cut losers fast");
        // The search drops notes without the word.
        assertTrue(find(a.root, "Slept in") == null);
    }

    // ---- trade replay --------------------------------------------------------------------

    @Test public void tradeReplayFromTheCalendarPlaysTheCandles() throws Exception {
        MainActivity a = app();
        trip(a.book, "WINR", 1.0, 1.5, 30);
        // Times in seconds for the candle reply: index 0 is the sell and index 1 the buy.
        long sell = a.book.trades.get(0).at / 1000, buy = a.book.trades.get(1).at / 1000;
        // Three candles: at the buy, half an hour later, and at the sale.
        net.on("/api.geckoterminal.com/api/v2/networks/solana/pools/PoolWINR/ohlcv/", ohlcv(buy, buy + 1800, sell));
        net.on("/api.geckoterminal.com/api/v2/networks/solana/pools/multi/", HomeTest.pools("WINR", "MintWINR", "PoolWINR"));
        a.show("journal");
        tap(a.root, "Trade replay");
        // Opens today's trips in the replay sheet's own grid.
        grid(top(a)).onDay.day(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        click(find(top(a), "tap to replay"));
        // $50 on $100 is +50.0%, and trip() holds every trip an hour.
        has(a.root, "Made $50.00 (+50.0%), held 1h");
        TestNet.until(() -> TestNet.shows(a.root, "If you had held those coins"));
        TestNet.until(() -> TestNet.shows(a.root, "Pause"));
        // Playback starts by itself, so the button reads Pause and flips to Play once tapped.
        find(a.root, "Pause").performClick();
        has(a.root, "Play");
    }

    // ---- exit lab --------------------------------------------------------------------------

    @Test public void exitLabComparesSalesWithPricesNowAndReplaysRules() throws Exception {
        MainActivity a = app();
        trip(a.book, "WINR", 0.001, 0.001, 30);   // sold at 0.001; the pool is at 0.0021 now
        long sell = a.book.trades.get(0).at / 1000, buy = a.book.trades.get(1).at / 1000;
        net.on("/api.geckoterminal.com/api/v2/networks/solana/pools/multi/", HomeTest.pools("WINR", "MintWINR", "PoolWINR"));
        net.on("/api.geckoterminal.com/api/v2/networks/solana/pools/PoolWINR/ohlcv/", ohlcv(buy, buy + 600, sell));
        a.show("journal");
        find(a.root, "Exit Lab").performClick();
        TestNet.until(() -> TestNet.shows(a.root, "You tend to sell too early: 1 of 1 coins"));
        // $100 at 0.001 bought 100,000 coins, worth $210 at 0.0021, so selling at cost missed $210
        // - $100 = $110.
        has(a.root, "missed $110.00");
        tap(top(a), "Replay");
        // Replay with no rule picked only shows this hint.
        has(a.root, "Pick at least one rule.");
        tap(top(a), "-20%");                                 // the stop: sell at -20%
        tap(top(a), "Replay");
        TestNet.until(() -> TestNet.shows(a.root, "Across 1 sell"));
        // The real sale broke even, while a -20% stop on the same $100 loses $20.
        has(a.root, "you made $0.00; with these rules -$20.00 ($20.00 worse)");
        View sale = find(top(a), "missed $110.00"); // a sale long-pressed opens the sells' share sheet at it
        while (!sale.isLongClickable() && sale.getParent() instanceof View) sale = (View) sale.getParent();
        // The loop above climbs from the text to the long-clickable row before the long press.
        sale.performLongClick();
        has(top(a), "1 of 1 \u00b7 WINR");
    }

    // ---- trading rules and the mistake finder ---------------------------------------------

    @Test public void mistakeFinderFindsTheLosingDayAndMakesItARule() {
        MainActivity a = app();
        // Ten trips each lose $50 (100 coins from 1.0 to 0.5), closing 10 down to 1 minute ago.
        for (int i = 0; i < 10; i++) trip(a.book, "L" + i, 1.0, 0.5, 10 - i);
        // DAYS is indexed directly by DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday.
        String day = Discipline.DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
        a.show("journal");
        tap(a.root, "Mistake finder");
        has(top(a), "Trading on " + day);
        has(top(a), "Fix: Take that day off.");
        tap(top(a), "Make it a rule: take " + day + " off");
        has(top(a), "Take " + day + " off");
        // Ten $50 losses make $500, and all ten trips broke the day-off rule just made.
        has(top(a), "Your rules have cost you $500.00 when broken. 10 of 10 trades broke a rule.");
        tap(top(a), "Add a rule");
        tap(top(a), "No buy bigger than $100");
        // The day-off rule and the size rule.
        assertEquals(2, Discipline.rules(a).length());
        has(top(a), "No buy bigger than $100.00");
    }

    @Test public void aBrokenRuleStopsTheBuyUntilBoughtAnyway() {
        MainActivity a = app();
        Discipline.addRule(a, "size", 50, 0);
        Discipline.addRule(a, "size", 50, 0);                 // the same rule is kept once
        assertEquals(1, Discipline.rules(a).length());
        Coin c = coin("CAT", 1);
        // A $100 buy over the $50 limit opens a question sheet instead of buying.
        a.flashBuy(c, 100);
        has(top(a), "This breaks your rule");
        has(top(a), "No buy bigger than $50.00 (this is $100.00)");
        assertTrue(a.book.pos.isEmpty());
        tap(top(a), "Don't buy");
        assertTrue(a.book.pos.isEmpty());
        a.flashBuy(c, 100);
        tap(top(a), "Buy $100.00 of CAT anyway");
        // Buying anyway opens the position at the full $100.
        assertEquals(100, a.book.pos.get("PoolCAT").cost, 1e-9);
        a.flashBuy(c, 40);                                    // within the rule: no question
        // $100 + $40 = $140 on the same pool.
        assertEquals(140, a.book.pos.get("PoolCAT").cost, 1e-9);
    }

    @Test public void ruleChecksAcrossMidnightLossesAndWaits() throws Exception {
        MainActivity a = app();
        Calendar cal = Calendar.getInstance();
        // 23:00 today, inside a 22-to-6 window that runs across midnight.
        cal.set(Calendar.HOUR_OF_DAY, 23); cal.set(Calendar.MINUTE, 0);
        long late = cal.getTimeInMillis();
        JSONObject night = new JSONObject("{kind:'hours',a:22,b:6}");
        assertTrue(Discipline.breaks(night, a.book, late, 10, 0));
        assertFalse(Discipline.breaks(night, a.book, late - 12 * 3_600_000L, 10, 0));   // 11 am
        for (int i = 0; i < 3; i++) {                         // three losing sells, 10, 20 and 30 min before
            Book.Trade t = new Book.Trade();
            t.side = "sell"; t.pnl = -5; t.at = late - (i + 1) * 600_000L;
            a.book.trades.add(t);
        }
        // The three newest sells are all losses, so a run of three counts.
        assertTrue(Discipline.breaks(new JSONObject("{kind:'losses',a:3}"), a.book, late, 10, 0));
        a.book.trades.get(0).pnl = 5;                          // the newest won: the run is broken
        assertFalse(Discipline.breaks(new JSONObject("{kind:'losses',a:3}"), a.book, late, 10, 0));
        // With the 10-minute loss now a win, the newest loss is 20 minutes old: within 30 minutes,
        // outside 15.
        assertTrue(Discipline.breaks(new JSONObject("{kind:'afterLoss',a:30}"), a.book, late, 10, 0));
        assertFalse(Discipline.breaks(new JSONObject("{kind:'afterLoss',a:15}"), a.book, late, 10, 0));
        // A fifth argument 59 minutes before late is within the 60-minute limit and breaks the
        // rule; 0 does not.
        assertTrue(Discipline.breaks(new JSONObject("{kind:'young',a:60}"), a.book, late, 10, late - 59 * 60_000L));
        assertFalse(Discipline.breaks(new JSONObject("{kind:'young',a:60}"), a.book, late, 10, 0));
    }

    // ---- badges -----------------------------------------------------------------------------

    @Test public void badgesShowStreaksAndEarnedBadges() {
        MainActivity a = app();
        // Three winning trips, each doubling $100, closed 30, 20 and 10 minutes ago.
        for (int i = 0; i < 3; i++) trip(a.book, "W" + i, 1.0, 2.0, 30 - i * 10);
        // Badges paint into a bare column, with no page shown.
        LinearLayout box = a.column();
        Badges.paint(a, box);
        has(box, "On a 3-win streak");
        has(box, "Hot Hand  \u2713");
        has(box, "First Blood  \u2713");
        has(box, "Win five in a row");                        // On Fire: still locked, with its hint
        // Hot Hand and First Blood earned, out of thirteen.
        has(box, "2 of 13");
    }

    // ---- share cards -------------------------------------------------------------------------

    @Test public void shareCardFallsBackToTheFlatCardAndShares() {
        MainActivity a = app();
        trip(a.book, "WINR", 1.0, 1.5, 30);
        a.show("journal");
        // Tapping the row unfolds it, revealing the Share card button.
        a.jList.getChildAt(0).performClick();
        tap(a.jList, "Share card");
        // The flat card is the one this test expects, naming the trip's place in the list and its
        // symbol.
        TestNet.until(() -> TestNet.shows(top(a), "1 of 1 \u00b7 WINR"));
        has(top(a), "1 buy \u00b7 1 sell");
        tap(top(a), "Share");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The image share sits inside the chooser as its EXTRA_INTENT, with text led by ticker and
        // percent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("$WINR +50.0%"));
    }

    @Test public void shareCardPageIsServedFromTheAppAndGetsTheTradesWhenReady() throws Exception {
        MainActivity a = app();
        trip(a.book, "WINR", 1.0, 1.5, 30);
        a.show("journal");
        a.jList.getChildAt(0).performClick();
        tap(a.jList, "Share card");
        // The sheet's second child is the card's WebView.
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) top(a)).getChildAt(1);
        assertEquals(CardWeb.PAGE, shadowOf(web).getLastLoadedUrl());
        // Asks the WebView client for the page URL through a minimal request, to read the page the
        // app serves itself.
        android.webkit.WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                new android.webkit.WebResourceRequest() {
                    public android.net.Uri getUrl() { return android.net.Uri.parse(CardWeb.PAGE); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
                });
        // The served page must contain the "ZA.ready(" call.
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("ZA.ready("));
        // Reports the page ready as its script would, which makes the view visible and hands it
        // the trip.
        new CardWeb.Bridge().ready(true);
        TestNet.until(() -> web.getVisibility() == View.VISIBLE);
        String open = shadowOf(web).getLastEvaluatedJavascript();
        // The open call, guarded on ZP existing, carries the trip as JSON with its symbol.
        assertTrue(open.startsWith("window.ZP&&ZP.open(") && open.contains("\"symbol\":\"WINR\""));
    }

    // ---- rug detector scoreboard ----------------------------------------------------------------

    @Test public void rugScoreboardNotesCoinsAndScoresThemAfterSixHours() throws Exception {
        // The trending board lists one coin, whose first noted price px is expected as 0.0021.
        net.on("/api.geckoterminal.com/api/v2/networks/solana/trending_pools", HomeTest.pools("MOONCAT", "MintMoon1", "PoolMoon1"));
        // The later price check for that pool answers 0.0001.
        net.on("/api.geckoterminal.com/api/v2/networks/solana/pools/multi/PoolMoon1",
                "{\"data\":[{\"attributes\":{\"address\":\"PoolMoon1\",\"base_token_price_usd\":\"0.0001\"}}]}");
        MainActivity a = app();
        android.content.SharedPreferences p = a.getSharedPreferences("rugtest", 0);
        // The note is written once the board shows the coin after launch.
        TestNet.until(() -> p.contains("MintMoon1"));
        JSONObject note = new JSONObject(p.getString("MintMoon1", ""));
        assertEquals(0.0021, note.getDouble("px"), 1e-12);
        Extras.scorePage(a);
        // A fresh note is under 6 hours old, so the page only counts it as waiting.
        has(top(a), "Nothing to score yet. Coins are checked 6 hours after the board first shows them (1 waiting).");
        // Backdating the note 7 hours puts it past the 6-hour wait.
        p.edit().putString("MintMoon1", note.put("at", System.currentTimeMillis() - 7 * 3_600_000L).toString()).commit();
        // Closes the first score page before opening a new one.
        a.pop();
        Extras.scorePage(a);
        TestNet.until(() -> TestNet.shows(top(a), "1 rugged"));
        // From 0.0021 to 0.0001 the coin is scored rugged, and the fate is saved in its note.
        assertEquals("rugged", new JSONObject(p.getString("MintMoon1", "")).getString("fate"));
    }
}
