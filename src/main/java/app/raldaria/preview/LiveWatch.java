/*
 * Shows another trader's on-chain holdings on a pushed page and refreshes them every EVERY
 * milliseconds while that page stays attached. open resolves the trader's wallet, then runs a
 * self-rescheduling tick that reads balances through Chain.holdings, prices them in batches
 * through price and price30, and turns the change since the previous reading into feed events with
 * diff. Paid-cost rows come from a separate call made at most once a minute. paint then rebuilds
 * the summary, holdings and feed views from state that lives only in open's closures, so each
 * opening of the page starts with no history.
 */
package app.raldaria.preview;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trader's holdings watched live, straight from the chain every 15 seconds while the page is open.
 */
final class LiveWatch {
    /**
     * Refresh interval in milliseconds; the page note divides it by 1000 to show "every 15
     * seconds".
     */
    static final long EVERY = 15000;

    /** One coin they hold, priced in dollars. */
    public static final class Bag {
        String mint;
        String sym;
        String img;
        /**
         * Token units as read from the chain's uiAmount field.
         */
        double amount;
        /**
         * Dollar price per unit, or 0 until a price lookup has matched this mint.
         */
        double price;
    }

    /** Something that just happened while you were watching. */
    public static final class Ev {
        String kind;
        String sym;
        String mint;
        /**
         * Dollar size of the change at the price of that moment; 0 when the coin was never priced,
         * and then the feed shows no amount.
         */
        double usd;
        /**
         * Wall-clock millis when the event was recorded, used by paint to show its age.
         */
        long at;
    }

    private LiveWatch() {
    }

    public static void open(MainActivity app, String handle) {
        LinearLayout page = app.page("@" + handle + " live");
        LinearLayout body = app.column();
        body.setPadding(app.dp(18), app.dp(8), app.dp(18), app.dp(28));
        page.addView(app.scroller(body), new LinearLayout.LayoutParams(-1, 0, 1f));
        app.push(page);

        TextView status = Ui.text(app, "Finding their wallet…", 13, Ui.DIM, false);
        body.addView(status);
        TextView note = Ui.text(app, "Straight from their wallet on the chain, every " + (EVERY / 1000)
                + " seconds while this page is open. Real money only — practice trades are not on the chain.",
            12.5f, Ui.DIM, false);
        note.setSingleLine(false);
        note.setLineSpacing(app.dp(2), 1f);
        note.setPadding(0, app.dp(6), 0, app.dp(10));
        body.addView(note);

        LinearLayout summary = new LinearLayout(app);
        body.addView(summary);
        LinearLayout holdings = app.column();
        body.addView(holdings);
        TextView feedTitle = Ui.medium(app, "WHILE YOU WATCHED", 11.5f, Ui.MUTED);
        feedTitle.setLetterSpacing(0.08f);
        feedTitle.setPadding(0, app.dp(18), 0, app.dp(6));
        body.addView(feedTitle);
        LinearLayout feed = app.column();
        body.addView(feed);

        final HashMap<String, double[]> costs = new HashMap<>();
        // One-element array so the tick lambdas can swap in a new map; it stays null until the
        // first good reading, so that first reading never produces events.
        final Map<String, Double>[] last = new Map[]{null};
        final ArrayList<Bag> held = new ArrayList<>();
        final ArrayList<Ev> events = new ArrayList<>();
        // Slot 0 is the time of the last finished refresh (0 before the first), and slot 1 is the
        // time of the last cost request.
        final long[] clock = {0, 0};

        Supa.rpcCoded("pay_address", Clans.arg("p_handle", handle.toLowerCase(Locale.US)),
            new LiveWatchHandler(status, handle, page, clock, costs, held, last, events, app, summary, holdings, feed));
    }

