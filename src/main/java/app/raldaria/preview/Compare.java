/*
 * Builds a side-by-side comparison of two coins: a picker sheet lists candidate coins, open loads
 * both coins from the activity's board or the network, and showWhenLoaded lays out their headers, a shared
 * percent-change chart and a table of stats. Chart data and holder figures arrive later through
 * callbacks and fill in views created up front: the chart fields are set and redrawn, and the
 * holder rows start as "…" and have their texts replaced. Row children are addressed by index, so
 * the row layout built by row and the setters that update it must keep the same child order.
 */
package app.raldaria.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Compare {
    private Compare() {}

    // Two percent-change lines on one shared scale, with a zero baseline.
    public static final class Lines extends View {
        /**
         * Shared by both series; draw recolors it before each path, so series are drawn one after
         * another and never in parallel.
         */
        final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        double[] firstSeries;
        double[] secondSeries;
        /**
         * Counts finished hour requests, whether or not they returned data. Once both have
         * answered and neither series exists, the message switches from loading to the busy text.
         */
        int tried;
        public Lines(Context context) {
            super(context);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(Ui.dp(context, 2));
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            gridPaint.setColor(0x14FFFFFF);
            gridPaint.setStrokeWidth(Ui.dp(context, 1));
            textPaint.setColor(0xFF929292);
            textPaint.setTextSize(Ui.dp(context, 11));
        }
        /**
         * Maps index to x so the first point sits at 0 and the last at width; for 24 points on a
         * width of 230, i=23 gives x=230. Values map linearly so hi lands at y=pad and lo at
         * y=height-pad, keeping both edges inside the padding.
         */
        public void draw(Canvas canvas, double[] series, int color, float width, float height, float pad, double lo, double hi) {
            if (series == null || series.length < 2) return;
            Path path = new Path();
            for (int i = 0; i < series.length; i++) {
                float x = i * width / (series.length - 1f);
                float y = (float) (pad + (hi - series[i]) * (height - pad * 2) / (hi - lo));
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            strokePaint.setColor(color); canvas.drawPath(path, strokePaint);
        }
        @Override public void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight(), pad = Ui.dp(getContext(), 8);
            double hi = 0, lo = 0;
            // hi and lo start at 0 rather than at the first value, so the zero baseline always
            // falls inside the drawn range even when every value is positive or negative.
            for (double[] series : new double[][]{firstSeries, secondSeries}) if (series != null) for (double value : series) { hi = Math.max(hi, value); lo = Math.min(lo, value); }
            // Widening a narrow range avoids dividing by zero in draw and zeroY. With no data or
            // two flat zero series, hi=1 and lo=-1, so the baseline sits in the vertical middle.
            if (hi - lo < 1) { hi += 1; lo -= 1; }
            // Same mapping as draw applied to the value 0. With hi=10 and lo=-5, zero lies 10/15
            // of the way down the drawable height.
            float zeroY = (float) (pad + (hi / (hi - lo)) * (height - pad * 2));
            canvas.drawLine(0, zeroY, width, zeroY, gridPaint); canvas.drawText("0%", 0, zeroY - Ui.dp(getContext(), 3), textPaint);
            // "%+.0f%%" always shows a sign and rounds to whole percent, so a top of 12.4 is
            // labeled "+12%" and a bottom of -3.6 is labeled "-4%".
            canvas.drawText(String.format(Locale.US, "%+.0f%%", hi), 0, textPaint.getTextSize() + pad, textPaint);
            canvas.drawText(String.format(Locale.US, "%+.0f%%", lo), 0, height - pad, textPaint);
            draw(canvas, firstSeries, FIRST_COLOR, width, height, pad, lo, hi); draw(canvas, secondSeries, SECOND_COLOR, width, height, pad, lo, hi);
            // The alignment is switched to centered only for this message and set back to left,
            // because the axis labels above rely on left alignment on the next draw.
            if (firstSeries == null && secondSeries == null) { textPaint.setTextAlign(Paint.Align.CENTER); canvas.drawText(tried >= 2 ? "The price service is busy; the chart couldn't load." : "Loading…", width / 2, height / 2, textPaint); textPaint.setTextAlign(Paint.Align.LEFT); }
        }
    }

    /**
     * Used both for the header bar under each coin and for that coin's chart line, so the colors
     * tie each line to its coin.
     */
    static final int FIRST_COLOR = 0xFF2EE6A8, SECOND_COLOR = 0xFF7E41DD;

    // Hourly closes over the last day, as percent change from the first close.
    public interface Hours { void got(double[] normalized); }

    /**
     * Requests up to 24 hourly candles for the coin's pool and passes null to the callback when
     * there are fewer than two, when the first close is not positive, or when any parse step
     * throws, including a failed request whose body can't be parsed.
     */
    public static void hours(Coin coin, Hours callback) {
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/pools/" + coin.pool + "/ohlcv/hour?aggregate=1&limit=24&currency=usd", null, new DoneDispatch(6, callback));
    }

    /** DoneDispatch 6: the hourly candles for hours. */
    static void onHoursLoaded(Hours callback, String body, Exception error) {
            try {
                JSONArray list = new JSONObject(body).getJSONObject("data").getJSONObject("attributes").getJSONArray("ohlcv_list");
                int length = list.length();
                if (length < 2) { callback.got(null); return; }
                double[] series = new double[length];
                // The fifth entry of each candle row is read as the close.
                for (int i = 0; i < length; i++) series[length - 1 - i] = list.getJSONArray(i).getDouble(4); // reversed so the oldest close comes first
                double open = series[0];
                // The negated test also rejects NaN as well as zero and negative values, any of
                // which would make the division below meaningless.
                if (!(open > 0)) { callback.got(null); return; }
                // Percent change from the first close.
                for (int i = 0; i < series.length; i++) series[i] = (series[i] / open - 1) * 100;
                callback.got(series);
            } catch (Exception ignored) { callback.got(null); }
    }

    // Holder count and the share held by the top 10 holders, or dashes when unknown.
    public interface Hold { void got(String holders, String top10); }

    /**
     * Without a mint, the callback gets dashes at once and no request is made.
     */
    public static void holders(Coin coin, Hold callback) {
        if (coin.mint == null || coin.mint.isEmpty()) { callback.got("—", "—"); return; }
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/tokens/" + coin.mint + "/info", null, new DoneDispatch(7, callback));
    }

    /** DoneDispatch 7: the token info for holders. */
    static void onHoldersLoaded(Hold callback, String body, Exception error) {
            try {
                JSONObject holders = new JSONObject(body).getJSONObject("data").getJSONObject("attributes").getJSONObject("holders");
                long count = holders.optLong("count");
                String top10 = holders.getJSONObject("distribution_percentage").optString("top_10", "");
                // A count of 12345 shows as "12,345" and a top-10 string of "45.678" as "45.7%".
                // If parsing the percentage throws, the catch replaces both values with dashes,
                // even when the count was valid.
                callback.got(count > 0 ? String.format(Locale.US, "%,d", count) : "—",
                    top10.isEmpty() ? "—" : String.format(Locale.US, "%.1f%%", Double.parseDouble(top10)));
            } catch (Exception ignored) { callback.got("—", "—"); }
    }

    /**
     * Builds a tappable column with the coin's logo, its symbol and a short bar in the coin's
     * chart color. Tapping it calls activity.openCoin for that coin.
     */
    public static View head(MainActivity activity, Coin coin, int color) {
        LinearLayout column = activity.column();
        column.setGravity(1);
        column.setPadding(activity.dp(6), activity.dp(8), activity.dp(6), activity.dp(8));
        ImageView logo = Views.circle(activity);
        column.addView(logo, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        Img.into(logo, coin.image, activity.dp(44), coin.mint, coin.symbol);
        TextView name = Ui.text(activity, coin.symbol, 16, 0xFFB8B8B8, true); name.setPadding(0, activity.dp(6), 0, 0); column.addView(name);
        View dot = new View(activity);
        dot.setBackground(Ui.box(activity, color, color, 999));
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(activity.dp(28), activity.dp(3)); dotLp.topMargin = activity.dp(6); column.addView(dot, dotLp);
        column.setOnClickListener(new MenuClickListener(activity, coin, 4)); return column;
    }

    /** MenuClickListener 4: a compared coin's head opens it. */
    static void openCoin(MainActivity activity, Coin coin, View view) { activity.openCoin(coin); }

    public static void open(MainActivity activity, Coin left, String rightPool) {
        // The title "symbol vs …" is a placeholder that show overwrites once both coins are known.
        LinearLayout page = activity.page(left.symbol + " vs …");
        LinearLayout content = activity.column(); content.setPadding(activity.dp(14), activity.dp(4), activity.dp(14), activity.dp(24));
        // Zero height with weight 1 makes the scroller fill whatever height the page leaves below
        // its header.
        page.addView(activity.scroller(content), new LinearLayout.LayoutParams(-1, 0, 1f)); activity.push(page);
        content.addView(activity.status("Loading both coins…"));
        ArrayList<String> wanted = new ArrayList<>();
        wanted.add(left.pool);
        wanted.add(rightPool);
        MainActivity.Coins callback = new MultiCallback(activity, page, content, left, rightPool, 2);
        ArrayList<Coin> cached = new ArrayList<>();
        for (String pool : wanted) {
            // The board is looked up by mint, so a coin only counts as cached when its stored pool
            // is the one requested. Otherwise the same mint under another pool would be shown with
            // the wrong pool's figures.
            Coin known = activity.board.get(activity.mintOfPool(pool));
            if (known != null && pool.equals(known.pool)) cached.add(known);
        }
        // When both coins are on the board, show runs right away with no network request.
        if (cached.size() == wanted.size()) { callback.got(cached); return; }
        activity.multi(wanted, new MultiCallback(callback, activity, wanted, cached, 6));
    }

    /** MultiCallback 6: the callback always reaches showWhenLoaded, even after the retry returns nothing. */
    static void checkPairLoaded(MainActivity.Coins callback, MainActivity activity, ArrayList wanted, ArrayList cached, List found) {
        // Duplicates from merging retried and cached coins are harmless, because showWhenLoaded picks each
        // side by pool.
        if (found.size() >= 2) { callback.got(found); return; }
        // Too few coins came back: ask once more a little later and add the coins already known.
        Net.MAIN.postDelayed(new ArgsTask(activity, wanted, cached, callback, 6), 2500);
    }

    /** ArgsTask 6: the second ask. */
    static void fetchAll(MainActivity activity, List wanted, List cached, MainActivity.Coins callback) {
        activity.multi(wanted, new CallbackForwarder(cached, 5, callback));
    }

    /** CallbackForwarder 5: the retried coins with the ones already known. */
    static void mergeCoins(List cached, MainActivity.Coins callback, List retried) {
        ArrayList<Coin> merged = new ArrayList<>(retried);
        merged.addAll(cached);
        callback.got(merged);
    }

    /**
     * Children are added in a fixed order: label at index 0, first coin's value at 1, second
     * coin's at 2. setValueTexts and setSubValueTexts depend on that order. The label takes a
     * fixed 96dp, and the two values split the rest equally.
     */
    public static View row(MainActivity activity, String label, String leftValue, String rightValue, String mode) {
        LinearLayout line = new LinearLayout(activity); line.setGravity(Gravity.CENTER_VERTICAL); line.setPadding(0, activity.dp(9), 0, activity.dp(9));
        line.addView(Ui.text(activity, label, 12.5f, Ui.DIM, false), new LinearLayout.LayoutParams(activity.dp(96), -2));
        TextView left = Ui.medium(activity, leftValue, 13.5f, color(leftValue, mode)), right = Ui.medium(activity, rightValue, 13.5f, color(rightValue, mode));
        left.setGravity(Gravity.END); right.setGravity(Gravity.END); left.setSingleLine(false); right.setSingleLine(false);
        line.addView(left, new LinearLayout.LayoutParams(0, -2, 1)); line.addView(right, new LinearLayout.LayoutParams(0, -2, 1f)); return line;
    }

    /**
     * mode is the row label. Labels containing "min" or "hour" (the 5 min, 1 hour, 6 hours and 24
     * hours rows) color "+3.2%" green and "-1.0%" red. The Safety row turns red only for the
     * listed headline phrases, and any other label gets plain gray.
     */
    public static int color(String text, String mode) {
        if (mode.contains("min") || mode.contains("hour")) return text.startsWith("-") ? Ui.RED : text.startsWith("+") ? Ui.GREEN : 0xFFB8B8B8;
        if ("Safety".equals(mode)) return text.contains("walk away") || text.startsWith("One real problem") ? Ui.RED : Ui.TEXT;
        return 0xFFB8B8B8;
    }

    /** MultiCallback 2 (five-slot): both coins known, the comparison is laid out. */
    public static void showWhenLoaded(MainActivity activity, LinearLayout page, LinearLayout content, Coin first, String rightPool, List<Coin> found) {
        // If both entries share a pool, the last match wins. The first coin falls back to the one
        // passed in, but a missing second coin replaces the whole page with an error status.
        Coin a = null, b = null; for (Coin item : found) { if (first.pool.equals(item.pool)) a = item; if (rightPool.equals(item.pool)) b = item; }
        if (a == null) a = first; if (b == null) { content.removeAllViews(); content.addView(activity.status("The price service didn't answer for the other coin. Try again in a moment.")); return; }
        ((TextView) ((LinearLayout) page.getChildAt(0)).getChildAt(1)).setText(a.symbol + " vs " + b.symbol); content.removeAllViews();

        LinearLayout heads = new LinearLayout(activity);
        heads.addView(head(activity, a, FIRST_COLOR), new LinearLayout.LayoutParams(0, -2, 1f)); heads.addView(head(activity, b, SECOND_COLOR), new LinearLayout.LayoutParams(0, -2, 1f)); content.addView(heads);
        Lines chart = new Lines(activity); LinearLayout.LayoutParams chartLp = new LinearLayout.LayoutParams(-1, activity.dp(170)); chartLp.topMargin = activity.dp(10); content.addView(chart, chartLp);
        TextView legend = Ui.text(activity, "Last 24 hours, each line from where it started", 11.5f, Ui.DIM, false); legend.setPadding(0, activity.dp(4), 0, activity.dp(8)); content.addView(legend);
        // The two requests run independently, and each fills its own series and redraws. tried
        // reaches 2 only after both have answered.
        hours(a, new HoursRelay(chart, 0)); hours(b, new HoursRelay(chart, 1));

        String[][] rows = {
            {"Price", Ui.price(a.price), Ui.price(b.price)},
            {"Market cap", Ui.usd(a.mcap), Ui.usd(b.mcap)},
            {"5 min", Ui.pct(a.m5), Ui.pct(b.m5)},
            {"1 hour", Ui.pct(a.h1), Ui.pct(b.h1)},
            {"6 hours", Ui.pct(a.h6), Ui.pct(b.h6)},
            {"24 hours", Ui.pct(a.change), Ui.pct(b.change)},
            {"Volume 24h", Ui.usd(a.volume), Ui.usd(b.volume)},
            {"Liquidity", Ui.usd(a.liquidity), Ui.usd(b.liquidity)},
            {"Buys / sells", a.buys + " / " + a.sells, b.buys + " / " + b.sells},
            {"Age", a.age(), b.age()},
            {"Safety", Rug.headline(Rug.now(a)), Rug.headline(Rug.now(b))}
        };
        // Passing the label as mode is what lets color pick rules per row.
        for (String[] row : rows) content.addView(row(activity, row[0], row[1], row[2], row[0]));
        // Mode "" keeps the placeholders and the later holder values gray, since no rule in color
        // matches an empty label.
        LinearLayout holderRow = (LinearLayout) row(activity, "Holders", "…", "…", ""); content.addView(holderRow);
        LinearLayout concentrationRow = (LinearLayout) row(activity, "Top 10 hold", "…", "…", ""); content.addView(concentrationRow);
        holders(a, new LayoutPairHold(holderRow, concentrationRow, 0));
        holders(b, new LayoutPairHold(holderRow, concentrationRow, 1));

        Motion.settle(content, "compare");
    }

    /** HoursRelay 0: the first coin's line. */
    static void setFirstSeries(Lines chart, double[] values) { chart.firstSeries = values; chart.tried++; chart.invalidate(); }

    /** HoursRelay 1: the second coin's line. */
    static void setSecondSeries(Lines chart, double[] values) { chart.secondSeries = values; chart.tried++; chart.invalidate(); }

    static void setValueTexts(LinearLayout holderRow, LinearLayout concentrationRow, String holders, String top10) {
        // The second child of each row holds the first coin's value.
        ((TextView) holderRow.getChildAt(1)).setText(holders); ((TextView) concentrationRow.getChildAt(1)).setText(top10);
    }

    /**
     * Mirrors setValueTexts for the second coin, writing into child index 2 of each row.
     */
    static void setSubValueTexts(LinearLayout holderRow, LinearLayout concentrationRow, String holders, String top10) {
        ((TextView) holderRow.getChildAt(2)).setText(holders); ((TextView) concentrationRow.getChildAt(2)).setText(top10);
    }

    /**
     * Collects candidate pools in priority order, with the first source to add a pool keeping it:
     * held positions, saved coins, recent searches read from the "recent" preference as a JSON
     * array, then trending coins. A preference that fails to parse just adds no search entries.
     */
    public static void pick(MainActivity activity, Coin coin) {
        ViewGroup sheet = activity.openSheet();
        TextView title = Ui.text(activity, "Compare " + coin.symbol + " with…", 18, 0xFFB8B8B8, true);
        title.setPadding(activity.dp(6), 0, 0, activity.dp(8));
        sheet.addView(title);
        LinkedHashMap<String, String[]> choices = new LinkedHashMap<>(); // pool → [symbol,image,reason]
        for (Book.Pos p : activity.book.pos.values()) choices.put(p.pool, new String[]{p.symbol, p.image, "You hold it"});
        for (JSONObject w : activity.book.saved.values()) if (!choices.containsKey(w.optString("pool"))) choices.put(w.optString("pool"), new String[]{w.optString("symbol"), w.optString("image"), "Saved"});
        try { JSONArray r = new JSONArray(activity.getSharedPreferences("app", Context.MODE_PRIVATE).getString("recent", "[]")); for (int i = 0; i < r.length(); i++) { JSONObject o = r.optJSONObject(i); if (o != null && !choices.containsKey(o.optString("pool"))) choices.put(o.optString("pool"), new String[]{o.optString("symbol"), o.optString("image"), "Searched"}); } } catch (Exception ignored) {}
        int top = 0;
        // top counts every trending coin examined, including ones already listed, so at most the
        // first ten trending coins are considered.
        for (Coin trending : activity.trendingCoins()) { if (top++ >= 10) break; if (!choices.containsKey(trending.pool)) choices.put(trending.pool, new String[]{trending.symbol, trending.image, "Trending"}); }
        choices.remove(coin.pool); // never compare a coin with itself
        LinearLayout list = activity.column();
        int shown = 0;
        for (Map.Entry<String, String[]> item : choices.entrySet()) {
            // At most 14 choices become rows. On the 15th entry shown ends at 15 before the break,
            // but the height cap below absorbs that.
            if (shown++ >= 14) break;
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(activity.dp(6), activity.dp(8), activity.dp(6), activity.dp(8)); row.setBackground(activity.pressable());
            ImageView logo = Views.circle(activity); row.addView(logo, new LinearLayout.LayoutParams(activity.dp(32), activity.dp(32))); Img.into(logo, item.getValue()[1], activity.dp(32), null, item.getValue()[0]);
            row.addView(Ui.text(activity, "  " + item.getValue()[0], 15, 0xFFB8B8B8, true), new LinearLayout.LayoutParams(0, -2, 1f)); row.addView(Ui.text(activity, item.getValue()[2], 12, Ui.DIM, false));
            row.setOnClickListener(new CoinClick2(activity, coin, 0, item.getKey())); list.addView(row);
        }
        if (shown == 0) list.addView(Ui.text(activity, "Save or search a coin first, then you can compare.", 13.5f, Ui.DIM, false));
        // The height is one 56dp slot per row, at least one slot for the empty message, and at
        // most 420dp. For example, 3 rows give 168dp and 14 rows would give 784dp, capped at
        // 420dp.
        ScrollView scroll = new ScrollView(activity); scroll.addView(list); int rowHeight = activity.dp(56); sheet.addView(scroll, new LinearLayout.LayoutParams(-1, Math.min(Math.max(1, shown) * rowHeight, activity.dp(420))));
    }

    /**
     * activity.pop runs before open, so the compare page is pushed only after the current top
     * layer has been removed.
     */
    static void pickAndOpen(MainActivity activity, Coin coin, String pool, View v) {
        activity.pop();
        open(activity, coin, pool);
    }
}
