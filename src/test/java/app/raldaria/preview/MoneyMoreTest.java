/*
 * Robolectric tests that drive the money features end to end against a mock web server. Each test
 * routes the server paths it needs, acts through the UI or the feature's static entry points,
 * polls with TestNet.until, then checks what was shown, which activity was started and which
 * request bodies were sent. Setup leaves a signed-in wallet and a chain on which trades land. The
 * rpc helper puts per-method JSON-RPC answers over that landed route for every RPC host, and falls
 * back to the route for any method a test leaves unanswered.
 */
package app.raldaria.preview;

import static app.raldaria.preview.TradingTest.ME;
import static app.raldaria.preview.TradingTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.function.Function;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Jobs 36, 38, 39 and 40: cashing out through Coinbase, the wallet's history and failed-trade log,
 *  closing empty token accounts for their SOL, and collecting pump.fun creator fees. */
@RunWith(RobolectricTestRunner.class)
public class MoneyMoreTest {
    /**
     * The mock server for one test; up creates it before any route is placed on it, and down
     * closes it.
     */
    private TestNet net;

    /**
     * The server must exist before chainThatLands can put its routes on it, so the order of these
     * calls matters.
     */
    @Before public void up() throws Exception {
        TradingTest.fresh();
        net = new TestNet();
        TradingTest.signedInWallet();
        TradingTest.chainThatLands(net);
    }

    @After public void down() throws Exception { net.close(); }

    /** Every RPC host answers each method by the given result (JSON), or as the trade that lands does. */
    private void rpc(Function<String, String> result) {
        // Taken before the loop below replaces the routes, so a null answer falls back to the
        // route chainThatLands installed rather than calling this wrapper again.
        Function<RecordedRequest, MockResponse> landed = net.routes.get("/wallet-site.example/rpc");
        Function<RecordedRequest, MockResponse> all = r -> {
            // The body is read from a clone, which leaves the recorded request unread for later
            // net.requests checks such as the vault lookup in creatorFeesAreReadAndCollected.
            String res = result.apply(r.getBody().clone().readUtf8());
            return res == null ? landed.apply(r) : new MockResponse().setBody("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":" + res + "}");
        };
        // Each host's route begins with the server's base URL, which ends in a slash; cutting one
        // character less keeps that slash, giving keys like /wallet-site.example/rpc.
        for (String host : Chain.RPCS) net.routes.put(Net.route(host).substring(net.server.url("/").toString().length() - 1), all);
    }

    // ---- cash out to a bank through Coinbase ------------------------------------------------

    @Test public void cashOutOpensCoinbaseThenFindsTheOrder() throws Exception {
        MoneyTest.signedInAccount();
        String to = TradingTest.addr(4);
        // One function answers both calls: a body that names sellStatus gets a started sell
        // transaction to the address to, and any other body gets the session URL to open.
        net.routes.put("/db.example/functions/v1/coinbase-session", r -> new MockResponse().setBody(
                r.getBody().clone().readUtf8().contains("sellStatus")
                        ? "{\"txs\":[{\"status\":\"TRANSACTION_STATUS_STARTED\",\"to\":\"" + to + "\",\"amount\":25,\"txHash\":\"\"}]}"
                        : "{\"ok\":true,\"url\":\"https://pay.coinbase.example/sell?s=1\"}"));
        MainActivity a = TestNet.open();
        Funds.onCashOut(a);
        // The form states the $500.00 that the landed chain gives the wallet.
        TestNet.until(() -> TestNet.shows(a.root, "You have $500.00 in dollars."));
        MoneyTest.field(a.root, "How much").setText("24.6");
        tap(a.root, "Open Coinbase");
        TestNet.until(() -> TestNet.shows(a.root, "Place the order on Coinbase."));
        assertEquals("https://pay.coinbase.example/sell?s=1", Shadows.shadowOf(a).getNextStartedActivity().getDataString());
        JSONObject q = new JSONObject(net.requests("/db.example/functions/v1/coinbase-session").get(0).getBody().readUtf8());
        assertEquals("sell", q.getString("kind"));
        assertEquals(ME, q.getString("address"));
        // 24.6 was typed but 25 is sent, so the session asks for whole dollars.
        assertEquals(25, q.getInt("usd"));
        tap(a.root, "I placed the order: find it");
        // Finding the order fills sendTo and sendAmount from the started transaction, here its to
        // address and 25.
        TestNet.until(() -> a.sendTo != null);
        assertEquals(to, a.sendTo);
        assertEquals(25, a.sendAmount, 0);
    }

