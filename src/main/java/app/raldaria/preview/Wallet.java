/*
 * The user's embedded Solana wallet. The keys stay with the remote wallet service at wallet.example:
 * the user signs in there with a code sent by email (sendCode, then verifyCode with the code typed
 * into the Wallet page's boxes), and the service answers with a session token and the wallet's id
 * and address, all kept in the "wallet" preferences. Signing a transaction or a message is one
 * rpc request to the service; away mode stores the wallet id, addAwaySigner puts a delegated signer
 * on the wallet and removeAwaySigner takes the delegated signers off again. Every outcome reaches a
 * Done on the main thread, with a reason as its message on failure.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/** The embedded wallet, held and signed for by the wallet service. */
final class Wallet {
    private Wallet() {}

    public interface Done { void done(boolean ok, String msg); }

    static final String HOST = "https://wallet.example";

    private static SharedPreferences prefs;
    private static String token, id, address;

    /** Loads the kept sign-in once; Supa.init calls it too. */
    static void init(Context c) {
        if (prefs != null) return;
        prefs = c.getApplicationContext().getSharedPreferences("wallet", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        id = prefs.getString("id", null);
        address = prefs.getString("address", null);
    }

    /** The wallet's public address, or null when nobody is signed in. */
    static String address() { return token == null ? null : address; }

    /** The service's id for the wallet, which away mode stores. */
    static String walletId() { return token == null ? null : id; }

    static boolean signedIn() { return token != null && id != null && address != null; }

    static void signOut() {
        token = id = address = null;
        if (prefs != null) prefs.edit().clear().apply();
    }

    private static HashMap<String, String> headers() {
        HashMap<String, String> h = new HashMap<>();
        if (token != null) h.put("Authorization", "Bearer " + token);
        return h;
    }

    // -- signing in by email code ----------------------------------------------------------------

    /** Asks the service to email a sign-in code. */
    static void sendCode(String email, Done d) {
        JSONObject q = new JSONObject();
        try { q.put("email", email); } catch (Exception ignored) {}
        Net.call("POST", HOST + "/v1/auth/email/code", q.toString(), null, (code, body) -> answered(d, code, body,
                code == 0 ? "Couldn't reach the wallet service." : "The code couldn't be sent."));
    }

    /** Signs in with the emailed code; d gets (true, address). */
    static void verifyCode(String email, String otp, Done d) {
        JSONObject q = new JSONObject();
        try { q.put("email", email).put("code", otp); } catch (Exception ignored) {}
        Net.call("POST", HOST + "/v1/auth/email/verify", q.toString(), null, (code, body) -> verified(d, code, body));
    }

    private static void verified(Done d, int code, String body) {
        try {
            JSONObject r = new JSONObject(body);
            JSONObject w = r.getJSONObject("wallet");
            if (code >= 200 && code < 300) {
                token = r.getString("token");
                id = w.getString("id");
                address = w.getString("address");
                if (prefs != null) prefs.edit().putString("token", token).putString("id", id)
                        .putString("address", address).apply();
                d.done(true, address);
                return;
            }
        } catch (Exception ignored) {}
        d.done(false, Supa.why(body, code == 0 ? "Couldn't reach the wallet service." : "That code didn't work."));
    }

    // -- signing ---------------------------------------------------------------------------------

    /** The wallet signs an unsigned transaction; d gets (true, the signed transaction in Base64). */
    static void signTransaction(byte[] tx, Done d) {
        JSONObject p = new JSONObject();
        try { p.put("transaction", Base64.encodeToString(tx, Base64.NO_WRAP)).put("encoding", "base64"); } catch (Exception ignored) {}
        rpc("signTransaction", p, "signed_transaction", d);
    }

    /** The wallet signs a text message; d gets (true, the signature). */
    static void signMessage(String message, Done d) {
        JSONObject p = new JSONObject();
        try {
            p.put("message", Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).put("encoding", "base64");
        } catch (Exception ignored) {}
        rpc("signMessage", p, "signature", d);
    }

    private static void rpc(String method, JSONObject params, String field, Done d) {
        if (!signedIn()) { d.done(false, "No wallet is signed in."); return; }
        JSONObject q = new JSONObject();
        try { q.put("method", method).put("params", params); } catch (Exception ignored) {}
        Net.call("POST", HOST + "/v1/wallets/" + id + "/rpc", q.toString(), headers(), (code, body) -> signed(d, field, code, body));
    }

    private static void signed(Done d, String field, int code, String body) {
        String out = "";
        try { out = new JSONObject(body).getJSONObject("data").optString(field, ""); } catch (Exception ignored) {}
        if (code >= 200 && code < 300 && !out.isEmpty()) { d.done(true, out); return; }
        // The service no longer knows this session: sign in again.
        if (code == 401) signOut();
        d.done(false, Supa.why(body, code == 0 ? "Couldn't reach the wallet service." : "The wallet refused (" + code + ")."));
    }

    /** Puts the delegated (away mode) signer on the wallet, so Raldaria's server may sell while the app is closed. */
    static void addAwaySigner(Done d) {
        if (!signedIn()) { d.done(false, "No wallet is signed in."); return; }
        Net.call("POST", HOST + "/v1/wallets/" + id + "/signers", null, headers(), (code, body) ->
                answered(d, code, body, code == 0 ? "no answer" : "status " + code));
    }

    /** Takes the delegated (away mode) signers off the wallet. */
    static void removeAwaySigner(Done d) {
        if (!signedIn()) { d.done(false, "No wallet is signed in."); return; }
        Net.call("DELETE", HOST + "/v1/wallets/" + id + "/signers", null, headers(), (code, body) ->
                answered(d, code, body, code == 0 ? "no answer" : "status " + code));
    }

    /** A plain reply: 2xx is done, anything else carries the service's reason or fallback. */
    private static void answered(Done d, int code, String body, String fallback) {
        boolean ok = code >= 200 && code < 300;
        d.done(ok, ok ? null : Supa.why(body, fallback));
    }
}
