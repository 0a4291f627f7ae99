/*
 * Robolectric tests for the app's social screens, each run against the local web server in
 * TestNet, where every path prefix is answered with canned JSON and every request is recorded. A
 * typical test registers routes, opens MainActivity, often signs in through signIn, and then
 * drives the screen with the find, tap and field helpers. It waits for asynchronous loads with
 * TestNet.until, then checks both the texts shown and the bodies or paths the app sent. Each test
 * gets its own server in up, and down signs out before closing it. Some tests reset static caches
 * such as Trader.founders and Faces.onlineAt so that an earlier test's cached data cannot satisfy
 * their checks.
 */
package app.raldaria.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.mockwebserver.MockResponse;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 49-63, 68-71: leaderboard, profiles, follows, copy trading, messages, inbox, invites, socials. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * Prefix of every database REST route and request lookup; a table or rpc name is appended, so
     * "rpc/leaderboard" becomes "/db.example/rest/v1/rpc/leaderboard".
     */
    static final String REST = "/db.example/rest/v1/";
    /**
     * Replaced before each test, so routes and recorded requests never leak between tests.
     */
    private TestNet net;

    @Before public void up() throws Exception { net = new TestNet(); }
    /**
     * Signs out first, since Supa's session is reached through static calls and would otherwise
     * still be signed in when the next test starts.
     */
    @After public void down() throws Exception {
        Supa.signOut();
        net.close();
    }

    /** The signed-in user's id. */
    static final String ME = "00000000-0000-4000-8000-0000000000e1";

    /** Signs in as user ME (@mehandle) through Supa's own session path. */
    static void signIn() throws Exception {
        // Feeds Supa a token reply shaped like the auth server's, with status 200 and a callback
        // that ignores the result; the user id ME is what later request bodies are checked
        // against.
        Supa.onSignedIn((ok, m) -> {}, new JSONObject("{\"access_token\":\"tok\",\"refresh_token\":\"ref\",\"expires_in\":3600,\"user\":{\"id\":\"" + ME + "\"}}"), 200, null);
    }

    /** The visible TextView under v whose text is exactly t, or null. */
    static TextView find(View v, String t) {
        // A hidden view ends the search of its whole subtree, so a visible child inside a gone
        // parent is never found; the search is depth-first and returns the first match in child
        // order.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The match is exact, so looking for "Follow" does not hit a button that reads
        // "Following".
        if (v instanceof TextView && t.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView f = find(((ViewGroup) v).getChildAt(i), t);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the visible view showing exactly t (the text itself or its clickable parent). */
    static void tap(View root, String t) {
        // The label is often a plain TextView inside a clickable row, so the loop below climbs to
        // the nearest ancestor with a click listener and stops at the top View if none has one.
        View v = find(root, t);
        // The failure message lists every shown text, to make a missing or misspelt label easy to
        // see.
        if (v == null) throw new AssertionError("no \"" + t + "\" shown in " + TestNet.texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Serves prefix by request method: GET gets get, any other method gets code with body. */
    void byMethod(String prefix, String get, int code, String body) {
        // The handler picks its reply per request when the request is served, and putting the same
        // prefix again replaces it; this is how the follow test turns a 403 refusal into a 201
        // between two clicks.
        net.routes.put(prefix, r -> "GET".equals(r.getMethod()) ? new MockResponse().setBody(get)
                : new MockResponse().setResponseCode(code).setBody(body));
    }

    static String profile(String id, String handle) {
        return "[{\"id\":\"" + id + "\",\"handle\":\"" + handle + "\",\"display_name\":\"" + handle.toUpperCase()
                + " Trader\",\"bio\":\"Buys dips.\",\"socials\":{\"x\":{\"h\":\"" + handle + "_x\"}}}]";
    }

    @Test public void leaderboardShowsRanksAndYourSpot() throws Exception {
        // The second row is the signed-in user at rank 2, which is where "You're #2 this week."
        // comes from.
        net.on(REST + "rpc/leaderboard", "[{\"user_id\":\"u1\",\"handle\":\"alpha\",\"rank\":1,\"trades\":4,\"pnl_usd\":1200},"
                + "{\"user_id\":\"" + ME + "\",\"handle\":\"mehandle\",\"rank\":2,\"trades\":1,\"pnl_usd\":50}]");
        MainActivity a = TestNet.open();
        signIn();
        a.show("ranks");
        TestNet.until(() -> TestNet.shows(a.root, "@alpha · 4 trades"));
        assertTrue(TestNet.shows(a.root, "You're #2 this week."));
        // The board request must carry "days":7, the weekly window.
        assertTrue(net.requests(REST + "rpc/leaderboard").get(0).getBody().readUtf8().contains("\"days\":7"));
    }

    @Test public void challengeReportsYourWeekAndShowsTheBoard() throws Exception {
        // practice_weeks is answered with an empty body, podiums returns two weeks, giving "top 3
        // 2 times", and the week board puts ME at rank 3.
        net.on(REST + "practice_weeks", "").on(REST + "rpc/practice_podiums", "[{\"week\":\"2025-01-06\"},{\"week\":\"2025-01-13\"}]")
           .on(REST + "rpc/practice_week_board", "[{\"user_id\":\"" + ME + "\",\"handle\":\"mehandle\",\"rank\":3,\"trades\":2,\"return_pct\":12.5}]");
        MainActivity a = TestNet.open();
        signIn();
        a.show("ranks");
        tap(a.root, "♛  Weekly practice challenge");
        TestNet.until(() -> TestNet.shows(a.root, "You've finished top 3 2 times.") && TestNet.shows(a.root, "You're #3 with"));
        // The app posts its week entry as a JSON array; the first row must name ME and the week
        // Challenge.week() reports.
        JSONObject row = new org.json.JSONArray(net.requests(REST + "practice_weeks").get(0).getBody().readUtf8()).getJSONObject(0);
        assertEquals(ME, row.getString("user_id"));
        assertEquals(Challenge.week().toString(), row.getString("week"));
    }

    /**
     * Runs signed out, since a trader's profile needs no session.
     */
    @Test public void traderProfileShowsHeaderCountsAndActions() {
        net.on(REST + "profiles", profile("id-alpha", "alphaone")).on(REST + "follows", "[{\"follower_id\":\"a\"},{\"follower_id\":\"b\"}]")
           .on(REST + "copies", "[{\"copier_id\":\"c\"}]").on(REST + "rpc/clan_tags", "[{\"user_id\":\"id-alpha\",\"tag\":\"WOLF\"}]")
           .on(REST + "rpc/trader_trades", "[{\"symbol\":\"BONK\",\"pnl_usd\":42,\"closed_at\":\"" + java.time.Instant.now() + "\"}]")
           .on(REST + "rpc/founders", "[{\"user_id\":\"id-alpha\",\"founder_rank\":2}]");
        // Clearing the static list makes this test request rpc/founders itself instead of reusing
        // a list read by another test.
        Trader.founders = null; // the list is kept for the run once read
        MainActivity a = TestNet.open();
        // The handle is passed with "@" and mixed case; the path checked at the end shows it is
        // sent as handle=eq.alphaone.
        a.openTrader("@AlphaOne");
        // WOLF comes from the clan_tags route and BONK from trader_trades; the founder badge is
        // waited for separately because it arrives through its own request.
        TestNet.until(() -> TestNet.shows(a.root, "⚑  WOLF") && TestNet.shows(a.root, "Best coins: BONK"));
        TestNet.until(() -> described(a.root, "Founder")); // the founders list is keyed by user id
        assertTrue(TestNet.shows(a.root, "ALPHAONE Trader"));
        assertTrue(TestNet.shows(a.root, "X @alphaone_x"));
        // The trade's pnl_usd of 42 is shown signed, as "+$42".
        assertTrue(TestNet.shows(a.root, "+$42"));
        assertTrue(TestNet.shows(a.root, "Month replay"));
        assertTrue(net.requests(REST + "profiles").get(0).getPath().contains("handle=eq.alphaone"));
    }

    /** Whether a shown view in v carries the description d, as the title badges do. */
    static boolean described(View v, String d) {
        // Follows the same rule as find, skipping hidden subtrees, but matches the content
        // description; contentEquals is used because the description is a CharSequence.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v.getContentDescription() != null && d.contentEquals(v.getContentDescription())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (described(((ViewGroup) v).getChildAt(i), d)) return true;
        return false;
    }

    @Test public void followFromProfileAndItsRefusal() throws Exception {
        // The bare "rpc" prefix answers every rpc call this page makes with an empty list.
        net.on(REST + "profiles", profile("id-beta", "betatwo")).on(REST + "copies", "[]").on(REST + "rpc", "[]");
        // GET on follows returns an empty set, so the button starts as "Follow"; the POST is
        // refused with 403 and a message the page must show.
        byMethod(REST + "follows", "[]", 403, "{\"message\":\"You can't follow yourself twice.\"}");
        MainActivity a = TestNet.open();
        signIn();
        a.openTrader("betatwo");
        // Clicking before Social.followingRead is set would race the load of the user's follow
        // set.
        TestNet.until(() -> find(a.root, "Follow") != null && Social.followingRead);   // your follow set is read first
        TextView button = find(a.root, "Follow");
        button.performClick();
        TestNet.until(() -> TestNet.shows(a.root, "You can't follow yourself twice."));
        // After the refusal the button falls back to "Follow" and the id is left out of
        // Social.FOLLOWING.
        assertEquals("Follow", button.getText().toString());
        assertTrue(!Social.FOLLOWING.contains("id-beta"));
        byMethod(REST + "follows", "[]", 201, "");
        button.performClick();
        TestNet.until(() -> button.getText().toString().equals("Following"));
        assertTrue(Social.FOLLOWING.contains("id-beta"));
        // Only the POST body is checked; the GETs on the same path are skipped by the filter.
        String sent = net.requests(REST + "follows").stream().filter(r -> r.getMethod().equals("POST")).findFirst().get().getBody().readUtf8();
        assertTrue(sent.contains("\"follower_id\":\"" + ME + "\"") && sent.contains("\"followee_id\":\"id-beta\""));
    }

    @Test public void peopleSearchListsMatchesWithFollowButtons() throws Exception {
        net.on(REST + "profiles", "[{\"id\":\"id-gam\",\"handle\":\"gamma\",\"display_name\":\"Gamma G\"}]").on(REST + "follows", "[]");
        MainActivity a = TestNet.open();
        signIn();
        // The query "@gam(" is sent as handle.ilike.*gam*, so both the "@" and the "(" are gone
        // from the pattern.
        MainActivity.searchPeopleClick(a, "@gam(", null);
        TestNet.until(() -> TestNet.shows(a.root, "@gamma"));
        assertTrue(find(a.root, "Follow") != null);
        assertTrue(net.requests(REST + "profiles").get(0).getPath().contains("handle.ilike.*gam*"));
    }

    /**
     * ISO-8601 timestamp of the current moment, used as closed_at so trade rows count as recent.
     */
    static String now() { return java.time.Instant.now().toString(); }

    @Test public void watchLiveShowsTheirWalletPricedAndPaid() {
        // The address route points the balance lookup at WalletL; 100 units of MintL1 at a price
        // of 3 give the "$300" checked below.
        net.on(REST + "rpc/pay_address", "[{\"address\":\"WalletL\"}]")
           .on(REST + "rpc/profile_holdings", "[{\"mint\":\"MintL1\",\"cost_usd\":100,\"amount\":100}]")
           .on("/lite-api.jup.ag/ultra/v1/balances/WalletL", "{\"SOL\":{\"uiAmount\":2},\"MintL1\":{\"uiAmount\":100}}")
           .on("/api.dexscreener.com/tokens/v1/solana/MintL1", "[{\"baseToken\":{\"address\":\"MintL1\",\"symbol\":\"LIVEC\"},\"priceUsd\":\"3\"}]");
        MainActivity a = TestNet.open();
        LiveWatch.open(a, "WatchMe");
        TestNet.until(() -> TestNet.shows(a.root, "●  Live · updated just now") && TestNet.shows(a.root, "LIVEC"));
        assertTrue(TestNet.shows(a.root, "$300"));
        // "WatchMe" reaches the server lower-cased, as p_handle "watchme".
        assertTrue(net.requests(REST + "rpc/pay_address").get(0).getBody().readUtf8().contains("\"p_handle\":\"watchme\""));
    }

    @Test public void monthReplayPlaysTheirClosedTrades() {
        net.on(REST + "rpc/trader_trades", "[{\"symbol\":\"MOON\",\"mint\":\"MintM\",\"pnl_usd\":25,\"size_usd\":100,\"closed_at\":\"" + now() + "\"}]");
        MainActivity a = TestNet.open();
        Trader.playMonth(a, "id-month", "monthly");
        TestNet.until(() -> TestNet.shows(a.root, "Save picture"));
        // The replay is confirmed by the pushed page whose first child is a Month.Player.
        assertTrue(a.stack.stream().anyMatch(v -> v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof Month.Player));
    }

    @Test public void copySimCompoundsTheirTradesAndRerunsOnAmount() {
        // A single trade of +20% is enough for "1 of 1 copies made money".
        net.on(REST + "rpc/trader_trades", "[{\"pnl_pct\":20,\"closed_at\":\"" + now() + "\"}]");
        MainActivity a = TestNet.open();
        Replay.copySim(a, "id-sim", "simmy");
        TestNet.until(() -> TestNet.shows(a.root, "1 of 1 copies made money"));
        // The default run starts from Ui.money(1000) over 30 days at about 5% a copy.
        assertTrue(TestNet.shows(a.root, "Starting with " + Ui.money(1000) + " 30 days ago and copying their 1 trade at about 5%"));
        // A trailing ".00" is dropped so the text matches the amount chip's label; tapping it
        // reruns the simulation from 5000.
        tap(a.root, Ui.money(5000).replace(".00", ""));
        assertTrue(TestNet.shows(a.root, "Starting with " + Ui.money(5000)));
        // The trade closed now, so it still falls inside a 7-day window.
        tap(a.root, "7 days");
        assertTrue(TestNet.shows(a.root, "copying their 1 trade"));
    }

    @Test public void copyTabAddsATraderByHandle() throws Exception {
        // pay_address resolves the handle to WalletC, whose balance of 5 MintC becomes the copy's
        // starting snapshot.
        net.on(REST + "rpc/pay_address", "[{\"address\":\"WalletC\"}]").on("/lite-api.jup.ag/ultra/v1/balances/WalletC", "{\"MintC\":{\"uiAmount\":5}}");
        MainActivity a = TestNet.open();
        signIn();
        a.show("copy");
        TestNet.until(() -> find(a.root, "Copy") != null);
        ((android.widget.EditText) field(a.root)).setText("@copyzed");
        tap(a.root, "Copy");
        TestNet.until(() -> TestNet.shows(a.root, "@copyzed") && TestNet.shows(a.root, "TRADERS YOU COPY"));
        // "$25 a copy" matches the fixed default of 25 asserted in copySizingRules.
        assertTrue(TestNet.shows(a.root, "$25 a copy"));
        // Typed as "@copyzed", the copy is stored and looked up as "copyzed".
        assertEquals("WalletC", Copy.find("copyzed").wallet);
        assertEquals(Double.valueOf(5), Copy.find("copyzed").snap.get("MintC"));
    }

    /** The first text field under v. */
    static View field(View v) {
        // Unlike find, there is no visibility check here; the first EditText in depth-first order
        // is returned, or null when there is none.
        if (v instanceof android.widget.EditText) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = field(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Builds a copy signal from "sizer" for MintS and SZ, the same mint and symbol as the Coin in
     * copySkipRules.
     */
    static Copy.Signal signal(String kind, double usd) {
        Copy.Signal s = new Copy.Signal();
        s.handle = "sizer"; s.kind = kind; s.usd = usd; s.mint = "MintS"; s.symbol = "SZ";
        return s;
    }

    @Test public void copySizingRules() throws Exception {
        MainActivity a = TestNet.open();
        Copy.Signal buy = signal("buy", 300);
        assertEquals(25, CopyMore.amount(a, new JSONObject(), buy), 1e-9);                            // fixed default
        assertEquals(400, CopyMore.amount(a, new JSONObject("{\"usd\":400}"), buy), 1e-9);             // fixed ignores the cap
        assertEquals(100, CopyMore.amount(a, new JSONObject("{\"size\":\"theirs\"}"), buy), 1e-9); // 50% of 300, capped at 100
        // With max 0 the cap is off, so "theirs" yields half of 300, 150.
        assertEquals(150, CopyMore.amount(a, new JSONObject("{\"size\":\"theirs\",\"max\":0}"), buy), 1e-9);
        // A signal with no known size passes NaN through instead of a number.
        assertTrue(Double.isNaN(CopyMore.amount(a, new JSONObject("{\"size\":\"theirs\"}"), signal("buy", Double.NaN))));
        // "mine" sizes from the user's own cash: 2% of a.book.cash.
        assertEquals(a.book.cash * 0.02, CopyMore.amount(a, new JSONObject("{\"size\":\"mine\",\"pctMine\":2,\"max\":0}"), buy), 1e-6);
        // max 1500 is shown as "$1.5k" and tp 50 as "target +50%".
        assertEquals("2% of your money a copy, up to $1.5k · target +50%",
                CopyMore.describe(a, new JSONObject("{\"size\":\"mine\",\"pctMine\":2,\"max\":1500,\"tp\":50}")));
    }

    /**
     * skip returns null when the copy goes ahead, or otherwise the reason text shown to the user.
     */
    @Test public void copySkipRules() throws Exception {
        MainActivity a = TestNet.open();
        Coin c = new Coin();
        c.symbol = "SZ"; c.mint = "MintS"; c.liquidity = 50_000; c.price = 1.2;
        Copy.Signal buy = signal("buy", 300);
        buy.px = 1.0;
        // An until of 1000 already lies before now, so every signal is refused as ended.
        assertTrue(CopyMore.skip(a, new JSONObject("{\"until\":1000}"), c, buy).startsWith("Your copy of @sizer ended"));
        // With default settings a sell is copied.
        assertEquals(null, CopyMore.skip(a, new JSONObject(), c, signal("sell", 10)));
        assertTrue(CopyMore.skip(a, new JSONObject("{\"sells\":\"keep\"}"), c, signal("sell", 10)).contains("keep your bag"));
        Copy.Signal add = signal("buy", 300);
        add.add = true;
        // skipUnsafe false turns off that check in each case here, so only the rule under test can
        // refuse the signal; an add to an existing position is refused when only new coins are
        // copied.
        assertTrue(CopyMore.skip(a, new JSONObject("{\"adds\":\"new\",\"skipUnsafe\":false}"), c, add).contains("only new coins"));
        // The trader's 300 is under the minimum of 500.
        assertTrue(CopyMore.skip(a, new JSONObject("{\"minUsd\":500,\"skipUnsafe\":false}"), c, buy).contains("under the"));
        // Liquidity of 50,000 is below the 100,000 required.
        assertTrue(CopyMore.skip(a, new JSONObject("{\"minLiq\":100000,\"skipUnsafe\":false}"), c, buy).contains("minimum"));
        // The coin now costs 1.2 against the trader's 1.0, 20% above, which is more than the
        // default 10% allowance.
        assertTrue(CopyMore.skip(a, new JSONObject("{\"skipUnsafe\":false}"), c, buy).contains("more than the 10% you allow"));
        // At 1.05 the move is 5%, inside the allowance, so the buy goes ahead.
        c.price = 1.05;
        assertEquals(null, CopyMore.skip(a, new JSONObject("{\"skipUnsafe\":false}"), c, buy));
    }

    @Test public void smartMoneyAndTopTradersOnFind() {
        // Smart money is served from a different host than REST, and the test runs signed out.
        net.on("/api.quillet.example/rest/v1/rpc/smart_money", "[{\"user_id\":\"u9\",\"handle\":\"whale\",\"rank\":2,\"mint\":\"MintW\",\"symbol\":\"WHALEC\",\"usd\":5000,\"at\":\"" + now() + "\"}]");
        MainActivity a = TestNet.open();
        a.show("copy");
        tap(a.root, "Find traders");
        TestNet.until(() -> TestNet.shows(a.root, "WHALEC") && TestNet.shows(a.root, "@whale"));
        assertTrue(TestNet.shows(a.root, "SMART MONEY") && TestNet.shows(a.root, "2nd"));   // the podium place is the rank
    }

    @Test public void feedShowsBuysAndSellsWithTheBusyStrip() throws Exception {
        // One surge row feeds the busy strip, shown as $HOTC; one trade row with both open and
        // close times feeds the list.
        net.on(REST + "rpc/feed_surges", "[{\"mint\":\"MintHot\",\"symbol\":\"HOTC\",\"people\":4,\"trades\":5,\"wins\":3}]")
           .on(REST + "rpc/feed_trades", "[{\"uid\":\"u7\",\"handle\":\"feeder\",\"symbol\":\"fdc\",\"mint\":\"MintF\",\"size_usd\":120,\"pnl_usd\":30,"
                + "\"opened_at\":\"" + java.time.Instant.now().minusSeconds(3600) + "\",\"closed_at\":\"" + now() + "\"}]");
        MainActivity a = TestNet.open();
        signIn();
        MainActivity.profileRowClick(a, new String[]{"feed", "Everyone's trades"}, null);
        // One trade shows as both a buy and a sell line, and the lower-case "fdc" is shown as
        // $FDC.
        TestNet.until(() -> TestNet.shows(a.root, "@feeder bought $FDC") && TestNet.shows(a.root, "@feeder sold $FDC") && TestNet.shows(a.root, "$HOTC"));
        tap(a.root, "Sells");
        // The Sells filter hides the buy line without a new request.
        assertTrue(!TestNet.shows(a.root, "@feeder bought $FDC"));
        tap(a.root, "Following");
        // Switching to Following triggers a second feed request whose body carries scope
        // "following".
        TestNet.until(() -> net.requests(REST + "rpc/feed_trades").size() == 2);
        assertTrue(net.requests(REST + "rpc/feed_trades").get(1).getBody().readUtf8().contains("\"scope\":\"following\""));
    }

    @Test public void messagesListThreadAndSend() throws Exception {
        // The friend row gives the name, the unread count 2 and the last message "gm"; the thread
        // holds one message each way.
        net.on(REST + "rpc/dm_friends", "[{\"uid\":\"u-dm\",\"handle\":\"pal\",\"display_name\":\"Pal\",\"unread\":2,\"last_body\":\"gm\"}]")
           .on(REST + "rpc/dm_with", "[{\"id\":2,\"from_id\":\"u-dm\",\"body\":\"wagmi\"},{\"id\":1,\"from_id\":\"" + ME + "\",\"body\":\"hello pal\"}]")
           .on(REST + "rpc/dm_read", "").on(REST + "rpc/dm_send", "[{\"ok\":true}]");
        MainActivity a = TestNet.open();
        signIn();
        MainActivity.profileRowClick(a, new String[]{"messages", "Messages"}, null);
        TestNet.until(() -> TestNet.shows(a.root, "Pal"));
        assertTrue(TestNet.shows(a.root, "gm") && TestNet.shows(a.root, "2"));
        tap(a.root, "Pal");
        TestNet.until(() -> TestNet.shows(a.root, "wagmi") && TestNet.shows(a.root, "hello pal"));
        ((android.widget.EditText) field(a.stack.get(a.stack.size() - 1))).setText("  to the moon ");
        tap(a.root, "Send");
        TestNet.until(() -> net.requests(REST + "rpc/dm_send").size() == 1);
        JSONObject sent = new JSONObject(net.requests(REST + "rpc/dm_send").get(0).getBody().readUtf8());
        assertEquals("u-dm", sent.getString("p_to"));
        // The surrounding spaces are trimmed before sending.
        assertEquals("to the moon", sent.getString("p_body"));
    }

    @Test public void sendACoinToAFriend() throws Exception {
        // The friend whose relation is "block" must be left out of the picker.
        net.on(REST + "rpc/dm_friends", "[{\"uid\":\"u-f1\",\"display_name\":\"Friendly\"},{\"uid\":\"u-f2\",\"display_name\":\"Blocked One\",\"relation\":\"block\"}]")
           .on(REST + "rpc/dm_send", "[{\"ok\":true}]");
        MainActivity a = TestNet.open();
        signIn();
        Coin c = new Coin();
        c.mint = "MintGift"; c.symbol = "GIFT";
        AppFeel.sendToFriend(a, c);
        TestNet.until(() -> TestNet.shows(a.root, "Friendly"));
        assertTrue(!TestNet.shows(a.root, "Blocked One"));
        tap(a.root, "Friendly");
        TestNet.until(() -> TestNet.shows(a.root, "Sent $GIFT to Friendly."));
        JSONObject sent = new JSONObject(net.requests(REST + "rpc/dm_send").get(0).getBody().readUtf8());
        // The coin travels as p_mint beside the recipient in p_to.
        assertEquals("MintGift", sent.getString("p_mint"));
        assertEquals("u-f1", sent.getString("p_to"));
    }

    @Test public void muteOrBlockFromAConversation() throws Exception {
        net.on(REST + "rpc/dm_friends", "[{\"uid\":\"u-bl\",\"handle\":\"pest\",\"display_name\":\"Pest\",\"last_body\":\"buy my coin\"}]")
           .on(REST + "rpc/dm_set_relation", "[{\"ok\":true}]");
        MainActivity a = TestNet.open();
        signIn();
        Dm.open(a);
        TestNet.until(() -> TestNet.shows(a.root, "Pest"));
        View row = find(a.root, "Pest");
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        tap(a.root, "Block");
        // The route is swapped before the list reloads, so the refreshed row carries the block
        // relation and reads "Blocked · buy my coin".
        net.on(REST + "rpc/dm_friends", "[{\"uid\":\"u-bl\",\"handle\":\"pest\",\"display_name\":\"Pest\",\"last_body\":\"buy my coin\",\"relation\":\"block\"}]");
        TestNet.until(() -> TestNet.shows(a.root, "Blocked.") && TestNet.shows(a.root, "Blocked · buy my coin"));
        JSONObject sent = new JSONObject(net.requests(REST + "rpc/dm_set_relation").get(0).getBody().readUtf8());
        assertEquals("block", sent.getString("p_kind"));
        assertEquals("u-bl", sent.getString("p_who"));
    }

    @Test public void inboxRowsInviteAnswerAndReadStamp() throws Exception {
        // Four notifications: a follow, a clan invite, an unknown kind and one already read.
        net.on(REST + "notifications", "[{\"id\":11,\"kind\":\"follow\",\"actor\":{\"handle\":\"fan\"}},"
                + "{\"id\":12,\"kind\":\"clan_invite\",\"data\":{\"invite\":77,\"name\":\"Wolves\"},\"actor\":{\"display_name\":\"Chief\"}},"
                + "{\"id\":13,\"kind\":\"mystery\"},{\"id\":14,\"kind\":\"clan_joined\",\"read_at\":\"" + now() + "\",\"actor\":{\"handle\":\"newbie\"}}]")
           .on(REST + "rpc/clan_invite_respond", "[]").on("/backend.example/", "[]");
        MainActivity a = TestNet.open();
        signIn();
        MainActivity.profileRowClick(a, new String[]{"inbox", "Notifications"}, null);
        TestNet.until(() -> TestNet.shows(a.root, "@fan followed you"));
        assertTrue(TestNet.shows(a.root, "Chief invited you to Wolves") && TestNet.shows(a.root, "@newbie accepted your clan invite"));
        TestNet.until(() -> net.requests(REST + "notifications?id=in.").size() == 1);
        // The read stamp names ids 11 and 12 only; 13, the unknown kind, and 14, already read, are
        // left out.
        assertTrue(net.requests(REST + "notifications?id=in.").get(0).getPath().startsWith(REST + "notifications?id=in.(11,12)"));
        tap(a.root, "Accept");
        TestNet.until(() -> TestNet.shows(a.root, "You joined."));
        JSONObject sent = new JSONObject(net.requests(REST + "rpc/clan_invite_respond").get(0).getBody().readUtf8());
        // Accept sends the invite's own id, 77 from the notification data, not the notification id
        // 12.
        assertEquals(77, sent.getLong("p_invite"));
        assertTrue(sent.getBoolean("p_accept"));
    }

    @Test public void inviteShowsReferralsAndClaims() throws Exception {
        // Of the two invitees one has traded, which gives "2 (1 trading)".
        net.on(REST + "rpc/my_referrals", "[]").on(REST + "rpc/my_invites", "[{\"handle\":\"recruit\",\"traded\":true},{\"handle\":\"lurker\",\"traded\":false}]")
           .on(REST + "rpc/claim_invite", "[{\"ok\":false,\"why\":\"That's your own invite.\"}]");
        MainActivity a = TestNet.open();
        signIn();
        MainActivity.profileRowClick(a, new String[]{"invite", "Invite friends"}, null);
        TestNet.until(() -> TestNet.shows(a.root, "Who joined through you  ·  2 (1 trading)"));
        EditText claim = (EditText) field(a.stack.get(a.stack.size() - 1));
        claim.setText("Trader 006");
        tap(a.root, "Save");
        TestNet.until(() -> TestNet.shows(a.root, "That's your own invite."));
        // Replacing the route lets the second Save succeed.
        net.on(REST + "rpc/claim_invite", "[{\"ok\":true}]");
        tap(a.root, "Save");
        TestNet.until(() -> TestNet.shows(a.root, "Saved. You get 10% off"));
        // The first recorded claim was sent with the handle exactly as typed, space and capitals
        // kept.
        assertEquals("Trader 006", new JSONObject(net.requests(REST + "rpc/claim_invite").get(0).getBody().readUtf8()).getString("p_handle"));
    }

    @Test public void linkXThroughTheBrowserAndSaveIt() throws Exception {
        // authorize returns the URL to open, user starts with no identities, and the profiles
        // routes hold the current socials and the saved result.
        net.on("/db.example/auth/v1/user/identities/authorize", "{\"url\":\"https://x.example/oauth\"}")
           .on("/db.example/auth/v1/user", "{\"identities\":[]}")
           .on(REST + "profiles?id=eq." + ME + "&select=socials", "[{\"socials\":{\"twitch\":{\"h\":\"tw\"}}}]")
           .on(REST + "profiles?id=eq." + ME, "[{\"socials\":{\"twitch\":{\"h\":\"tw\"},\"x\":{\"h\":\"xhandle\",\"v\":1}}}]");
        MainActivity a = TestNet.open();
        signIn();
        a.openSettings("linked");
        TestNet.until(() -> find(a.root, "Not linked") != null);
        Socials.start(a, "x");
        TestNet.until(() -> org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity() != null);
        // The sign-in page opens as an activity whose data is the returned URL.
        assertEquals("https://x.example/oauth", org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getDataString());
        // After the browser step the user carries a twitter identity named "@xhandle".
        net.on("/db.example/auth/v1/user", "{\"identities\":[{\"provider\":\"twitter\",\"identity_data\":{\"user_name\":\"@xhandle\"}}]}");
        Socials.resumed(a, true);
        TestNet.until(() -> TestNet.shows(a.root, "X linked as @xhandle.") && find(a.root, "@xhandle") != null);   // the row too
        // The PATCH must keep the existing twitch entry and add x with the "@" removed.
        JSONObject patch = new JSONObject(net.requests(REST + "profiles?id=eq." + ME).stream().filter(r -> r.getMethod().equals("PATCH")).findFirst().get().getBody().readUtf8());
        assertEquals("tw", patch.getJSONObject("socials").getJSONObject("twitch").getString("h"));
        assertEquals("xhandle", patch.getJSONObject("socials").getJSONObject("x").getString("h"));
    }

    @Test public void presenceCountAndOnlineDots() throws Exception {
        net.on(REST + "rpc/presence_counts", "[{\"online\":7}]").on(REST + "rpc/presence_online_ids", "[{\"user_id\":\"u-on\"}]")
           .on(REST + "rpc/leaderboard", "[{\"user_id\":\"u-on\",\"display_name\":\"Onliner\",\"rank\":1}]")
           .on(REST + "profiles", "[{\"id\":\"u-on\",\"handle\":\"onliner\"}]");
        // Resetting both statics makes the online set look unread, so the test sees it being
        // fetched.
        Faces.onlineAt = 0;   // as in a fresh process: the online set (kept a minute) is not read yet
        Faces.asking = false;
        MainActivity a = TestNet.open();
        a.show("ranks");
        // Runs the presence loop's first round while signed out, when no count line may appear.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);   // the presence loop's first round
        assertTrue(!TestNet.shows(a.root, "online now"));   // signed out: no line
        signIn();
        a.show("ranks");
        // drain runs pending work, showing the count arrives while the board is built.
        TestNet.drain();   // counted as the board is built, not 30 s later by the presence loop
        assertTrue(TestNet.shows(a.root, "●  7 online now"));
        // The dot follows the name because u-on is in the online ids, and a presence ping must
        // also have been sent.
        TestNet.until(() -> TestNet.shows(a.root, "Onliner  ●") && net.requests(REST + "rpc/presence_ping").size() > 0);
    }

    @Test public void ownProfileTabShowsYouAndYourPages() throws Exception {
        // The three follow rows are counted, giving the "3" below.
        net.on(REST + "profiles", profile(ME, "mehandle")).on(REST + "follows", "[{\"x\":1},{\"x\":2},{\"x\":3}]").on(REST + "rpc", "[]");
        MainActivity a = TestNet.open();
        a.show("profile");
        assertTrue(TestNet.shows(a.root, "Sign in to get your @"));
        signIn();
        // Passing true shows the tab again once the session is in.
        MainActivity.runEnsureServer(a, null, true);   // the wallet's session is in: the tab shown follows
        TestNet.until(() -> TestNet.shows(a.root, "MEHANDLE Trader") && TestNet.shows(a.root, "Edit profile"));
        TestNet.until(() -> TestNet.shows(a.root, "3"));
        assertTrue(TestNet.shows(a.root, "Messages") && TestNet.shows(a.root, "Invite friends"));
        // The user's own profile is fetched with Social.COLS as the column list, filtered on ME.
        assertTrue(net.requests(REST + "profiles?select=" + Social.COLS + "&id=eq." + ME).size() > 0);
        // Each page is opened, checked as the top of a.stack, and popped, so the next tap starts
        // from the profile tab again.
        for (String page : new String[]{"Tracked wallets", "Rug check", "What if I'd held"}) { // each row opens its page
            tap(a.root, page);
            assertTrue(TestNet.shows(a.stack.get(a.stack.size() - 1), page));
            a.pop();
        }
    }
}
