/*
 * Live prices for the pump.fun coins on screen, straight from the chain. The row tick hands the
 * visible coins to watch every second; sync then keeps one Solana accountSubscribe per bonding
 * curve (at most MAX, the most recently seen first) over one websocket to the public RPC node that
 * Chain also uses (wss://solana-rpc.publicnode.com, the wss form of Chain.RPCS[1]), and asks the
 * current state of each new curve once over HTTP (getMultipleAccounts through Chain.rpc), since a
 * subscription only speaks when the account changes. Every curve read becomes a row (pool, SOL per
 * token, supply, complete) in the live table, and apply turns it into the Coin's dollar price,
 * market cap and 24h change. A curve that completed has left for its AMM pool and is dropped. A
 * lost socket comes back after a backoff that doubles from 4 s up to a minute; a fresh socket
 * starts its tables from nothing (ChainLive$1).
 */
package app.raldaria.preview;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/** Chain-live prices for bonding-curve coins, over Solana account subscriptions. */
final class ChainLive {
    private ChainLive() {}

    /** The Solana pubsub endpoint of the public node in Chain.RPCS. */
    static final String URL = "wss://solana-rpc.publicnode.com";
    /** Subscriptions kept at once. */
    static final int MAX = 40;
    /** A pool not seen on screen for this many watch ticks (about a second each) is dropped. */
    static final int STALE = 30;
    /** How long a coin counts as settling while its first chain value is on the way. */
    static final long SETTLE_MS = 3_000;
    /** A fetched value with no subscription behind it is trusted this long. */
    static final long FRESH_MS = 30_000;

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(Net.ROUTE)
            .pingInterval(25, TimeUnit.SECONDS)
            .build();

    /** The current socket; callbacks from any other socket are ignored (ChainLive$1). */
    static WebSocket ws;
    static boolean open;
    /** The wait before the next reconnect, and the time before which connect does nothing. */
    static long backoff = 4000, nextTry;
    /** pool → subscription id, and back. */
    static final HashMap<String, Long> subs = new HashMap<>();
    static final HashMap<Long, String> byId = new HashMap<>();
    /** request id → pool, for subscribe requests not answered yet. */
    static final HashMap<Long, String> pending = new HashMap<>();
    /** pool → the watch tick it was last on screen. */
    static final HashMap<String, int[]> seen = new HashMap<>();
    /** pool → {SOL per token, token supply, ms read}. */
    static final HashMap<String, double[]> live = new HashMap<>();
    /** pool → ms its first value was asked, until that value arrives. */
    static final HashMap<String, Long> asked = new HashMap<>();
    /** pool → {feed price, feed 24h change %}, the base the live change is measured from. */
    static final HashMap<String, double[]> ref = new HashMap<>();
    /** Curves that completed: their coin trades in an AMM pool now. */
    static final HashSet<String> done = new HashSet<>();
    static int tick;
    static long nextId;

    // -------------------------------- socket --------------------------------

    /** Opens the socket unless one is there or the backoff still runs. */
    static void connect() {
        if (ws != null || System.currentTimeMillis() < nextTry) return;
        open = false;
        ws = CLIENT.newWebSocket(new Request.Builder().url(URL).build(), new ChainLive$1());
    }

    /** The socket closed or failed: forget it and come back after the backoff. */
    static void down(WebSocket w) {
        if (w != ws) return;
        ws = null;
        open = false;
        nextTry = System.currentTimeMillis() + backoff;
        Net.MAIN.postDelayed(new DispatchRunnable2(1), backoff);
        backoff = Math.min(backoff * 2, 60_000);
    }

    /** The coins on screen this tick; only pump.fun coins still on their curve are followed. */
    static void watch(List<Coin> coins) {
        tick++;
        List<String> pools = new ArrayList<>();
        for (Coin c : coins) {
            if (c.pool == null || c.moved || !"pump-fun".equals(c.dex) || done.contains(c.pool)) continue;
            pools.add(c.pool);
        }
        fillMap(pools, seen);
        sync();
    }

    /** Marks each pool as seen on this tick. */
    static void fillMap(List<String> pools, HashMap<String, int[]> seen) {
        for (String p : pools) {
            int[] t = seen.get(p);
            if (t == null) seen.put(p, new int[]{tick});
            else t[0] = tick;
        }
    }

