/*
 * The client of the Raldaria backend at db.example: tables and rpc/NAME under /rest/v1/, the
 * account under /auth/v1/ and functions under /functions/v1/NAME, each sent with the apikey and
 * Authorization: Bearer headers. The session (access token, refresh token, expiry, user id) lives
 * in the "supa" preferences once init has run. Every call first passes through ensure, which
 * refreshes a token about to lapse and holds the calls that arrive meanwhile; the dispatcher that
 * waits (SupaDone, SupaDoneForwarder, ResultDispatcher) then resumes the call here. Signing in
 * asks wallet-challenge for a message, lets the wallet sign it and trades the signature for a
 * session at auth token?grant_type=web3.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The backend: tables, functions and the account session. */
final class Supa {
    private Supa() {}

    public interface Done { void done(boolean ok, String msg); }

    /** A function's reply: the body as an object (null when it isn't one), the status, and a
     *  reason when the status is not 2xx. */
    public interface Json { void got(JSONObject o, int code, String err); }

    static final String BASE = "https://db.example";
    static final String REST = BASE + "/rest/v1/";
    static final String AUTH = BASE + "/auth/v1/";
    static final String FN = BASE + "/functions/v1/";
    /** The project's public key, as the realtime URL in Picks names it. */
    static final String ANON = "YOUR_REALTIME_ANON_KEY";

    private static SharedPreferences prefs;
    private static String token, refresh, uid;
    private static long expiresAt;
    /** Calls waiting for the refresh that is out; the refresh is out while this isn't empty. */
    private static final ArrayList<Done> WAITING = new ArrayList<>();

