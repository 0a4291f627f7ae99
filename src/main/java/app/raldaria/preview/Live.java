/*
 * The real-money side: Jupiter quotes and swaps, raw token balances, and sending signed
 * transactions to Solana. A quote comes from lite-api.jup.ag swap/v1/quote; execute has Jupiter
 * build the swap for the wallet (swap/v1/swap), lets Wallet sign it and hands it to broadcast.
 * broadcast sends through Chain.rpc with preflight, then polls getSignatureStatuses every two
 * seconds, sending the transaction again every other round, until it is confirmed, fails, its
 * blockhash runs out (lastValidBlockHeight, when known) or two minutes pass; a last look with
 * the full history then decides, and a failure is explained from the transaction's logs. Every
 * outcome reaches the caller's Sent exactly once, and inFlight counts what has not answered yet.
 * Balances come from Jupiter Ultra (Chain.holdings) with an RPC fallback, in raw units. load reads
 * the slippage cap and the fee: 1% (FEE_BPS 100), less for a title, and a tenth off while an
 * invite runs.
 */
package app.raldaria.preview;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Quotes, swaps, balances and broadcasts for the wallet, on Jupiter and Solana. */
final class Live {
    private Live() {}

    static final String JUP = "https://lite-api.jup.ag";
    static final String SOL = Chain.SOL, USDC = Chain.USDC;

    /** Raldaria's fee on a real trade in basis points; load lowers it for titles and invites. */
    static int FEE_BPS = 100;
    /** How far the price may move before a trade reverts, in basis points ("slipBps" in app). */
    static int SLIPPAGE_BPS = 500;
    /** The SOL price in dollars; NaN until someone has read it. */
    static double solPx = Double.NaN;
    /** Trades, launches and sends that have not reached their end yet. */
    static final AtomicInteger inFlight = new AtomicInteger();
    /** Until when the invite discount runs (ms), and this user's title. */
    static long inviteUntil;
    static String myTitle;

    /** A poll round, and the longest wait for a confirmation. */
    static final long POLL_MS = 2_000, WAIT_MS = 120_000;
    /** SOL a swap must leave in the wallet for network fees. */
    static final double RESERVE_SOL = 0.01;
    /** What a look for a signature found. */
    static final int LANDED = 1, UNSEEN = 0, FAILED = -1, UNKNOWN = 2;

    public interface Step { void step(String line); }

    /** The end of a send: the signature, or an error text. */
    public interface Sent { void sent(String sig, String err); }

    /** A signature's state: LANDED, UNSEEN, FAILED or UNKNOWN. */
    public interface Found { void found(int state); }

    public interface Quoted { void quoted(Quote q, String err); }

    /** A balance in the token's smallest unit, or null with a reason. */
    public interface Raw { void raw(BigInteger amount, String err); }

    /** One Jupiter quote; json is the answer as it came, which the swap build needs back. */
    static final class Quote {
        String in, out;
        BigInteger inAmount, outAmount, minOut;
        /** Price impact as a fraction: 0.01 is 1%. */
        double impact;
        /** What the caller expected it to be worth in dollars (NaN when unknown). */
        double usd;
        long at;
        JSONObject json;
    }

    // -------------------------------- settings --------------------------------

    /** The fee a title pays, in basis points; no title pays the full 1%. */
    static int titleBps(String title) {
        switch (title == null ? "" : title.toLowerCase(Locale.US)) {
            case "owner": return 0;
            case "founder": case "top1": case "top2": case "top3": return 50;
            case "famous": case "creator": return 75;
            default: return 100;
        }
    }

    /** Reads the slippage cap, the user's title and, when unknown, the SOL price. */
    static void load(MainActivity a) {
        SLIPPAGE_BPS = Extras.app(a).getInt("slipBps", 500);
        fees();
        if (Double.isNaN(solPx)) {
            Consumer<Double> setPx = px -> solPx = px;
            Net.get(JUP + "/price/v3?ids=" + SOL + "," + USDC, null, new DoneDispatcher(SOL, USDC, setPx, 7));
        }
        String me = Supa.userId();
        if (me != null) Supa.rest("GET", "profiles?id=eq." + me + "&select=title", null, null, (body, err) -> {
            try {
                JSONObject row = new JSONArray(body).optJSONObject(0);
                if (row == null) return;
                myTitle = row.isNull("title") ? null : row.optString("title").toLowerCase(Locale.US);
                fees();
            } catch (Exception ignored) {}
        });
    }

