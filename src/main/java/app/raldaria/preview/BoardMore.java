/*
 * Builds the expanded detail under a board card and a horizontal "Moving right now" strip, and
 * batches repeated Flash Buy taps into one purchase. extra() lays out three stat lines, which
 * fillStats() fills from the coin row and any cached deep scan, plus optional graduation and
 * activity rows; it refills the stats once a pending scan arrives. clean() filters blocked words
 * and collapses name+symbol twins using better() and key(). burst() and finishBurst() share the
 * static BURST map and the main Handler: a tap grows a counter, and the delayed callback clears
 * the entry and places the buy. xPut() and xWord() build every coloured line.
 */
package app.raldaria.preview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class BoardMore {
    // Pending Flash Buy repeat counts, keyed by pool (or mint when there is no pool).
    static final Map<String, int[]> BURST = new HashMap<>();

    private BoardMore() {}

    static final double GRAD_MC = 69000.0;                  // market cap at which a coin graduates
    static final int SEP = 0xFF3C3C3C;                      // separator tone
    static final int VAL = 0xFFB0B0B0;                      // value tone

    // Biggest change first.
    static int compareChange(Coin a, Coin b) { return Double.compare(b.change, a.change); }

    /**
     * Removing the entry first means the next tap on this coin starts a fresh counter at 1. The
     * button text goes back to the plain amount label with "$" stripped, and the buy is for the
     * per-tap amount times the batched count.
     */
    static void finishBurst(String poolKey, int[] counter, TextView count, MainActivity a, Coin c) {
        BURST.remove(poolKey);
        int n = counter[0];
        count.setText(Extras.label(a).replace("$", ""));
        a.flashBuy(c, a.flashAmount() * n);
    }

    /**
     * Ranks twins by total trades, then volume, then market cap, with NaN counted as 0. For
     * example, with 10 trades each and volume 500 against 300, a wins without looking at market
     * cap.
     */
    public static boolean better(Coin a, Coin b) {
        double[] sa = {a.buys + a.sells, n(a.volume), n(a.mcap)};
        double[] sb = {b.buys + b.sells, n(b.volume), n(b.mcap)};
        for (int i = 0; i < 3; i++) if (sa[i] != sb[i]) return sa[i] > sb[i];
        return a.createdAt > b.createdAt;                   // newer wins the last tie
    }

    // Each tap adds a repeat; the batch fires as one Flash Buy 550 ms after the last tap.
    public static void burst(MainActivity a, Coin c, TextView count) {
        // Coins without a pool share a counter by mint instead.
        String pk = c.pool != null ? c.pool : c.mint;
        int[] repeats = BURST.get(pk);
        int avail = cap(a);
        // When nothing is affordable the existing counter and any pending timer are left as they
        // are.
        if (avail == 0) { Picks.Note.make(a, "Not enough money for another buy.", Toast.LENGTH_SHORT).show(); return; }
        if (repeats == null) { repeats = new int[]{0}; BURST.put(pk, repeats); }
        // The count is clamped to what the wallet covers and to a hard 20. With cap 3 and a stored
        // 3, another tap keeps ×3.
        repeats[0] = Math.min(avail, Math.min(20, repeats[0] + 1));
        count.setText("\u00d7" + repeats[0]);
        Handler h = Net.MAIN;
        // Cancelling by token and reposting pushes the fire time to 550 ms after this tap, so
        // rapid taps produce a single buy.
        h.removeCallbacksAndMessages(repeats);
        // The step (DispatchRunnable 0, finishBurst) must point at the same array that stays in
        // BURST.
        h.postAtTime(new DispatchRunnable(0, pk, repeats, count, a, c), repeats, SystemClock.uptimeMillis() + 550L);
    }

    // How many repeats the wallet can actually pay for.
    public static int cap(MainActivity a) {
        // A non-positive amount means no repeats are computed, and the result is 1.
        double w = a.flashAmount();
        if (w > 0) {
            // In percent mode the count is how many slices fit into 100%. A raw value of 30 gives
            // ceil(3.33), which is 4, and anything at or above 100 gives 1.
            if ("pct".equals(Extras.unit(a)))
                return Math.max(1, (int) Math.ceil(100 / Math.min(100, Extras.raw(a))));
            // Fixed amounts divide the live wallet or the book's cash by the per-tap amount. A
            // balance of 1.0 with 0.3 per tap gives floor(3.33), which is 3.
            double b = a.live() ? a.walletSpend() : a.book.cash;
            return Double.isNaN(b) ? 20 : Math.max(0, (int) Math.floor(b / w)); // unknown balance allows the full 20
        }
        return 1;
    }

    // Drop coins whose symbol+name carries a blocked word, and keep only the best
    // coin per name+symbol twin, noting how many copies it had.
    public static List<Coin> clean(List<Coin> in) {
        // The first pass picks the winner and counts the members of each twin group. The second
        // pass walks the surviving list again, so the output keeps the input order.
        java.util.HashMap<String, Coin> best = new java.util.HashMap<>();
        java.util.HashMap<String, Integer> sizes = new java.util.HashMap<>();
        ArrayList<Coin> live = new ArrayList<>();
        for (Coin c : in) {
            String s = (c.symbol == null ? "" : c.symbol) + " " + (c.name == null ? "" : c.name);
            // Blocked coins are skipped before counting, so they never raise a twin's copies.
            if (Launch.hateful(s)) continue;
            live.add(c);
            String k = key(c);
            sizes.put(k, sizes.containsKey(k) ? sizes.get(k) + 1 : 1);
            Coin cur = best.get(k);
            if (cur == null || better(c, cur)) best.put(k, c);
        }
        ArrayList<Coin> out = new ArrayList<>();
        for (Coin c : live) {
            String k = key(c);
            // Identity comparison keeps exactly the chosen instance even when two twins hold equal
            // data.
            if (best.get(k) != c) continue;
            // Writes onto the input's Coin objects. Three "Dog/DOG" rows yield one coin with
            // copies = 3.
            c.copies = sizes.get(k); out.add(c);
        }
        return out;
    }

    /**
     * Examples: 999 gives "999", 1234 gives "1.2K", 12345 gives "12K", and 1500000 gives "1.5M".
     * When Ui.FULL is set, 1234 gives "1,234" instead.
     */
    public static String compact(long s) {
        if (s < 1000) return String.valueOf(s);
        if (Ui.FULL)
            return String.format(Locale.US, "%,d", s);
        if (s < 1_000_000)
            return String.format(Locale.US, s < 10_000 ? "%.1fK" : "%.0fK", s / 1e3);
        return String.format(Locale.US, "%.1fM", s / 1e6);
    }

    // Fills the three stat lines from the coin row and its deep scan; empty lines hide.
    static void fillStats(Coin c, TextView ageLine, TextView mktLine, TextView auditLine) {
        // Null until a deep scan for this mint is cached. The holder and audit parts then stay
        // empty and their lines hide.
        JSONObject a = Rug.asset(c.mint);

        // ── RACE: age · holders · distance from the high ──
        SpannableStringBuilder race = new SpannableStringBuilder();
        String age = c.age();
        if (age != null && !age.isEmpty() && !"—".equals(age)) {
            xPut(race, null, age, VAL);
            xWord(race, " old");
        }
        // A default of -1 separates a missing count from a real 0 holders.
        long holders = a != null ? a.optLong("holderCount", -1) : -1;
        if (holders >= 0) {
            xPut(race, null, String.format(Locale.US, "%,d", holders), VAL);
            xWord(race, holders == 1 ? " holder" : " holders");
        }
        double fromHigh = fromHigh(c);
        // Within half a point of the peak reads as at the high rather than
        // "0% under its high".
        if (!Double.isNaN(fromHigh)) {
            if (fromHigh >= -0.5) xPut(race, null, "at the high", VAL);
            else {
                // The negative distance is shown as a positive gap, so -12.4 reads "12% under its
                // high".
                xPut(race, null, String.format(Locale.US, "%.0f%%", -fromHigh), VAL);
                xWord(race, " under its high");
            }
        }
        ageLine.setText(race);
        ageLine.setVisibility(race.length() > 0 ? View.VISIBLE : View.GONE);

        // ── MARKET: volume · liquidity · pool share ──
        SpannableStringBuilder mkt = new SpannableStringBuilder();
        if (c.volume > 0) xPut(mkt, "Vol", Ui.usd(c.volume), VAL);
        if (c.liquidity > 0) xPut(mkt, "Liq", Ui.usd(c.liquidity), VAL);
        if (c.liquidity > 0 && c.mcap > 0)
            xPut(mkt, "Pool", String.format(Locale.US, "%.0f%%", c.liquidity / c.mcap * 100), VAL);
        mktLine.setText(mkt);
        mktLine.setVisibility(mkt.length() > 0 ? View.VISIBLE : View.GONE);

        // ── AUDIT: concentration first, then mint-authority state ──
        SpannableStringBuilder audit = new SpannableStringBuilder();
        JSONObject au = a != null ? a.optJSONObject("audit") : null;
        double whales = Rug.share(au, "topHoldersPercentage");
        // NaN from share() means the field is absent, and the item is skipped.
        double dev    = Rug.share(au, "devBalancePercentage");  // <= 0 = creator sold out
        if (!Double.isNaN(whales)) xPut(audit, "Top 10", String.format(Locale.US, "%.0f%%", whales), VAL);
        if (!Double.isNaN(dev)) {
            if (dev <= 0) xPut(audit, null, "Dev sold", VAL);
            else          xPut(audit, "Dev", String.format(Locale.US, "%.1f%%", dev), VAL);
        }

        // The flag is checked with has() because optBoolean would read a missing key as false and
        // show a false "OPEN".
        if (au != null && au.has("mintAuthorityDisabled")) {
            boolean mintOff = au.optBoolean("mintAuthorityDisabled");
            xPut(audit, "Mint", mintOff ? "off" : "OPEN", mintOff ? VAL : Ui.RED);
        }
        auditLine.setText(audit);
        auditLine.setVisibility(audit.length() > 0 ? View.VISIBLE : View.GONE);

        // Called only when the audit line has something visible.
        if (audit.length() > 0) Picks.creatorSold(auditLine, c.pool);
    }

    static void openCoinTap(MainActivity a, Coin c, View mute) { a.openCoin(c); }

    public static View extra(MainActivity a, Coin c) {
        // The three stat lines are added first in a fixed order (race, market, audit), and
        // fillStats writes into them by that position.
        LinearLayout col = a.column();
        TextView l1 = xLine(a), l2 = xLine(a), l3 = xLine(a);
        col.addView(l1);
        col.addView(l2, xGap(a));
        col.addView(l3, xGap(a));

        // Both bars share a 58×4 dp track.
        int bw = a.dp(58), bh = a.dp(4);
        boolean migrated = "migrated".equals(a.stageOf(c));

        // ── GRADUATION: % of the way to GRAD_MC as a slim bar, plus an ETA at the
        // current market-cap rate since birth. Only for coins that have not migrated.
        if (!migrated && c.mcap > 0 && c.mcap < GRAD_MC) {
            // Clamped to 0–100. MC 34,500 gives 50%, a 29 dp fill.
            double pct = Math.max(0, Math.min(100, c.mcap / GRAD_MC * 100));
            LinearLayout gr = xBarRow(a);
            FrameLayout cap = new FrameLayout(a);
            cap.setBackground(Ui.box(a, 0xFF1A1A1A, 0, 999));
            View fill = new View(a);
            GradientDrawable fg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Ui.PURPLE, 0xFF9A66F5});
            fg.setCornerRadius(999); fill.setBackground(fg);
            // A minimum width of bh keeps a tiny percentage visible as a rounded dot instead of
            // nothing.
            cap.addView(fill, new FrameLayout.LayoutParams(Math.max(bh, (int)(bw * pct / 100)), -1));
            gr.addView(cap, new LinearLayout.LayoutParams(bw, bh));
            SpannableStringBuilder sg = new SpannableStringBuilder();
            xPut(sg, null, String.format(Locale.US, "%.0f%%", pct), VAL);
            xWord(sg, " to graduating");
            String eta = gradEta(c);
            if (eta != null) xPut(sg, null, "~" + eta, VAL);
            TextView gl = xLine(a); gl.setText(sg); gl.setPadding(a.dp(8), 0, 0, 0);
            gr.addView(gl, new LinearLayout.LayoutParams(0, -2, 1f));
            col.addView(gr, xGap(a));
        }

        // ── ACTIVITY: buy/sell bar and trade counts, then a tap-to-copy mint. ──
        int tot = c.buys + c.sells;
        // Requiring more than 8 characters keeps the 4+4 character abbreviation from overlapping.
        boolean hasMint = c.mint != null && c.mint.length() > 8;
        if (tot > 0 || hasMint) {
        LinearLayout ar = xBarRow(a);
        if (tot > 0) {
            LinearLayout bar = new LinearLayout(a);
            View bf = new View(a), sf = new View(a);
            bf.setBackgroundColor(Ui.alpha(Ui.GREEN, 0.85f));
            sf.setBackgroundColor(Ui.alpha(Ui.RED, 0.85f));
            // Weights are floored at 1, so a zero side still shows a sliver. 9 buys and 0 sells
            // split the bar 9:1.
            bar.addView(bf, new LinearLayout.LayoutParams(0, -1, Math.max(1, c.buys)));
            bar.addView(sf, new LinearLayout.LayoutParams(0, -1, Math.max(1, c.sells)));
            bar.setClipToOutline(true);
            bar.setBackground(Ui.box(a, 0, 0, 999));
            ar.addView(bar, new LinearLayout.LayoutParams(bw, bh));
            SpannableStringBuilder tx = new SpannableStringBuilder();
            xPut(tx, null, compact(tot), VAL);
            xWord(tx, tot == 1 ? " trade  " : " trades  ");
            // Buy count in green, a separator, then sell count in red, e.g. "42 trades  30 / 12".
            // These are appended directly, so no dot separator appears between them.
            int g0 = tx.length(); tx.append(compact(c.buys));  tx.setSpan(new ForegroundColorSpan(Ui.GREEN), g0, tx.length(), 0);
            int m0 = tx.length(); tx.append(" / ");            tx.setSpan(new ForegroundColorSpan(SEP),      m0, tx.length(), 0);
            int r0 = tx.length(); tx.append(compact(c.sells)); tx.setSpan(new ForegroundColorSpan(Ui.RED),   r0, tx.length(), 0);
            TextView tl = xLine(a); tl.setText(tx); tl.setPadding(a.dp(8), 0, 0, 0);
            ar.addView(tl, new LinearLayout.LayoutParams(0, -2, 1f));
        } else ar.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1f));

        if (hasMint) {                                       // short address + copy ⧉
            TextView chip = Ui.medium(a, c.mint.substring(0, 4) + "…" + c.mint.substring(c.mint.length() - 4) + "  ⧉", 11, Ui.MUTED);
            chip.setSingleLine(true); chip.setPadding(a.dp(8), a.dp(2), 0, a.dp(2));
            chip.setOnClickListener(new MenuClickListener(a, c, 3));
            ar.addView(chip);
        }
        col.addView(ar, xGap(a));
        }

        // Runs immediately so the card shows whatever is known now (ArgsTask 3, fillStats).
        ArgsTask refill = new ArgsTask(c, l1, l2, l3, 3);
        refill.run();
        // Refill once the deep scan lands, if the card is still on screen.
        if (Rug.asset(c.mint) == null) Rug.deep(c, new RugDoneDispatcher(col, refill));
        return col;
    }

    /** RugDoneDispatcher 2: the deep scan landed; a card that has already left the window is not
     *  refilled. */
    static void runIfAttached(LinearLayout col, ArgsTask refill, Rug.Verdict verdict) {
        if (col.isAttachedToWindow()) refill.run();
    }

    static void copyAddress(MainActivity a, Coin c, View chip) {
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("address", c.mint));
        Picks.Note.make(a, c.symbol + " address copied", Toast.LENGTH_SHORT).show();
    }

    // Percent change from the highest sparkline point held in memory to the latest one;
    // NaN without enough points or a positive peak.
    public static double fromHigh(Coin c) {
        // Percent from the peak to the last point. For [1, 4, 3], the peak is 4 and now is 3,
        // giving -25.
        double[] sp = Look.Sparks.held(c.mint);
        if (sp == null || sp.length < 2) return Double.NaN;
        // Starts at the most negative double so the first point always becomes the peak.
        double peak = -Double.MAX_VALUE;
        for (double v : sp) peak = Math.max(peak, v);
        double now = sp[sp.length - 1];
        return peak > 0 ? (now / peak - 1) * 100 : Double.NaN;   // always <= 0, exact 0 = at the high
    }

    // Linear MC velocity from birth: time until GRAD_MC at the current rate of climb. Null when
    // there is no honest rate yet (too fresh, no mcap), the wall is already behind us, or the
    // ETA is more than 72 hours out.
    public static String gradEta(Coin c) {
        long now = System.currentTimeMillis();
        long age = now - c.createdAt;
        if (c.createdAt <= 0 || !(c.mcap > 0) || age <= 60000 || c.mcap >= GRAD_MC) return null;
        // The rate assumes a climb from zero at creation. At MC 23,000 and 10 minutes old, the
        // remaining 46,000 takes 1,200,000 ms, which is "20m".
        double msToGo = (GRAD_MC - c.mcap) / (c.mcap / age);
        if (!(msToGo > 0) || msToGo > 72 * 3600e3) return null;
        long min = Math.round(msToGo / 60000);
        // Hours are truncated, so 150 minutes shows "2h". Anything under a minute shows "1m".
        return min < 60 ? Math.max(1, min) + "m" : (min / 60) + "h";
    }

    public static String key(Coin c) {
        // Both parts are trimmed and lowercased, so a name "Dog " with symbol "DOG" keys as
        // "dog|dog". The bar keeps name and symbol apart.
        return (c.name == null ? "" : c.name.trim().toLowerCase(Locale.US)) + "|"
             + (c.symbol == null ? "" : c.symbol.trim().toLowerCase(Locale.US));
    }

    public static double n(double d) { return Double.isNaN(d) ? 0 : d; }

    // ── SPOT ─────────────────────────────────────────────────────────────────────────────────
    // "Moving right now": up to eight distinct coins from the loaded board with the biggest
    // positive change, skipping anything rated danger. An empty board shows a quiet note.
    public static View spot(MainActivity a, List<Coin> src) {
        ArrayList<Coin> hot = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        // The mint is marked seen before the other tests, so later duplicates of an excluded first
        // copy are also dropped.
        for (Coin c : src) if (c.mint != null && seen.add(c.mint)
                && !Double.isNaN(c.change) && c.change > 0
                && !"danger".equals(Rug.now(c).level)) hot.add(c);
        // Sorted descending and then cut to the first eight.
        hot.sort(new ComparatorDispatcher(2));
        while (hot.size() > 8) hot.remove(hot.size() - 1);

        LinearLayout frame = a.column();
        frame.setPadding(a.dp(14), a.dp(10), 0, a.dp(8));
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.BOTTOM);
        head.addView(Ui.text(a, "Moving right now", 14, 0xFFB8B8B8, true));
        head.addView(Ui.text(a, "  biggest moves on the board", 12, Ui.DIM, false));
        frame.addView(head);
        // An empty result still returns the header, so the strip keeps its place.
        if (hot.isEmpty()) {
            TextView quiet = Ui.text(a, "Nothing is moving up on the board right now.", 12.5f, Ui.DIM, false);
            quiet.setPadding(0, a.dp(8), 0, a.dp(4));
            frame.addView(quiet);
            return frame;
        }

        LinearLayout row = new LinearLayout(a);
        row.setPadding(0, a.dp(8), a.dp(14), 0);
        for (Coin c : hot) {
            LinearLayout tile = a.column();
            tile.setPadding(a.dp(10), a.dp(9), a.dp(10), a.dp(9));
            tile.setBackground(Ui.box(a, 0xFF060606, 0xFF2B2B2B, 12));
            LinearLayout top = new LinearLayout(a);
            top.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = Views.circle(a);
            Img.into(icon, c.image, a.dp(24), c.mint, c.symbol);
            top.addView(icon, new LinearLayout.LayoutParams(a.dp(24), a.dp(24)));
            TextView sym = Ui.text(a, (c.symbol == null ? "" : c.symbol).toUpperCase(Locale.US), 13.5f, 0xFFB8B8B8, true);
            sym.setPadding(a.dp(7), 0, 0, 0);
            sym.setSingleLine(true);
            sym.setEllipsize(TextUtils.TruncateAt.END);
            top.addView(sym, new LinearLayout.LayoutParams(0, -2, 1f));
            tile.addView(top);

            Look.Spark line = new Look.Spark(a);
            line.force = Ui.GREEN;                             // every tile here is a riser
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(-1, a.dp(34));
            lp.topMargin = a.dp(6);
            tile.addView(line, lp);
            // The sparkline is loaded by mint and creation time into this tile's line view.
            Look.Sparks.load(c.mint, c.createdAt, line);

            LinearLayout foot = new LinearLayout(a);
            foot.setPadding(0, a.dp(6), 0, 0);
            foot.addView(Ui.text(a, "MC " + Ui.usd(c.mcap), 12, Ui.TEXT, false), new LinearLayout.LayoutParams(0, -2, 1f));
            foot.addView(Ui.medium(a, Ui.pct(c.change), 12.5f, Ui.GREEN));
            tile.addView(foot);

            tile.setOnClickListener(new MenuClickListener(a, c, 2));
            // Fixed 150 dp tiles inside a horizontal scroller let up to eight fit without
            // squeezing.
            LinearLayout.LayoutParams tp =
                    new LinearLayout.LayoutParams(a.dp(150), -2);
            tp.rightMargin = a.dp(8);
            row.addView(tile, tp);
        }
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(row);
        frame.addView(hs);
        return frame;
    }

    public static LinearLayout xBarRow(MainActivity a) {
        LinearLayout r = new LinearLayout(a);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    public static LinearLayout.LayoutParams xGap(MainActivity a) {
        LinearLayout.LayoutParams g = new LinearLayout.LayoutParams(-1, -2);
        g.topMargin = a.dp(5);
        return g;
    }

    public static TextView xLine(MainActivity a) {
        TextView t = Ui.text(a, "", 11.5f, Ui.DIM, false);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); t.setIncludeFontPadding(false);
        return t;
    }

    // Appends a "label value" pair, separated from any previous one by a dim dot.
    // The label renders dim, the value in the given tone.
    public static void xPut(SpannableStringBuilder s, String label, CharSequence value, int vTone) {
        // A dot is only added when the builder already holds text not ending in a space. That
        // gives "Vol $1.2K  ·  Liq $800", while a trailing space from an earlier word suppresses
        // it.
        if (s.length() > 0 && s.charAt(s.length() - 1) != ' ') {
            int d0 = s.length(); s.append("  ·  ");
            s.setSpan(new ForegroundColorSpan(SEP), d0, s.length(), 0);
        }
        // The label goes through xWord so it renders dim, with a trailing space.
        if (label != null) xWord(s, label + " ");
        int a = s.length(); s.append(value);
        s.setSpan(new ForegroundColorSpan(vTone), a, s.length(), 0);
    }

    // muted word so the numbers lead
    public static void xWord(SpannableStringBuilder s, String w) {
        // Spans use flag 0, and each new span covers only the text just appended.
        int a = s.length(); s.append(w); s.setSpan(new ForegroundColorSpan(Ui.DIM), a, s.length(), 0);
    }
}