    /**
     * Brings the subscriptions in line with what was seen: the newest MAX pools stay or get
     * subscribed, the rest are ended, and pools off screen for STALE ticks are forgotten.
     */
    static void sync() {
        if (ws == null || !open) { connect(); return; }
        ArrayList<Object[]> rows = new ArrayList<>();
        List<String> stale = new ArrayList<>();
        for (Map.Entry<String, int[]> e : seen.entrySet()) {
            if (tick - e.getValue()[0] > STALE || done.contains(e.getKey())) stale.add(e.getKey());
            else rows.add(new Object[]{e.getKey(), e.getValue()[0]});
        }
        rows.sort(new ComparatorDispatcher(6));
        HashSet<String> keep = new HashSet<>();
        for (int i = 0; i < rows.size() && i < MAX; i++) keep.add((String) rows.get(i)[0]);
        List<String> over = new ArrayList<>();
        for (String p : subs.keySet()) if (!keep.contains(p) && !stale.contains(p)) over.add(p);
        deliver(false, subs, over, byId, seen, live);
        deliver(true, subs, stale, byId, seen, live);

        ArrayList<String> fresh = new ArrayList<>();
        for (String p : keep) {
            if (subs.containsKey(p) || pending.containsValue(p)) continue;
            long id = ++nextId;
            pending.put(id, p);
            ChainLive$1.send(ws, "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"accountSubscribe\",\"params\":[\""
                    + p + "\",{\"encoding\":\"base64\",\"commitment\":\"confirmed\"}]}");
            fresh.add(p);
        }
        if (fresh.isEmpty()) return;
        long now = System.currentTimeMillis();
        StringBuilder keys = new StringBuilder();
        for (String p : fresh) {
            if (!live.containsKey(p)) asked.put(p, now);
            keys.append(keys.length() == 0 ? "\"" : ",\"").append(p).append('"');
        }
        Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getMultipleAccounts\",\"params\":[[" + keys
                + "],{\"encoding\":\"base64\",\"commitment\":\"confirmed\"}]}", 0, new DoneDispatcher3(fresh, 0));
    }

    /** Newest tick first; pools on the same tick by name, so the order is stable. */
    static int compareRows(Object[] a, Object[] b) {
        int c = Integer.compare((Integer) b[1], (Integer) a[1]);
        return c != 0 ? c : ((String) a[0]).compareTo((String) b[0]);
    }

    /**
     * Ends the subscriptions of these pools: one accountUnsubscribe per subscription the socket
     * holds, and the pool leaves the subscription tables. With forget the pools also leave the
     * seen and live tables (they left the screen); without it (over the cap) they stay seen.
     */
    static void deliver(boolean forget, HashMap subs, List pools, HashMap byId, HashMap seen, Map live) {
        for (Object p : pools) {
            Object id = subs.remove(p);
            if (id != null) {
                byId.remove(id);
                if (open && ws != null) ChainLive$1.send(ws, "{\"jsonrpc\":\"2.0\",\"id\":" + (++nextId)
                        + ",\"method\":\"accountUnsubscribe\",\"params\":[" + id + "]}");
            }
            if (forget) { seen.remove(p); live.remove(p); ref.remove(p); asked.remove(p); }
        }
    }

    /** One frame from the node: a subscribe answer, or a curve that changed. */
    static void message(String text) {
        try {
            JSONObject o = new JSONObject(text);
            if ("accountNotification".equals(o.optString("method"))) {
                JSONObject p = o.getJSONObject("params");
                String pool = byId.get(p.getLong("subscription"));
                if (pool == null) return;
                ArrayList<Map<String, Object>> rows = new ArrayList<>();
                rows.add(row(pool, p.getJSONObject("result").optJSONObject("value")));
                onItemsUpdated(rows);
                return;
            }
            if (!o.has("id")) return;
            String pool = pending.remove(o.getLong("id"));
            if (pool == null) return;
            Object r = o.opt("result");
            if (!(r instanceof Number)) return; // refused: the pool is asked again on the next sync
            long id = ((Number) r).longValue();
            // The pool left the screen while the answer was on its way.
            if (!seen.containsKey(pool) || done.contains(pool)) {
                ChainLive$1.send(ws, "{\"jsonrpc\":\"2.0\",\"id\":" + (++nextId)
                        + ",\"method\":\"accountUnsubscribe\",\"params\":[" + id + "]}");
                return;
            }
            subs.put(pool, id);
            byId.put(id, pool);
        } catch (Exception ignored) {}
    }

    // -------------------------------- values --------------------------------

    /** The first reads of newly subscribed curves, in the order they were asked. */
    static void onFetched(ArrayList pools, String body, Exception err) {
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        JSONArray values = null;
        try { values = new JSONObject(body).getJSONObject("result").getJSONArray("value"); } catch (Exception ignored) {}
        for (int i = 0; i < pools.size(); i++)
            rows.add(row((String) pools.get(i), values == null ? null : values.optJSONObject(i)));
        onItemsReady(rows);
    }

    /** First values: the wait is over for these pools, whether or not a value came. */
    static void onItemsReady(ArrayList rows) {
        for (Object r : rows) asked.remove(((Map) r).get("pool"));
        storeAll(rows, live);
    }

    /** Changed curves from the socket. */
    static void onItemsUpdated(ArrayList rows) {
        storeAll(rows, live);
    }

    /** Keeps each readable row; a completed curve is dropped for good. */
    static void storeAll(ArrayList rows, HashMap<String, double[]> live) {
        long now = System.currentTimeMillis();
        for (Object o : rows) {
            Map r = (Map) o;
            String pool = (String) r.get("pool");
            if (Boolean.TRUE.equals(r.get("done"))) { done.add(pool); live.remove(pool); continue; }
            double sol = (Double) r.get("sol");
            if (!Double.isNaN(sol)) live.put(pool, new double[]{sol, (Double) r.get("supply"), now});
        }
    }

    /**
     * Reads one bonding-curve account: after the 8-byte discriminator come the virtual token
     * reserves, the virtual SOL reserves, the real token and SOL reserves and the token supply
     * (u64 each, little-endian), then the complete flag. Tokens have 6 decimals, SOL 9, so the
     * price is (vSol / 1e9) / (vToken / 1e6) SOL per token. An unreadable account gives NaN.
     */
    private static Map<String, Object> row(String pool, JSONObject value) {
        HashMap<String, Object> r = new HashMap<>();
        r.put("pool", pool);
        r.put("sol", Double.NaN);
        r.put("supply", Double.NaN);
        try {
            List<String> data = new ArrayList<>();
            readList(value.getJSONArray("data"), data);
            byte[] b = Base64.decode(data.get(0), Base64.DEFAULT);
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            double vTok = u64(bb, 8), vSol = u64(bb, 16), supply = u64(bb, 40);
            if (b.length > 48 && b[48] != 0) { r.put("done", true); return r; }
            if (vTok > 0) {
                r.put("sol", (vSol / 1e9) / (vTok / 1e6));
                r.put("supply", supply / 1e6);
            }
        } catch (Exception ignored) {}
        return r;
    }

    private static double u64(ByteBuffer bb, int at) {
        return Double.parseDouble(Long.toUnsignedString(bb.getLong(at)));
    }

    /** The strings of a JSON array, in order. */
    static void readList(JSONArray a, List<String> out) {
        for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
    }

    /**
     * Writes the chain price into the coin: dollars at Live.solPx, the market cap from the curve's
     * supply, and the 24h change moved by how far the price went since the feed's figure. False
     * when there is no usable live value for it.
     */
    static boolean apply(Coin c) {
        if (c == null || c.pool == null) return false;
        // A coin fresh from a feed gives the base the live change is measured from.
        if (!c.live && !Double.isNaN(c.price) && c.price > 0) ref.put(c.pool, new double[]{c.price, c.change});
        double[] v = live.get(c.pool);
        if (v == null || Double.isNaN(Live.solPx)) return false;
        if (!(open && subs.containsKey(c.pool)) && System.currentTimeMillis() - v[2] > FRESH_MS) return false;
        double usd = v[0] * Live.solPx;
        c.price = usd;
        if (!Double.isNaN(v[1])) c.mcap = usd * v[1];
        double[] base = ref.get(c.pool);
        if (base != null && base[0] > 0 && !Double.isNaN(base[1]))
            c.change = ((1 + base[1] / 100.0) * usd / base[0] - 1) * 100.0;
        c.live = true;
        return true;
    }

    /** True while this coin's first chain value is on its way, for at most SETTLE_MS. */
    static boolean settling(Coin c) {
        if (c == null || c.pool == null) return false;
        Long at = asked.get(c.pool);
        return at != null && System.currentTimeMillis() - at < SETTLE_MS;
    }
}