    private static void fees() {
        int bps = titleBps(myTitle);
        FEE_BPS = inviteUntil > System.currentTimeMillis() ? bps * 9 / 10 : bps;
    }

    /** The price of one token in another from Jupiter's dollar prices; nothing when unreadable. */
    static void onRatesFetched(String of, String in, Consumer got, String body, Exception err) {
        try {
            JSONObject r = new JSONObject(body);
            double a = r.getJSONObject(of).getDouble("usdPrice"), b = r.getJSONObject(in).getDouble("usdPrice");
            if (a > 0 && b > 0) got.accept(a / b);
        } catch (Exception ignored) {}
    }

    // -------------------------------- quotes --------------------------------

    /** A quote with no Raldaria fee on it; amount is in the input's smallest unit. */
    static void quoteFree(String in, String out, BigInteger amount, double usd, Quoted quoted) {
        Net.getFresh(JUP + "/swap/v1/quote?inputMint=" + in + "&outputMint=" + out + "&amount=" + amount
                + "&slippageBps=" + SLIPPAGE_BPS, new DoneRouter(quoted, in, out, usd, 1));
    }

    /** A quote with Raldaria's fee (FEE_BPS) on it; amount is in the input's smallest unit. */
    static void quote(String in, String out, BigInteger amount, double usd, Quoted quoted) {
        Net.getFresh(JUP + "/swap/v1/quote?inputMint=" + in + "&outputMint=" + out + "&amount=" + amount
                + "&slippageBps=" + SLIPPAGE_BPS + "&platformFeeBps=" + FEE_BPS, new DoneRouter(quoted, in, out, usd, 1));
    }

    /** A failed GET carries the status and body in its message, which is where a reason is. */
    static void quoteDone(Quoted quoted, String in, String out, double usd, String body, Exception err) {
        String why = body != null ? body : err == null ? "" : String.valueOf(err.getMessage());
        if (why.startsWith("429")) { quoted.quoted(null, "Jupiter is busy. Try again in a minute."); return; }
        try {
            JSONObject r = new JSONObject(body);
            Quote q = new Quote();
            q.in = in; q.out = out;
            q.inAmount = new BigInteger(r.getString("inAmount"));
            q.outAmount = new BigInteger(r.getString("outAmount"));
            q.minOut = new BigInteger(r.optString("otherAmountThreshold", r.getString("outAmount")));
            q.impact = Double.parseDouble(r.optString("priceImpactPct", "0"));
            q.usd = usd;
            q.at = System.currentTimeMillis();
            q.json = r;
            quoted.quoted(q, null);
        } catch (Exception e) {
            String low = why.toLowerCase(Locale.US);
            quoted.quoted(null, low.matches("(?s).*(route|liquidity|not found|no.*pool).*")
                    ? "There's no way to trade this right now."
                    : "Jupiter didn't answer. Try again.");
        }
    }

    /** Why this quote should not be sent, or null: too little SOL left for fees, a price impact
     *  past the slippage cap, or dollars out that far below what was expected. */
    static String check(Quote q, double sol) {
        if (q.outAmount.signum() <= 0) return "The quote came back empty.";
        if (SOL.equals(q.in)) {
            if (Double.isNaN(sol)) return "Couldn't read your SOL.";
            if (sol - q.inAmount.doubleValue() / 1e9 < RESERVE_SOL) return "That would leave too little SOL for network fees.";
        }
        if (q.impact * 10000 > SLIPPAGE_BPS)
            return String.format(Locale.US, "That would move the price %.1f%%, more than your slippage cap.", q.impact * 100);
        if (USDC.equals(q.out) && q.usd > 0) {
            double got = usdcRawToUsd(q.outAmount);
            if (got < q.usd * (1 - SLIPPAGE_BPS / 10000.0))
                return "Jupiter offers " + Ui.money(got) + " for about " + Ui.money(q.usd) + ", below your slippage cap.";
        }
        return null;
    }

