/*
 * Builds two bottom sheets for the top bar. The money sheet switches between Live and Practice,
 * picks which figure the bar shows, and opens deposit or withdraw. The coin page shows one major's
 * price, CoinGecko stats, a Kraken chart and trade buttons. Range pills write the shared static
 * range and call updateSpark, which asks series for close prices; series answers from a two-minute
 * cache keyed by major and range, or fetches and parses Kraken OHLC candles. Trade buttons go
 * through withCoin, which keeps the loaded Coin per major for twenty seconds, and all these static
 * maps and the range outlive any one sheet.
 */
package app.raldaria.preview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

// The sheets behind the top bar: Your money, and the page of one major coin
// (SOL, ETH or BTC) on both Live and Practice.
//
// Price series are fetched from Kraken and kept for two minutes (SERIES), so a
// range click repaints instantly when the series is already known.
final class TopBar {

    /**
     * Kraken pair names per major, pasted into the OHLC URL by series; a major missing here would
     * put "null" into that URL.
     */
    static final Map<String, String> KR = new HashMap<String, String>();
    /**
     * Used both as the ids parameter of the CoinGecko request and as the key showMarketStats reads
     * from its answer, so the two uses always match.
     */
    static final Map<String, String> GECKO_ID = new HashMap<String, String>();
    static final Map<String, String> MINT     = new HashMap<String, String>();
    /**
     * Name shown in the coin page title; a major not in this map would make the title read "null".
     */
    static final Map<String, String> NAME    = new HashMap<String, String>();
    static {
        KR.put("SOL", "SOLUSD");
        KR.put("ETH", "XETHZUSD");
        KR.put("BTC", "XXBTZUSD");
        GECKO_ID.put("SOL", "solana");
        GECKO_ID.put("ETH", "ethereum");
        GECKO_ID.put("BTC", "bitcoin");
        // The Solana mint of each major, used to load its Coin.
        MINT.put("SOL", "So11111111111111111111111111111111111111112");
        MINT.put("ETH", "7vfCXTUXx5WJV5JADk17DUJ4ksgau7utNKj4b963voxs");
        MINT.put("BTC", "3NZ9JMVBmGAqocybic2c7LQCJScmgsAZ6vQqTDzcqmJh");
        NAME.put("SOL", "Solana");
        NAME.put("ETH", "Ethereum");
        NAME.put("BTC", "Bitcoin");
    }

    // range: label, minutes per candle, how many candles to keep (0 = all).
    static final Object[][] RANGES = {
        {"1D",  15,   96},
        {"1W",  60,  168},
        {"1M", 240,  180},
        {"ALL", 10080, 0}
    };
    /**
     * Index into RANGES of the selected chart range. It is static, so the last pick carries over
     * to the next coin page opened, and updateSpark compares against it to drop answers for ranges
     * no longer selected.
     */
    static int range = 0;
    /**
     * Keyed "major|range", for example "ETH|1"; each value is {Long fetch time in millis, double[]
     * closes}. Only series that parsed are stored.
     */
    static final Map<String, Object[]> SERIES = new HashMap<String, Object[]>();
    /**
     * Filled together with COIN_AT by withCoin; the time decides whether the Coin is still fresh.
     */
    static final Map<String, Coin> COIN = new HashMap<String, Coin>();
    static final Map<String, Long> COIN_AT = new HashMap<String, Long>();

    private TopBar() {}