    /** LiveWatchHandler (Coded): their wallet behind the handle; the first tick runs at once. */
    static void onAddress(TextView status, String handle, LinearLayout page, long[] clock, HashMap costs, ArrayList held,
                          Map[] last, ArrayList events, MainActivity app, LinearLayout summary, LinearLayout holdings,
                          LinearLayout feed, int code, String raw) {
        // Anything outside 2xx, or a reply without rows, counts as no wallet.
        JSONArray rows = code >= 200 && code < 300 ? Clans.rows(raw) : null;
        String wallet = rows != null && rows.length() > 0
            ? rows.optJSONObject(0).optString("address", "") : "";
        if (wallet.isEmpty()) {
            status.setText(Supa.signedIn()
                ? "@" + handle + " keeps their trades private or hasn't linked a wallet, so there is "
                    + "nothing live to watch."
                : "Sign in to watch a trader live.");
            status.setSingleLine(false);
            return;
        }

        // Keep watching only while the page is on screen.
        final Runnable[] self = new Runnable[1];
        self[0] = new LiveWatchTask(page, clock, handle, costs, wallet, status, self, held, last, events, app, summary, holdings, feed);
        // The first tick runs at once; every later one is queued by schedule.
        self[0].run();
    }

    /** LiveWatchTask 0: one tick: what they paid (at most once a minute), then their wallet. */
    static void refresh(LinearLayout page, long[] clock, String handle, Map costs, String wallet, TextView status,
                        Runnable[] self, List held, Map[] last, List events, MainActivity app, LinearLayout summary,
                        LinearLayout holdings, LinearLayout feed) {
        // The first tick may run before the page is attached, which is why this check only
        // applies once clock[0] is set. After that, a detached page ends the loop.
        if (!page.isAttachedToWindow() && clock[0] > 0) return;
        // What they paid, refreshed at most once a minute.
        if (System.currentTimeMillis() - clock[1] > 60000) {
            // The stamp is set before the request goes out, so ticks in the next minute
            // skip it even if the reply is slow or fails.
            clock[1] = System.currentTimeMillis();
            Supa.rpcCoded("profile_holdings", Clans.arg("p_handle", handle, "lim", 100), new Forwarder(3, costs));
        }
        Chain.holdings(wallet, new LiveWatchHandler(status, page, self, held, last, events, clock, app, summary, holdings, feed, costs));
    }

    /** Forwarder 3: what they paid per coin (rpc profile_holdings). */
    static void loadCosts(Map<String, double[]> costs, int costCode, String costRaw) {
        if (costCode >= 200 && costCode < 300) {
            JSONArray costRows = Clans.rows(costRaw);
            if (costRows != null) {
                // Costs are cleared only after a readable reply, so a failed
                // call keeps the previous figures.
                costs.clear();
                for (int i = 0; i < costRows.length(); i++) {
                    JSONObject h = costRows.optJSONObject(i);
                    // Rows with no cost are left out, and paint then shows
                    // "cost not known" for that coin.
                    if (h == null || h.isNull("cost_usd")) continue;
                    // Stored as {total dollars paid, amount those dollars
                    // bought}, which paint uses to prorate cost.
                    costs.put(h.optString("mint"), new double[]{
                        h.optDouble("cost_usd", 0), h.optDouble("amount", 0)});
                }
            }
        }
    }

    /** LiveWatchHandler (Holdings): their wallet read; priced, compared with the last look and painted. */
    static void onWallet(TextView status, LinearLayout page, Runnable[] self, List<Bag> held, Map<String, Double>[] last,
                         List<Ev> events, long[] clock, MainActivity app, LinearLayout summary, LinearLayout holdings,
                         LinearLayout feed, Map<String, double[]> costs, JSONObject bag) {
        // A null reading retries on the normal interval and leaves held and last
        // untouched, so a failed read never shows up as a sell.
        if (bag == null) {
            status.setText("Their wallet couldn't be read just now — trying again.");
            status.setTextColor(Ui.DIM);
            schedule(page, self[0]);
            return;
        }
        List<Bag> now = new ArrayList<>();
        Iterator<String> it = bag.keys();
        while (it.hasNext()) {
            String mint = it.next();
            // SOL and this one fixed mint are never listed, so moves in them also
            // never reach the feed.
            if ("SOL".equals(mint) || "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v".equals(mint)) continue;
            double amount = bag.optJSONObject(mint) == null ? 0
                : bag.optJSONObject(mint).optDouble("uiAmount", 0);
            if (amount <= 0) continue;
            Bag b = new Bag();
            b.mint = mint;
            b.amount = amount;
            now.add(b);
        }
        // Each coin starts with the price, symbol and image from the last tick, so a
        // coin the lookup misses this time keeps its old numbers instead of 0.
        for (Bag b : now) {
            for (Bag old : held) if (b.mint.equals(old.mint)) {
                b.price = old.price;
                b.sym = old.sym;
                b.img = old.img;
                break;
            }
        }
        // diff waits for pricing so that event dollar amounts use this tick's prices.
        price(now, () -> {
            diff(last, now, held, events);
            held.clear();
            held.addAll(now);
            clock[0] = System.currentTimeMillis();
            status.setText("●  Live · updated just now");
            status.setTextColor(Ui.GREEN);
            paint(app, summary, holdings, feed, held, costs, events);
            schedule(page, self[0]);
        });
    }

