/*
 * Keeps an away-mode grant in the "away" SharedPreferences (wallet, wallet id, USD ceiling,
 * expiry) and mirrors watched exit rules as rows of the exit_rails table through Supa.rest. active
 * gates publishing: publish checks the wallet's holdings through Chain, clears a row's last fire,
 * then upserts the row with the grant's ceiling and expiry. publishAll runs publish over every
 * live rule and counts the successes. revoke disarms rows on the server before it removes the
 * wallet signer and clears local state, and withdraw and firedSince delete and read rows. Every
 * server result arrives later through a Done or Rows callback.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Away mode: a stored, time-limited permission for the user's stops, kept
 * here and mirrored as rows in exit_rails on the server.
 */
final class Away {
        private Away() {}

        /**
         * The grant runs 30 days from save: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is
         * more than an int can hold, so the 24L keeps the product in long arithmetic.
         */
        static final int DAYS = 30;
        /** Ceilings the user can pick, in USD. */
        static final double[] CEILINGS = {25, 100, 500, 5000};

        /**
         * The name of the one preferences file that every method here reads and writes.
         */
        private static final String P = "away";

        /** Whether a usable permission is in place: granted here, on this
         * wallet, and not yet lapsed. */
        public static boolean active(Context c) {
                // All of these must hold: both ids stored, a non-empty wallet id, the stored
                // wallet equal to the current Wallet.address(), and an expiry still ahead. A
                // missing expiry reads as 0, so it is never active. Switching to another wallet
                // makes it inactive without clearing anything.
                SharedPreferences p = c.getSharedPreferences(P, Context.MODE_PRIVATE);
                String w = p.getString("wallet", null);
                String id = p.getString("walletId", null);
                return w != null && id != null && !id.isEmpty() && w.equals(Wallet.address())
                        && p.getLong("expires", 0L) > System.currentTimeMillis();
        }

        public static long expires(Context c) { return c.getSharedPreferences(P, Context.MODE_PRIVATE).getLong("expires", 0L); }
        /**
         * The ceiling is stored as a float; the whole-dollar CEILINGS values survive that exactly.
         */
        public static double ceiling(Context c) { return c.getSharedPreferences(P, Context.MODE_PRIVATE).getFloat("max", 0f); }

        public static void save(Context c, String wallet, String walletId, double max) {
                // Each save restarts the 30 days from now, so saving again extends a grant that is
                // still running.
                prefs(c).edit()
                        .putString("wallet", wallet).putString("walletId", walletId)
                        .putFloat("max", (float) max)
                        .putLong("expires", System.currentTimeMillis()
                                + DAYS * 24L * 60 * 60 * 1000L)
                        .apply();
        }

        /**
         * Clears every key in the file, after which active is false, expires is 0 and ceiling is
         * 0.
         */
        public static void forget(Context c) { prefs(c).edit().clear().apply(); }

        public static SharedPreferences prefs(Context c) { return c.getSharedPreferences(P, Context.MODE_PRIVATE); }

        /** A millis timestamp as an ISO-8601 UTC string. */
        public static String iso(long millis) {
                // A new formatter is made on each call because SimpleDateFormat is not
                // thread-safe. Milliseconds are dropped: 0 gives "1970-01-01T00:00:00Z".
                DateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.format(new Date(millis));
        }

        // -- the server half (exit_rails) --

        public interface Done { void done(boolean ok, String msg); }

        /** Arm a rule's rail server-side. Refused unless away mode is granted
         * here; a rule with neither stop nor target takes its row down. */
        public static void publish(Context c, Exits.Rule r, Done done) {
                String wallet = Wallet.address();
                // The checks run before any network call: a lapsed or other-wallet grant, no
                // wallet, or a rule without a mint all fail at once.
                if (!active(c) || wallet == null || r == null || r.mint == null || r.mint.isEmpty()) {
                        done.done(false, "Away stops are off.");
                        return;
                }
                // The user id goes into every row filter and every row, so without it nothing is
                // sent.
                if (!Supa.signedIn() || Supa.userId() == null) {
                        done.done(false, "Your Raldaria account isn't connected.");
                        return;
                }
                // When neither percentage is positive the rule is a disarm, and done gets
                // withdraw's result, with a null message.
                if (r.tpPct <= 0 && r.slPct <= 0) { // a disarm, just take the row down
                        withdraw(r.mint, done);
                        return;
                }
                // Check the wallet's holdings first: the rail covers the amount
                // held at the moment it's armed.
                Chain.holdings(wallet, new MultiCallback(r, done, c, wallet, 2));
        }

