/*
 * Stands in for the backend's database functions (db.example /rest/v1/rpc/NAME, and smart_money on
 * api.quillet.example): each is computed from World's tables for the signed-in caller. Presence,
 * direct messages and relations, the coin rooms, the feed, the practice challenge and books, the
 * trader and clan boards, clans (page, search, make, join, leave, invite, members and roles, posts,
 * trades, holdings, watchlist, branding, tags), invites and referrals, a trader's trades and
 * holdings, founders, coins the people you follow trade, payment notes, pay addresses, smart
 * money, devices and account deletion. An unknown name answers 404 as PostgREST does. Also the
 * table rules the functions rely on (who may insert what, the notifications that follow).
 */
package stubs;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Main.J;
import stubs.Main.Res;

final class Rpcs {
    private Rpcs() {}

    static World w() { return Backend.w; }
    static List<JSONObject> t(String name) { return w().table(name); }
    static boolean eq(Object a, Object b) { return a != null && b != null && String.valueOf(a).equals(String.valueOf(b)); }
    static String now() { return World.iso(World.now()); }
    static long ago(String iso) { return World.now() - World.ms(iso); }

    static List<JSONObject> rows(String table, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : t(table)) if (p.test(o)) out.add(o);
        return out;
    }

    /** A copy of the row with the person's name fields (handle, display_name, avatar_url) of row[idKey]. */
    static JSONObject person(JSONObject row, String idKey) {
        JSONObject o = new JSONObject(row.toMap());
        JSONObject p = w().profile(row.optString(idKey, null));
        for (String k : new String[]{"handle", "display_name", "avatar_url"}) o.put(k, p == null ? JSONObject.NULL : p.opt(k));
        return o;
    }

    static Res why(int status, String why) { return Res.json(status, J.a(J.o("ok", false, "why", why, "message", why))); }
    static Res list(List<JSONObject> rows, int lim) { return Res.json(new JSONArray(rows.subList(0, Math.min(rows.size(), lim)))); }
    static Res one(Object... kv) { return Res.json(J.a(J.o(kv))); }

    static JSONObject membership(String uid) { for (JSONObject m : t("clan_members")) if (eq(m.opt("user_id"), uid)) return m; return null; }
    static JSONObject clan(Object id) { for (JSONObject c : t("clans")) if (eq(c.opt("id"), id)) return c; return null; }
    static String role(String uid, Object clan) { JSONObject m = membership(uid); return m != null && eq(m.opt("clan_id"), clan) ? m.optString("role", "member") : null; }
    static List<String> members(Object clan) { List<String> o = new ArrayList<>(); for (JSONObject m : t("clan_members")) if (eq(m.opt("clan_id"), clan)) o.add(m.getString("user_id")); return o; }

    static void notify(String to, String kind, String actor, JSONObject data) {
        t("notifications").add(J.o("id", w().nextId(), "user_id", to, "kind", kind, "actor_id", actor, "data", data, "created_at", now(), "read_at", null));
    }

    /** Closed trades within days. */
    static List<JSONObject> closed(Predicate<JSONObject> who, double days) {
        return rows("trades", r -> !r.isNull("closed_at") && r.has("closed_at") && ago(r.getString("closed_at")) < days * 86_400_000L && who.test(r));
    }

    static String week(long ms) { return LocalDate.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString(); }

    /** A picture sent as a data: URL is kept and served; anything else is kept as it is. */
    static Object picture(Object v) {
        if (!(v instanceof String) || !((String) v).startsWith("data:")) return v;
        String s = (String) v;
        int comma = s.indexOf(',');
        byte[] b = Base64.getDecoder().decode(s.substring(comma + 1));
        String key = "up/" + World.B58.enc(World.sha256(b)).substring(0, 16) + ".jpg";
        w().blobs.put(key, Res.bytes(s.substring(5, s.indexOf(';')), b));
        return World.IMG + key;
    }

    // ---------------------------------------------------------------- table rules

    static Res beforeInsert(String table, JSONObject row, String me) {
        switch (table) {
            case "messages": {
                if (me == null) return Backend.pgError(403, "42501", "new row violates row-level security policy for table \"messages\"");
                if (row.optBoolean("is_thesis")) for (JSONObject m : t("messages"))
                    if (eq(m.opt("user_id"), me) && eq(m.opt("coin_key"), row.opt("coin_key")) && m.optBoolean("is_thesis") && ago(m.optString("created_at")) < 3_600_000)
                        return Backend.pgError(403, "P0001", "One thesis per coin per hour.");
                return null;
            }
            case "clan_watch":
                if (me == null || role(me, row.opt("clan_id")) == null) return Backend.pgError(403, "42501", "Only members can add to the clan's watchlist.");
                row.put("added_by", me).put("added_at", now());
                return null;
            case "follows": case "copies": case "trader_ratings":
                return me == null ? Backend.pgError(401, "42501", "Sign in first.") : null;
            default:
                return null;
        }
    }

    static void afterInsert(String table, JSONObject row, String me) {
        if (table.equals("follows")) notify(row.optString("followee_id"), "follow", row.optString("follower_id"), new JSONObject());
    }

    // ---------------------------------------------------------------- functions

    static Res call(String name, JSONObject a, String me) {
        World w = w();
        boolean open = List.of("presence_counts", "presence_online_ids", "room", "feed_surges", "practice_week_board", "practice_podiums",
                "clan_leaderboard", "clan_search", "clan_page", "clan_members", "clan_posts", "clan_trades", "clan_holdings", "clan_tags",
                "trader_trades", "profile_holdings", "founders", "leaderboard", "smart_money", "pay_address", "feed_trades").contains(name);
        if (!open && me == null && Set.of(KNOWN).contains(name)) return Res.json(401, J.o("code", "42501", "message", "Sign in first.", "why", "Sign in first."));
        switch (name) {
            case "presence_ping": {
                JSONObject p = null;
                for (JSONObject r : t("presence")) if (eq(r.opt("user_id"), me)) p = r;
                if (p == null) t("presence").add(p = J.o("user_id", me, "device", "phone"));
                p.put("last_seen", now());
                return Res.empty(204);
            }
            case "presence_counts": case "presence_online_ids": {
                long mins = a.optLong("mins", 2);
                Set<String> on = new LinkedHashSet<>();
                for (JSONObject r : t("presence")) if (ago(r.optString("last_seen")) < mins * 60_000) on.add(r.getString("user_id"));
                if (name.equals("presence_counts")) return one("online", on.size());
                JSONArray out = new JSONArray();
                for (String id : on) out.put(J.o("user_id", id));
                return Res.json(out);
            }
            case "my_devices":
                return Res.json(new JSONArray(rows("presence", r -> eq(r.opt("user_id"), me))));

            // -------- direct messages
            case "dm_friends": {
                Map<String, JSONObject> by = new LinkedHashMap<>();
                for (JSONObject f : t("follows")) if (eq(f.opt("follower_id"), me)) by.put(f.getString("followee_id"), J.o("uid", f.getString("followee_id"), "unread", 0, "last_at", null));
                for (JSONObject m : t("dms")) {
                    boolean out = eq(m.opt("from_id"), me);
                    if (!out && !eq(m.opt("to_id"), me)) continue;
                    String other = out ? m.getString("to_id") : m.getString("from_id");
                    JSONObject f = by.computeIfAbsent(other, k -> J.o("uid", k, "unread", 0));
                    if (!out && m.isNull("read_at")) f.put("unread", f.getInt("unread") + 1);
                    if (f.isNull("last_at") || !f.has("last_at") || Backend.compare(m.getString("created_at"), f.getString("last_at")) >= 0)
                        f.put("last_body", m.opt("body")).put("last_sym", m.opt("coin_sym")).put("last_mine", out).put("last_at", m.getString("created_at"));
                }
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject f : by.values()) {
                    JSONObject rel = relation(me, f.getString("uid"));
                    f.put("relation", rel == null ? null : rel.opt("kind"));
                    out.add(person(f, "uid"));
                }
                Backend.order(out, "last_at.desc.nullslast");
                return list(out, 200);
            }
            case "dm_with": case "dm_read": {
                String who = a.optString("p_who");
                List<JSONObject> out = rows("dms", m -> eq(m.opt("from_id"), me) && eq(m.opt("to_id"), who) || eq(m.opt("from_id"), who) && eq(m.opt("to_id"), me));
                if (name.equals("dm_read")) { for (JSONObject m : out) if (eq(m.opt("to_id"), me) && m.isNull("read_at")) m.put("read_at", now()); return Res.empty(204); }
                Backend.order(out, "created_at.desc");
                List<JSONObject> shown = new ArrayList<>();
                for (JSONObject m : out) shown.add(new JSONObject(m.toMap()).put("at", m.optString("created_at")));
                return list(shown, a.optInt("p_lim", 200));
            }
            case "dm_send": {
                String to = a.optString("p_to"), body = a.optString("p_body", "").trim();
                JSONObject rel = relation(to, me);
                if (w.profile(to) == null) return why(404, "That person isn't here any more.");
                if (rel != null && "block".equals(rel.optString("kind"))) return why(403, "You can't message this person.");
                if (body.isEmpty() && a.isNull("p_mint")) return why(400, "Say something first.");
                if (body.length() > 1000) return why(400, "That message is too long.");
                JSONObject m = J.o("id", w.nextId(), "from_id", me, "to_id", to, "body", body, "coin_mint", a.opt("p_mint"), "coin_sym", a.opt("p_sym"),
                        "created_at", now(), "read_at", null);
                t("dms").add(m);
                return one("ok", true, "id", m.get("id"));
            }
            case "dm_set_relation": {
                String who = a.optString("p_who"), kind = a.optString("p_kind");
                t("relations").removeIf(r -> eq(r.opt("user_id"), me) && eq(r.opt("other_id"), who));
                if (!kind.equals("none")) t("relations").add(J.o("user_id", me, "other_id", who, "kind", kind, "created_at", now()));
                return one("ok", true);
            }

            // -------- coin rooms and the feed
            case "room": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject m : rows("messages", m -> eq(m.opt("coin_key"), a.opt("coin")))) out.add(person(m, "user_id"));
                Backend.order(out, "created_at.desc");
                return list(out, a.optInt("lim", 40));
            }
            case "feed_surges": {
                Map<String, JSONObject> by = new LinkedHashMap<>();
                Map<String, Set<String>> people = new HashMap<>();
                long win = a.optLong("mins", 120) * 60_000;
                for (JSONObject r : t("trades")) {
                    String at = r.isNull("closed_at") ? r.optString("opened_at") : r.optString("closed_at");
                    if (ago(at) > win) continue;
                    JSONObject s = by.computeIfAbsent(r.getString("mint"), k -> J.o("mint", k, "symbol", r.opt("symbol"), "trades", 0, "won", 0));
                    s.put("trades", s.getInt("trades") + 1).put("won", s.getInt("won") + (r.optDouble("pnl_usd", 0) > 0 ? 1 : 0));
                    people.computeIfAbsent(r.getString("mint"), k -> new LinkedHashSet<>()).add(r.getString("user_id"));
                }
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject s : by.values()) {
                    int n = people.get(s.getString("mint")).size();
                    if (n >= a.optInt("min_people", 3)) out.add(s.put("people", n));
                }
                out.sort(Comparator.comparingInt((JSONObject s) -> -s.getInt("people")).thenComparingInt(s -> -s.getInt("trades")));
                return list(out, a.optInt("lim", 8));
            }
            case "feed_trades": {
                String scope = a.optString("scope", "all");
                Set<String> who = new LinkedHashSet<>();
                for (JSONObject f : t("follows")) {
                    if (scope.equals("following") && eq(f.opt("follower_id"), me)) who.add(f.getString("followee_id"));
                    if (scope.equals("followers") && eq(f.opt("followee_id"), me)) who.add(f.getString("follower_id"));
                }
                JSONObject mine = membership(me);
                if (scope.equals("clan") && mine != null) who.addAll(members(mine.opt("clan_id")));
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject r : closed(r -> scope.equals("all") || who.contains(r.getString("user_id")), 3650))
                    out.add(person(new JSONObject(r.toMap()).put("uid", r.getString("user_id")), "user_id"));
                Backend.order(out, "closed_at.desc");
                return list(out, a.optInt("lim", 60));
            }
            case "followed_coins": {
                Set<String> who = new LinkedHashSet<>();
                for (JSONObject f : t("follows")) if (eq(f.opt("follower_id"), me)) who.add(f.getString("followee_id"));
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject r : rows("trades", r -> who.contains(r.optString("user_id")) && ago(r.optString("opened_at")) < a.optDouble("days", 1) * 86_400_000))
                    out.add(person(J.o("mint", r.get("mint"), "symbol", r.opt("symbol"), "last_at", r.opt("opened_at"), "user_id", r.get("user_id")), "user_id"));
                Backend.order(out, "last_at.desc");
                return list(out, 100);
            }

            // -------- the practice challenge and the books
            case "practice_week_board": return Res.json(new JSONArray(weekBoard(a.optString("p_week", week(World.now())))));
            case "practice_podiums": {
                JSONArray out = new JSONArray();
                Set<String> weeks = new LinkedHashSet<>();
                for (JSONObject r : t("practice_weeks")) if (Backend.compare(r.optString("week"), week(World.now())) < 0) weeks.add(r.getString("week"));
                for (String wk : weeks) for (JSONObject r : weekBoard(wk)) if (eq(r.opt("user_id"), a.opt("p_user")) && r.getInt("rank") <= 3) out.put(J.o("week", wk, "rank", r.getInt("rank")));
                return Res.json(out);
            }
            case "practice_put": case "sync_put": {
                boolean book = name.equals("practice_put");
                String table = book ? "practice_books" : "user_sync", field = book ? "book" : "value";
                JSONObject row = null;
                for (JSONObject r : t(table)) if (eq(r.opt("user_id"), me) && (book || eq(r.opt("key"), a.opt("p_key")))) row = r;
                long rev = row == null ? 0 : row.optLong("rev");
                if (a.optLong("p_base", 0) != rev) return one("ok", false, "rev", rev, field, row == null ? null : row.opt(field), "why", "Changed on another device.");
                if (row == null) { t(table).add(row = J.o("user_id", me)); if (!book) row.put("key", a.optString("p_key")); }
                row.put(field, a.opt(book ? "p_book" : "p_value")).put("rev", rev + 1).put("device", a.optString("p_device")).put("updated_at", now());
                return one("ok", true, "rev", rev + 1);
            }

            // -------- boards
            case "leaderboard": {
                List<JSONObject> out = new ArrayList<>(traders(a.optDouble("days", 7)).values());
                String key = "pct".equals(a.optString("sort")) ? "pnl_pct" : "pnl_usd";
                out.sort(Comparator.comparingDouble((JSONObject r) -> -r.getDouble(key)));
                for (int i = 0; i < out.size(); i++) out.set(i, person(out.get(i).put("rank", i + 1), "user_id"));
                return list(out, a.optInt("lim", 50));
            }
            case "clan_leaderboard": {
                double days = a.optDouble("days", 30);
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject c : t("clans")) {
                    List<String> ms = members(c.opt("id"));
                    List<JSONObject> tr = closed(r -> ms.contains(r.getString("user_id")), days);
                    double pnl = 0, size = 0;
                    Set<String> traders = new LinkedHashSet<>();
                    for (JSONObject r : tr) { pnl += r.optDouble("pnl_usd", 0); size += r.optDouble("size_usd", 0); traders.add(r.getString("user_id")); }
                    out.add(J.o("id", c.get("id"), "handle", c.opt("handle"), "name", c.opt("name"), "avatar_url", c.opt("avatar_url"), "members", ms.size(),
                            "traders", traders.size(), "trades", tr.size(), "net_pnl", J.round(pnl, 2), "pct_return", size == 0 ? 0 : J.round(pnl / size * 100, 2)));
                }
                out.sort(Comparator.comparingDouble((JSONObject r) -> -r.getDouble("pct_return")));
                return list(out, 100);
            }

            // -------- clans
            case "clan_mine": {
                JSONObject m = membership(me);
                JSONObject c = m == null ? null : clan(m.opt("clan_id"));
                return Res.json(c == null ? new JSONArray() : J.a(clanRow(c, me)));
            }
            case "clan_search": {
                String q = a.optString("p_q", "").toLowerCase(Locale.US);
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject c : t("clans"))
                    if (c.optString("name").toLowerCase(Locale.US).contains(q) || c.optString("handle").toLowerCase(Locale.US).contains(q)) out.add(clanRow(c, me));
                out.sort(Comparator.comparingInt((JSONObject r) -> -r.getInt("members")));
                return list(out, a.optInt("lim", 40));
            }
            case "clan_page": {
                JSONObject c = clan(a.opt("p_clan"));
                return Res.json(c == null ? new JSONArray() : J.a(clanRow(c, me)));
            }
            case "clan_create": {
                String handle = a.optString("p_handle").toLowerCase(Locale.US), cname = a.optString("p_name").trim();
                if (!handle.matches("[a-z0-9_]{3,20}") || cname.length() < 3) return why(400, "Give the clan a name of 3 letters or more and a handle of 3 to 20 letters, digits or _.");
                for (JSONObject c : t("clans")) if (handle.equalsIgnoreCase(c.optString("handle"))) return why(409, "That handle is taken.");
                if (membership(me) != null) return why(409, "Leave your clan first.");
                JSONObject c = J.o("id", String.valueOf(w.nextId()), "handle", handle, "name", cname, "bio", a.opt("p_bio"), "open", a.optBoolean("p_open", true),
                        "owner_id", me, "avatar_url", null, "banner_url", null, "x_handle", null, "created_at", now());
                t("clans").add(c);
                t("clan_members").add(J.o("clan_id", c.get("id"), "user_id", me, "role", "owner", "joined_at", now()));
                return one("id", c.get("id"), "name", cname);
            }
            case "clan_join": {
                JSONObject c = clan(a.opt("p_clan"));
                if (c == null) return why(404, "This clan isn't there any more.");
                JSONObject m = membership(me);
                if (m != null) return eq(m.opt("clan_id"), c.opt("id")) ? one("id", c.get("id"), "name", c.opt("name")) : why(409, "Leave your clan first.");
                JSONObject inv = null;
                for (JSONObject i : t("clan_invites")) if (eq(i.opt("clan_id"), c.opt("id")) && eq(i.opt("user_id"), me) && "pending".equals(i.optString("status"))) inv = i;
                if (!c.optBoolean("open", true) && inv == null) return why(403, "This clan is invite only.");
                if (inv != null) answer(inv, "accepted");
                return join(c, me);
            }
            case "clan_invite_respond": {
                JSONObject inv = null;
                for (JSONObject i : t("clan_invites")) if (eq(i.opt("id"), a.opt("p_invite")) && eq(i.opt("user_id"), me)) inv = i;
                if (inv == null || !"pending".equals(inv.optString("status"))) return why(404, "That invite isn't open any more.");
                JSONObject c = clan(inv.opt("clan_id"));
                if (!a.optBoolean("p_accept")) { answer(inv, "declined"); return one("ok", true); }
                if (c == null) return why(404, "This clan isn't there any more.");
                if (membership(me) != null) return why(409, "Leave your clan first.");
                answer(inv, "accepted");
                return join(c, me);
            }
            case "clan_leave": {
                JSONObject c = clan(a.opt("p_clan"));
                String r = role(me, a.opt("p_clan"));
                if (c == null || r == null) return why(404, "You're not in this clan.");
                t("clan_members").removeIf(m -> eq(m.opt("user_id"), me));
                if (r.equals("owner")) {
                    List<JSONObject> rest = rows("clan_members", m -> eq(m.opt("clan_id"), c.opt("id")));
                    rest.sort(Comparator.comparing((JSONObject m) -> !"admin".equals(m.optString("role"))).thenComparing(m -> m.optString("joined_at")));
                    if (rest.isEmpty()) t("clans").remove(c);
                    else { rest.get(0).put("role", "owner"); c.put("owner_id", rest.get(0).getString("user_id")); }
                }
                return one("id", c.get("id"), "name", c.opt("name"));
            }
            case "clan_invite": {
                JSONObject c = clan(a.opt("p_clan")), p = w.profileByHandle(a.optString("p_handle"));
                if (c == null || role(me, c.opt("id")) == null) return why(403, "Only members can invite.");
                if (p == null) return why(404, "No one has that handle.");
                String to = p.getString("id");
                if (role(to, c.opt("id")) != null) return why(409, "@" + p.optString("handle") + " is already in the clan.");
                for (JSONObject i : t("clan_invites")) if (eq(i.opt("clan_id"), c.opt("id")) && eq(i.opt("user_id"), to) && "pending".equals(i.optString("status")))
                    return why(409, "@" + p.optString("handle") + " is already invited.");
                JSONObject inv = J.o("id", w.nextId(), "clan_id", c.get("id"), "user_id", to, "by_id", me, "status", "pending", "created_at", now());
                t("clan_invites").add(inv);
                notify(to, "clan_invite", me, J.o("name", c.opt("name"), "invite", inv.get("id"), "clan_id", c.get("id")));
                return one("ok", true, "invite", inv.get("id"));
            }
            case "clan_members": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject m : rows("clan_members", m -> eq(m.opt("clan_id"), a.opt("p_clan")))) {
                    List<JSONObject> tr = closed(r -> eq(r.opt("user_id"), m.opt("user_id")), 30);
                    double pnl = 0;
                    for (JSONObject r : tr) pnl += r.optDouble("pnl_usd", 0);
                    out.add(person(new JSONObject(m.toMap()).put("trades", tr.size()).put("pnl_usd", J.round(pnl, 2)), "user_id"));
                }
                return Res.json(new JSONArray(out));
            }
            case "clan_set_role": {
                Object cid = a.opt("p_clan");
                JSONObject p = w.profileByHandle(a.optString("p_handle"));
                String mine = role(me, cid), next = a.optString("p_role");
                String theirs = p == null ? null : role(p.getString("id"), cid);
                if (theirs == null) return why(404, "They're not in the clan.");
                boolean may = "owner".equals(mine) && !p.getString("id").equals(me) || "admin".equals(mine) && theirs.equals("member") && next.equals("out");
                if (!may || !List.of("owner", "admin", "member", "out").contains(next)) return why(403, "Only the owner can do that.");
                JSONObject m = membership(p.getString("id"));
                if (next.equals("out")) t("clan_members").remove(m);
                else if (next.equals("owner")) { membership(me).put("role", "admin"); m.put("role", "owner"); clan(cid).put("owner_id", p.getString("id")); }
                else m.put("role", next);
                return one("ok", true);
            }
            case "clan_posts": {
                String r = role(me, a.opt("p_clan"));
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject p : rows("clan_posts", p -> eq(p.opt("clan_id"), a.opt("p_clan"))))
                    out.add(person(new JSONObject(p.toMap()).put("can_delete", eq(p.opt("user_id"), me) || "owner".equals(r) || "admin".equals(r)), "user_id"));
                Backend.order(out, "created_at.desc");
                return list(out, a.optInt("lim", 50));
            }
            case "clan_post": {
                String body = a.optString("p_body", "").trim();
                if (role(me, a.opt("p_clan")) == null) return why(403, "Only members can post.");
                if (body.isEmpty() || body.length() > 500) return why(400, "A post takes 1 to 500 characters.");
                JSONObject p = J.o("id", String.valueOf(w.nextId()), "clan_id", a.get("p_clan"), "user_id", me, "body", body, "created_at", now());
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$([A-Za-z0-9]{2,12})").matcher(body);
                if (m.find()) for (World.Coin c : w.coins) if (c.symbol.equalsIgnoreCase(m.group(1))) p.put("mint", c.mint).put("symbol", c.symbol);
                t("clan_posts").add(p);
                return Res.json(J.a(p));
            }
            case "clan_post_delete": {
                JSONObject p = null;
                for (JSONObject x : t("clan_posts")) if (eq(x.opt("id"), a.opt("p_post"))) p = x;
                if (p == null) return why(404, "That post is gone already.");
                String r = role(me, p.opt("clan_id"));
                if (!eq(p.opt("user_id"), me) && !"owner".equals(r) && !"admin".equals(r)) return why(403, "Only its writer or the clan's leads can delete a post.");
                t("clan_posts").remove(p);
                return one("ok", true);
            }
            case "clan_trades": {
                List<String> ms = members(a.opt("p_clan"));
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject r : closed(r -> ms.contains(r.getString("user_id")), 3650)) out.add(person(r, "user_id"));
                Backend.order(out, "closed_at.desc");
                return list(out, a.optInt("lim", 40));
            }
            case "clan_holdings": {
                List<String> ms = members(a.opt("p_clan"));
                Map<String, JSONObject> by = new LinkedHashMap<>();
                for (JSONObject h : t("holdings")) {
                    JSONObject p = w.profile(h.optString("user_id"));
                    if (!ms.contains(h.optString("user_id")) || p != null && p.has("share_clan") && !p.optBoolean("share_clan", true)) continue;
                    JSONObject s = by.computeIfAbsent(h.getString("mint"), k -> J.o("mint", k, "symbol", h.opt("symbol"), "holders", 0, "usd", 0.0));
                    s.put("holders", s.getInt("holders") + 1).put("usd", J.round(s.getDouble("usd") + h.optDouble("usd", 0), 2));
                }
                List<JSONObject> out = new ArrayList<>(by.values());
                out.sort(Comparator.comparingDouble((JSONObject r) -> -r.getDouble("usd")));
                return Res.json(new JSONArray(out));
            }
            case "clan_watch_list": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject r : rows("clan_watch", r -> eq(r.opt("clan_id"), a.opt("p_clan"))))
                    out.add(person(r, "added_by").put("mine", eq(r.opt("added_by"), me)));
                Backend.order(out, "added_at.desc");
                return Res.json(new JSONArray(out));
            }
            case "clan_brand": {
                JSONObject c = clan(a.opt("p_clan"));
                if (c == null || !"owner".equals(role(me, c.opt("id")))) return why(403, "Only the owner can change the clan's look.");
                if (!a.isNull("p_avatar")) c.put("avatar_url", picture(a.get("p_avatar")));
                if (!a.isNull("p_banner")) c.put("banner_url", picture(a.get("p_banner")));
                if (!a.isNull("p_x")) c.put("x_handle", a.get("p_x"));
                if (!a.isNull("p_bio")) c.put("bio", a.get("p_bio"));
                return Res.json(J.a(clanRow(c, me)));
            }
            case "clan_tags": {
                JSONArray ids = a.optJSONArray("p_ids"), out = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject m = membership(ids.getString(i)), c = m == null ? null : clan(m.opt("clan_id"));
                    if (c != null) out.put(J.o("user_id", ids.getString(i), "tag", c.opt("handle"), "clan_id", c.get("id")));
                }
                return Res.json(out);
            }

            // -------- invites and referrals
            case "claim_invite": {
                JSONObject by = w.profileByHandle(a.optString("p_handle")), mine = w.profile(me);
                // Or the Trader number as shown ("Trader 006") or linked ("trader-006"): the member_no.
                java.util.regex.Matcher no = java.util.regex.Pattern.compile("(?i)trader[ -]?(\\d{1,9})").matcher(a.optString("p_handle").trim());
                if (by == null && no.matches()) for (JSONObject p : t("profiles")) if (p.optInt("member_no", -1) == Integer.parseInt(no.group(1))) by = p;
                if (by == null) return why(200, "No one has that handle.");
                if (eq(by.opt("id"), me)) return why(200, "That's your own handle.");
                if (mine == null || !mine.isNull("invited_by") && mine.has("invited_by")) return why(200, "You've used an invite already.");
                mine.put("invited_by", by.get("id")).put("invited_at", now());
                return one("ok", true, "until", World.iso(World.now() + 90L * 86_400_000L));
            }
            case "my_referrals": {
                List<JSONObject> friends = rows("profiles", p -> eq(p.opt("invited_by"), me));
                Set<String> ids = new LinkedHashSet<>();
                for (JSONObject f : friends) ids.add(f.getString("id"));
                double earned = 0, week = 0;
                Set<String> active = new LinkedHashSet<>();
                for (JSONObject r : closed(r -> ids.contains(r.getString("user_id")) && !"practice".equals(r.optString("book")), 3650)) {
                    double fee = r.optDouble("size_usd", 0) * 0.01 * 0.2;
                    earned += fee;
                    if (ago(r.getString("closed_at")) < 7 * 86_400_000L) { week += fee; active.add(r.getString("user_id")); }
                }
                JSONObject mine = w.profile(me);
                double paid = mine == null ? 0 : mine.optDouble("referral_paid", 0);
                return one("friends", friends.size(), "active", active.size(), "rate", 0.2, "earned", J.round(earned, 2), "earned_week", J.round(week, 2),
                        "owed", J.round(Math.max(0, earned - paid), 2));
            }
            case "my_invites": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject p : rows("profiles", p -> eq(p.opt("invited_by"), me)))
                    out.add(J.o("handle", p.opt("handle"), "display_name", p.opt("display_name"), "avatar_url", p.opt("avatar_url"),
                            "traded", !rows("trades", r -> eq(r.opt("user_id"), p.opt("id"))).isEmpty()));
                return Res.json(new JSONArray(out));
            }

            // -------- traders
            case "trader_trades": {
                JSONObject p = w.profile(a.optString("target"));
                if (p == null) p = w.profileByHandle(a.optString("target"));
                if (p == null) return Res.json(new JSONArray());
                String id = p.getString("id"), book = a.optString("book_filter", "all");
                List<JSONObject> out = closed(r -> eq(r.opt("user_id"), id) && (book.equals("all") || book.equals(r.optString("book", "live"))), 3650);
                Backend.order(out, "closed_at.desc");
                return list(out, a.optInt("lim", 50));
            }
            case "profile_holdings": {
                JSONObject p = w.profileByHandle(a.optString("p_handle"));
                if (p == null) return Res.json(new JSONArray());
                List<JSONObject> out = rows("holdings", h -> eq(h.opt("user_id"), p.opt("id")));
                Backend.order(out, "usd.desc");
                return list(out, a.optInt("lim", 40));
            }
            case "founders": {
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject p : t("profiles")) if (p.has("founder_rank") && !p.isNull("founder_rank")) out.add(J.o("user_id", p.get("id"), "founder_rank", p.get("founder_rank")));
                Backend.order(out, "founder_rank.asc");
                return Res.json(new JSONArray(out));
            }
            case "notify_payment": {
                JSONObject p = w.profileByHandle(a.optString("p_to_handle"));
                if (p == null) return why(404, "No one has that handle.");
                notify(p.getString("id"), "payment", me, J.o("amount", a.opt("p_amount"), "unit", a.optString("p_unit", "usd"), "sig", a.opt("p_sig")));
                return Res.empty(204);
            }
            case "pay_address": {
                JSONObject p = w.profileByHandle(a.optString("p_handle")), u = p == null ? null : w.user(p.getString("id"));
                return Res.json(u == null || u.optString("wallet").isEmpty() ? new JSONArray() : J.a(J.o("address", u.getString("wallet"))));
            }
            case "smart_money": {
                List<JSONObject> top = new ArrayList<>(traders(30).values());
                top.sort(Comparator.comparingDouble((JSONObject r) -> -r.getDouble("pnl_usd")));
                List<JSONObject> out = new ArrayList<>();
                for (int i = 0; i < top.size(); i++) {
                    String uid = top.get(i).getString("user_id");
                    for (JSONObject h : rows("holdings", h -> eq(h.opt("user_id"), uid)))
                        out.add(person(J.o("mint", h.get("mint"), "symbol", h.opt("symbol"), "usd", h.opt("usd"), "at", h.opt("at"), "rank", i + 1, "user_id", uid), "user_id"));
                }
                return list(out, a.optInt("lim", 150));
            }
            case "delete_account": {
                for (List<JSONObject> rows : w.tables.values())
                    rows.removeIf(r -> eq(r.opt("user_id"), me) || eq(r.opt("follower_id"), me) || eq(r.opt("followee_id"), me) || eq(r.opt("copier_id"), me)
                            || eq(r.opt("rater_id"), me) || eq(r.opt("from_id"), me) || eq(r.opt("to_id"), me) || r.has("handle") && eq(r.opt("id"), me));
                w.users.remove(w.user(me));
                Backend.access.values().removeIf(s -> s[0].equals(me));
                Backend.refresh.values().removeIf(me::equals);
                return one("ok", true);
            }
            default:
                // PostgREST puts the passed argument names, or the words "without parameters",
                // after the function name, and may add a hint naming a similar function. This stub
                // gives only the bare name, with null details and hint.
                return Res.json(404, J.o("code", "PGRST202", "message", "Could not find the function public." + name + " in the schema cache",
                        "details", null, "hint", null));
        }
    }

    static final String[] KNOWN = {"presence_ping", "my_devices", "dm_friends", "dm_with", "dm_read", "dm_send", "dm_set_relation", "followed_coins",
            "practice_put", "sync_put", "clan_mine", "clan_create", "clan_join", "clan_invite_respond", "clan_leave", "clan_invite", "clan_set_role",
            "clan_post", "clan_post_delete", "clan_watch_list", "clan_brand", "claim_invite", "my_referrals", "my_invites", "notify_payment", "delete_account"};

    static JSONObject relation(String from, String to) {
        for (JSONObject r : t("relations")) if (eq(r.opt("user_id"), from) && eq(r.opt("other_id"), to)) return r;
        return null;
    }

    static JSONObject clanRow(JSONObject c, String me) {
        JSONObject o = new JSONObject(c.toMap());
        o.put("members", members(c.opt("id")).size()).put("role", me == null ? null : role(me, c.opt("id")));
        o.put("mine", o.opt("role") != null);
        return o;
    }

    /** An invite answered: its status, and its notification no longer carries it (so no buttons). */
    static void answer(JSONObject inv, String status) {
        inv.put("status", status);
        for (JSONObject n : t("notifications")) if (n.optJSONObject("data") != null && eq(n.getJSONObject("data").opt("invite"), inv.opt("id"))) n.getJSONObject("data").remove("invite");
    }

    static Res join(JSONObject c, String me) {
        t("clan_members").add(J.o("clan_id", c.get("id"), "user_id", me, "role", "member", "joined_at", now()));
        if (c.has("owner_id")) notify(c.getString("owner_id"), "clan_joined", me, J.o("name", c.opt("name"), "clan_id", c.get("id")));
        return one("id", c.get("id"), "name", c.opt("name"));
    }

    /** Per trader over the last days, real-money trades only: pnl_usd, pnl_pct on size, trades, wins. */
    static Map<String, JSONObject> traders(double days) {
        Map<String, JSONObject> by = new LinkedHashMap<>();
        for (JSONObject r : closed(r -> "live".equals(r.optString("book", "live")), days)) {
            JSONObject s = by.computeIfAbsent(r.getString("user_id"), k -> J.o("user_id", k, "pnl_usd", 0.0, "size", 0.0, "trades", 0, "wins", 0));
            s.put("pnl_usd", s.getDouble("pnl_usd") + r.optDouble("pnl_usd", 0)).put("size", s.getDouble("size") + r.optDouble("size_usd", 0))
             .put("trades", s.getInt("trades") + 1).put("wins", s.getInt("wins") + (r.optDouble("pnl_usd", 0) > 0 ? 1 : 0));
        }
        for (JSONObject s : by.values()) s.put("pnl_pct", s.getDouble("size") == 0 ? 0 : J.round(s.getDouble("pnl_usd") / s.getDouble("size") * 100, 2))
                .put("pnl_usd", J.round(s.getDouble("pnl_usd"), 2));
        return by;
    }

    static List<JSONObject> weekBoard(String wk) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows("practice_weeks", r -> wk.equals(r.optString("week")))) {
            double start = r.optDouble("start_worth", 0);
            out.add(person(J.o("user_id", r.get("user_id"), "trades", r.optInt("trades"), "worth", r.opt("worth"),
                    "return_pct", start > 0 ? J.round((r.optDouble("worth", start) / start - 1) * 100, 2) : 0), "user_id"));
        }
        out.sort(Comparator.comparingDouble((JSONObject r) -> -r.getDouble("return_pct")));
        for (int i = 0; i < out.size(); i++) out.get(i).put("rank", i + 1);
        return out;
    }
}