    /** Work out what changed since the last look, and remember it. */
    public static void diff(Map<String, Double>[] last, List<Bag> now, List<Bag> held, List<Ev> events) {
        // These amounts become the baseline for the next call.
        HashMap<String, Double> amounts = new HashMap<>();
        for (Bag b : now) amounts.put(b.mint, b.amount);
        // With no baseline yet, there is nothing to compare, so the first call only records
        // amounts.
        if (last[0] != null) {
            for (Bag b : now) {
                Double before = last[0].get(b.mint);
                if (before == null) {
                    ev(events, "Bought", b, b.amount * b.price);
                } else if (b.amount > before * 1.01) {
                    ev(events, "Bought more", b, (b.amount - before) * b.price);
                } else if (b.amount < before * 0.99) {
                    ev(events, "Sold some", b, (before - b.amount) * b.price);
                }
            }
            for (Map.Entry<String, Double> before : last[0].entrySet()) {
                if (!amounts.containsKey(before.getKey())) {
                    Bag gone = null;
                    // The coin is gone from now, so its last price and symbol come from held. A
                    // coin never seen in held gets price 0 and a zero-dollar event.
                    for (Bag b : held) if (b.mint.equals(before.getKey())) gone = b;
                    if (gone == null) {
                        gone = new Bag();
                        gone.mint = before.getKey();
                    }
                    ev(events, "Sold all of", gone, before.getValue() * gone.price);
                }
            }
        }
        // The baseline is replaced on every good reading, and the list is then cut to the 40
        // newest events.
        last[0] = amounts;
        while (events.size() > 40) events.remove(events.size() - 1);
    }

    /**
     * Events are inserted at index 0, so the list runs newest first. A coin with no symbol shows
     * the first four characters of its mint.
     */
    public static void ev(List<Ev> events, String kind, Bag b, double usd) {
        Ev e = new Ev();
        e.kind = kind;
        e.mint = b.mint;
        e.usd = usd;
        e.at = System.currentTimeMillis();
        e.sym = b.sym != null && !b.sym.isEmpty() ? b.sym : b.mint.substring(0, 4);
        events.add(0, e);
    }