        /** MultiCallback 2: the wallet's holdings for publish; the row goes up for what it holds. */
        static void onRuleReply(Exits.Rule r, Done done, Context c, String wallet, JSONObject bal) {
                // Holdings are looked up by mint, and a missing entry or uiAmount counts
                // as 0. A null bal is reported as a read failure before units is used.
                JSONObject held = bal == null ? null : bal.optJSONObject(r.mint);
                double units = held == null ? 0 : held.optDouble("uiAmount", 0);
                if (bal == null) { done.done(false, "Couldn't read your wallet."); return; }
                // The negated test also catches NaN. A zero holding takes down any
                // existing row, and done reports false whatever withdraw returns.
                if (!(units > 0)) {
                        withdraw(r.mint, new Forwarder(0, done));
                        return;
                }
                String uid = Supa.userId();
                // Re-arming clears the row's last fire first.
                JSONObject gone = new JSONObject();
                try {
                        gone.put("fired_at", JSONObject.NULL).put("fired_why", JSONObject.NULL)
                                .put("fired_sig", JSONObject.NULL);
                } catch (Exception ignored) {
                }
                // Only this user's row for the mint with a non-null fired_sig is cleared.
                // The callback goes on to the upsert on both outcomes.
                Supa.rest("PATCH", "exit_rails?user_id=eq." + uid + "&mint=eq." + r.mint
                        + "&fired_sig=not.is.null", gone.toString(), null,
                        new RuleDoneListener(uid, r, units, c, wallet, done));
        }

        /** Forwarder: withdraw's answer when the wallet holds none; it counts as not armed. */
        static void relayDone(Done done, boolean ok, String msg) {
                done.done(false, "Your wallet holds none of it.");
        }

        /** RuleDoneListener 0: the last fire is cleared; the row goes up (an upsert). */
        static void onRuleResult(String uid, Exits.Rule r, double units, Context c, String wallet, Done done,
                                 String x, Exception e) {
                try {
                        // A stop or target that isn't positive is sent as
                        // JSON null, so a rule with only a target stores
                        // stop_pct as null. max_usd and expires_at come from
                        // the current grant, and the expiry is in the ISO
                        // form from iso.
                        JSONObject row = new JSONObject();
                        row.put("user_id", uid).put("mint", r.mint)
                                .put("symbol", r.symbol == null ? JSONObject.NULL : r.symbol)
                                .put("entry_usd", r.base).put("units", units)
                                .put("stop_pct", r.slPct > 0 ? r.slPct : JSONObject.NULL)
                                .put("target_pct", r.tpPct > 0 ? r.tpPct : JSONObject.NULL)
                                .put("max_usd", ceiling(c))
                                .put("wallet", wallet)
                                .put("privy_wallet_id",
                                                c.getSharedPreferences(P, Context.MODE_PRIVATE)
                                                                .getString("walletId", ""))
                                .put("armed", true)
                                .put("expires_at", iso(expires(c)))
                                .put("out_mint",
                                                "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v");
                        HashMap<String, String> hdr = new HashMap<>();
                        // With on_conflict on user_id and mint,
                        // merge-duplicates makes this POST an upsert: there
                        // is one row per user and mint, and re-arming
                        // overwrites it.
                        hdr.put("Prefer", "resolution=merge-duplicates");
                        Supa.rest("POST", "exit_rails?on_conflict=user_id,mint",
                                        new JSONArray().put(row).toString(), hdr, new AwayDoneAdapter(done, 0));
                } catch (Exception ex) {
                        // Any exception while building the row is reported
                        // as a failure, and nothing is posted.
                        done.done(false, "Couldn't build it.");
                }
        }

        /** AwayDoneAdapter 0: the upsert's answer. */
        static void onLoadResult(Done done, String body, Exception err2) {
                done.done(err2 == null, err2 == null ? null : "The server wouldn't save it: " + err2.getMessage());
        }

        /** Publish every strategy currently being watched. done gets (true, n):
         * how many were armed server-side (0 if there were none). */
        public static void publishAll(Context c, Done done) {
                ArrayList<Exits.Rule> live = new ArrayList<>();
                for (String m : Exits.pools(c)) {
                        Exits.Rule r = Exits.get(c, m);
                        // Only rules flagged live are published; the others keep whatever server
                        // row they have.
                        if (r != null && r.live) live.add(r);
                }
                // With nothing to publish, done gets success with a count of "0" at once.
                if (live.isEmpty()) { done.done(true, "0"); return; }
                // The counters are one-element arrays so the callbacks can change them. done fires
                // once, after the last publish answers: with three live rules and two successes it
                // gets (true, "2").
                final int[] left = {live.size()};
                final int[] ok = {0};
                for (Exits.Rule r : live) publish(c, r, new MultiCallback(ok, r, c, left, done));
        }

