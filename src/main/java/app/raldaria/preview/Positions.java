/*
 * Builds the list rows and cards for held coins, and opens a held coin's detail screen after
 * filling in any missing market data. openRow draws a book position and stores its value and
 * percent views in deskFigs by pool. liveRow draws a live holding and works out profit from the
 * entry price and the current price. openHeld uses a cached full coin if one exists, opens at once
 * if the coin already has enough data, and otherwise starts a lookup through ask. ask fills the
 * coin through take, while a 2-second timer races the lookup. copied turns the saved copy log into
 * cards, each matched to an open book position.
 */
package app.raldaria.preview;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Positions {
    private Positions() {}

    public static View openRow(final MainActivity main, final Book.Pos p) {
        // Snapshot built before the listener so the click opens this exact coin; its mint is blank
        // when the position's mint is unknown.
        final Coin coin = held(p);
        final double pnl = p.pnl();
        // A zero or negative cost gives 0 instead of dividing by it; for example, cost 50 and pnl
        // 10 give 20%.
        final double pct = p.cost > 0 ? (pnl / p.cost) * 100.0 : 0;
        LinearLayout row = new LinearLayout(main);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Splits the spare row height evenly above and below the picture; for example, a row of 64
        // and a picture of 44 give 10 on each side.
        final int rdp = Ui.rdp(main, (Rules.row() - Rules.pic()) / 2f);
        row.setPadding(Ui.rdp(main, Rules.edge()), rdp, Ui.rdp(main, Rules.edge()), rdp);
        row.setBackground(main.pressable());

        ImageView ic = Views.circle(main);
        Img.into(ic, p.image, Ui.rdp(main, Rules.pic()), p.mint, p.symbol);
        row.addView(ic, new LinearLayout.LayoutParams(Ui.rdp(main, Rules.pic()), Ui.rdp(main, Rules.pic())));

        LinearLayout mid = main.column();
        mid.setPadding(main.dp(12), 0, main.dp(8), 0);
        // Uses the symbol when the name is null or empty.
        TextView sym = Ui.medium(main, p.name != null && !p.name.isEmpty() ? p.name : p.symbol, 15.0f, 0xFFEAEAEA);
        sym.setSingleLine(true);
        sym.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(sym);
        TextView sub = Ui.text(main, units(p.units) + " " + (p.symbol == null ? "" : p.symbol.toUpperCase(Locale.US)), 12.5f, Ui.DIM, false);
        sub.setPadding(0, main.dp(2), 0, 0);
        mid.addView(sub);
        row.addView(mid, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        LinearLayout right = main.column();
        right.setGravity(Gravity.END);
        final TextView money = Ui.medium(main, Ui.money(p.worth()), 15.0f, Ui.GREEN);
        money.setGravity(Gravity.END);
        right.addView(money);
        // A pnl under half a cent either way is drawn dim, as flat, instead of in the up or down
        // colour.
        final TextView perc = Ui.medium(main, Ui.pct(pct), 12.5f, Math.abs(pnl) < 0.005 ? Ui.DIM : Ui.moveColor(pct));
        perc.setGravity(Gravity.END);
        perc.setPadding(0, main.dp(4), 0, 0);
        right.addView(perc);
        // Only rows with a pool are registered, and a later row for the same pool replaces the
        // earlier views.
        if (p.pool != null) main.deskFigs.put(p.pool, new TextView[]{money, perc});
        row.addView(right);
        row.setOnClickListener(new PosClickListener(main, coin, p, 2));
        return row;
    }

    /** PosClickListener (default): a desk row opens its coin. */
    static void onRowClick(MainActivity main, Coin coin, Book.Pos p, View v) { openHeld(main, coin, p); }

    /** PosClickListener 1: a copied card's Coin button. */
    static void onHeldClick(MainActivity main, Coin held, Book.Pos p, View v) { openHeld(main, held, p); }

    /** MenuClickListener (default): a live holding opens its coin. */
    static void coinTap(MainActivity main, Coin c, View v) { main.openCoin(c); }

    /**
     * The caller passes heldUnits and worth; a NaN worth shows a dash instead of an amount.
     */
    public static View liveRow(final MainActivity main, final Coin c, final double heldUnits, final double worth) {
        LinearLayout row = new LinearLayout(main);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(main.dp(16), main.dp(10), main.dp(16), main.dp(10));
        row.setBackground(main.pressable());

        ImageView ic = Views.circle(main);
        Img.into(ic, c.image, main.dp(44), c.mint, c.symbol);
        row.addView(ic, new LinearLayout.LayoutParams(main.dp(44), main.dp(44)));

        LinearLayout mid = main.column();
        mid.setPadding(main.dp(12), 0, main.dp(8), 0);
        mid.addView(Ui.text(main, c.symbol, 15.5f, 0xFFB8B8B8, true));
        // A NaN entry means the book has no entry price for this mint, so the entry line below is
        // left out.
        Book.Trade lastBuy = main.book.lastLiveBuy(c.mint);
        double entry = main.book.liveEntry(c.mint);
        TextView sub = Ui.text(main,
                units(heldUnits) + " " + c.symbol
                        + (Double.isNaN(c.mcap) ? "" : " \u00b7 MC " + Ui.usd(c.mcap)),
                12.0f, Ui.DIM, false);
        sub.setPadding(0, main.dp(3), 0, 0);
        mid.addView(sub);
        if (!Double.isNaN(entry)) {
            TextView ent = Ui.text(main, "Entry " + Ui.price(entry)
                    + (lastBuy != null ? " \u00b7 opened " + MainActivity.ago(lastBuy.at) : ""), 12.0f, Ui.DIM, false);
            ent.setPadding(0, main.dp(2), 0, 0);
            mid.addView(ent);
        }
        row.addView(mid, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        LinearLayout right = main.column();
        right.setGravity(Gravity.END);
        TextView money = Ui.medium(main, Double.isNaN(worth) ? "\u2014" : Ui.money(worth), 15.0f, Ui.GREEN);
        money.setGravity(Gravity.END);
        right.addView(money);
        // The profit line needs an entry, a current price and a positive unit count. For example,
        // entry 0.002, price 0.003 and 1000 units give a pnl of 1.0 and a move of 50%.
        if (!Double.isNaN(entry) && !Double.isNaN(c.price) && heldUnits > 0) {
            double pnl = (c.price - entry) * heldUnits;
            // percent move of the current price over the entry price
            double p = (c.price / entry - 1.0) * 100.0;
            TextView perc = Ui.medium(main, Ui.signedMoney(pnl) + "  " + Ui.pct(p), 12.5f, Math.abs(pnl) < 0.005 ? Ui.DIM : Ui.moveColor(p));
            perc.setGravity(Gravity.END);
            perc.setPadding(0, main.dp(4), 0, 0);
            right.addView(perc);
        }
        row.addView(right);
        row.setOnClickListener(new MenuClickListener(main, c, 14));
        return row;
    }

    /**
     * Static guard shared by all calls, so only one lookup runs at a time; only finish clears it.
     */
    private static boolean opening;

    public static void openHeld(final MainActivity main, final Coin held, final Book.Pos bookPos) {
        // heldFull is keyed by pool. A cached coin gets the held image only if it has none, and it
        // takes the book price only when both prices are known and the held price is positive.
        Coin full = main.heldFull.get(held.pool);
        if (full != null) {
            if (full.image == null || full.image.isEmpty()) full.image = held.image;
            if (!Double.isNaN(held.price) && held.price > 0 && bookPos != null && !Double.isNaN(bookPos.price))
                full.price = bookPos.price;
            main.openCoin(full);
            return;
        }
        final boolean haveMint = held.mint != null && !held.mint.isEmpty();
        // A known mint plus a known market cap means the coin already carries market data, so no
        // lookup is needed.
        final boolean funded = haveMint && !Double.isNaN(held.mcap);
        final String pool = held.pool;
        // Also opens at once when there is no pool, or when the pool is shorter than 30
        // characters.
        if (funded || pool == null || pool.length() < 30) {
            main.openCoin(held);
            return;
        }
        if (opening) return;
        opening = true;
        // The stack size is saved so finish can tell whether the user has navigated since the tap.
        final int depth = main.stack.size();
        // Shared by the lookup callback and the delayed timer; whichever runs first opens the
        // coin, and the other returns at once.
        final boolean[] done = new boolean[1];
        // Opens the coin once, either after the lookup or after the timeout, unless the user moved on
        final Runnable finish = new DeferredCall2(done, main, depth, held, 5);
        // With a mint there is a single token query by mint. Without one, the pool is first
        // queried as a pair, and a token query by pool is kept as the fallback.
        final String backup = haveMint ? null : "https://api.dexscreener.com/latest/dex/tokens/" + pool;
        final String url = haveMint ? "https://api.dexscreener.com/latest/dex/tokens/" + held.mint : "https://api.dexscreener.com/latest/dex/pairs/solana/" + pool;
        ask(main, held, url, backup, bookPos, finish);
        // If the lookup takes longer than 2 seconds, the coin opens with the fields it has; a
        // later take still changes held, but nothing opens again.
        Net.MAIN.postDelayed(finish, 2000L);
    }

    /** DeferredCall2 5: opens the coin once, after the lookup or the timeout, unless the user moved on. */
    static void runFinishHeldOpen(boolean[] done, MainActivity main, int depth, Coin held) {
        if (done[0]) return;
        done[0] = true;
        opening = false;
        if (main.isFinishing() || main.stack.size() != depth) return;
        main.openCoin(held);
    }

    /**
     * Fetches url and picks a matching coin. If none matches, it retries once with backup, then
     * tries main.multi when a book position exists. Every path ends in exactly one call to finish.
     */
    private static void ask(final MainActivity main, final Coin held, final String url, final String backup, final Book.Pos bookPos, final Runnable finish) {
        Net.get(url, null, new DoneDispatcher5(2, backup, held, main, bookPos, finish));
    }

    /** DoneDispatcher5 2: the lookup's answer for ask. */
    static void onPositionResult(Coin held, String backup, MainActivity main, Book.Pos bookPos, Runnable finish, String body, Exception err) {
            if (body != null) {
                try {
                    Coin fresh = null;
                    // With a non-empty held mint, only coins with that mint count. The first
                    // candidate is kept, and later ones replace it only if their pool equals
                    // held.pool.
                    for (Coin c : Coin.parseDex(body)) {
                        if (!held.mint.isEmpty() && !held.mint.equals(c.mint)) continue;
                        if (fresh != null && !c.pool.equals(held.pool)) continue;
                        fresh = c;
                    }
                    // The retry passes null as backup, so there is at most one retry.
                    if (fresh == null && backup != null) { ask(main, held, backup, null, bookPos, finish); return; }
                    // Last resort, used only when there is a book position; finish runs inside the
                    // multi callback, so the return skips the call below.
                    if (fresh == null && bookPos != null) {
                        main.multi(Collections.singletonList(held.pool), new MultiCallback3(held, bookPos, finish, 9));
                        return;
                    }
                    if (fresh != null) take(held, fresh, bookPos);
                } catch (Exception ignored) {}
            }
            // Also reached on a null body, a network error, or a parse exception, so the guard and
            // timer are always released.
            finish.run();
    }

    /** MultiCallback3 (default): main.multi's coins for the held pool, then finish. */
    static void onCoinsListed(Coin held, Book.Pos bookPos, Runnable finish, java.util.List coins) {
        for (Object o : coins) { Coin c = (Coin) o; if (held.pool.equals(c.pool)) take(held, c, bookPos); }
        finish.run();
    }

    /**
     * Always overwrites the mint and the market statistics with the fresh values. The image and
     * price are filled only when missing or not positive. The book position's mint is fixed when
     * it is empty or equal to its pool.
     */
    private static void take(Coin held, Coin fresh, Book.Pos bookPos) {
        held.mint = fresh.mint;
        if (bookPos != null && (bookPos.mint == null || bookPos.mint.isEmpty() || bookPos.mint.equals(bookPos.pool)))
            bookPos.mint = fresh.mint;
        if (held.image == null || held.image.isEmpty()) held.image = fresh.image;
        if (Double.isNaN(held.price) || !(held.price > 0)) held.price = fresh.price;
        held.mcap = fresh.mcap; held.liquidity = fresh.liquidity; held.volume = fresh.volume;
        held.change = fresh.change; held.m5 = fresh.m5; held.h1 = fresh.h1; held.h6 = fresh.h6;
        held.buys = fresh.buys; held.sells = fresh.sells; held.dex = fresh.dex; held.createdAt = fresh.createdAt;
    }

    public static void copied(final MainActivity main, final LinearLayout box) {
        JSONArray log;
        // Reads the log from the copylog preferences; if it is missing or unreadable, an empty
        // list is used.
        try { log = new JSONArray(main.getSharedPreferences("copylog", 0).getString("log", "[]")); }
        catch (Exception e) { log = new JSONArray(); }
        TextView head = Ui.text(main, "Copied positions", 18.0f, 0xFFB8B8B8, true);
        head.setPadding(0, main.dp(18), 0, main.dp(4));
        box.addView(head);
        int shown = 0;
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < log.length(); i++) {
            JSONObject l = log.optJSONObject(i);
            if (l == null) continue;
            // Live entries are skipped.
            if (l.optBoolean("live")) continue;
            String mint = l.optString("m");
            // Only the first entry in log order is shown for each mint.
            if (!seen.add(mint)) continue;
            Book.Pos p = null;
            // Takes the first position whose pool has a trade with this mint. Failing that, it
            // takes one whose pool has a trade with the same symbol, ignoring case, made no
            // earlier than 60 seconds before the log time.
            for (Book.Pos q : main.book.pos.values()) {
                for (Book.Trade t : main.book.trades)
                    if (q.pool != null && q.pool.equals(t.pool) && mint.equals(t.mint)) { p = q; break; }
                if (p == null && q.pool != null) {
                    for (Book.Trade t : main.book.trades) {
                        if (q.pool.equals(t.pool) && t.symbol != null && t.symbol.equalsIgnoreCase(l.optString("s"))
                                && t.at >= l.optLong("at") - 60000) { p = q; break; }
                    }
                }
                if (p != null) break;
            }
            // Log entries with no matching open position get no card.
            if (p == null) continue;
            LinearLayout card = main.column();
            card.setPadding(main.dp(12), main.dp(10), main.dp(12), main.dp(10));
            card.setBackground(Ui.box(main, 0xFF0C0C0C, Ui.LINE, 12.0f));

            LinearLayout top = new LinearLayout(main);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(Clans.face(main, l.optString("i"), 34, p.symbol), new LinearLayout.LayoutParams(main.dp(34), main.dp(34)));
            LinearLayout col = main.column();
            col.setPadding(main.dp(10), 0, 0, 0);
            col.addView(Ui.medium(main, p.symbol + "  \u00b7  from @" + l.optString("h"), 14.5f, 0xFFB8B8B8));
            long sa = l.optLong("sa", 0);
            long at = l.optLong("at");
            // The copy delay is shown only when the source time is known and not later than the
            // copy time.
            String after = sa > 0 && at >= sa ? " \u00b7 copied " + Alerts.span(at - sa) + " after them" : "";
            col.addView(Ui.text(main, MainActivity.ago(at) + after, 12.0f, Ui.DIM, false));
            top.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            boolean live = l.optBoolean("live");
            TextView tag = Ui.text(main, live ? "LIVE" : "PRACTICE", 10.0f, live ? Ui.GREEN : Ui.MUTED, true);
            tag.setPadding(main.dp(6), main.dp(2), main.dp(6), main.dp(2));
            tag.setBackground(Ui.box(main, 0, live ? Ui.alpha(Ui.GREEN, 0.5f) : 0xFF2B2B2B, 6.0f));
            top.addView(tag);
            card.addView(top);

            double pnl = p.pnl();
            LinearLayout nums = new LinearLayout(main);
            nums.setPadding(0, main.dp(8), 0, 0);
            nums.addView(Ui.text(main, "Put in " + Ui.money(p.cost) + " \u00b7 Worth " + Ui.money(p.worth()), 13.0f, Ui.TEXT, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            nums.addView(Ui.medium(main, Ui.signedMoney(pnl), 14.0f, Math.abs(pnl) < 0.005 ? Ui.DIM : pnl < 0 ? Ui.RED : Ui.GREEN));
            card.addView(nums);

            LinearLayout btns = new LinearLayout(main);
            btns.setPadding(0, main.dp(8), 0, 0);
            TextView sell = Ui.medium(main, "Sell", 13.0f, 0xFFB8B8B8);
            TextView coin = Ui.medium(main, "Coin", 13.0f, 0xFFB8B8B8);
            for (TextView b : new TextView[]{sell, coin}) { b.setGravity(Gravity.CENTER); b.setPadding(0, main.dp(8), 0, main.dp(8)); }
            sell.setBackground(Ui.lit(main, Ui.alpha(Ui.RED, 0.55f), 10.0f));
            coin.setBackground(Ui.lit(main, 0xFF2B2B2B, 10.0f));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            bp.rightMargin = main.dp(8);
            btns.addView(sell, bp);
            btns.addView(coin, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            card.addView(btns);

            final Coin held = new Coin();
            // The coin uses the log's mint, not the position's, so openHeld looks it up by that
            // mint.
            held.pool = p.pool; held.symbol = p.symbol; held.name = p.name; held.image = p.image; held.price = p.price; held.mint = mint;
            final Book.Pos fp = p;
            // lastTap lives in each listener, so each card's Sell button is armed on its own.
            sell.setOnClickListener(new ClickHandler2(new long[1], sell, main, held, fp, card));
            coin.setOnClickListener(new PosClickListener(main, held, fp, 1));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cp.bottomMargin = main.dp(8);
            box.addView(card, cp);
            shown++;
        }
        // Shown when every entry was live, a duplicate, or had no open position.
        if (shown == 0) box.addView(Account.sub(main, "Nothing you copied is still open."));
    }

    /**
     * When Ui.FULL is set, values of 1000 and up use Ui.full. Otherwise 2,500,000 gives 2.50M,
     * 1500 gives 1.5K, and 999.5 gives 999.50 with grouping; negatives always take the last
     * branch.
     */
    /** ClickHandler2 10: the first tap arms the button; a second tap within three seconds sells. */
    static void onSellClick(long[] lastTap, TextView sell, MainActivity main, Coin held, Book.Pos fp, LinearLayout card, View v) {
        if (System.currentTimeMillis() - lastTap[0] > 3000) {
            lastTap[0] = System.currentTimeMillis();
            sell.setText("Tap again to sell all");
            return;
        }
        // Sells the whole holding (fraction 1.0). A null result means success and hides the card;
        // an error shows the message and resets the label.
        String err = main.book.sellHand(held, 1.0);
        Picks.Note.make(main, err != null ? err : "Sold all your " + fp.symbol + " (practice).", Toast.LENGTH_SHORT).show();
        main.paintBalance();
        if (err == null) card.setVisibility(View.GONE);
        else sell.setText("Sell");
    }

    public static String units(double u) {
        if (Ui.FULL && u >= 1_000) return Ui.full(u, false);
        if (u >= 1_000_000_000) return String.format(Locale.US, "%.2fB", u / 1_000_000_000);
        if (u >= 1_000_000) return String.format(Locale.US, "%.2fM", u / 1_000_000);
        if (u >= 1_000) return String.format(Locale.US, "%.1fK", u / 1_000);
        return String.format(Locale.US, "%,.2f", u);
    }

    /**
     * found is overwritten on each match, so the result is the last buy for that pool in
     * trade-list order. The result is null when pool is null or nothing matches; any side ending
     * in buy counts.
     */
    public static Book.Trade firstBuy(Book book, String pool) {
        Book.Trade found = null;
        for (Book.Trade t : book.trades)
            if (t.side.endsWith("buy") && pool != null && pool.equals(t.pool)) found = t;
        return found;
    }

    /**
     * A mint that is null or equal to the pool becomes empty, which makes openHeld treat it as
     * unknown and search by pool.
     */
    public static Coin held(Book.Pos p) {
        Coin c = new Coin();
        c.pool = p.pool; c.symbol = p.symbol; c.name = p.name; c.image = p.image;
        c.price = p.price; c.mint = p.mint != null && !p.mint.equals(p.pool) ? p.mint : "";
        return c;
    }
}
