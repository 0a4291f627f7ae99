/*
 * The people around the user, read from the backend once and shared by every screen: profiles
 * by id or handle, clan tags by user id, who the user follows, who copies the user, and follow or
 * unfollow. Profiles and clan tags are asked for one label at a time; the asks that arrive within
 * a moment of each other go out as one request (profFlush and flush, posted through
 * DispatchRunnable2 7 and 8), and every waiter hears back when it returns. A profile that couldn't
 * be read reaches its waiter as null, and a tag that couldn't be read stays unknown, so the label
 * keeps its plain name. The follow set and the set of who copies the user (table copies, which
 * CopyMore writes) are read once per session; follow and unfollow here keep the follow set current.
 */
package app.raldaria.preview;

import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared people data: profiles, clan tags, follows and copiers. */
final class Social {
    private Social() {}

    /** The profile columns every label and profile header reads. */
    static final String COLS = "id,handle,display_name,avatar_url,banner_url,bio,title,socials,created_at";

    /** Profiles already read, by id and by lowercase handle. */
    static final HashMap<String, JSONObject> PROFILES = new HashMap<>();
    /** Who waits for a profile, by the key asked; a key here is asked or out. */
    private static final HashMap<String, ArrayList<Consumer<JSONObject>>> WAIT = new HashMap<>();
    /** Keys not sent yet; the next profFlush sends them together. */
    private static final LinkedHashSet<String> ASK = new LinkedHashSet<>();

    /** Clan tag by user id; "" for someone in no clan. Missing means not read yet. */
    static final HashMap<String, String> clanOf = new HashMap<>();
    private static final LinkedHashSet<String> CLAN_ASK = new LinkedHashSet<>();
    private static final HashSet<String> CLAN_OUT = new HashSet<>();
    private static final ArrayList<Runnable> CLAN_WAIT = new ArrayList<>();

    /** Ids the signed-in user follows, and ids copying the signed-in user, once read. */
    static final HashSet<String> FOLLOWING = new HashSet<>(), COPIERS = new HashSet<>();
    static boolean followingRead, copiersRead;
    private static final ArrayList<Runnable> FOLLOWING_WAIT = new ArrayList<>(), COPIERS_WAIT = new ArrayList<>();
    /** Profile rows of the people the user follows, by id; FOLLOWED_BUSY[0] while a read is out. */
    static final HashMap<String, JSONObject> FOLLOWED = new HashMap<>();
    static final boolean[] FOLLOWED_BUSY = {false};

    /** How a key is stored: a handle loses its @ and is lowercased; ids stay as they are. */
    static String key(String k) {
        if (k == null) return "";
        k = k.trim();
        if (k.startsWith("@")) k = k.substring(1);
        return isId(k) ? k : k.toLowerCase(Locale.US);
    }