    /** Loads the kept session once; later calls do nothing. */
    static void init(Context c) {
        Wallet.init(c);
        if (prefs != null) return;
        prefs = c.getApplicationContext().getSharedPreferences("supa", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        refresh = prefs.getString("refresh", null);
        uid = prefs.getString("uid", null);
        expiresAt = prefs.getLong("expires", 0L);
    }

    static boolean signedIn() { return token != null && refresh != null; }

    static String userId() { return signedIn() ? uid : null; }

    /** The server's reason in a reply body (an object, or the first row of an array), or fallback. */
    static String why(String body, String fallback) {
        try {
            Object v = body == null ? null : new org.json.JSONTokener(body).nextValue();
            JSONObject o = v instanceof JSONArray ? ((JSONArray) v).optJSONObject(0) : v instanceof JSONObject ? (JSONObject) v : null;
            if (o != null) for (String k : new String[]{"why", "message", "msg", "error_description"}) {
                String s = o.optString(k, "");
                if (!s.isEmpty() && !s.equals("null")) return s;
            }
        } catch (Exception ignored) {}
        return fallback;
    }

    static HashMap<String, String> headers(Map<String, String> extra) {
        HashMap<String, String> h = Net.supabase();
        if (signedIn()) h.put("Authorization", "Bearer " + token);
        if (extra != null) h.putAll(extra);
        return h;
    }

    // -- the session -------------------------------------------------------------------------------

    /** Hands d (true) at once unless the token lapses within a minute; then refreshes first. */
    static void ensure(Done d) {
        if (!signedIn() || System.currentTimeMillis() < expiresAt - 60_000) { d.done(true, null); return; }
        WAITING.add(d);
        if (WAITING.size() > 1) return;
        JSONObject q = new JSONObject();
        try { q.put("refresh_token", refresh); } catch (Exception ignored) {}
        Net.call("POST", AUTH + "token?grant_type=refresh_token", q.toString(), Net.supabase(), new DispatchFmt(0));
    }

    /** The refresh's reply: keep the new session, or drop a refused one, then let the waiting go. */
    static void onRefreshed(int code, String body) {
        boolean ok = false;
        if (code >= 200 && code < 300) try { keep(new JSONObject(body)); ok = true; } catch (Exception ignored) {}
        // A refresh token the server refuses will never work again.
        if (code == 400 || code == 401) signOut();
        String msg = ok ? null : why(body, "Your Raldaria session couldn't be renewed.");
        ArrayList<Done> all = new ArrayList<>(WAITING);
        WAITING.clear();
        for (Done d : all) d.done(ok, msg);
    }

    /** Takes a GoTrue session object: access_token, refresh_token, expires_at or expires_in, user.id. */
    private static void keep(JSONObject s) throws Exception {
        token = s.getString("access_token");
        refresh = s.optString("refresh_token", refresh);
        expiresAt = s.has("expires_at") ? s.getLong("expires_at") * 1000
                : System.currentTimeMillis() + s.optLong("expires_in", 3600) * 1000;
        JSONObject user = s.optJSONObject("user");
        if (user != null) uid = user.optString("id", uid);
        if (prefs != null) prefs.edit().putString("token", token).putString("refresh", refresh)
                .putString("uid", uid).putLong("expires", expiresAt).apply();
    }

    static void signOut() {
        token = refresh = uid = null;
        expiresAt = 0;
        if (prefs != null) prefs.edit().clear().apply();
    }

    // -- calls -----------------------------------------------------------------------------------

    /** A table (or rpc/NAME) under /rest/v1/; path has no leading slash. */
    static void rest(String method, String path, String body, Map<String, String> hdrs, Net.Done done) {
        ensure(new SupaDoneForwarder(method, path, body, hdrs, done));
    }

    static void onSupaResult(Map fields, String method, String path, String body, Net.Done done, boolean ok, String err) {
        if (!ok) { done.done(null, new Exception("401: " + err)); return; }
        Net.request(method, REST + path, body, headers(fields), done);
    }

    static void rpc(String name, JSONObject args, Net.Done done) {
        ensure(new SupaDone(name, args, done, 1));
    }

    static void resumeDone(String name, JSONObject args, Net.Done done, boolean ok, String err) {
        if (!ok) { done.done(null, new Exception("401: " + err)); return; }
        Net.request("POST", REST + "rpc/" + name, String.valueOf(args), headers(null), done);
    }

    static void rpcCoded(String name, JSONObject args, Net.Coded coded) {
        ensure(new SupaDone(name, args, coded, 0));
    }

    static void resumeCoded(String name, JSONObject args, Net.Coded coded, boolean ok, String err) {
        if (!ok) { coded.got(401, err); return; }
        Net.call("POST", REST + "rpc/" + name, String.valueOf(args), headers(null), coded);
    }

    /** The account under /auth/v1/, e.g. GET user. */
    static void auth(String method, String path, Net.Done done) {
        ensure(new SupaDone(method, path, done));
    }

    static void resumeText(Net.Done done, String method, String path, boolean ok, String err) {
        if (!ok) { done.done(null, new Exception("401: " + err)); return; }
        Net.request(method, AUTH + path, null, headers(null), done);
    }

    /** A function under /functions/v1/; with auth it goes as the signed-in user. */
    static void fn(String name, JSONObject body, boolean auth, Json json) {
        CallTask t = new CallTask(name, body, json);
        if (auth) ensure(new ResultDispatcher(2, t));
        else Net.call("POST", FN + name, String.valueOf(body), Net.supabase(), new Forwarder(1, json));
    }

    static void runNow(CallTask t, boolean ok, String err) {
        if (!ok) { t.json.got(null, 401, err); return; }
        Net.call("POST", FN + t.name, String.valueOf(t.body), headers(null), new Forwarder(1, t.json));
    }

    /** A Coded reply read as a Json one. */
    static void gotReply(Json json, int code, String body) {
        JSONObject o = null;
        try { o = new JSONObject(body); } catch (Exception ignored) {}
        boolean good = code >= 200 && code < 300;
        json.got(o, code, good ? null : why(body, code == 0 ? "Couldn't reach Raldaria." : "Raldaria answered " + code + "."));
    }

    // -- signing in with the wallet --------------------------------------------------------------

    /** Connects the signed-in wallet to a Raldaria account; done gets (ok, a reason on failure). */
    static void signInWithWallet(Done done) {
        String address = Wallet.address();
        if (address == null) { done.done(false, "Sign in on Wallet first."); return; }
        JSONObject q = new JSONObject();
        try { q.put("address", address); } catch (Exception ignored) {}
        fn("wallet-challenge", q, false, new CallbackForwarder(done, 14, address));
    }

    /** The challenge's reply carries the exact message the wallet must sign. */
    static void startWalletSign(Done done, String address, JSONObject r, int code, String err) {
        String canonical = r == null ? "" : r.optString("message", "");
        if (err != null || canonical.isEmpty()) { done.done(false, err != null ? err : "Raldaria didn't send anything to sign."); return; }
        Wallet.signMessage(canonical, new WalletDone(done, address, canonical));
    }

    static void onWalletDone(Done done, String address, String canonical, boolean ok, String signature) {
        if (!ok) { done.done(false, signature); return; }
        JSONObject q = new JSONObject();
        try {
            q.put("chain", "solana").put("address", address).put("message", canonical).put("signature", signature);
        } catch (Exception ignored) {}
        Net.call("POST", AUTH + "token?grant_type=web3", q.toString(), Net.supabase(), new Forwarder(1, new Forwarder(1, done)));
    }

    static void onSignedIn(Done done, JSONObject session, int code, String err) {
        try {
            if (err == null && session != null) { keep(session); done.done(true, uid); return; }
        } catch (Exception ignored) {}
        done.done(false, err != null ? err : "Raldaria didn't accept the signature.");
    }
}
