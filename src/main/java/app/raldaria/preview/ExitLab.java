/*
 * Builds the Exit Lab page, which judges past sales against current prices. load takes the last
 * sale of each pool from the shared trade book, keeping only the current mode, and asks
 * activity.multi for the current coins. It then hands both to showRows, which pairs each sale
 * with its coin by pool and works out the percentage move and dollar difference since the sale. It tallies
 * coins that moved more than 5% either way and renders a headline, two total tiles, a note and one
 * row per sale. open builds the page around the exit rules section and reloads only the results
 * column on pull.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Compares the last sale of each coin with where that coin's price is now.
final class ExitLab {
    private ExitLab() {}

    /**
     * Clears the results column before anything else, so a pull-to-refresh replaces the old rows
     * instead of appending to them.
     */
    public static void load(MainActivity activity, LinearLayout layout) {
        layout.removeAllViews();
        // Last sale per pool in the current mode (practice or live), at most 30 pools.
        LinkedHashMap<String, Book.Trade> sales = new LinkedHashMap<>();
        for (Book.Trade trade : activity.book.trades) {
            // Keeps trades whose side does not end in "buy" and whose "live-" prefix matches the
            // current mode, so practice and live sales never mix in one run.
            if (!trade.side.endsWith("buy") && trade.side.startsWith("live-") == activity.live()) {
                String pool = trade.pool;
                // Only the first qualifying trade seen for a pool is kept, in the book's order;
                // later ones for that pool are skipped. A positive sale price is required because
                // show divides by it. Once 30 pools are collected, every further pool is ignored.
                if (pool != null && !pool.isEmpty() && trade.price > 0.0 && !sales.containsKey(trade.pool)
                        && sales.size() < 30) {
                    sales.put(trade.pool, trade);
                }
            }
        }
        if (sales.isEmpty()) {
            layout.addView(activity.status("Sell a coin first. Exit Lab compares each sale with where the coin is now."));
            return;
        }
        layout.addView(activity.status("Loading today's prices\u2026"));
        ArrayList<String> pools = new ArrayList<>(sales.keySet());
        // The callback receives the coins found for these pools; an empty list is treated as a
        // failed fetch.
        activity.multi(pools, new MultiCallback(activity, layout, sales, pools, 7));
    }

    /** MultiCallback 7: the prices, or one more try. */
    static void showOrRetry(MainActivity activity, LinearLayout layout, LinkedHashMap<String, Book.Trade> sales,
            ArrayList<String> pools, List<Coin> coins) {
        if (!coins.isEmpty()) {
            // The retry below happens at most once: its result goes straight to showRows even when
            // empty, and showRows then posts the "didn't answer" status.
            showRows(activity, layout, sales, coins);
            return;
        }
        // No prices came back: ask once more after a short wait.
        Net.MAIN.postDelayed(new ArgsTask(activity, pools, layout, sales, 11), 2500L);
    }

    /** ArgsTask 11: the second and last ask for the prices. */
    static void loadPrices(MainActivity activity, LinearLayout layout, Map<String, Book.Trade> sales, List<String> pools) {
        activity.multi(pools, new MultiCallback3(activity, layout, sales, 0));
    }

    /** PullRefresh 5: pulling reloads the results column. */
    static void reloadLab(LinearLayout results, MainActivity activity) { load(activity, results); }

    /** MenuClickListener 5: a sale's row opens its coin. */
    static void openCoinClick(MainActivity activity, Coin coin, View v) { activity.openCoin(coin); }

    public static void open(MainActivity activity) {
        LinearLayout page = activity.page("Exit Lab");
        LinearLayout content = activity.column();
        content.setPadding(activity.dp(14.0F), activity.dp(4.0F), activity.dp(14.0F), activity.dp(24.0F));
        // The exit rules section sits above the results column in the same scroller.
        Lab.exitRules(activity, content);
        LinearLayout results = activity.column();
        content.addView(results);
        // -1 is MATCH_PARENT; height 0 with weight 1 lets the pullable scroller fill the rest of
        // the page. Pulling re-runs load on the results column only.
        page.addView(activity.pullable(activity.scroller(content), new PullRefresh(results, activity, 5)),
                new LinearLayout.LayoutParams(-1, 0, 1.0F));
        activity.push(page);
        // The first load runs after the page is pushed, so the loading status shows on the visible
        // page.
        load(activity, results);
    }

    /**
     * Builds one tappable row for a sale: the symbol badge, the sale time and sale vs current
     * price, then the move and a verdict on the right. Tapping opens the coin.
     */
    public static View row(MainActivity activity, Book.Trade trade, Coin coin, double change, double diff) {
        LinearLayout layout = new LinearLayout(activity);
        // 16 is Gravity.CENTER_VERTICAL.
        layout.setGravity(16);
        layout.setPadding(activity.dp(4.0F), activity.dp(10.0F), activity.dp(4.0F), activity.dp(10.0F));
        layout.setBackground(activity.pressable());
        layout.addView(activity.initials(trade.symbol),
                new LinearLayout.LayoutParams(activity.dp(38.0F), activity.dp(38.0F)));
        LinearLayout info = activity.column();
        info.setPadding(activity.dp(12.0F), 0, activity.dp(8.0F), 0);
        info.addView(Ui.text(activity, trade.symbol, 15.0F, -4671304, true));
        TextView sold = Ui.text(activity,
                "Sold " + MainActivity.ago(trade.at) + " at " + Ui.price(trade.price) + " \u00b7 now "
                + Ui.price(coin.price), 12.0F, Ui.DIM, false);
        sold.setPadding(0, activity.dp(4.0F), 0, 0);
        info.addView(sold);
        layout.addView(info, new LinearLayout.LayoutParams(0, -2, 1.0F));
        LinearLayout right = activity.column();
        // 8388613 is Gravity.END, which right-aligns the move and the verdict.
        right.setGravity(8388613);
        // Within 5% either way counts as even.
        boolean even = Math.abs(change) <= 5.0;
        TextView since = Ui.medium(activity, Ui.pct(change) + " since", 14.0F,
                even ? Ui.DIM : change > 0.0 ? Ui.GREEN : Ui.RED);
        since.setGravity(8388613);
        right.addView(since);
        String verdict;
        if (even) {
            verdict = "about even";
        } else if (change > 0.0) {
            // Above the band, diff is what holding would have gained. Example: 10 units sold for
            // $20, now $3 each, gives diff 10, shown as "missed $10".
            verdict = "missed " + Ui.money(diff);
        } else {
            // Below the band, diff is negative and is flipped for display. Example: 10 units sold
            // for $20, now $1.50, gives diff -5, shown as "saved $5".
            verdict = "saved " + Ui.money(-diff);
        }
        TextView verdictView = Ui.text(activity, verdict, 12.0F, Ui.DIM, false);
        verdictView.setGravity(8388613);
        verdictView.setPadding(0, activity.dp(4.0F), 0, 0);
        right.addView(verdictView);
        layout.addView(right);
        layout.setOnClickListener(new MenuClickListener(activity, coin, 5));
        // Held, the row opens the share sheet of the sells with this one in focus.
        layout.setOnLongClickListener(v -> { ShareMore.open(activity, trade, coin.image); return true; });
        return layout;
    }

    /**
     * Expects the map load built, with a positive price on every trade, and the coins fetched for
     * those pools.
     */
    public static void showRows(MainActivity activity, LinearLayout layout, Map<String, Book.Trade> map, List<Coin> list) {
        layout.removeAllViews();
        // Indexes the coins by pool so each sale finds its current coin; a pool with no coin is
        // silently skipped.
        HashMap<String, Coin> byPool = new HashMap<>();
        for (Coin coin : list) {
            byPool.put(coin.pool, coin);
        }
        ArrayList<View> rows = new ArrayList<>();
        int compared = 0;
        int higher = 0;
        int lower = 0;
        double added = 0.0;
        double saved = 0.0;
        for (Book.Trade trade : map.values()) {
            Coin coin = byPool.get(trade.pool);
            if (coin != null && !Double.isNaN(coin.price)) {
                double price = coin.price;
                // NaN was ruled out above, so this admits only positive prices.
                if (!(price <= 0.0)) {
                    compared++;
                    // Example: sold at 2.0 and now 3.0 gives (1.5 - 1) * 100 = 50%.
                    double change = (price / trade.price - 1.0) * 100.0;
                    // What the sold units are worth now, minus what the sale brought in.
                    double diff = trade.units * price - trade.usd;
                    // Coins within ±5% still count in compared and get a row, but add to neither
                    // total.
                    if (change > 5.0) {
                        higher++;
                        added += diff;
                    } else if (change < -5.0) {
                        lower++;
                        // diff is negative here, so saved grows by the amount the sale avoided
                        // losing.
                        saved -= diff;
                    }
                    rows.add(row(activity, trade, coin, change, diff));
                }
            }
        }
        // Reached when no sale found a priced coin, including after load's single retry.
        if (compared == 0) {
            layout.addView(activity.status("The price service didn't answer. Pull down to try again."));
            return;
        }
        TextView headline = Ui.text(activity,
                higher > lower && added > saved
                ? "You tend to sell too early: " + higher + " of " + compared + " coins went higher after you sold."
                : lower > higher && saved > added
                ? "Your exits are working: " + lower + " of " + compared + " coins fell after you sold."
                : "No clear lean either way yet: " + higher + " went higher after you sold and " + lower + " went lower.",
                15.5F, -4671304, true);
        headline.setSingleLine(false);
        headline.setLineSpacing(activity.dp(2.0F), 1.0F);
        headline.setPadding(activity.dp(4.0F), activity.dp(10.0F), activity.dp(4.0F), activity.dp(12.0F));
        layout.addView(headline);
        LinearLayout tiles = new LinearLayout(activity);
        // Totals under half a cent in magnitude are drawn dim rather than green.
        tiles.addView(tile(activity, "Holding would have added", Ui.signedMoney(added),
                Math.abs(added) < 0.005 ? Ui.DIM : Ui.GREEN), new LinearLayout.LayoutParams(0, -2, 1.0F));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
        params.leftMargin = activity.dp(8.0F);
        tiles.addView(tile(activity, "Selling saved you", Ui.money(saved), Math.abs(saved) < 0.005 ? Ui.DIM : Ui.GREEN),
                params);
        layout.addView(tiles);
        TextView note = Ui.text(activity,
                "Measured against each coin's price now, not its best moment after you sold. Your last sale of each coin, practice and real.",
                12.0F, Ui.DIM, false);
        note.setSingleLine(false);
        note.setPadding(activity.dp(4.0F), activity.dp(10.0F), activity.dp(4.0F), activity.dp(8.0F));
        layout.addView(note);
        // Rows are added after the headline, tiles and note, so the summary stays on top.
        for (View view : rows) {
            layout.addView(view);
        }
        // The key passed to Motion.settle includes the row count, so it changes when the number of
        // rows does.
        Motion.settle(layout, "exitlab" + rows.size());
    }

    /**
     * Builds one boxed total: a wrapping label over a larger value in the given colour.
     */
    public static View tile(MainActivity activity, String label, String value, int color) {
        LinearLayout layout = activity.column();
        layout.setPadding(activity.dp(12.0F), activity.dp(10.0F), activity.dp(10.0F), activity.dp(12.0F));
        layout.setBackground(Ui.box(activity, -15987700, Ui.LINE, 10.0F));
        TextView labelView = Ui.text(activity, label, 12.0F, Ui.TEXT, false);
        labelView.setSingleLine(false);
        layout.addView(labelView);
        TextView valueView = Ui.text(activity, value, 18.0F, color, false);
        valueView.setPadding(0, activity.dp(8.0F), 0, 0);
        layout.addView(valueView);
        return layout;
    }
}