    /** A user id (a UUID) rather than a handle. */
    static boolean isId(String k) {
        return k.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    // -- profiles ----------------------------------------------------------------------------------

    /** Hands cb the profile for an id or a handle: at once when read before, else after the next batch. */
    static void profile(String id, Consumer<JSONObject> cb) {
        String k = key(id);
        if (k.isEmpty()) { cb.accept(null); return; }
        JSONObject p = PROFILES.get(k);
        if (p != null) { cb.accept(p); return; }
        ArrayList<Consumer<JSONObject>> w = WAIT.get(k);
        if (w != null) { w.add(cb); return; }
        w = new ArrayList<>();
        w.add(cb);
        WAIT.put(k, w);
        if (ASK.isEmpty()) Net.MAIN.postDelayed(new DispatchRunnable2(7), 80);
        ASK.add(k);
    }

    /** DispatchRunnable2 7: every profile asked since the last batch, in one read. */
    static void profFlush() {
        ArrayList<String> keys = new ArrayList<>(ASK);
        ASK.clear();
        if (keys.isEmpty()) return;
        StringBuilder ids = new StringBuilder(), handles = new StringBuilder();
        for (String k : keys) {
            StringBuilder to = isId(k) ? ids : handles;
            to.append(to.length() > 0 ? "," : "").append(enc(k));
        }
        String where = ids.length() > 0 && handles.length() > 0
                ? "or=(id.in.(" + ids + "),handle.in.(" + handles + "))"
                : ids.length() > 0 ? "id=in.(" + ids + ")" : "handle=in.(" + handles + ")";
        Supa.rest("GET", "profiles?select=" + COLS + "&" + where, null, null, new DoneDispatcher3(keys, 1));
    }

    /** DoneDispatcher3 1: keeps the rows, then answers every waiter of the batch (null when unread). */
    static void onProfilesFetched(ArrayList keys, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        if (rows != null) for (int i = 0; i < rows.length(); i++) keep(rows.optJSONObject(i));
        for (Object k : keys) {
            ArrayList<Consumer<JSONObject>> w = WAIT.remove(k);
            JSONObject p = PROFILES.get(k);
            if (w != null) for (Consumer<JSONObject> c : w) c.accept(p);
        }
    }

    /** Keeps a profile row under its id and its handle. */
    static void keep(JSONObject p) {
        if (p == null) return;
        String id = p.optString("id", ""), h = MainActivity.text(p, "handle");
        if (!id.isEmpty()) PROFILES.put(id, p);
        if (!h.isEmpty()) PROFILES.put(h.toLowerCase(Locale.US), p);
    }

    /** Drops a kept profile, so the next ask reads it fresh. */
    static void forget(JSONObject p) {
        if (p == null) return;
        PROFILES.remove(p.optString("id", ""));
        PROFILES.remove(MainActivity.text(p, "handle").toLowerCase(Locale.US));
    }

    /** The linked accounts a profile shows beside the name: "X @name  Twitch @name", or "". */
    static String socials(JSONObject p) {
        JSONObject s = p == null ? null : p.optJSONObject("socials");
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (String[] pl : Socials.PLATFORMS) {
            JSONObject e = s.optJSONObject(pl[0]);
            String h = e == null ? "" : e.optString("h", "");
            if (!h.isEmpty()) b.append(b.length() > 0 ? "  " : "").append(pl[1]).append(" @").append(h);
        }
        return b.toString();
    }

    // -- clan tags ---------------------------------------------------------------------------------

    /** Runs after once the clan tag of every id is known; unknown ones are read with the next batch. */
    static void clans(ArrayList<String> ids, Runnable after) {
        boolean missing = false;
        for (String id : ids) {
            if (id == null || id.isEmpty() || clanOf.containsKey(id)) continue;
            missing = true;
            if (CLAN_OUT.contains(id)) continue;
            if (CLAN_ASK.isEmpty()) Net.MAIN.postDelayed(new DispatchRunnable2(8), 80);
            CLAN_ASK.add(id);
        }
        if (!missing) { after.run(); return; }
        CLAN_WAIT.add(after);
    }

    /** DispatchRunnable2 8: every clan tag asked since the last batch, in one read. */
    static void flush() {
        ArrayList<String> ids = new ArrayList<>(CLAN_ASK);
        CLAN_ASK.clear();
        if (ids.isEmpty()) return;
        CLAN_OUT.addAll(ids);
        JSONObject q = new JSONObject();
        try { q.put("p_ids", new JSONArray(ids)); } catch (Exception ignored) {}
        Supa.rest("POST", "rpc/clan_tags", q.toString(), null, new DoneDispatcher3(ids, 2));
    }

    /** DoneDispatcher3 2: [{user_id, tag}]; an id the reply leaves out is in no clan. Every waiter runs. */
    static void onClanBadgesFetched(ArrayList ids, String body, Exception err) {
        CLAN_OUT.removeAll(ids);
        JSONArray rows = err == null ? Clans.rows(body) : null;
        if (rows != null) {
            for (Object id : ids) clanOf.put((String) id, "");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                if (r != null) clanOf.put(r.optString("user_id"), MainActivity.text(r, "tag"));
            }
        }
        ArrayList<Runnable> w = new ArrayList<>(CLAN_WAIT);
        CLAN_WAIT.clear();
        for (Runnable r : w) r.run();
    }

    // -- who the user follows, and who copies the user ---------------------------------------------

