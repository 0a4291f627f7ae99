/*
 * Reads a wallet's USDC and SOL balances plus the SOL dollar price and hands all three to a Got
 * callback. balances() first tries one account-wide holdings read. When that yields nothing
 * usable, balancesByRpc() fires three requests at once, and finishOne() reports only after all
 * three replies have landed. Every JSON-RPC call goes through rpc(), which walks the RPCS list,
 * skipping endpoints still cooling after a 429 and moving on whenever a reply is missing or
 * carries an error.
 */
package app.raldaria.preview;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared chain plumbing: Solana endpoints, balance reads, and the Jupiter Ultra holdings read. */
final class Chain {
    private Chain() {}

    // The app's own RPC endpoint.
    static final String SITE_RPC = "https://wallet-site.example/rpc";
    // Public Solana RPCs, tried in order after the app's own when a call fails.
    static final String[] RPCS = {
        SITE_RPC,
        "https://solana-rpc.publicnode.com",
        "https://public.rpc.solanavibestation.com"
    };
    // Skip an endpoint for 30 seconds after it answers 429.
    private static final long[] COOL = new long[RPCS.length];
    /**
     * COOL holds, per endpoint, the epoch millis until which it is skipped; zero means available.
     * The loop never passes the last endpoint, even if that one is cooling, so a call always goes
     * somewhere. Example: with slot 0 cooling and slot 1 clear, a call starting at 0 goes to index
     * 1.
     */
    static void rpc(String body, int i, Net.Done d) {
        while (i + 1 < RPCS.length && System.currentTimeMillis() < COOL[i]) i++;
        // Only the app's own endpoint gets the site's Origin header.
        int at = i;
        Net.post(RPCS[i], body, i == 0 ? SITE : null, (resp, err) -> rpcReply(at, body, d, resp, err));
    }
    static final Map<String, String> SITE = Collections.singletonMap("Origin", "https://wallet-site.example");

    static final String USDC = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v";
    static final String SOL = "So11111111111111111111111111111111111111112";

    interface Got { void got(double usdc, double sol, double price, String error); }

    /** One account-wide Jupiter Ultra read of the wallet's SOL and USDC balance. */
    interface Holdings { void got(JSONObject u); }

    /**
     * Passes null for an unparseable reply or one with an error key, which gotJson takes as
     * the signal to fall back to RPC.
     */
    static void holdings(String owner, Holdings onGot) {
        Net.getFresh("https://lite-api.jup.ag/ultra/v1/balances/" + owner, new DoneDispatch(5, onGot));
    }

    /** DoneDispatch 5: the Ultra read's reply. */
    static void holdingsReply(Holdings onGot, String resp, Exception err) {
        JSONObject u = null;
        try {
            u = new JSONObject(resp);
            if (u.has("error")) u = null;
        } catch (Exception ignored) {}
        onGot.got(u);
    }

    /** Balances from the account-wide Jupiter Ultra read, falling back to direct RPC. */
    static void balances(String owner, Got onGot) {
        holdings(owner, new CallbackForwarder(owner, 2, onGot));
    }

    /**
     * A missing key counts as a zero balance. The price stays NaN if its read fails, and the error
     * argument is always null on this path. CallbackForwarder 2 brings the Ultra read here.
     */
    static void gotJson(String owner, Got onGot, JSONObject u) {
        if (u == null) { balancesByRpc(owner, onGot); return; }
        double usdc = u.has(USDC) ? u.optJSONObject(USDC).optDouble("uiAmount", 0) : 0;
        double sol = u.has("SOL") ? u.optJSONObject("SOL").optDouble("uiAmount", 0) : 0;
        // SOL price from its own endpoint.
        Net.get("https://lite-api.jup.ag/price/v3?ids=" + SOL, null, (pr, e) -> {
            double price = Double.NaN;
            try {
                JSONObject q = new JSONObject(pr).getJSONObject(SOL);
                price = q.getDouble("usdPrice");
            } catch (Exception ignored) {}
            onGot.got(usdc, sol, price, null);
        });
    }

    static void balancesByRpc(String owner, Got onGot) {
        // Slots 0, 1 and 2 hold USDC, SOL and price. Each handler fills one slot and always calls
        // done, so the counter reaches zero exactly once, after the third reply, even when some
        // replies fail.
        double[] out = {Double.NaN, Double.NaN, Double.NaN};
        int[] left = {3};
        String[] err = {null};
        Runnable done = () -> finishOne(left, onGot, out, err);

        rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getBalance\",\"params\":[\"" + owner + "\",{\"commitment\":\"confirmed\"}]}",
                0, (r, e) -> solBalanceReply(out, err, done, r, e));
        rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getTokenAccountsByOwner\",\"params\":[\"" + owner
                        + "\",{\"mint\":\"" + USDC + "\"},{\"encoding\":\"jsonParsed\",\"commitment\":\"confirmed\"}]}",
                0, (r, e) -> tokenBalanceReply(out, err, done, r, e));
        Net.get("https://lite-api.jup.ag/price/v3?ids=" + SOL, null, (r, e) -> priceReply(out, done, r, e));
    }

    /**
     * Sums uiAmountString over every token account the owner holds for the mint; for example,
     * accounts at "1.5" and "3" give 4.5. Any parse failure leaves the slot NaN and sets the
     * shared error text.
     */
    public static void tokenBalanceReply(double[] out, String[] err, Runnable done, String d, Exception ex) {
        try {
            JSONArray arr = new JSONObject(d).getJSONObject("result").getJSONArray("value");
            double sum = 0;
            for (int i = 0; i < arr.length(); i++) {
                sum += Double.parseDouble(arr.getJSONObject(i).getJSONObject("account").getJSONObject("data").getJSONObject("parsed").getJSONObject("info").getJSONObject("tokenAmount").optString("uiAmountString", "0"));
            }
            out[0] = sum;
        } catch (Exception e) {
            err[0] = "Couldn't read the wallet right now.";
        }
        done.run();
    }

    public static void solBalanceReply(double[] out, String[] err, Runnable done, String d, Exception ex) {
        try {
            // getBalance returns lamports, so 2500000000 becomes 2.5.
            out[1] = new JSONObject(d).getJSONObject("result").getLong("value") / 1e9;
        } catch (Exception e) {
            err[0] = "Couldn't read the wallet right now.";
        }
        done.run();
    }

    /**
     * A failed price read leaves NaN but sets no error, so balances can still be reported without
     * a price.
     */
    public static void priceReply(double[] out, Runnable done, String d, Exception ex) {
        try {
            JSONObject q = new JSONObject(d).getJSONObject(SOL);
            out[2] = q.getDouble("usdPrice");
        } catch (Exception ignored) {}
        done.run();
    }

    public static void rpcReply(int i, String body, Net.Done d, String resp, Exception err) {
        // A 429 in the failure message cools this endpoint for 30 seconds, so later rpc() calls
        // skip it.
        if (err != null && String.valueOf(err.getMessage()).contains("429")) COOL[i] = System.currentTimeMillis() + 30_000;
        // A null reply or one containing an error field is retried on the next endpoint. Only the
        // last endpoint's reply, good or bad, goes straight to the caller.
        if ((resp == null || resp.contains("\"error\"")) && i + 1 < RPCS.length) rpc(body, i + 1, d);
        else d.done(resp, err);
    }

    /**
     * left is shared by the three requests, and only the decrement that reaches zero reports.
     */
    public static void finishOne(int[] left, Got onGot, double[] out, String[] err) {
        if (--left[0] == 0) onGot.got(out[0], out[1], out[2], err[0]);
    }
}
