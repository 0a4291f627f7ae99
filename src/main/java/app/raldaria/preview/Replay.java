/*
 * Builds the trade-replay screens: a replay page for one closed trade, a calendar for picking
 * which trade to replay, and a sheet that simulates copying another trader. The nested Line view
 * draws a price trace, which can be a close line or OHLC candles, and reveals it left to right as
 * its progress field goes from 0 to 1, marking the buy and the sell once playback passes them.
 * open builds the page and asks for candles; loadCandles fills the chart and wires a ValueAnimator
 * to drive progress. Speed chips, play/pause and start-over share state through single-element
 * arrays that the callbacks capture. copySim keeps its window, start amount and fetched rows in
 * the same kind of arrays, and reruns runSimulation whenever any of them changes.
 */
package app.raldaria.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class Replay {
    /**
     * Drawing depends on pts, the buy/sell fields, candles and progress, and none of them trigger
     * a redraw themselves, so whoever changes one must call invalidate, as toggleCandles and the
     * animator do.
     */
    public static final class Line extends View {
        List<double[]> pts;            // [epochMillis, close, open, high, low]
        /**
         * A buyAt of 0 hides the buy marker in onDraw; sellAt gets no such check.
         */
        long buyAt, sellAt;
        /**
         * NaN hides that marker and keeps that price out of the vertical scale.
         */
        double buyPx, sellPx;
        float progress = 0f;           // share of the trace revealed so far, 0 to 1; driven by playback
        /**
         * Checked before pts in onDraw, so once set the error text replaces any chart.
         */
        boolean failed;
        boolean candles;               // OHLC trace instead of a close line.
        final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Line(Context c) {
            super(c);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(Ui.dp(c, 1.8f));
            strokePaint.setColor(0xFF7CF0B4);
            textPaint.setColor(0xFF929292);
            textPaint.setTextSize(Ui.dp(c, 12));
            gridPaint.setColor(0x14FFFFFF);
            gridPaint.setStrokeWidth(Ui.dp(c, 1));
        }
        // Map a point's time (ms) to an x position inside the plot's padding.
        public static double timeToX(float w, float pad, double tMin, double tMax, double t) {
            // Example: w=400, pad=10, tMin=0, tMax=1000, t=500 gives 10 + 500*380/1000 = 200. The
            // max with 1 keeps a zero time range from dividing by zero.
            return pad + (t - tMin) * (w - 2f * pad) / Math.max(1.0, tMax - tMin);
        }
        // Map a price to a y position (the scale has already been widened so a
        // buy/sell marker sitting above or below the trace never gets clipped).
        public static double priceToY(float pad, float h, double lo, double span, double v) {
            // Higher prices get smaller y, since the canvas grows downward. Example: pad=10,
            // h=240, lo=100, span=20, v=110 gives 10 + 0.5*220 = 120, the vertical middle.
            return pad + (1.0 - (v - lo) / span) * (h - 2f * pad);
        }
        /**
         * A 10dp halo at 25% alpha under a solid 5dp dot of the same color.
         */
        public void mark(Canvas c, float cx, float cy, int col) {
            dot.setColor(Ui.alpha(col, .25f));
            c.drawCircle(cx, cy, Ui.dp(getContext(), 10), dot);
            dot.setColor(col);
            c.drawCircle(cx, cy, Ui.dp(getContext(), 5), dot);
        }
        @Override public void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float pad = Ui.dp(getContext(), 10);
            if (failed) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("The price service has no candles for this coin now.", w / 2, h / 2, textPaint);
                return;
            }
            if (pts == null) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("Loading the price…", w / 2, h / 2, textPaint);
                return;
            }
            // Relies on pts being sorted by time, as loadCandles builds it. The scale uses every
            // point, not only the revealed ones, so the axes stay put during playback.
            double tMin = pts.get(0)[0], tMax = pts.get(pts.size() - 1)[0];
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (double[] p : pts) {
                lo = Math.min(lo, p[1]); hi = Math.max(hi, p[1]);
                // Only candle mode widens the range by the highs and lows, so toggling candles can
                // rescale the chart.
                if (candles && p.length >= 5) { lo = Math.min(lo, p[4]); hi = Math.max(hi, p[3]); }
            }
            // Widen the scale to cover the buy/sell prices too, so their markers
            // stay on the canvas.
            if (!Double.isNaN(buyPx)) { lo = Math.min(lo, buyPx); hi = Math.max(hi, buyPx); }
            if (!Double.isNaN(sellPx)) { lo = Math.min(lo, sellPx); hi = Math.max(hi, sellPx); }
            double span = hi - lo;
            // A flat series would make span zero and priceToY divide by it; the fallback keeps the
            // span positive for a positive price.
            if (span <= 0) span = 1e-12 + hi * .02;
            // Faint gridlines at each quarter of the height.
            for (int i = 1; i < 4; i++) {
                // Gridlines use the full height, not the padded plot area, so they need not line
                // up with the price scale.
                float y = i * h / 4f;
                canvas.drawLine(0, y, w, y, gridPaint);
            }
            Path path = new Path();
            // Example: 100 points at progress 0.333 reveal ceil(33.3) = 34 points. The floor of 2
            // keeps a line segment visible at progress 0.
            int n = Math.max(2, (int) Math.ceil(pts.size() * progress));   // reveal only the drawn part of the trace
            if (candles && pts.get(0).length >= 5) {
                // OHLC candles: a hairline high-low "wick" plus a body box colored
                // green when the candle closed up, red when it closed down.
                float bw = Math.max(Ui.dp(getContext(), 1.5f), (w - 2f * pad) / pts.size() * .6f);
                Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG);
                for (int i = 0; i < n && i < pts.size(); i++) {
                    double[] p = pts.get(i);
                    float x = (float) timeToX(w, pad, tMin, tMax, p[0]);
                    cp.setColor(p[1] >= p[2] ? Ui.GREEN : Ui.RED);   // close >= open -> green
                    cp.setStrokeWidth(Ui.dp(getContext(), 1));
                    canvas.drawLine(x, (float) priceToY(pad, h, lo, span, p[3]), x, (float) priceToY(pad, h, lo, span, p[4]), cp);
                    float yo = (float) priceToY(pad, h, lo, span, p[2]), yc = (float) priceToY(pad, h, lo, span, p[1]);
                    // The bottom is at least 1px below the top, so a candle whose open equals its
                    // close still shows a body.
                    canvas.drawRect(x - bw / 2, Math.min(yo, yc), bw / 2 + x, Math.max(Math.max(yo, yc), Math.min(yo, yc) + 1), cp);
                }
            } else {
                for (int i = 0; i < n && i < pts.size(); i++) {
                    float x = (float) timeToX(w, pad, tMin, tMax, pts.get(i)[0]);
                    float y = (float) priceToY(pad, h, lo, span, pts.get(i)[1]);
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                canvas.drawPath(path, strokePaint);
            }
            // Markers: a ring so they read clearly over the line.
            double reached = pts.get(Math.min(n, pts.size()) - 1)[0];
            // A trade time past the last candle is clamped to tMax, so its marker shows at the
            // right edge once the trace is fully revealed.
            double bMs = Math.min(buyAt, tMax), sMs = Math.min(sellAt, tMax);
            if (buyAt > 0 && bMs <= reached && !Double.isNaN(buyPx))
                mark(canvas, (float) timeToX(w, pad, tMin, tMax, bMs), (float) priceToY(pad, h, lo, span, buyPx), Ui.GREEN);
            if (sMs <= reached && !Double.isNaN(sellPx))
                mark(canvas, (float) timeToX(w, pad, tMin, tMax, sMs), (float) priceToY(pad, h, lo, span, sellPx), Ui.RED);
        }
    }

    /**
     * Holds only static helpers and the Line view; never instantiated.
     */
    private Replay() {}

    public static String fmt(double d) {
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(Locale.US, "%.2f", d);
    }

    /**
     * err is not read; the body is parsed and the simulation rerun inside one try, so a parse
     * failure or an exception in the rerun both show the error text, and holder keeps its earlier
     * value if parsing fails.
     */
    static void onTradesFetched(JSONArray[] holder, Runnable run, TextView line, String body, Exception err) {
        try { holder[0] = new JSONArray(body); run.run(); }
        catch (Exception e) { line.setText("Couldn't read their trades right now."); }
    }

    /**
     * Sets the label to Pause first because playing from 0 starts the animation at once. Only
     * attached after candles load.
     */
    static void startOver(TextView headline, Consumer<Float> run, View v) {
        headline.setText("\u275a\u275a  Pause");
        run.accept(0f);
    }

    // The copy-trade simulator: replays another trader's shared trades at your
    // usual size and shows what they would have returned after your costs.
    public static void copySim(final MainActivity a, final String ownerId, final String handle) {
        // The sheet comes up at once with a waiting message; the chart fills in after the trades
        // arrive.
        LinearLayout sheet = a.openSheet();
        TextView title = Ui.text(a, "If you had copied @" + handle, 18, 0xFFB8B8B8, true);
        title.setPadding(a.dp(6), 0, 0, a.dp(8));
        sheet.addView(title);
        final TextView line = Ui.text(a, "Reading their trades…", 14, Ui.TEXT, false);
        line.setSingleLine(false); line.setLineSpacing(a.dp(3), 1);
        line.setPadding(a.dp(6), 0, a.dp(6), a.dp(10));
        sheet.addView(line);
        // One row of starting amounts, added under the chart.
        LinearLayout las = new LinearLayout(a);
        // The start-amount choices, in dollars.
        final double[] amounts = {100, 500, 1000, 5000};
        // Single-element arrays so the click lambdas and rerun share mutable state: start balance,
        // window in days, and the fetched rows (null until they arrive).
        final double[] startBal = {1000};
        final int[] days = {30};
        final JSONArray[] holder = {null};
        final Look.AxisChart curve = new Look.AxisChart(a);
        curve.rightAxis = false; curve.leftLabels = true; curve.timeOfDay = false;
        curve.byTime = true; curve.smooth = true; curve.steps = 3;
        curve.fmt = Replay::formatShortUsd;
        // Your usual size: the average practice buy, as a fraction of the balance.
        double mv = 0; int mn = 0;
        // Averages only practice buys: sides ending in "buy" that don't start with "live-".
        for (Book.Trade tr : Book.shared(a).trades)
            if (tr.side.endsWith("buy") && !tr.side.startsWith("live-")) {
                mv += tr.usd; mn++;
            }
        // Average buy dollars over 100000, clamped to 0.5%–50%; 5% if there are no buys. Example:
        // an average buy of 2500 gives 0.025, shown as "about 3%" after rounding.
        final double fraction = mn == 0 ? 0.05 : Math.max(.005, Math.min(.5, mv / mn / 100000.0));
        // Round-trip cost rate per copy: fees both ways plus a spread allowance.
        final double costRate = Math.max(.0005, Math.min(.06, (Live.FEE_BPS / 10000.0 + .0025) * 2));
        // Reads the arrays at run time, so chips only need to change them and call this.
        final Runnable rerun = () -> runSimulation(holder, days, line, handle, curve, startBal, fraction, costRate);
        LinearLayout ranges = new LinearLayout(a);
        int[] spans = {7, 30, 90, 365};
        for (int i = 0; i < spans.length; i++) {
            final int span = spans[i];
            // The 30-day chip starts selected because days[0] starts at 30.
            final TextView r = Journal.chip(a, span == 365 ? "1 year" : span + " days", span == days[0]);
            r.setOnClickListener(v -> selectRange(days, span, ranges, a, r, rerun, v));
            ranges.addView(r, Journal.gap(a));
        }
        sheet.addView(Journal.strip(a, ranges));

        sheet.addView(curve, new LinearLayout.LayoutParams(-1, a.dp(150)));
        for (int i = 0; i < 4; i++) {
            final double amt = amounts[i];
            TextView t = Ui.medium(a, Ui.money(amt).replace(".00", ""), 14, Ui.TEXT);
            t.setGravity(Gravity.CENTER); t.setPadding(0, a.dp(10), 0, a.dp(10));
            t.setBackground(Ui.lit(a, 0xFF2B2B2B, 12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Every amount button has an 8dp right margin except the last, so the row ends flush.
            lp.rightMargin = i == 3 ? 0 : a.dp(8);
            las.addView(t, lp);
            t.setOnClickListener(v -> selectAmount(startBal, amt, rerun, v));
        }
        sheet.addView(las);
        // With no owner id the controls still appear, but no request is made, so holder stays null
        // and every rerun returns early.
        if (ownerId == null) { line.setText("Their profile hasn't loaded yet. Try again in a moment."); return; }
        JSONObject jb = new JSONObject();
        // put only throws for a null key or a non-finite number, neither possible here, so the
        // catch is never reached.
        try { jb.put("target", ownerId).put("lim", 50).put("book_filter", "all"); } catch (Exception e) { }
        // Requests at most 50 of the trader's trades from the rpc endpoint; the callback parses
        // them and runs the first simulation.
        Supa.rest("POST", "rpc/trader_trades", jb.toString(), null, (body, err) -> onTradesFetched(holder, rerun, line, body, err));
    }
    // Compounds a fixed fraction of your balance through each of their trades in
    // the selected window, less your costs, and charts the balance.
    static void runSimulation(JSONArray[] holder, int[] days, TextView line,
            String handle, Look.AxisChart curve, double[] startBal,
            double fraction, double costRate) {
        JSONArray closed = holder[0];   // null until the rows arrive
        // Chip taps before the rows arrive do nothing here, but they keep their selections for the
        // later run.
        if (closed == null) return;
        // The window counts back from the current time, so the same chip can give different
        // results later.
        long from = System.currentTimeMillis() - days[0] * 86400000L;
        ArrayList<double[]> ts = new ArrayList<>();
        for (int i = 0; i < closed.length(); i++) {
            JSONObject tr = closed.optJSONObject(i);
            long at = Trader.parse(tr.optString("closed_at"));
            // A missing pnl_pct counts as 0, so the trade still costs fees but neither wins nor
            // loses.
            if (at >= from) ts.add(new double[]{at, tr.optDouble("pnl_pct", 0)});
        }
        // Trades are compounded in closing order, which the rows may not arrive in.
        ts.sort(Replay::compareByTime);
        if (ts.isEmpty()) {
            line.setText("@" + handle + " has no shared trades in this window, so there's nothing to copy.");
            line.setTextColor(Ui.TEXT);
            // The chart is hidden instead of cleared; a later run with trades shows it again.
            curve.setVisibility(View.GONE);
            return;
        }
        double bal = startBal[0];
        long[] tA = new long[ts.size() + 1]; double[] yA = new double[ts.size() + 1];
        // The first point is an hour before the first trade and holds the starting balance, so
        // even a single trade draws a line.
        tA[0] = (long) ts.get(0)[0] - 3_600_000L; yA[0] = bal;   // anchor the curve so the first trade shows its effect
        int wins = 0;
        double worst = 0; // deepest dip from the running peak
        double paidCosts = 0, paidToThem = 0;
        double peak = bal;
        for (int i = 0; i < ts.size(); i++) {
            // The stake comes from the current balance, so gains and losses compound. Example:
            // 1000 * 0.05 = 50 at stake; +20% gives pnl 10, cost 50*0.011 = 0.55, net 9.45.
            double stake = Math.max(0, bal) * fraction;
            double pnl = Math.max(-100, ts.get(i)[1]) * stake / 100;   // a copy can lose at most its stake
            double cost = stake * costRate;
            double net = pnl - cost;
            // A winning copy pays the trader 0.1% of its net, capped at 10.
            double share = net > 0 ? Math.min(net * .001, 10) : 0;
            // The balance never goes below 0, and once it reaches 0 every later stake is 0.
            bal = Math.max(0, bal + pnl - cost - share);
            paidCosts += cost;
            paidToThem += share;
            // A copy is a win only if it is still positive after costs and the share paid to the
            // trader.
            if (net - share > 0) wins++;
            peak = Math.max(peak, bal);
            // worst is the largest fall from the running peak, kept as 0 or below and shown
            // negated.
            worst = Math.min(worst, bal - peak);
            tA[i + 1] = (long) ts.get(i)[0]; yA[i + 1] = bal;
        }
        // startBal[0] is always one of the amount choices, so the division never sees zero.
        double pct = (bal - startBal[0]) / startBal[0] * 100;
        StringBuilder sb = new StringBuilder()
            .append("Starting with ").append(Ui.money(startBal[0])).append(" ").append(days[0])
            .append(" days ago and copying their ").append(ts.size()).append(ts.size() == 1 ? " trade" : " trades")
            .append(" at about ").append(Math.round(fraction * 100)).append("% of your money each (your usual size), you'd have ")
            .append(Ui.money(bal)).append(" (").append(Ui.pct(pct)).append(").\n")
            .append(wins).append(" of ").append(ts.size()).append(" copies made money \u00b7 worst drop ")
            .append(Ui.money(-worst)).append(" \u00b7 your costs ").append(Ui.money(paidCosts)).append(" \u00b7 paid to @")
            .append(handle).append(" ").append(Ui.money(paidToThem)).append(".\n")
            .append("Real fills can be worse than theirs on fast coins.");
        line.setText(sb.toString());
        // Moves under 0.05% either way keep the neutral color.
        line.setTextColor(Math.abs(pct) < .05 ? Ui.TEXT : pct > 0 ? Ui.GREEN : Ui.RED);
        curve.setVisibility(View.VISIBLE);
        curve.set(yA, tA);
    }

    /** The balance curve's axis labels: "$1.2k". */
    static String formatShortUsd(double v) { return "$" + Look.shortK(v); }

    /** Simulated trades in closing order. */
    static int compareByTime(double[] x, double[] y) { return Double.compare(x[0], y[0]); }

    static void selectAmount(double[] startBal, double amt, Runnable rerun, View v) {
        startBal[0] = amt;
        rerun.run();
    }

    static void selectRange(int[] days, int span, LinearLayout ranges, MainActivity a, TextView r, Runnable rerun, View v) {
        // Repaints every chip so that only the tapped one looks selected.
        days[0] = span;
        for (int k = 0; k < ranges.getChildCount(); k++) {
            Journal.paint(a, (TextView) ranges.getChildAt(k), ranges.getChildAt(k) == r);
        }
        rerun.run();
    }

    // Replays one closed trade on its pool's price chart, with the buy and sell marked.
    public static void open(MainActivity a, Book.Trade tr) {
        // Without a pool there is no buy lookup, and the chart cannot load candles anyway.
        Book.Trade buy = tr.pool == null ? null : Discipline.buyOf(a.book, tr);
        LinearLayout page = a.page("Replay \u00b7 " + tr.symbol);
        LinearLayout body = a.column();
        body.setPadding(a.dp(14), a.dp(4), a.dp(14), a.dp(24));
        page.addView(a.scroller(body), new LinearLayout.LayoutParams(-1, 0, 1f));
        a.push(page);
        // With no known buy, the window starts an hour before the sell.
        long from = buy != null ? buy.at : tr.at - 3600000L;
        // The hold is at least 20 minutes, so a quick trade still gets a readable window.
        long hold = Math.max(1200000L, tr.at - from);
        // Show a quarter of the hold before the buy, and up to one hold after the sell.
        long start = from - hold / 4L;
        // Example: buy at T, sell at T+2h gives a hold of 2h, a start of T−30min and an end of
        // T+4h, or now if that is earlier.
        long end = Math.min(System.currentTimeMillis(), tr.at + hold);
        // tr.usd is the sale amount, so subtracting the profit gives what the buy cost; sold for
        // 120 with pnl 20 means a cost of 100, which is 20%.
        double cost = tr.usd - tr.pnl;
        double pct = cost > 0 ? tr.pnl / cost * 100 : 0;
        String head = (tr.pnl >= 0 ? "Made " : "Lost ") + Ui.money(Math.abs(tr.pnl)) + " (" + Ui.pct(pct) + ")"
            + (buy != null ? ", held " + Alerts.span(tr.at - buy.at) : "");
        // Red only below −0.005, so a loss that rounds to zero cents shows green.
        TextView title = Ui.text(a, head, 16, tr.pnl < -0.005 ? Ui.RED : Ui.GREEN, true);
        title.setPadding(0, a.dp(8), 0, a.dp(10));
        body.addView(title);
        Line chart = new Line(a);
        // A missing buy leaves buyAt at 0 and buyPx at NaN, which hides the buy marker.
        chart.buyAt = buy != null ? buy.at : 0L;
        chart.buyPx = buy != null ? buy.price : Double.NaN;
        chart.sellAt = tr.at;
        chart.sellPx = tr.price;
        body.addView(chart, new LinearLayout.LayoutParams(-1, a.dp(240)));
        TextView legend = Ui.text(a, "\u25cf  you bought      \u25cf  you sold", 12, Ui.DIM, false);
        legend.setPadding(0, a.dp(6), 0, a.dp(4));
        SpannableStringBuilder colored = new SpannableStringBuilder(legend.getText());
        // Colors only the two dots: index 0, and index 19 after 2 spaces, 10 letters and 6 spaces.
        colored.setSpan(new ForegroundColorSpan(Ui.GREEN), 0, 1, 0);
        colored.setSpan(new ForegroundColorSpan(Ui.RED), 19, 20, 0);
        legend.setText(colored);
        body.addView(legend);
        TextView note = Ui.text(a, "", 14, Ui.TEXT, false);
        note.setSingleLine(false);
        note.setPadding(0, a.dp(10), 0, 0);
        body.addView(note);
        // Shared with setSpeed and startPlayback; resume stays null until the candles load, so an
        // early speed tap only records the rate.
        final float[] speed = {1f};
        final Runnable[] resume = {null};
        LinearLayout controls = new LinearLayout(a);
        controls.setPadding(0, a.dp(12), 0, 0);
        List<TextView> speeds = new ArrayList<>();
        float[] rates = {1f, 2f, 4f};
        for (int i = 0; i < 3; i++) {
            final float rate = rates[i];
            // Labels 1×, 2×, 4×; 1× starts selected to match speed[0].
            final TextView chip = Journal.chip(a, Math.round(rate) + "\u00d7", rate == 1f);
            speeds.add(chip);
            chip.setOnClickListener(v -> setSpeed(speed, rate, resume, speeds, a, chip, v));
            controls.addView(chip, Journal.gap(a));
        }
        TextView candleChip = Journal.chip(a, "Candles", false);
        candleChip.setOnClickListener(v -> toggleCandles(chart, a, candleChip, v));
        controls.addView(candleChip, Journal.gap(a));
        body.addView(Journal.strip(a, controls));
        LinearLayout buttons = new LinearLayout(a);
        buttons.setPadding(0, a.dp(10), 0, 0);
        TextView play = Ui.hollowButton(a, "\u275a\u275a  Pause", Ui.PURPLE);
        TextView restart = Ui.hollowButton(a, "Start over", Ui.TEXT);
        play.setTextColor(0xFFB8B8B8);
        restart.setTextColor(0xFFB8B8B8);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.rightMargin = a.dp(8);
        buttons.addView(play, lp);
        buttons.addView(restart, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        body.addView(buttons);
        // Candle size from the span shown: minutes up to 6h (5-minute candles past 2h), hours up to 3 days, else days.
        long secs = (end - start) / 1000L;
        String unit = secs <= 21600L ? "minute" : secs <= 259200L ? "hour" : "day";
        int aggregate = "minute".equals(unit) && secs > 7200L ? 5 : 1;
        // The before-timestamp is the window end plus a minute, so the last candle is included;
        // 1000 candles at most, older ones cut off.
        String url = "https://api.geckoterminal.com/api/v2/networks/solana/pools/" + tr.pool + "/ohlcv/" + unit
            + "?aggregate=" + aggregate + "&limit=1000&currency=usd&before_timestamp=" + (end / 1000L + 60L);
        // The candle fetch and the current-price lookup run independently; each fills its own part
        // of the page.
        Net.get(url, null, new LineDoneListener(start, end, chart, speed, play, resume, restart, buttons));
        a.multi(Collections.singletonList(tr.pool), new CallbackForwarder(note, 2, tr));
    }

    private static void setSpeed(float[] speed, float rate, Runnable[] resume, List<TextView> speeds,
            MainActivity a, TextView chip, View v) {
        speed[0] = rate;
        // Restarts from the current progress only while playing, so the duration is worked out
        // again at the new rate; when paused, the rate applies on the next play.
        Runnable r = resume[0];
        if (r != null) r.run();
        for (TextView c : speeds) Journal.paint(a, c, c == chip);
    }

    static void toggleCandles(Line chart, MainActivity a, TextView head, View v) {
        // Redraws at once; the scale can change because only candle mode counts highs and lows.
        chart.candles = !chart.candles; Journal.paint(a, head, chart.candles); chart.invalidate();
    }

    /** ConsumerDispatcher 1: starts the reveal from the given point (from the start if it had finished). */
    static void startPlayback(ValueAnimator[] anim, float[] speed, Line chart, TextView play, Float from) {
        ValueAnimator old = anim[0];
        if (old != null) old.cancel();
        // Playing again after the end starts over instead of ending at once.
        float start = from >= 0.999f ? 0f : from;
        anim[0] = ValueAnimator.ofFloat(start, 1f);
        anim[0].setInterpolator(new LinearInterpolator());
        // 4.8s for the whole trace at 1×, scaled by the share left and the speed: from 0.5 at 2×
        // it takes 0.5*4800/2 = 1200ms.
        anim[0].setDuration((long) ((1f - start) * 4800f / speed[0]));
        anim[0].addUpdateListener(va -> {
            chart.progress = (Float) va.getAnimatedValue();
            chart.invalidate();
        });
        anim[0].addListener(new AnimatorListenerAdapter() {
            // Android ValueAnimator calls onAnimationEnd after a cancel as well; this flag keeps a
            // cancelled run from changing the label to Play.
            boolean cut;

            @Override
            public void onAnimationCancel(Animator animator) {
                cut = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!cut) play.setText("\u25b6  Play");
            }
        });
        anim[0].start();
    }

    /** TaskRunnable 29. */
    static void advanceIfPlaying(ValueAnimator[] anim, Consumer<Float> playFrom, Line chart) {
        ValueAnimator running = anim[0];
        // Used by speed changes: only a running animation is restarted, from where it is now.
        if (running != null && running.isRunning()) playFrom.accept(chart.progress);
    }

    static void togglePlay(ValueAnimator[] anim, TextView play, Consumer<Float> playFrom, Line chart, View v) {
        ValueAnimator running = anim[0];
        // Pause cancels the animation but leaves progress where it is, so Play resumes from there.
        if (running != null && running.isRunning()) {
            anim[0].cancel();
            play.setText("\u25b6  Play");
            return;
        }
        play.setText("\u275a\u275a  Pause");
        // A finished reveal sits near 1, which startPlayback turns into a restart from 0.
        playFrom.accept(chart.progress);
    }

    /** LineDoneListener 1: the candles for the replay. */
    static void loadCandles(long from, long to, Line chart, float[] speed, TextView play, Runnable[] resume,
            TextView restart, LinearLayout buttons, String body, Exception err) {
        try {
            JSONArray rows = new JSONObject(body).getJSONObject("data").getJSONObject("attributes")
                .getJSONArray("ohlcv_list");
            ArrayList<double[]> pts = new ArrayList<>();
            // Rows arrive newest first; each is [seconds, open, high, low, close, volume].
            for (int i = rows.length() - 1; i >= 0; i--) {
                JSONArray row = rows.getJSONArray(i);
                long at = row.getLong(0) * 1000L;
                // Drops candles outside the window, so the trace stays within the computed start
                // and end.
                if (at >= from && at <= to) {
                    // Reordered to [ms, close, open, high, low], the layout Line expects.
                    pts.add(new double[]{at, row.getDouble(4), row.getDouble(1), row.getDouble(2), row.getDouble(3)});
                }
            }
            // Fewer than two candles left, and any parse error, fall through to the failed state
            // below.
            if (pts.size() < 2) throw new Exception("few");
            chart.pts = pts;
            ValueAnimator[] anim = new ValueAnimator[1];
            // The animator array is made fresh for each load and captured by every control, so all
            // of them act on the same animation.
            ConsumerDispatcher playFrom = new ConsumerDispatcher(anim, speed, chart, play, 1);
            resume[0] = new TaskRunnable(anim, playFrom, chart, 29);
            // Playback starts as soon as the data is in; the Play button starts out reading Pause.
            playFrom.accept(0f);
            play.setOnClickListener(new ViewClickListener(anim, play, playFrom, chart, 23));
            restart.setOnClickListener(new ActionClickListener4(play, 16, playFrom));
            return;
        } catch (Exception e) { }
        chart.failed = true;
        chart.invalidate();
        // Hides the playback buttons, which would have nothing to animate.
        buttons.setVisibility(View.GONE);
    }

    /** CallbackForwarder (default): what the coins sold would be worth now. */
    static void showHeldValue(TextView note, Book.Trade tr, List<Coin> coins) {
        if (!coins.isEmpty() && !Double.isNaN(coins.get(0).price)) {
            // What the units sold would be worth at the current price, compared with the sale
            // amount tr.usd.
            double worth = tr.units * coins.get(0).price;
            double diff = worth - tr.usd;
            String tail;
            // Differences under half a cent count as equal.
            if (Math.abs(diff) < 0.005) {
                tail = "the same as you sold for.";
            } else if (diff > 0) {
                tail = Ui.money(diff) + " more than you sold for.";
            } else {
                tail = Ui.money(-diff) + " less than you sold for: selling was the right call.";
            }
            note.setText("If you had held those coins until now they'd be worth " + Ui.money(worth) + ", " + tail);
            // Highlighted only when holding would have paid off.
            note.setTextColor(diff > 0.005 ? 0xFF2EE6A8 : Ui.TEXT);
            return;
        }
        note.setText("The price service didn't answer, so \"if you had held\" couldn't be worked out.");
    }

    // A month calendar of closed trades; tapping a day lists them, tapping one replays it.
    public static void picker(MainActivity a) {
        LinearLayout page = a.page("Trade replay");
        LinearLayout body = a.column();
        body.setPadding(a.dp(14), a.dp(4), a.dp(14), a.dp(24));
        page.addView(a.scroller(body), new LinearLayout.LayoutParams(-1, 0, 1f));
        a.push(page);
        // Month is 0-based, as in Calendar, so the wrap below uses 0 and 11.
        final int[] ym = new int[2];   // year, month (0-based)
        Calendar now = Calendar.getInstance();
        ym[0] = now.get(Calendar.YEAR);
        ym[1] = now.get(Calendar.MONTH);
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = Ui.medium(a, "\u2039", 22, Ui.TEXT);
        TextView next = Ui.medium(a, "\u203a", 22, Ui.TEXT);
        TextView month = Ui.medium(a, "", 15.5f, 0xFFB8B8B8);
        prev.setPadding(a.dp(4), 0, a.dp(14), 0);
        next.setPadding(a.dp(14), 0, a.dp(4), 0);
        head.addView(prev);
        head.addView(month);
        head.addView(next);
        body.addView(head);
        Month.Grid grid = new Month.Grid(a);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, a.dp(250));
        lp.topMargin = a.dp(10);
        body.addView(grid, lp);
        LinearLayout dayList = a.column();
        dayList.setPadding(0, a.dp(10), 0, 0);
        body.addView(dayList);
        // Every month change reruns this, which also clears the day list left from the previous
        // month.
        DispatchRunnable refresh = new DispatchRunnable(a, ym, grid, month, dayList);
        grid.onDay = new MultiCallback3(grid, dayList, a);
        prev.setOnClickListener(new ReplayClick(ym, refresh, 0));
        next.setOnClickListener(new ReplayClick(ym, refresh, 1));
        refresh.run();
    }

    /** DispatchRunnable 13. */
    static void fillMonth(MainActivity a, int[] ym, Month.Grid grid, TextView month, LinearLayout dayList) {
        // a.live() picks which trades to show; when the data is not real, the header adds a
        // practice tag.
        Month.Data d = Month.of(a.book, ym[0], ym[1], a.live());
        grid.data = d;
        grid.invalidate();
        month.setText(Month.name(ym[1]) + " " + ym[0] + (d.real ? "" : "  \u00b7 practice"));
        dayList.removeAllViews();
        dayList.addView(Account.sub(a,
            d.trades.isEmpty() ? "No closed trades this month." : "Tap a day to see its trades."));
    }

    /** ReplayClick 0. */
    static void prevMonth(int[] ym, Runnable refresh, View v) {
        // Stepping back from January goes to December of the previous year.
        if (--ym[1] < 0) {
            ym[1] = 11;
            ym[0]--;
        }
        refresh.run();
    }

    /** ReplayClick 1. */
    static void nextMonth(int[] ym, Runnable refresh, View v) {
        // Stepping forward from December goes to January of the next year.
        if (++ym[1] > 11) {
            ym[1] = 0;
            ym[0]++;
        }
        refresh.run();
    }

    /** MultiCallback3 (day): the day's closed trades. */
    static void showDayTrades(Month.Grid g, LinearLayout panel, MainActivity a, int day) {
        Month.Data d = g.data;
        panel.removeAllViews();
        Calendar cal = Calendar.getInstance();
        int n = 0;
        for (Book.Trade tr : d.trades) {
            cal.setTimeInMillis(tr.at);
            // Only the day of the month is compared, in the device's time zone, so the month
            // filtering is left to the grid's data.
            if (cal.get(Calendar.DAY_OF_MONTH) != day) continue;
            n++;
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, a.dp(9), 0, a.dp(9));
            LinearLayout left = a.column();
            left.addView(Ui.medium(a, tr.symbol, 14.5f, 0xFFB8B8B8));
            left.addView(Ui.text(a, new StringBuilder(new SimpleDateFormat("h:mm a", Locale.US).format(new Date(tr.at)))
                .append(" \u00b7 tap to replay").toString(), 12, Ui.DIM, false));
            row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // P&L under half a cent either way is dimmed instead of colored.
            row.addView(Ui.medium(a, Ui.signedMoney(tr.pnl), 14,
                Math.abs(tr.pnl) < .005 ? Ui.DIM : tr.pnl < 0 ? Ui.RED : Ui.GREEN));
            row.setOnClickListener(new TradeClickListener(a, tr, 1));
            panel.addView(row);
        }
        if (n == 0) panel.addView(Account.sub(a, "No closed trades that day."));
    }

    /** TradeClickListener 1: a day's trade tapped, replayed. */
    static void onReplayTradeClick(MainActivity a, Book.Trade tr, View v) { open(a, tr); }
}
