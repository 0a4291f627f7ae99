/*
 * Builds the wallet's money pages on a MainActivity. Each public screen method first needs
 * Wallet.address(), then builds a scrolling column, pushes it and fills its text views from
 * asynchronous callbacks. cashOut asks a backend function for an exchange session link and shows
 * the send step once that link opens. convertSol quotes, checks and executes one swap of the SOL
 * above a fee reserve. history lists the device's failed-trade log, then reads recent signatures
 * and walks them one at a time through next, which uses bal to net token balances by mint. reject
 * and rejects keep that log as a JSON array string in the "rejects" shared preferences.
 */
package app.raldaria.preview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Money screens: the wallet history, cashing out to a bank through Coinbase, turning SOL into dollars,
 * and the on-device log of trades that didn't go through.
 */
final class MoneyMore {
    /**
     * The constructor is private, so the class is never instantiated and only its static methods
     * are used.
     */
    private MoneyMore() {}

    /** Amount the owner holds of each mint, from an rpc result's token balances; entries of other owners are skipped. */
    public static final Map<String, Double> bal(JSONArray a, String owner) {
        Map<String, Double> m = new HashMap<>();
        if (a == null) return m;
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            // The owner is compared by calling equals on it, so a null owner throws once any
            // non-null entry is reached.
            if (e == null || !owner.equals(e.optString("owner"))) continue;
            JSONObject ui = e.optJSONObject("uiTokenAmount");
            double v = ui == null ? 0 : ui.optDouble("uiAmount", 0);
            // A missing uiTokenAmount or uiAmount counts as 0, and NaN is zeroed so that one bad
            // entry cannot turn the mint's sum into NaN.
            if (Double.isNaN(v)) v = 0;
            String mint = e.optString("mint");
            // Entries for the same mint are added together: two accounts of one mint holding 1.5
            // and 2 give 3.5.
            m.put(mint, (m.containsKey(e.optString("mint")) ? m.get(e.optString("mint")) : 0.0) + v);
        }
        return m;
    }

    // ===== Cash out to your bank, through Coinbase. =====
    public static final void cashOut(MainActivity a) {
        String addr = Wallet.address();
        // Without a signed-in address no page is built; a short note appears and the method
        // returns.
        if (addr == null) { Picks.Note.make(a, "Sign in on Wallet in the menu first.", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout body = a.page("Cash out to your bank");
        LinearLayout col = a.column();
        col.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(28));
        // A zero height with weight 1 lets the scroller fill whatever height the page has left.
        body.addView(a.scroller(col), new LinearLayout.LayoutParams(-1, 0, 1));
        a.push(body);
        col.addView(Account.sub(a, "Through Coinbase. You place a sell order there, Coinbase shows an address, and you send your dollars to it with Send money. The money reaches your bank from Coinbase."));
        TextView has = Ui.text(a, "Reading your wallet…", 14, Ui.DIM, false);
        col.addView(has);
        // The balance read is asynchronous; a NaN dollar amount in the callback means the read
        // failed.
        Chain.balances(addr, new ResultCallback(has, 0));

        EditText amt = a.field("How much, in dollars", android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout.LayoutParams afp = new LinearLayout.LayoutParams(-1, -2);
        afp.topMargin = a.dp(12);
        col.addView(amt, afp);

        TextView go = Account.button(a, "Open Coinbase", Ui.TEXT);
        col.addView(go);
        TextView sub = Clans.msg(a);
        col.addView(sub);

        TextView send = Account.button(a, "Send money (paste Coinbase's address)", Ui.TEXT);
        // The send button stays hidden until a session link has opened, so it appears only after
        // the user has gone to place the order.
        send.setVisibility(View.GONE);
        send.setOnClickListener(new ButtonRouter(a, 22));
        col.addView(send);
        TextView part = Account.button(a, "I placed the order: find it", Ui.TEXT);
        part.setOnClickListener(new TextClick(a, sub, 0));
        col.addView(part);

        go.setOnClickListener(new ClickHandler2(amt, go, sub, addr, a, send));
    }

    /** ResultCallback: the dollars the wallet holds. */
    static void showAmounts(TextView has, double usd, double sol, double px, String err) {
        has.setText(Double.isNaN(usd) ? "Couldn't read your wallet." : "You have " + Ui.money(usd) + " in dollars.");
    }

    /** ButtonRouter 22: Send money, once Coinbase shows its address. */
    static void onButtonClick(MainActivity a, View v) { a.moneySheet(false); }

    /** TextClick 0: I placed the order: find it. */
    static void toggleClick(MainActivity a, TextView sub, View v) { Extras.findOrder(a, sub); }

    /** ClickHandler2 8: Open Coinbase. */
    static void editExitsFromField(EditText amt, TextView go, TextView sub, String addr, MainActivity a, TextView send, View v) {
        double usd = 0;
        // Unparseable text leaves usd at 0, which the next check rejects; the negated form
        // !(usd > 0) also rejects NaN.
        try { usd = Double.parseDouble(amt.getText().toString().trim()); } catch (Exception ignored) {}
        if (!(usd > 0)) { sub.setText("Type how much you want to cash out, in dollars."); return; }
        if (!Supa.signedIn()) { sub.setText("Your Raldaria account isn't connected yet. Go to Profile and tap the line under your wallet."); return; }
        go.setText("Opening…");
        JSONObject b = new JSONObject();
        // The amount sent to the backend is rounded to whole dollars, so 12.6 typed goes out
        // as 13.
        try { b.put("kind", "sell"); b.put("address", addr); b.put("usd", Math.round(usd)); } catch (Exception ignored) { }
        Supa.fn("coinbase-session", b, true, new MultiCallback(go, a, sub, send, 0));
    }

    /** MultiCallback: the session link opens Coinbase, or the reason it didn't. */
    static void showStatusReply(TextView go, MainActivity a, TextView sub, TextView send, JSONObject o, int code, String err) {
        // The button label is restored before the reply is examined, whatever the outcome.
        go.setText("Open Coinbase");
        if (o != null && o.optBoolean("ok") && o.optString("url").startsWith("https://")) {
            a.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(o.optString("url"))));
            sub.setText("Place the order on Coinbase. It shows an address to send to: copy it, come back, and send the dollars there.");
            send.setVisibility(View.VISIBLE);
        } else if (o != null && o.optBoolean("unset")) {
            sub.setText("Cashing out isn't switched on yet.");
        } else if (o != null && o.optBoolean("unproven")) {
            sub.setText("Coinbase needs this wallet linked to your account first. Sign out and in again on Wallet in the menu, then try again.");
        } else {
            // The error text comes from the reply's why field if it has one, then from the
            // transport error, then from a generic line.
            sub.setText(o != null && !o.optString("why").isEmpty() ? o.optString("why")
                    : (err != null ? err : "Coinbase didn't open. Try again in a moment."));
        }
    }

    // ===== Turn the SOL you hold into dollars: your SOL above the fee reserve, one swap, no Raldaria fee. =====
    public static final void convertSol(MainActivity a) {
        String addr = Wallet.address();
        if (addr == null) { Picks.Note.make(a, "Sign in on Wallet in the menu first.", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout body = a.page("Turn SOL into dollars");
        LinearLayout col = a.column();
        col.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(28));
        body.addView(a.scroller(col), new LinearLayout.LayoutParams(-1, 0, 1));
        a.push(body);
        col.addView(Account.sub(a, "Your SOL above the little kept for network fees (0.02 SOL) becomes dollars. Free: there's no Raldaria fee on this."));
        TextView has = Ui.medium(a, "Reading your wallet…", 15, Ui.TEXT);
        has.setPadding(0, a.dp(6), 0, a.dp(10));
        col.addView(has);
        TextView go = Account.button(a, "Convert", Ui.GREEN);
        go.setEnabled(false);
        col.addView(go);
        TextView sub = Clans.msg(a);
        col.addView(sub);
        // The one-element arrays are mutable holders shared by the lambdas and the anonymous
        // Runnable: spendable SOL, last price and last SOL amount. busy blocks a second tap while
        // a swap is in flight.
        final double[] spendEd = {0}, solPx = {Double.NaN}, solAmt = {Double.NaN};
        final boolean[] busy = {false}, fresh = {false};
        final DeferredTask refresh = new DeferredTask(addr, solAmt, solPx, spendEd, has, go, 5);
        // This is the first balance read; it runs again after a successful swap so the page shows
        // the new amount.
        refresh.run();
        go.setOnClickListener(new FieldClickListener(busy, spendEd, solPx, fresh, go, sub, solAmt, addr, refresh, a));
    }

    /** DeferredTask 5: reads the wallet again for the convert page. */
    static void updateTotals(String addr, double[] solAmt, double[] solPx, double[] spendEd, TextView has, TextView go) {
        Chain.balances(addr, new MultiCallback(solAmt, solPx, spendEd, has, go, 0));
    }

    /** MultiCallback: the wallet read; the page shows what can be converted. */
    static void onChainGot(double[] solAmt, double[] solPx, double[] spendEd, TextView has, TextView go, double usdc, double sol, double px, String err) {
        solAmt[0] = sol;
        solPx[0] = px;
        // The spendable amount keeps 0.02 SOL back: 0.5 SOL gives 0.48, and 0.015 gives 0
        // rather than a negative amount.
        spendEd[0] = Double.isNaN(sol) ? 0 : Math.max(0, sol - 0.02);
        double sp = spendEd[0], usd = Double.isNaN(solPx[0]) ? Double.NaN : sp * solPx[0];
        if (Double.isNaN(sol)) { has.setText("Couldn't read your wallet."); return; }
        // Convert is enabled only when the spendable part is worth at least a dollar. For
        // example, 0.48 SOL at 150 is 72 and enables it, while 0.005 SOL at 150 is 0.75 and
        // keeps it disabled; an unknown price also keeps it disabled.
        if (Double.isNaN(usd) || usd < 1) {
            has.setText(String.format(java.util.Locale.US, "You have %.4f SOL. There's nothing to convert beyond what's kept for fees.", sol));
            go.setEnabled(false);
            return;
        }
        has.setText(String.format(java.util.Locale.US, "%.4f SOL to convert, about %s", sp, Ui.money(usd)));
        go.setText("Convert " + Ui.money(usd) + " of SOL into dollars");
        go.setEnabled(true);
    }

    /** FieldClickListener 0: Convert. */
    static void onValueClick(boolean[] busy, double[] spendEd, double[] solPx, boolean[] fresh, TextView go, TextView sub,
                             double[] solAmt, String addr, DeferredTask refresh, MainActivity a, View v) {
        // The click is ignored while a swap is running or when nothing above the reserve is
        // spendable.
        if (busy[0] || spendEd[0] <= 0) return;
        double usdGuess = spendEd[0] * solPx[0];
        fresh[0] = false; busy[0] = true; go.setEnabled(false);
        sub.setTextColor(Ui.TEXT); sub.setText("Getting a price…");
        // The amount goes to the quote in the smallest unit, nine decimals and floored: 0.48
        // SOL becomes 480000000. The dollar estimate travels with it.
        // SOL in; the output mint is the one that history counts as dollars.
        Live.quoteFree(Live.SOL, "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v",
                BigInteger.valueOf((long) Math.floor(spendEd[0] * 1e9)), usdGuess,
                new QuoteRawListener(busy, go, sub, solAmt, addr, refresh, a));
    }

    /** QuoteRawListener: the quote; a checked one is executed. */
    static void onQuoted(boolean[] busy, TextView go, TextView sub, double[] solAmt, String addr, Runnable refresh,
                         MainActivity a, Live.Quote q, String why) {
        // When no quote comes back or the check refuses it, busy is cleared and the button
        // is re-enabled so the user can retry; execute is never reached.
        if (q == null) { busy[0] = false; go.setEnabled(true); sub.setText(why); return; }
        String refused = Live.check(q, solAmt[0]);
        if (refused != null) { busy[0] = false; go.setEnabled(true); sub.setText(refused + " Nothing was sent."); return; }
        // Progress text from execute is shown in sub as it arrives, and the last callback
        // gives either a signature or an error.
        Live.execute(addr, q, new ResultCallback(sub, 0), new HoldingsSentHandler(busy, sub, q, refresh, a, go));
    }

    /** ResultCallback (default): execute's progress line. */
    static void setLabel(TextView sub, String line) { sub.setText(line); }

    /** HoldingsSentHandler: the swap's end. */
    static void onQuoteSent(boolean[] busy, TextView sub, Live.Quote q, Runnable refresh, MainActivity a, TextView go,
                            String sig, String errr) {
        busy[0] = false;
        if (sig != null && errr == null) {
            sub.setTextColor(Ui.GREEN);
            // Success needs both a signature and no error. The dollar figure comes
            // from the quote's outAmount, not from a fresh balance read.
            sub.setText("Done. " + Ui.money(Live.usdcRawToUsd(q.outAmount)) + " in dollars is in your wallet.");
            // A failure in paintBalance is swallowed so that it cannot replace the
            // result message.
            refresh.run(); try { a.paintBalance(); } catch (Exception ignored) {}
        } else {
            sub.setTextColor(Ui.RED);
            sub.setText(errr == null ? "It didn't go through. Nothing was sent." : errr);
            go.setEnabled(true);
        }
    }

    // ===== Wallet history: the wallet's own transactions, read from the public chain against its address. =====
    // Signatures first, then each transaction's details one by one.
    public static final void history(MainActivity a) {
        String addr = Wallet.address();
        if (addr == null) { Picks.Note.make(a, "Sign in on Wallet in the menu first.", Toast.LENGTH_SHORT).show(); return; }
        LinearLayout body = a.page("Wallet history");
        LinearLayout col = a.column();
        col.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(28));
        body.addView(a.scroller(col), new LinearLayout.LayoutParams(-1, 0, 1));
        a.push(body);
        // Trades that didn't go through, kept on this device.
        JSONArray rej = rejects(a);
        if (rej.length() > 0) {
            LinearLayout rh = new LinearLayout(a);
            rh.setGravity(Gravity.CENTER_VERTICAL);
            rh.addView(Ui.text(a, "Trades that didn't go through", 15, -4671304, true), new LinearLayout.LayoutParams(0, -2, 1));
            TextView clr = Ui.medium(a, "Clear", 13, Ui.MUTED);
            clr.setPadding(a.dp(10), a.dp(6), 0, a.dp(6));
            rh.addView(clr);
            col.addView(rh);
            LinearLayout rl = a.column();
            // At most 20 entries are shown, although the log can hold up to 50.
            for (int i = 0; i < rej.length() && i < 20; i++) {
                JSONObject r = rej.optJSONObject(i);
                LinearLayout rr = a.column();
                rr.setPadding(0, a.dp(6), 0, a.dp(6));
                String side = r.optBoolean("buy") ? "Buy " : "Sell ";
                String amt = r.optDouble("usd", 0) > 0 ? " · " + Ui.money(r.optDouble("usd")) : "";
                rr.addView(Ui.medium(a, side + r.optString("sym") + amt, 14, -4671304));
                TextView t = Ui.text(a, r.optString("why") + " · " + MainActivity.ago(r.optLong("at")), 12, Ui.DIM, false);
                t.setSingleLine(false);
                rr.addView(t);
                rl.addView(rr);
            }
            col.addView(rl);
            // Clear empties the whole "rejects" preference file and removes the header and the
            // entry list from the page; the transaction list is left alone.
            clr.setOnClickListener(new ViewClickListener(a, col, rh, rl, 20));
        }
        // Summary line, the filter chips, then the transaction list.
        TextView total = Ui.text(a, "", 13, Ui.TEXT, false);
        total.setSingleLine(false);
        total.setPadding(0, a.dp(10), 0, a.dp(6));
        col.addView(total);
        LinearLayout filterRow = new LinearLayout(a);
        filterRow.setPadding(0, 0, 0, a.dp(6));
        col.addView(Journal.strip(a, filterRow));
        LinearLayout list = a.column();
        col.addView(list);

        final String[] filter = {"all"};
        // Each pair is a filter key and a chip label, and the key must match the row tags set in
        // next. Rows tagged "unread" have no chip, so they show only under All.
        final String[][] facts = {{"all", "All"}, {"trade", "Trades"}, {"money", "Money in and out"}, {"failed", "Didn't land"}, {"waiting", "Still waiting"}};
        final ArrayList<View> chips = new ArrayList<>();
        // Under "all" every row is shown; otherwise only rows whose tag equals the filter are
        // shown. This runs after each chip tap and after each row is added, so rows that arrive
        // later obey the current filter.
        ActionRunner2 apply = new ActionRunner2(list, 21, filter);
        for (int i = 0; i < facts.length; i++) {
            String[] f = facts[i];
            View c = Journal.chip(a, f[1], "all".equals(f[0]));
            chips.add(c);
            // A tap stores the chosen key and repaints every chip, marking only the one whose key
            // matches as selected.
            c.setOnClickListener(new ClickHandler2(filter, f, chips, a, facts, apply, 9));
            filterRow.addView(c, Journal.gap(a));
        }
        // The tally slots are: 0 total, 1 landed, 2 didn't land, 3 still waiting, 4 dollars
        // traded, 5 fees in SOL. The array is shared by every call of next.
        final double[] tally = new double[6];
        TextView wait = Ui.text(a, "Reading your wallet's history…", 14, Ui.DIM, false);
        col.addView(wait);
        // This asks for the 25 newest signatures of the address.
        Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getSignaturesForAddress\",\"params\":[\"" + addr + "\",{\"limit\":25}]}", 0, (resp, err) -> {
            JSONArray sigs = null;
            // A parse failure or a missing result leaves sigs null, which shows the failure
            // message.
            try { sigs = new JSONObject(resp).getJSONArray("result"); } catch (Exception ignored) { }
            if (sigs == null) { wait.setText("Couldn't read the history right now."); return; }
            if (sigs.length() == 0) { wait.setText("Nothing on this wallet yet."); return; }
            col.removeView(wait);
            // Fetch each transaction's details one after another and list them as they come in.
            java.util.ArrayList<JSONObject> queue = new java.util.ArrayList<>();
            for (int i2 = 0; i2 < sigs.length(); i2++) queue.add(sigs.optJSONObject(i2));
            // The chain starts at index 0. Each call starts the next one from its own callback, so
            // requests run one after another and rows appear in signature order.
            next(a, list, addr, queue, 0, tally, total, apply);
        });
    }

    /** ViewClickListener 20: Clear empties the failed-trade log and takes it off the page. */
    static void onTabClick(MainActivity a, LinearLayout col, LinearLayout rh, LinearLayout rl, View v) {
        a.getSharedPreferences("rejects", 0).edit().clear().apply();
        col.removeView(rh);
        col.removeView(rl);
    }

    /** ActionRunner2 21: shows the rows the filter lets through. */
    static void showNames(LinearLayout list, String[] filter) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View ch = list.getChildAt(i);
            Object t = ch.getTag();
            ch.setVisibility("all".equals(filter[0]) || filter[0].equals(t) ? View.VISIBLE : View.GONE);
        }
    }

    /** ClickHandler2 9: a filter chip stores its key, repaints the chips and filters the list. */
    static void isTokenSource(String[] filter, String[] f, ArrayList chips, MainActivity a, String[][] facts, ActionRunner2 apply, View v) {
        filter[0] = f[0];
        for (int j = 0; j < chips.size(); j++) Journal.paint(a, (TextView) chips.get(j), facts[j][0].equals(f[0]));
        apply.run();
    }

    /** ClickDispatcher3 16: a transaction opens on a public block explorer. */
    static void onItemClick(MainActivity a, String sig, View v) {
        a.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://solscan.io/tx/" + sig)));
    }

    /**
     * Handles the signature at index i, then calls itself with i + 1 from its rpc callback. It
     * stops past the end of the queue, or once the list is detached from the window; the detach
     * check applies only after the first index, so leaving the page stops the chain.
     */
    public static void next(MainActivity a, LinearLayout list, String addr, List<JSONObject> q, int i, double[] tally, TextView total, Runnable apply) {
        if (i >= q.size() || !list.isAttachedToWindow() && i > 0) return;
        JSONObject s = q.get(i);
        String sig = s.optString("signature"), cs = s.optString("confirmationStatus");
        // A signature counts as failed when its err field is anything but JSON null, and as
        // waiting when it has not failed and its status is "processed".
        boolean failed = !s.isNull("err");
        boolean waiting = !failed && "processed".equals(cs);
        // blockTime is in seconds and is turned into milliseconds; when it is missing the value is
        // 0 and the date part of the row is left blank.
        long bt = s.optLong("blockTime") * 1000;
        Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getTransaction\",\"params\":[\"" + sig + "\",{\"encoding\":\"jsonParsed\",\"maxSupportedTransactionVersion\":0}]}", 0, (rr, e) -> {
            String label; double change = 0, feeSol = 0, usdcDelta = 0; boolean read = false; java.util.List<String> coins = new java.util.ArrayList<String>();
            try {
                // read becomes true only after result and meta parse. Otherwise change and the
                // dollar delta stay 0 and the row gets the "Couldn't read" label.
                JSONObject tx = new JSONObject(rr).getJSONObject("result"), meta = tx.getJSONObject("meta");
                read = true;
                feeSol = meta.optLong("fee", 0) / 1e9;
                JSONArray ak = tx.getJSONObject("transaction").getJSONObject("message").getJSONArray("accountKeys");
                for (int ki = 0; ki < ak.length(); ki++) {
                    Object k = ak.get(ki);
                    // With jsonParsed encoding, accountKeys entries can be objects holding a
                    // pubkey or plain strings, and both forms are matched. change is the lamport
                    // difference at the matching index divided by 1e9.
                    if (!addr.equals(k instanceof JSONObject ? ((JSONObject) k).optString("pubkey") : String.valueOf(k))) continue;
                    change = (meta.getJSONArray("postBalances").getLong(ki) - meta.getJSONArray("preBalances").getLong(ki)) / 1e9;
                }
                // Net change of the wallet's token accounts by mint: USDC counts as dollars, any other mint marks a coin trade.
                Map<String, Double> beforeTok = bal(meta.optJSONArray("preTokenBalances"), addr);
                Map<String, Double> afterTok = bal(meta.optJSONArray("postTokenBalances"), addr);
                java.util.Set<String> mints = new java.util.HashSet<>(beforeTok.keySet());
                mints.addAll(afterTok.keySet());
                usdcDelta = 0;
                for (String m : mints) {
                    double d = (afterTok.containsKey(m) ? afterTok.get(m) : 0.0) - (beforeTok.containsKey(m) ? beforeTok.get(m) : 0.0);
                    // Differences smaller than 1e-9 are treated as floating-point noise and
                    // skipped.
                    if (Math.abs(d) < 1e-9) continue;
                    if ("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v".equals(m)) usdcDelta += d;
                    else coins.add(m);
                }
            } catch (Exception ignored) { }
            // Labels are chosen in order: failed, unread, any other mint changed (a trade), then
            // dollar moves, then SOL moves. A trade with the dollar delta at -10 reads "Bought a
            // coin with" 10 dollars; with almost no dollar change but SOL down by more than
            // 0.0005, it reads "Bought a coin with SOL".
            if (failed) label = "Failed (only the network fee was paid)";
            else if (!read) label = "Couldn't read this one. Tap to see it";
            else if (!coins.isEmpty()) label = usdcDelta < -0.005 ? "Bought a coin with " + Ui.money(-usdcDelta) : (usdcDelta > 0.005 ? "Sold a coin for " + Ui.money(usdcDelta) : (change < -0.00001 && Math.abs(change) > 0.0005 ? "Bought a coin with SOL" : "Coin trade"));
            else if (usdcDelta > 0.005) label = "Received " + Ui.money(usdcDelta);
            else if (usdcDelta < -0.005) label = "Sent " + Ui.money(-usdcDelta);
            else if (change > 0.000001) label = String.format(java.util.Locale.US, "Received %.4f SOL", change);
            else if (change < -0.0001) label = String.format(java.util.Locale.US, "Sent %.4f SOL", -change);
            else label = "Account change (network fee)";
            // The label's first letter is lowercased after the prefix: "Received 0.5000 SOL"
            // becomes "Still waiting: received 0.5000 SOL".
            if (waiting) label = "Still waiting: " + label.substring(0, 1).toLowerCase(Locale.US) + label.substring(1);
            tally[0]++;
            if (failed) tally[2]++;
            else if (waiting) { tally[3]++; }
            else tally[1]++;
            // Traded dollars add the absolute dollar change of trades that landed or are waiting;
            // plain sends and receipts are not counted.
            if (!failed && !coins.isEmpty()) tally[4] += Math.abs(usdcDelta);
            tally[5] += feeSol;
            // The summary is rewritten after every row. Fees are shown in dollars once Live.solPx
            // is known, and otherwise in SOL to five decimals.
            total.setText((int) tally[0] + " transactions · " + (int) tally[1] + " landed"
                    + (tally[3] > 0 ? " · " + (int) tally[3] + " still waiting" : "")
                    + (tally[2] > 0 ? " · " + (int) tally[2] + " didn't land" : "")
                    + "\nTraded " + Ui.money(tally[4])
                    + " · network fees " + (Double.isNaN(Live.solPx) ? String.format(java.util.Locale.US, "%.5f SOL", tally[5]) : Ui.money(tally[5] * Live.solPx)));

            LinearLayout row = new LinearLayout(a);
            // The tag follows the same order as the label, failed, waiting, unread, trade, money,
            // and apply filters rows by it.
            row.setTag(failed ? "failed" : (waiting ? "waiting" : (!read ? "unread" : (!coins.isEmpty() ? "trade" : "money"))));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, a.dp(9), 0, a.dp(9));
            LinearLayout c = a.column();
            c.addView(Ui.medium(a, label, 14, failed ? Ui.RED : (waiting ? -4342339 : -4671304)));
            c.addView(Ui.text(a, (bt > 0 ? new SimpleDateFormat("MMM d · h:mm a", Locale.US).format(new Date(bt)) : "")
                    + " · " + sig.substring(0, 6) + "…", 12, Ui.DIM, false));
            row.addView(c, new LinearLayout.LayoutParams(0, -2, 1));
            // A signed dollar amount is added at the row's end only when the dollar change is
            // larger than half a cent.
            if (Math.abs(usdcDelta) > 0.005)
                row.addView(Ui.medium(a, Ui.signedMoney(usdcDelta), 14, usdcDelta < 0 ? Ui.RED : Ui.GREEN));
            // A tap opens the transaction by its signature on a public block explorer page.
            row.setOnClickListener(new ClickDispatcher3(a, sig, 16));
            list.addView(row);
            // apply runs before the next fetch, so a new row that the current filter excludes is
            // hidden as soon as it is added.
            apply.run();
            next(a, list, addr, q, i + 1, tally, total, apply);
        });
    }

    // ===== The failed-trade log: trades that didn't go through, kept on this device. =====
    public static final JSONArray rejects(Context c) {
        // A missing or unreadable stored list gives an empty array, so callers always get an
        // array.
        try { return new JSONArray(c.getSharedPreferences("rejects", 0).getString("list", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Puts the newest entry first (time, symbol, side, amount, reason) and copies at most 49 older
     * ones after it, so the log keeps the 50 newest entries. Any failure drops the new entry
     * without telling the caller.
     */
    public static final void reject(Context c, String sym, boolean buy, double usd, String why) {
        try { JSONArray a = rejects(c), out = new JSONArray();
            out.put(new JSONObject().put("at", System.currentTimeMillis()).put("sym", sym).put("buy", buy).put("usd", usd).put("why", why));
            for (int i = 0; i < a.length() && i < 49; i++) out.put(a.get(i));
            c.getSharedPreferences("rejects", 0).edit().putString("list", out.toString()).apply();
        } catch (Exception ignored) { }
    }

}
