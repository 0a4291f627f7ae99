/*
 * Builds the "Creator" card for a coin, filling it in two network steps. The card first shows a
 * status line, then asks Jupiter's token search for the coin's creator wallet and the creator's
 * counts. If the coin looks like a pump.fun coin, it also asks pump.fun for that wallet's coins
 * and caches the list in LISTS. Each answer repaints the same body through paint, which draws a
 * verdict badge, a copyable wallet chip, a watch toggle, a summary sentence and the coin rows. The
 * watch toggle hands off to DevWatch and opens a sheet for choosing a practice-buy amount.
 */
package app.raldaria.preview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Who made the coin being asked about. Jupiter names the creator's wallet;
 * pump.fun lists the coins that wallet made. Lists are cached per creator
 * wallet for three minutes.
 */
final class Creators {

    /** How many of the creator's coins are listed before "Show all". */
    static final int SHOW = 8;

    /**
     * One coin made by the creator, read from a pump.fun row: mc and ath are USD market caps (0
     * when absent), done mirrors the row's "complete" flag, and img holds only https image links,
     * otherwise null.
     */
    public static final class CreatorCoin {
        String mint, sym, img;
        double mc, ath;
        boolean done;
        long at; // ms since epoch, 0 when unknown
    }

    /**
     * Jupiter's view of the creator: dev is the wallet (at least 32 characters, since parseInfo
     * keeps nothing shorter), made and grad come from the audit's devMints and devMigrations, and
     * pad is the launchpad name or empty.
     */
    public static final class Info {
        String dev;
        int made;
        int grad;
        long funded; // ms since epoch, when the wallet was first funded
        String pad;
    }

    /** last read per creator wallet: [savedAtMs, List<CreatorCoin>] */
    static final Map<String, Object[]> LISTS = new HashMap<>();

    private Creators() {}

    /**
     * Returns the card at once, with a status line that the callbacks later replace, so the caller
     * never waits on the network.
     */
    public static View card(final MainActivity a, Coin coin) {
        ViewGroup card = a.card();
        card.addView(Ui.text(a, "Creator", 14, Ui.TEXT, false));

        final LinearLayout body = a.column();
        body.setPadding(0, a.dp(8), 0, 0);
        final TextView status = dim(a, "Finding who made it…");
        body.addView(status);
        card.addView(body);

        // With no mint there is nothing to search for, so no request is made.
        if (coin.mint == null || coin.mint.isEmpty()) {
            status.setText("This coin's address isn't known here.");
            return card;
        }

        Net.get("https://lite-api.jup.ag/tokens/v2/search?query=" + coin.mint, null,
                new HolderDone(coin, status, a, body));
        return card;
    }

    /** HolderDone 0: Jupiter's record of the coin, with its creator; then pump.fun's list of their coins. */
    static void onTotalResult(Coin coin, TextView status, LinearLayout body, MainActivity a, String b, Exception err) {
                    // A null body means the request failed; a body that parses to no usable
                    // creator gives a different message, so the user can tell "no answer" from "no
                    // creator".
                    Info info = b != null ? parseInfo(b, coin.mint) : null;
                    if (info == null) {
                        status.setText(b != null
                                ? "No creator on record for this coin — Jupiter does not name one."
                                : "Jupiter didn't answer, so the creator couldn't be read.");
                        return;
                    }
                    // Painting with null coins and a null reason shows the summary right away with
                    // a "Reading their coins…" line beneath it.
                    paint(a, body, coin, info, null, null);
                    // Only pump.fun coins have a creator list to read there.
                    if (!"pump.fun".equals(info.pad) && !coin.mint.endsWith("pump")) {
                        // An empty list, rather than null, makes paint say that pump.fun lists no
                        // coins, instead of showing a loading line.
                        paint(a, body, coin, info, new ArrayList<CreatorCoin>(), null);
                        return;
                    }
                    Object[] got = LISTS.get(info.dev);
                    // A cached list is reused only while it is under three minutes old; older
                    // entries stay in the map and are overwritten by the next successful read.
                    if (got != null && System.currentTimeMillis() - (long) got[0] < 180_000) {
                        paint(a, body, coin, info, (List<CreatorCoin>) got[1], null);
                        return;
                    }
                    Net.get("https://frontend-api-v3.pump.fun/coins?creator=" + info.dev
                                    + "&limit=50&offset=0&sort=created_timestamp&order=DESC&includeNsfw=true",
                            null, new ResultRouter(info, a, body, coin, 0));
    }