    /** USDC's smallest unit is a millionth of a dollar. */
    static double usdcRawToUsd(BigInteger raw) {
        return new BigDecimal(raw).movePointLeft(6).doubleValue();
    }

    // -------------------------------- swaps --------------------------------

    /** Jupiter builds the swap for owner, the wallet signs it, and broadcast sends it. */
    static void execute(String owner, Quote q, Step step, Sent sent) {
        inFlight.incrementAndGet();
        CallbackForwarder once = new CallbackForwarder(new boolean[]{false}, 0, sent);
        JSONObject body = new JSONObject();
        try {
            body.put("quoteResponse", q.json).put("userPublicKey", owner)
                .put("wrapAndUnwrapSol", true).put("dynamicComputeUnitLimit", true);
        } catch (Exception ignored) {}
        step.step("Building the trade…");
        Net.post(JUP + "/swap/v1/swap", body.toString(), null, new DoneDispatcher4(once, step, q.at, 0));
    }

    /** The built swap: a base64 transaction and the block height its blockhash lasts to. */
    static void onStepDone(CallbackForwarder once, Step step, long quotedAt, String body, Exception err) {
        final byte[] unsigned;
        final long lastValid;
        try {
            JSONObject r = new JSONObject(body);
            if (!r.has("swapTransaction")) {
                once.sent(null, r.optString("error", "Jupiter wouldn't build the trade.") + " Nothing was sent.");
                return;
            }
            unsigned = Base64.decode(r.getString("swapTransaction"), Base64.DEFAULT);
            lastValid = r.optLong("lastValidBlockHeight", 0);
        } catch (Exception e) { once.sent(null, "Jupiter didn't answer. Nothing was sent."); return; }
        step.step("Waiting for your wallet to sign…");
        Wallet.signTransaction(unsigned, (ok, signed) -> {
            byte[] tx = ok ? decodeSigned(signed, unsigned.length) : null;
            if (tx == null) { once.sent(null, "Your wallet didn't sign. Nothing was sent."); return; }
            broadcast(Base64.encodeToString(tx, Base64.NO_WRAP), firstSignature(tx), lastValid, step, once);
        });
    }

    /** The wallet's answer for a transaction built for the named thing: sent as it is, with no
     *  known blockhash limit. */
    static void onWalletDone(byte[] unsigned, Sent sent, String what, boolean ok, String signed) {
        byte[] tx = ok ? decodeSigned(signed, unsigned.length) : null;
        if (tx == null) { sent.sent(null, "Your wallet didn't sign the " + what + ". Nothing was sent."); return; }
        broadcast(Base64.encodeToString(tx, Base64.NO_WRAP), firstSignature(tx), 0, s -> {}, sent);
    }

    // -------------------------------- sending --------------------------------

    /** Sends a signed transaction (base64) whose first signature is sig; lastValid is the block
     *  height its blockhash lasts to, 0 when unknown. */
    static void broadcast(String b64, String sig, long lastValid, Step step, Sent sent) {
        inFlight.incrementAndGet();
        boolean[] over = {false};
        CallbackForwarder once = new CallbackForwarder(over, 0, sent);
        step.step("Sending the trade…");
        Chain.rpc(send(b64, false), 0, new SentDoneListener(once, 0));
        Runnable[] next = new Runnable[1];
        next[0] = new BatchRunnable(over, new int[]{0}, true, b64, System.currentTimeMillis(), sig, once, lastValid, step, next);
        Net.MAIN.postDelayed(next[0], POLL_MS);
    }

    private static String send(String b64, boolean skipPreflight) {
        return "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"sendTransaction\",\"params\":[\"" + b64
                + "\",{\"encoding\":\"base64\",\"skipPreflight\":" + skipPreflight
                + ",\"preflightCommitment\":\"confirmed\",\"maxRetries\":0}]}";
    }

