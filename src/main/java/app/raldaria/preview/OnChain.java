/*
 * Places, lists and cancels sell orders that rest on Jupiter's trigger service, for the wallet
 * address that Wallet reports. Placing and cancelling follow the same chain: Jupiter builds an
 * unsigned transaction, the wallet signs it, and the signed bytes go back to Jupiter's execute
 * endpoint, tied to the build by its requestId. Each step runs in the callback of the one before,
 * and each outcome ends in a Done call with a message for the user. A confirmed placement also
 * stores the target price and expiry for that mint in the "onchain" preferences.
 */
package app.raldaria.preview;

import android.util.Base64;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trigger orders that rest on Jupiter. One order, one signing, and it sells the
 * whole bag into dollars at a chosen price, with Raldaria open or closed.
 *
 * The app holds no keys and signs nothing: Jupiter builds each transaction and
 * the wallet signs it.
 */
final class OnChain {

    /**
     * The class holds only static members and is never instantiated.
     */
    private OnChain() {}

    /**
     * Every endpoint used here is appended to this base: createOrder, execute, getTriggerOrders
     * and cancelOrder.
     */
    static final String API = "https://lite-api.jup.ag/trigger/v1";
    /** Days until a placed order expires. */
    static final int DAYS = 30;

    // -------------------------------- PLACE --------------------------------

    public interface Done { void done(boolean ok, String msg); }

    /** Place one take-profit on chain for this coin: sell everything at this price,
     *  for dollars, alive until it fills or the thirty days run out. */
    public static void place(final MainActivity a, final Coin coin, final Exits.Rule rule,
                      final TextView status, final Done done) {
        // The wallet address serves as both maker and payer of the order, so without one nothing
        // is sent.
        final String maker = Wallet.address();
        if (maker == null) { done.done(false, "Sign in to your wallet first."); return; }
        // These checks run before any network call: a positive take-profit percent, then an entry
        // price above zero.
        if (rule == null || rule.tpPct <= 0) { done.done(false, "Set a take-profit first."); return; }
        // Writing the test as !(base > 0) also rejects NaN, since any comparison with NaN is
        // false.
        if (!(rule.base > 0)) { done.done(false, "No entry price, so a target has nothing to measure from."); return; }

        final String mint = coin.mint;
        // Status text is updated before each async step, so the user sees which stage is running.
        status.setText("Reading your bag…");

        // The whole bag, read fresh from the chain.
        Live.heldRawByRpc(maker, mint, new QuoteRawListener(done, coin, mint, rule, maker, status, a));
    }