    /**
     * Shared style for the card's secondary, multi-line notes.
     */
    public static TextView dim(MainActivity a, String text) {
        TextView v = Ui.text(a, text, 13, Ui.DIM, false);
        v.setSingleLine(false);
        v.setLineSpacing(a.dp(2), 1f);
        v.setPadding(0, a.dp(2), 0, a.dp(4));
        return v;
    }

    /** The last matching token's creator; stops at the first match whose creator is too short. */
    private static Info parseInfo(String body, String mint) {
        // Stays null unless some array element both has the coin's mint as its id and a dev of 32
        // or more characters.
        Info info = null;
        try {
            JSONArray toks = new JSONArray(body);
            for (int i = 0; i < toks.length(); i++) {
                JSONObject t = toks.optJSONObject(i);
                if (t == null || !mint.equals(t.optString("id"))) continue;
                String dev = t.optString("dev", "");
                // Leaving the loop here keeps any Info built from an earlier match, so the result
                // can be non-null even when a later match is rejected.
                if (dev.length() < 32) break;
                info = new Info();
                info.dev = dev;
                info.pad = t.optString("launchpad", "");
                JSONObject audit = t.optJSONObject("audit");
                if (audit != null) {
                    info.made = audit.optInt("devMints", 0);
                    info.grad = audit.optInt("devMigrations", 0);
                    // Without an audit object, made, grad and funded stay 0, and paint then falls
                    // back to the pump.fun list size for the coin count.
                    info.funded = Sync.at(audit.optString("devFundedAt", ""));
                }
            }
        } catch (Exception ignored) {}
        return info;
    }

