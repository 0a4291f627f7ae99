/*
 * Builds the linked-accounts rows in settings and carries out linking and unlinking for each
 * platform. The rows are drawn from the identity list that identities fetches. start saves a
 * pending platform under "linking" and "linking_at" in preferences before it opens the browser.
 * resumed later reads that flag and passes it to finish, which checks the identity list and clears
 * the flag. finish and unlink both end in save, which reads the profile's socials object, sets or
 * removes one key, writes the whole object back and checks the row that comes back.
 */
package app.raldaria.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Linked social accounts. Linking goes through the auth server's identity linking: the app
// asks for the provider's sign-in URL, opens it in a browser and remembers which platform is
// out. On resume it checks the user's own linked identities, never anything handed back, and
// saves the @ that identity reports into profiles.socials.<platform>.h.
final class Socials {
    /**
     * Every member is static, and the private constructor stops the class from being instantiated.
     */
    private Socials() {}

    // platform, label, identity provider, scopes ("" when the plain sign-in is enough).
    static final String[][] PLATFORMS = {
        {"x", "X", "x", ""},
        {"twitch", "Twitch", "twitch", ""},
        {"youtube", "YouTube", "google",
            "https://www.googleapis.com/auth/youtube.readonly"},
    };

    /**
     * Sent URL-encoded as redirect_to when a link starts, so the provider can send the browser
     * back there after sign-in.
     */
    static final String BACK = "https://link-site.example/linked.html";

    /** Shows a checking note in the rows box, then one row per platform once identities load. */
    public static void paintRows(MainActivity a, LinearLayout box) {
        // Clearing first means a repaint after an unlink replaces the old rows instead of adding
        // more below them.
        box.removeAllViews();
        TextView checking = Ui.text(a, "Checking what's linked\u2026", 13.5f, Ui.DIM, false);
        checking.setPadding(0, a.dp(8), 0, a.dp(8));
        box.addView(checking);
        // The rows are built in the callback, so the checking note stays on screen until
        // identities answers.
        identities((ids, err) -> onRowsLoaded(box, a, ids, err));
    }

    static void onRowsLoaded(LinearLayout box, MainActivity a, JSONArray ids, Exception err) {
        box.removeAllViews();
        // ids is null both when the user is signed out and when the user body fails to parse. Both
        // cases show the same failure text and no rows.
        if (ids == null) {
            TextView failed = Ui.text(a, "Couldn't check your linked accounts right now. Pull back in a moment.", 13.5f, Ui.DIM, false);
            failed.setSingleLine(false);
            box.addView(failed);
            return;
        }
        for (String[] pl : PLATFORMS) {
            // A null result here picks the Not linked label, the green Link button and the start
            // action for the whole row.
            JSONObject ident = find(ids, pl);
            // The @ shown comes from the identity itself, not from saved profile data.
            String handle = ident == null ? "" : handleOf(pl[0], ident);

            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(a.dp(14), a.dp(12), a.dp(10), a.dp(12));
            row.setBackground(Ui.box(a, 0xff060606, 0xff2b2b2b, 12));
            LinearLayout who = a.column();
            who.addView(Ui.medium(a, pl[1], 15.0f, 0xffb8b8b8));
            // There are three states. No identity shows dim "Not linked". An identity whose handle
            // fails handleOf's pattern shows plain "Linked". Otherwise it shows "@handle" in
            // green.
            TextView status = Ui.text(a,
                ident == null ? "Not linked"
                    : handle.isEmpty() ? "Linked" : "@" + handle,
                13.0f, ident == null ? Ui.DIM : Ui.GREEN, false);
            status.setPadding(0, a.dp(3), 0, 0);
            who.addView(status);
            // A width of 0 with weight 1 lets the label column fill the space left of the fixed
            // 96dp button. The -2 means WRAP_CONTENT.
            row.addView(who, new LinearLayout.LayoutParams(0, -2, 1.0f));

            TextView act = Ui.hollowButton(a,
                ident == null ? "Link" : "Unlink",
                ident == null ? Ui.GREEN : Ui.TEXT);
            if (ident != null) act.setTextColor(0xffb8b8b8);
            // Horizontal padding is set to zero so the label centres inside the fixed button
            // width.
            act.setPadding(0, act.getPaddingTop(), 0, act.getPaddingBottom());
            act.setGravity(Gravity.CENTER);
            row.addView(act, new LinearLayout.LayoutParams(a.dp(96), -2));
            if (ident == null) {
                act.setOnClickListener(new ClickDispatch(a, pl, 2));
            } else {
                // unlink gets the ids loaded for this paint. It uses them both to find the
                // identity and to count how many identities the account has.
                act.setOnClickListener(new ViewClickListener(a, pl, ids, box, 24));
            }

            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.topMargin = a.dp(8);
            box.addView(row, rp);
        }
    }

