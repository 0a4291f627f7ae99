/*
 * Builds a page of other users' trades, fetched by scope from two remote calls and then filtered
 * on the device by kind. open builds the scope tabs, the kind chips and a pull-to-refresh
 * scroller, then calls load. load sends a surges request into a detached column and a trades
 * request whose reply goes to onPageResult. onPageResult stores the trade array and that column in the
 * static ROWS and HOT, and render redraws from them whenever a kind chip is tapped, so render
 * draws nothing until a non-empty load has finished. Tapping a row or a surge card goes through
 * openMint, which fetches the token by mint and hands the parsed Coin to the activity.
 */
package app.raldaria.preview;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Everyone's real-money trades: who bought or sold what, with each coin a tap away. */
final class Feed {
    /**
     * Assigned in onPageResult after a non-empty parse and cleared by open and load; render returns
     * early while it is null.
     */
    static JSONArray ROWS;
    /** Counts load calls so that only the latest trades reply is drawn. */
    private static int loadSeq;
    /**
     * The surges column from the latest onPageResult; render moves it into content again on every
     * redraw.
     */
    static android.view.View HOT;
    /**
     * Static, so it outlives the page; open resets it to "all" so the filter matches the chip
     * drawn as selected.
     */
    static String kind = "all";   // feed filter: all / buy / sell / thesis

    private Feed() {}

    public static void open(MainActivity a) {
        LinearLayout page = a.page("Everyone's trades");
        // Scope tabs: whose trades get loaded.
        final String[] scopeBox = {"all"};
        final LinearLayout content = a.column();
        content.setPadding(0, 0, 0, a.dp(24));
        PickRefreshHandler scopes = new PickRefreshHandler(scopeBox, a, content, 2);
        page.addView(a.wordTabs(new String[][]{{"all", "All"}, {"following", "Following"}, {"followers", "Followers"}, {"clan", "My clan"}},
                "all", scopes));
        // Under the scope tabs: KIND — which of the loaded rows are shown.
        LinearLayout kindRow = new LinearLayout(a);
        kindRow.setPadding(a.dp(14), a.dp(8), a.dp(14), a.dp(6));
        ArrayList<View> kindChips = new ArrayList<>();
        final String[][] kinds = {{"all", "All"}, {"buy", "Buys"}, {"sell", "Sells"}, {"thesis", "Thesis"}};
        for (String[] k : kinds) {
            // Only the "all" chip starts selected, which matches the reset of kind further down.
            View ch = Journal.chip(a, k[1], k[0].equals("all"));
            kindChips.add(ch);
            // kinds[i] lines up with kindChips.get(i) because both follow the same loop order; a
            // tap repaints every chip by that index and re-renders ROWS without any network call.
            ch.setOnClickListener(new ClickRouter(a, k, kindChips, kinds, content, 3));
            kindRow.addView(ch, Journal.gap(a));
        }
        // Needed because kind may still hold a choice from an earlier visit while the "all" chip
        // was just drawn as selected.
        kind = "all";
        ROWS = null;
        page.addView(Journal.strip(a, kindRow));
        page.addView(a.hairline());
        // Pull down to refresh the feed.
        page.addView(a.pullable(a.scroller(content), scopes), new LinearLayout.LayoutParams(-1, 0, 1f));
        a.push(page);
        // Without an account the feed shows the sign-in prompt instead.
        if (!Supa.signedIn()) {
            content.setPadding(a.dp(18), a.dp(12), a.dp(18), 0);
            a.needAccount(content);
            return;
        }
        load(a, content, scopeBox[0]);
    }

    /** PickRefreshHandler (pick): a scope tab picked; its trades load. */
    static void d(String[] scopeBox, MainActivity a, LinearLayout content, String s) {
        scopeBox[0] = s;
        load(a, content, s);
    }

    /** PickRefreshHandler (refresh): pulled down; the scope shown loads again. */
    static void j(MainActivity a, LinearLayout content, String[] scopeBox) { load(a, content, scopeBox[0]); }

    /** ClickRouter 3: a kind chip tapped; the loaded rows are drawn again, with no network call. */
    static void onKindChipClick(String[] k, ArrayList chips, MainActivity a, String[][] kinds, LinearLayout content, View v) {
        kind = k[0];
        for (int i = 0; i < chips.size(); i++)
            Journal.paint(a, (TextView) chips.get(i), kinds[i][0].equals(kind));
        render(a, content);
    }