    /** ResultRouter 0: pump.fun's list of the creator's coins. */
    static void onInfoLoaded(Info info, MainActivity a, LinearLayout body, Coin coin,
                                      String body2, Exception error) {
        List<CreatorCoin> list = new ArrayList<>();
        String note = null;
        try {
            JSONArray arr = new JSONArray(body2);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.optJSONObject(i);
                // Rows made by any other wallet are dropped, so only coins whose creator exactly
                // equals info.dev are listed.
                if (c == null || !info.dev.equals(c.optString("creator"))) continue;
                CreatorCoin e = new CreatorCoin();
                e.mint = c.optString("mint");
                e.sym = c.optString("symbol", "");
                String img = c.optString("image_uri", "");
                e.img = img.startsWith("https://") ? img : null;
                e.mc = c.optDouble("usd_market_cap", 0);
                e.ath = c.optDouble("ath_market_cap", 0);
                e.done = c.optBoolean("complete", false);
                e.at = c.optLong("created_timestamp", 0);
                list.add(e);
            }
            // Only a list that parsed without error is cached; an empty but valid array is cached
            // too and paints as "no coins".
            LISTS.put(info.dev, new Object[]{System.currentTimeMillis(), list});
        } catch (Exception e) {
            // A null list plus a note is how paint is told that the read failed, as opposed to an
            // empty result. A null body2 makes the JSONArray constructor throw, which lands here
            // as "didn't answer".
            list = null;
            note = body2 == null ? "pump.fun didn't answer" : "pump.fun sent something else";
        }
        paint(a, body, coin, info, list, note);
    }

    /**
     * The hit-rate summary, then the creator's coins. {@code coins} is null while loading
     * or when they couldn't be read.
     */
    public static void paint(MainActivity a, LinearLayout body, Coin coin, Info info,
                             List<CreatorCoin> coins, String whyNoCoins) {
        // Each call rebuilds the whole body, so the loading and loaded paints simply replace each
        // other.
        body.removeAllViews();
        // Jupiter's count wins when it is positive; otherwise the listed coins are counted, and a
        // null list counts as 0.
        int made = info.made > 0 ? info.made : (coins == null ? 0 : coins.size());
        // No launchpad, no graduations and more than one coin means the badge states the plain
        // count instead of a launchpad verdict. v is always [label, sentence, colour].
        Object[] v = (info.pad == null || info.pad.isEmpty())
                && info.grad <= 0 && made > 1
                ? new Object[]{"Not a launchpad coin",
                "This wallet has made " + String.format(Locale.US, "%,d", made) + " coins.",
                Ui.MUTED}
                : verdict(made, info.grad);
        int tone = (int) v[2];

        LinearLayout badgeRow = Layouts.ColoredText.row(a, Gravity.CENTER_VERTICAL);
        TextView badge = Ui.medium(a, (String) v[0], 12, tone == Ui.MUTED ? Ui.TEXT : tone);
        badge.setPadding(a.dp(10), a.dp(5), a.dp(10), a.dp(5));
        badge.setBackground(Ui.box(a, 0xFF0C0C0C,
                tone == Ui.MUTED ? 0xFF2B2B2B : Ui.alpha(tone, 0.5f), 999));
        badgeRow.addView(badge);
        badgeRow.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        // Shows the first and last four characters of the wallet; parseInfo guarantees at least 32
        // characters, so both substrings are in range.
        TextView chip = Ui.medium(a, info.dev.substring(0, 4) + "…"
                + info.dev.substring(info.dev.length() - 4), 12.5f, Ui.DIM);
        chip.setPadding(a.dp(10), a.dp(5), a.dp(10), a.dp(5));
        chip.setBackground(Ui.lit(a, 0xFF2B2B2B, 999));
        chip.setContentDescription("Copy the creator's wallet");
        // Failures while copying are swallowed, so a tap that cannot reach the clipboard shows no
        // note at all.
        chip.setOnClickListener(new ActionClickListener4(a, 6, info));
        badgeRow.addView(chip);

        // The watch toggle: tap to watch, tap again for the watch sheet.
        final TextView watchBtn = Ui.medium(a, "", 12.5f, Ui.TEXT);
        watchBtn.setPadding(a.dp(12), a.dp(5), a.dp(12), a.dp(5));
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wp.leftMargin = a.dp(8);
        badgeRow.addView(watchBtn, wp);
        // A one-slot holder lets the click handler and the watch sheet call back into the same
        // repaint of this button after its state changes.
        final Runnable[] paintWatch = new Runnable[1];
        paintWatch[0] = new TaskRunnable(a, info, watchBtn, 7);
        paintWatch[0].run();
        watchBtn.setOnClickListener(new ViewClickListener(a, info, paintWatch, coins, 6));
        body.addView(badgeRow);

        // Example: with the verdict sentence, a funded time five days back and pad "pump.fun",
        // this reads "… Wallet first funded 5d ago. Launched on pump.fun."
        String sentence = (String) v[1]
                + (info.funded > 0 ? " Wallet first funded " + ago(info.funded) + " ago." : "")
                + (info.pad != null && !info.pad.isEmpty() ? " Launched on " + info.pad + "." : "");
        TextView s = Ui.text(a, sentence, 13.5f, Ui.TEXT, false);
        s.setSingleLine(false);
        s.setLineSpacing(a.dp(2), 1f);
        s.setPadding(0, a.dp(10), 0, a.dp(6));
        body.addView(s);

        // A null list with no reason means the second request is still in flight.
        if (coins == null && whyNoCoins == null) {
            body.addView(dim(a, "Reading their coins…"));
            return;
        }
        if (coins == null) {
            body.addView(dim(a, "Their coins couldn't be listed right now (" + whyNoCoins
                    + "). The counts above are Jupiter's."));
            return;
        }
        if (coins.isEmpty()) {
            body.addView(dim(a, "pump.fun lists no coins for this wallet"
                    + (info.pad == null || info.pad.isEmpty() || "pump.fun".equals(info.pad)
                    ? "." : " — this coin was made on " + info.pad + ".")));
            return;
        }

        final LinearLayout list = a.column();
        body.addView(list);
        // The one-element arrays let the click handler flip the show-all flag and re-run the same
        // draw code. Example: with 50 coins, 8 rows and "Show all 50" appear; a tap draws all 50
        // and "Show fewer".
        final boolean[] all = {false};
        final Runnable[] draw = new Runnable[1];
        draw[0] = new DeferredTask(list, all, coins, a, coin, draw);
        draw[0].run();
    }

    /** DeferredTask 1: the creator's coins, the first SHOW or all of them. */
    static void renderRows(LinearLayout list, boolean[] all, List coins, MainActivity a, Coin coin, Runnable[] draw) {
        list.removeAllViews();
        int shown = all[0] ? coins.size() : Math.min(SHOW, coins.size());
        for (int i = 0; i < shown; i++) list.addView(row(a, (CreatorCoin) coins.get(i), coin));
        if (coins.size() > SHOW) {
            TextView more = Ui.medium(a, all[0] ? "Show fewer"
                    : "Show all " + coins.size(), 13.5f, Ui.MUTED);
            more.setPadding(0, a.dp(10), 0, a.dp(4));
            more.setOnClickListener(new ActionClickListener4(all, 4, draw));
            list.addView(more);
        }
    }

    /** ActionClickListener4 4: show all the creator's coins, or fewer. */
    static void toggleShowAll(boolean[] all, Runnable[] draw, View v) {
        all[0] = !all[0];
        draw[0].run();
    }

    /** ActionClickListener4 6: copies the creator's wallet; a clipboard that can't be reached says nothing. */
    static void copyWallet(MainActivity a, Info info, View v) {
        try {
            ((ClipboardManager) a.getSystemService(MainActivity.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Creator", info.dev));
            Picks.Note.make(a, "Creator's wallet copied", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {}
    }

    /** ViewClickListener 6: watch the creator, or (already watched) their sheet. */
    static void onWatchClick(MainActivity a, Info info, Runnable[] paintWatch, List cList, View v) {
        // While the wallet is already watched, a tap only opens the sheet; unwatching happens
        // there.
        if (DevWatch.watching(a, info.dev)) {
            Creators.watchSheet(a, info.dev, paintWatch[0]);
            return;
        }
        ArrayList<String> known = new ArrayList<>();
        // The mints already listed are passed to DevWatch as known; when the list is still
        // loading or failed, the known list is empty.
        if (cList != null) for (Object x : cList) known.add(((CreatorCoin) x).mint);
        String err = DevWatch.watch(a, info.dev, known);
        Picks.Note.make(a, err != null ? err
                : "Watching " + DevWatch.shortAddr(info.dev) + ". You'll hear when they launch a coin.",
                Toast.LENGTH_LONG).show();
        paintWatch[0].run();
        // The sheet opens only after a successful watch; on error only the message is shown.
        if (err == null) Creators.watchSheet(a, info.dev, paintWatch[0]);
    }

    /**
     * Reads the watch state fresh from DevWatch on every call, so the button matches whatever the
     * sheet last changed.
     */
    /** TaskRunnable 7: the watch button. */
    static void paintWatchButton(MainActivity a, Info info, TextView b) {
        boolean on = DevWatch.watching(a, info.dev);
        b.setText(on ? "Watching" : "Watch");
        b.setTextColor(on ? 0xFFB8B8B8 : Ui.TEXT);
        b.setBackground(Ui.box(a, on ? 0xFF181024 : 0xFF0C0C0C,
                on ? Ui.alpha(Ui.PURPLE, 0.7f) : 0xFF2B2B2B, 999));
    }

    /** The watch sheet: the alert promise, and how much to practice-buy. */
    public static void watchSheet(final MainActivity a, final String dev, Runnable tail) {
        // The tiles are added in DevWatch.BUYS order, which highlightBuyChoice relies on when it
        // matches tile i to BUYS[i].
        LinearLayout sheet = a.openSheet();
        TextView h = Ui.text(a, "Watching " + DevWatch.shortAddr(dev), 18, 0xFFB8B8B8, true);
        h.setPadding(a.dp(6), 0, 0, a.dp(6));
        sheet.addView(h);
        TextView sub = Ui.text(a, "You'll get an alert when this wallet launches a new coin "
                + "— within 30 seconds while Raldaria is open, within about 15 minutes while it's "
                + "closed.", 13.5f, Ui.DIM, false);
        sub.setSingleLine(false);
        sub.setLineSpacing(a.dp(2), 1f);
        sub.setPadding(a.dp(6), 0, a.dp(6), a.dp(14));
        sheet.addView(sub);

        TextView cap = Ui.medium(a, "ALSO PRACTICE-BUY EACH NEW COIN", 11.5f, Ui.MUTED);
        cap.setLetterSpacing(0.06f);
        cap.setPadding(a.dp(6), 0, 0, a.dp(8));
        final ViewGroup row = Layouts.ColoredText.labeledRow(sheet, a, cap);
        final List<TextView> tiles = new ArrayList<>();
        final Runnable show = () -> highlightBuyChoice(a, dev, tiles);
        for (int n : DevWatch.BUYS) {
            // An amount of 0 is labelled "Off"; every other amount is shown in dollars.
            TextView tile = Ui.medium(a, n == 0 ? "Off" : "$" + n, 13.5f, Ui.TEXT);
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(0, a.dp(10), 0, a.dp(10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.rightMargin = a.dp(6);
            row.addView(tile, lp);
            tiles.add(tile);
            tile.setOnClickListener(vv -> chooseBuyAmount(a, dev, n, show, vv));
        }
        show.run();
        sheet.addView(row);
        TextView note = Ui.text(a, "Practice money only, and only while Raldaria is open — "
                + "a creator's next coin is the riskiest trade there is.", 12.5f, Ui.DIM, false);
        note.setSingleLine(false);
        note.setPadding(a.dp(6), a.dp(10), a.dp(6), a.dp(14));
        sheet.addView(note);

        View stop = Ui.hollowButton(a, "Stop watching", Ui.RED);
        sheet.addView(stop);
        // After unwatching, the sheet is closed and then tail runs, which repaints the card's
        // watch button back to "Watch".
        stop.setOnClickListener(new ClickRouter3(2, a, dev, tail));
    }

    /** ClickRouter3 2: stops watching; the sheet closes, then tail repaints the card's button. */
    static void onUnwatchClick(MainActivity a, String dev, Runnable tail, View vv) {
        DevWatch.unwatch(a, dev);
        Picks.Note.make(a, "Stopped watching " + DevWatch.shortAddr(dev) + ".", Toast.LENGTH_SHORT).show();
        a.pop();
        if (tail != null) tail.run();
    }

    /**
     * Exactly the tile whose amount equals the stored choice is highlighted; if the stored value
     * is not in BUYS, none is.
     */
    static void highlightBuyChoice(MainActivity a, String dev, List<TextView> tiles) {
        int chosen = DevWatch.buy(a, dev);
        for (int i = 0; i < tiles.size(); i++) {
            boolean on = DevWatch.BUYS[i] == chosen;
            tiles.get(i).setTextColor(on ? 0xFFB8B8B8 : Ui.TEXT);
            tiles.get(i).setBackground(Ui.box(a, on ? 0xFF181024 : 0xFF0C0C0C,
                    on ? Ui.alpha(Ui.PURPLE, 0.7f) : 0xFF2B2B2B, 10));
        }
    }

    /**
     * Stores the choice first, so the highlight pass that follows reads the new value.
     */
    static void chooseBuyAmount(MainActivity a, String dev, int n, Runnable show, View v) {
        DevWatch.setBuy(a, dev, n);
        show.run();
    }

    static void openCoin(MainActivity a, CreatorCoin c, View v) {
        Feed.openMint(a, c.mint, c.sym);
    }

    public static View row(final MainActivity a, CreatorCoin c, Coin current) {
        // The row for the coin being viewed is labelled "this one" and is given no click handler.
        boolean same = c.mint != null && c.mint.equals(current.mint);
        LinearLayout row = Layouts.ColoredText.row(a, Gravity.CENTER_VERTICAL);
        row.setPadding(0, a.dp(9), 0, a.dp(9));

        ImageView img = Views.circle(a);
        int d = a.dp(30);
        if (c.img != null) Img.into(img, c.img, d, c.mint, c.sym);
        row.addView(img, new LinearLayout.LayoutParams(d, d));

        LinearLayout text = a.column();
        text.setPadding(a.dp(10), 0, a.dp(8), 0);
        // A coin with no symbol is headed by the first four characters of its mint.
        String head = (c.sym == null || c.sym.isEmpty() ? c.mint.substring(0, 4) : c.sym)
                + (same ? "  ·  this one" : "");
        String peak = Layouts.ColoredText.addThenBuilder(text, Ui.medium(a, head, 14, 0xFFB8B8B8))
                .append(c.at > 0 ? ago(c.at) + " ago" : "—").append("  ·  peak ").toString();
        // Example: a coin made three hours ago with a $12,300 peak reads "3h ago  ·  peak $12.3K";
        // the span colours only the amount, starting at the end of the prefix.
        SpannableStringBuilder sub = new SpannableStringBuilder(peak + shortUsd(c.ath));
        if (c.ath > 0) sub.setSpan(new ForegroundColorSpan(Ui.GREEN), peak.length(), sub.length(), 0);
        TextView stats = Ui.text(a, "", 12, Ui.DIM, false);
        stats.setText(sub);
        stats.setPadding(0, a.dp(3), 0, 0);
        row.addView(text, Layouts.ColoredText.addThenWeight(1f, 0, LinearLayout.LayoutParams.WRAP_CONTENT, text, stats));

        LinearLayout right = a.column();
        right.setGravity(Gravity.END);
        TextView mc = Ui.medium(a, shortUsd(c.mc), 14, c.mc > 0 ? Ui.GREEN : Ui.DIM);
        mc.setGravity(Gravity.END);
        right.addView(mc);
        Object[] alive = ended(c);
        TextView state = Ui.medium(a, (String) alive[0], 12, (int) alive[1]);
        state.setGravity(Gravity.END);
        state.setPadding(0, a.dp(3), 0, 0);
        right.addView(state);
        row.addView(right, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (!same && c.mint != null) row.setOnClickListener(vv -> openCoin(a, c, vv));
        return row;
    }

    /** How a coin of theirs ended, read from graduation and what's left of it. */
    public static Object[] ended(CreatorCoin c) {
        // Graduation decides first, whatever the current cap.
        if (c.done) return new Object[]{"Left the curve", Ui.GREEN};
        // An unknown creation time of 0 makes this the whole epoch span, so such coins always
        // count as older than DEAD_AGE.
        long alive = System.currentTimeMillis() - c.at;
        boolean cold = c.mc < DEAD_MC;
        // Example: a peak of $100K and a cap of $15K is below a fifth ($20K), so if the coin is
        // over two hours old it is marked Died even though $15K is above DEAD_MC.
        boolean fell = c.ath > 0 && c.mc < c.ath / 5;
        if (alive > DEAD_AGE && (cold || fell)) return new Object[]{"Died", Ui.RED};
        return new Object[]{"Still trading", Ui.DIM};
    }

    /**
     * USD market cap below which an old coin counts as dead.
     */
    static final double DEAD_MC = 5_000;
    /**
     * Two hours in milliseconds; younger coins always read "Still trading".
     */
    static final long DEAD_AGE = 2L * 3600_000;

    /** How long ago a time in ms was, as minutes, hours, days or months. */
    public static String ago(long at) {
        // Times in the future clamp to zero. Under an hour it rounds down to minutes, but never
        // below 1m.
        long secs = Math.max(0L, (System.currentTimeMillis() - at) / 1000L);
        if (secs < 3600) return Math.max(1L, secs / 60) + "m";
        if (secs < 86400) return secs / 3600 + "h";
        // Up to 60 days it counts days; after that it counts 30-day months, so 90 days gives
        // "3mo".
        if (secs < 5184000) return secs / 86400 + "d";
        return secs / 86400 / 30 + "mo";
    }

    public static String shortUsd(double v) {
        // Written so that zero, negatives and NaN all show a dash.
        if (!(v > 0)) return "—";
        if (v >= 1e9) return "$" + trim(v / 1e9, 2) + "B";
        // Precision drops as the value grows: 2,500,000 becomes "$2.5M", and 12,345,678 becomes
        // "$12.3M".
        if (v >= 1e6) return "$" + trim(v / 1e6, v >= 1e7 ? 1 : 2) + "M";
        // From 100,000 up there are no decimals, so 123,456 becomes "$123K".
        if (v >= 1e3) return "$" + trim(v / 1e3, v >= 1e5 ? 0 : 1) + "K";
        return "$" + Math.round(v);
    }

    public static String trim(double v, int dp) {
        String s = String.format(Locale.US, "%." + dp + "f", v);
        // Zeros are stripped only when there is a decimal point, so "100" keeps its zeros while
        // "2.50" becomes "2.5" and "3.00" becomes "3".
        if (s.contains(".")) s = s.replaceAll("0+$", "");
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** The label, the sentence and the colour that go with the counts. */
    public static Object[] verdict(int made, int grad) {
        // share is the graduated fraction of coins made, and 0 when nothing was made.
        double share = made > 0 ? (double) grad / made : 0;
        double rate = 100.0 * share;
        // Rates below 1% that are not zero keep one decimal. Example: 1 of 200 gives "0.5", not
        // "1".
        String pct = rate < 1 && grad > 0 ? String.format(Locale.US, "%.1f", rate)
                : String.valueOf(Math.round(rate));
        // Zero or one coin always reads as a first coin, whatever grad says.
        if (made <= 1) return new Object[]{"First coin",
                "This is the first coin this wallet has made.", Ui.MUTED};
        String body = "Made " + String.format(Locale.US, "%,d", made) + " coins. "
                + (grad > 0
                ? String.format(Locale.US, "%,d", grad) + " left the bonding curve (" + pct + "%)."
                : "None left the bonding curve.");
        // The order of checks matters. Example: 25 made with 1 graduated is a share of 0.04, so it
        // is a serial launcher; 5 made with 2 graduated is 0.4, so it is a strong record; anything
        // between falls to mixed.
        if (made >= 20 && share < 0.05) return new Object[]{"Serial launcher", body, Ui.RED};
        if (made >= 3 && share >= 0.3) return new Object[]{"Strong record", body, Ui.GREEN};
        return new Object[]{"Mixed record", body, Ui.MUTED};
    }
}