    /** ClickDispatch 2: a row's Link button. */
    static void onLinkClicked(MainActivity a, String[] pl, View v) { start(a, pl[0]); }

    /** LayoutRunnable2 4: after an unlink, the rows are painted again. */
    static void refreshRows(LinearLayout box, MainActivity a) { paintRows(a, box); }

    /**
     * The pending-link flag and its timestamp are kept in the private "app" preferences file.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /** The platform entry for a bare key (x/twitch/youtube), or null. */
    public static String[] platform(String key) {
        // An unknown key returns null. start and finish return early on that, so resumed does
        // nothing for a flag it doesn't recognise.
        for (String[] pl : PLATFORMS) if (pl[0].equals(key)) return pl;
        return null;
    }

    /**
     * The identity for one platform. X's identity may carry the provider "x" or "twitter";
     * everything else matches by name.
     */
    public static JSONObject find(JSONArray ids, String[] pl) {
        // Returns the first match only, so when two identities share a provider the earlier one
        // wins. Entries that aren't objects are skipped.
        for (int i = 0; i < ids.length(); i++) {
            JSONObject ident = ids.optJSONObject(i);
            if (ident == null) continue;
            String prov = ident.optString("provider");
            // For the x entry, the provider may be "x" or "twitter". For youtube it must be
            // "google", the value in pl[2].
            if (prov.equals(pl[2]) || ("x".equals(pl[0]) && "twitter".equals(prov)))
                return ident;
        }
        return null;
    }

    /**
     * The @ sits in the identity's identity_data, under a key that differs per provider. Take
     * the first of the candidate keys with a real value, strip leading @s, and accept it only
     * if it fits the platform's handle pattern.
     */
    public static String handleOf(String platform, JSONObject ident) {
        JSONObject d = ident.optJSONObject("identity_data");
        if (d == null) return "";
        String h;
        if ("twitch".equals(platform)) {
            // The keys are tried in order and the first usable value wins. For example, a twitch
            // identity with both nickname and name gives nickname.
            h = first(d, "nickname", "preferred_username", "user_name", "name");
        } else if ("x".equals(platform)) {
            h = first(d, "user_name", "preferred_username", "screen_name", "nickname");
        } else { // youtube
            h = first(d, "youtube_handle", "channel_handle");
        }
        // For example, " @@Foo_1 " becomes "Foo_1": trim first, then drop every leading @.
        h = h.trim().replaceAll("^@+", "");
        // X allows 1–15 letters, digits or underscores. Twitch allows 4–25 of the same. YouTube
        // allows 3–30 and also accepts dot and hyphen. Each pattern needs at least one character,
        // so a missing value always comes back as "". A three-letter twitch name such as "abc"
        // also comes back as "".
        String clean = "x".equals(platform) ? "^[A-Za-z0-9_]{1,15}$"
            : "twitch".equals(platform) ? "^[A-Za-z0-9_]{4,25}$" : "^[A-Za-z0-9._-]{3,30}$";
        return h.matches(clean) ? h : "";
    }

    /** First non-empty, non-"null" string among the keys, without throwing on a JSON null. */
    private static String first(JSONObject o, String... keys) {
        for (String k : keys) {
            // optString turns a JSON null into the text "null", which is why that string is
            // rejected as well.
            String v = o.optString(k, "");
            if (!v.isEmpty() && !"null".equals(v)) return v;
        }
        return "";
    }

    // -- identities -----------------------------------------------------------

    public interface Idents { void got(JSONArray identities, Exception err); }

    /**
     * Signed out, the callback runs at once with null ids and makes no request. Otherwise it gets
     * the user's identities array, or an empty array when the user has none listed.
     */
    public static void identities(Idents cb) {
        if (!Supa.signedIn()) { cb.got(null, null); return; }
        // GET `user` answers with the user, whose identities are listed on it.
        Supa.auth("GET", "user", new DoneDispatch(15, cb));
    }

    /** DoneDispatch 15: the user, whose identities are listed on it. */
    static void parseIdentities(Idents cb, String body, Exception err) {
        try {
            // A body that isn't a JSON object throws into the catch, and the callback then
            // gets null ids.
            JSONObject user = new JSONObject(body);
            cb.got(user.optJSONArray("identities") == null
                ? new JSONArray() : user.getJSONArray("identities"), null);
        } catch (Exception parse) {
            cb.got(null, err);
        }
    }