    public static void paint(MainActivity app, LinearLayout summary, LinearLayout holdings, LinearLayout feed,
                             List<Bag> held, Map<String, double[]> costs, List<Ev> events) {
        // total sums every shown coin, while cost and profit only sum coins whose paid cost is
        // known; known counts those coins.
        double total = 0, profit = 0, cost = 0;
        int known = 0;
        ArrayList<Object[]> rows = new ArrayList<>();
        for (Bag b : held) {
            double value = b.amount * b.price;
            // Coins worth under one dollar are hidden and left out of every total.
            if (value < 1) continue;
            total += value;
            Double mine = null;
            double[] paid = costs.get(b.mint);
            if (paid != null && paid[1] > 0) {
                // Cost is prorated to what is still held, capped at the full amount paid. For $100
                // paid for 1000 tokens and 500 held now worth $80, cost is 50 and profit 30; with
                // 2000 held the ratio caps at 1 and cost stays 100.
                double theirs = paid[0] * Math.min(1.0, b.amount / paid[1]);
                cost += theirs;
                mine = value - theirs;
                profit += mine;
                known++;
            }
            rows.add(new Object[]{b, value, mine});
        }
        // Rows are sorted largest dollar value first.
        rows.sort(new ComparatorDispatcher(19));

        summary.removeAllViews();
        summary.addView(fig(app, "Holding", Ui.money(total), Ui.GREEN), new LinearLayout.LayoutParams(0, -2, 1f));
        // The percentage is profit over the known cost only; with no known cost the figure shows a
        // dash.
        summary.addView(fig(app, "Open profit", known == 0 ? "—" : Ui.signedMoney(profit)
            + (cost > 0 ? "  " + Ui.pct(profit / cost * 100) : ""), known == 0 ? Ui.DIM : Ui.moveColor(profit)),
            new LinearLayout.LayoutParams(0, -2, 1f));
        summary.addView(fig(app, "Coins", String.valueOf(rows.size()), -4671304),
            new LinearLayout.LayoutParams(0, -2, 1f));

        holdings.removeAllViews();
        if (rows.isEmpty()) holdings.addView(Account.sub(app, "Nothing in their wallet right now but cash."));
        for (Object[] row : rows) {
            Bag b = (Bag) row[0];
            double value = (double) row[1];
            Double mine = (Double) row[2];
            LinearLayout line = new LinearLayout(app);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, app.dp(9), 0, app.dp(9));
            ImageView icon = Views.circle(app);
            int s = app.dp(30);
            if (b.img != null) Img.into(icon, b.img, s, b.mint, b.sym);
            line.addView(icon, new LinearLayout.LayoutParams(s, s));
            LinearLayout name = app.column();
            name.setPadding(app.dp(10), 0, app.dp(8), 0);
            name.addView(Ui.medium(app, b.sym != null && !b.sym.isEmpty() ? b.sym : b.mint.substring(0, 4),
                14.5f, -4671304));
            // Share of the shown total, rounded; with 80 of 200 this reads "40% of what they
            // hold".
            name.addView(Ui.text(app,
                total > 0 ? Math.round(value / total * 100) + "% of what they hold" : "",
                12, Ui.DIM, false));
            line.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
            LinearLayout what = app.column();
            what.setGravity(Gravity.END);
            TextView dollars = Ui.medium(app, Ui.money(value), 14, Ui.GREEN);
            dollars.setGravity(Gravity.END);
            what.addView(dollars);
            TextView paid = Ui.text(app, mine == null ? "cost not known"
                : Ui.signedMoney(mine), 12, mine == null ? Ui.DIM : Ui.moveColor(mine), false);
            paid.setGravity(Gravity.END);
            what.addView(paid);
            line.addView(what);
            line.setOnClickListener(v -> openBagMint(app, b, v));
            holdings.addView(line);
        }