    private static String status(String sig, boolean history) {
        return "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getSignatureStatuses\",\"params\":[[\"" + sig
                + "\"],{\"searchTransactionHistory\":" + history + "}]}";
    }

    /**
     * One poll round; rounds[0] counts them and -1 ends the polling. With resend the transaction
     * goes out again every other round, since maxRetries 0 leaves the resending to this loop.
     */
    static void sendBatch(boolean[] over, int[] rounds, boolean resend, String b64, long started, String sig,
                          Sent once, long lastValid, Step step, Runnable[] next) {
        if (over[0] || rounds[0] < 0) return;
        rounds[0]++;
        if (resend && rounds[0] % 2 == 0) Chain.rpc(send(b64, true), 0, new SentDoneListener(once, 0));
        Chain.rpc(status(sig, false), 0, new LineDoneListener(over, once, sig, started, lastValid, rounds, step, next));
    }

    /** A send's reply: only a refusal from the network ends the wait here. */
    static void onSentResult(Sent once, String body, Exception err) {
        if (body == null) return; // no answer: the poll and the resends go on
        try {
            JSONObject e = new JSONObject(body).optJSONObject("error");
            if (e == null) return;
            JSONObject data = e.optJSONObject("data");
            once.sent(null, why(e.optString("message"), data == null ? null : data.optJSONArray("logs"), false));
        } catch (Exception ignored) {}
    }