    // ---- wallet history and the failed-trade log --------------------------------------------

    @Test public void historyListsTransactionsAndTheFailedTradeLog() {
        MainActivity a = TestNet.open();
        // A rejected $5 buy of CAT is logged before the page paints, so the log section appears at
        // once, without waiting on the network.
        MoneyMore.reject(a, "CAT", true, 5, "The price moved past your slippage cap.");
        String usdc = Live.USDC;
        // Both signatures get the same getTransaction answer, and only the second carries err,
        // which makes one landed and one not. USDC goes from 5 to 15, which the page shows as
        // Received $10.00.
        rpc(b -> b.contains("getSignaturesForAddress")
                ? "[{\"signature\":\"SigIn1111\",\"err\":null,\"confirmationStatus\":\"finalized\",\"blockTime\":1767400000},"
                + "{\"signature\":\"SigBad1111\",\"err\":{\"InstructionError\":[0,1]},\"confirmationStatus\":\"finalized\"}]"
                : b.contains("getTransaction") ? "{\"meta\":{\"fee\":5000,\"preBalances\":[1000000000],\"postBalances\":[999995000],"
                + "\"preTokenBalances\":[{\"owner\":\"" + ME + "\",\"mint\":\"" + usdc + "\",\"uiTokenAmount\":{\"uiAmount\":5}}],"
                + "\"postTokenBalances\":[{\"owner\":\"" + ME + "\",\"mint\":\"" + usdc + "\",\"uiTokenAmount\":{\"uiAmount\":15}}]},"
                + "\"transaction\":{\"message\":{\"accountKeys\":[{\"pubkey\":\"" + ME + "\"}]}}}" : null);
        MainActivity.paintWalletClick(a, null);
        assertTrue(TestNet.shows(a.root, "Trades that didn't go through"));
        assertTrue(TestNet.shows(a.root, "Buy CAT · $5.00"));
        TestNet.until(() -> TestNet.shows(a.root, "2 transactions · 1 landed · 1 didn't land"));
        assertTrue(TestNet.shows(a.root, "Received $10.00"));
        assertTrue(TestNet.shows(a.root, "Failed (only the network fee was paid)"));
        // the label sits in the row; the row opens the transaction on solscan
        View row = (View) TradingTest.find(a.root, "Received $10.00", true, null).getParent().getParent();
        // The row is clicked, not the label: the row opens the transaction by its signature.
        row.performClick();
        assertEquals("https://solscan.io/tx/SigIn1111", Shadows.shadowOf(a).getNextStartedActivity().getDataString());
        tap(a.root, "Clear");
        // Clear empties the stored log and removes its section from the page.
        assertEquals(0, MoneyMore.rejects(a).length());
        assertFalse(TestNet.shows(a.root, "Trades that didn't go through"));
    }

    @Test public void aLiveTradeThatFailsJoinsTheLog() {
        // The swap call fails, so the live buy stops after the quote.
        net.on("/lite-api.jup.ag/swap/v1/swap", "{\"error\":\"No route.\"}");
        MainActivity a = TestNet.open();
        Live.Quote q = new Live.Quote();
        // A $20 buy from USDC into the test mint; an empty json is enough because the swap never
        // succeeds.
        q.in = Live.USDC; q.out = TradingTest.MINT; q.usd = 20; q.json = new JSONObject();
        MainActivity.realSheetQuote(a, true, q, TradingTest.coin(0.01, 1e6), null);
        TestNet.until(() -> MoneyMore.rejects(a).length() > 0);
        JSONObject r = MoneyMore.rejects(a).optJSONObject(0);
        assertEquals("CAT", r.optString("sym"));
        assertEquals(20, r.optDouble("usd"), 0);
        // The entry keeps the server's error and adds that nothing was sent.
        assertEquals("No route. Nothing was sent.", r.optString("why"));
    }

    // ---- reclaim SOL from empty token accounts ----------------------------------------------