        feed.removeAllViews();
        if (events.isEmpty()) {
            feed.addView(Account.sub(app, "Nothing has changed since you started watching. A new coin, "
                + "a bigger bag or a sell shows up here the moment their wallet moves."));
        }
        for (Ev e : events) {
            LinearLayout line = new LinearLayout(app);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, app.dp(7), 0, app.dp(7));
            // Both "Bought" kinds show a green dot; both sell kinds show red.
            boolean good = e.kind.startsWith("Bought");
            View dot = new View(app);
            dot.setBackground(Ui.box(app, good ? Ui.GREEN : Ui.RED, Color.TRANSPARENT, 999));
            LinearLayout.LayoutParams d = new LinearLayout.LayoutParams(app.dp(7), app.dp(7));
            d.rightMargin = app.dp(10);
            line.addView(dot, d);
            line.addView(Ui.medium(app, e.kind + " " + e.sym, 14, -4671304),
                new LinearLayout.LayoutParams(0, -2, 1f));
            if (e.usd > 0) {
                TextView dollars = Ui.medium(app, Ui.money(e.usd), 13.5f, Ui.GREEN);
                dollars.setPadding(0, 0, app.dp(10), 0);
                line.addView(dollars);
            }
            // Ages are whole seconds: under 5 reads "just now", 42 reads "42s ago", and 75 reads
            // "1m ago". They update only when paint runs again.
            long age = Math.max(0, (System.currentTimeMillis() - e.at) / 1000);
            line.addView(Ui.text(app, age < 5 ? "just now"
                    : age < 60 ? age + "s ago" : age / 60 + "m ago", 12, Ui.DIM, false));
            line.setOnClickListener(v -> openEvent(app, e, v));
            feed.addView(line);
        }
    }

    /**
     * The list is split into requests of up to 30 mints and done runs once after all of them
     * answer. An empty list calls done at once, because no callback would ever count down.
     */
    public static void price(List<Bag> bags, Runnable done) {
        if (bags.isEmpty()) {
            done.run();
            return;
        }
        // Only the first 150 coins are priced. For 65 coins, (65 + 29) / 30 gives 3 requests
        // covering 0–29, 30–59 and 60–64; for 200 coins the cap gives 5 requests, and coins 150
        // onward keep their carried-over price.
        int batches = (Math.min(bags.size(), 150) + 29) / 30;
        int[] left = {batches};
        for (int i = 0; i < batches; i++) {
            price30(bags.subList(i * 30, Math.min(bags.size(), i * 30 + 30)), () -> {
                // Each reply counts down by one, and the last to arrive calls done.
                if (--left[0] == 0) done.run();
            });
        }
    }

    public static void price30(List<Bag> bags, Runnable done) {
        StringBuilder q = new StringBuilder();
        // Mints are joined with commas into one path segment, like "a,b,c".
        for (int i = 0; i < bags.size(); i++) q.append(i > 0 ? "," : "").append(bags.get(i).mint);
        Net.get("https://api.dexscreener.com/tokens/v1/solana/" + q, null, new DoneDispatch2(bags, 11, done));
    }

    /** DoneDispatch2 11: DexScreener's prices, symbols and pictures for one batch; done runs on every outcome. */
    static void applyDexPrices(List<Bag> bags, Runnable done, String body, Exception error) {
        if (body != null) {
            try {
                JSONArray pairs = new JSONArray(body);
                java.util.HashMap<String, JSONObject> best = new java.util.HashMap<>();
                for (int i = 0; i < pairs.length(); i++) {
                    JSONObject p = pairs.optJSONObject(i);
                    JSONObject base = p == null ? null : p.optJSONObject("baseToken");
                    // Only the first pair listed for each base token is kept; later pairs for
                    // the same token are ignored.
                    if (base != null && !best.containsKey(base.optString("address"))) {
                        best.put(base.optString("address"), p);
                    }
                }
                for (Bag b : bags) {
                    JSONObject p = best.get(b.mint);
                    if (p == null) continue;
                    b.price = p.optDouble("priceUsd", 0);
                    b.sym = p.optJSONObject("baseToken").optString("symbol", "");
                    String img = p.optJSONObject("info") == null ? ""
                        : p.optJSONObject("info").optString("imageUrl", "");
                    // Images are kept only when they are https URLs; otherwise the previous
                    // image stays.
                    if (img.startsWith("https://")) b.img = img;
                }
            } catch (Exception ignored) {
            }
        }
        // done runs on every outcome, including a failed request or bad JSON, so the batch
        // counter in price always reaches zero.
        done.run();
    }

    /**
     * Attachment is checked when the delay ends, not when it is posted. A page closed during the
     * wait stops the loop for good.
     */
    public static void schedule(View page, Runnable next) {
        Net.MAIN.postDelayed(new ActionRunner2(page, 18, next), EVERY);
    }

    /** ActionRunner2 18: the next tick, only while the page is still attached. */
    static void runIfAttached(View page, Runnable next) {
        if (page.isAttachedToWindow()) next.run();
    }

    /** ComparatorDispatcher 19: holdings, the largest dollar value first. */
    static int compareByValueDesc(Object[] a, Object[] b) { return Double.compare((double) b[1], (double) a[1]); }

    /**
     * Builds a small label-over-value block used for the three summary figures.
     */
    public static View fig(MainActivity app, String label, String value, int color) {
        LinearLayout v = app.column();
        v.addView(Ui.text(app, label, 11.5f, Ui.DIM, false));
        TextView n = Ui.medium(app, value, 17, color);
        n.setPadding(0, app.dp(4), 0, 0);
        v.addView(n);
        return v;
    }

    static void openBagMint(MainActivity app, Bag b, View anchor) {
        Feed.openMint(app, b.mint, b.sym);
    }

    static void openEvent(MainActivity app, Ev e, View anchor) {
        Feed.openMint(app, e.mint, e.sym);
    }
}
