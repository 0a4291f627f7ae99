/*
 * Runs the periodic alert pass and keeps every alert setting, target and "already told" mark in
 * one private preferences file. A pass starts in run(), which collects pool ids tagged hold, saved
 * or watch, adds the wallet's pools through realPools, and prices them in batches. It then walks
 * each coin through the move, stop, target, order and rug checks, and chains copied, messages,
 * account, jumps, crowd, whales, devs and awayResults, each passing a Runnable to the next. The
 * static running flag and the watchdog in run allow one pass at a time and make the job's
 * completion callback fire exactly once. Every notification goes out through coinCard, post or
 * postPlain, and each of them returns early when notifications are disabled.
 */
package app.raldaria.preview;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Background checks on what the person holds, saved or watches: price
// moves, price and market cap alerts, rug risk, copied traders,
// messages, account news, big jumps, crowds, whales and creators.
//
// Runs about every fifteen minutes from JobScheduler; the job is
// persisted, so it comes back after the phone restarts.
final class Alerts {

    /**
     * Each kind string is used three ways: as the suffix of its on_ switch key, as the
     * notification channel id made in channels(), and as the card kind that label() turns into a
     * header.
     */
    static final String MOVES = "moves";
    static final String COPY = "copy";
    static final String RUG = "rug";
    static final String DM = "dm";
    static final String RECAP = "recap";
    static final String ACCOUNT = "account";
    static final String JUMPS = "jumps";
    static final String CROWD = "crowd";
    static final String WHALES = "whales";
    static final String DEVS = "devs";

    // job id, also the request code of the notification permission ask
    static final int JOB = 4108;
    // at most this many move and rug alerts in one pass
    static final int MAX_A_RUN = 4;

    /**
     * No instances are ever made; all state lives in the preferences file or in the static fields
     * below.
     */
    private Alerts() {
    }

    // sells by copied traders have their own switch, on top of the
    // copy one
    static final String COPY_SELLS = "copysells";

    /**
     * One file holds all of these: switches (on_*), quiet hours, the notification id counter,
     * targets, move bases (b:), rug marks (r:), daily marks (jump:, crowd:), message marks (dm:),
     * whale cursors, the wallet address, real_pools and the various *_seen markers.
     */
    private static final String PREFS = "alerts";
    /**
     * Six hours is 6 * 60 * 60 * 1000 = 21,600,000 ms. A move base older than this is replaced
     * instead of compared, so a move alert always measures a change over at most six hours.
     */
    static final long BASE_MAX_AGE = 6 * 60 * 60 * 1000L;

    /**
     * Stored as on_<kind>. Until the person touches a switch, every kind is on except jumps and
     * crowd. The two literals equal the JUMPS and CROWD constants.
     */
    public static boolean on(Context c, String key) {
        // jumps and crowd default off
        return prefs(c).getBoolean("on_" + key, !"jumps".equals(key)
                && !"crowd".equals(key));
    }

    /**
     * Threshold in whole percent for move(). With the default of 20, a coin whose base is 1.00
     * alerts at 1.20 or above, or at 0.80 or below.
     */
    public static int movePct(Context c) {
        return prefs(c).getInt("move_pct", 20);
    }

    /**
     * Quiet hours are on by default, which mutes most checks between quietFrom and quietTo.
     */
    public static boolean quietAtNight(Context c) {
        return prefs(c).getBoolean("quiet", true);
    }

    /**
     * The start hour is inclusive, and the default is 1.
     */
    public static int quietFrom(Context c) {
        return prefs(c).getInt("qfrom", 1);
    }

    /**
     * The end hour is exclusive, and the default is 9. With the defaults, hours 1 through 8 are
     * quiet.
     */
    public static int quietTo(Context c) {
        return prefs(c).getInt("qto", 9);
    }

    // inside the quiet hours now?
    public static boolean nightNow(Context c) {
        // HOUR_OF_DAY is the device's local hour, from 0 to 23.
        int hr = java.util.Calendar.getInstance()
                .get(java.util.Calendar.HOUR_OF_DAY);
        int from = quietFrom(c), to = quietTo(c);
        // With from 1 and to 9, hours 1 to 8 are quiet, and hour 9 is already allowed. When from
        // equals to, this branch is false for every hour, so nothing is quiet.
        if (from <= to) return hr >= from && hr < to;
        // Example with from 22 and to 6: hour 23 passes the first test, hour 3 passes the second,
        // and hour 12 fails both.
        return hr >= from || hr < to;   // window wraps midnight
    }

    /**
     * Supplies both notification ids and PendingIntent request codes. The stored counter starts at
     * 100, so the first id is 101. Ids cycle through 101..900, and after 900 the next id is 101
     * again, so a notification still showing with that id would be replaced.
     */
    private static synchronized int nextId(Context c) {
        int n = prefs(c).getInt("next_id", 100) + 1;
        if (n > 900) n = 101; // wrap back to 101
        prefs(c).edit().putInt("next_id", n).apply();
        return n;
    }

    /**
     * Same counter, exposed for callers outside this class.
     */
    public static int nextIdPublic(Context c) {
        return nextId(c);
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app. Every read and write in this class
     * goes through this one name.
     */
    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void log(String m) {
        android.util.Log.i("RaldariaAlerts", m);
    }

    /**
     * Every poster checks this first. When the person has turned notifications off, alerts are
     * dropped without a word, but any marks written before the post are kept. This includes move
     * bases, daily keys and seen ids.
     */
    public static boolean allowed(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        return nm != null && nm.areNotificationsEnabled();
    }

    // Sets an alert on a market cap. Price and cap move together, so
    // the price target is worked out from the cap per price now.
    // Returns the message to show, or null when the alert was saved.
    public static String addMcTarget(Context c, Coin coin, double capUsd) {
        if (coin == null || coin.pool == null)
            return "This coin can't be watched.";
        // Both numbers must be positive because the price target is worked out from their ratio
        // below. A zero price would make that ratio infinite.
        if (Double.isNaN(coin.price) || coin.price <= 0
                || Double.isNaN(coin.mcap) || coin.mcap <= 0)
            return "This coin has no market cap right now.";
        // The negated test also rejects NaN, which parseCap returns for input it cannot read.
        if (!(capUsd > 0)) return "Type a market cap, like 1.5M or 250K.";
        // within half a percent of where it already is: allowing it
        // would fire the instant it is saved, which is not an alert
        if (Math.abs(capUsd / coin.mcap - 1) < 0.005)
            return "That's where it is now.";
        // Every readable stored target counts toward the limit of 100, whether price or cap and on
        // any coin.
        org.json.JSONArray arr = targets(c);
        int active = 0;
        // Example of the duplicate test: an existing 1,000,000 alert blocks a new one at
        // 1,004,000, since 1,004,000 / 1,000,000 - 1 = 0.004 is under 0.005. A new one at
        // 1,010,000 is allowed.
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            active++;
            // one alert per coin per amount
            if (coin.pool.equals(o.optString("pool"))
                    && o.has("mc")
                    && Math.abs(o.optDouble("mc") / capUsd - 1) < 0.005)
                return "You already have an alert at "
                        + Ui.usd(capUsd) + ".";
        }
        // at most 100 alerts waiting
        if (active >= 100)
            return "You have 100 alerts waiting. Delete one first.";
        // Example: a cap of 2,000,000 at a price of 0.002 gives 1,000,000,000 per unit of price,
        // so a 3,000,000 cap turns into a price target of 0.003. That target is stored as well, so
        // the price path in checkTargets still works when the coin later has no cap.
        double mcPerPrice = coin.mcap / coin.price;
        try {
            // above records which side the level was on when the alert was saved, and checkTargets
            // fires on reaching it from that side. The mc and mcSet fields are what mark this
            // entry as a cap alert.
            arr.put(new org.json.JSONObject()
                    .put("pool", coin.pool)
                    .put("mint", coin.mint == null ? "" : coin.mint)
                    .put("symbol", coin.symbol == null ? "?" : coin.symbol)
                    .put("target", capUsd / mcPerPrice)
                    .put("above", capUsd > coin.mcap)
                    .put("set", coin.price)
                    .put("mc", capUsd)
                    .put("mcSet", coin.mcap)
                    .put("at", System.currentTimeMillis()));
            saveTargets(c, arr);
            // Null means the alert was saved; any string is a message for the person.
            return null;
        } catch (Exception e) {
            // put throws on a non-finite number, so such a failure ends here with nothing saved.
            return "Couldn't save that.";
        }
    }

    // Sets an alert on a price.
    public static void addTarget(Context c, Coin coin, double price) {
        // Unlike addMcTarget, this has no limit of 100 and no duplicate check, and any failure is
        // silently dropped.
        if (coin == null || coin.pool == null
                || Double.isNaN(coin.price) || !(price > 0)) return;
        try {
            org.json.JSONArray arr = targets(c);
            // above is false when the target equals the current price, so the check becomes "at or
            // below" and is already true on the next read.
            arr.put(new org.json.JSONObject()
                    .put("pool", coin.pool)
                    .put("symbol", coin.symbol == null ? "?" : coin.symbol)
                    .put("target", price)
                    .put("above", price > coin.price)
                    .put("set", coin.price)
                    .put("at", System.currentTimeMillis()));
            saveTargets(c, arr);
        } catch (Exception ignored) {
        }
    }