    // -- start ----------------------------------------------------------------

    /** Begin a link: asks the auth server for the provider's sign-in URL and opens it in a browser. */
    public static void start(MainActivity a, String platform) {
        String[] pl = platform(platform);
        // An unknown platform key returns here with no message.
        if (pl == null) return;
        if (!Supa.signedIn()) {
            Picks.Note.make(a, "Sign in on Account first; a link attaches "
                + pl[1] + " to your Raldaria account.", Toast.LENGTH_LONG).show();
            return;
        }
        String q;
        // URLEncoder.encode with a named charset declares a checked exception, hence the try. If
        // it fails, the link is dropped without a message.
        try {
            q = "user/identities/authorize?provider=" + pl[2]
                // Ask for the sign-in URL in the JSON answer instead of a redirect, so the
                // app can open it itself.
                + "&skip_http_redirect=true"
                + "&redirect_to=" + URLEncoder.encode(BACK, "UTF-8")
                + (pl[3].isEmpty() ? "" : "&scopes=" + URLEncoder.encode(pl[3], "UTF-8"));
        } catch (Exception e) { return; }
        // This short note appears before the request is sent, so the user sees a response while
        // the URL loads.
        Picks.Note.make(a, "Opening " + pl[1] + "\u2026", Toast.LENGTH_SHORT).show();
        Supa.auth("GET", q, new DoneDispatcher(a, pl, platform, 15));
    }