        /** MultiCallback (five slots): one rule's publish answered. */
        static void onRuleDone(int[] ok, Exits.Rule r, Context c, int[] left, Done done, boolean good, String msg) {
                // A success also marks the rule away and stores it. Failures only lower the count.
                if (good) { ok[0]++; r.away = true; Exits.put(c, r); }
                if (--left[0] == 0) done.done(true, String.valueOf(ok[0]));
        }

        /** Take every away rail down: disarm the rows server-side first (when
         * signed in), then remove the signer from the wallet, forget the
         * permission here and switch away off on every rule. If the server
         * can't be reached, nothing is changed. */
        public static void revoke(Context c, Done done) {
                // This step runs whatever the signer removal reports: the local grant and every
                // rule's away flag are cleared either way, and only the done message reflects ok.
                ActionRunner2 offWallet = new ActionRunner2(c, 3, done);
                // Signed out, there are no rows to reach, so it goes straight to the wallet and
                // local cleanup.
                if (!Supa.signedIn()) {
                        offWallet.run();
                        return;
                }
                JSONObject off = new JSONObject();
                try {
                        off.put("armed", false);
                } catch (Exception ignored) {
                }
                // Sets armed to false on all of this user's armed rows at once. On an error it
                // returns before touching the wallet or local state.
                Supa.rest("PATCH", "exit_rails?user_id=eq." + Supa.userId() + "&armed=is.true",
                                off.toString(), null, new DoneDispatch2(done, 3, offWallet));
        }

        /** DoneDispatch2 3: the rows are disarmed (or not: then nothing changes). */
        static void onResult(Done done, ActionRunner2 offWallet, String b, Exception e) {
                if (e != null) {
                        done.done(false, "Couldn't reach the server to disarm your stops, so nothing was changed. Try again.");
                        return;
                }
                offWallet.run();
        }

        /** ActionRunner2 3: the signer comes off the wallet, and the grant and every rule's away flag here. */
        static void deliver(Context c, Done done) {
                Wallet.removeAwaySigner((ok, msg) -> {
                        forget(c);
                        for (String mint : Exits.pools(c)) {
                                Exits.Rule r = Exits.get(c, mint);
                                if (r != null && r.away) {
                                        r.away = false;
                                        Exits.put(c, r);
                                }
                        }
                        done.done(ok, ok ? null
                                : "Your stops are disarmed, but Privy didn't confirm removing the permission: "
                                        + msg);
                });
        }

        /** Take a rule's row down. */
        public static void withdraw(String mint, Done done) {
                // Signed out or with no mint, done gets false with no request. Otherwise success
                // means the DELETE returned no error.
                if (!Supa.signedIn() || mint == null) { done.done(false, null); return; }
                Supa.rest("DELETE", "exit_rails?user_id=eq." + Supa.userId()
                        + "&mint=eq." + mint, null, null, new AwayDoneAdapter(done, 1));
        }

        /** AwayDoneAdapter 1: withdraw's answer. */
        static void onCheckResult(Done done, String b, Exception e) { done.done(e == null, null); }

        /** Rows whose rule fired or whose sell was tried after `since`
         * (a millis timestamp), handed to `got`. */
        public interface Rows { void got(JSONArray rows); }
        public static void firedSince(long since, Rows got) {
                if (!Supa.signedIn() || Supa.userId() == null) {
                        got.got(new JSONArray());
                        return;
                }
                // The same ISO time is used for both tests, so a row matches if it fired or had a
                // sell tried after since; at most 50 rows come back.
                String iso = iso(since);
                Supa.rest("GET", "exit_rails?user_id=eq." + Supa.userId()
                        + "&or=(fired_at.gt." + iso + ",tried_at.gt." + iso + ")"
                        + "&select=mint,symbol,fired_at,fired_why,fired_sig,tried_at,tried_why"
                        + "&limit=50", null, null, new DoneDispatch(3, got));
        }

        /** DoneDispatch 3: the rows; a body that fails to parse gives an empty array, so got always
         * receives an array. */
        static void onRows(Rows got, String b, Exception e) {
                try { got.got(new JSONArray(b)); } catch (Exception ex) { got.got(new JSONArray()); }
        }

}
