/*
 * Recovers SOL for the signed-in wallet in two independent ways: closing its empty token accounts
 * for their lamports, and withdrawing the balance pump.fun holds in the wallet's creator vault.
 * Closing flows run → empties → continueRun → close → buildAndSimulate → checkSimulation →
 * finishRun, each step handing on through a callback, and only the first BATCH empties are closed
 * per run. Fee collection flows feesCard → owed, then on a tap collect → requestSignature, with the
 * transaction built remotely and checked against the wallet before signing. The busy and swept
 * flags are shared across calls so that only one sweep runs at a time, and sweepOnce sweeps at
 * most once per process.
 */
package app.raldaria.preview;

import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Gets money back into the wallet: closes empty token accounts for their rent, and collects the
 *  creator fees pump.fun holds for coins the wallet launched. */
final class MoneyBack {
    /**
     * Built once when the class loads and shared by every collect request.
     */
    private static final OkHttpClient HTTP;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(20L, TimeUnit.SECONDS);
        builder.callTimeout(30L, TimeUnit.SECONDS);
        builder.addInterceptor(Net.ROUTE);
        HTTP = builder.build();
    }

    /** The Token-2022 program. */
    static final String TOKEN_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb";

    /** What the creator vault keeps for its own rent; never part of what is owed. */
    static final long VAULT_RENT = 890_880L;

    /** Account addresses, or their prefixes, that are never closed. */
    static final String[] NEVER = {
            "2kqKxUiKdNN7VhGktUZ2B136paUAKQK4uyT4xHi3hB1M",
            "GVhK",
            "RQik",
    };

    /**
     * Set by run and cleared on every path that ends a run (continueRun with nothing found, or
     * finishRun), so a second run is turned away until the first reports.
     */
    private static boolean busy;
    /** Once per process. */
    private static boolean swept;
    /** Empty accounts closed per transaction. */
    static final int BATCH = 10;

    private MoneyBack() {}

    /**
     * Gets the number of accounts closed, the SOL returned and a failure note; on failure closed
     * and sol are both 0.
     */
    public interface Done { void done(int closed, double sol, String failure); }
    /**
     * Gets the lamports owed, 0 when nothing is, or -1 when the balance couldn't be read or
     * parsed.
     */
    public interface Owed { void owed(long lamports); }

    /** Ask pump.fun what it owes us: the balance of the creator vault derived from the wallet.
     *  -1 when it can't be read. */
    public static void owed(String wallet, Owed done) {
        try {
            Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getBalance\",\"params\":[\"" +
                    vault(wallet) + "\",{\"commitment\":\"confirmed\"}]}", 0, new DoneDispatch(13, done));
        } catch (Exception none) { done.owed(-1); }
    }

    /** DoneDispatch 13: the vault's balance, less its rent. */
    static void reportOwed(Owed done, String body, Exception err) {
        try {
            // Example: a vault balance of 900,880 lamports gives 900,880 - 890,880 =
            // 10,000 owed; a balance below VAULT_RENT goes negative and is clamped to 0
            // below.
            long lamports = new JSONObject(body).getJSONObject("result").getLong("value")
                    - VAULT_RENT; // the vault must keep its own rent, so that is never ours
            done.owed(Math.max(0, lamports));
        } catch (Exception parse) { done.owed(-1); }
    }

    /** The creator vault address: the program-derived address of the seeds "creator-vault" and the
     *  wallet under program 6EF8rr... */
    public static String vault(String wallet) throws Exception {
        byte[] program = Tx.b58("6EF8rrecthR5Dkzon8Nwu78hRvfCKubJ14M5uBEwF6P");
        byte[] who = Tx.b58(wallet);
        // findProgramAddress: bump from 255 down, first one NOT on the curve wins.
        for (int bump = 255; bump >= 0; bump--) {
            // A fresh digest per bump, because digest() resets it and every candidate hashes the
            // full seed list again.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update("creator-vault".getBytes("UTF-8"));
            sha.update(who);
            sha.update(new byte[]{(byte) bump});
            sha.update(program);
            sha.update("ProgramDerivedAddress".getBytes("UTF-8"));
            byte[] hash = sha.digest();
            // The hash is the candidate address itself; the first bump tried is 255.
            if (!Tx.onCurve(hash)) return Live.Base58.encode(hash);
        }
        // Reached only if all 256 bumps land on the curve.
        throw new Exception("no vault");
    }

    /** Collect the creator fees: PumpPortal builds the transaction, it is checked to be for this
     *  wallet, then the wallet signs it and it is broadcast. */
    public static void collect(MainActivity ctx, String wallet, TextView status, TextView up) {
        // Disabled for the whole round trip; every failure path below enables it again.
        up.setEnabled(false);
        status.setText("Building the collect\u2026");
        // The network call runs on Net.POOL, and all view changes are posted back to Net.MAIN.
        Net.POOL.execute(new ArgsTask(ctx, wallet, status, up, 24));
    }

    /** ArgsTask 24, on Net.POOL: PumpPortal builds the collect; the answer goes back to MAIN. */
    static void fetchCollectTx(MainActivity ctx, String wallet, TextView status, TextView up) {
        try {
            JSONObject ask = new JSONObject().put("action", "collectCreatorFee")
                    .put("publicKey", wallet).put("priorityFee", 0.000001);
            Request.Builder request = new Request.Builder();
            request.url("https://pumpportal.fun/api/trade-local");
            request.method("POST", RequestBody.create(ask.toString(), MediaType.parse("application/json")));
            Response resp = HTTP.newCall(request.build()).execute();
            byte[] built;
            // try-with-resources closes the response once the bytes are read, including when
            // it is refused.
            try (resp) {
                if (!resp.isSuccessful()) throw new Exception("refused (" + resp.code() + ")");
                built = resp.body().bytes();
            }
            // The first key of the returned transaction must be this wallet, so a transaction
            // built for any other account is never handed to the wallet to sign.
            Launch.Shape shape = Launch.Shape.of(built);
            if (shape == null || shape.keys.isEmpty()
                    || !Arrays.equals(shape.keys.get(0), Tx.b58(wallet)))
                throw new Exception("came back for someone else");
            Net.MAIN.post(new ArgsTask(ctx, built, up, status, 25));
        } catch (Exception e) {
            Net.MAIN.post(new TaskRunnable(up, status, e, 19));
        }
    }

    /** TaskRunnable 19: the collect couldn't be built. */
    static void showCollectError(TextView up, TextView status, Exception e) {
        up.setEnabled(true);
        status.setText("Couldn't build the collect: " + e.getMessage() + ". Nothing was sent.");
    }

    /** ArgsTask 25: the built collect goes to the wallet to sign. */
    static void requestSignature(byte[] built, TextView up, TextView status, MainActivity ctx) {
        Wallet.signTransaction(built, new WalletDone(built, up, status, ctx));
    }

    /** WalletDone 1: the wallet's answer; a signed collect is broadcast. */
    static void onCollectSigned(byte[] built, TextView up, TextView status, MainActivity ctx, boolean ok, String signed) {
        // The decoded transaction is given the unsigned length; a null result is handled the
        // same as a refusal.
        byte[] tx = ok ? Live.decodeSigned(signed, built.length) : null;
        if (tx == null) { up.setEnabled(true); status.setText("Your wallet didn't sign. Nothing was collected."); return; }
        status.setText("Collecting\u2026");
        Live.broadcast(Base64.encodeToString(tx, Base64.NO_WRAP), Live.firstSignature(tx), 0,
                new DispatchFmt(25), new ResultForwarder(up, status, ctx));
    }

    /** DispatchFmt 25: the collect's progress lines, which nothing shows. */
    static void ignoreLog(String line) {}

    /** ResultForwarder: the collect's end. */
    static void onCollectDone(TextView up, TextView status, MainActivity ctx, String sig, String err) {
        up.setEnabled(true);
        // Any "trade" in the broadcast's failure text is reworded as "collect"
        // before it is shown.
        if (err != null) { status.setText("Didn't go through: " + err.replace("trade", "collect")); return; }
        status.setText("Collected. It's in your wallet as SOL.");
        status.setTextColor(Ui.GREEN);
        // The button is hidden after success, so it can't submit a second collect
        // for an already emptied vault.
        up.setVisibility(View.GONE);
        ctx.refreshWallet();
    }

    /** The collect line: the number first, in money, and the button only when there is money. */
    public static View feesCard(MainActivity ctx) {
        // The card is returned at once with a placeholder message; the owed callback fills it in
        // later.
        LinearLayout card = ctx.column();
        card.setPadding(ctx.dp(14), ctx.dp(12), ctx.dp(14), ctx.dp(14));
        card.setBackground(Ui.box(ctx, 0xFF0C0C0C, Ui.LINE, 12));
        card.addView(Ui.text(ctx, "Creator fees", 15, 0xFFB8B8B8, true));
        TextView msg = Ui.text(ctx, "pump.fun pays the creator of a coin a slice of every trade "
                + "of it. Checking what's owed to you\u2026", 13, Ui.DIM, false);
        msg.setSingleLine(false);
        msg.setLineSpacing(ctx.dp(2), 1);
        msg.setPadding(0, ctx.dp(6), 0, 0);
        card.addView(msg);

        // The button is there from the start, hidden until there is money to collect.
        TextView up = Ui.hollowButton(ctx, "Collect", Ui.GREEN);
        up.setVisibility(View.GONE);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.topMargin = ctx.dp(10);
        card.addView(up, rowLp);

        String wallet = Wallet.address();
        if (wallet == null) {
            msg.setText("Sign in on Account to see creator fees from coins you launched."); return card;
        }
        owed(wallet, new MultiCallback(msg, ctx, up, wallet, 0));
        return card;
    }

    /** MultiCallback: what pump.fun owes, in the card. */
    static void showOwed(TextView msg, MainActivity ctx, TextView up, String wallet, long lamports) {
        if (lamports < 0) { msg.setText("Couldn't read your creator fees right now."); return; }
        // walletSolUsd may be NaN, and then only the SOL figure is shown.
        double sol = lamports / 1e9, usd = ctx.walletSolUsd;
        // Amounts under 10,000 lamports (0.00001 SOL) are shown as nothing owed and the button
        // stays hidden.
        if (lamports < 10_000) {
            msg.setText("Nothing owed to you right now. Fees build up here when people trade coins you launched."); return; }
        msg.setText("pump.fun owes you " + String.format(Locale.US, "%.4f SOL", sol)
                + (Double.isNaN(usd) ? "" : " (" + Ui.money(sol * usd) + ")")
                + " from trades of coins you launched. Collecting costs a tiny network fee.");
        msg.setTextColor(Ui.TEXT);
        up.setVisibility(View.VISIBLE);
        // The listener captures this wallet, so a collect always goes to the address the
        // amount was read for.
        up.setOnClickListener(new ViewClickListener(ctx, wallet, msg, up, 19));
    }

    /** ViewClickListener 19: Collect tapped. */
    static void onCollectClicked(MainActivity ctx, String wallet, TextView msg, TextView up, View v) {
        collect(ctx, wallet, msg, up);
    }

    /**
     * Gets every closable row found; the list may be empty, never null.
     */
    public interface Empties { void got(List<String[]> accounts); }

    /** Find the wallet's token accounts, under both token programs, that are empty and safe to
     *  close. Each found row is {account, program, lamports}. */
    public static void empties(String wallet, Empties done) {
        // Both RPC callbacks add to this one list, and it is handed over only after both have
        // answered.
        ArrayList<String[]> found = new ArrayList<>();
        String[] programs = {"TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA", TOKEN_2022};
        // A one-element array so the lambdas can count down; whichever callback brings it to 0
        // reports.
        final int[] pending = {programs.length};
        for (String program : programs) {
            String sel = "[\"" + wallet + "\",{\"programId\":\"" + program
                    + "\"},{\"encoding\":\"jsonParsed\",\"commitment\":\"confirmed\"}]";
            Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getTokenAccountsByOwner\",\"params\":" + sel + "}", 0,
                    new DoneDispatcher5(wallet, found, program, pending, done));
        }
    }

    /** DoneDispatcher5 1: one token program's accounts; the closable ones join found. */
    static void onEmptiesResult(String wallet, ArrayList found, String program, int[] pending, Empties done, String body, Exception err) {
        try {
            JSONArray arr = new JSONObject(body).getJSONObject("result").getJSONArray("value");
            // A parse failure part-way through keeps the rows already added from
            // this program's answer.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject a = arr.getJSONObject(i);
                String pubkey = a.getString("pubkey");
                JSONObject acc = a.getJSONObject("account");
                JSONObject info = acc.getJSONObject("data").getJSONObject("parsed")
                        .getJSONObject("info");
                // USDC and wrapped SOL accounts are left alone.
                String mint = info.optString("mint");
                if ("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v".equals(mint)) continue;
                if ("So11111111111111111111111111111111111111112".equals(mint)) continue;
                boolean blocked = false;
                // Each entry is checked as a prefix, which also covers an exact
                // match.
                for (String b : NEVER)
                    if (pubkey.startsWith(b) || pubkey.equals(b)) blocked = true;
                if (blocked) continue;
                if (!wallet.equals(info.optString("owner"))) continue;
                if (!"initialized".equals(info.optString("state"))) continue;
                String authority = info.optString("closeAuthority", "");
                // An empty close authority means the owner may close; any other
                // authority than the wallet is skipped.
                if (!authority.isEmpty() && !wallet.equals(authority)) continue;
                // The raw amount is compared as a string, so only exactly "0"
                // counts as empty.
                if (!"0".equals(info.getJSONObject("tokenAmount").optString("amount"))) continue;
                if (withheld(info) > 0) continue;
                found.add(new String[]{pubkey, program, String.valueOf(acc.optLong("lamports"))});
            }
        } catch (Exception ignored) {}
        // Runs even after a parse failure, so done.got is always called once both
        // requests have answered.
        if (--pending[0] == 0) done.got(found);
    }

    /** Fees withheld in a Token-2022 account's transfer-fee extension. An account holding any is
     *  not treated as empty. */
    public static long withheld(JSONObject info) {
        // Accounts without extensions (the older token program) hold nothing withheld.
        JSONArray exts = info.optJSONArray("extensions");
        if (exts == null) return 0;
        for (int i = 0; i < exts.length(); i++) {
            JSONObject e = exts.optJSONObject(i);
            if (e == null || !"transferFeeAmount".equals(e.optString("extension"))) continue;
            JSONObject state = e.optJSONObject("state");
            // Only the first transferFeeAmount extension is read; a missing state counts as 0.
            try { return state == null ? 0 : Long.parseLong(state.optString("withheldAmount", "0")); }
            // Unparseable is treated as unsafe rather than as empty, because "I could not read
            // this" and "this is closeable" must never collapse into the same answer.
            catch (Exception error) { return 1; }
        }
        // No transfer-fee extension means nothing is withheld.
        return 0;
    }

    /**
     * Gets whether the close was broadcast without failure, and a note explaining why it was not.
     */
    public interface Ok { void ok(boolean ok, String note); }

    /** DeferredRun 1: what the close gave back. */
    static void showRefund(MainActivity ctx, double total, List<String[]> done) {
        double usd = ctx.walletSolUsd;
        // Shows the USD value when a SOL price is known, otherwise the amount in SOL.
        Picks.Note.make(ctx, "Got " + (Double.isNaN(usd) ? String.format(Locale.US, "%.4f SOL", total)
                : Ui.money(total * usd)) + " back from " + done.size()
                + (done.size() == 1 ? " empty coin account." : " empty coin accounts."), 1).show();
        ctx.refreshWallet();
    }

    /** MultiCallback3 8: the close's outcome ends the run. */
    static void finishRun(List<String[]> all, MainActivity ctx, Done done, boolean ok, String failure) {
        // Cleared before anything is reported, so a caller may start a new run from its callback.
        busy = false;
        double total = 0;
        // Row lamports are stored as strings; example: rows of 2,000,000 and 3,000,000 lamports
        // sum to 0.005 SOL.
        for (String[] a : all) total += Double.parseDouble(a[2]) / 1e9;
        // A final copy for the posted lambda, since total is reassigned in the loop.
        double refunded = total;
        // Show the total only when the close went through.
        if (ok) Net.MAIN.post(new DeferredRun(ctx, refunded, all));
        if (done != null) done.done(ok ? all.size() : 0, ok ? total : 0, failure);
    }

    /** Close the first batch of empties; any rest wait for a later run (MultiCallback3 7). */
    static void continueRun(Done done, String wallet, MainActivity ctx, List<String[]> remaining) {
        // With nothing to close, busy is cleared here because finishRun is never reached.
        if (remaining.isEmpty()) { busy = false; if (done != null) done.done(0, 0, null); return; }
        // A view of at most BATCH rows; example: 23 empties close 10 now, and the other 13 are
        // found again by a later run.
        List<String[]> chunk = remaining.subList(0, Math.min(BATCH, remaining.size()));
        close(wallet, chunk, new MultiCallback3(chunk, ctx, done));
    }

    /** Sweep six seconds after a sell. */
    public static void afterSell(MainActivity ctx) {
        // Posted with no Done, so the outcome is reported only through the refund note.
        Net.MAIN.postDelayed(new ActionRunner(ctx, 10), 6000);
    }

    /** ActionRunner 10: the sweep after a sell. */
    static void runAfterSell(MainActivity ctx) { run(ctx, null); }

    /** Close the given empty accounts in one transaction, with the rent going to the wallet. */
    public static void close(String wallet, List<String[]> empties, Ok done) {
        // A fresh blockhash is fetched for every close; if the fetch fails, the missing body
        // surfaces as "Couldn't build it." when it is parsed.
        Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getLatestBlockhash" +
                "\",\"params\":[{\"commitment\":\"confirmed\"}]}", 0,
                new DoneDispatcher(wallet, empties, done, 10));
    }

    /** Compile the close to a literal transaction: one CloseAccount instruction per empty, each
     *  under its own token program, with an empty signature slot for the wallet. */
    public static byte[] build(String wallet, List<String[]> empties, String blockhash) throws IOException {
        // Key order is wallet (index 0, the only signer), then each empty at index i+1, then the
        // two program ids.
        ArrayList<byte[]> keys = new ArrayList<>();
        keys.add(Tx.b58(wallet));
        for (String[] e : empties) keys.add(Tx.b58(e[0]));
        // The index of the first program id; example: 2 empties give keys 0..4, the older token
        // program at 3 and Token-2022 at 4.
        int programs = keys.size();
        keys.add(Tx.b58("TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA")); keys.add(Tx.b58(TOKEN_2022)); // program ids LAST
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Message header: one required signature, no read-only signed keys, and two read-only
        // unsigned keys, which are the two program ids placed last.
        body.write(1); body.write(0); body.write(2);
        Tx.shortVec(body, keys.size());
        for (byte[] k : keys) body.write(k);
        body.write(Tx.b58(blockhash));
        Tx.shortVec(body, empties.size());
        for (int i = 0; i < empties.size(); i++) {
            // Each account's row carries its program, so each close goes to the program that owns
            // that account.
            int program = TOKEN_2022.equals(empties.get(i)[1]) ? programs + 1 : programs;
            // Accounts are the empty account, then the wallet twice, as the destination for the
            // lamports and as the owner authorizing the close; the program index is written as one
            // byte, which fits because BATCH keeps it small.
            body.write(program); Tx.shortVec(body, 3); body.write(i + 1); body.write(0); body.write(0);
            // One byte of instruction data, 9, the token program's CloseAccount instruction.
            Tx.shortVec(body, 1); body.write(9);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One signature slot of 64 zero bytes, filled in when the wallet signs.
        Tx.shortVec(out, 1); out.write(new byte[64]); out.write(body.toByteArray());
        return out.toByteArray();
    }

    /** Build, simulate, then sign. A transaction that fails simulation is never shown for
     *  signing. */
    static void buildAndSimulate(String wallet, List<String[]> empties, Ok done, String body, Exception err) {
        byte[] tx; long valid;
        try {
            JSONObject value = new JSONObject(body).getJSONObject("result").getJSONObject("value");
            tx = build(wallet, empties, value.getString("blockhash"));
            // Kept for the broadcast, which is given the block height after which this blockhash
            // expires.
            valid = value.getLong("lastValidBlockHeight");
        } catch (Exception e) { done.ok(false, "Couldn't build it."); return; }
        // sigVerify is off because the signature slot is still zeros at this point.
        Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"simulateTransaction\",\"params\":[\"" +
                Base64.encodeToString(tx, Base64.NO_WRAP) + "\",{\"encoding\":\"base64\",\"sigVerify\":false,\"commitment\":\"confirmed\"}]}",
                0, new DoneDispatcher4(done, tx, valid, 2));
    }

    /** Only a simulation whose err is null goes on to the wallet. */
    static void checkSimulation(Ok done, byte[] tx, long valid, String body, Exception err) {
        try {
            // Any non-null err, whatever its shape, stops before the wallet is asked.
            if (!new JSONObject(body).getJSONObject("result").getJSONObject("value").isNull("err")) {
                done.ok(false, "The network said closing would fail, so nothing was signed."); return;
            }
        } catch (Exception e) { done.ok(false, "Couldn't check it with the network, so nothing was signed."); return; }
        Wallet.signTransaction(tx, (ok, signed) -> {
            byte[] out = ok ? Live.decodeSigned(signed, tx.length) : null;
            if (out == null) { done.ok(false, "The wallet didn't sign."); return; }
            Live.broadcast(Base64.encodeToString(out, Base64.NO_WRAP), Live.firstSignature(out), valid,
                    new DispatchFmt(0), new Forwarder(0, done));
        });
    }

    /** DispatchFmt (default): the close's progress lines, which nothing shows. */
    static void ignoreText(String line) {}

    /** Forwarder: the close's broadcast ended; no failure means it went through. */
    static void okResult(Ok done, String sig, String failure) { done.ok(failure == null, failure); }

    /** Sweep once per process. */
    public static void sweepOnce(MainActivity ctx) {
        if (swept) return;
        // Set before run is called, so the once-per-process sweep is used up even if run returns
        // at once.
        swept = true;
        run(ctx, null);
    }

    public static void run(MainActivity ctx, Done done) {
        String wallet = Wallet.address();
        // Refused while another run is in progress or without a signed-in wallet; the Done, if
        // any, is told at once.
        if (busy || wallet == null || !Wallet.signedIn()) { if (done != null) done.done(0, 0, "No wallet."); return; }
        busy = true;
        // busy stays set until continueRun or finishRun clears it, after the empties lookup and
        // any close have answered.
        empties(wallet, new MultiCallback3(done, wallet, ctx));
    }
}