    /**
     * Clears content to a status line and sends both requests. The surges reply fills hotHost
     * either before or after onPageResult attaches it, so the strip shows up in either order.
     */
    public static void load(MainActivity a, LinearLayout content, String scope) {
        content.removeAllViews();
        content.addView(a.status("Loading the feed…"));
        ROWS = null;
        final int seq = ++loadSeq;
        // The surges load into their own column, which the feed then places above its rows.
        JSONObject sJson = new JSONObject();
        // The try only satisfies JSONException; these literal keys and int values don't trigger
        // it.
        try { sJson.put("mins", 120).put("min_people", 3).put("lim", 8); } catch (Exception ignored) {}
        LinearLayout hotHost = a.column();
        // showSurges receives hotHost as its target column, so surge views never go straight into
        // content.
        Supa.rest("POST", "rpc/feed_surges", sJson.toString(), null, (body, ex) -> showSurges(hotHost, a, body, ex));
        JSONObject json = new JSONObject();
        try { json.put("scope", scope).put("lim", 60); } catch (Exception ignored) {}
        Supa.rest("POST", "rpc/feed_trades", json.toString(), null, (body, ex) -> {
            if (seq == loadSeq) onPageResult(content, hotHost, a, scope, body, ex);
        });
    }

    /** The "Busy right now" strip: coins that several people traded lately, and how many of those
     *  trades were won. Says nothing when the list is empty or unreadable. */
    static void showSurges(LinearLayout content, MainActivity a, String body, Exception ex) {
        // Any exception ends the strip silently. If parsing fails partway through the loop, the
        // title stays added but the strip is never attached.
        try {
            JSONArray arr = new JSONArray(body);
            if (arr.length() == 0) return;   // nothing's hot → say nothing
            TextView title = Ui.text(a, "Busy right now", 13, Ui.DIM, false);
            title.setPadding(a.dp(18), a.dp(12), a.dp(18), a.dp(6));
            content.addView(title);
            HorizontalScrollView hs = new HorizontalScrollView(a);
            hs.setHorizontalScrollBarEnabled(false);
            LinearLayout strip = new LinearLayout(a);
            strip.setPadding(a.dp(14), 0, a.dp(14), a.dp(6));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject srg = arr.getJSONObject(i);
                LinearLayout card = a.column();
                card.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(8));
                card.setBackground(Ui.box(a, 0xFF0C0C0C, Ui.alpha(Ui.PURPLE, 0.5f), 12));
                card.addView(Ui.text(a, "$" + srg.optString("symbol", "?"), 14, 0xFFB8B8B8, true));
                // For example, people 4, won 2 and trades 5 give "4 people · 2 of 5 won"; a
                // missing field reads as 0.
                TextView sub = Ui.text(a, srg.optInt("people") + " people · " + srg.optInt("won")
                        + " of " + srg.optInt("trades") + " won", 12, Ui.DIM, false);
                sub.setPadding(0, a.dp(3), 0, 0);
                card.addView(sub);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
                cp.rightMargin = a.dp(8);
                strip.addView(card, cp);
                // The mint is read once into a local so the click lambda opens the coin of this
                // card.
                String smint = srg.optString("mint");
                card.setOnClickListener(v -> openMint(a, smint, srg.optString("symbol")));   // open the hot coin
            }
            hs.addView(strip);
            content.addView(hs);
        } catch (Exception ignored) {}
    }

    /** Puts the surges column on top, then the loaded trades, or a note when there are none. */
    static void onPageResult(LinearLayout content, LinearLayout hotHost, MainActivity a, String scope, String body, Exception ex) {
        // hotHost goes in first so the surges sit above the error note, the empty note or the
        // rows.
        content.removeAllViews();
        content.addView(hotHost);
        HOT = hotHost;
        JSONArray rows;
        try { rows = new JSONArray(body); }
        catch (Exception e) { content.addView(a.status("Couldn't load the feed right now. Pull down to try again.")); return; }
        if (rows.length() == 0) {
            // "clan" and the two follow scopes each get their own note; "all", or any other scope,
            // gets the general one.
            String empty = "clan".equals(scope) ? "Nothing from your clan yet."
                    : !"following".equals(scope) && !"followers".equals(scope)
                    ? "Nothing has been traded yet. Every finished real-money trade on Raldaria shows up here."
                    : "Nothing from them yet.";
            content.addView(a.status(empty));
            return;
        }
        // Only a non-empty result reaches this line, so an empty or failed load leaves ROWS null,
        // as load left it.
        ROWS = rows; render(a, content);
        // The key joins scope and row count, for example "feedall60" for a full load on the All
        // tab.
        Motion.settle(content, "feed" + scope + rows.length());
    }

    /** Draws ROWS as buy and sell rows of the current kind. Switching kind never refetches. */
    public static void render(MainActivity a, LinearLayout content) {
        if (ROWS == null) return;
        content.removeAllViews();
        if (HOT != null) {
            // A view can have only one parent, and addView throws IllegalStateException otherwise,
            // so HOT is detached from content or from wherever it sits first.
            if (HOT.getParent() != null) ((ViewGroup) HOT.getParent()).removeView(HOT);
            content.addView(HOT);  // the surge strip always rides above the rows
        }
        // One list: a trade gives a buy row at its open and a sell row at its close.
        List<Object[]> shown = new ArrayList<>();   // {atMillis, isBuy, json, count, sizeUsd, pnlUsd}
        for (int i = 0; i < ROWS.length(); i++) {
            JSONObject o = ROWS.optJSONObject(i);
            if (o == null) continue;
            // The thesis filter keeps both the buy row and the sell row of each trade that has a
            // thesis.
            if ("thesis".equals(kind) && MainActivity.text(o, "thesis").isEmpty()) continue;
            // Either timestamp goes through at; a buy entry is added only when openedAt is
            // positive.
            long openedAt = at(o.optString("opened_at")), closedAt = at(o.optString("closed_at"));
            // With kind "all" or "thesis" each trade yields two entries; "buy" keeps only opens
            // and "sell" only closes.
            if (!"sell".equals(kind) && openedAt > 0)
                shown.add(new Object[]{openedAt, Boolean.TRUE, o});
            if (!"buy".equals(kind))
                shown.add(new Object[]{closedAt, Boolean.FALSE, o});
        }
        // Newest first, buys and sells mixed.
        shown.sort(new ComparatorDispatcher(14));   // descending by atMillis
        // Bursts collapse: the same trader on the same mint, same side, within 5 minutes
        // of the previous one — one row, wearing a × count.
        final long FAST_MS = 300_000L;
        List<Object[]> rows = new ArrayList<>();
        for (Object[] e : shown) {
            JSONObject t = (JSONObject) e[2];
            Object[] prev = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            if (prev != null && (boolean) prev[1] == (boolean) e[1]
                    && ((JSONObject) prev[2]).optString("uid").equals(t.optString("uid"))
                    && ((JSONObject) prev[2]).optString("mint").equals(t.optString("mint"))
                    && Math.abs((long) prev[0] - (long) e[0]) <= FAST_MS) {
                // Count, size and P&L add up, while the kept JSON and time stay those of the
                // newest entry.
                prev[3] = (int) prev[3] + 1;
                prev[4] = (double) prev[4] + t.optDouble("size_usd", 0);
                prev[5] = (double) prev[5] + t.optDouble("pnl_usd", 0);
            } else rows.add(new Object[]{e[0], e[1], t, 1, t.optDouble("size_usd", 0), t.optDouble("pnl_usd", 0)});
        }
        // HOT is already attached above, so the surge strip still shows over this note.
        if (rows.isEmpty()) { content.addView(a.status("Nothing of that kind yet.")); return; }
        // At most 120 rows are drawn; with lim 60, unmerged entries can reach exactly 120.
        for (int i = 0; i < rows.size() && i < 120; i++) content.addView(row(a, rows.get(i)));
    }

    /** ComparatorDispatcher 14: newer entries first. */
    static int compareByTime(Object[] x, Object[] y) { return Long.compare((long) y[0], (long) x[0]); }

    /**
     * Tries an ISO offset timestamp first and falls back to Sync.at for any other form, including
     * an empty string.
     */
    public static long at(String s) {
        try { return java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli(); } catch (Exception e) { return Sync.at(s); }
    }

    /**
     * A closed trade: @name closed $TICK, a detail line with size, hold time and age,
     * and the P&L on the right. Tap the avatar for the trader, the row for the coin.
     */
    public static android.view.View row(MainActivity a, JSONObject t) {
        String sym = t.optString("symbol", "?");
        LinearLayout row = new LinearLayout(a);
        row.setGravity(16);
        row.setPadding(a.dp(18), a.dp(10), a.dp(18), a.dp(10));
        row.setBackground(a.pressable());
        ImageView av = Views.circle(a);
        row.addView(av, new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
        // A JSON null avatar becomes an empty URL rather than text.
        String avUrl = t.isNull("avatar_url") ? "" : t.optString("avatar_url");
        Img.person(av, avUrl, a.dp(40), MainActivity.shownName(t, "uid"));
        LinearLayout text = a.column();
        text.setPadding(a.dp(12), 0, a.dp(8), 0);
        String who = MainActivity.atName(t, "uid"), nameKey = MainActivity.traderKey(t, "uid");
        // This variant always says "closed", whatever the trade's side.
        String kindWord = "closed";
        SpannableStringBuilder line = new SpannableStringBuilder(
                who + " " + kindWord + " $" + sym.toUpperCase(Locale.US));
        line.setSpan(new StyleSpan(Typeface.BOLD), 0, who.length(), 0);
        double sizeUsd = t.optDouble("size_usd", Double.NaN);
        long holdMs = t.optLong("hold_ms", 0);
        TextView head = Ui.text(a, "", 14.5f, 0xFFB8B8B8, false);
        head.setText(line);
        text.addView(head);
        long atMs = 0;
        // atMs stays 0 when closed_at doesn't parse, and the age then drops out of the detail
        // line.
        try { atMs = OffsetDateTime.parse(t.optString("closed_at")).toInstant().toEpochMilli(); } catch (Exception ignored) {}
        TextView adv = Ui.text(a, (Double.isNaN(sizeUsd) ? "" : Ui.money(sizeUsd) + " · ")
                + (holdMs > 0 ? "held " + Alerts.span(holdMs) + " · " : "") + (atMs > 0 ? MainActivity.ago(atMs) : ""),
                12.5f, Ui.DIM, false);
        adv.setPadding(0, a.dp(4), 0, 0);
        text.addView(adv);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
        double pnl = t.optDouble("pnl_usd", 0.0);
        double pct = t.optDouble("pnl_pct", Double.NaN);
        LinearLayout right = a.column();
        right.setGravity(8388613);
        // Only a loss below −0.005 is red, so −0.004 shows green here.
        TextView rprof = Ui.medium(a, Ui.signedMoney(pnl), 15, pnl < -0.005 ? Ui.RED : Ui.GREEN);
        rprof.setGravity(8388613);
        right.addView(rprof);
        if (!Double.isNaN(pct)) {
            TextView rpct = Ui.medium(a, Ui.pct(pct), 12.5f, Ui.moveColor(pct));
            rpct.setGravity(8388613);
            rpct.setPadding(0, a.dp(4), 0, 0);
            right.addView(rpct);
        }
        row.addView(right);
        av.setOnClickListener(new ClickDispatcher3(a, nameKey, 12));
        String mmint = t.optString("mint");
        row.setOnClickListener(v -> openMint(a, mmint, t.optString("symbol")));
        return row;

    }

    /**
     * A buy or a sell, possibly a collapsed burst of them: {@code @name bought $TICK}, a × count
     * for a burst, a detail line, the thesis if there is one, and for a sell the P&L on the right.
     */
    public static android.view.View row(MainActivity a, Object[] e) {
        // e uses the layout render builds: {atMillis, isBuy, json, count, sizeUsd, pnlUsd}.
        JSONObject t = (JSONObject) e[2]; boolean buy = (boolean) e[1]; int count = (int) e[3];
        String sym = t.optString("symbol", "?");
        LinearLayout row = new LinearLayout(a);
        row.setGravity(16);
        row.setPadding(a.dp(18), a.dp(10), a.dp(18), a.dp(10));
        row.setBackground(a.pressable());
        ImageView av = Views.circle(a);
        row.addView(av, new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
        String avUrl = t.isNull("avatar_url") ? "" : t.optString("avatar_url");
        Img.person(av, avUrl, a.dp(40), MainActivity.shownName(t, "uid"));
        LinearLayout text = a.column();
        text.setPadding(a.dp(12), 0, a.dp(8), 0);
        String who = MainActivity.atName(t, "uid"), nameKey = MainActivity.traderKey(t, "uid"), verb = buy ? " bought $" : " sold $";
        // A burst of three gives a suffix of "  ×3".
        String style = (count > 1) ? "  ×" + count : "";
        SpannableStringBuilder line = new SpannableStringBuilder(
                who + verb + sym.toUpperCase(Locale.US) + style);
        line.setSpan(new StyleSpan(Typeface.BOLD), 0, who.length(), 0);
        // The verb " bought $" is 9 characters, so the span ends 8 past the name and colors "
        // bought" but not the "$".
        line.setSpan(new ForegroundColorSpan(buy ? Ui.GREEN : Ui.RED),
                who.length(), who.length() + verb.length() - 1, 0);   // the verb wears the direction's color
        TextView head = Ui.text(a, "", 14.5f, 0xFFB8B8B8, false);
        head.setText(line);
        text.addView(head);
        Faces.decorate(head, line, t.optString("uid"), nameKey);
        // The size is the burst total from e[4], not the JSON's own size_usd.
        double size = (double) e[4];
        long holdMs = t.optLong("hold_ms", 0);
        // The hold time appears only on a single sell, because a merged row keeps just the newest
        // entry's hold_ms.
        TextView adv = Ui.text(a, (size > 0 ? Ui.money(size) + " · " : "")
                + (!buy && holdMs > 0 && count == 1 ? "held " + Alerts.span(holdMs) + " · " : "")
                + MainActivity.ago((long) e[0]), 12.5f, Ui.DIM, false);
        adv.setPadding(0, a.dp(4), 0, 0);
        text.addView(adv);
        String thesis = t.optString("thesis").trim();
        // The "null" check drops the literal text a JSON null thesis can come back as.
        if (!thesis.isEmpty() && !"null".equals(thesis)) {
            TextView th = Ui.text(a, "“" + thesis + "”", 12.5f, 0xFFBDBDBD, false);
            th.setSingleLine(false); th.setMaxLines(3);   // the why gets up to three lines
            th.setEllipsize(TextUtils.TruncateAt.END);
            th.setPadding(0, a.dp(4), 0, 0);
            text.addView(th);
        }
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        if (!buy) {   // a sell shows its P&L on the right
            LinearLayout right = a.column();
            right.setGravity(8388613);
            double pnl = (double) e[5];
            double pct = (count == 1) ? t.optDouble("pnl_pct", Double.NaN) : Double.NaN; // a % for one position; never for a merged burst
            TextView rprof = Ui.medium(a, Ui.signedMoney(pnl), 15,
                    Math.abs(pnl) < 0.005 ? Ui.DIM : (pnl < 0 ? Ui.RED : Ui.GREEN));
            rprof.setGravity(8388613);
            right.addView(rprof);
            if (!Double.isNaN(pct)) {
                TextView rpct = Ui.medium(a, Ui.pct(pct), 12.5f, Ui.moveColor(pct));
                rpct.setGravity(8388613);
                rpct.setPadding(0, a.dp(4), 0, 0);
                right.addView(rpct);
            }
            row.addView(right);
        }
        av.setOnClickListener(new ClickDispatcher3(a, nameKey, 13));
        String mmint = t.optString("mint");
        row.setOnClickListener(v -> openMint(a, mmint, t.optString("symbol")));
        return row;
    }

    /** ClickDispatcher3 12: a closed trade's picture opens the trader. */
    static void openTraderFromRow(MainActivity a, String key, View v) { a.openTrader(key); }

    /** ClickDispatcher3 13: a buy or sell's picture opens the trader. */
    static void openTraderFromFeed(MainActivity a, String key, View v) { a.openTrader(key); }

    /**
     * Expects data[0].attributes plus relationships.top_pools.data[0].id. Any missing piece, or a
     * body that won't parse, lands in the catch, which shows a note instead of calling onReady.
     */
    static void onFetchResult(String mint, String sym, Consumer<Coin> onReady, MainActivity a, String body, Exception ex) {
        try {
            JSONObject d = new JSONObject(body).getJSONArray("data").getJSONObject(0);
            JSONObject f = d.getJSONObject("attributes");
            Coin c = new Coin();
            // The symbol falls back to the symbol from the feed, and the name falls back to that
            // symbol.
            c.mint = mint; c.symbol = Coin.plain(f.optString("symbol", sym)); c.name = Coin.plain(f.optString("name", c.symbol));
            c.image = f.isNull("image_url") ? "" : f.optString("image_url", "");
            c.price = Coin.num(f, "price_usd"); c.mcap = Coin.num(f, "market_cap_usd");
            c.pool = d.getJSONObject("relationships").getJSONObject("top_pools").getJSONArray("data").getJSONObject(0)
                    .optString("id").replace("solana_", "");
            onReady.accept(c);
        } catch (Exception e) {
            Picks.Note.make(a, "Couldn't open that coin right now.", 0).show();
        }
    }

    /** Looks the coin up on GeckoTerminal; does nothing without a mint. */
    public static void loadMint(MainActivity a, String mint, String sym, Consumer<Coin> onReady) {
        // Without a mint nothing is fetched, and neither onReady nor a note runs.
        if (mint == null || mint.isEmpty()) return;
        // The mint goes straight into the path, and include=top_pools requests the pool data that
        // onFetchResult reads.
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/tokens/multi/" + mint + "?include=top_pools", null,
                (body, ex) -> onFetchResult(mint, sym, onReady, a, body, ex));
    }

    /** The coin behind a feed row, fetched fresh and then opened. */
    public static void openMint(MainActivity a, String mint, String sym) {
        // a::openCoin is the consumer, so the coin page opens only after a successful parse.
        loadMint(a, mint, sym, a::openCoin);
    }
}
