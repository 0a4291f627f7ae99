/*
 * Stands in for the app's backend at db.example (and the same REST layout at backend.example and
 * api.quillet.example): a PostgREST subset over World's in-memory tables under /rest/v1/ (GET with
 * select, embedded profiles "alias:fk(cols)", eq/neq/gt/gte/lt/lte/like/ilike/in/is filters (also on a
 * JSON column's key, col->key or col->>key), not.,
 * or=(…) and and=(…), order, limit, offset; POST insert and upsert with on_conflict and Prefer
 * return=/resolution=; PATCH; DELETE), rpc/NAME computed by Rpcs, the account under /auth/v1/
 * (web3 sign-in against a wallet-challenge, token refresh, user, identity linking, password link,
 * logout) and functions under /functions/v1/ (wallet-challenge, coinbase-session, record-trade). Rows a user may
 * only read for themself (notifications) are filtered by the bearer token's user, as row-level
 * security would.
 */
package stubs;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Main.J;
import stubs.Main.Req;
import stubs.Main.Res;

final class Backend {
    private Backend() {}

    static World w;
    static final SecureRandom RND = new SecureRandom();
    /** access token → {uid, expires}; refresh token → uid; challenge message → address. */
    static final Map<String, Object[]> access = new HashMap<>();
    static final Map<String, String> refresh = new HashMap<>(), challenges = new HashMap<>(), linking = new HashMap<>();
    /** Unique keys per table: an insert that repeats one conflicts (409) unless it upserts. */
    static final Map<String, String> UNIQUE = Map.ofEntries(
            Map.entry("profiles", "id"), Map.entry("follows", "follower_id,followee_id"), Map.entry("copies", "copier_id,handle"),
            Map.entry("trader_ratings", "rater_id,handle"), Map.entry("holdings", "user_id,mint"), Map.entry("exit_rails", "user_id,mint"),
            Map.entry("practice_weeks", "user_id,week"), Map.entry("practice_books", "user_id"), Map.entry("user_sync", "user_id,key"),
            Map.entry("launches", "mint"), Map.entry("clan_watch", "clan_id,mint"), Map.entry("clans", "handle"),
            Map.entry("clan_members", "user_id"), Map.entry("presence", "user_id,device"), Map.entry("relations", "user_id,other_id"));
    /** Tables whose rows a signed-in user fills in as their own when the row leaves user_id out. */
    static final List<String> OWNED = List.of("messages", "launches", "holdings", "practice_weeks", "exit_rails", "trades", "user_sync");

    static void register(World world) {
        w = world;
        for (String h : new String[]{"db.example", "backend.example", "api.quillet.example"}) Main.HOSTS.put(h, Backend::handle);
    }

    /**
     * Tokens here are random base-36 strings, not the signed JWTs that Supabase auth issues.
     * Nothing can be decoded from them, and their expiry is kept only in the access map.
     */
    static String newToken() { return new BigInteger(160, RND).toString(36); }

    /** The signed-in user of a request, or null. */
    static String uid(Req r) {
        String a = r.header("authorization");
        if (a == null) return null;
        Object[] s = access.get(a.replaceFirst("(?i)^bearer ", ""));
        return s == null || (long) s[1] < World.now() ? null : (String) s[0];
    }

