/*
 * Drives the app's trading paths under Robolectric, with TestNet's local server standing in for
 * every host the app calls. Before each test, fresh() clears by reflection the statics that hold
 * sign-ins, the wallet and the practice book, and pins the book's cost model, its random seed and
 * Live's slippage, fee and SOL price, since these are process-wide and would otherwise carry over
 * between tests. Practice tests use find, tap and key to work the sheets in the window, then read
 * Book's cash, positions and trades. Live tests use chainThatLands to play Jupiter, the wallet
 * service and the RPC, and use TestNet.until to run the main looper until the awaited text or
 * reply shows up.
 */
package app.raldaria.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 23-26, 29, 30, 33 and 42: practice trades, flash buys, orders, the book's sync, the
 *  real-money sheet on Jupiter and the chain, and the guard before real money. */
@RunWith(RobolectricTestRunner.class)
public class TradingTest {
    /**
     * ME is addr(9), the 32 bytes of 9 in Base58. It is the address that signedInWallet stores for
     * the wallet.
     */
    static final String MINT = "MintCat1111111111111111111111111111111111111", ME = addr(9);
    private TestNet net;

    /** A Solana address made of one byte repeated. */
    static String addr(int b) {
        // 32 bytes is the length of a Solana public key, so any byte value gives a well-formed,
        // distinct address.
        byte[] k = new byte[32];
        java.util.Arrays.fill(k, (byte) b);
        return Live.Base58.encode(k);
    }

    @Before public void up() throws Exception {
        fresh();
        net = new TestNet();
    }

    @After public void down() throws Exception { net.close(); }

    /** The app keeps its sign-ins and its book in statics; each test starts from none. */
    static void fresh() throws Exception {
        // Each pair names a class and a static field to set to null. A name that doesn't exist
        // throws NoSuchFieldException and fails the setup, and an instance field would throw,
        // because there is no object to set it on.
        for (String[] f : new String[][]{{"Book", "shared"}, {"Wallet", "prefs"}, {"Wallet", "token"}, {"Wallet", "id"},
                {"Wallet", "address"}, {"Supa", "prefs"}, {"Supa", "token"}, {"Supa", "refresh"}, {"Supa", "uid"}}) {
            java.lang.reflect.Field x = Class.forName("app.raldaria.preview." + f[0]).getDeclaredField(f[1]);
            x.setAccessible(true);
            x.set(null, null);
        }
        java.lang.reflect.Field pass = Discipline.class.getDeclaredField("pass");
        pass.setAccessible(true);
        pass.set(null, false);
        Book.realistic = true;
        Book.RNG.setSeed(1); // no random drop in the first draws
        // Later asserts rely on these values. The quote path must carry slippageBps=500 and
        // platformFeeBps=100, and picking 3% on the sheet must turn into 300.
        Live.SLIPPAGE_BPS = 500;
        Live.FEE_BPS = 100;
        Live.solPx = 150;
    }

    /** A wallet kept from an earlier sign-in, as the wallet service left it. */
    static void signedInWallet() {
        // commit writes synchronously, so the token, id and address are in the prefs before the
        // test opens the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("wallet", Context.MODE_PRIVATE).edit()
                .putString("token", "tok").putString("id", "w1").putString("address", ME).commit();
    }

    static Coin coin(double price, double liquidity) {
        Coin c = new Coin();
        // pool "PoolCat1" is the key the tests use to look up Book.pos, and it is the pool a sold
        // trade keeps.
        c.pool = "PoolCat1"; c.mint = MINT; c.symbol = "CAT"; c.name = "Cat"; c.price = price; c.liquidity = liquidity;
        return c;
    }

    /** Taps the last shown view whose text starts with label (a sheet's button comes after its title). */
    static void tap(View root, String label) {
        TextView v = find(root, label, false, null);
        assertNotNull("no " + label + " in " + TestNet.texts(root), v);
        v.performClick();
    }

    /** Taps the shown view whose text is label. */
    static void key(View root, String label) { find(root, label, true, null).performClick(); }