    /** Runs then once the follow set is read (at once when it was, or when signed out); one read serves all who ask meanwhile. */
    static void following(Runnable then) {
        String me = Supa.userId();
        if (followingRead || me == null) { then.run(); return; }
        FOLLOWING_WAIT.add(then);
        if (FOLLOWING_WAIT.size() > 1) return;
        Supa.rest("GET", "follows?follower_id=eq." + me + "&select=followee_id", null, null, new DoneDispatch(14, then));
    }

    /** DoneDispatch 14: the follow set; then (the first waiter) and every later one run, read or not. */
    static void onFollowingFetched(Runnable then, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        if (rows != null) {
            FOLLOWING.clear();
            for (int i = 0; i < rows.length(); i++) FOLLOWING.add(rows.optJSONObject(i).optString("followee_id"));
            followingRead = true;
        }
        ArrayList<Runnable> w = new ArrayList<>(FOLLOWING_WAIT);
        FOLLOWING_WAIT.clear();
        if (!w.contains(then)) then.run();
        for (Runnable r : w) r.run();
    }

    /** Runs then once the set of people copying the user (table copies, by the user's handle) is read. */
    static void copiers(String myHandle, Runnable then) {
        if (copiersRead || myHandle == null || myHandle.isEmpty()) { then.run(); return; }
        COPIERS_WAIT.add(then);
        if (COPIERS_WAIT.size() > 1) return;
        Supa.rest("GET", "copies?handle=eq." + enc(key(myHandle)) + "&select=copier_id", null, null, new DoneRouter2(6));
    }

    /** DoneRouter2 6: the ids copying the user; every waiter runs, read or not. */
    static void onCopiersFetched(String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        if (rows != null) {
            COPIERS.clear();
            for (int i = 0; i < rows.length(); i++) COPIERS.add(rows.optJSONObject(i).optString("copier_id"));
            copiersRead = true;
        }
        ArrayList<Runnable> w = new ArrayList<>(COPIERS_WAIT);
        COPIERS_WAIT.clear();
        for (Runnable r : w) r.run();
    }

    /** SocialRunnable 0: a person's line, marked when they copy the user. */
    static void decorateAfterCopiers(TextView v, String text, String id) {
        v.setText(COPIERS.contains(id) ? text + "  ·  copies you" : text);
    }

    /** SocialRunnable 1: a person's line, marked when the user follows them. */
    static void decorateAfterTraders(TextView v, String text, String id) {
        v.setText(FOLLOWING.contains(id) ? text + "  ·  following" : text);
    }

    /** How many copy a trader (table copies, by handle), handed to then as text; "–" when unread. */
    static void copierCount(String handle, Consumer<String> then) {
        String h = key(handle);
        HashMap<String, Integer> got = new HashMap<>();
        got.put(h, null);
        Supa.rest("GET", "copies?handle=eq." + enc(h) + "&select=copier_id", null, null,
                new ResultRouter((Net.Done) (body, err) -> then.accept(got.get(h) == null ? "–" : String.valueOf(got.get(h))),
                        new boolean[]{true}, got, null, 10));
    }

    /** ResultRouter 10: a count read is back: every key asked in cache gets the number of rows, the
     *  read is no longer out, after runs, then the reply goes on to then. */
    static void onDoneResult(Net.Done then, boolean[] out, Map cache, Runnable after, String body, Exception err) {
        out[0] = false;
        JSONArray rows = err == null ? Clans.rows(body) : null;
        if (rows != null) for (Object k : new ArrayList<Object>(cache.keySet())) cache.put(k, rows.length());
        if (after != null) after.run();
        then.done(body, err);
    }

    // -- follow and unfollow ------------------------------------------------------------------------

    /** Follows (on) or unfollows a user id; after runs once the server answered, the set updated. */
    static void follow(String id, boolean on, Runnable after) {
        String me = Supa.userId();
        if (me == null || id == null || id.isEmpty()) { if (after != null) after.run(); return; }
        if (on) {
            HashMap<String, String> h = new HashMap<>();
            h.put("Prefer", "resolution=ignore-duplicates,return=minimal");
            Supa.rest("POST", "follows", new JSONArray().put(Clans.arg("follower_id", me, "followee_id", id)).toString(),
                    h, new NetCallback(id, 0, after));
        } else {
            Supa.rest("DELETE", "follows?follower_id=eq." + me + "&followee_id=eq." + enc(id), null, null,
                    new NetCallback(id, 1, after));
        }
    }

