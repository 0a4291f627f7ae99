/*
 * Builds a two-part "smart money" section: one list of mints held by top traders and one list of
 * what copied wallets buy and hold. The section method lays out the headers and two containers,
 * then fills each one asynchronously. The top-trader path posts an RPC, groups the returned rows
 * per mint, ranks them, fetches price change and images for the first 30, and then draws rows. The
 * copied-wallet path reads the shared Copy.leaders and Copy.signals, draws recent buys, sums the
 * wallet snapshots and fetches prices before adding a holdings list. That container carries a tag
 * object so that stale timers and callbacks do nothing.
 */
package app.raldaria.preview;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Smart money section, in two parts:
 *  - what the 25 most profitable real-money traders hold, ranked by how many of them hold each mint
 *  - what the wallets you copy have bought lately, and what they hold now
 */
final class SmartMoney {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SmartMoney() {}

    /** One mint with the traders who hold it, their combined USD and the latest time. */
    public static final class MintHolding { String mint, sym; double usd; long at; List<String> who = new ArrayList<>(); }

    /**
     * Both containers are added before their loaders run, so the asynchronous callbacks always
     * have an attached parent to clear and refill. The placeholder in the top container stays
     * until onSmartMoneyLoaded replaces it.
     */
    public static View section(final MainActivity a) {
        LinearLayout box = a.column();
        box.setPadding(a.dp(16), a.dp(22), a.dp(16), a.dp(8));
        TextView h = Ui.medium(a, "SMART MONEY", 11.5f, Ui.MUTED);
        h.setLetterSpacing(0.08f);
        box.addView(h);
        TextView sub2 = Ui.text(a, "What Quillet's 25 most profitable real-money traders, and the wallets you copy, hold and buy.", 12.5f, Ui.DIM, false);
        sub2.setSingleLine(false);
        sub2.setPadding(0, a.dp(4), 0, a.dp(8));
        box.addView(sub2);
        final LinearLayout top = a.column();
        box.addView(top);
        top.addView(Account.sub(a, "Reading what the top traders hold…"));
        // Returns at once, and the network callback later rebuilds the top container.
        load(a, top);
        TextView h2 = Ui.medium(a, "WALLETS YOU COPY", 11.5f, Ui.MUTED);
        h2.setLetterSpacing(0.08f);
        h2.setPadding(0, a.dp(20), 0, a.dp(4));
        box.addView(h2);
        final LinearLayout copiedBox = a.column();
        box.addView(copiedBox);
        // Fills the copied box synchronously from local Copy state, and this call also starts its
        // one-minute refresh loop.
        copied(a, copiedBox);
        return box;
    }

    /**
     * Posts a body of {"lim":150} with the headers from Net.supabase(). The reply is expected to
     * be a JSON array with one object per trader-and-mint pair, and onSmartMoneyLoaded groups those
     * objects.
     */
    public static void load(final MainActivity a, final LinearLayout top) {
        Net.post("https://api.quillet.example/rest/v1/rpc/smart_money",
                "{\"lim\":" + 150 + "}", Net.supabase(), (resp, err) -> onSmartMoneyLoaded(top, a, resp, err));
    }