    @Test public void emptyTokenAccountsAreClosedForTheirSol() throws Exception {
        String empty = TradingTest.addr(3), held = TradingTest.addr(2);
        // Only the query that names the Tokenkeg program returns accounts: one holding 0 and one
        // holding 7, each with 2039280 lamports. The other owner query returns none, and every
        // simulation passes.
        rpc(b -> b.contains("getTokenAccountsByOwner") && b.contains("Tokenkeg") ? "{\"value\":["
                + acct(empty, "0") + "," + acct(held, "7") + "]}"
                : b.contains("getTokenAccountsByOwner") ? "{\"value\":[]}"
                : b.contains("simulateTransaction") ? "{\"value\":{\"err\":null}}" : null);
        MainActivity a = TestNet.open();
        a.walletSolUsd = 150;
        Object[] got = {null};
        MoneyBack.run(a, (closed, sol, failure) -> got[0] = closed + " " + sol + " " + failure);
        TestNet.until(() -> got[0] != null);
        // Only the zero-balance account is closed: 2039280 lamports is 0.00203928 SOL, and the
        // null means there was no failure.
        assertEquals("1 0.00203928 null", got[0]);
        // 0.00203928 SOL at the $150 set above is about $0.306, shown as $0.31.
        TestNet.until(() -> TestNet.shows(a.root, "Got $0.31 back from 1 empty coin account."));
        // What was simulated, then signed, closes that one account under its own program (CloseAccount, 9).
        String tx = TradingTest.b64(MoneyBack.build(ME, java.util.List.<String[]>of(
                new String[]{empty, "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA", "2039280"}), "11111111111111111111111111111111"));
        assertTrue(net.requests("/wallet-site.example/rpc").stream().anyMatch(r -> r.getBody().clone().readUtf8()
                .contains("\"simulateTransaction\",\"params\":[\"" + tx + "\"")));
    }

    /**
     * One parsed token account as getTokenAccountsByOwner returns it: owned by ME, of the test
     * mint, initialized, and holding the given raw amount as a string.
     */
    private static String acct(String pubkey, String amount) {
        return "{\"pubkey\":\"" + pubkey + "\",\"account\":{\"lamports\":2039280,\"data\":{\"parsed\":{\"info\":{\"mint\":\""
                + TradingTest.MINT + "\",\"owner\":\"" + ME + "\",\"state\":\"initialized\",\"tokenAmount\":{\"amount\":\"" + amount + "\"}}}}}}";
    }

    // ---- collect pump.fun creator fees ------------------------------------------------------

    @Test public void creatorFeesAreReadAndCollected() throws Exception {
        // The vault holds its rent plus 50,000,000 lamports, and the card counts only the part
        // above rent: 0.05 SOL, which is $7.50 at $150.
        rpc(b -> b.contains("getBalance") ? "{\"value\":" + (MoneyBack.VAULT_RENT + 50_000_000) + "}" : null);
        // Transaction bytes built for ME, which the trade-local route returns raw, so the collect
        // gets a transaction for its own wallet.
        byte[] built = MoneyBack.build(ME, java.util.List.of(), "11111111111111111111111111111111");
        net.routes.put("/pumpportal.fun/api/trade-local", r -> new MockResponse().setBody(new okio.Buffer().write(built)));
        MainActivity a = TestNet.open();
        a.walletSolUsd = 150;
        View card = MoneyBack.feesCard(a);
        TestNet.until(() -> TestNet.shows(card, "pump.fun owes you 0.0500 SOL ($7.50)"));
        // The first RPC call asks about the vault address derived from ME.
        assertTrue(net.requests("/wallet-site.example/rpc").get(0).getBody().readUtf8().contains(MoneyBack.vault(ME)));
        tap(card, "Collect");
        TestNet.until(() -> TestNet.shows(card, "Collected. It's in your wallet as SOL."));
        JSONObject ask = new JSONObject(net.requests("/pumpportal.fun/api/trade-local").get(0).getBody().readUtf8());
        assertEquals("collectCreatorFee", ask.getString("action"));
        assertEquals(ME, ask.getString("publicKey"));
    }

    @Test public void aCollectBuiltForAnotherWalletIsNeverSigned() throws Exception {
        // Built for another address, so the collect has to turn it down before any signing.
        byte[] built = MoneyBack.build(TradingTest.addr(6), java.util.List.of(), "11111111111111111111111111111111");
        net.routes.put("/pumpportal.fun/api/trade-local", r -> new MockResponse().setBody(new okio.Buffer().write(built)));
        MainActivity a = TestNet.open();
        android.widget.TextView status = new android.widget.TextView(a), up = new android.widget.TextView(a);
        MoneyBack.collect(a, ME, status, up);
        // The button is enabled again once the collect gives up, which marks the end of the
        // attempt.
        TestNet.until(() -> up.isEnabled());
        assertEquals("Couldn't build the collect: came back for someone else. Nothing was sent.", status.getText().toString());
        // No request reached the wallet host, so nothing was sent there to be signed.
        assertTrue(net.requests("/wallet.example").isEmpty());
    }
}