    // watched pools whose price crossed a level a person set. The
    // check is touching, not moving past: a coin set at its own
    // price fires the next time it is read. Fired ones are removed
    // so each alert comes once.
    public static void checkTargets(Context c, Coin coin) {
        // No target is removed during quiet hours, so one reached overnight fires on the first
        // pass afterwards, but only if the level still holds then.
        if (coin == null || coin.pool == null
                || Double.isNaN(coin.price)) return;
        // skipped while a chain coin is still settling
        if (ChainLive.settling(coin)) return;
        // nothing during quiet hours
        if (quietAtNight(c) && nightNow(c)) return;
        // Three outcomes per entry: alerts on other pools are copied to kept unchanged, alerts on
        // this pool not yet reached are kept, and reached ones are dropped by leaving them out.
        org.json.JSONArray arr = targets(c);
        org.json.JSONArray kept = new org.json.JSONArray();
        // The list is saved only when something fired. That also means unreadable entries, which
        // are never copied to kept, are only cleaned out on a save.
        boolean fired = false;
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            if (!coin.pool.equals(o.optString("pool"))) {
                kept.put(o);
                continue;
            }
            // a cap alert is checked against the market cap while
            // the coin has one
            if (o.has("mc") && !Double.isNaN(coin.mcap)
                    && coin.mcap > 0) {
                // While the coin has a readable cap, a cap alert is judged only by it. When the
                // coin has no cap, the same entry falls through to its derived price target below.
                double mc = o.optDouble("mc");
                // Example: an alert set above 3,000,000 is reached at a cap of 3,050,000 but not
                // at 2,990,000.
                boolean reachedCap = o.optBoolean("above")
                        ? coin.mcap >= mc : coin.mcap <= mc;
                if (!reachedCap) { kept.put(o); continue; }
                String symbol = o.optString("symbol");
                double mcSet = o.optDouble("mcSet");
                // Example: set at 2,000,000 and now at 3,000,000 gives (1.5 - 1) * 100 = 50, which
                // shows as the card's pill. NaN leaves the pill off.
                double since = mcSet > 0
                        ? (coin.mcap / mcSet - 1) * 100 : Double.NaN;
                String title = symbol
                        + (o.optBoolean("above")
                                ? " is up to " : " is down to ")
                        + Ui.usd(coin.mcap) + " market cap";
                String body = "Your alert at " + Ui.usd(mc) + " went off"
                        + (mcSet > 0 ? ". You set it at "
                        + Ui.usd(mcSet) : "") + ".";
                coinCard(c, MOVES, coin, title, body, since, null,
                        title, body);
                // continue skips kept.put, which is how the alert is removed once the list is
                // saved.
                fired = true;
                continue;
            }
            // optDouble gives NaN for a missing target, and every comparison with NaN is false.
            // Such an entry is therefore never reached and stays stored.
            double target = o.optDouble("target");
            boolean above = o.optBoolean("above");
            boolean reached = above ? coin.price >= target
                    : coin.price <= target;
            if (!reached) { kept.put(o); continue; }
            String symbol = o.optString("symbol");
            // set is the coin's price when the alert was saved. When it is missing or zero, the
            // pill is left off because since becomes NaN.
            double set = o.optDouble("set");
            // the move is counted from when the alert was set
            double since = set > 0
                    ? (coin.price / set - 1) * 100 : Double.NaN;
            String title = symbol + (above
                    ? " is up to " : " is down to ")
                    + Ui.price(coin.price);
            // body is the short line shown on the card, and text is the longer version passed as
            // plainBody.
            String body = "Your alert at " + Ui.price(target)
                    + " went off";
            String text = "Your alert at " + Ui.price(target)
                    + " went off. You set it when " + symbol + " was "
                    + Ui.price(set) + ".";
            coinCard(c, MOVES, coin, title, body, since, null,
                    title, text);
            fired = true;
        }
        // Writes the surviving list back only when at least one alert fired on this coin.
        if (fired) saveTargets(c, kept);
    }

    /**
     * Targets are stored as one JSON array string under "targets". Storage that cannot be parsed
     * reads as an empty list, and the next save replaces it.
     */
    public static org.json.JSONArray targets(Context c) {
        try {
            return new org.json.JSONArray(prefs(c).getString(
                    "targets", "[]"));
        } catch (Exception e) {
            return new org.json.JSONArray();
        }
    }

    /**
     * apply writes to disk later, but the in-memory preferences change at once, so a targets()
     * call right after sees the new list.
     */
    public static void saveTargets(Context c, org.json.JSONArray a) {
        prefs(c).edit().putString("targets", a.toString()).apply();
    }

    // Whether any alert is set on this coin.
    public static boolean hasTarget(Context c, String pool) {
        // A stored entry without a pool reads as an empty string and never matches a real pool.
        if (pool == null) return false;
        org.json.JSONArray arr = targets(c);
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o != null && pool.equals(o.optString("pool")))
                return true;
        }
        return false;
    }

    // The alerts set on one coin, with their position in the list so
    // one can be deleted.
    public static java.util.List<Object[]> targetsFor(Context c,
                                                      String pool) {
        // Each row is {Integer index, JSONObject}. The index is the position in the whole stored
        // list, as removeTarget expects, not a position among this coin's rows.
        java.util.List<Object[]> out = new java.util.ArrayList<>();
        org.json.JSONArray arr = targets(c);
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o != null && pool != null && pool.equals(
                    o.optString("pool")))
                out.add(new Object[]{i, o});
        }
        return out;
    }

    // Removes the alert at this position in the list.
    public static void removeTarget(Context c, int idx) {
        // Rebuilds the list without position idx. An index out of range leaves the entries as they
        // were but still rewrites them. Indices from targetsFor hold only while the list is
        // unchanged, because any save in between can shift them.
        org.json.JSONArray arr = targets(c);
        org.json.JSONArray kept = new org.json.JSONArray();
        for (int i = 0; i < arr.length(); i++)
            if (i != idx) kept.put(arr.opt(i));
        saveTargets(c, kept);
    }

    /**
     * Distinct pools that have alerts, in first-seen order. run() watches these even when the coin
     * is neither held nor saved.
     */
    public static List<String> targetPools(Context c) {
        List<String> out = new ArrayList<>();
        JSONArray arr = targets(c);
        for (int i = 0; i < arr.length(); i++) {
            String pool = arr.optJSONObject(i).optString("pool");
            if (!out.contains(pool)) out.add(pool);
        }
        return out;
    }

    // Drops every stop rule set on this mint.
    public static void clearRuleFor(Context c, String mint) {
        // A null or empty mint does nothing, so rules without a mint are never matched here.
        if (mint == null || mint.isEmpty()) return;
        // Every stop rule is checked, because the same mint can have rules on more than one pool.
        for (String pool : Exits.pools(c)) {
            Exits.Rule rule = Exits.get(c, pool);
            if (rule != null && mint.equals(rule.mint))
                Exits.clear(c, pool);
        }
    }

    // The pools of the coins in the remembered wallet, or null when
    // the wallet could not be read.
    private static void realPools(Context c, Pools cb) {
        // With no valid remembered address the callback gets an empty list, not null.
        // startWatching then treats it as a wallet read with nothing in it and overwrites
        // real_pools with an empty list.
        String addr = prefs(c).getString("addr", null);
        if (addr == null || !Tx.validAddress(addr)) {
            cb.got(new ArrayList<String>());
            return;
        }
        // When Chain.holdings answers null, null is passed on, which tells startWatching to reuse
        // the pools seen last time.
        Chain.holdings(addr, new Forwarder(0, cb));
    }

    /** Forwarder 0: the wallet's holdings; their top pools go to cb, null when unread. */
    static void onHoldings(Pools cb, JSONObject held) {
        if (held == null) {
            cb.got(null);
            return;
        }
        List<String> mints = new ArrayList<>();
        // held is keyed by mint, with one object of amounts per token.
        Iterator<String> keys = held.keys();
        while (keys.hasNext()) {
            String mint = keys.next();
            // SOL and USDC are not coins to watch
            if ("SOL".equals(mint)
                    || "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v".equals(mint))
                continue;
            JSONObject row = held.optJSONObject(mint);
            // Only a positive uiAmount counts, so zero balances left in the wallet are not
            // watched.
            if (row != null && row.optDouble("uiAmount", 0.0) > 0.0)
                mints.add(mint);
        }
        // A wallet holding only the skipped tokens, or nothing, answers with an empty list and
        // makes no request.
        if (mints.isEmpty()) {
            cb.got(new ArrayList<>());
            return;
        }
        StringBuilder ids = new StringBuilder();
        // At most the first 20 mints go in the request; any further tokens are not looked up
        // this pass.
        for (int i = 0; i < mints.size() && i < 20; i++) {
            if (i > 0) ids.append(',');
            ids.append(mints.get(i));
        }
        // The error argument is not checked. onTopPools treats a null or unreadable body as a
        // failed read.
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/tokens/multi/"
                + ids + "?include=top_pools", null, new DoneDispatch(2, cb));
    }

    // the top pool of each token, as a pool id (DoneDispatch 2)
    static void onTopPools(Pools cb, String body, Exception err) {
        // Takes the first entry of each token's top_pools relation and strips the solana_ prefix,
        // giving the bare pool id that the pool endpoints use.
        List<String> pools = new ArrayList<>();
        try {
            JSONArray data = new JSONObject(body).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject rel = data.getJSONObject(i)
                        .optJSONObject("relationships");
                // A token without relationships is skipped. A relationships object without
                // top_pools throws, which ends the loop.
                JSONArray top = rel == null ? null
                        : rel.getJSONObject("top_pools").optJSONArray("data");
                if (top != null && top.length() > 0)
                    pools.add(top.getJSONObject(0).optString("id")
                            .replace("solana_", ""));
            }
        } catch (Exception e) {
            // A parse failure after some tokens were read keeps those pools. A failure before any
            // were read answers null, so the pools seen last time are used.
            if (pools.isEmpty()) {
                cb.got(null);
                return;
            }
        }
        cb.got(pools);
    }

    /**
     * Reads back the comma-joined list from rememberReal. An empty stored string gives an empty
     * list because blank pieces are skipped.
     */
    public static List<String> realPoolsSeen(Context c) {
        List<String> out = new ArrayList<>();
        for (String pool : prefs(c).getString("real_pools", "").split(","))
            if (!pool.isEmpty()) out.add(pool);
        return out;
    }

    /**
     * Overwrites the whole list each time, so it always reflects the last successful wallet read.
     */
    public static void rememberReal(Context c, List<String> pools) {
        prefs(c).edit().putString("real_pools", TextUtils.join(",", pools)).apply();
    }

    /**
     * Writes only on a real change, including a change to or from null.
     */
    public static void rememberWallet(Context c, String addr) {
        String old = prefs(c).getString("addr", null);
        if (addr == null ? old != null : !addr.equals(old))
            prefs(c).edit().putString("addr", addr).apply();
    }

    public interface Pools {
        void got(java.util.List<String> pools);
    }

    /**
     * Entry point for the job. done must run exactly once, and every path below calls it either
     * directly or through finish.
     */
    public static void run(Context ctx, Runnable done) {
        // one pass at a time; one older than two minutes is taken as
        // stuck
        long now = System.currentTimeMillis();
        if (running && now - runningSince < 120000) {
            // Skipping still releases the caller at once, so the job does not wait on a pass that
            // is already under way.
            log("skip: already looking");
            done.run();
            return;
        }
        running = true;
        runningSince = now;
        // a watchdog ends the pass after 100 seconds if it has not
        // ended by itself; the flag makes sure done runs only once
        final boolean[] finished = {false};
        // Shared by the normal end of the chain and the watchdog. Whichever comes first clears
        // running and calls done, and the second call returns without doing anything.
        ActionRunner2 finish = new ActionRunner2(finished, 2, done);
        // The watchdog is posted to the main looper and never removed. After a normal finish it
        // still fires after 100,000 ms and simply returns because finished is set.
        Net.MAIN.postDelayed(finish, 100000);
        try {
            // Book.shared gives the positions and saved coins that the kinds below are built from.
            Book book = Book.shared(ctx);
            // what is held, what is saved, and what has a stop on it
            // right now
            java.util.LinkedHashMap<String, String> kinds = new java.util.LinkedHashMap<>();
            // LinkedHashMap keeps insertion order, and the first kind put for a pool wins. The
            // order of these loops therefore sets the priority: hold, then saved, then watch.
            for (String pool : book.pos.keySet()) kinds.put(pool, "hold");
            for (String pool : book.saved.keySet())
                if (!kinds.containsKey(pool)) kinds.put(pool, "saved");
            for (String pool : Exits.pools(ctx))
                if (!kinds.containsKey(pool)) kinds.put(pool, "watch");
            // alert targets are watched even when the coin is not
            // saved
            for (String pool : targetPools(ctx))
                if (!kinds.containsKey(pool)) kinds.put(pool, "watch");
            for (String pool : CoinWidget.pools(ctx))
                if (!kinds.containsKey(pool)) kinds.put(pool, "watch");
            // coins with open orders are watched too
            for (String pool : Orders.pools(ctx))
                if (!kinds.containsKey(pool)) kinds.put(pool, "watch");
            // The wallet lookup answers on a callback, and the pass continues in startWatching
            // from there.
            realPools(ctx, new MultiCallback(ctx, kinds, book, finish));
        } catch (Exception e) {
            // A failure while gathering pools ends the pass through finish, so done still runs.
            log("failed: " + e);
            finish.run();
        }
    }

    /**
     * Continues run() once the wallet pools are known; realNow is null when the wallet could not
     * be read.
     */
    static void startWatching(Context ctx,
                                      LinkedHashMap<String, String> kinds,
                                      Book book, Runnable finish,
                                      java.util.List<String> realNow) {
        // the wallet's coins count as held; when the wallet could not
        // be read, the ones seen last time stand in
        java.util.List<String> seen = realNow != null ? realNow : realPoolsSeen(ctx);
        // put overwrites the kind, so a wallet coin that was saved or watched becomes hold. That
        // gives it move, rug and whale checks.
        for (String pool : seen) kinds.put(pool, "hold");
        log("watching " + kinds.size() + " coins");
        // A failed read keeps the previous stored list rather than replacing it with nothing.
        if (realNow != null) rememberReal(ctx, realNow);
        // Only the first 120 of these pools are priced; see priced.
        java.util.List<String> pools = new ArrayList<>(kinds.keySet());
        prices(pools, new MultiCallback(kinds, book, ctx, finish, 0));
    }

    /** MultiCallback 0: the pass over the priced coins, then the chain of the other checks. */
    static void processPriced(Map<String, String> kinds, Book book, Context ctx, Runnable finish,
                              java.util.List<Coin> coins) {
        // held coins go on to the whale check
        java.util.List<Coin> held = new java.util.ArrayList<>();
        // held keeps the order in which the coins were priced, and whales() takes a rotating
        // slice of it.
        for (Coin c : coins)
            if ("hold".equals(kinds.get(c.pool))) held.add(c);
        log("priced " + coins.size());
        try {
            // One counter shared by move and rug for this pass, so together they send at most
            // MAX_A_RUN alerts.
            int[] sent = {0};
            for (Coin c : coins) {
                // keep the book's prices fresh between app opens
                Book.Pos p = book.pos.get(c.pool);
                // Updates the in-memory position, so the widgets and recap below read current
                // prices. A coin without a price leaves the old one in place.
                if (p != null && !Double.isNaN(c.price))
                    p.price = c.price;
                // move alerts only for held and saved coins
                if (!"watch".equals(kinds.get(c.pool)))
                    move(ctx, c, kinds.get(c.pool), sent);
                // Stop rules, price targets and open orders are checked for every priced coin,
                // whatever its kind.
                Exits.check(ctx, c, null);
                checkTargets(ctx, c);
                Orders.check(ctx, c, null);
                if ("hold".equals(kinds.get(c.pool)))
                    rug(ctx, c, sent);
            }
            // the widgets and the day's numbers ride this job
            Widget.fromBackground(ctx, book);
            CoinWidget.prices(ctx, coins);
            AppFeel.holdingNote(ctx, book);
            Challenge.report(ctx, book);
            // recap runs on every pass but sends only during hour 23, once a day.
            recap(ctx, book);
        } catch (Exception e) {
            // A failure in the loop is logged, and the chain of remaining checks below still
            // runs.
            log("failed: " + e);
        }
        // then the rest, one after another: copied traders,
        // messages, account, jumps, crowds, whales on up to six
        // held coins, creators, and stops the server ran
        copied(ctx, new TaskRunnable(ctx, held, finish, 0));
    }

    /** The chain's steps, each running its check with the next step to follow (TaskRunnable 0,
     * AlertRunnable, AlertRunner). */
    static void runMessages(Context c, ArrayList held, Runnable finish) {
        messages(c, new AlertRunnable(c, held, 0, finish));
    }

    static void runAccount(Context c, List held, Runnable finish) {
        account(c, new AlertRunnable(c, held, 2, finish));
    }

    static void runJumps(Context c, List held, Runnable finish) {
        jumps(c, new AlertRunnable(c, held, 1, finish));
    }

    static void runCrowd(Context c, List held, Runnable finish) {
        crowd(c, new AlertRunnable(c, held, 3, finish));
    }

    static void runWhales(Context c, List held, Runnable finish) {
        whales(c, held, 6, new AlertRunner(c, finish, 0));
    }

    static void runDevs(Context c, Runnable finish) {
        devs(c, new AlertRunner(c, finish, 2));
    }

    static void checkAway(Context c, Runnable finish) {
        awayResults(c, finish);
    }

    /** ActionRunner2 2: the end of a pass, from the chain or the watchdog, whichever comes
     * first; done runs once. */
    static void finishOnce(boolean[] finished, Runnable done) {
        if (finished[0]) return;
        finished[0] = true;
        running = false;
        log("done");
        done.run();
    }

    // one pass at a time, see run()
    private static boolean running;
    /**
     * Start time of the current pass, which run compares against 120,000 ms.
     */
    private static long runningSince;

    /**
     * Only adapts the Coins callback to Priced; both take the same list.
     */
    private static void prices(java.util.List<String> pools, Coins cb) {
        priced(pools, cb::got);
    }

    public interface Coins {
        void got(java.util.List<Coin> coins);
    }

    public interface Priced {
        void got(java.util.List<Coin> coins);
    }

    // Prices pools 30 at a time, up to 120, from GeckoTerminal and,
    // when that has nothing, from DexScreener.
    public static void priced(List<String> pools, Priced cb) {
        // An empty list answers at once without any request.
        if (pools.isEmpty()) {
            cb.got(new ArrayList<>());
            return;
        }
        // More than 30 pools: the first 30 are priced, then pools 30 to 119 through a recursive
        // call that splits again. Example: 75 pools go as 30, then 45, which splits into 30 and
        // 15, and the results are joined in the same order. Pools past 120 are dropped.
        if (pools.size() > 30) {
            List<String> rest = new ArrayList<>(
                    pools.subList(30, Math.min(pools.size(), 120)));
            // The batches run one after another, since the second starts only inside the first's
            // callback.
            priced(new ArrayList<>(pools.subList(0, 30)), new CallbackForwarder(rest, 0, cb));
            return;
        }
        // Builds the comma-separated ids, which are reused for the fallback request if the first
        // source returns nothing.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pools.size() && i < 30; i++) {
            if (i > 0) b.append(',');
            b.append(pools.get(i));
        }
        String ids = b.toString();
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/pools/multi/"
                + ids + "?include=base_token", null, new DoneDispatch2(0, cb, ids));
    }

    /** CallbackForwarder 0: the first batch is in; the rest is priced, then both go to cb. */
    static void pricedInChunks(ArrayList rest, Priced cb, List first) {
        priced(rest, new CallbackForwarder(first, 1, cb));
    }

    /** CallbackForwarder 1: both batches, joined in order. */
    static void mergePriced(List first, Priced cb, List second) {
        List<Coin> all = new ArrayList<>(first);
        all.addAll(second);
        cb.got(all);
    }

    /**
     * Parse errors count as no coins. ChainLive.apply is run on each parsed coin before the answer
     * is handed on.
     */
    static void onPriceFetched(Priced cb, String ids, String body, Exception err) {
        List<Coin> coins = new ArrayList<>();
        if (body != null) {
            try {
                coins = Coin.parse(body);
            } catch (Exception ignored) {
            }
        }
        for (Coin coin : coins) ChainLive.apply(coin);
        if (!coins.isEmpty()) {
            cb.got(coins);
            return;
        }
        // Asked only when the first source gave no coins at all. Coins from this source are handed
        // on without ChainLive.apply.
        Net.get("https://api.dexscreener.com/latest/dex/pairs/solana/" + ids,
                null, new DoneDispatch(0, cb));
    }

    /** DoneDispatch 0: DexScreener's pairs, when GeckoTerminal had none. */
    static void onDexPairs(Priced cb, String dex, Exception err) {
        List<Coin> found = new ArrayList<>();
        if (dex != null) {
            try {
                found = Coin.parseDex(dex);
            } catch (Exception ignored) {
            }
        }
        // Always answers, with an empty list on failure, so the pass never stalls
        // here.
        cb.got(found);
    }

    // A held or saved coin that moved by movePct or more against its
    // base, read within the last six hours.
    public static void move(Context c, Coin coin, String kind, int[] sent) {
        // The base is stored as "price,time" under b:<pool>.
        if (coin.pool == null || Double.isNaN(coin.price)
                || coin.price <= 0) return;
        SharedPreferences p = prefs(c);
        String key = "b:" + coin.pool;
        String last = p.getString(key, null);
        long now = System.currentTimeMillis();
        double base = 0;
        long since = 0;
        // A stored base that cannot be read leaves base at 0, which is handled like first sight.
        if (last != null) try {
            String[] s = last.split(",");
            base = Double.parseDouble(s[0]);
            since = Long.parseLong(s[1]);
        } catch (Exception ignored) {}
        // This value replaces the base whenever it is written: the price now and the time now.
        String keyBase = coin.price + "," + now;
        // first sight, or a base older than six hours, only records;
        // without a comparison there is nothing to have moved past
        if (base <= 0 || now - since > BASE_MAX_AGE) {
            p.edit().putString(key, keyBase).apply();
            return;
        }
        // Example with movePct 20: a base of 0.50 and a price of 0.62 gives (1.24 - 1) * 100 = 24,
        // which alerts. A price of 0.58 gives 16 and returns with the base untouched, so small
        // steps keep adding up against the same base until six hours pass.
        double pct = (coin.price / base - 1) * 100;
        if (Math.abs(pct) < movePct(c)) return;
        if (!on(c, MOVES)) {
            // remember the new price so turning the switch back on
            // does not arrive as the whole old move at once
            p.edit().putString(key, keyBase).apply();
            return;
        }
        // During quiet hours the base is not replaced. A move that lasts is therefore told after
        // the quiet window, as long as the base is still under six hours old.
        if (quietAtNight(c) && nightNow(c)) return;

        // the base moves only when an alert is due
        p.edit().putString(key, keyBase).apply();
        // The base is replaced before this limit check, so a move over the per-pass limit is not
        // told later.
        if (sent[0]++ >= MAX_A_RUN) return; // per pass
        String symbol = coin.symbol == null || coin.symbol.isEmpty()
                ? "A coin" : coin.symbol;
        // Time since the base, in words; for example, 100 minutes reads "1h 40m".
        String mins = span(now - since);
        String up = pct > 0 ? "up" : "down";
        String title = symbol + (pct > 0
                ? " is up " : " is down ") + Math.round(Math.abs(pct))
                + "%";
        String body = new StringBuilder("Now ")
                .append(Ui.price(coin.price))
                .append(", in the last ").append(mins).append(". ")
                .append("hold".equals(kind)
                        ? "You hold it." : "You saved it.").toString();
        String line = new StringBuilder(Ui.price(coin.price))
                .append(" \u00b7 ").append(up)
                .append(" in the last ").append(mins).toString();
        // The card shows the symbol with the price line, while title and body are the longer plain
        // texts.
        coinCard(c, MOVES, coin, symbol, line, pct, null, title, body);
    }

    // A held coin that turned RUG RISK, told once until it clears.
    public static void rug(Context c, Coin coin, int[] sent) {
        if (coin.pool == null) return;
        Rug.Verdict verdict;
        try {
            // Any exception from the verdict skips this coin for the pass and leaves its mark as
            // it was.
            verdict = Rug.fast(coin);
        } catch (Exception e) {
            return;
        }
        SharedPreferences p = prefs(c);
        String key = "r:" + coin.pool;
        // Any level other than danger clears the mark, so a coin that turns dangerous again later
        // alerts again.
        if (!"danger".equals(verdict.level)) {
            if (p.contains(key)) p.edit().remove(key).apply();
            return;
        }
        // No alert and no mark when already marked, switched off or quiet. A coin that turns
        // dangerous at night is told after the quiet hours if it still is.
        if (p.contains(key) || !on(c, RUG)
                || (quietAtNight(c) && nightNow(c))) return;
        // Marked before the limit check, so a coin past the per-pass limit is marked but never
        // told.
        p.edit().putLong(key, System.currentTimeMillis()).apply();
        if (sent[0]++ >= MAX_A_RUN) return;
        // Uses the first flag's label and reason; with no flags, the text asks the person to open
        // the coin.
        String why = verdict.flags.isEmpty() ? "Open it to see why."
                : verdict.flags.get(0).label + ": " + verdict.flags.get(0).why;
        String symbol = coin.symbol == null ? "A coin you hold" : coin.symbol;
        String line = "Rug risk \u00b7 " + Ui.price(coin.price);
        // The pill shows the coin's one-hour change.
        coinCard(c, RUG, coin, symbol, line, coin.h1, why,
                "RUG RISK on " + (coin.symbol == null
                        ? "a coin you hold" : coin.symbol), why);
    }

    // Big jumps on any trending coin, held or not. Off by default.
    public static void jumps(Context c, Runnable done) {
        if (!on(c, JUMPS) || (quietAtNight(c) && nightNow(c))) {
            done.run();
            return;
        }
        int times = jumpTimes(c);
        String window = jumpWindow(c);
        double minCap = jumpMinCap(c);
        // a rise of this many times, as a percent change
        double need = 100.0 * (times - 1);
        // need turns the multiple into a percent: 10 times gives 100 * 9 = 900, so the chosen
        // window's change must reach 900%. Only the first page of trending pools is read.
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/"
                + "trending_pools?page=1&include=base_token", null,
                (body, err) -> jumped(c, window, need, minCap, done, body));
    }

    private static void jumped(Context c, String window, double need,
                               double minCap, Runnable done, String body) {
        try {
            SharedPreferences p = prefs(c);
            // A local calendar date. The jump:<pool> mark holds the day the coin was last told, so
            // each coin alerts at most once per calendar day.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date());
            for (Coin coin : Coin.parse(body)) {
                double change;
                // Any window value other than h24, h6 or m5 falls back to the one-hour change.
                if ("h24".equals(window)) change = coin.change;
                else if ("h6".equals(window)) change = coin.h6;
                else if ("m5".equals(window)) change = coin.m5;
                else change = coin.h1;
                // Skipped when the change or cap is missing, the change is under need, or the cap
                // is under the minimum (default 50,000).
                if (Double.isNaN(change) || change < need
                        || Double.isNaN(coin.mcap) || coin.mcap < minCap)
                    continue;
                // once a day per coin
                String key = "jump:" + coin.pool;
                if (today.equals(p.getString(key, ""))) continue;
                p.edit().putString(key, today).apply();
                String over;
                if ("h24".equals(window)) over = "24 hours";
                else if ("h6".equals(window)) over = "6 hours";
                else if ("m5".equals(window)) over = "5 minutes";
                else over = "hour";
                // Turns the percent back into a multiple: 900% gives 900 / 100 + 1 = 10, shown as
                // 10x, and 1,050% gives 11.5, which rounds to 12x.
                long fold = Math.round(change / 100.0 + 1.0);
                coinCard(c, JUMPS, coin,
                        coin.symbol + " is up " + fold + "x",
                        Ui.price(coin.price) + " \u00b7 in the last " + over,
                        change, null,
                        coin.symbol + " is up " + fold + "x",
                        "In the last " + over + " \u00b7 market cap "
                                + Ui.usd(coin.mcap)
                                + ". Open Raldaria to look before you buy.");
            }
        } catch (Exception ignored) {
        }
        // A bad body or parse error is swallowed, and done runs either way.
        done.run();
    }

    public static int jumpTimes(Context c) {
        // Default 10, meaning a tenfold rise.
        return prefs(c).getInt("jump_times", 10);
    }

    public static String jumpWindow(Context c) {
        // One of h24, h6, m5 or h1; the default is h1.
        return prefs(c).getString("jump_window", "h1");
    }

    public static double jumpMinCap(Context c) {
        // Stored as a float, with a default of 50,000, and compared against the coin's market cap.
        return prefs(c).getFloat("jump_mincap", 50000.0F);
    }

    // A time span in words, like 5 min, 2h or 1h 40m.
    public static String span(long ms) {
        // Anything under one minute still reads "1 min". Example: 6,000,000 ms is 100 minutes,
        // which gives "1h 40m", and 7,200,000 ms is 120 minutes, which gives "2h".
        long mins = Math.max(1, ms / 60000);
        return mins < 60 ? mins + " min"
                : (mins / 60) + "h" + (mins % 60 == 0 ? ""
                : " " + (mins % 60) + "m");
    }

    // Several people you follow trading the same coin within a few
    // minutes of each other.
    public static void crowd(Context c, Runnable done) {
        Supa.init(c);
        // Nothing is asked of the server unless the switch is on and an account is signed in.
        if (!on(c, CROWD) || !Supa.signedIn()) { done.run(); return; }
        if (quietAtNight(c) && nightNow(c)) { done.run(); return; }

        int min = crowdPeople(c);
        // A span in ms, not a point in time: the default of 10 minutes is 600,000 ms.
        long since = crowdMinutes(c) * 60_000L;
        long now = System.currentTimeMillis();
        org.json.JSONObject args = new org.json.JSONObject();
        // The server is asked for one day of trades, and the minute window below narrows that
        // down.
        try { args.put("days", 1); } catch (Exception ignored) {}
        Supa.rpc("followed_coins", args, (raw, err) -> {
            try {
                org.json.JSONArray arr = new org.json.JSONArray(raw);
                // mint to who traded it lately, and its symbol
                java.util.LinkedHashMap<String, java.util.Set<String>> by =
                        new java.util.LinkedHashMap<>();
                java.util.HashMap<String, String> sym = new java.util.HashMap<>();
                for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONObject o = arr.getJSONObject(i);
                    // Rows with no readable time, or older than the window, are skipped.
                    long t = Sync.at(o.optString("last_at"));
                    if (t <= 0 || now - t > since) continue;
                    // Each mint maps to a HashSet of names, so a person is counted once however
                    // many trades they made.
                    String mint = o.optString("mint");
                    by.computeIfAbsent(mint, Alerts::newHashSet)
                            .add(MainActivity.atName(o, "user_id"));
                    sym.put(mint, o.optString("symbol", "a coin"));
                }
                // at most one crowd alert per coin a day
                SharedPreferences q = prefs(c);
                String today = new java.text.SimpleDateFormat(
                        "yyyy-MM-dd", java.util.Locale.US)
                        .format(new java.util.Date());
                for (Map.Entry<String, java.util.Set<String>> e : by.entrySet()) {
                    // By default, at least 3 different people must have traded the coin.
                    if (e.getValue().size() < min) continue;
                    String key = "crowd:" + e.getKey();
                    // The crowd:<mint> mark holds the day the coin was last told.
                    if (today.equals(q.getString(key, ""))) continue;
                    q.edit().putString(key, today).apply();
                    post(c, CROWD,
                            e.getValue().size() + " people you follow traded "
                                    + sym.get(e.getKey()),
                            "All within " + crowdMinutes(c)
                                    + " minutes: "
                                    + String.join(", ", e.getValue())
                                    + ".", null);
                }
            } catch (Exception ignored) {
            }
            // done runs after the callback whatever happened, including a parse failure.
            done.run();
        });
    }

    /** AlertMapper: an empty set of names for a mint seen first. */
    static java.util.Set<String> newHashSet(String mint) {
        return new HashSet<>();
    }

    public static int crowdPeople(Context c) {
        return prefs(c).getInt("crowd_people", 3);
    }

    public static int crowdMinutes(Context c) {
        return prefs(c).getInt("crowd_minutes", 10);
    }

    // Big trades by one wallet on held coins, a few coins a pass in
    // turn.
    public static void whales(Context c, List<Coin> coins, int most, Runnable done) {
        // Nothing is requested when the switch is off, there are no held coins or it is quiet
        // time; done still runs.
        if (!on(c, WHALES) || coins == null || coins.isEmpty()
                || (quietAtNight(c) && nightNow(c))) {
            done.run();
            return;
        }
        SharedPreferences p = prefs(c);
        // whale_turn is a rotating start index, so passes cycle through the held coins. Example
        // with 10 held and most 6: start 0 checks coins 0..5 and saves 6, and the next pass checks
        // 6..9, 0 and 1 and saves 2. The modulo keeps the index valid when the list shrinks.
        int start = Math.max(0, p.getInt("whale_turn", 0)) % coins.size();
        int count = Math.min(most, coins.size());
        List<Coin> turn = new ArrayList<>();
        for (int i = 0; i < count; i++)
            turn.add(coins.get((start + i) % coins.size()));
        p.edit().putInt("whale_turn", (start + count) % coins.size()).apply();
        // Counts requests still out. The last callback to return calls done, so done runs once
        // after all of them.
        int[] left = {turn.size()};
        for (Coin coin : turn) {
            double liquidity = coin.liquidity;
            // A missing or NaN liquidity counts as 0, which makes the automatic floor 1,000.
            if (!(liquidity > 0)) liquidity = 0;
            // Example: with no size set, liquidity of 200,000 gives 2% = 4,000, so only trades of
            // at least 4,000 are asked for.
            int set = whaleMin(c);
            // a trade is a whale at the set size, or else at 2% of the
            // pool and never under $1000
            double floor = set > 0 ? set : Math.max(1000.0, 0.02 * liquidity);
            double poolUsd = liquidity;
            // The floor goes into the query as whole dollars, rounded down.
            Net.get("https://api.geckoterminal.com/api/v2/networks/solana/pools/"
                    + coin.pool + "/trades?trade_volume_in_usd_greater_than="
                    + (long) Math.floor(floor), null, (body, err) -> {
                log("whales " + coin.symbol + ": "
                        + (body == null ? "no answer (" + err + ")" : "read"));
                if (body != null) {
                    try {
                        whaleRows(c, coin, floor, poolUsd,
                                new JSONObject(body).optJSONArray("data"));
                    } catch (Exception e) {
                        log("whales " + coin.symbol + ": " + e);
                    }
                }
                // Counted down on every answer, failed or not, so the chain always continues.
                if (--left[0] == 0) done.run();
            });
        }
    }

    public static int whaleMin(Context c) {
        return prefs(c).getInt("whale_min", 0);
    }

    public static void whaleRows(Context c, Coin coin, double min,
                                 double poolUsd, JSONArray rows) {
        // A null rows array or a coin without a pool changes no marks.
        if (rows == null || coin.pool == null) return;
        SharedPreferences p = prefs(c);
        String sinceKey = "whale_since_" + coin.pool;
        // -1 means the pool was never read. whale_since_<pool> otherwise holds the newest trade
        // time already seen.
        long since = p.getLong(sinceKey, -1L);
        // One comma-joined string of 20-character hash prefixes, shared by all pools and checked
        // with contains.
        String seen = p.getString("whale_seen", "");
        List<JSONObject> fresh = new ArrayList<>();
        long newest = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            JSONObject a = row == null ? null : row.optJSONObject("attributes");
            if (a == null) continue;
            long at = Sync.at(a.optString("block_timestamp"));
            if (at > newest) newest = at;
            double usd = a.optDouble("volume_in_usd", 0.0);
            String hash = a.optString("tx_hash", "");
            // A trade is fresh only when it is after the cursor, at or over min, and has a hash of
            // at least 20 characters not already in whale_seen.
            if (since >= 0 && at > since && !(usd < min)
                    && hash.length() >= 20
                    && !seen.contains(hash.substring(0, 20)))
                fresh.add(a);
        }
        // the first look at a pool only marks where to read from
        if (since < 0) {
            // The cursor starts at the newest trade in this answer, or one minute ago if that is
            // later, so trades already listed are never told.
            p.edit().putLong(sinceKey,
                    Math.max(newest, System.currentTimeMillis() - 60000L)).apply();
            return;
        }
        // The cursor only moves forward.
        if (newest > since) p.edit().putLong(sinceKey, newest).apply();
        if (fresh.isEmpty()) return;
        StringBuilder hashes = new StringBuilder();
        for (JSONObject a : fresh) {
            hashes.append(a.optString("tx_hash").substring(0, 20));
            hashes.append(',');
        }
        // newest first, about 80 hashes kept
        String all = hashes + seen;
        // New prefixes go first and the string is cut at 1,680 characters, which is 80 entries of
        // 20 characters plus a comma (21 * 80). The oldest entries fall off the end.
        p.edit().putString("whale_seen",
                all.length() > 1680 ? all.substring(0, 1680) : all).apply();
        String symbol = coin.symbol != null && !coin.symbol.isEmpty()
                ? coin.symbol : "your coin";
        String title;
        String body;
        if (fresh.size() == 1) {
            JSONObject a = fresh.get(0);
            boolean bought = "buy".equalsIgnoreCase(a.optString("kind"));
            double usd = a.optDouble("volume_in_usd", 0.0);
            String from = a.optString("tx_from_address", "");
            // An address longer than 8 characters is shortened to its first four characters, an
            // ellipsis and its last four.
            String wallet = from.length() > 8
                    ? from.substring(0, 4) + "\u2026" + from.substring(from.length() - 4)
                    : "a wallet";
            // The trade as a share of pool liquidity, rounded and never under 1%. Example: 5,000
            // on a 200,000 pool is 2.5, shown as 3%.
            String share = poolUsd > 0 ? " \u2014 "
                    + Math.max(1L, Math.round(usd / poolUsd * 100.0))
                    + "% of the pool" : "";
            title = "Whale " + (bought ? "bought " : "sold ")
                    + Ui.usd(usd) + " of " + symbol;
            body = "One wallet (" + wallet + ") "
                    + (bought ? "bought " : "sold ")
                    + Ui.usd(usd) + share + ". You hold " + symbol + ".";
        } else {
            // With several trades, the amounts are summed by side; any kind other than buy counts
            // as sold.
            double bought = 0;
            double sold = 0;
            for (JSONObject a : fresh) {
                double usd = a.optDouble("volume_in_usd", 0.0);
                if ("buy".equalsIgnoreCase(a.optString("kind"))) bought += usd;
                else sold += usd;
            }
            title = fresh.size() + " whale trades on " + symbol;
            // Only sides that are not zero are named, joined by a comma when both are.
            body = (bought > 0 ? Ui.usd(bought) + " bought" : "")
                    + (bought > 0 && sold > 0 ? ", " : "")
                    + (sold > 0 ? Ui.usd(sold) + " sold" : "")
                    + " in big swaps just now. You hold " + symbol + ".";
        }
        // The pool is passed so the card is tied to this coin.
        post(c, WHALES, title, body, coin.pool);
    }

    public static void devs(Context c, Runnable done) {
        if (!on(c, DEVS)) {
            done.run();
            return;
        }
        // 10 and null are handed to DevWatch as they are, and done goes with them for DevWatch to
        // call.
        DevWatch.check(c, 10, null, done);
    }

    // New buys and sells by the traders someone copies.
    public static void copied(Context c, Runnable done) {
        Copy.init(c);
        // With no copied traders there is nothing to look up and no request is made.
        if (Copy.leaders.isEmpty()) {
            done.run();
            return;
        }
        // copiedCards runs after Copy.lookAll answers and reads the signals it gathered.
        Copy.lookAll(new AlertRunner(c, done, 1));
    }

    static void copiedCards(Context c, Runnable done) {
        try {
            SharedPreferences p = prefs(c);
            // copy_seen holds the time of the newest signal already handled.
            long seen = p.getLong("copy_seen", 0L);
            // first run only marks the time; older trades are not news
            if (seen == 0) {
                p.edit().putLong("copy_seen", System.currentTimeMillis()).apply();
                done.run();
                return;
            }
            boolean quiet = quietAtNight(c) && nightNow(c);
            List<Copy.Signal> buys = new ArrayList<>();
            long newest = seen;
            // Only signals newer than copy_seen count. newest moves past every one of them, told
            // or not, so signals held back by a switch or by quiet hours are never told later.
            for (Copy.Signal signal : Copy.signals) {
                if (signal.at <= seen) continue;
                newest = Math.max(newest, signal.at);
                if ("buy".equals(signal.kind)) {
                    buys.add(signal);
                } else if ("sell".equals(signal.kind) && on(c, COPY_SELLS)
                        && !quiet && on(c, COPY)) {
                    traderCard(c, signal, false);
                }
            }
            p.edit().putLong("copy_seen", newest).apply();
            if (!quiet && on(c, COPY) && !buys.isEmpty()) {
                // One or two buys get a card each, and three or more get one summary. Example:
                // five buys list the first four symbols under "5 new buys".
                if (buys.size() <= 2) {
                    for (Copy.Signal signal : buys) traderCard(c, signal, true);
                } else {
                    // more than two: one summary with up to four symbols
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < buys.size() && i < 4; i++) {
                        if (i > 0) names.append(", ");
                        names.append(buys.get(i).symbol);
                    }
                    post(c, COPY, buys.size() + " new buys from traders you copy",
                            names + ". Open Raldaria to copy them with one tap.", null);
                }
            }
        } catch (Exception ignored) {
        }
        // Runs after any failure too, so the chain goes on.
        done.run();
    }

    /**
     * A card for one copied trade. up chooses the buy or sell wording and the pill, and a NaN usd
     * leaves the amount out.
     */
    public static void traderCard(Context c, Copy.Signal signal, boolean up) {
        if (!allowed(c)) return;
        AlertCard.Card card = new AlertCard.Card();
        card.kind = COPY;
        card.label = label(COPY);
        card.t1 = "@" + signal.handle + (up ? " bought " : " sold ") + signal.symbol;
        card.t2 = (Double.isNaN(signal.usd) ? "" : Ui.money(signal.usd) + " \u00b7 ")
                + (up ? "Open Raldaria to copy it"
                        : "If you copied it, you may want to sell too");
        card.pill = up ? "BUY" : "SELL";
        card.up = up;
        card.logo = signal.image;
        card.plainTitle = card.t1;
        card.plainBody = (!Double.isNaN(signal.usd) ? Ui.money(signal.usd) + " worth. " : "")
                + (up ? "Open Raldaria to copy it with one tap."
                        : "If you copied it, you may want to sell too.");
        AlertCard.post(c, card);
    }

    // A day of closed trades in money, once a day, at 11 pm.
    public static void recap(Context c, Book b) {
        if (!on(c, RECAP)) return;
        SharedPreferences p = prefs(c);
        java.util.Calendar now = java.util.Calendar.getInstance();
        // The key is the year joined with the day number of the year, and it changes at local
        // midnight.
        String day = now.get(java.util.Calendar.YEAR) + "-"
                + now.get(java.util.Calendar.DAY_OF_YEAR);
        // The first pass of a day stores the book's worth at that moment as the day's start, and
        // dayMove is measured against it.
        if (!day.equals(p.getString("day", "")))
            p.edit().putString("day", day)
                    .putFloat("day_worth", (float) b.worth()).apply();
        // Sends only during hour 23, and only once per day key.
        if (now.get(java.util.Calendar.HOUR_OF_DAY) != 23
                || day.equals(p.getString("recap_sent", ""))) return;

        // Local midnight today with seconds set to zero; milliseconds keep the current value.
        java.util.Calendar at = (java.util.Calendar) now.clone();
        at.set(java.util.Calendar.HOUR_OF_DAY, 0);
        at.set(java.util.Calendar.MINUTE, 0);
        at.set(java.util.Calendar.SECOND, 0);
        long midnight = at.getTimeInMillis();
        double closed = 0, best = Double.NEGATIVE_INFINITY;
        String bestSym = null;
        int traded = 0;
        // The loop stops at the first trade before midnight, which relies on b.trades being newest
        // first.
        for (Book.Trade t : b.trades) {
            if (t.at < midnight) break;
            traded++;
            // A side ending in buy counts toward traded but adds no profit.
            if (t.side.endsWith("buy")) continue;
            closed += t.pnl;
            // Cost basis is the amount minus the profit. Example: sold for 150 with a pnl of 50
            // gives a basis of 100 and 50%.
            double basis = t.usd - t.pnl;
            double pct = basis > 0 ? t.pnl / basis * 100 : 0;
            if (pct > best) { best = pct; bestSym = t.symbol; }
        }
        double dayMove = b.worth()
                - p.getFloat("day_worth", (float) b.worth());
        // marked sent before posting, so there is one recap a day at
        // most; a day with no trades and no move sends none
        p.edit().putString("recap_sent", day).apply();
        // No trades and under one cent of move counts as a quiet day.
        if (traded == 0 && Math.abs(dayMove) < 0.01) return;

        StringBuilder body = new StringBuilder()
                .append(traded).append(traded == 1 ? " trade" : " trades");
        // Closed profit is mentioned only when it is at least one cent either way.
        if (Math.abs(closed) >= 0.01)
            body.append(", ").append(Ui.signedMoney(closed))
                    .append(" closed");
        if (bestSym != null)
            body.append(". Best: ").append(bestSym).append(" ")
                    .append(Ui.pct(best));
        body.append(". Practice worth ")
            .append(Ui.money(b.worth())).append(".");

        // The title shows the signed change in worth since the day's first pass.
        post(c, RECAP, "Today: " + Ui.signedMoney(dayMove),
                body.toString(), null);
    }

    /**
     * Asks for the three newest announcements by id.
     */
    private static final String ANN_URL =
            "https://backend.example"
                    + "/rest/v1/announcements"
                    + "?select=id,title,body&order=id.desc&limit=3";

    // Raldaria news, read after the account notifications.
    static void fetchAnnouncements(SharedPreferences p, Context c,
                                           Runnable then) {
        // Every outcome, including a failure, reaches handleNews, which always calls then.
        Net.request("GET", ANN_URL, null,
                Net.supabase(), new DoneDispatcher(p, c, then, 0));
    }

    static void handleNews(SharedPreferences p, Context c,
                                   Runnable then, String b, Exception err) {
        try {
            org.json.JSONArray list = new org.json.JSONArray(b);
            // -1 means news was never read. The first read only records the newest id, so old news
            // is not told on first use.
            long seen = p.getLong("news_seen", -1);
            long newest = seen;
            // Walks from the end so older announcements are posted first.
            for (int i = list.length() - 1; i >= 0; i--) {
                org.json.JSONObject row = list.getJSONObject(i);
                long id = row.optLong("id");
                if (seen >= 0 && id > seen)
                    post(c, ACCOUNT, "Raldaria: " + row.optString("title"),
                            row.isNull("body") ? "" : row.optString("body"),
                            null);
                newest = Math.max(newest, id);
            }
            // The max with 0 keeps the mark at 0 or above. After a first read with no rows, the
            // next read therefore counts every id above 0 as new.
            p.edit().putLong("news_seen", Math.max(newest, 0)).apply();
        } catch (Exception ignored) {
        }
        then.run();
    }

    // Follows, payments and clan news for the signed-in account, then
    // Raldaria news.
    public static void account(Context c, Runnable done) {
        Supa.init(c);
        if (!on(c, ACCOUNT)
                || (quietAtNight(c) && nightNow(c))) { done.run(); return; }
        SharedPreferences p = prefs(c);
        // then always leads to announcements and then to done, so someone signed out still gets
        // news.
        Runnable then = new TaskRunnable(p, c, done);
        // Only unread rows are read, up to 10; anything past those 10 is not seen this pass.
        if (!Supa.signedIn()) { then.run(); return; }
        // the unread ones, newest first
        Supa.rest("GET", "notifications?select=id,kind,data,"
                        + "actor:actor_id(handle,display_name)"
                        + "&read_at=is.null&order=id.desc&limit=10",
                null, null, new DoneDispatcher(p, c, then, 1));
    }

    static void handleNotifications(SharedPreferences p, Context c,
                                            Runnable then, String b, Exception err) {
        try {
            org.json.JSONArray list = new org.json.JSONArray(b);
            // Same rule as news: -1 only records the newest id without posting anything.
            long seen = p.getLong("note_seen", -1);
            long newest = seen;
            for (int i = list.length() - 1; i >= 0; i--) {
                org.json.JSONObject row = list.getJSONObject(i);
                long id = row.optLong("id");
                // newest moves before the seen check, so rows already told still advance the mark.
                if (id > newest) newest = id;
                if (seen < 0 || id <= seen) continue;
                org.json.JSONObject actor = row.optJSONObject("actor");
                org.json.JSONObject data = row.optJSONObject("data");
                String who = MainActivity.shownName(actor, "id");
                // The fallback display name is replaced with "Someone" for these sentences.
                if ("A trader".equals(who)) who = "Someone";
                // Unknown kinds post nothing, but their ids still advance note_seen.
                switch (row.optString("kind")) {
                    case "follow":
                        post(c, ACCOUNT, who + " followed you",
                                "Open Raldaria to see their profile.", null);
                        break;
                    case "payment":
                        // the amount is read in the unit it was saved in
                        double amt = data != null
                                ? data.optDouble("amount", Double.NaN)
                                : Double.NaN;
                        String v;
                        // A unit of usd is shown as money. Any other or missing unit is shown as
                        // SOL with up to six decimals.
                        if (data != null && "usd".equals(data.optString("unit"))) {
                            v = Double.isNaN(amt) ? "money"
                                    : Ui.money(amt);
                        } else {
                            v = Double.isNaN(amt) ? "money"
                                    : Ui.fmt("#,##0.######").format(amt) + " SOL";
                        }
                        post(c, ACCOUNT, who + " says they sent you " + v,
                                "Open Notifications: Raldaria checks it on the blockchain.",
                                null);
                        break;
                    case "clan_invite":
                        String name = data != null
                                ? data.optString("name", "their clan") : "their clan";
                        post(c, ACCOUNT, who + " invited you to " + name,
                                "Open Notifications to accept or decline.", null);
                        break;
                    case "clan_joined":
                        // This alert has an empty body.
                        post(c, ACCOUNT, who + " joined your clan", "", null);
                        break;
                }
            }
            // Written only when the whole list parsed; after a failure the same rows are looked at
            // again next time.
            p.edit().putLong("note_seen", Math.max(newest, 0)).apply();
        } catch (Exception ignored) {
        }
        then.run();
    }

    /**
     * Three minutes, or 180,000 ms. A fired row without a signature that is younger than this
     * counts as still selling.
     */
    static final long AWAY_AIR_MS = 3 * 60 * 1000L;
    // mint to the time its sale was seen in the air
    static final java.util.Map<String, Long> AWAY_AIR =
            new java.util.HashMap<>();
    // mint and reason to the time a failed sale was last told
    static final java.util.Map<String, Long> AWAY_TOLD_FAIL =
            new java.util.HashMap<>();

    /**
     * The background form with no listener, so every result becomes a notification.
     */
    public static void awayResults(Context c, Runnable then) {
        awayResults(c, null, then);
    }

    // What the server did with the person's stops while they were
    // away: sold, still selling, or could not sell. With a live
    // listener the news goes to it, else to a notification.
    public static void awayResults(Context c, AwayHeard live, Runnable then) {
        Supa.init(c);
        // needs a signed-in account
        if (!Supa.signedIn()) { then.run(); return; }
        SharedPreferences p = prefs(c);
        // A time in ms; rows at or before it have already been handled.
        long seen = p.getLong("away_seen", 0L);
        // First use has nothing to compare against, so whatever is
        // there already is history, not news.
        if (seen == 0) {
            p.edit().putLong("away_seen", System.currentTimeMillis()).apply();
            then.run();
            return;
        }
        // read back from just before the oldest sale still in the air
        long from = seen;
        // Example: seen 10,000 with a sale in the air since 9,000 reads from 8,999, so that row
        // comes back and can be told when it lands.
        for (Long a : AWAY_AIR.values())
            if (a != null && a - 1 < from) from = a - 1;
        Away.firedSince(from, rows -> {
            long now = System.currentTimeMillis();
            // the newest timestamp heard is remembered, not the
            // current time
            long newest = seen;
            for (int i = 0; i < rows.length(); i++) {
                org.json.JSONObject o = rows.optJSONObject(i);
                if (o == null) continue;
                String mint = o.optString("mint", "");
                String sym = o.isNull("symbol") ? "a coin"
                        : o.optString("symbol");
                // A sale has landed when fired_sig is present and not empty.
                boolean fired = !o.isNull("fired_sig")
                        && !o.optString("fired_sig").isEmpty();
                long firedAt = o.isNull("fired_at") ? -1
                        : isoMs(o.optString("fired_at"));
                String firedWhy = o.isNull("fired_why")
                        ? "" : o.optString("fired_why");
                // fired lately with no signature yet: still selling
                if (!fired && firedAt > 0
                        && now - firedAt < AWAY_AIR_MS) {
                    // put returns the earlier time, and the listener hears "selling" only when
                    // this firing time is new for the mint. aired != firedAt unboxes the Long, so
                    // it compares values.
                    Long aired = AWAY_AIR.put(mint, firedAt);
                    if (live != null && (aired == null
                            || aired != firedAt))
                        live.selling(mint, sym, firedWhy);
                    continue;
                }
                // a sale heard in the air is told once it lands, even
                // when older than the last one seen
                boolean was = AWAY_AIR.remove(mint) != null && fired;
                // A row that did not fire uses its tried_at time instead.
                long at = fired ? firedAt
                        : isoMs(o.optString("tried_at"));
                // Older rows are skipped unless they are a sale that was in the air.
                if (at <= seen && !was) continue;
                newest = Math.max(newest, at);
                if (fired) {
                    // A landed sale drops every stop rule on that mint before it is told.
                    clearRuleFor(c, mint);
                    if (live != null)
                        live.sold(mint, sym, firedWhy);
                    else
                        post(c, RUG,
                                "Your stop sold " + sym,
                                "Raldaria's server sold it while you were away"
                                        + (firedWhy.isEmpty() ? "."
                                        : ": " + firedWhy + ".")
                                        + " Open Raldaria to see your wallet.",
                                null);
                    continue;
                }
                String triedWhy = o.isNull("tried_why")
                        ? "" : o.optString("tried_why");
                // the same failure comes back every poll, so one
                // mention a quarter hour
                if (live != null) {
                    // The key is the mint plus the reason, so a new reason is told at once.
                    String key = mint + "|" + triedWhy;
                    Long last = AWAY_TOLD_FAIL.get(key);
                    // A quarter hour is 15 * 60 * 1000 = 900,000 ms.
                    if (last == null
                            || now - last >= 15 * 60 * 1000) {
                        AWAY_TOLD_FAIL.put(key, now);
                        live.failed(mint, sym, triedWhy);
                    }
                    continue;
                }
                // Without a listener, each failure newer than away_seen is posted once, because
                // away_seen then moves past it.
                post(c, RUG,
                        "Your stop on " + sym + " couldn't sell",
                        (triedWhy.isEmpty()
                                ? "The server tried and couldn't."
                                : triedWhy) + " Open Raldaria to sell it yourself.",
                        null);
            }
            // Adds 1 so the newest row is not read as new next time; the mark never goes
            // backwards.
            p.edit().putLong("away_seen",
                    Math.max(newest, seen) + 1).apply();
            then.run();
        });
    }

    /**
     * Listener for a screen that is open. Each method gets the mint, the symbol and the server's
     * reason text.
     */
    public interface AwayHeard {
        void failed(String mint, String symbol, String why);

        void selling(String mint, String symbol, String why);

        void sold(String mint, String symbol, String why);
    }

    public static long isoMs(String s) {
        // Null, an empty string and the text "null" all give -1, as does a time that cannot be
        // parsed. Otherwise it is an ISO-8601 time with an offset.
        if (s == null || s.isEmpty() || "null".equals(s)) return -1L;
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (Exception e) {
            return -1L;
        }
    }

    // Unread direct messages from friends.
    public static void messages(Context c, Runnable done) {
        Supa.init(c);
        // Skipped when the switch is off, no one is signed in, or it is quiet time.
        if (!on(c, DM) || !Supa.signedIn()
                || (quietAtNight(c) && nightNow(c))) { done.run(); return; }
        Supa.rest("POST", "rpc/dm_friends", "{}", null, new DoneDispatch2(c, 1, done));
    }

    static void onFetched(Context c, Runnable done, String raw, Exception err) {
        try {
            org.json.JSONArray arr = new org.json.JSONArray(raw);
            SharedPreferences p = prefs(c);
            // One editor collects every dm mark and applies them once after the loop. If the loop
            // throws, apply is skipped and those conversations count as new on the next pass.
            SharedPreferences.Editor ed = p.edit();
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                // Conversations with nothing unread, or whose last message is the person's own,
                // are skipped.
                if (o.optInt("unread") <= 0
                        || o.optBoolean("last_mine")) continue;
                // one alert per latest message in each conversation
                String key = "dm:" + o.optString("uid");
                String stamp = o.optString("last_at");
                // The dm:<uid> mark holds the time of the last message already told.
                if (stamp.equals(p.getString(key, ""))) continue;
                ed.putString(key, stamp);
                String who = MainActivity.shownName(o, "uid");
                String text = o.isNull("last_body") ? "" : o.optString("last_body");
                // A message with no text but a symbol becomes "sent you $" plus the symbol.
                if (text.isEmpty() && !o.isNull("last_sym"))
                    text = "sent you $" + o.optString("last_sym");
                // With more than one unread message, the count goes in front of the latest text.
                if (o.optInt("unread") > 1)
                    text = o.optInt("unread") + " new messages. Latest: " + text;
                post(c, DM, who, text, null);
            }
            ed.apply();
        } catch (Exception ignored) {
        }
        done.run();
    }

    /**
     * The header text for cards; ACCOUNT and any unknown kind share the default.
     */
    public static String label(String kind) {
        switch (kind) {
            case WHALES:
                return "WHALE TRADE";
            case DM:
                return "MESSAGE";
            case RUG:
                return "SAFETY WARNING";
            case COPY:
                return "TRADER YOU COPY";
            case DEVS:
                return "NEW COIN";
            case CROWD:
                return "PEOPLE YOU FOLLOW";
            case JUMPS:
                return "BIG JUMP";
            case MOVES:
                return "PRICE ALERT";
            case RECAP:
                return "TODAY";
            default:
                return "YOUR ACCOUNT";
        }
    }

    // An alert card about one coin, with its numbers and a chart.
    public static void coinCard(Context c, String kind, Coin coin, String t1,
                                String t2, double pct, String note,
                                String plainTitle, String plainBody) {
        if (!allowed(c)) return;
        AlertCard.Card card = new AlertCard.Card();
        card.kind = kind;
        card.label = label(kind);
        card.t1 = t1;
        card.t2 = t2;
        card.pool = coin.pool;
        card.logo = coin.image;
        // NaN counts as up, since !(NaN < 0) is true.
        card.up = !(pct < 0);
        // Red for a fall or for any rug card.
        card.red = pct < 0 || RUG.equals(kind);
        if (!Double.isNaN(pct)) {
            double abs = Math.abs(pct);
            // One decimal under 10%, whole numbers above that. Example: 4.26 gives +4.3%, and
            // -23.6 gives a true minus sign and 24%.
            card.pill = (pct > 0 ? "+" : pct < 0 ? "\u2212" : "")
                    + (abs < 10 ? String.format(Locale.US, "%.1f", abs)
                            : String.valueOf(Math.round(abs)))
                    + "%";
        }
        card.chart = true;
        card.note = note;
        // The held amount is units times this alert's price, or the position's own worth when the
        // price is NaN.
        Book.Pos pos = Book.shared(c).pos.get(coin.pool);
        String held = pos != null && pos.units > 0
                ? Ui.money(Double.isNaN(coin.price) ? pos.worth() : pos.units * coin.price)
                : null;
        // Label and value pairs: market cap, 1H, then YOU HOLD or 24H. A dash stands for a missing
        // number.
        card.stats = new String[]{
                "MARKET CAP", Double.isNaN(coin.mcap) ? "\u2014" : Ui.usd(coin.mcap),
                "1H", Double.isNaN(coin.h1) ? "\u2014" : Ui.pct(coin.h1),
                held != null ? "YOU HOLD" : "24H",
                held != null ? held
                        : !Double.isNaN(coin.change) ? Ui.pct(coin.change) : "\u2014"};
        // 0 means no colour for that stat.
        card.statColor3 = held != null ? Ui.GREEN
                : Double.isNaN(coin.change) ? 0 : Ui.moveColor(coin.change);
        card.statColor2 = Double.isNaN(coin.h1) ? 0 : Ui.moveColor(coin.h1);
        // Rug warnings get no buy button, and a sell button appears only when the coin is held.
        card.buy = !RUG.equals(kind);
        card.sell = pos != null && pos.units > 0;
        card.plainTitle = plainTitle;
        card.plainBody = plainBody;
        AlertCard.post(c, card);
    }

    public static void post(Context c, String kind, String t1, String t2, String pool) {
        if (!allowed(c)) return;
        AlertCard.Card card = new AlertCard.Card();
        card.kind = kind;
        card.label = label(kind);
        card.t1 = t1;
        card.t2 = t2;
        // The pool may be null, for alerts not tied to a coin.
        card.pool = pool;
        card.red = RUG.equals(kind);
        card.plainTitle = t1;
        card.plainBody = t2;
        AlertCard.post(c, card);
    }

    // A plain system notification that opens the app on tap.
    public static void postPlain(Context c, String kind, String title, String body, String pool) {
        if (!allowed(c)) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // The action and extras let the activity tell which alert opened it.
        Intent open = new Intent(c, MainActivity.class)
                .setAction("app.raldaria.preview.ALERT")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (pool != null) open.putExtra("pool", pool);
        open.putExtra("kind", kind);
        // One id serves as both the notification id and the PendingIntent request code. Each
        // notification therefore gets its own intent, instead of FLAG_UPDATE_CURRENT overwriting
        // an earlier one's extras.
        int id = nextId(c);
        PendingIntent tap = PendingIntent.getActivity(c, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // kind is the channel id, so channels() must have created it first.
        Notification n = new Notification.Builder(c, kind)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(Ui.PURPLE)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .build();
        try {
            nm.notify(id, n);
        } catch (Exception ignored) {
        }
    }

    // A market cap typed like 1.5M, $250k or 2,000,000; NaN when it
    // cannot be read.
    public static double parseCap(String s) {
        if (s == null) return Double.NaN;
        StringBuilder b = new StringBuilder();
        // Lowercases the text, then drops $, commas, spaces and underscores.
        for (char ch : s.trim().toLowerCase(Locale.US).toCharArray())
            if (ch != '$' && ch != ',' && ch != ' ' && ch != '_') b.append(ch);
        String t = b.toString();
        if (t.isEmpty()) return Double.NaN;
        char last = t.charAt(t.length() - 1);
        double unit;
        // Example: 1.5m gives 1.5 * 1e6 = 1,500,000, and $250K gives 250,000.
        if (last == 'k') unit = 1e3;
        else if (last == 'm') unit = 1e6;
        else if (last == 'b') unit = 1e9;
        else unit = 1;
        if (unit != 1) t = t.substring(0, t.length() - 1);
        // A bare suffix such as "k" gives NaN.
        if (t.isEmpty()) return Double.NaN;
        int dots = 0;
        // Only digits and at most one dot may remain, so signs, exponents and words give NaN.
        for (char ch : t.toCharArray()) {
            if (ch == '.') dots++;
            else if (ch < '0' || ch > '9') return Double.NaN;
        }
        if (dots > 1) return Double.NaN;
        try {
            double v = Double.parseDouble(t) * unit;
            // Zero and values too large to hold give NaN.
            if (v > 0 && !Double.isInfinite(v)) return v;
        } catch (Exception ignored) {
        }
        return Double.NaN;
    }

    // The server's reason for a stop, as a sentence.
    public static String plainWhy(String why) {
        String t = why == null ? "" : why.trim();
        // A missing reason, or the text "null", gets a generic sentence.
        if (t.isEmpty() || "null".equals(t))
            return "Your take profit / stop loss was hit.";
        // Example: "target: 2x." becomes "Take profit hit, 2x.", and a bare "stop:" becomes "Stop
        // loss hit."
        Matcher m = Pattern.compile("^(target|stop)\\s*:\\s*(.*)$",
                Pattern.CASE_INSENSITIVE).matcher(t);
        // Any other text is capitalised and gets a closing period unless it already ends in a
        // period or an exclamation mark.
        if (!m.find())
            return Character.toUpperCase(t.charAt(0)) + t.substring(1)
                    + (!t.endsWith(".") && !t.endsWith("!") ? "." : "");
        String rest = m.group(2).replaceAll("\\.$", "");
        return ("target".equalsIgnoreCase(m.group(1))
                ? "Take profit hit" : "Stop loss hit")
                + (!rest.isEmpty() ? ", " + rest : "") + ".";
    }

    // A test alert on the top trending coin, or a sample one when
    // that cannot be read.
    public static void test(Context c) {
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/"
                + "trending_pools?page=1&include=base_token", null,
                new DoneDispatch(1, c));
    }

    static void onTestPrice(Context c, String body, Exception err) {
        Coin coin = null;
        try {
            List<Coin> coins = Coin.parse(body);
            coin = !coins.isEmpty() ? coins.get(0) : null;
        } catch (Exception ignored) {
        }
        if (coin != null && coin.pool != null) {
            // The top trending coin's one-hour change is used as the pill, with NaN shown as 0.
            double pct = Double.isNaN(coin.h1) ? 0 : coin.h1;
            String symbol = coin.symbol == null ? "A coin" : coin.symbol;
            coinCard(c, MOVES, coin, symbol,
                    Ui.price(coin.price) + " \u00b7 test alert, last hour", pct, null,
                    symbol + (pct >= 0 ? " is up " : " is down ")
                            + Math.round(Math.abs(pct)) + "%",
                    "This is a test alert. Now " + Ui.price(coin.price) + ".");
            return;
        }
        // When the list cannot be read, a fixed sample card is posted instead.
        post(c, MOVES, "BONK is up 24%",
                "This is a test alert. A real one looks like this: now $0.0000231, in the last 1h 40m. You hold it.",
                null);
    }

    // One notification channel per kind of alert.
    public static void channels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Ten channels, one per kind constant. Calling this again on every setup only refreshes
        // names and descriptions; importance the person changed is kept.
        NotificationChannel[] list = new NotificationChannel[10];
        list[0] = new NotificationChannel(MOVES, "Big price moves",
                NotificationManager.IMPORTANCE_DEFAULT);
        list[0].setDescription("A coin you hold or saved moved a lot");
        list[1] = new NotificationChannel(COPY, "Traders you copy",
                NotificationManager.IMPORTANCE_HIGH);
        list[1].setDescription("Someone you copy just bought");
        list[2] = new NotificationChannel(RUG, "Safety warnings",
                NotificationManager.IMPORTANCE_HIGH);
        list[2].setDescription("A coin you hold turned RUG RISK, or a stop went off");
        list[3] = new NotificationChannel(DM, "Messages",
                NotificationManager.IMPORTANCE_HIGH);
        list[3].setDescription("A friend wrote to you");
        list[4] = new NotificationChannel(RECAP, "End-of-day recap",
                NotificationManager.IMPORTANCE_LOW);
        list[4].setDescription("How your day went, at 11 pm");
        list[5] = new NotificationChannel(ACCOUNT, "Your account",
                NotificationManager.IMPORTANCE_HIGH);
        list[5].setDescription("Money sent to you, new followers, clan invites and Raldaria news");
        list[6] = new NotificationChannel(JUMPS, "Big jumps on any coin",
                NotificationManager.IMPORTANCE_DEFAULT);
        list[6].setDescription("A coin on the board multiplied fast");
        list[7] = new NotificationChannel(CROWD, "Crowds",
                NotificationManager.IMPORTANCE_DEFAULT);
        list[7].setDescription("Several people you follow traded the same coin");
        list[8] = new NotificationChannel(WHALES, "Whale trades",
                NotificationManager.IMPORTANCE_HIGH);
        list[8].setDescription("One wallet made a big buy or sell on a coin you hold");
        list[9] = new NotificationChannel(DEVS, "Creators you watch",
                NotificationManager.IMPORTANCE_HIGH);
        list[9].setDescription("A creator you watch launched a new coin");
        // Each channel gets the purple light before it is created.
        for (NotificationChannel ch : list) {
            ch.enableLights(true);
            ch.setLightColor(Ui.PURPLE);
            nm.createNotificationChannel(ch);
        }
    }

    // Every fifteen minutes, give or take five, on any network.
    public static void schedule(Context c) {
        try {
            JobScheduler js = c.getSystemService(JobScheduler.class);
            // Schedules only when no job with this id is pending, so repeated calls do not reset
            // the period. The period is 900,000 ms with a 300,000 ms flex window.
            if (js != null && js.getPendingJob(JOB) == null)
                js.schedule(new JobInfo.Builder(JOB, new ComponentName(c, Job.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(900000L, 300000L)
                        .setPersisted(true)
                        .build());
        } catch (Exception ignored) {
        }
    }

    // Channels, the job, and a single ask for the notification
    // permission.
    public static void setup(Activity a) {
        channels(a);
        schedule(a);
        // Android 13 and later only, and 0 is PERMISSION_GRANTED. The asked flag is set before the
        // request, so this code never shows the prompt again, even after a dismissal. JOB doubles
        // as the request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !prefs(a).getBoolean("asked", false)
                && a.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            prefs(a).edit().putBoolean("asked", true).apply();
            a.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, JOB);
        }
    }

    public static final class Job extends JobService {
        @Override
        public boolean onStartJob(JobParameters parameters) {
            // The work goes on in callbacks, so onStartJob returns true. jobFinished is called
            // from done with false, meaning no retry is asked for.
            Alerts.run(getApplicationContext(), new MultiRunner(this, 4, parameters));
            return true;
        }

        /** MultiRunner 4: the pass is over. */
        static void finishJob(Job job, JobParameters parameters) {
            job.jobFinished(parameters, false);
        }

        @Override
        public boolean onStopJob(JobParameters parameters) {
            // True asks JobScheduler to run this job again later; nothing here stops a pass
            // already running.
            return true;
        }
    }
}