    /** One holding as a row: symbol, who holds it, the USD held and the 24h change. */
    public static View row(final MainActivity a, final MintHolding g, Map<String, double[]> prices, Map<String, String> images) {
        // The layout is fixed: child 0 is the icon, child 1 is the text column and child 2 is the
        // right-hand column. heldRow depends on this order.
        LinearLayout row = Layouts.ColoredText.row(a, 16);
        row.setPadding(0, a.dp(9), 0, a.dp(9));
        ImageView img = Views.circle(a);
        int sz = a.dp(30);
        // An icon URL is loaded only when the images map has an entry for this mint, so a failed
        // price lookup leaves a blank circle.
        if (images.containsKey(g.mint)) Img.into(img, images.get(g.mint), sz, g.mint, g.sym);
        row.addView(img, new LinearLayout.LayoutParams(sz, sz));
        LinearLayout txt = a.column();
        txt.setPadding(a.dp(10), 0, a.dp(8), 0);
        // With no symbol, the first four characters of the mint stand in as the label.
        String sym = g.sym.isEmpty() ? g.mint.substring(0, 4) : g.sym;
        TextView t = Ui.medium(a, sym, 14.5f, -0x474748);
        StringBuilder line = Layouts.ColoredText.addThenBuilder(txt, t).append(g.who.size())
                .append(g.who.size() == 1 ? " top trader: " : " top traders: ");
        // At most three names are listed after the count. With five holders the row reads "5 top
        // traders: " followed by the first three labels.
        TextView sbTxt = Ui.text(a, line.append(TextUtils.join(", ", g.who.subList(0, Math.min(3, g.who.size())))).toString(),
                12f, Ui.DIM, false);
        sbTxt.setPadding(0, a.dp(2), 0, 0);
        row.addView(txt, Layouts.ColoredText.addThenWeight(1f, 0, -2, txt, sbTxt));
        LinearLayout rg = a.column();
        rg.setGravity(Gravity.END);
        TextView held = Ui.medium(a, Creators.shortUsd(g.usd) + " held", 13.5f, Ui.GREEN);
        held.setGravity(Gravity.END);
        rg.addView(held);
        double[] px = prices.get(g.mint);
        // Only index 1, the 24h change, is read from the price array. A missing entry or a NaN
        // change shows "—" in the dim colour.
        double p24 = px == null ? Double.NaN : px[1];
        TextView c = Ui.text(a, Double.isNaN(p24) ? "—" : Ui.pct(p24) + " 24h", 12f, Double.isNaN(p24) ? Ui.DIM : Ui.moveColor(p24), false);
        c.setGravity(Gravity.END);
        rg.addView(c);
        row.addView(rg);
        row.setOnClickListener(view -> onRowClick(a, g, view));
        return row;
    }

    static void onRowClick(MainActivity a, MintHolding g, View v) { Feed.openMint(a, g.mint, g.sym); }