    static Res handle(Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/rest/v1/rpc/")) {
            if (!r.method.equals("POST") && !r.method.equals("GET")) return Res.error(405, "rpc takes POST");
            JSONObject args = r.method.equals("GET") ? new JSONObject(r.query.keySet().stream().collect(java.util.stream.Collectors.toMap(k -> k, r::q))) : r.obj();
            return Rpcs.call(p.substring(13), args, uid(r));
        }
        if (p.startsWith("/rest/v1/")) return rest(r, p.substring(9));
        if (p.startsWith("/auth/v1/")) return auth(r, p.substring(9));
        if (p.startsWith("/functions/v1/")) return function(r, p.substring(14));
        return null;
    }

    // ---------------------------------------------------------------- PostgREST

    static Res pgError(int status, String code, String msg) { return Res.json(status, J.o("code", code, "message", msg, "details", null, "hint", null)); }

    static Res rest(Req r, String table) {
        String me = uid(r);
        String prefer = r.header("prefer") == null ? "" : r.header("prefer");
        boolean represent = prefer.contains("return=representation");
        List<JSONObject> rows = w.table(table);
        switch (r.method) {
            case "GET": {
                List<JSONObject> hits = filter(r, rows, table, me);
                order(hits, r.q("order"));
                int off = Integer.parseInt(r.q("offset", "0")), lim = Integer.parseInt(r.q("limit", String.valueOf(Integer.MAX_VALUE)));
                JSONArray out = new JSONArray();
                for (int i = off; i < hits.size() && out.length() < lim; i++) out.put(select(hits.get(i), r.q("select", "*")));
                return Res.json(out);
            }
            case "POST": {
                Object body = r.json();
                JSONArray in = body instanceof JSONArray ? (JSONArray) body : J.a(body);
                String keyCols = r.q("on_conflict", UNIQUE.get(table));
                JSONArray out = new JSONArray();
                for (int i = 0; i < in.length(); i++) {
                    JSONObject row = in.getJSONObject(i);
                    if (me != null && OWNED.contains(table) && !row.has("user_id")) row.put("user_id", me);
                    Res refused = Rpcs.beforeInsert(table, row, me);
                    // A refused row returns at once, and any rows already added from the same POST
                    // stay in the table. PostgREST runs a request in one transaction, so none of
                    // them would be kept there.
                    if (refused != null) return refused;
                    JSONObject old = keyCols == null ? null : same(rows, row, keyCols);
                    if (old != null) {
                        if (prefer.contains("resolution=ignore-duplicates")) continue;
                        if (!prefer.contains("resolution=merge-duplicates"))
                            return pgError(409, "23505", "duplicate key value violates unique constraint \"" + table + "_" + keyCols.replace(',', '_') + "_key\"");
                        for (String k : row.keySet()) old.put(k, row.get(k));
                        out.put(old);
                        continue;
                    }
                    if (!row.has("id") && !UNIQUE.getOrDefault(table, "").equals("id")) row.put("id", w.nextId());
                    for (String t : new String[]{"created_at", "at"}) if (!row.has(t) && (t.equals("created_at") || table.equals("launches"))) row.put(t, World.iso(World.now()));
                    rows.add(row);
                    Rpcs.afterInsert(table, row, me);
                    out.put(row);
                }
                return represent ? Res.json(201, selectAll(out, r.q("select", "*"))) : Res.empty(201);
            }
            case "PATCH": {
                JSONObject set = r.obj();
                JSONArray out = new JSONArray();
                for (JSONObject row : filter(r, rows, table, me)) { for (String k : set.keySet()) row.put(k, set.get(k)); out.put(row); }
                return represent ? Res.json(selectAll(out, r.q("select", "*"))) : Res.empty(204);
            }
            case "DELETE": {
                List<JSONObject> gone = filter(r, rows, table, me);
                rows.removeAll(gone);
                return represent ? Res.json(selectAll(new JSONArray(gone), r.q("select", "*"))) : Res.empty(204);
            }
            default:
                return pgError(405, "PGRST117", "Unsupported HTTP method: " + r.method);
        }
    }

    static JSONObject same(List<JSONObject> rows, JSONObject row, String cols) {
        outer:
        for (JSONObject o : rows) {
            // Compared as strings, a column missing from both rows counts as equal ("null" equals
            // "null"), so two rows that both lack a key column conflict. A PostgreSQL unique
            // constraint lets NULLs repeat.
            for (String c : cols.split(",")) if (!String.valueOf(o.opt(c.trim())).equals(String.valueOf(row.opt(c.trim())))) continue outer;
            return o;
        }
        return null;
    }

    static final List<String> RESERVED = List.of("select", "order", "limit", "offset", "on_conflict", "columns");

    static List<JSONObject> filter(Req r, List<JSONObject> rows, String table, String me) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : rows) {
            if (table.equals("notifications") && (me == null || !me.equals(row.optString("user_id")))) continue;
            boolean ok = true;
            for (Map.Entry<String, List<String>> e : r.query.entrySet()) {
                if (RESERVED.contains(e.getKey())) continue;
                for (String v : e.getValue()) {
                    String k = e.getKey();
                    boolean neg = k.startsWith("not.");
                    if (neg) k = k.substring(4);
                    boolean hit = k.equals("or") || k.equals("and") ? group(row, v.substring(1, v.length() - 1), k.equals("or")) : test(row, k, v);
                    if (hit == neg) ok = false;
                }
            }
            if (ok) out.add(row);
        }
        return out;
    }

    /** The parts of "a.eq.1,b.in.(2,3)" split at top-level commas. */
    static List<String> parts(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') depth++; else if (c == ')') depth--;
            else if (c == ',' && depth == 0) { out.add(s.substring(from, i)); from = i + 1; }
        }
        out.add(s.substring(from));
        return out;
    }

    static boolean group(JSONObject row, String inner, boolean any) {
        for (String part : parts(inner)) {
            boolean hit;
            if (part.startsWith("or(") || part.startsWith("and(")) hit = group(row, part.substring(part.indexOf('(') + 1, part.length() - 1), part.startsWith("or"));
            else { int dot = part.indexOf('.'); hit = test(row, part.substring(0, dot), part.substring(dot + 1)); }
            if (hit == any) return any;
        }
        return !any;
    }

    /** One PostgREST condition ("eq.5", "not.is.null", "in.(a,b)", "ilike.*x*") on a column. */
    static boolean test(JSONObject row, String col, String expr) {
        boolean neg = expr.startsWith("not.");
        if (neg) expr = expr.substring(4);
        int dot = expr.indexOf('.');
        String op = dot < 0 ? expr : expr.substring(0, dot), v = dot < 0 ? "" : expr.substring(dot + 1);
        String[] path = col.split("->>?", 2);
        Object cell = path.length < 2 ? row.opt(col) : row.optJSONObject(path[0]) == null ? null : row.optJSONObject(path[0]).opt(path[1]);
        boolean isNull = cell == null || cell == JSONObject.NULL;
        String s = isNull ? null : String.valueOf(cell);
        boolean hit;
        switch (op) {
            case "eq": hit = !isNull && compare(s, v) == 0; break;
            case "neq": hit = !isNull && compare(s, v) != 0; break;
            case "gt": hit = !isNull && compare(s, v) > 0; break;
            case "gte": hit = !isNull && compare(s, v) >= 0; break;
            case "lt": hit = !isNull && compare(s, v) < 0; break;
            case "lte": hit = !isNull && compare(s, v) <= 0; break;
            case "like": case "ilike": {
                // Only * and % act as wildcards here. An underscore matches only itself, whereas
                // in PostgreSQL's LIKE it matches any one character.
                String re = "\\Q" + v.replace("*", "%").replace("%", "\\E.*\\Q") + "\\E";
                hit = !isNull && Pattern.compile(re, op.equals("ilike") ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL).matcher(s).matches();
                break;
            }
            case "in": {
                hit = false;
                if (!isNull) for (String x : parts(v.substring(1, v.length() - 1))) if (compare(s, x.replaceAll("^\"|\"$", "")) == 0) hit = true;
                break;
            }
            case "is":
                hit = v.equals("null") ? isNull : !isNull && s.equalsIgnoreCase(v);
                break;
            default:
                // An unknown operator makes the condition false and the row is left out, where
                // PostgREST rejects the whole request with an error.
                hit = false;
        }
        return hit != neg;
    }

    /** Numbers as numbers, times as times, anything else as text. */
    static int compare(String a, String b) {
        // Any two values that parse as numbers are compared as numbers, whatever the column's
        // type. So "10" gt "9" holds on a text column here but not in PostgreSQL, and "1.0" eq "1"
        // matches here.
        try { return Double.compare(Double.parseDouble(a), Double.parseDouble(b)); } catch (NumberFormatException ignored) {}
        if (a.length() >= 19 && b.length() >= 19 && a.charAt(4) == '-' && b.charAt(4) == '-') {
            long x = World.ms(a), y = World.ms(b);
            if (x > 0 && y > 0) return Long.compare(x, y);
        }
        return a.compareTo(b);
    }

    static void order(List<JSONObject> rows, String spec) {
        if (spec == null) return;
        List<String> keys = parts(spec);
        rows.sort((x, y) -> {
            for (String k : keys) {
                String[] f = k.split("\\.");
                boolean desc = f.length > 1 && f[1].equals("desc");
                boolean nullsFirst = f.length > 2 ? f[2].equals("nullsfirst") : desc;   // PostgreSQL's default
                Object a = x.opt(f[0]), b = y.opt(f[0]);
                boolean an = a == null || a == JSONObject.NULL, bn = b == null || b == JSONObject.NULL;
                int c = an && bn ? 0 : an ? (nullsFirst ? -1 : 1) : bn ? (nullsFirst ? 1 : -1) : compare(String.valueOf(a), String.valueOf(b)) * (desc ? -1 : 1);
                if (c != 0) return c;
            }
            return 0;
        });
    }

    static JSONArray selectAll(JSONArray rows, String spec) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) out.put(select(rows.getJSONObject(i), spec));
        return out;
    }

    /** The selected columns of a row; "alias:fk(cols)" embeds the profile whose id is row[fk]. */
    static JSONObject select(JSONObject row, String spec) {
        JSONObject out = new JSONObject();
        for (String item : parts(spec.replace(" ", ""))) {
            if (item.equals("*")) { for (String k : row.keySet()) out.put(k, row.get(k)); continue; }
            int paren = item.indexOf('(');
            String head = paren < 0 ? item : item.substring(0, paren);
            String alias = head.contains(":") ? head.substring(0, head.indexOf(':')) : head, col = head.contains(":") ? head.substring(head.indexOf(':') + 1) : head;
            col = col.replaceAll("!.*$", "");
            if (paren < 0) { out.put(alias, row.has(col) ? row.get(col) : JSONObject.NULL); continue; }
            // Every embed is looked up in profiles by the named column's value, whatever table the
            // relation or a !hint names. PostgREST follows the foreign key to the table it points
            // at.
            JSONObject p = w.profile(row.optString(col, null));
            out.put(alias, p == null ? JSONObject.NULL : select(p, item.substring(paren + 1, item.length() - 1)));
        }
        return out;
    }

    // ---------------------------------------------------------------- auth

    static JSONObject session(String uid) {
        String at = newToken(), rt = newToken();
        long exp = World.now() + 3_600_000;
        access.put(at, new Object[]{uid, exp});
        refresh.put(rt, uid);
        return J.o("access_token", at, "token_type", "bearer", "expires_in", 3600, "expires_at", exp / 1000, "refresh_token", rt, "user", userJson(w.user(uid)));
    }

    static JSONObject userJson(JSONObject u) {
        return J.o("id", u.getString("id"), "aud", "authenticated", "role", "authenticated", "email", u.optString("email", ""),
                "identities", u.optJSONArray("identities") == null ? new JSONArray() : u.getJSONArray("identities"),
                "app_metadata", J.o("provider", "web3"), "user_metadata", J.o("wallet", u.optString("wallet")), "created_at", u.optString("created_at", World.iso(World.now())));
    }

    static Res authError(int status, String code, String msg) { return Res.json(status, J.o("code", status, "error_code", code, "msg", msg, "message", msg)); }

    static Res auth(Req r, String path) {
        String me = uid(r);
        if (path.equals("token") && r.method.equals("POST")) {
            JSONObject b = r.obj();
            if ("refresh_token".equals(r.q("grant_type"))) {
                String uid = refresh.remove(b.optString("refresh_token"));
                if (uid == null || w.user(uid) == null) return Res.json(400, J.o("error", "invalid_grant", "error_description", "Invalid Refresh Token: Refresh Token Not Found", "message", "Invalid Refresh Token"));
                return Res.json(session(uid));
            }
            if (!"web3".equals(r.q("grant_type"))) return authError(400, "unsupported_grant_type", "Unsupported grant type");
            String address = b.optString("address"), msg = b.optString("message"), sig = b.optString("signature");
            if (!address.equals(challenges.get(msg))) return authError(400, "bad_challenge", "That sign-in message wasn't issued here or has been used.");
            byte[] want = Chain.walletSign(address, World.utf8(msg)), got;
            try { got = sig.matches("[1-9A-HJ-NP-Za-km-z]+") ? World.B58.dec(sig) : java.util.Base64.getDecoder().decode(sig); } catch (Exception e) { got = new byte[0]; }
            if (!java.util.Arrays.equals(want, got)) return authError(400, "invalid_signature", "The signature doesn't match the wallet.");
            challenges.remove(msg);
            JSONObject u = w.userByWallet(address);
            if (u == null) u = newUser(address);
            return Res.json(session(u.getString("id")));
        }
        if (path.equals("logout")) {
            access.values().removeIf(s -> s[0].equals(me));
            refresh.values().removeIf(me::equals);
            return Res.empty(204);
        }
        if (path.equals("link-done")) {
            String[] st = linking.containsKey(r.q("state", "")) ? linking.remove(r.q("state")).split("\\|", 3) : null;
            if (st == null) return Res.text(400, "text/plain", "This link has expired.");
            JSONObject u = w.user(st[0]), p = w.profile(st[0]);
            String nick = p == null ? "user" : p.optString("handle", "user");
            u.getJSONArray("identities").put(J.o("provider", st[1], "identity_id", UUID.randomUUID().toString(), "id", nick,
                    "identity_data", J.o("nickname", nick, "preferred_username", nick, "user_name", nick, "name", nick, "screen_name", nick, "channel_handle", nick)));
            Res res = Res.empty(302);
            res.headers.put("Location", st[2]);
            return res;
        }
        if (path.equals("recover") && r.method.equals("POST")) {
            // Answers alike whether or not the email is known; a known one gets its link (in the log).
            String email = r.obj().optString("email").trim();
            for (JSONObject u : w.users) if (!email.isEmpty() && email.equalsIgnoreCase(u.optString("email")))
                Main.log("auth: password link for " + email + " is https://db.example/auth/v1/verify?type=recovery&token=" + newToken());
            return Res.json(new JSONObject());
        }
        if (me == null) return authError(401, "no_authorization", "This endpoint requires a valid Bearer token");
        JSONObject u = w.user(me);
        if (!u.has("identities")) u.put("identities", new JSONArray());
        if (path.equals("user") && r.method.equals("GET")) return Res.json(userJson(u));
        if (path.equals("user/identities/authorize")) {
            String prov = r.q("provider", "");
            if (!List.of("x", "twitter", "twitch", "google").contains(prov)) return authError(404, "provider_disabled", "Unsupported provider: provider is not enabled");
            String state = newToken();
            linking.put(state, me + "|" + prov + "|" + r.q("redirect_to", "https://link-site.example/linked.html"));
            return Res.json(J.o("url", "https://db.example/auth/v1/link-done?state=" + state));
        }
        if (path.startsWith("user/identities/") && r.method.equals("DELETE")) {
            JSONArray ids = u.getJSONArray("identities");
            if (ids.length() <= 1) return authError(422, "single_identity_not_deletable", "User must have at least 1 identity after unlinking");
            for (int i = 0; i < ids.length(); i++) if (ids.getJSONObject(i).optString("identity_id").equals(path.substring(16))) { ids.remove(i); return Res.json(new JSONObject()); }
            return authError(404, "identity_not_found", "Identity doesn't exist");
        }
        return null;
    }

    /** A wallet signing in for the first time gets an account and a profile. */
    static JSONObject newUser(String address) {
        String id = UUID.nameUUIDFromBytes(World.utf8("user:" + address)).toString();
        JSONObject wl = w.walletByAddress(address);
        JSONObject u = J.o("id", id, "wallet", address, "email", wl == null ? "" : wl.optString("email"), "created_at", World.iso(World.now()),
                "identities", J.a(J.o("provider", "web3", "identity_id", UUID.randomUUID().toString(), "identity_data", J.o("address", address))));
        w.users.add(u);
        int n = 0;
        for (JSONObject p : w.table("profiles")) n = Math.max(n, p.optInt("member_no"));
        String handle = "sol" + address.substring(0, 6).toLowerCase(Locale.US);
        w.table("profiles").add(J.o("id", id, "handle", handle, "display_name", handle, "avatar_url", World.IMG + "u/" + handle + ".png",
                "bio", null, "title", null, "socials", new JSONObject(), "member_no", n + 1, "created_at", World.iso(World.now())));
        return u;
    }

    // ---------------------------------------------------------------- functions

    static Res function(Req r, String name) {
        JSONObject b = r.obj();
        String me = uid(r);
        switch (name) {
            case "wallet-challenge": {
                String address = b.optString("address");
                if (!Chain.valid(address)) return Res.error(400, "That isn't a Solana address.");
                String msg = "db.example wants you to sign in with your Solana account:\n" + address + "\n\nSign in to Raldaria.\n\nURI: https://db.example\nVersion: 1\nIssued At: "
                        + World.iso(World.now()) + "\nNonce: " + newToken();
                challenges.put(msg, address);
                return Res.json(J.o("message", msg));
            }
            case "coinbase-session": {
                if (me == null) return Res.error(401, "Sign in first.");
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject o : w.table("cashouts")) if (me.equals(o.optString("user_id"))) mine.add(o);
                if ("sellStatus".equals(b.optString("kind"))) {
                    JSONArray txs = new JSONArray();
                    for (JSONObject o : mine) {
                        for (JSONObject t : w.txs) for (Object x : t.getJSONArray("postTok"))
                            if (o.optString("txHash").isEmpty() && ((JSONObject) x).getString("owner").equals(o.getString("to")))
                                o.put("txHash", t.getString("sig")).put("status", "TRANSACTION_STATUS_SUCCESS");
                        txs.put(o);
                    }
                    return Res.json(J.o("ok", true, "txs", txs));
                }
                if ("sell".equals(b.optString("kind"))) {
                    double usd = b.optDouble("usd", 0);
                    if (usd < 1) return Res.json(400, J.o("ok", false, "why", "Cash out at least $1."));
                    JSONObject o = J.o("id", w.nextId(), "user_id", me, "status", "TRANSACTION_STATUS_STARTED", "to", World.addr("cashout:" + me + ":" + w.ids),
                            "amount", usd, "asset", "USDC", "from", b.optString("address"), "txHash", "", "createdAt", World.iso(World.now()));
                    w.table("cashouts").add(o);
                    return Res.json(J.o("ok", true, "url", "https://db.example/functions/v1/coinbase-session?order=" + o.get("id")));
                }
                if ("buy".equals(b.optString("kind"))) {
                    double usd = b.optDouble("usd", 0);
                    if (usd < 1) return Res.json(400, J.o("ok", false, "why", "Add at least $1."));
                    return Res.json(J.o("ok", true, "url", "https://db.example/functions/v1/coinbase-session?buy=" + J.s(usd) + "&to=" + b.optString("address")));
                }
                return Res.json(400, J.o("ok", false, "why", "Unknown kind."));
            }
            case "record-trade": {
                if (me == null) return Res.error(401, "Sign in first.");
                JSONObject row = same(w.table("trades"), b, "signature");
                if (row == null) w.table("trades").add(row = J.o("id", w.nextId(), "created_at", World.iso(World.now())));
                for (String k : b.keySet()) row.put(k, b.get(k));
                row.put("user_id", me).put("book", "live");
                return Res.json(J.o("ok", true));
            }
            default:
                return Res.json(404, J.o("message", "Function not found", "code", "NOT_FOUND"));
        }
    }

}