    // ---- The top bar ----
    // Your money: a Live / Practice switch, cash and net worth with a pill that
    // picks which of the two the top bar shows, and Deposit and Withdraw.
    public static void balance(MainActivity a) {
        LinearLayout body = a.openSheet();
        body.addView(Ui.text(a, "Your money", 18, 0xFFB8B8B8, true));
        boolean live = a.live();
        LinearLayout tabs = new LinearLayout(a); tabs.setPadding(0, a.dp(12), 0, a.dp(12));
        Object[][] tabDef = {{"Live", "live"},{"Practice", "practice"}};
        for (Object[] t : tabDef) {
            String key = (String) t[1];
            // on is true for the tab of the current mode; tapping it does nothing, while the other
            // tab closes the sheet and switches mode.
            boolean on = live == "live".equals(key);
            TextView tv = Ui.medium(a, (String) t[0], 14, on ? 0xFFB8B8B8 : Ui.DIM);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, a.dp(10), 0, a.dp(10));
            tv.setBackground(Ui.lit(a, on ? Ui.alpha("live".equals(key) ? Ui.GREEN : Ui.PURPLE, 0.7f) : 0xFF2B2B2B, 12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); if ("live".equals(key)) lp.rightMargin = a.dp(8); tabs.addView(tv, lp);
            tv.setOnClickListener(new TopBarClickListener(on, a, key));
        }
        body.addView(tabs);
        // Free cash and net worth: Live shows the wallet's figures, Practice the
        // practice book's.
        double cash = live ? a.walletCash : a.book.cash;
        double net = live ? a.walletUsd : a.book.worth();
        // NaN shows as an ellipsis because the figure hasn't loaded yet; the third element of each
        // row is the value written to barFig when its pill is tapped.
        String[][] rows = {{"Cash you can spend", Double.isNaN(cash) ? "…" : Ui.money(cash), "cash"}, {"Net worth", Double.isNaN(net) ? "…" : Ui.money(net), "worth"}};
        boolean cashOnBar = cashOnBar(a);
        for (String[] ln : rows) {
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(a.dp(6), a.dp(10), a.dp(6), a.dp(10));
            row.addView(Ui.text(a, ln[0], 15, Ui.TEXT, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView m = Ui.medium(a, ln[1], 16, Ui.GREEN);
            Ui.practiceMoney(m, !live); row.addView(m);
            // tapping the pill stores which figure the top bar shows.
            boolean on = cashOnBar == "cash".equals(ln[2]);
            TextView pin = Ui.medium(a, on ? "On the bar" : "Show on bar", 12, on ? 0xFFB8B8B8 : Ui.DIM);
            pin.setPadding(a.dp(10), a.dp(5), a.dp(10), a.dp(5));
            pin.setBackground(Ui.lit(a, on ? Ui.alpha(Ui.PURPLE, 0.7f) : 0xFF2B2B2B, 999));
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2); lp2.leftMargin = a.dp(10); row.addView(pin, lp2);
            // Saves "cash" or "worth" under barFig, repaints the bar, then closes and reopens this
            // sheet so both pills show the new choice.
            pin.setOnClickListener(new ClickDispatch(a, ln, 3));
            body.addView(row);
        }
        if (live) {
            // SOL for fees on the live wallet.
            LinearLayout fee = new LinearLayout(a); fee.setPadding(a.dp(6), a.dp(10), a.dp(6), a.dp(10));
            fee.addView(Ui.text(a, "SOL for network fees", 15, Ui.TEXT, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            fee.addView(Ui.medium(a, Double.isNaN(a.walletSol) ? "…" : String.format(Locale.US, "%.4f SOL", a.walletSol), 15, 0xFFB8B8B8));
            body.addView(fee);
        } else {
            TextView n = Ui.text(a, "Practice money is pretend. Deposit and Withdraw move real money, in your Live account.", 12.5f, Ui.DIM, false);
            n.setSingleLine(false); n.setPadding(a.dp(6), a.dp(8), a.dp(6), 0); body.addView(n);
        }
        LinearLayout acts = new LinearLayout(a); acts.setPadding(0, a.dp(14), 0, 0);
        TextView dep = Ui.hollowButton(a, "Deposit", Ui.GREEN);
        TextView wd = Ui.hollowButton(a, "Withdraw", Ui.PURPLE);
        dep.setTextColor(0xFFB8B8B8); wd.setTextColor(0xFFB8B8B8);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); dl.rightMargin = a.dp(8); acts.addView(dep, dl);
        acts.addView(wd, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dep.setOnClickListener(new ButtonRouter(a, 26));
        wd.setOnClickListener(new ButtonRouter(a, 27));
        body.addView(acts);
    }

    /** TopBarClickListener 1: a Live / Practice tab; the other one closes the sheet and switches. */
    static void switchMode(MainActivity a, String key, boolean on, View v) {
        if (on) return;
        a.pop();
        a.setMode(key);
    }

    /** ClickDispatch 3: a pill stores which figure the bar shows, then the sheet opens again. */
    static void saveBarFigure(MainActivity a, String[] ln, View v) {
        a.getSharedPreferences("app", 0).edit().putString("barFig", ln[2]).apply();
        a.pop();
        a.paintBalance();
        balance(a);
    }

    /** ButtonRouter 27: Withdraw. */
    static void openWithdraw(MainActivity a, View v) {
        a.pop(); a.moneySheet(false);
    }

    /** ButtonRouter 28: opens this sheet, Your money. */
    static void openMoneySheet(MainActivity a, View v) { balance(a); }

    // True when the top bar shows cash; net worth is the default.
    public static boolean cashOnBar(MainActivity a) {
        // Any stored value other than "cash", including none at all, counts as net worth.
        return "cash".equals(a.getSharedPreferences("app", 0).getString("barFig", "worth"));
    }

    // Amounts of a trillion and up as $x.xxT; anything smaller goes through Ui.usd.
    public static String big(double x) {
        // For example 1.5e12 becomes "$1.50T"; NaN fails the comparison and goes to Ui.usd.
        if (x >= 1e12) return String.format(Locale.US, "$%.2fT", x / 1e12);
        return Ui.usd(x);
    }

    // ---- The coins ----

    /** CoinConsumer: the coin loaded, the sell goes to Live or Practice. */
    static void sellCoin(MainActivity a, Coin coin, boolean live, String major) {
        // Live sells are handed to realSheet with false and an empty callback; nothing is sold
        // here.
        if (live) {
            a.pop();
            a.realSheet(coin, false, new DispatchRunnable2(9));
            return;
        }
        // Practice positions are keyed by the coin's pool, so without one a note is shown and the
        // sheet stays open.
        if (!a.book.pos.containsKey(coin.pool)) { Picks.Note.make(a, "You don't hold any " + major + " in practice.", 0).show(); return; }
        a.pop();
        // sellPct is a whole percent turned into a fraction, e.g. 25 becomes 0.25; sellHand
        // returns null on success or a message that is shown as is.
        String err = a.book.sellHand(coin, a.sellPct() / 100.0);
        Picks.Note.make(a, err == null ? "Sold " + a.sellPct() + "% of " + major + " (practice)." : err, 0).show();
        a.paintBalance();
    }

    /** DispatchRunnable2 9: a live sell from here needs nothing after it. */
    static void doNothing() {}

    private static void openBuySheet(MainActivity a, String major, View anchor) {
        // The Coin is loaded before pop, so this sheet stays open while a fresh load runs.
        withCoin(a, major, new ResultConsumer(a, 3));
    }

    /** ResultConsumer 3: the coin loaded, the sheet closes and the buy starts. */
    static void flashBuyCoin(MainActivity a, Coin c) { a.pop(); a.flashBuy(c); }

    /** ClickDispatcher3 17: Buy. */
    static void openTrade(MainActivity a, String major, View v) { openBuySheet(a, major, v); }

    /** TopBarClickListener 0: Sell; the Coin is resolved first, then sellCoin picks Live or Practice. */
    static void openBuySheet(MainActivity a, String major, boolean live, View v) {
        withCoin(a, major, new CoinConsumer(live, a, major));
    }

    static void openDeposit(MainActivity a, View anchor) {
        a.pop(); a.moneySheet(true);
    }

    // ---- The trade panel ----

    // The coin's icon, its name and symbol, the last known price, market cap and
    // volume, a chart with the four ranges, and the trade buttons.
    public static void major(MainActivity a, String major) {
        LinearLayout body = a.openSheet();
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(new Views.Icon(a, major.toLowerCase(Locale.US), 0), new LinearLayout.LayoutParams(a.dp(26), a.dp(26)));
        TextView title = Ui.text(a, NAME.get(major) + "  " + major, 18, 0xFFB8B8B8, true);
        title.setPadding(a.dp(10), 0, 0, 0); head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); head.setPadding(a.dp(6), 0, a.dp(6), a.dp(6));
        body.addView(head);

        // Only SOL and ETH are checked by name; any other major falls through to btcUsd.
        double known = "SOL".equals(major) ? a.solUsd : "ETH".equals(major) ? a.ethUsd : a.btcUsd;
        LinearLayout priceBox = new LinearLayout(a);
        priceBox.setGravity(Gravity.BOTTOM);
        priceBox.setPadding(a.dp(6), 0, a.dp(6), 0);
        priceBox.addView(Ui.text(a, Double.isNaN(known) ? "…" : Ui.money(known), 26, Ui.GREEN, true));
        TextView move = Ui.medium(a, "", 14, Ui.DIM);
        move.setPadding(a.dp(10), 0, 0, a.dp(4)); priceBox.addView(move); body.addView(priceBox);
        // market cap and 24 hour volume, from CoinGecko.
        TextView stats = Ui.text(a, "Market cap …  ·  Volume 24h …", 13, Ui.MUTED, false);
        stats.setPadding(a.dp(6), a.dp(6), a.dp(6), a.dp(10)); body.addView(stats);

        // the chart, with a row of ranges under it.
        Look.Spark chart = new Look.Spark(a);
        body.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(120)));
        TextView change = Ui.text(a, "", 12, Ui.DIM, false);
        change.setPadding(a.dp(6), a.dp(4), 0, 0); body.addView(change);
        LinearLayout rangeRow = new LinearLayout(a);
        rangeRow.setPadding(a.dp(6), a.dp(8), 0, a.dp(12));
        TextView[] pills = new TextView[RANGES.length];
        // Shared by the first paint and every pill click; it reads the static range, so each click
        // sets range before running it.
        Runnable draw = new DeferredTask(pills, major, a, chart, move, change, 7);
        for (int i = 0; i < RANGES.length; i++) {
            final int idx = i;
            pills[i] = Ui.medium(a, (String) RANGES[i][0], 13, Ui.DIM);
            pills[i].setGravity(Gravity.CENTER);
            pills[i].setPadding(a.dp(14), a.dp(6), a.dp(14), a.dp(6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = a.dp(6); rangeRow.addView(pills[i], lp);
            pills[i].setOnClickListener(v -> { TopBar.range = idx; draw.run(); });
        }
        body.addView(rangeRow);
        // The first draw uses whichever range was picked last, not always 1D.
        draw.run();
        // stats for the open coin, by the major's coingecko id.
        Net.get("https://api.coingecko.com/api/v3/simple/price?ids=" + GECKO_ID.get(major) + "&vs_currencies=usd&include_market_cap=true&include_24hr_vol=true", null, new LabelDone(stats, 1, major));

        // Buy and Sell side by side, and a note under them.
        boolean live = a.live();
        LinearLayout trade = new LinearLayout(a);
        trade.setPadding(a.dp(6), 0, a.dp(6), 0);
        // SOL on Live gets a single deposit button instead of Buy and Sell.
        if ("SOL".equals(major) && live) {
            // On Live, SOL has a single Add funds button instead.
            TextView addSol = Ui.hollowButton(a, "+  Add funds", Ui.GREEN);
            addSol.setTextColor(0xFFB8B8B8);
            addSol.setOnClickListener(new ButtonRouter(a, 26));
            trade.addView(addSol, new LinearLayout.LayoutParams(-1, -2));
        } else {
            TextView buy = Ui.hollowButton(a, "Buy " + Extras.label(a), 0xFF2EE6A8);
            buy.setTextColor(0xFFB8B8B8);
            String sellLabel = "Sell " + a.sellPct() + "%";
            TextView sell = Ui.hollowButton(a, sellLabel, Ui.RED);
            sell.setTextColor(0xFFB8B8B8);
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, -2, 1); bl.rightMargin = a.dp(8);
            trade.addView(buy, bl); trade.addView(sell, new LinearLayout.LayoutParams(0, -2, 1));
            buy.setOnClickListener(new ClickDispatcher3(a, major, 17));
            // The Coin is resolved first, then sellCoin picks Live or Practice from the live flag
            // captured when this page opened.
            sell.setOnClickListener(new TopBarClickListener(a, major, live));
        }
        body.addView(trade);
        TextView note = Ui.text(a,
            live ? ("SOL".equals(major)
              ? "SOL pays for every real trade. Add it by card or from another wallet."
              : "Real money: trades the wrapped " + major + " coin on Solana.")
              : "Practice money.",
            12, Ui.DIM, false);
        note.setSingleLine(false); note.setPadding(a.dp(6), a.dp(8), a.dp(6), 0);
        body.addView(note);
    }

    // Mark the picked range, then pull its price series and draw it into the
    // chart; the move goes next to the price, a failure note under the chart (DeferredTask 7).
    static void updateSpark(TextView[] pills, MainActivity a, String major,
                                    Look.Spark chart, TextView move, TextView change) {
        for (int i = 0; i < pills.length; i++) {
            pills[i].setTextColor(i == range ? 0xFFB8B8B8 : Ui.DIM);
            pills[i].setBackground(Ui.lit(a, i == range ? Ui.alpha(Ui.PURPLE, 0.7f) : 0xFF2B2B2B, 999));
        }
        // Captured so the callback can tell whether this answer is still wanted when it arrives.
        final int wanted = range;
        series(major, wanted, series -> {
            // A slower fetch for an older range would otherwise overwrite the chart of the range
            // now shown.
            if (range != wanted) return; // a newer range was already picked
            if (series == null) {
                chart.set(null);
                move.setText("");
                change.setText("Kraken didn't answer. Try again in a moment.");
                return;
            }
            change.setText("");
            // parseSeries guarantees at least two positive closes, so the division below is
            // defined; with first 100 and last 110, pct is (1.1 - 1) * 100 = 10 and the line is
            // green.
            double first = series[0], last = series[series.length - 1];
            chart.force = last < first ? Ui.RED : Ui.GREEN;
            chart.set(series);
            double pct = (last / first - 1) * 100;
            // The label is lowercased, so "1D" reads "1d" and "ALL" becomes "all time".
            move.setText(Ui.pct(pct) + "  " + ((String) RANGES[wanted][0]).toLowerCase(Locale.US).replace("all", "all time"));
            move.setTextColor(Ui.moveColor(pct));
        });
    }

    // Fetch from Kraken (or reuse a cache younger than two minutes of) the close
    // prices for one major and range.
    public static void series(String major, int range, Consumer<double[]> done) {
        String key = major + "|" + range;
        Object[] hit = SERIES.get(key);
        // Reuses a hit younger than 120 000 ms, two minutes; older entries are fetched again and
        // replaced.
        if (hit != null && System.currentTimeMillis() - (Long) hit[0] < 120_000) {
            done.accept((double[]) hit[1]);
            return;
        }
        // The candle length in minutes comes from the range's second column; range 0 asks for
        // interval=15, so keeping 96 candles covers 24 hours, and 1W keeps 168 hourly candles,
        // seven days.
        String url = "https://api.kraken.com/0/public/OHLC?pair=" + KR.get(major)
            + "&interval=" + RANGES[range][1];
        Net.get(url, null, new PriceCallback(range, 4, done, key));
    }

    /** PriceCallback (default): Kraken's answer for one major and range. */
    static void parseSeries(int range, String key, Consumer<double[]> done, String raw, Exception err) {
        // Any failure, including an empty or unreadable answer, comes back from parseSeries as
        // null; err itself is not read.
        double[] closes = parseSeries(range, raw);
        // Failures are not cached, so the next click on the same range tries again.
        if (closes != null) SERIES.put(key, new Object[]{System.currentTimeMillis(), closes});
        done.accept(closes);
    }

    // The positive close prices of the range's candles, or null when there are
    // fewer than two or the answer can't be read.
    private static double[] parseSeries(int range, String raw) {
        double[] closes = null;
        try {
            JSONObject res = new JSONObject(raw).getJSONObject("result");
            JSONArray rows = null;
            Iterator<String> it = res.keys();
            // The result object holds the candle array under the pair's key next to "last"; the
            // loop takes every key but "last", keeping the final one if there are several.
            while (it.hasNext()) { String k = it.next(); if (!"last".equals(k)) rows = res.getJSONArray(k); }
            int keep = (Integer) RANGES[range][2];
            // With 720 candles and keep 96, from is 624, leaving the newest 96; keep 0 for ALL, or
            // fewer rows than keep, starts at 0.
            int from = keep > 0 && rows.length() > keep ? rows.length() - keep : 0;
            ArrayList<Double> list = new ArrayList<Double>();
            for (int i = from; i < rows.length(); i++) {
                // Index 4 of each candle is taken as the close price, read as a string and parsed.
                double c = Double.parseDouble(rows.getJSONArray(i).getString(4)); // close
                // Zero or negative closes are skipped, so first can never be zero when the percent
                // move is worked out.
                if (c > 0) list.add(c);
            }
            if (list.size() >= 2) {
                closes = new double[list.size()];
                for (int i = 0; i < closes.length; i++) closes[i] = list.get(i);
            }
        } catch (Exception ignored) { }
        return closes;
    }

    // Shows market cap and 24h volume under the price (CoinGecko; LabelDone).
    static void showMarketStats(String major, TextView stats, String raw, Exception err) {
        try {
            // The answer is keyed by the CoinGecko id, the same one put into the request.
            JSONObject d = new JSONObject(raw)
                .getJSONObject(GECKO_ID.get(major));
            // optDouble yields NaN for a missing field, which big hands on to Ui.usd.
            stats.setText("Market cap " + big(d.optDouble("usd_market_cap"))
                + "  ·  Volume 24h " + big(d.optDouble("usd_24h_vol")));
        } catch (Exception ignored) { stats.setText(""); }
    }

    // The major's Coin, loaded by its mint and kept for 20 seconds.
    public static void withCoin(MainActivity a, String major, Consumer<Coin> done) {
        Coin coin = COIN.get(major);
        Long at = COIN_AT.get(major);
        // A Coin loaded within the last 20 000 ms is reused without a network call.
        if (coin != null && at != null && System.currentTimeMillis() - at < 20_000) {
            done.accept(coin);
            return;
        }
        // Each finished load replaces the cached Coin and restarts its 20-second window before the
        // caller gets it.
        Feed.loadMint(a, MINT.get(major), major, new ConsumerDispatch(major, 4, done));
    }

    /** ConsumerDispatch (default): the loaded Coin is kept, then handed on. */
    static void cacheCoin(String major, Consumer<Coin> done, Coin c) {
        COIN.put(major, c);
        COIN_AT.put(major, System.currentTimeMillis());
        done.accept(c);
    }
}