    /** The status poll's reply. */
    static void onStepResult(boolean[] over, Sent once, String sig, long started, long lastValid, int[] rounds,
                             Step step, Runnable[] next, String body, Exception err) {
        if (over[0] || rounds[0] < 0) return;
        JSONObject st = null;
        try { st = new JSONObject(body).getJSONObject("result").getJSONArray("value").optJSONObject(0); }
        catch (Exception ignored) {}
        if (st != null) {
            if (!st.isNull("err")) { rounds[0] = -1; reason(sig, once); return; }
            String c = st.optString("confirmationStatus");
            if ("confirmed".equals(c) || "finalized".equals(c)) { step.step("Confirmed."); once.sent(sig, null); return; }
            step.step("The network has the trade, confirming it…");
        }
        if (System.currentTimeMillis() - started > WAIT_MS) { rounds[0] = -1; lastLook(sig, once, started); return; }
        // With a known limit the block height decides, looked at every third round.
        if (lastValid > 0 && rounds[0] % 3 == 0)
            Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getBlockHeight\",\"params\":[{\"commitment\":\"confirmed\"}]}",
                    0, new ChartDoneListener(rounds, over, lastValid, sig, once));
        Net.MAIN.postDelayed(next[0], POLL_MS);
    }

    /** The block height: past lastValid the transaction can't land any more. */
    static void onTimedResult(int[] rounds, boolean[] over, long lastValid, String sig, Sent once, String body, Exception err) {
        if (over[0] || rounds[0] < 0) return;
        long height;
        try { height = new JSONObject(body).getLong("result"); } catch (Exception e) { return; }
        if (height > lastValid) { rounds[0] = -1; lastLook(sig, once, lastValid); }
    }

    /** The last look at a signature, through the whole history. */
    private static void lastLook(String sig, Sent once, long since) {
        Chain.rpc(status(sig, true), 0, new LiveDoneHandler(sig, since, true, new CallbackForwarder(once, 0, sig)));
    }

    /** A status reply as a Found state; with settled only a confirmed landing counts. The look was
     *  made after since (a time or a block height), which it does not need to read. */
    static void onFetched(boolean settled, Found got, long since, String sig, String body, Exception err) {
        if (body == null) { got.found(UNKNOWN); return; }
        try {
            JSONObject st = new JSONObject(body).getJSONObject("result").getJSONArray("value").optJSONObject(0);
            if (st == null) { got.found(UNSEEN); return; }
            if (!st.isNull("err")) { got.found(FAILED); return; }
            String c = st.optString("confirmationStatus");
            got.found(!settled || "confirmed".equals(c) || "finalized".equals(c) ? LANDED : UNSEEN);
        } catch (Exception e) { got.found(UNKNOWN); }
    }

    static void onFound(Sent sent, String sig, int state) {
        onFound(sent, sig, false, null, state);
    }

    /** The verdict of a look, in words about the coin's trade when a symbol is given; late when
     *  the look comes long after the send. */
    static void onFound(Sent sent, String sig, boolean late, String symbol, int state) {
        String what = symbol == null ? "trade" : symbol + " trade";
        if (state == LANDED) sent.sent(sig, null);
        else if (state == FAILED) reason(sig, sent);
        else if (state == UNSEEN) sent.sent(null, late ? "The " + what + " isn't on chain, so nothing was spent."
                : "The " + what + " didn't land in time, so nothing was spent. Try again.");
        else sent.sent(null, "Couldn't check whether the " + what + " landed. Look in your wallet before trying again.");
    }

    /** Reads the landed transaction to say why it failed. */
    private static void reason(String sig, Sent sent) {
        Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getTransaction\",\"params\":[\"" + sig
                + "\",{\"encoding\":\"json\",\"maxSupportedTransactionVersion\":0,\"commitment\":\"confirmed\"}]}",
                0, new SentDoneListener(sent, 1));
    }

    /** The landed transaction: its error and logs, or its signature when it went through after all. */
    static void onSentFollowUp(Sent sent, String body, Exception err) {
        String msg = "";
        JSONArray logs = null;
        try {
            JSONObject r = new JSONObject(body).getJSONObject("result");
            JSONObject meta = r.getJSONObject("meta");
            if (meta.isNull("err")) { sent.sent(r.getJSONObject("transaction").getJSONArray("signatures").getString(0), null); return; }
            msg = String.valueOf(meta.get("err"));
            logs = meta.optJSONArray("logMessages");
        } catch (Exception ignored) {}
        sent.sent(null, why(msg, logs, true));
    }

    /** A failure in words; landed tells whether the network fee was paid. */
    private static String why(String msg, JSONArray logs, boolean landed) {
        StringBuilder all = new StringBuilder(msg == null ? "" : msg);
        if (logs != null) for (int i = 0; i < logs.length(); i++) all.append('\n').append(logs.optString(i));
        String low = all.toString().toLowerCase(Locale.US);
        String end = landed ? " Only the network fee was spent." : " Nothing was spent.";
        // Jupiter's SlippageToleranceExceeded is custom error 6001, 0x1771.
        if (low.contains("0x1771") || low.contains("slippage"))
            return "The price moved past your slippage cap, so the trade didn't go through." + end;
        if (low.contains("insufficient")) return "Not enough in the wallet for the trade and its network fee." + end;
        if (low.contains("blockhash not found") || low.contains("blockhashnotfound"))
            return "The trade took too long to reach the network." + end;
        if (landed) return "The trade failed on chain." + end;
        return "The network refused the trade" + (msg == null || msg.isEmpty() ? "." : ": " + msg + ".") + end;
    }

    /** The one end of a send: later calls are dropped, and inFlight loses its count. */
    static void onSent(boolean[] over, Sent sent, String sig, String err) {
        if (over[0]) return;
        over[0] = true;
        inFlight.decrementAndGet();
        sent.sent(sig, err);
    }

    // -------------------------------- balances --------------------------------

    /** How much of mint the owner holds, in raw units: Jupiter Ultra first, RPC when that fails. */
    static void heldRaw(String owner, String mint, Raw raw) {
        Chain.holdings(owner, new MultiCallback3(owner, raw, mint, 11));
    }

    /** Ultra keys SOL as "SOL"; a missing key holds nothing. */
    static void gotRaw(String owner, Raw raw, String mint, JSONObject u) {
        if (u == null) { heldRawByRpc(owner, mint, raw); return; }
        JSONObject h = u.optJSONObject(SOL.equals(mint) ? "SOL" : mint);
        try { raw.raw(h == null ? BigInteger.ZERO : new BigInteger(h.optString("amount", "0")), null); }
        catch (NumberFormatException e) { heldRawByRpc(owner, mint, raw); }
    }

    /** The same, read fresh from the chain: lamports for SOL, else every token account of mint. */
    static void heldRawByRpc(String owner, String mint, Raw raw) {
        String body = SOL.equals(mint)
                ? "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getBalance\",\"params\":[\"" + owner + "\",{\"commitment\":\"confirmed\"}]}"
                : "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getTokenAccountsByOwner\",\"params\":[\"" + owner
                        + "\",{\"mint\":\"" + mint + "\"},{\"encoding\":\"jsonParsed\",\"commitment\":\"confirmed\"}]}";
        Chain.rpc(body, 0, new DoneDispatch(9, raw));
    }

    static void onRaw(Raw raw, String body, Exception err) {
        try {
            Object v = new JSONObject(body).getJSONObject("result").get("value");
            if (v instanceof Number) { raw.raw(BigInteger.valueOf(((Number) v).longValue()), null); return; }
            JSONArray a = (JSONArray) v;
            BigInteger sum = BigInteger.ZERO;
            for (int i = 0; i < a.length(); i++)
                sum = sum.add(new BigInteger(a.getJSONObject(i).getJSONObject("account").getJSONObject("data")
                        .getJSONObject("parsed").getJSONObject("info").getJSONObject("tokenAmount").getString("amount")));
            raw.raw(sum, null);
        } catch (Exception e) { raw.raw(null, "Couldn't read your wallet on chain right now."); }
    }

    // -------------------------------- bytes --------------------------------

    /** The wallet's signed transaction as bytes, base64 or base58; null unless it has the length
     *  of the unsigned one. */
    static byte[] decodeSigned(String signed, int length) {
        if (signed == null) return null;
        try {
            byte[] b = Base64.decode(signed, Base64.DEFAULT);
            if (b.length == length) return b;
        } catch (IllegalArgumentException ignored) {}
        try {
            byte[] b = Base58.decode(signed.trim());
            return b.length == length ? b : null;
        } catch (Exception e) { return null; }
    }

    /** The first signature of a serialized transaction, in base58: it names the transaction. */
    static String firstSignature(byte[] tx) {
        // A compact-u16 count comes first, then the 64-byte signatures.
        int at = 0, shift = 0;
        while ((tx[at] & 0x80) != 0 && shift < 14) { at++; shift += 7; }
        at++;
        return Base58.encode(Arrays.copyOfRange(tx, at, at + 64));
    }

    /** Bitcoin's base58 alphabet, as Solana uses it; each leading '1' is a zero byte. */
    static final class Base58 {
        private Base58() {}
        private static final String ABC = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        private static final BigInteger B = BigInteger.valueOf(58);

        static String encode(byte[] b) {
            StringBuilder s = new StringBuilder();
            BigInteger n = new BigInteger(1, b);
            while (n.signum() > 0) {
                BigInteger[] qr = n.divideAndRemainder(B);
                s.append(ABC.charAt(qr[1].intValue()));
                n = qr[0];
            }
            for (int i = 0; i < b.length && b[i] == 0; i++) s.append('1');
            return s.reverse().toString();
        }

        /** Throws IllegalArgumentException on a character outside the alphabet. */
        static byte[] decode(String s) {
            BigInteger n = BigInteger.ZERO;
            for (int i = 0; i < s.length(); i++) {
                int d = ABC.indexOf(s.charAt(i));
                if (d < 0) throw new IllegalArgumentException("not base58");
                n = n.multiply(B).add(BigInteger.valueOf(d));
            }
            byte[] body = n.toByteArray();
            // toByteArray may add a sign byte in front.
            int from = body.length > 1 && body[0] == 0 ? 1 : 0;
            if (n.signum() == 0) from = body.length;
            int zeros = 0;
            while (zeros < s.length() && s.charAt(zeros) == '1') zeros++;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(new byte[zeros], 0, zeros);
            o.write(body, from, body.length - from);
            return o.toByteArray();
        }
    }
}