    /** DoneDispatcher 15: the provider's sign-in URL, opened in a browser; or why there is none. */
    static void onAuthStarted(MainActivity a, String[] pl, String platform, String body, Exception err) {
        String url = null;
        try {
            JSONObject j = new JSONObject(body);
            // The URL is read from "url", or from "uri" when "url" is absent. A body that
            // can't be parsed leaves url null, which leads to the error branch.
            url = j.optString("url", j.optString("uri", ""));
        } catch (Exception ignored) {}
        if (url != null && !url.isEmpty()) {
            // Remember which platform is out, so the return can check it.
            prefs(a).edit().putString("linking", platform)
                .putLong("linking_at", System.currentTimeMillis()).apply();
            // ACTION_VIEW throws when no activity can handle it. In that case only "linking"
            // is removed. That is enough, because resumed reads linking_at only when "linking"
            // exists.
            try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception e) {
                // No browser on the device: say so instead of failing quietly.
                prefs(a).edit().remove("linking").apply();
                Picks.Note.make(a, "No browser on this phone could open the sign-in.",
                    Toast.LENGTH_LONG).show();
            }
        } else {
            // String.valueOf turns a null message into "null", so the contains checks below
            // never fail on null.
            String m = err != null ? String.valueOf(err.getMessage()) : "";
            // 422 or "manual": manual linking is switched off on the server.
            String why = m.contains("422") || m.contains("manual")
                ? "Linking accounts is switched off on the Raldaria server right now."
                : m.contains("404") || m.contains("not enabled")
                ? pl[1] + " sign-in isn't switched on for Raldaria yet."
                : "Couldn't start the link. Try again in a moment.";
            Picks.Note.make(a, why, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks whether the platform's identity is now linked and, if so, saves its @. When it
     * isn't linked, reportMiss clears the pending flag and says so; otherwise nothing happens.
     */
    public static void finish(MainActivity a, String expectedKey, boolean reportMiss) {
        String[] pl = platform(expectedKey);
        if (pl == null) return;
        // fKey matches the table's key for the platform that passed validation, and the lambdas
        // below use it.
        final String fKey = pl[0];
        identities(new CodedResultHandler(pl, reportMiss, a, fKey));
    }

    /** CodedResultHandler (Idents): the identities after a link; the platform's @ is saved when it's there. */
    static void onLinkFinished(String[] pl, boolean reportMiss, MainActivity a, String fKey, JSONArray ids, Exception err) {
        // If the read fails or the user is signed out, the pending flag stays, so a later
        // resume inside the time window can try again.
        if (ids == null) return;
        JSONObject ident = find(ids, pl);
        if (ident == null) {
            if (reportMiss) {
                prefs(a).edit().remove("linking").apply();
                Picks.Note.make(a, pl[1] + " didn't link. Nothing changed.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The flag is cleared as soon as the identity is found. Later resumes won't repeat
        // this step, even if the handle is missing or the save fails.
        prefs(a).edit().remove("linking").apply();
        String handle = handleOf(fKey, ident);
        if (handle.isEmpty()) {
            Picks.Note.make(a, "youtube".equals(fKey)
                ? "Google signed you in but didn't share your channel, so there's nothing to show."
                : pl[1] + " didn't share a username.", Toast.LENGTH_LONG).show();
            return;
        }
        // save reports through linked whether the profile row now holds this platform's key.
        save(a, fKey, handle, (linked) -> showLinkResult(a, pl, handle, fKey, linked));
    }

    static void showLinkResult(MainActivity a, String[] pl, String handle, String fKey, boolean linked) {
        if (!linked) {
            Picks.Note.make(a, pl[1] + " is linked, but saving it to your profile failed. Open Settings to try again.", Toast.LENGTH_LONG).show();
            return;
        }
        Picks.Note.make(a, pl[1] + " linked as @" + handle + "."
            // Only X's @ becomes the user's @ here.
            + ("x".equals(fKey) ? " That's your @ here now." : ""),
            Toast.LENGTH_LONG).show();
        // socialsChanged runs only on the success path, after the save was confirmed; the rows
        // in Settings, when they show, are painted again.
        a.socialsChanged();
        View rows = a.root.findViewWithTag("socialsBox");
        if (rows != null) paintRows(a, (LinearLayout) rows);
    }

    /**
     * On resume, if a link was started and is still fresh, verify it against the user's
     * identities and save. Does nothing when no link is pending.
     */
    public static void resumed(MainActivity a, boolean reportMiss) {
        String platform = prefs(a).getString("linking", null);
        if (platform == null) return;
        // A missing timestamp defaults to 0, which makes the link look decades old, so it is
        // treated as stale.
        long started = prefs(a).getLong("linking_at", 0);
        // 30 * 60 * 1000 is 1,800,000 ms, which is thirty minutes. A link started 31 minutes ago
        // gives 1,860,000, which is over the limit, so the flag is dropped.
        if (System.currentTimeMillis() - started > 30 * 60 * 1000) {
            prefs(a).edit().remove("linking").apply(); // too old; don't act on a stale flag
            return;
        }
        // The flag is left in place here, because finish decides when to clear it.
        finish(a, platform, reportMiss);
    }

    // -- unlink ---------------------------------------------------------------

    static void confirmUnlink(MainActivity a, String[] pl, JSONArray ids, LinearLayout box, View v) {
        // Nothing happens until the user confirms. After an unlink, the callback repaints only the
        // rows box.
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage("x".equals(pl[0])
                ? "Unlink X? Your @ comes from your X account, so you'll have no @ here until you link X again."
                : "Unlink " + pl[1] + "? Its logo comes off your name.")
            .setPositiveButton("Unlink", (d, w) -> unlink(a, pl, ids, new LayoutRunnable2(a, box, 4)))
            .setNegativeButton("Cancel", null)
            .show();
    }

    // Removes the platform's identity at the auth server, then clears the platform from the
    // profile's socials. The only identity on an account is never removed.
    public static void unlink(MainActivity a, String[] pl, JSONArray ids, Runnable done) {
        JSONObject ident = find(ids, pl);
        // If the platform has no identity there is nothing to delete, so done runs and the rows
        // are repainted.
        if (ident == null) { done.run(); return; }
        // Fewer than two identities in the loaded list means this one is the only one. No DELETE
        // is sent, and done does not run.
        if (ids.length() < 2) {
            Picks.Note.make(a, "It's the only account attached to your Raldaria login, "
                + "so the server won't remove it.", Toast.LENGTH_LONG).show();
            return;
        }
        Supa.auth("DELETE", "user/identities/"
            + ident.optString("identity_id"), new DoneDispatcher(a, pl, done, 13));
    }

    /** DoneDispatcher 13: the identity is removed at the auth server; then the profile's socials. */
    static void onUnlinkChecked(MainActivity a, String[] pl, Runnable done, String resp, Exception err) {
        if (err != null) {
            String m = String.valueOf(err.getMessage());
            // A "single_identity" or "422" message gets the only-account text. Any other
            // error gets the generic unlink failure. Socials are left unchanged in both
            // cases.
            Picks.Note.make(a, m.contains("single_identity") || m.contains("422")
                ? "It's the only account attached to your Raldaria login, so the server won't remove it."
                : "Couldn't unlink " + pl[1] + " right now.", Toast.LENGTH_LONG).show();
            return;
        }
        // An empty handle makes save remove this platform's key from socials.
        save(a, pl[0], "", new SocialCallback(a, pl, done));
    }

    /** SocialCallback (Saved): the platform is off the profile too. */
    static void onUnlinked(MainActivity a, String[] pl, Runnable done, boolean stored) {
        Picks.Note.make(a, pl[1] + (stored ? " unlinked." : " is unlinked, but removing it from your profile failed."),
            stored ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        if (stored) a.socialsChanged();
        done.run();
    }

    // -- profile save ---------------------------------------------------------
    // Sets or drops one platform in the profile's socials object and reports whether the
    // stored row ends up as asked.

    public interface Saved { void ok(boolean stored); }

    public static void save(Context c, String platform, String handle, Saved cb) {
        String uid = Supa.userId();
        // Without a user id no request is made, and the callback gets false.
        if (uid == null) { cb.ok(false); return; }
        // Read the current socials first, change this platform's key (an empty handle drops
        // it), then write the whole object back.
        Supa.rest("GET", "profiles?id=eq." + uid + "&select=socials", null, null,
            new DoneDispatcher(handle, platform, cb, 14));
    }

    /** DoneDispatcher 14: the socials as stored; this platform is set or dropped and all are written back. */
    static void onExistingChecked(String handle, String platform, Saved cb, String body, Exception err) {
        String uid = Supa.userId();
        // Starts as an empty object, so a missing, null or non-object socials value is rebuilt
        // from nothing.
        JSONObject merged = new JSONObject();
        try {
            // A body that can't be parsed, or an empty row array, throws into the catch. An error
            // is returned only when the GET itself reported one.
            JSONArray rows = new JSONArray(body);
            Object s = rows.getJSONObject(0).opt("socials");
            if (s instanceof JSONObject) merged = (JSONObject) s;
        } catch (Exception ignored) {
            // An empty read is fine: start from {}.
            // But if the GET itself failed, don't risk overwriting socials blind.
            if (err != null) { cb.ok(false); return; }
        }
        try {
            if (handle != null && !handle.isEmpty()) {
                // Each entry is an object with h for the handle and v set to 1. Saving x as "Foo"
                // replaces any earlier x entry and leaves the other platforms as they were.
                merged.put(platform, new JSONObject().put("h", handle).put("v", 1));
            } else {
                merged.remove(platform);
            }
            HashMap<String, String> ret = new HashMap<>();
            // return=representation asks for the updated row in the response, and the check below
            // reads that row.
            ret.put("Prefer", "return=representation");
            JSONObject patch = new JSONObject().put("socials", merged);
            // The whole merged socials object is sent in the PATCH, so keys this method didn't
            // touch are kept as they were read.
            Supa.rest("PATCH", "profiles?id=eq." + uid, patch.toString(), ret,
                new ResultRouter(cb, handle, platform, uid, 12));
        } catch (Exception e) { cb.ok(false); }
    }

    /** ResultRouter (default): the written row; success means it holds the key when linking and lacks it when unlinking. */
    static void onSavedResult(Saved cb, String handle, String platform, String uid, String b2, Exception e2) {
        // Success means the returned row holds the key when linking, and lacks it
        // when unlinking.
        boolean stored = false;
        try {
            // A response that isn't a non-empty JSON array throws, which leaves stored
            // false.
            JSONObject socials = new JSONArray(b2).getJSONObject(0).optJSONObject("socials");
            // When linking, success means the key is present. When unlinking, success
            // means socials is null or the key is gone.
            if (handle != null && !handle.isEmpty()
                    ? socials != null && socials.has(platform)
                    : socials == null || !socials.has(platform)) {
                stored = true;
            }
        } catch (Exception ignored) {}
        cb.ok(stored);
    }

    // -- settings section -----------------------------------------------------

    /** Adds the "Linked accounts" heading, its note and one row per platform to the body. */
    public static void section(MainActivity a, LinearLayout body) {
        LinearLayout box = a.column();
        TextView sh = Ui.text(a, "Linked accounts", 16f, 0xffb8b8b8, true);
        sh.setPadding(0, a.dp(26), 0, a.dp(4));
        box.addView(sh);
        TextView note = Ui.text(a,
            "Sign in at the platform and its logo shows beside your name, linking to you. "
            + "Nothing is typed, so nobody can claim an account that isn't theirs. "
            + "Linking X also makes your X name your @ here.",
            13f, Ui.DIM, false);
        note.setSingleLine(false);
        note.setLineSpacing(a.dp(2), 1f);
        note.setPadding(0, 0, 0, a.dp(8));
        box.addView(note);
        // Rows get their own container, so paintRows clears only them and leaves the heading and
        // note in place.
        LinearLayout rows = a.column();
        rows.setTag("socialsBox");
        box.addView(rows);
        body.addView(box);
        // Filling the rows last means the checking note appears inside a box that is already
        // attached to body.
        paintRows(a, rows);
    }
}
