/*
 * Builds several secondary screens and inline sections of the app from Android views and JSON: a
 * look back at sold coins, a news list, a log of practice trades, quiet-hour chips and an address
 * check. Screen builders follow one pattern: `a.page` makes a page, a padded column goes inside a
 * scroller that takes the page's remaining height, and `a.push` shows it before content is added.
 * Data comes from `Book.shared`, from `SharedPreferences`, or from `Net` callbacks that add rows
 * when responses arrive. The small static helpers act as click handlers, so each listener lambda
 * only forwards its captured values.
 */
package app.raldaria.preview;

import android.content.SharedPreferences;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Pages {
    private Pages() {
    }

    /**
     * TradeClickListener 0: opens the coin page for a held-trade row, using the trade's mint and
     * symbol.
     */
    static void onTradeClick(MainActivity a, Book.Trade t, View v) {
        Feed.openMint(a, t.mint, t.symbol);
    }

    /**
     * Saves the chosen quiet-hour range and repaints every chip. A chip shows as selected only
     * when its row of `times` is the same array object as `t`, so exactly the clicked chip lights
     * up.
     */
    static void applyQuietHours(SharedPreferences sp, int s, int e, List<View> chips, MainActivity a, String[][] times, String[] t, View v) {
        sp.edit().putInt("qfrom", s).putInt("qto", e).apply();
        for (int i = 0; i < chips.size(); i++)
            Journal.paint(a, (TextView) chips.get(i), times[i] == t);
    }

    // What each sold coin did in the day after the sale: the peak of its pool's candles times what
    // was taken out. Pools are read one at a time, 1.2 seconds apart, and the summary line updates
    // as each one comes back. Each line opens that coin's page.
    public static void held(MainActivity a) {
        // A weight of 1 with height 0 lets the scroller fill whatever height the page has left
        // below its header.
        LinearLayout p = a.page("What if I'd held");
        LinearLayout col = a.column();
        col.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(28));
        p.addView(a.scroller(col), new LinearLayout.LayoutParams(-1, 0, 1));
        a.push(p);

        Book b = Book.shared(a);
        ArrayList<Book.Trade> sells = new ArrayList<>();
        for (Book.Trade t : b.trades) {
            // Keeps sells only, from the current mode: `live-` trades in live mode, practice
            // trades otherwise. Each trade also needs a pool to query and a positive amount taken
            // out.
            if (!t.side.endsWith("buy") && t.side.startsWith("live-") == a.live()
                    && t.pool != null && !t.pool.isEmpty() && t.usd > 0)
                sells.add(t);
        }
        if (sells.isEmpty()) {
            col.addView(Account.sub(a, "Sell something first. Every trade you closed shows here with how far the coin went after you got out."));
            return;
        }
        while (sells.size() > 25) sells.remove(sells.size() - 1);
        col.addView(Account.sub(a,
            "How far each coin went in the day after you sold, at its peak, times what you took out. "
                + "Left behind is a run you missed; saved is a fall you got out ahead of."));
        TextView summary = Ui.medium(a, "Reading the prices after you sold…", 15, Ui.TEXT);
        summary.setPadding(0, a.dp(4), 0, a.dp(10));
        col.addView(summary);
        LinearLayout rows = a.column();
        col.addView(rows);

        // The totals (left behind, saved) and the counter are shared by every step and every
        // network callback.
        final double[] totals = {0, 0};
        final int[] done = {0};
        // Holding the step (TileRunnable 2, runPriceCheck) in an array lets the callback post it
        // again.
        final Runnable[] step = new Runnable[1];
        step[0] = new TileRunnable(done, sells, col, summary, totals, a, rows, step);
        step[0].run();
    }

    /** TileRunnable 2: reads the next sold pool's candles, adds its line and the totals, and posts
     *  itself again 1.2 s after each answer. */
    static void runPriceCheck(int[] done, ArrayList<Book.Trade> sells, LinearLayout col, TextView summary, double[] totals,
            MainActivity a, LinearLayout rows, Runnable[] step) {
        // Keeps reading while the page is shown; the first pool is always read.
        if (done[0] < sells.size() && (col.isAttachedToWindow() || done[0] <= 0)) {
            final Book.Trade t = sells.get(done[0]++);
            // Looks at most one day past the sale and never past now. A sale 3 hours ago gives
            // an `until` of now and `secs` of 10800.
            long until = Math.min(System.currentTimeMillis(), t.at + 86400000L);
            long secs = Math.max(60, (until - t.at) / 1000L);
            // Six hours or less uses 5-minute candles, so 300 of them cover 25 hours. Longer
            // windows use hourly candles, so 300 cover the full day. The example's 10800
            // seconds picks 5-minute candles.
            String tf = secs <= 21600 ? "minute" : "hour";
            int agg = "minute".equals(tf) ? 5 : 1;
            String u = "https://api.geckoterminal.com/api/v2/networks/solana/pools/" + t.pool
                + "/ohlcv/" + tf + "?aggregate=" + agg + "&limit=300&currency=usd&before_timestamp="
                + (until / 1000L + 60);
            Net.get(u, null, (b2, err) -> {
                // Sale price is proceeds per unit when units are known; otherwise the trade's
                // recorded price. `peak` stays NaN until a candle in range is found.
                double sold = t.units > 0 ? t.usd / t.units : t.price, peak = Double.NaN;
                try {
                    JSONArray lst = new JSONObject(b2).getJSONObject("data")
                        .getJSONObject("attributes").getJSONArray("ohlcv_list");
                    for (int i = 0; i < lst.length(); i++) {
                        JSONArray c = lst.getJSONArray(i);
                        long ts = c.getLong(0) * 1000L;
                        // Includes a candle that opened up to 5 minutes before the sale, since
                        // its span covers the sale moment. Index 0 is the open time in seconds
                        // and index 2 is the high.
                        if (ts + 300000L >= t.at && ts <= until) {
                            double hi = c.getDouble(2);
                            peak = Double.isNaN(peak) ? hi : Math.max(peak, hi);
                        }
                    }
                } catch (Exception ignored) {}
                // Example: $50 out for 1000 units is a sale price of 0.05. A peak of 0.08
                // gives +60%, and `his` is $30 left behind. A peak of 0.04 gives −20%, which
                // is −$10 and adds $10 to saved.
                double pct = !Double.isNaN(peak) && sold > 0 ? (peak / sold - 1.0) * 100.0 : Double.NaN;
                double his = Double.isNaN(pct) ? Double.NaN : t.usd * pct / 100.0;
                if (!Double.isNaN(his)) { if (his > 0) totals[0] += his; else totals[1] -= his; }
                LinearLayout line = new LinearLayout(a);
                line.setGravity(Gravity.CENTER_VERTICAL);
                line.setPadding(0, a.dp(8), 0, a.dp(8));
                LinearLayout l = a.column();
                l.addView(Ui.medium(a, t.symbol, 14.5f, -4671304));
                l.addView(Ui.text(a, "You took out " + Ui.money(t.usd)
                    + " · " + MainActivity.ago(t.at) + (Double.isNaN(pct) ? " · no prices after"
                    : " · then " + (pct >= 0 ? "ran " : "fell ") + Ui.pct(pct).replace("+", "").replace("-", "")),
                    12, Ui.DIM, false));
                line.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
                // Amounts under half a cent show as a dimmed "$0.00" rather than a tiny Left
                // or Saved figure.
                line.addView(Ui.medium(a, Double.isNaN(his) ? "—" : Math.abs(his) < 0.005 ? "$0.00"
                    : his > 0 ? "Left " + Ui.money(his) : "Saved " + Ui.money(-his),
                    14f, Double.isNaN(his) || Math.abs(his) < 0.005 ? Ui.DIM : his > 0 ? Ui.RED : Ui.GREEN));
                // Rows without a mint have no click handler, since there would be no coin page
                // to open.
                if (t.mint != null)
                    line.setOnClickListener(new TradeClickListener(a, t, 0));
                rows.addView(line);
                summary.setText("Left behind " + Ui.money(totals[0]) + " · saved " + Ui.money(totals[1])
                    + (done[0] < sells.size() ? "  (reading…)" : ""));
                // Each response, even a failed one, posts the next read 1.2 seconds later.
                // This spaces out requests to the candle service.
                Net.MAIN.postDelayed(step[0], 1200);
            });
            return;
        }
        // Reached when every sale is read or the page has been closed. It drops the
        // "(reading…)" marker.
        summary.setText("Left behind " + Ui.money(totals[0]) + " · saved " + Ui.money(totals[1]));
    }

    public static void news(MainActivity a, LinearLayout box) {
        LinearLayout ncol = a.column();
        // Inserted at index 0 so the news sits above whatever `box` already holds. It starts
        // empty, so nothing shows until the response is parsed.
        box.addView(ncol, 0);
        String msub = "https://backend.example";
        // Asks for the eight newest announcements, newest first.
        Net.request("GET", msub + "/rest/v1/announcements?select=id,title,body,kind,created_at&order=created_at.desc&limit=8", null, Net.supabase(),
                new ResultDispatcher2(ncol, a, 11));
    }

    /** ResultDispatcher2 11: the announcements, newest first, above what the box held. */
    static void showNews(LinearLayout ncol, MainActivity a, String body, Exception e) {
        JSONArray arr;
        try {
            arr = new JSONArray(body);
        } catch (Exception ignored) {
            // A body that is not a JSON array adds nothing at all, not even the heading. The
            // same holds for an empty list.
            return;
        }
        if (arr.length() == 0) return;
        TextView h = Ui.text(a, "News from Raldaria", 16, -4671304, true);
        h.setPadding(0, a.dp(6), 0, a.dp(4));
        ncol.addView(h);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject n = arr.optJSONObject(i);
            if (n == null) continue;
            LinearLayout row = a.column();
            row.setPadding(0, a.dp(8), 0, a.dp(8));
            // Warnings get "!", updates get "↻", and any other or missing kind gets "★".
            String kicon = "warning".equals(n.optString("kind")) ? "!  " : "update".equals(n.optString("kind")) ? "↻  " : "★  ";
            TextView title = Ui.medium(a, new StringBuilder(kicon).append(n.optString("title")).toString(), 14.5f, -4671304);
            row.addView(title);
            // A JSON null body is checked first, so it is treated as empty and the body line
            // is left out.
            String nbody = n.isNull("body") ? "" : n.optString("body");
            if (!nbody.isEmpty()) {
                TextView bb = Ui.text(a, nbody, 13f, Ui.TEXT, false);
                bb.setSingleLine(false);
                bb.setPadding(0, a.dp(3), 0, 0);
                row.addView(bb);
            }
            row.addView(Ui.text(a, Account.ago(n.optString("created_at")), 11.5f, Ui.DIM, false));
            ncol.addView(row);
        }
        // Heads whatever `box` held before, so that content reads as a separate section below
        // the news.
        TextView sep = Ui.text(a, "For you", 16, -4671304, true);
        sep.setPadding(0, a.dp(14), 0, a.dp(2));
        ncol.addView(sep);
    }

    public static void practice(MainActivity a) {
        LinearLayout p = a.page("Practice trades");
        LinearLayout col = a.column();
        col.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(28));
        p.addView(a.scroller(col), new LinearLayout.LayoutParams(-1, 0, 1));
        a.push(p);
        Book b = Book.shared(a);
        ArrayList<Book.Trade> tr = new ArrayList<>();
        double cost = 0;
        int sims = 0;
        // Counts every non-live trade as practice. Costs come from `Book.costs` on each trade's
        // dollar amount, not from a stored figure.
        for (Book.Trade t : b.trades) {
            if (t.side.startsWith("live-")) continue;
            tr.add(t);
            cost += Book.costs(t.usd);
            sims++;
        }
        JSONArray fails = b.failures();
        double failCost = 0;
        // Failed attempts may also have paid costs. They are added into the header's total; an
        // entry without a cost counts as 0.
        for (int i = 0; i < fails.length(); i++) failCost += fails.optJSONObject(i).optDouble("cost", 0);
        TextView head = Ui.medium(a, new StringBuilder().append(sims).append(sims == 1 ? " trade" : " trades").append(" · paid about ").append(Ui.money(cost + failCost)).append(" in costs").toString(), 15, Ui.TEXT);
        head.setPadding(0, a.dp(4), 0, a.dp(4));
        col.addView(head);
        col.addView(Account.sub(a, Book.realistic
            ? "Practice pays what a real trade would: price impact, the pool's 0.25%, Raldaria's "
                + String.format(Locale.US, "%.2f", Live.FEE_BPS / 100.0).replaceAll("\\.?0+$", "")
                + "% and network fees. A trade moving the price more than your "
                + Live.SLIPPAGE_BPS / 100 + "% slippage reverts."
            : "Practice costs are off (Trading settings), so these trades paid nothing."));
        col.addView(Account.small(a, "Slippage and costs: Trading settings", new ButtonRouter(a, 25)));
        if (fails.length() > 0) {
            col.addView(Account.head(a, "Failed"));
            // Shows at most 20 failures, in the order `failures()` returns them.
            for (int i = 0; i < fails.length() && i < 20; i++) {
                JSONObject f = fails.optJSONObject(i);
                LinearLayout fr = new LinearLayout(a);
                fr.setPadding(0, a.dp(6), 0, a.dp(6));
                LinearLayout fl = a.column();
                fl.addView(Ui.medium(a, f.optString("sym"), 14, -4671304));
                fl.addView(Ui.text(a, f.optString("why") + " · " + MainActivity.ago(f.optLong("at")), 12, Ui.DIM, false));
                fr.addView(fl, new LinearLayout.LayoutParams(0, -2, 1));
                double fc = f.optDouble("cost", 0);
                fr.addView(Ui.medium(a, fc > 0 ? "-" + Ui.money(fc) : "$0.00", 13, fc > 0 ? Ui.RED : Ui.DIM));
                col.addView(fr);
            }
        }
        col.addView(Account.head(a, "Trades"));
        if (tr.isEmpty()) {
            col.addView(Account.sub(a, "No practice trades yet."));
            return;
        }
        // Shows at most 100 practice trades. Only sells get a profit figure on the right.
        for (int i = 0; i < tr.size() && i < 100; i++) {
            Book.Trade t = tr.get(i);
            boolean buy = t.side.endsWith("buy");
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, a.dp(7), 0, a.dp(7));
            LinearLayout l = a.column();
            l.addView(Ui.medium(a, (buy ? "Bought " : "Sold ") + t.symbol, 14, -4671304));
            l.addView(Ui.text(a, Ui.money(t.usd) + " · costs about " + Ui.money(Book.costs(t.usd)) + " · " + MainActivity.ago(t.at), 12, Ui.DIM, false));
            row.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
            if (!buy)
                row.addView(Ui.medium(a, Clans.signed(t.pnl), 13.5f, Clans.moneyCol(t.pnl)));
            col.addView(row);
        }
    }

    /** ButtonRouter 25: the trading settings, from the practice trades page. */
    static void openTradingSettings(MainActivity a, View v) { a.tradingSettings(); }

    public static void quietHours(MainActivity a, LinearLayout box) {
        SharedPreferences sp = a.getSharedPreferences("alerts", 0);
        // Each preset is start hour, end hour and label. Some ranges wrap past midnight, such as
        // 23 to 7.
        String[][] times = {{"1", "9", "1 am to 9 am"}, {"23", "7", "11 pm to 7 am"}, {"22", "8", "10 pm to 8 am"}, {"0", "8", "Midnight to 8 am"}, {"2", "10", "2 am to 10 am"}};
        LinearLayout opts = new LinearLayout(a);
        ArrayList<View> chips = new ArrayList<>();
        int from = Alerts.quietFrom(a), to = Alerts.quietTo(a);
        for (String[] t : times) {
            int s = Integer.parseInt(t[0]), e = Integer.parseInt(t[1]);
            // A chip starts selected only when both its hours match the current quiet range.
            View chip = Journal.chip(a, t[2], s == from && e == to);
            chips.add(chip);
            // Captures this preset's hours and its array. The handler's identity check then finds
            // the clicked chip among all of them.
            chip.setOnClickListener(v -> applyQuietHours(sp, s, e, chips, a, times, t, v));
            opts.addView(chip, Journal.gap(a));
        }
        TextView h = Ui.text(a, "Quiet hours", 12.5f, Ui.DIM, false);
        h.setPadding(0, a.dp(2), 0, a.dp(6));
        box.addView(h);
        box.addView(Journal.strip(a, opts));
    }

    public static void rugCheck(MainActivity a) {
        LinearLayout p = a.page("Rug check");
        LinearLayout col = a.column();
        col.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(28));
        p.addView(a.scroller(col), new LinearLayout.LayoutParams(-1, 0, 1));
        a.push(p);
        col.addView(Account.sub(a, "Paste a coin's address. Its page opens with the safety scan (who can mint more, who holds it, the creator, insiders at launch) and the top wallets."));
        // Suggestions are turned off so the keyboard does not alter a pasted address.
        EditText box = a.field("Coin address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        col.addView(box);
        TextView msg = Clans.msg(a);
        View go = Account.button(a, "Check it", Ui.TEXT);
        go.setOnClickListener(v -> Pages.checkRugAddress(box, msg, a, v));
        col.addView(go);
        col.addView(msg);
    }

    static void checkRugAddress(EditText box, TextView msg, MainActivity a, View v) {
        // Trims spaces around a pasted address before checking it. An invalid entry only shows the
        // message and stays on this page.
        String m = box.getText().toString().trim();
        if (!Tx.validAddress(m)) {
            msg.setText("That isn't a Solana address.");
            return;
        }
        // Opens with an empty symbol since only the address is known here.
        Feed.openMint(a, m, "");
    }

}