    /** QuoteRawListener: the bag is read; Jupiter builds the order, the wallet signs, it is executed. */
    static void placeWithBalance(final Done done, final Coin coin, final String mint, final Exits.Rule rule,
                                 final String maker, final TextView status, final MainActivity a,
                                 BigInteger raw, String err) {
        // A null amount means the read failed, and the reader's own error text is passed
        // on.
        if (raw == null) { done.done(false, err); return; }
        // A zero or negative balance ends here, because makingAmount must be the whole,
        // positive bag.
        if (raw.signum() <= 0) {
            done.done(false, "No " + coin.symbol + " in your wallet to sell."); return;
        }
        // Decimals from the chain, to price the dollars you'd get.
        Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getTokenSupply\",\"params\":[\""
                + mint + "\"]}", 0, (resp, ridErr) -> {
            // Decimals come from result.value.decimals in the getTokenSupply reply; a
            // missing field or bad JSON ends the placement.
            int decimals;
            try {
                decimals = new JSONObject(resp).getJSONObject("result")
                        .getJSONObject("value").getInt("decimals");
            } catch (Exception e) { done.done(false, "Couldn't read that coin on chain."); return; }

            // Shifts the raw integer into whole tokens: 2500000000 at 9 decimals is 2.5.
            BigDecimal tokens = new BigDecimal(raw).movePointLeft(decimals);
            // The order sells at the price the rule computes, not at the current market
            // price.
            final double tpPrice = rule.tpPrice();
            // Continuing the example, 2.5 tokens at a 0.4 target comes to 1.0 dollars.
            BigDecimal dollars = tokens.multiply(BigDecimal.valueOf(tpPrice));
            // Selling the entire bag into dollars. takingAmount is the floor at the
            // take-profit price, taken at dollar decimals.
            final String takingRaw = raw(dollars, 6);
            // raw turns 1.0 at six decimals into "1000000". An amount that truncates to
            // zero, such as anything under 0.000001, gives null and stops here.
            if (takingRaw == null) { done.done(false, "That size doesn't convert to a whole amount."); return; }

            // Expiry is in Unix seconds: now plus 30 × 86400 = 2,592,000 seconds. The long
            // literal keeps the product in long arithmetic.
            final long expiry = System.currentTimeMillis() / 1000 + DAYS * 86400L;
            JSONObject body = new JSONObject();
            try {
                // makingAmount is the raw balance just read, so the order sells everything
                // held at that moment. The output mint is fixed, and the amounts and
                // expiry go out as strings.
                body.put("inputMint", mint)
                    .put("outputMint", "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v")
                    .put("maker", maker)
                    .put("payer", maker)
                    .put("params", new JSONObject()
                            .put("makingAmount", raw.toString())
                            .put("takingAmount", takingRaw)
                            .put("expiredAt", String.valueOf(expiry)));
            } catch (Exception e) {}

            status.setText("Asking Jupiter to build the order…");
            // createOrder answers either with a base64 transaction and a requestId, or
            // without a transaction. In that case its error text is shown if it sent one.
            Net.post(API + "/createOrder", body.toString(), null, (bodyResp, e2) -> {
                final String transaction;
                final String requestId;
                try {
                    JSONObject r = new JSONObject(bodyResp);
                    if (!r.has("transaction")) {
                        done.done(false, r.optString("error", "Jupiter wouldn't build the order."));
                        return;
                    }
                    transaction = r.getString("transaction");
                    // The requestId is kept so the execute call can match the signed
                    // transaction to this build.
                    requestId = r.optString("requestId");
                } catch (Exception e) { done.done(false, "Jupiter didn't answer. Nothing was placed."); return; }

                status.setText("Waiting for your wallet to sign…");
                // The unsigned bytes are kept because their length is passed to
                // Live.decodeSigned with the wallet's reply.
                final byte[] unsigned = Base64.decode(transaction, Base64.DEFAULT);
                Wallet.signTransaction(unsigned, (ok, signedB64) -> {
                    // A refusal or a null reply from the wallet stops here, before
                    // anything reaches execute, so nothing is placed.
                    if (!ok || signedB64 == null) { done.done(false, "Your wallet didn't sign. Nothing was placed."); return; }
                    final byte[] signed = Live.decodeSigned(signedB64, unsigned.length);
                    if (signed == null) {
                        done.done(false, "The signed order came back in a shape this app can't read. Nothing was placed.");
                        return;
                    }
                    // The signed bytes are re-encoded as base64 without line breaks for
                    // the execute call.
                    JSONObject exec = new JSONObject();
                    try {
                        exec.put("requestId", requestId)
                            .put("signedTransaction", Base64.encodeToString(signed, Base64.NO_WRAP));
                    } catch (Exception e4) {}
                    status.setText("Placing it on chain…");
                    Net.post(API + "/execute", exec.toString(), null, (respB, e3) -> {
                        try {
                            JSONObject r = new JSONObject(respB);
                            // The status is lowercased under Locale.US, so the comparisons
                            // below don't depend on the device's locale.
                            String st = r.optString("status").toLowerCase(Locale.US);
                            String sig = r.optString("signature", "");
                            String why = r.optString("error", "");

                            // Explicit failure says it did not land.
                            if ("failed".equals(st) || "error".equals(st) || !why.isEmpty()) {
                                done.done(false, why.isEmpty() ? "The order didn't land." : why);
                                return;
                            }
                            // Anything else short of a confirmed status could not be
                            // confirmed, so point the user at Solscan.
                            if (!("success".equals(st) || "confirmed".equals(st) || "finalized".equals(st))) {
                                // An unconfirmed status, for example "pending" with
                                // signature "5abcdefghijk", reports ok=false with a hint
                                // naming "5abcdefg…". A signature shorter than eight
                                // characters is shown whole.
                                done.done(false, "Jupiter didn't say whether it landed"
                                        + (sig.isEmpty() ? "." :
                                           ". Check " + sig.substring(0, Math.min(8, sig.length())) + "… on Solscan."));
                                return;
                            }
                            // Remember the target price and expiry for this mint.
                            a.getSharedPreferences("onchain", 0).edit()
                                    .putString(mint, tpPrice + "|" + expiry).apply();
                            // Only this confirmed path writes the preference above and
                            // reports success. The entry is the price and expiry seconds
                            // joined by a bar, keyed by mint, and it replaces any earlier
                            // entry. The message's date turns expiry back into
                            // milliseconds.
                            done.done(true, "Resting on chain until "
                                    + new SimpleDateFormat("MMM d", Locale.US).format(new Date(expiry * 1000))
                                    + ". It sells all your " + coin.symbol + " into dollars at "
                                    + Ui.price(tpPrice) + ", with Raldaria open or closed.");
                        } catch (Exception e5) {
                            // A reply that isn't JSON leaves unknown whether the order
                            // landed, which is why the user is told to check before
                            // retrying.
                            done.done(false, "Jupiter didn't answer. Check your orders before trying again.");
                        }
                    });
                });
            });
        });
    }

    // ---------------------------- LIST & CANCEL ----------------------------

    /** The user's active trigger orders, only those selling this mint unless it is
     *  null; null when the answer can't be read. */
    public static void listFor(final String user, final String mint, final Consumer<JSONArray> done) {
        // The service is asked only for active orders, and the mint filter is applied on the
        // device afterwards.
        Net.getFresh(API + "/getTriggerOrders?user=" + user + "&orderStatus=active",
                new ConsumerDoneHandler(mint, 0, done));
    }

    static void filterOrders(final String mint,
                                     final Consumer<JSONArray> done,
                                     String resp, Exception err) {
        // Orders are kept when their inputMint equals the mint, that is, orders selling it; a null
        // mint keeps them all. A missing "orders" field yields an empty array, while unparsable
        // JSON yields null, so callers can tell "none" from "unknown".
        JSONArray out = new JSONArray();
        try {
            JSONArray all = new JSONObject(resp).optJSONArray("orders");
            if (all != null) for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                if (mint == null || mint.equals(o.optString("inputMint"))) out.put(o);
            }
        } catch (Exception e) { done.accept(null); return; }
        done.accept(out);
    }

    /** Cancels a resting order: Jupiter builds the cancel, the wallet signs it, and
     *  it is executed. */
    public static void cancel(final String maker, final String orderAccount, final Done done) {
        // The order is named by its order account, and the same build, sign and execute chain as
        // placing follows.
        JSONObject body = new JSONObject();
        try { body.put("maker", maker).put("order", orderAccount); } catch (Exception e) {}
        Net.post(API + "/cancelOrder", body.toString(), null, new DoneCallback2(done, 0));
    }

    /** DoneCallback2 0: Jupiter built the cancel; the wallet signs it. */
    static void onCancelBuilt(final Done done, String resp, Exception err) {
        String transaction;
        String requestId;
        try {
            JSONObject r = new JSONObject(resp);
            if (!r.has("transaction")) {
                done.done(false, r.optString("error", "Jupiter wouldn't build the cancel."));
                return;
            }
            transaction = r.getString("transaction");
            requestId = r.optString("requestId");
        } catch (Exception e) { done.done(false, "Jupiter didn't answer."); return; }

        // The unsigned bytes are captured for their length, which onWalletDone needs again.
        byte[] unsigned = Base64.decode(transaction, Base64.DEFAULT);
        Wallet.signTransaction(unsigned, new WalletDone(done, unsigned, requestId));
    }

    /** WalletDone (OnChain): the signed cancel goes to execute. */
    static void onWalletDone(final Done done, final byte[] unsigned,
                                      final String requestId, final boolean ok,
                                      final String signedB64) {
        // Without a signature nothing is sent to execute, so the order keeps resting.
        if (!ok || signedB64 == null) { done.done(false, "Your wallet didn't sign."); return; }
        final byte[] signed = Live.decodeSigned(signedB64, unsigned.length);
        if (signed == null) { done.done(false, "The signed cancel came back unreadable."); return; }
        JSONObject exec = new JSONObject();
        try {
            exec.put("requestId", requestId)
                .put("signedTransaction", Base64.encodeToString(signed, Base64.NO_WRAP));
        } catch (Exception e) {}
        // The execute reply is judged only by its status field in checkCancelled.
        Net.post(API + "/execute", exec.toString(), null, new DoneCallback2(done, 1));
    }

    static void checkCancelled(final Done done, String resp, Exception err) {
        String st = "";
        // Any unreadable reply leaves st empty, which counts as unconfirmed.
        try { st = new JSONObject(resp).optString("status").toLowerCase(Locale.US); }
        catch (Exception e) {}
        // Only an exact "success" status reports the cancel as done.
        boolean good = "success".equals(st);
        done.done(good, good ? "Cancelled. Your coins are back in your wallet."
                             : "Jupiter didn't confirm the cancel. Check again in a minute.");
    }

    /** The amount in whole base units at these decimals, rounded down; null unless
     *  it is above zero. */
    public static String raw(BigDecimal v, int decimals) {
        // The value is shifted right, then truncated toward zero: 1.2345678 at 6 decimals is
        // 1234567.8, cut to 1234567. Zero and negative results both give null.
        BigInteger b = v.movePointRight(decimals).setScale(0, RoundingMode.DOWN).toBigInteger();
        return b.signum() > 0 ? b.toString() : null;
    }

}