    /**
     * The err argument is not checked. A failed request surfaces as a parse failure of resp, which
     * swaps the placeholder for an error line.
     */
    static void onSmartMoneyLoaded(LinearLayout top, MainActivity a, String resp, Exception err) {
        LinkedHashMap<String, MintHolding> agg = new LinkedHashMap<>();
        try {
            JSONArray arr = new JSONArray(resp);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String mint = o.optString("mint");
                MintHolding g = agg.get(mint);
                // The first row for a mint fixes its symbol, and later rows only add to the
                // totals.
                if (g == null) { g = new MintHolding(); g.mint = mint; g.sym = o.optString("symbol", ""); agg.put(mint, g); }
                // USD amounts are summed across all traders holding the mint, and a missing "usd"
                // counts as 0.
                g.usd += o.optDouble("usd", 0);
                // The latest timestamp across the grouped rows is kept as the tie-breaker for
                // ranking.
                g.at = Math.max(g.at, Sync.at(o.optString("at")));
                String who = "#" + o.optInt("rank") + " " + MainActivity.atName(o, "user_id");
                // Labels take the form "#rank name" and are deduplicated, so a trader repeated in
                // the reply is counted once.
                if (!g.who.contains(who)) g.who.add(who);
            }
        } catch (Exception e) { top.removeAllViews(); top.addView(Account.sub(a, "Smart money couldn't be read right now.")); return; }
        final List<MintHolding> hot = new ArrayList<>(agg.values());
        // Ranked by how many of the top traders hold each mint, then by the latest time.
        hot.sort(SmartMoney::compareHoldings);
        top.removeAllViews();
        if (hot.isEmpty()) {
            top.addView(Account.sub(a, "Nobody on Quillet has a real-money record yet. This fills in as people trade: the 25 with the most profit over 30 days (5 trades or more), and what they hold."));
            return;
        }
        StringBuilder ids = new StringBuilder();
        // Only the first 30 ranked mints are joined into the comma-separated lookup path, which
        // matches the 30-row limit in onSmartMoneyResult.
        for (int i = 0; i < hot.size() && i < 30; i++) { if (i > 0) ids.append(','); ids.append(hot.get(i).mint); }
        final HashMap<String, String> images = new HashMap<>();
        final HashMap<String, double[]> caps = new HashMap<>();
        // The DexScreener tokens endpoint can return several pairs per token. The maps are filled
        // in the callback before any row is built.
        Net.get("https://api.dexscreener.com/tokens/v1/solana/" + ids, null,
                (body, error) -> onSmartMoneyResult(caps, images, top, hot, a, body, error));
    }

    static void onSmartMoneyResult(Map<String, double[]> caps, Map<String, String> images, LinearLayout top, List<MintHolding> hot, MainActivity a, String resp, Exception err) {
        try {
            JSONArray pairs = new JSONArray(resp);
            for (int i = 0; i < pairs.length(); i++) {
                JSONObject p = pairs.optJSONObject(i);
                JSONObject b = p == null ? null : p.optJSONObject("baseToken");
                // Only the first pair seen for a token address is kept, and later pairs for the
                // same token are skipped.
                if (b == null || caps.containsKey(b.optString("address"))) continue;
                JSONObject pc = p.optJSONObject("priceChange");
                // Index 0 holds the market cap, falling back to fdv and then 0, and index 1 holds
                // the 24h change or NaN. The rows only display index 1.
                caps.put(b.optString("address"), new double[] { p.optDouble("marketCap", p.optDouble("fdv", 0)), pc == null || pc.isNull("h24") ? Double.NaN : pc.optDouble("h24", Double.NaN) });
                JSONObject info = p.optJSONObject("info");
                String u = info == null ? "" : info.optString("imageUrl", "");
                // Only https image URLs are kept, so any other scheme leaves the icon blank.
                if (u.startsWith("https://")) images.put(b.optString("address"), u);
            }
        } catch (Exception ignored) {}
        top.removeAllViews();
        for (int i = 0; i < hot.size() && i < 30; i++) top.addView(row(a, hot.get(i), caps, images));
    }

    static void onHoldingsPriced(LinearLayout top, Object marker, List<String> mints, Map<String, Double> balances, Map<String, List<String>> holdSb, MainActivity a, String resp, Exception e) {
        // Leaves the box alone if copied() has run again since this request was made, because the
        // box then carries a newer mark.
        if (top.getTag() != marker) return;
        HashMap<String, double[]> px = new HashMap<>();
        HashMap<String, String> sym = new HashMap<>();
        HashMap<String, String> img = new HashMap<>();
        try {
            JSONArray pairs = new JSONArray(resp);
            for (int i = 0; i < pairs.length(); i++) {
                JSONObject p = pairs.optJSONObject(i);
                JSONObject b = p == null ? null : p.optJSONObject("baseToken");
                if (b == null || px.containsKey(b.optString("address"))) continue;
                JSONObject pc = p.optJSONObject("priceChange");
                // Index 0 holds the USD price, defaulting to 0, and index 1 holds the 24h change.
                // The first pair per token address wins.
                px.put(b.optString("address"), new double[] { p.optDouble("priceUsd", 0), pc == null || pc.isNull("h24") ? Double.NaN : pc.optDouble("h24", Double.NaN) });
                sym.put(b.optString("address"), b.optString("symbol", ""));
                JSONObject info = p.optJSONObject("info");
                String u = info == null ? "" : info.optString("imageUrl", "");
                if (u.startsWith("https://")) img.put(b.optString("address"), u);
            }
        } catch (Exception ignored) {}
        List<MintHolding> hot = new ArrayList<>();
        for (String mint : mints) {
            double[] p = px.get(mint);
            // Mints with no price or a non-positive price are dropped, and this also covers mints
            // beyond the 30 that were requested.
            if (p == null || !(p[0] > 0)) continue;
            double usd = balances.get(mint) * p[0];
            // Bags worth under 20 USD are skipped. For example, 500 tokens at 0.05 USD give 25 USD
            // and are shown, while 300 tokens give 15 USD and are not.
            if (usd < 20) continue;
            MintHolding g = new MintHolding();
            // The holder list is the same list object stored in holdSb, not a copy.
            g.mint = mint; g.sym = sym.get(mint) == null ? "" : sym.get(mint); g.usd = usd; g.who = holdSb.get(mint);
            hot.add(g);
        }
        if (hot.isEmpty()) return;
        // Sorts by the number of copied wallets holding the mint and then by the USD value, both
        // in descending order. At most 15 rows are drawn.
        hot.sort(SmartMoney::compareHoldingsByUsd);
        TextView lbl = Ui.medium(a, "WHAT THEY HOLD NOW", 11.5f, Ui.MUTED);
        lbl.setLetterSpacing(0.08f);
        lbl.setPadding(0, a.dp(16), 0, a.dp(2));
        top.addView(lbl);
        // Only the 24h change is passed on to the rows.
        HashMap<String, double[]> flat = new HashMap<>();
        // Index 0 is zeroed, and only index 1 is kept for display.
        for (Map.Entry<String, double[]> en : px.entrySet()) flat.put(en.getKey(), new double[] { 0, en.getValue()[1] });
        for (int i = 0; i < hot.size() && i < 15; i++) top.addView(heldRow(a, hot.get(i), flat, img));
    }

    /**
     * Builds a standard row, then works on the second view in the row's text column, if there is
     * one. It passes a line of up to three holder names, plus " and N more" when there are more
     * than three, to Layouts.ColoredText.appendAndShow. With five holders the suffix is " and 2
     * more".
     */
    public static View heldRow(MainActivity a, MintHolding g, Map<String, double[]> prices, Map<String, String> images) {
        LinearLayout row = (LinearLayout) row(a, g, prices, images);
        TextView who = (((LinearLayout) row.getChildAt(1)).getChildCount() > 1) ? (TextView) ((LinearLayout) row.getChildAt(1)).getChildAt(1) : null;
        if (who != null) {
            StringBuilder line = new StringBuilder().append(TextUtils.join(", ", g.who.subList(0, Math.min(3, g.who.size()))));
            Layouts.ColoredText.appendAndShow(line, g.who.size() > 3 ? " and " + (g.who.size() - 3) + " more" : "", who);
        }
        return row;
    }

    /** What the wallets you copy bought in the last two days, then what they hold now, priced. */
    public static void copied(MainActivity a, LinearLayout box) {
        // A fresh identity object on every call lets timers and network callbacks from earlier
        // calls detect that they are stale by comparing references.
        final Object mark = new Object();
        box.setTag(mark);
        box.removeAllViews();
        // Refreshes every minute while the box is attached and still carries this mark.
        box.postDelayed(() -> refreshCopied(box, mark, a), 60000);
        List<Copy.Leader> leaders = Copy.leaders;
        if (leaders.isEmpty()) {
            box.addView(Account.sub(a, "You aren't copying any wallets. Add one on Copy Trading and what it buys shows here."));
            return;
        }
        Set<String> who = new HashSet<>();
        // Handles are lower-cased with Locale.US on both sides, so matching ignores case, and
        // leaders without a handle are never matched.
        for (Copy.Leader l : leaders) if (l.handle != null) who.add(l.handle.toLowerCase(Locale.US));
        // This is a cutoff 48 hours back in milliseconds, and signals older than that are skipped.
        long since = System.currentTimeMillis() - 172800000L;
        int shown = 0;
        // Signals are shown in the order Copy.signals holds them, and iteration stops after 12
        // qualifying buys.
        for (Copy.Signal s : Copy.signals) {
            if (shown >= 12) break;
            if (!"buy".equals(s.kind) || s.handle == null || !who.contains(s.handle.toLowerCase(Locale.US)) || s.at < since) continue;
            box.addView(buyRow(a, s));
            shown++;
        }
        // Until a wallet snapshot has been read, say so instead of claiming there are no buys.
        boolean primed = false;
        for (Copy.Leader l : Copy.leaders) if (l.snap != null) primed = true;
        if (shown == 0) box.addView(Account.sub(a, primed
            ? "No buys from them yet. Quillet reads each wallet every minute while it's open; a new coin or a bigger bag shows up here."
            : "Reading their wallets…"));

        // What they hold right now, priced: the union of every copied wallet's bag.
        final LinkedHashMap<String, Double> bal = new LinkedHashMap<>();
        final HashMap<String, List<String>> holdSb = new HashMap<>();
        for (Copy.Leader l : Copy.leaders) {
            if (l.snap == null) continue;
            for (Map.Entry<String, Double> e : l.snap.entrySet()) {
                // Null, zero and negative balances are ignored. Balances of the same mint across
                // wallets are summed, so 10 and 5 give 15.
                if (e.getValue() == null || !(e.getValue() > 0)) continue;
                Double prev = bal.get(e.getKey());
                bal.put(e.getKey(), (prev == null ? 0 : prev) + e.getValue());
                List<String> sb = holdSb.get(e.getKey());
                if (sb == null) holdSb.put(e.getKey(), sb = new ArrayList<>());
                if (!sb.contains("@" + l.handle)) sb.add("@" + l.handle);
            }
        }
        if (bal.isEmpty()) return;
        final List<String> mints = new ArrayList<>(bal.keySet());
        // Mints held by more copied wallets come first, so the 30-mint lookup keeps the most
        // widely held ones.
        mints.sort((x, y) -> compareKeys(holdSb, x, y));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < mints.size() && i < 30; i++) { if (i > 0) ids.append(','); ids.append(mints.get(i)); }
        // The callback receives the mark so that it can ignore its result if the box has been
        // refreshed in the meantime.
        Net.get("https://api.dexscreener.com/tokens/v1/solana/" + ids, null,
                (resp, err) -> onHoldingsPriced(box, mark, mints, bal, holdSb, a, resp, err));
    }

    public static View buyRow(final MainActivity a, final Copy.Signal s) {
        LinearLayout row = Layouts.ColoredText.row(a, 16);
        row.setPadding(0, a.dp(9), 0, a.dp(9));
        ImageView img = Views.circle(a);
        int sz = a.dp(30);
        String sym = s.symbol != null && !s.symbol.isEmpty() ? s.symbol
                : s.mint == null ? "?" : s.mint.substring(0, Math.min(4, s.mint.length()));
        if (s.image != null && s.image.startsWith("https://")) Img.into(img, s.image, sz, s.mint, sym);
        row.addView(img, new LinearLayout.LayoutParams(sz, sz));
        LinearLayout txt = a.column();
        txt.setPadding(a.dp(10), 0, a.dp(8), 0);
        TextView t = Ui.medium(a, "@" + s.handle + " bought " + sym, 14.5f, -0x474748);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        txt.addView(t);
        // This gives the age in whole minutes, floored at 0 for future timestamps. For example, 90
        // minutes shows "1h ago" and 3000 minutes shows "2d ago".
        long ago = Math.max(0, (System.currentTimeMillis() - s.at) / 60000);
        String when = ago < 1 ? "just now" : ago < 60 ? ago + "m ago"
            : ago < 1440 ? (ago / 60) + "h ago" : (ago / 1440) + "d ago";
        TextView sbl = Ui.text(a, when, 12f, Ui.DIM, false);
        sbl.setPadding(0, a.dp(2), 0, 0);
        row.addView(txt, Layouts.ColoredText.addThenWeight(1f, 0, -2, txt, sbl));
        // The right-hand column is added only for a known amount of at least 1 USD, so smaller or
        // unknown buys have two columns.
        if (!Double.isNaN(s.usd) && s.usd >= 1) {
            LinearLayout rg = a.column();
            rg.setGravity(Gravity.END);
            TextView usd = Ui.medium(a, Creators.shortUsd(s.usd), 13.5f, Ui.GREEN);
            usd.setGravity(Gravity.END);
            rg.addView(usd);
            TextView theirs = Ui.text(a, "their buy", 12f, Ui.DIM, false);
            theirs.setGravity(Gravity.END);
            rg.addView(theirs);
            row.addView(rg);
        }
        final String mint = s.mint;
        // The row is clickable only when the signal has a non-empty mint.
        if (mint != null && !mint.isEmpty()) row.setOnClickListener(view -> onBuyRowClick(a, mint, sym, view));
        return row;
    }

    static void onBuyRowClick(MainActivity a, String mint, String sym, View v) { Feed.openMint(a, mint, sym); }

    /** Top-trader holdings: more holders first, then the latest time. */
    static int compareHoldings(MintHolding x, MintHolding y) {
        return x.who.size() != y.who.size() ? y.who.size() - x.who.size() : Long.compare(y.at, x.at);
    }

    /** Copied-wallet holdings: more holders first, then the larger USD value. */
    static int compareHoldingsByUsd(MintHolding x, MintHolding y) {
        return x.who.size() != y.who.size() ? y.who.size() - x.who.size() : Double.compare(y.usd, x.usd);
    }

    /** Mints held by more copied wallets first. */
    static int compareKeys(Map<String, List<String>> holdSb, String x, String y) {
        return holdSb.get(y).size() - holdSb.get(x).size();
    }

    /** The one-minute refresh of the copied box, while it is attached and still carries mark. */
    static void refreshCopied(LinearLayout box, Object mark, MainActivity a) {
        if (box.isAttachedToWindow() && box.getTag() == mark) copied(a, box);
    }
}