    /** NetCallback 0: a follow is stored; the rows of followed people are read again quietly. */
    static void onFollowDone(String id, Runnable after, String body, Exception err) {
        if (err == null) { FOLLOWING.add(id); refreshFollowed(); }
        if (after != null) after.run();
    }

    /** NetCallback 1: an unfollow is stored. */
    static void onUnfollowDone(String id, Runnable after, String body, Exception err) {
        if (err == null) { FOLLOWING.remove(id); FOLLOWED.remove(id); }
        if (after != null) after.run();
    }

    // -- the people the user follows, as rows ---------------------------------------------------------

    private static final String FOLLOWED_PATH = "follows?follower_id=eq.%s&select=followee:followee_id(" + COLS + ")";

    /** Hands then the profile rows of everyone the user follows, by id (empty when signed out). */
    static void followedRows(Consumer<HashMap<String, JSONObject>> then) {
        String me = Supa.userId();
        if (me == null) { then.accept(FOLLOWED); return; }
        FOLLOWED_BUSY[0] = true;
        Supa.rest("GET", String.format(Locale.US, FOLLOWED_PATH, me), null, null,
                new ResultRouter(then, FOLLOWED_BUSY, FOLLOWED, (Runnable) null, 11));
    }

    /** After a follow: the followed rows are read again with no one waiting. */
    private static void refreshFollowed() {
        String me = Supa.userId();
        if (me == null || FOLLOWED_BUSY[0]) return;
        FOLLOWED_BUSY[0] = true;
        Supa.rest("GET", String.format(Locale.US, FOLLOWED_PATH, me), null, null, new DoneDispatch2(FOLLOWED_BUSY, 16, FOLLOWED));
    }

    /** DoneDispatch2 16: the followed rows replace the kept ones; each is kept as a profile too. */
    static void onFollowedRowsFetched(boolean[] busy, HashMap rows, String body, Exception err) {
        busy[0] = false;
        JSONArray a = err == null ? Clans.rows(body) : null;
        if (a == null) return;
        rows.clear();
        for (int i = 0; i < a.length(); i++) {
            JSONObject r = a.optJSONObject(i), p = r == null ? null : r.optJSONObject("followee");
            if (p == null) continue;
            rows.put(p.optString("id"), p);
            keep(p);
            FOLLOWING.add(p.optString("id"));
        }
    }

    /** ResultRouter 11: the followed rows for a caller, then after. */
    static void onHandlerResult(Consumer then, boolean[] busy, HashMap rows, Runnable after, String body, Exception err) {
        onFollowedRowsFetched(busy, rows, body, err);
        then.accept(rows);
        if (after != null) after.run();
    }

    // -- a trader's best coins --------------------------------------------------------------------------

    /** Hands out a trader's coins by total P&L over their last 50 shared trades, best first: symbol → {pnl, trades}. */
    static void topCoins(String id, Consumer<List<Map.Entry<String, double[]>>> out) {
        Supa.rest("POST", "rpc/trader_trades", Clans.arg("target", id, "lim", 50, "book_filter", "all").toString(), null,
                new ConsumerDoneHandler(id, 2, out));
    }

    /** ConsumerDoneHandler 2: sums each coin's P&L and sorts them; an unread reply hands out an empty list. */
    static void onTopCoinsFetched(String id, Consumer out, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        LinkedHashMap<String, double[]> by = new LinkedHashMap<>();
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject t = rows.optJSONObject(i);
            String sym = t == null ? "" : MainActivity.text(t, "symbol");
            if (sym.isEmpty()) continue;
            double[] s = by.get(sym);
            if (s == null) by.put(sym, s = new double[2]);
            s[0] += t.optDouble("pnl_usd", 0);
            s[1]++;
        }
        ArrayList<Map.Entry<String, double[]>> list = new ArrayList<>(by.entrySet());
        Collections.sort(list, new SortComparator(2));
        out.accept(list);
    }

    /** SortComparator 2: the bigger total P&L first. */
    static int compareByPnl(Map.Entry a, Map.Entry b) {
        return Double.compare(((double[]) b.getValue())[0], ((double[]) a.getValue())[0]);
    }
}
