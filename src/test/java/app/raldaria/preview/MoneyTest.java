/*
 * Robolectric tests for the money sheet, the holdings desk, the wallet's email and signature
 * sign-ins, adding money by card, sending dollars, converting SOL and importing swaps made outside
 * the app. Each test seeds saved sessions or mock routes, opens the activity through TestNet,
 * drives views it finds by text, hint or type, and polls with TestNet.until for the outcome.
 * signedInAccount, field and boxes are shared helpers, and MoneyMoreTest also uses the first two.
 */
package app.raldaria.preview;

import static app.raldaria.preview.TradingTest.ME;
import static app.raldaria.preview.TradingTest.coin;
import static app.raldaria.preview.TradingTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs 27, 28, 31, 32, 34, 35 and 37: the money sheet, the desk, the wallet's email sign-in and
 *  its link to the account, adding and sending money, and turning SOL into dollars. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
    /**
     * The mock server for one test, made after fresh and closed in down.
     */
    private TestNet net;

    @Before public void up() throws Exception {
        TradingTest.fresh();
        net = new TestNet();
    }

    @After public void down() throws Exception { net.close(); }

    /** A backend session kept from an earlier sign-in. */
    static void signedInAccount() {
        // Writes the supa preferences with an expiry one hour (3,600,000 ms) ahead, so the saved
        // session counts as live without a refresh. commit makes the write land before the
        // activity opens and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("supa", Context.MODE_PRIVATE).edit().putString("token", "at")
                .putString("refresh", "rt").putString("uid", "u1").putLong("expires", System.currentTimeMillis() + 3_600_000).commit();
    }

    /** The shown text field whose hint starts with hint. */
    static EditText field(View v, String hint) {
        // Depth-first, returning the first match in child order. Only the field's own visibility
        // is checked. String.valueOf turns a missing hint into null text, so such a field matches
        // no ordinary prefix.
        if (v instanceof EditText && v.getVisibility() == View.VISIBLE && String.valueOf(((EditText) v).getHint()).startsWith(hint))
            return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    // ---- Your money: the mode, cash and net worth ----------------------------------------

    @Test public void moneySheetSwitchesModeAndBarFigure() {
        MainActivity a = TestNet.open();
        // A $1,000 practice buy, so the sheet has a holding to count beside cash.
        a.book.buy(coin(1, 1e6), 1000);
        TopBar.balance(a);
        assertTrue(TestNet.shows(a.root, "Practice money is pretend."));
        assertTrue(TestNet.shows(a.root, "$99,000.00")); // cash
        tap(a.root, "Show on bar");
        // Show on bar switches the top bar to cash; Live then changes the mode that a.live
        // reports.
        assertTrue(TopBar.cashOnBar(a));
        tap(a.root, "Live");
        assertTrue(a.live());
        assertFalse(TestNet.shows(a.root, "Practice money is pretend."));
    }

    // ---- the desk of coins held ------------------------------------------------------------

    @Test public void deskListsPracticeHoldingsOpenAndClosed() {
        TradingTest.signedInWallet();
        MainActivity a = TestNet.open();
        a.book.buy(coin(1, 1e6), 1000);
        // The desk lists the practice holding under the practice heading, and the Closed tab is
        // empty because nothing was sold.
        a.walletPage();
        assertTrue(TestNet.shows(a.root, "Your coins · practice"));
        assertTrue(TestNet.shows(a.root, "Open P&L"));
        tap(a.root, "Closed");
        assertTrue(TestNet.shows(a.root, "Nothing closed yet."));
    }

    // ---- email sign-in on the Wallet page ---------------------------------------------------

    @Test public void emailCodeSignsTheWalletIn() throws Exception {
        // The code request needs only an empty JSON reply. The verify reply carries the token and
        // the wallet whose address becomes Wallet.address.
        net.on("/wallet.example/v1/auth/email/code", "{}");
        net.on("/wallet.example/v1/auth/email/verify", "{\"token\":\"tok\",\"wallet\":{\"id\":\"w1\",\"address\":\"" + ME + "\"}}");
        MainActivity a = TestNet.open();
        a.walletPage();
        field(a.root, "you@").setText("me@mail.test");
        tap(a.root, "Email me a code");
        TestNet.until(() -> TestNet.shows(a.root, "We emailed a code to me@mail.test."));
        // The code goes into the CodeBoxes' own input, which the field helper's hint search is not
        // used for.
        boxes(a.root).in.setText("123456");
        tap(a.root, "Sign in");
        // This heading appears only once the verify reply has signed the wallet in.
        TestNet.until(() -> TestNet.shows(a.root, "Dollars in your wallet"));
        assertTrue(Wallet.signedIn());
        assertEquals(ME, Wallet.address());
        JSONObject sent = new JSONObject(net.requests("/wallet.example/v1/auth/email/verify").get(0).getBody().readUtf8());
        assertEquals("me@mail.test", sent.getString("email"));
        assertEquals("123456", sent.getString("code"));
        // Kept: the next start is still signed in.
        assertEquals("tok", a.getSharedPreferences("wallet", 0).getString("token", null));
    }

    @Test public void aWrongCodeKeepsTheWalletOut() {
        net.on("/wallet.example/v1/auth/email/code", "{}");
        // A 401 whose message the page shows word for word, and the wallet stays signed out.
        net.on("/wallet.example/v1/auth/email/verify", 401, "{\"message\":\"That code has expired.\"}");
        MainActivity a = TestNet.open();
        a.walletPage();
        field(a.root, "you@").setText("me@mail.test");
        tap(a.root, "Email me a code");
        TestNet.until(() -> TestNet.shows(a.root, "We emailed a code"));
        boxes(a.root).in.setText("000000");
        tap(a.root, "Sign in");
        TestNet.until(() -> TestNet.shows(a.root, "That code has expired."));
        assertFalse(Wallet.signedIn());
    }

    @Test public void signingTheWalletOutEndsTheAccountSession() {
        TradingTest.signedInWallet();
        signedInAccount();
        MainActivity a = TestNet.open();
        a.walletPage();
        // The first tap opens the confirmation and the second confirms. Ending the wallet session
        // ends the backend session as well.
        tap(a.root, "Sign out of this wallet");
        tap(a.root, "Sign out");
        assertFalse(Wallet.signedIn() || Supa.signedIn());
    }

    /**
     * Depth-first search for the first CodeBoxes view in child order. Unlike field, it does not
     * check visibility.
     */
    static Picks.CodeBoxes boxes(View v) {
        if (v instanceof Picks.CodeBoxes) return (Picks.CodeBoxes) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Picks.CodeBoxes b = boxes(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    // ---- the wallet signs the account in ------------------------------------------------

    @Test public void walletSignatureSignsTheAccountIn() throws Exception {
        TradingTest.signedInWallet();
        TradingTest.chainThatLands(net);
        // The challenge message the wallet signs; the token request must carry it back unchanged,
        // together with the signature and the address.
        net.on("/db.example/functions/v1/wallet-challenge", "{\"message\":\"Raldaria sign-in 42\"}");
        net.on("/db.example/auth/v1/token", "{\"access_token\":\"at\",\"refresh_token\":\"rt\",\"expires_in\":3600,\"user\":{\"id\":\"u7\"}}");
        MainActivity a = TestNet.open();
        String[] got = {null};
        // The callback reports success and the user id taken from the token reply, here u7.
        Supa.signInWithWallet((ok, msg) -> got[0] = ok + " " + msg);
        TestNet.until(() -> got[0] != null);
        assertEquals("true u7", got[0]);
        assertTrue(Supa.signedIn());
        JSONObject q = new JSONObject(net.requests("/db.example/auth/v1/token").get(0).getBody().readUtf8());
        assertEquals("Raldaria sign-in 42", q.getString("message"));
        assertEquals("c2ln", q.getString("signature"));
        assertEquals(ME, q.getString("address"));
    }

    // ---- add money by card --------------------------------------------------------------

    @Test public void addMoneyByCardOpensCoinbase() throws Exception {
        TradingTest.signedInWallet();
        signedInAccount();
        TradingTest.chainThatLands(net);
        // The session reply's URL becomes the data of the next started activity.
        net.on("/db.example/functions/v1/coinbase-session", "{\"ok\":true,\"url\":\"https://pay.coinbase.example/buy?s=1\"}");
        MainActivity a = TestNet.open();
        a.moneySheet(true, "card");
        field(a.root, "How much").setText("50");
        tap(a.root, "Continue to Coinbase");
        TestNet.until(() -> TestNet.shows(a.root, "Finish buying $50.00 on Coinbase."));
        assertEquals("https://pay.coinbase.example/buy?s=1", Shadows.shadowOf(a).getNextStartedActivity().getDataString());
        JSONObject q = new JSONObject(net.requests("/db.example/functions/v1/coinbase-session").get(0).getBody().readUtf8());
        assertEquals(ME, q.getString("address"));
        assertEquals(50, q.getInt("usd"));
    }

    // ---- send dollars to an address -----------------------------------------------------

    @Test public void sendDollarsToAnAddress() {
        TradingTest.signedInWallet();
        TradingTest.chainThatLands(net);
        MainActivity a = TestNet.open();
        a.moneySheet(false);
        // The landed chain gives the wallet $500 and 1 SOL, which the sheet reads before the form
        // is used.
        TestNet.until(() -> TestNet.shows(a.root, "In your wallet: $500.00 and 1.0000 SOL"));
        String to = TradingTest.addr(5);
        field(a.root, "Solana address").setText(to);
        // 600 is over the $500 balance, so Review stays on the form and states the balance instead
        // of asking to confirm.
        field(a.root, "How much").setText("600");
        tap(a.root, "Review");
        assertTrue(TestNet.shows(a.root, "You have $500.00 in dollars."));
        field(a.root, "How much").setText("10");
        tap(a.root, "Review");
        // Only a valid amount reaches the confirmation, which repeats the full address.
        assertTrue(TestNet.shows(a.root, "To " + to + ". Check it: a send can't be undone."));
        tap(a.root, "Send $10.00");
        TestNet.until(() -> TestNet.shows(a.root, "Sent $10.00. It's on the chain."));
        assertEquals(null, a.sendTo); // nothing left waiting to be sent again
    }

    // ---- SOL into dollars ---------------------------------------------------------------

    @Test public void convertSolIntoDollars() {
        TradingTest.signedInWallet();
        TradingTest.chainThatLands(net);
        // The quote trades 980,000,000 lamports, or 0.98 SOL, for 147,000,000 units of USDC; with
        // USDC's six decimals that is $147.00.
        net.on("/lite-api.jup.ag/swap/v1/quote", "{\"inAmount\":\"980000000\",\"outAmount\":\"147000000\",\"priceImpactPct\":\"0\"}");
        MainActivity a = TestNet.open();
        MoneyMore.convertSol(a);
        TestNet.until(() -> TestNet.shows(a.root, "0.9800 SOL to convert, about $147.00"));
        tap(a.root, "Convert $147.00");
        TestNet.until(() -> TestNet.shows(a.root, "Done. $147.00 in dollars is in your wallet."));
        String quote = net.requests("/lite-api.jup.ag/swap/v1/quote").get(0).getPath();
        // The conversion quote asks for exactly those lamports and carries no platform fee
        // parameter.
        assertTrue(quote, quote.contains("amount=980000000") && !quote.contains("platformFeeBps"));
    }

    // ---- swaps made elsewhere come into the book -----------------------------------------

    @Test public void swapsMadeElsewhereComeIntoTheBook() {
        TradingTest.signedInWallet();
        String usdc = Live.USDC, mint = TradingTest.MINT;
        // Two swaps, newest first: S2 sells 40 CAT for $30, and S1 had bought 100 for $50. Their
        // block times come in two forms, epoch seconds and date text.
        net.on("/worker.jup.ag/swap-transactions/" + ME, "{\"swaps\":["
                + "{\"txHash\":\"S2\",\"inputMint\":\"" + mint + "\",\"outputMint\":\"" + usdc + "\",\"inputAmount\":40,\"outputAmount\":30,\"blockTime\":\"1767400000\"},"
                + "{\"txHash\":\"S1\",\"inputMint\":\"" + usdc + "\",\"outputMint\":\"" + mint + "\",\"inputAmount\":50,\"outputAmount\":100,\"blockTime\":\"2026-01-01 00:00:00+00\"}]}");
        // The token lookup supplies the CAT symbol for the mint.
        net.on("/api.geckoterminal.com/api/v2/networks/solana/tokens/multi/", "{\"data\":[{\"attributes\":{\"address\":\"" + mint + "\",\"symbol\":\"CAT\"}}]}");
        // Reset before opening, so the wallet read after going Live brings the swaps in.
        Sync.recovered = false;
        MainActivity a = TestNet.open();
        a.walletPage();
        tap(a.root, "Switch to Live");   // going Live reads the wallet again, and the swaps come in
        TestNet.until(() -> a.book.hasSig("S2"));
        // The book holds trades newest first, so the sell is at index 0 and the buy at index 1.
        Book.Trade sell = a.book.trades.get(0), buy = a.book.trades.get(1);
        assertEquals("live-sell", sell.side);
        assertEquals("CAT", sell.symbol);
        assertEquals(10, sell.pnl, 1e-9); // 40 of 100 units bought for $50 cost $20, sold for $30
        assertEquals("live-buy", buy.side);
        assertEquals(50, buy.usd, 1e-9);
    }
}