    /**
     * Walks the views depth-first, skipping any view that isn't visible together with its whole
     * subtree. Each match replaces last, so the result is the match that comes last in window
     * order. For example, with a title "Buy CAT" followed by a button "Buy CAT", the button is
     * returned. With exact, the text must equal label; without it, the text only has to start with
     * label.
     */
    static TextView find(View v, String label, boolean exact, TextView last) {
        if (v.getVisibility() != View.VISIBLE) return last;
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (s != null && (exact ? s.equals(label) : s.startsWith(label))) last = (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            last = find(((ViewGroup) v).getChildAt(i), label, exact, last);
        return last;
    }

    // ---- practice buy and sell on the sheet --------------------------------------------

    @Test public void practiceBuyAndSellOnTheSheet() {
        MainActivity a = TestNet.open();
        Coin c = coin(0.01, 1_000_000);
        a.tradeSheet(c, true, null);
        // The three key taps type 100, which is why the buy button then reads "Buy $100".
        key(a.root, "1"); key(a.root, "0"); key(a.root, "0");
        tap(a.root, "Buy $100");
        Book.Pos p = a.book.pos.get("PoolCat1");
        assertEquals(100, p.cost, 1e-9);
        // $100 less 1.25% and half a cent of costs, at the price moved 0.02% by the buy
        assertEquals((100 - 1.255) / (0.01 * (1 + 100 / 500_000.0)), p.units, 1e-6);
        // Cash falls by exactly the $100 spent; the costs are taken out of the units bought, not
        // charged to cash on top.
        assertEquals(99_900, a.book.cash, 1e-9);

        c.price = 0.02;
        a.tradeSheet(c, false, null);
        // About 9872.5 units at 0.02 bring roughly $197.45. Less about $2.47 of costs and the $100
        // basis, that leaves realised near $95.
        tap(a.root, "Sell 100%");
        assertNull(a.book.pos.get("PoolCat1"));
        assertTrue(a.book.realised > 90); // the coin doubled
        // trades.get(0) is the newest trade, so after a buy and then a sell it is the sell.
        assertEquals("sell", a.book.trades.get(0).side);
    }

    // ---- flash buy and quick sell ------------------------------------------------------

    @Test public void flashBuyThenQuickSell() {
        MainActivity a = TestNet.open();
        Coin c = coin(0.01, 1_000_000);
        a.flashBuy(c, 0);
        assertTrue(TestNet.shows(a.root, "Set your Flash Buy amount first."));
        a.pop();
        a.flashBuy(c, 250);
        assertEquals(250, a.book.pos.get("PoolCat1").cost, 1e-9);
        // Closes the whole flash position at the same price, which removes the position and shows
        // the "Sold 100%" message.
        MainActivity.flashCloseTap(a, c, a.root);
        assertNull(a.book.pos.get("PoolCat1"));
        assertTrue(TestNet.shows(a.root, "Sold 100% of your CAT (practice)."));
    }

    // ---- the practice account's costs, reverts and P&L ----------------------------------

    @Test public void bookCostsRevertsAndProfit() {
        Book b = Book.shared(RuntimeEnvironment.getApplication());
        assertEquals(100_000, b.cash, 0);
        Coin thin = coin(1, 20_000);
        // $1,000 into $20,000 of liquidity moves the price 10%, over the 5% cap: it reverts for half a cent.
        String err = b.buyHand(thin, 1000);
        assertTrue(err, err.startsWith("Reverted"));
        // A revert still costs the network fee, and that fee is the only change to cash.
        assertEquals(100_000 - Book.NETWORK_USD, b.cash, 1e-9);
        assertEquals(1, b.failures().length());
        // On $0.005, 1.25% plus half a cent is more than the amount itself, so the buy is refused
        // before any price is looked at.
        assertEquals("That's less than the fees on a trade.", b.buy(thin, 0.005));
        // After the revert, cash is 100,000 less half a cent. The message shows it as $99,999.99.
        assertEquals("You only have $99,999.99 of practice cash.", b.buy(thin, 200_000));

        Coin c = coin(2, Double.NaN); // no liquidity known: no impact
        assertNull(b.buy(c, 100));
        // With impact at zero the fill is at exactly 2, so units = (100 − 1.255) / 2 = 49.3725.
        double units = (100 - Book.costs(100)) / 2;
        // At the unchanged price the position is worth units × 2 = 100 − costs, so its P&L is
        // −costs.
        assertEquals(-Book.costs(100), b.pos.get("PoolCat1").pnl(), 1e-9); // a fresh buy starts down by its costs
        c.price = 3;
        assertNull(b.sell(c, 0.5));
        // Selling half at 3: 24.686 units × 3 = 74.059 in proceeds, less costs of 0.931 and half
        // the $100 basis (50), gives realised ≈ 23.13.
        assertEquals(units / 2 * 3 - Book.costs(units / 2 * 3) - 50, b.realised, 1e-9);
        b.reset();
        assertEquals(100_000, b.cash, 0);
        assertTrue(b.pos.isEmpty());

        // This stays false only until fresh() sets it back to true for the next test.
        Book.realistic = false;
        assertEquals(0, Book.costs(100), 0);
        assertEquals(0, Book.impact(thin, 1000), 0);
    }

    // ---- the practice trades page -------------------------------------------------------

    @Test public void practiceTradesPageShowsCostsAndFailures() {
        MainActivity a = TestNet.open();
        a.book.buyHand(coin(1, 20_000), 1000); // reverts
        a.book.buy(coin(1, 1_000_000), 100);
        Pages.practice(a);
        // The summary counts only the filled $100 buy as a trade, and its 1.255 of costs shows as
        // $1.26. The revert shows up separately as "Failed".
        assertTrue(TestNet.texts(a.root).toString(), TestNet.shows(a.root, "1 trade · paid about $1.26 in costs"));
        assertTrue(TestNet.shows(a.root, "Failed"));
        assertTrue(TestNet.shows(a.root, "Bought CAT"));
    }

    // ---- buy orders at a price ----------------------------------------------------------

    @Test public void orderPlacedOnTheSheetBuysWhenThePriceGetsThere() {
        MainActivity a = TestNet.open();
        Coin c = coin(0.01, 1_000_000);
        a.orderSheet(c);
        tap(a.root, "Place order");
        JSONArray all = Orders.all(a);
        assertEquals(1, all.length());
        // The order sheet's default target is 20% under the price: 0.01 × 0.8 = 0.008.
        assertEquals(0.008, all.optJSONObject(0).optDouble("target"), 1e-12); // 20% below by default
        assertTrue(all.optJSONObject(0).optBoolean("below"));

        Orders.check(a, coin(0.009, 1_000_000), null); // not there yet
        assertEquals(1, Orders.all(a).length());
        JSONObject[] fired = {null};
        // At 0.0079 the price is under the target, so the callback gets the order. The order is
        // removed and a practice position is opened.
        Orders.check(a, coin(0.0079, 1_000_000), (o, k) -> fired[0] = o);
        assertNotNull(fired[0]);
        assertEquals(0, Orders.all(a).length());
        assertNotNull(Book.shared(a).pos.get("PoolCat1"));
    }

    @Test public void liveOrderOnlyAlerts() {
        MainActivity a = TestNet.open();
        // Added with its last argument true, this order is dropped once it is checked at 0.013,
        // but it opens no practice position.
        Orders.add(a, coin(0.01, 1e6), 0.012, 50, true);
        Orders.check(a, coin(0.013, 1e6), null);
        assertEquals(0, Orders.all(a).length());
        assertTrue(Book.shared(a).pos.isEmpty());
    }

    // ---- the practice book follows the account ------------------------------------------

    @Test public void practiceBookPullsAndPushesWithTheAccount() throws Exception {
        MoneyTest.signedInAccount();
        JSONObject server = Book.blankWeb().put("cash", 5000);
        // The server's book has cash 5000 at rev 3. pull replaces the local book with it, which is
        // why the test waits for cash to reach 5000.
        net.on("/db.example/rest/v1/practice_books", "[{\"book\":" + server + ",\"rev\":3}]");
        net.on("/db.example/rest/v1/rpc/practice_put", "[{\"ok\":true,\"rev\":4}]");
        Book b = Book.shared(RuntimeEnvironment.getApplication());
        b.pull();
        TestNet.until(() -> b.cash == 5000);
        assertEquals("Bearer at", net.requests("/db.example/rest/v1/practice_books").get(0).getHeader("Authorization"));
        assertNull(b.buy(coin(1, 1e6), 100));
        assertEquals(4900, b.cash, 1e-9);
        TestNet.until(() -> !net.requests("/db.example/rest/v1/rpc/practice_put").isEmpty()); // after the 1.5 s pause
        JSONObject put = new JSONObject(net.requests("/db.example/rest/v1/rpc/practice_put").get(0).getBody().readUtf8());
        // p_base carries the rev that was pulled (3), not the rev 4 that the put answers with.
        assertEquals(3, put.getLong("p_base"));
        assertEquals(4900, put.getJSONObject("p_book").getDouble("cash"), 1e-9);
        assertEquals(1, put.getJSONObject("p_book").getJSONObject("positions").length());
    }

    @Test public void aNewAccountSeededFromThePhoneKeepsItsSellsPools() throws Exception {
        Book b = Book.shared(RuntimeEnvironment.getApplication());
        Coin c = coin(1, 1e6);
        assertNull(b.buy(c, 100));
        c.price = 1.5;
        // A fraction of 1 sells the whole position, just as 0.5 sold half above.
        assertNull(b.sell(c, 1));                 // a round trip made signed out
        MoneyTest.signedInAccount();
        net.on("/db.example/rest/v1/practice_books", "[]"); // the account has no book yet
        b.pull();
        // With no book on the account, pull seeds one from the phone. The signed-out sell must
        // keep its pool there.
        TestNet.until(() -> b.web != null);
        assertEquals("PoolCat1", b.trades.get(0).pool);
    }

    // ---- a real buy, quoted on Jupiter, signed by the wallet and confirmed on chain ----

    /** A serialized transaction: one signature slot filled with sig, then a short message. */
    static byte[] tx(int sig) {
        // Layout: byte 0 is the signature count (1), bytes 1–64 hold the signature, and 8 message
        // bytes are left zero.
        byte[] t = new byte[1 + 64 + 8];
        t[0] = 1;
        java.util.Arrays.fill(t, 1, 65, (byte) sig);
        return t;
    }

    static String b64(byte[] b) { return java.util.Base64.getEncoder().encodeToString(b); }

    /** Plays Jupiter, the wallet service and the RPC for one trade that lands. */
    static void chainThatLands(TestNet net) {
        // The amounts are in base units: USDC has 6 decimals and SOL has 9, so 500000000 is $500
        // and 1000000000 is 1 SOL.
        net.on("/lite-api.jup.ag/ultra/v1/balances/", "{\"" + Live.USDC + "\":{\"amount\":\"500000000\",\"uiAmount\":500},"
                + "\"SOL\":{\"amount\":\"1000000000\",\"uiAmount\":1}}");
        net.on("/lite-api.jup.ag/price/v3", "{\"" + Live.SOL + "\":{\"usdPrice\":150},\"" + Live.USDC + "\":{\"usdPrice\":1}}");
        // Spending 100000000 base units ($100) at 0.01 gives 10,000 CAT, which the sheet shows as
        // "about 10.0K CAT". The threshold is 5% under outAmount, which matches the 500 bps of
        // slippage.
        net.on("/lite-api.jup.ag/swap/v1/quote", "{\"inAmount\":\"100000000\",\"outAmount\":\"10000000000\","
                + "\"otherAmountThreshold\":\"9500000000\",\"priceImpactPct\":\"0.001\"}");
        net.on("/lite-api.jup.ag/swap/v1/swap", "{\"swapTransaction\":\"" + b64(tx(0)) + "\",\"lastValidBlockHeight\":1000}");
        // The wallet signs what it is given: the first signature slot filled with 7s.
        net.routes.put("/wallet.example/v1/wallets/w1/rpc", r -> {
            // Pulls the "transaction" string out of the JSON and undoes the escaped slashes. If
            // the pattern doesn't match, the whole body is left, it starts with "{", and a blank
            // tx(0) is signed instead.
            String sent = r.getBody().readUtf8().replaceAll("(?s).*\"transaction\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
            byte[] t = sent.startsWith("{") ? tx(0) : java.util.Base64.getDecoder().decode(sent);
            // Filling the slot with 7s makes the signed transaction tx(7), whose first signature
            // is what the test expects to find on the trade.
            java.util.Arrays.fill(t, 1, 65, (byte) 7);
            return new okhttp3.mockwebserver.MockResponse().setBody("{\"data\":{\"signed_transaction\":\"" + b64(t)
                    + "\",\"signature\":\"c2ln\"}}");
        });
        net.routes.put("/wallet-site.example/rpc", r -> {
            String body = r.getBody().readUtf8();
            // Replies by the method named in the body, checked in this order. A block height of
            // 10, well under lastValidBlockHeight 1000, keeps the transaction valid while it is
            // confirmed.
            String res = body.contains("sendTransaction") ? "\"" + Live.firstSignature(tx(7)) + "\""
                    : body.contains("getSignatureStatuses") ? "{\"value\":[{\"confirmationStatus\":\"confirmed\",\"err\":null}]}"
                    : body.contains("getLatestBlockhash") ? "{\"value\":{\"blockhash\":\"11111111111111111111111111111111\",\"lastValidBlockHeight\":1000}}"
                    : body.contains("getBlockHeight") ? "10" : "null";
            return new okhttp3.mockwebserver.MockResponse().setBody("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":" + res + "}");
        });
    }

    @Test public void liveBuyQuotesSignsAndLands() {
        signedInWallet();
        chainThatLands(net);
        MainActivity a = TestNet.open();
        a.setMode("live");
        Coin c = coin(0.01, 1e6);
        CoinTop.openBuySheet(a, c, null, a.root);
        TestNet.until(() -> TestNet.shows(a.root, "You have $500.00 to spend."));
        key(a.root, "1"); key(a.root, "0"); key(a.root, "0");
        TestNet.until(() -> TestNet.shows(a.root, "A fresh price every 20 seconds."));
        assertTrue(TestNet.texts(a.root).toString(), TestNet.shows(a.root, "about 10.0K CAT"));
        String quote = net.requests("/lite-api.jup.ag/swap/v1/quote").get(0).getPath();
        // amount=100000000 is the $100 typed in, in USDC's 6 decimals.
        assertTrue(quote, quote.contains("inputMint=" + Live.USDC) && quote.contains("outputMint=" + MINT)
                && quote.contains("amount=100000000") && quote.contains("slippageBps=500") && quote.contains("platformFeeBps=100"));
        tap(a.root, "Buy CAT");
        TestNet.until(() -> !a.book.trades.isEmpty());
        Book.Trade t = a.book.trades.get(0);
        assertEquals("live-buy", t.side);
        assertEquals(Live.firstSignature(tx(7)), t.sig);
        assertEquals(100, t.usd, 1e-9);
        // The wallet call is authorised with the "tok" that signedInWallet stored.
        assertEquals("Bearer tok", net.requests("/wallet.example/v1/wallets/w1/rpc").get(0).getHeader("Authorization"));
    }

    @Test public void slippageUsedOnTheSheetIsQuotedAgain() {
        signedInWallet();
        chainThatLands(net);
        MainActivity a = TestNet.open();
        a.setMode("live");
        CoinTop.openBuySheet(a, coin(0.01, 1e6), null, a.root);
        TestNet.until(() -> TestNet.shows(a.root, "You have $500.00 to spend."));
        key(a.root, "1"); key(a.root, "0"); key(a.root, "0");
        TestNet.until(() -> TestNet.shows(a.root, "A fresh price every 20 seconds."));
        ((View) find(a.root, "Change", true, null).getParent()).performClick();
        key(a.root, "3%");
        key(a.root, "Use it");
        // Choosing 3% makes the sheet quote again, so a second quote request appears, carrying 300
        // bps.
        TestNet.until(() -> net.requests("/lite-api.jup.ag/swap/v1/quote").size() == 2);
        assertTrue(net.requests("/lite-api.jup.ag/swap/v1/quote").get(1).getPath().contains("slippageBps=300"));
    }

    @Test public void realMoneyStaysBehindTheWalletSignIn() {
        MainActivity a = TestNet.open();
        a.setMode("live");
        Coin c = coin(0.01, 1e6);
        a.flashBuy(c, 50);
        assertTrue(TestNet.shows(a.root, "Real money trades from your own wallet."));
        tap(a.root, "Open Wallet");
        assertTrue(TestNet.shows(a.root, "Sign in with your email"));
        a.moneySheet(false);
        assertTrue(TestNet.shows(a.root, "Sign in on Wallet first: real money stays behind your sign-in."));
        assertTrue(a.book.trades.isEmpty());
        // The prefix "/lite-api.jup.ag" matches every Jupiter path, so this checks that nothing at
        // all was asked of Jupiter.
        assertTrue(net.requests("/lite-api.jup.ag").isEmpty());
    }

    @Test public void jupiterRefusalsInWords() {
        String[] got = new String[2];
        // Routes keyed on the query as well tell the two calls apart by their inputMint, because
        // the longest matching prefix wins.
        net.on("/lite-api.jup.ag/swap/v1/quote?inputMint=A", 429, "{\"error\":\"Rate limit exceeded\"}");
        net.on("/lite-api.jup.ag/swap/v1/quote?inputMint=B", 400, "{\"error\":\"No routes found for the input and output mints\"}");
        Live.quote("A", "X", BigInteger.TEN, 1, (q, why) -> got[0] = why);
        Live.quote("B", "X", BigInteger.TEN, 1, (q, why) -> got[1] = why);
        TestNet.until(() -> got[0] != null && got[1] != null);
        assertEquals("Jupiter is busy. Try again in a minute.", got[0]);
        assertEquals("There's no way to trade this right now.", got[1]);
    }

    @Test public void quoteChecksBeforeRealMoney() {
        Live.Quote q = new Live.Quote();
        q.in = Live.SOL; q.out = MINT; q.inAmount = BigInteger.valueOf(995_000_000); q.outAmount = BigInteger.TEN; q.usd = Double.NaN;
        // Spending 995,000,000 lamports (0.995 SOL) out of 1.0 SOL leaves only 0.005. After the
        // change below, 0.5 SOL is left and the quote passes.
        assertEquals("That would leave too little SOL for network fees.", Live.check(q, 1.0));
        assertEquals("Couldn't read your SOL.", Live.check(q, Double.NaN));
        q.inAmount = BigInteger.valueOf(500_000_000);
        assertNull(Live.check(q, 1.0));
        q.impact = 0.06;
        // An impact of 0.06 is 6%, which is over the 500 bps (5%) cap.
        assertEquals("That would move the price 6.0%, more than your slippage cap.", Live.check(q, 1.0));
        q.in = MINT; q.out = Live.USDC; q.impact = 0; q.usd = 100; q.outAmount = BigInteger.valueOf(94_000_000);
        // When selling for USDC, 94,000,000 base units is $94 against the quote's $100 value.
        assertTrue(Live.check(q, 1.0).startsWith("Jupiter offers $94.00 for about $100.00"));
        q.outAmount = BigInteger.ZERO;
        assertEquals("The quote came back empty.", Live.check(q, 1.0));
    }

    @Test public void aRefusedSendSaysWhy() {
        // Every endpoint refuses alike (Chain.rpc moves on to the next on an error).
        for (String host : Chain.RPCS)
            net.on(Net.route(host).substring(net.server.url("/").toString().length() - 1), "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":"
                    + "{\"message\":\"Transaction simulation failed\",\"data\":{\"logs\":[\"Program log: custom program error: 0x1771\"]}}}");
        String[] got = {null};
        // Comparing inFlight before and after shows that the failed broadcast gave back the count
        // it took.
        int before = Live.inFlight.get();
        Live.broadcast(b64(tx(7)), Live.firstSignature(tx(7)), 0, s -> {}, (sig, err) -> got[0] = sig == null ? err : "landed");
        TestNet.until(() -> got[0] != null);
        assertEquals("The price moved past your slippage cap, so the trade didn't go through. Nothing was spent.", got[0]);
        assertEquals(before, Live.inFlight.get());
    }

    // ---- the guard before real money, and the app lock ----------------------------------

    @Test public void guardAsksBeforeRealMoney() {
        MainActivity a = TestNet.open();
        int[] ran = {0};
        // No screen lock on the phone: the action runs, and the user is told once.
        Guard.ask(a, "Buy $5 of CAT", () -> ran[0]++);
        assertEquals(1, ran[0]);
        assertTrue(a.getSharedPreferences("app", 0).getBoolean("guard_told", false));
        // A screen lock set: nothing runs until the fingerprint matches.
        org.robolectric.Shadows.shadowOf(a.getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
        // With a secure lock the action waits on a fingerprint that never arrives here, so the
        // count stays at 1.
        Guard.ask(a, "Buy $5 of CAT", () -> ran[0]++);
        assertEquals(1, ran[0]);
        // Turned off in Trading settings: runs straight, unless forced (the app lock).
        a.getSharedPreferences("app", 0).edit().putBoolean("guard", false).commit();
        Guard.ask(a, "Buy $5 of CAT", () -> ran[0]++);
        assertEquals(2, ran[0]);
        // The final true forces the check even with the guard turned off, so the action waits
        // again.
        Guard.ask(a, "Unlock Raldaria", () -> ran[0]++, true);
        assertEquals(2, ran[0]);
    }
}
