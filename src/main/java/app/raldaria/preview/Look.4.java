/*
 * Draws an interactive time-series chart on an Android View and handles its pan, slide and pinch
 * gestures. The chart reads the parallel arrays t (timestamps) and v (values) through a zoom
 * window zs..ze in index coordinates, where ze below zero means the whole series. Each paint pass
 * takes the plot geometry (width, top, height, value low and span) and maps an index to x with xAt
 * and a value to y on a scale where larger values sit higher. Markers for swaps and theses are
 * pinned to candles. Round-time grid labels come from roundTimes, and the action chips of a
 * selected drawing record their hit rectangles for later taps. Gestures move zs and ze and then
 * redraw.
 */
package app.raldaria.preview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the AxisChart view as a nested static class.
 */
final class Look {

    /** Chart with a time axis at the bottom and an optional value scale on the right. */
    public static final class AxisChart extends View {

        /**
         * Candidate tick spacings in milliseconds, from one second up to seven days, in ascending
         * order. roundTimes takes the first entry that is at least one bar long and still gives no
         * more than maxTicks ticks, so the order must stay ascending.
         */
        static final long[] TIME_STEPS = {1_000L, 2_000L, 5_000L, 10_000L, 15_000L, 30_000L,
                60_000L, 120_000L, 300_000L, 600_000L, 900_000L, 1_800_000L, 3_600_000L,
                2 * 3_600_000L, 3 * 3_600_000L, 6 * 3_600_000L, 12 * 3_600_000L, 86_400_000L,
                2 * 86_400_000L, 7 * 86_400_000L};
        /**
         * Bar duration in milliseconds. When it is zero or less, roundTimes derives it from the
         * last two timestamps. slideBy uses it to pick a 1000 ms linear slide for bars of one
         * second or less.
         */
        long barMs;
        float gTop;                // plot top
        float gW;                  // plot width (excl. the value gutter)
        private boolean held;
        /**
         * Set to 1 when a pinch starts.
         */
        private int mode;
        /**
         * Baseline captured by startPinch: finger spread, window span and the index under the
         * pinch midpoint.
         */
        private float pinD0;
        private float pinIdx0;
        private boolean pinOn;
        private float pinSpan0;
        boolean pinching;
        /**
         * Slide state: slideTotal is the index distance of the current slide and slideDone the
         * part already added to zs and ze.
         */
        private float slideDone;
        private int slideMs;
        private long slideT0;
        private float slideTotal;
        boolean tvTouch;
        /**
         * Values parallel to t. The marker painters draw nothing unless both arrays have the same
         * length and at least two entries.
         */
        double[] v = new double[0];
        long[] t = new long[0];
        final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint lab = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean rightAxis = true;
        // one animation frame of the current slide
        private final Runnable slider = this::slideStep;
        float zs = 0f;             // zoom window start (index coords)
        float ze = -1f;            // zoom window end; < 0 = all
        /**
         * Slot count roundTimes spreads ticks over when sparse() holds.
         */
        int minSlots = 0;
        float topInset = 0f;       // extra top row reserved by the host
        Drawings draw = new Drawings();
        List<Thesis> theses = new ArrayList<>();
        private final Paint th = new Paint(Paint.ANTI_ALIAS_FLAG);
        List<Swap> swaps = new ArrayList<>();
        private final Paint sw = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint swTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Hit rectangles of the Delete, Done and Edit chips. They are emptied when no drawing is
         * selected, so RectF.contains never matches a stale chip.
         */
        private final RectF barDel = new RectF(), barDone = new RectF(), barEdit = new RectF();
        private final Paint edP = new Paint(Paint.ANTI_ALIAS_FLAG), edT = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Label formats chosen by tick granularity: fHMS for sub-minute steps, fHM for other
         * intraday steps, fMD for day boundaries, fMo for months and fYr in place of January.
         */
        private final SimpleDateFormat fHMS;
        private final SimpleDateFormat fHM;
        private final SimpleDateFormat fMD;
        private final SimpleDateFormat fMo;
        private final SimpleDateFormat fYr;

        /** A buy/sell swap marker on the time axis. */
        public static final class Swap { long at; boolean buy; double usd; String who; }

        /** A thesis marker on the time axis. */
        public static final class Thesis { long at; String text; String who; }

        /**
         * Draws the handles and the floating action row of the selected drawing, or clears the
         * chip rectangles when pickedOk rejects the selection.
         */
        private void paintPicked(Canvas c) {
            if (!pickedOk()) { barDel.setEmpty(); barDone.setEmpty(); barEdit.setEmpty(); return; }
            Drawings.Shape s = draw.sel;
            float d = getResources().getDisplayMetrics().density;
            float[] h = handles(s);
            // handles returns x,y pairs. Only the first two pairs are drawn, and a NaN x skips
            // that handle.
            for (int i = 0; i < 4; i += 2) {
                if (Float.isNaN(h[i])) continue;
                edP.setStyle(Paint.Style.FILL); edP.setColor(0xFF0C0C0C);
                c.drawCircle(h[i], h[i + 1], 7 * d, edP);
                edP.setStyle(Paint.Style.STROKE); edP.setStrokeWidth(2 * d);
                edP.setColor(0xFFBD9DEE); edP.setShadowLayer(8 * d, 0, 0, Ui.alpha(Ui.PURPLE, .8f));
                c.drawCircle(h[i], h[i + 1], 7 * d, edP); edP.clearShadowLayer();
            }
            boolean hasNote = "note".equals(s.kind);
            // floating action chips (Edit / Delete / Done)
            edT.setTextSize(13 * d); edT.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Only note shapes get an Edit chip.
            String[] labels = hasNote ? new String[]{"Edit", "Delete", "Done"} : new String[]{"Delete", "Done"};
            float pad = 14 * d, ch = 32 * d, gap = 6 * d, tw = 0;
            // Total row width is each label plus 14 dp of padding on both sides, plus the gaps.
            // With d=1 and label widths 40 and 36: 68+64+6=138, and on gW=300 the row starts at
            // x=150-69=81, never left of 4 dp.
            for (String l : labels) tw += edT.measureText(l) + pad * 2;
            tw += gap * (labels.length - 1);
            float x = Math.max(4 * d, gW / 2f - tw / 2f);
            // The row sits below the plot top and below any top inset the host reserves.
            float y0 = Math.max(gTop + gap, topInset + 4 * d);
            // Cleared up front because rows without a note never set barEdit, and an old Edit
            // rectangle would otherwise remain tappable.
            barEdit.setEmpty();
            for (String l : labels) {
                float w = edT.measureText(l) + pad * 2;
                RectF r = new RectF(x, y0, x + w, y0 + ch);
                boolean del = "Delete".equals(l);
                edP.setStyle(Paint.Style.FILL); edP.setColor(0xF20C0C0C);
                c.drawRoundRect(r, ch / 2f, ch / 2f, edP);
                edP.setStyle(Paint.Style.STROKE); edP.setStrokeWidth(1.2f * d);
                edP.setColor(Ui.alpha(del ? Ui.RED : Ui.PURPLE, .8f));
                c.drawRoundRect(r, ch / 2f, ch / 2f, edP);
                edT.setColor(del ? Ui.RED : 0xFFEAEAEA);
                // Text is centred vertically by approximation, with the baseline a third of the
                // text size below the chip centre. The finished rectangle is then copied into the
                // matching hit rectangle.
                c.drawText(l, r.left + pad, r.centerY() + edT.getTextSize() / 3f, edT);
                (del ? barDel : "Done".equals(l) ? barDone : barEdit).set(r);
                x += w + gap;
            }
        }

        // Buy/sell swap markers pinned to the nearest candle; the fill hue comes from
        // hash01(who), the ring color shows the side.
        private void paintSwaps(Canvas c, float gw, float top, float ch, double lo, double span) {
            // Two or more aligned points are required because the bar step is read from t[1]-t[0].
            if (swaps.isEmpty() || t.length != v.length || t.length < 2) return;
            float d = getResources().getDisplayMetrics().density;
            final float d2 = 8 * d;
            // 1) resolve swaps to pixels, then merge close same-side ones
            java.util.ArrayList<float[]> pts = new java.util.ArrayList<>();
            java.util.ArrayList<String> who = new java.util.ArrayList<>();
            // Swaps more than one step before the first candle are dropped. Swaps after the last
            // candle are not dropped; the search below pins them to the last index.
            long step = t[1] - t[0];
            for (Swap s : swaps) {
                if (s.at < t[0] - step) continue;
                int lo2 = 0, hi = t.length - 1;
                // Lower-bound binary search for the first index whose time is at or after s.at. If
                // no such index exists, it ends on the last index.
                while (lo2 < hi) { int m = (lo2 + hi) >> 1; if (t[m] < s.at) lo2 = m + 1; else hi = m; }
                int i = lo2;
                // Takes the nearer neighbour, with ties going to the earlier one. For t=[0,60,120]
                // and at=80: lo2=2, |60-80|=20 ≤ |120-80|=40, so i=1.
                if (lo2 > 0 && Math.abs(t[lo2 - 1] - s.at) <= Math.abs(t[lo2] - s.at)) i = lo2 - 1;
                float x = xAt(i, gw);
                float y = (float) (top + (1 - (tv(v[i]) - lo) / span) * ch);
                // TV: drop markers that fall outside the visible window
                if (tvTouch && (x < -d2 || x > gw + d2)) continue;
                boolean merged = false;
                for (float[] p : pts) {
                    // A swap joins the first cluster on the same side lying within 1.8 marker
                    // radii in both x and y. The cluster keeps the first swap's position and name
                    // and only p[3], its count, grows.
                    if ((p[2] == 1f) == s.buy && Math.abs(p[0] - x) < d2 * 1.8f && Math.abs(p[1] - y) < d2 * 1.8f) {
                        p[3]++; merged = true; break;
                    }
                }
                if (!merged) {
                    pts.add(new float[]{x, y, s.buy ? 1f : 0f, 1f});
                    // who stays index-aligned with pts. The "?" fallback guarantees a first
                    // character for the initial drawn below.
                    who.add(s.who == null || s.who.isEmpty() ? "?" : s.who);
                }
            }
            swTxt.setTextAlign(Paint.Align.CENTER);
            swTxt.setFakeBoldText(true);
            // 2) paint: initial disc for few swaps, count chip for more than 5
            for (int pi = 0; pi < pts.size(); pi++) {
                float[] p = pts.get(pi);
                boolean buy = p[2] == 1f;
                int st = buy ? Ui.GREEN : Ui.RED;
                int n = (int) p[3];
                // Clusters of more than five are drawn as a signed count chip instead of an
                // initial disc.
                if (n > 5) {
                    String txt = (buy ? "+" : "\u2212") + n;
                    swTxt.setTextSize(11 * d);
                    float tw = Math.max(34 * d, 16 * d + swTxt.measureText(txt));
                    float h = 20 * d;
                    // Only the right edge is clamped, keeping the chip 4 dp inside the plot width.
                    float cx = Math.min(p[0], gw - tw / 2f - 4 * d);
                    // Buy chips sit above the candle and sell chips below it.
                    float cy = p[1] + (buy ? -16 : 16) * d;       // off the candle
                    final RectF chip = new RectF(cx - tw / 2f, cy - h / 2f, cx + tw / 2f, cy + h / 2f);
                    swapChip(c, chip, st, d);
                    swTxt.setColor(st);
                    c.drawText(txt, cx, cy + 3.8f * d, swTxt);
                    continue;
                }
                String w = who.get(pi);
                // The fill hue is 228 degrees plus 74 times hash01 of the name, at fixed
                // saturation and lightness.
                float gt = (float) (74.0 * hash01(w));
                int fill = hsl(228 + gt, 0.46f, 0.52f);
                sw.setStyle(Paint.Style.FILL); sw.setColor(fill);
                c.drawCircle(p[0], p[1], d2, sw);
                sw.setStyle(Paint.Style.STROKE); sw.setStrokeWidth(2 * d);
                sw.setColor(st); sw.setShadowLayer(9 * d, 0, 0, Ui.alpha(st, .55f));
                c.drawCircle(p[0], p[1], d2, sw); sw.clearShadowLayer();
                swTxt.setColor(0xFF0B0811);
                swTxt.setTextSize(9.5f * d);
                c.drawText(w.substring(0, 1).toUpperCase(java.util.Locale.US), p[0], p[1] + 3.4f * d, swTxt);
                // Clusters of two to five keep the disc and add a count badge at its upper right.
                if (n > 1) {                                // count badge outside the dot
                    float bx = p[0] + d2 * .8f, by = p[1] - d2 * .8f;
                    sw.setStyle(Paint.Style.FILL); sw.setColor(st);
                    c.drawCircle(bx, by, 6.5f * d, sw);
                    swTxt.setColor(0xFF070707);
                    swTxt.setTextSize(8.5f * d);
                    c.drawText(String.valueOf(n), bx, by + 3f * d, swTxt);
                }
            }
        }

        // card background + side-colored glowing edge of a count chip
        private void swapChip(Canvas c, RectF chip, int st, float d) {
            sw.setStyle(Paint.Style.FILL); sw.setColor(0xE6070707);
            c.drawRoundRect(chip, 7 * d, 7 * d, sw);
            sw.setStyle(Paint.Style.STROKE); sw.setStrokeWidth(1.6f * d);
            sw.setColor(st); sw.setShadowLayer(10 * d, 0, 0, Ui.alpha(st, 0.6f));
            c.drawRoundRect(chip, 7 * d, 7 * d, sw); sw.clearShadowLayer();
        }

        /** Thesis markers on the time axis. */
        private void paintTheses(Canvas c, float gw, float top, float ch, double lo, double span) {
            // Uses the same aligned-arrays guard as paintSwaps.
            if (theses.isEmpty() || t.length != v.length || t.length < 2) return;
            float d = getResources().getDisplayMetrics().density;
            for (Thesis thesis : theses) {
                // pin to the first candle at or after the (clamped) thesis time
                long tt = Math.max(t[0], Math.min(t[t.length - 1], thesis.at));
                int i = t.length - 1;
                // Linear scan for the first candle at or after tt. It falls back to the last
                // index.
                for (int k = 0; k < t.length; k++) if (t[k] >= tt) { i = k; break; }
                float x = xAt(i, gw);
                float y = (float) (top + (1 - (tv(v[i]) - lo) / span) * ch) - 22 * d; // float above the candle
                if (tvTouch && (x < -12 * d || x > gw + 12 * d)) continue;              // off the visible window
                // keep inside the plot; dark disc + accent ring + bold "T"
                y = Math.max(top + 10 * d, y);
                th.setStyle(Paint.Style.FILL);
                th.setColor(0xFF15110A);
                c.drawCircle(x, y, 8 * d, th);
                th.setStyle(Paint.Style.STROKE); th.setStrokeWidth(1.5f * d);
                th.setColor(0xFF7E41DD);
                c.drawCircle(x, y, 8 * d, th);
                th.setStyle(Paint.Style.FILL); th.setTextSize(9.5f * d);
                th.setFakeBoldText(true); th.setTextAlign(Paint.Align.CENTER);
                c.drawText("T", x, y + 3.4f * d, th);
            }
        }

        // ---- pan / zoom gestures ----
        /** Pan (one-to-one translate), clamped so the view stays on the data. */
        private void panPx(float dx) {
            // Called first because zs and ze are read below and ze may still mean "all".
            ensureWindow();
            float span = ze - zs;
            // Converts pixels to index units and negates them, so dragging right shows earlier
            // bars. With plotW 300, span 60 and dx=+50, dIdx=-10.
            float dIdx = -dx / plotW() * span;
            zs += dIdx; ze += dIdx;
            // Bounds the shifted window with keepOnData, then redraws.
            keepOnData(); invalidate();
        }

        /** Percent with an explicit sign ("+12.3%" / "−4.0%"). */
        public static String pctLabel(double pct) {
            // Values from 100 upward drop the decimal, and negatives use the minus sign U+2212.
            // For example, 12.345 gives "+12.3%", -150 gives "−150%", and 0 gives "0.0%". A tiny
            // positive such as 0.04 still prints "+0.0%".
            String sign = pct > 0 ? "+" : (pct < 0 ? "\u2212" : "");
            return sign + String.format(java.util.Locale.US, Math.abs(pct) >= 100 ? "%.0f%%" : "%.1f%%", Math.abs(pct));
        }

        /**
         * Also clears the selection as a side effect when drawings are locked or hidden, when the
         * shape is no longer in the list, or when its unit differs from the current one.
         */
        private boolean pickedOk() {
            if (draw.sel == null) return false;
            if (draw.locked || draw.hidden || !draw.shapes.contains(draw.sel)
                    || !draw.unit.equals(draw.sel.unit)) { draw.sel = null; return false; }
            return true;
        }

        /** Rounded label plate, kept inside the plot. */
        private void plate(Canvas c, Paint paint, String s, float x, float y, int color, float width, float top,
                float height, float d, boolean fromX) {
            // The plate is the text plus 16 dp wide and 20 dp tall. It is centred on x unless
            // fromX is set, in which case it starts at x, and it is clamped 2 dp inside the width
            // and 2 px inside top..top+height.
            float w = 16 * d + paint.measureText(s);
            float h = 20 * d;
            float left = Math.max(d * 2, Math.min(width - w - d * 2, !fromX ? x - w / 2f : x));
            float ty = Math.max(top + 2f, Math.min(top + height - h - 2f, y - h / 2f));
            RectF r = new RectF(left, ty, left + w, ty + h);
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0xD606050B);
            c.drawRoundRect(r, 6 * d, 6 * d, bg);
            bg.setStyle(Paint.Style.STROKE);
            bg.setStrokeWidth(d);
            bg.setColor(Ui.alpha(color, 0.55f));
            c.drawRoundRect(r, 6 * d, 6 * d, bg);
            paint.setColor(color);
            c.drawText(s, left + d * 8, ty + h / 2f + paint.getTextSize() / 3f, paint);
        }

        /**
         * Uses the laid-out plot width when known. Otherwise it estimates the view width minus a
         * 64 dp gutter, never less than 1, so panPx never divides by zero.
         */
        private float plotW() {
            if (gW > 0f) return gW;
            return Math.max(1f, getWidth() - (rightAxis ? dpf(64f) : 0f));
        }

        /** Time labels and grid lines on round times (steps, or whole months). */
        private void roundTimes(Canvas c, float gw, float top, float ch, float baseY) {
            // Needs at least two points, since t[n-2] is read when barMs is not positive.
            int n = v.length;
            long bar = barMs;
            if (bar <= 0L) bar = Math.max(1L, t[n - 1] - t[n - 2]);
            float first = Math.max(0f, vs());
            float end = ve();
            // Pixels per bar follow the visible index span, floored at 0.001 to avoid dividing by
            // zero.
            float pxPerBar = gw / Math.max(0.001f, ve() - vs());
            long from = timeAtIdx(first);
            int last = n - 1;
            float lastIdx = last;
            long to;
            // A window reaching past the last bar extrapolates time at one bar per index. With
            // last=99, end=104.5 and bar=60000, to = t[99]+330000.
            if (end > lastIdx) to = t[last] + (long) ((end - lastIdx) * bar);
            else to = timeAtIdx(end);
            // For sparse data the axis spans minSlots slots from the first timestamp instead of
            // the window.
            if (sparse()) {
                int slots = minSlots;
                pxPerBar = gw / slots;
                from = t[0];
                to = from + (long) ((slots - 0.5f) * bar);
            }
            if (to <= from) return;
            // Minimum spacing is one time label's width plus 22 dp.
            float minGap = lab.measureText(bar < 60000L ? "00:00:00" : "00:00") + Ui.dp(getContext(), 22f);
            // Between 2 and 6 ticks. gw=600 with minGap=75 gives 8, capped to 6.
            int maxTicks = Math.max(2, Math.min(6, (int) (gw / minGap)));
            TimeZone zone = TimeZone.getDefault();
            List<Long> ticks = new ArrayList<>();
            long step = 0L;
            for (long s : TIME_STEPS) {
                // With 1-minute bars over 3 hours and maxTicks 6: 60000 gives 180 ticks, ...,
                // 900000 gives 12, and 1800000 gives 6, so a 30-minute step is chosen.
                if (s >= bar && (to - from) / s <= maxTicks) { step = s; break; }
            }
            boolean monthly;
            // Zero means even the seven-day step gives too many ticks.
            if (step == 0L) {
                // no fixed step fits: tick every 1, 2, 3, 6 or 12 months (30-day estimate)
                int[] months = {1, 2, 3, 6, 12};
                int every = 12;
                for (int m : months) {
                    if ((to - from) / (m * 2592000000L) <= maxTicks) { every = m; break; }
                }
                Calendar cal = Calendar.getInstance(zone);
                cal.setTimeInMillis(from);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // Moves to the first month start strictly after from whose zero-based month is a
                // multiple of every. With every=3, ticks fall on January, April, July and October.
                while (cal.getTimeInMillis() <= from || cal.get(Calendar.MONTH) % every != 0) {
                    cal.add(Calendar.MONTH, 1);
                }
                // At most 40 ticks, whichever path is taken.
                for (int k = 0; cal.getTimeInMillis() <= to && k < 40; k++) {
                    ticks.add(cal.getTimeInMillis());
                    cal.add(Calendar.MONTH, every);
                }
                monthly = true;
            } else {
                // round in local time; day steps follow offset changes
                long off = zone.getOffset(from);
                // First local-time multiple of step strictly after from. At UTC+1 with an hourly
                // step and from at 10:20 UTC (11:20 local), the first tick is 12:00 local, which
                // is 11:00 UTC.
                for (long tick = ((from + off) / step + 1L) * step - off; tick <= to && ticks.size() < 40; tick += step) {
                    // Day-sized steps subtract the offset change since from, so ticks stay on
                    // local midnight across offset shifts.
                    ticks.add(step >= 86400000L ? tick - (zone.getOffset(tick) - off) : tick);
                }
                monthly = false;
            }
            float prevX = -1E09f;
            int j = 0;
            for (long tick : ticks) {
                float x;
                // Ticks past the last candle are placed by extrapolating from its x at pxPerBar.
                if (tick > t[last]) {
                    float lastX = xAt(last, gw);
                    x = (float) (tick - t[last]) / bar * pxPerBar + lastX;
                } else {
                    // j only moves forward, which works because ticks ascend. Each tick snaps to
                    // the first candle at or after it.
                    for (; j < last && t[j] < tick; j++) {}
                    x = xAt(j, gw);
                }
                // Skips ticks within 14 dp of either edge or closer than minGap to the last drawn
                // label.
                if (x < Ui.dp(getContext(), 14f) || x > gw - Ui.dp(getContext(), 14f) || x - prevX < minGap) continue;
                Date date = new Date(tick);
                String label;
                if (monthly) {
                    // January is labelled with the year instead of the month.
                    label = "Jan".equals(fMo.format(date)) ? fYr.format(date) : fMo.format(date);
                } else if (step < 86400000L && (tick + zone.getOffset(tick)) % 86400000L != 0L) {
                    label = step < 60000L ? fHMS.format(date) : fHM.format(date);
                } else {
                    label = fMD.format(date);
                }
                c.drawLine(x, top, x, top + ch, grid);
                c.drawText(label, x - lab.measureText(label) / 2f, baseY - Ui.dp(getContext(), 6f), lab);
                prevX = x;
            }
        }

        /** Distance from a point to the segment (ax,ay)-(bx,by). */
        private static float segDist(float px, float py, float ax, float ay, float bx, float by) {
            // Projects the point onto the segment with u clamped to [0,1]. A segment shorter than
            // about 0.03 in length counts as the single point a.
            float dx = bx - ax;
            float dy = by - ay;
            float len2 = dy * dy + dx * dx;
            float u = 0f;
            if (!(len2 < 0.001f)) {
                u = Math.max(0f, Math.min(1f, ((py - ay) * dy + (px - ax) * dx) / len2));
            }
            return (float) Math.hypot(px - (dx * u + ax), py - (u * dy + ay));
        }

        /**
         * A new impulse stacks on the unapplied remainder. With total 10, done 4 and a new 5, the
         * total becomes 11 from the current position, and the timer restarts.
         */
        private void slideBy(float dlt) {
            slideTotal -= slideDone;                  // absorb the part already applied
            slideTotal += dlt; slideDone = 0f;        // new impulse stacks
            slideT0 = SystemClock.uptimeMillis();
            slideMs = barMs > 0 && barMs <= 1000 ? 1000 : 420;
            // Removing pending frames first keeps a single frame chain running.
            removeCallbacks(slider); postOnAnimation(slider);
        }

        private void slideStep() {
            // Stops and resets when there is nothing to slide or no zoom window exists.
            if (slideTotal == 0f || ze < 0f) { slideDone = 0f; slideTotal = 0f; return; }
            float u = Math.min(1f, (float) (SystemClock.uptimeMillis() - slideT0) / Math.max(1, slideMs));
            // long slides run at constant speed, short ones ease out (cubic)
            float e = slideMs >= 1000 ? u : 1f - (1f - u) * (1f - u) * (1f - u);
            // Only the increment since the last frame is added, so window changes made elsewhere
            // during the slide are kept.
            float p = slideTotal * e, dl = p - slideDone;
            slideDone = p; zs += dl; ze += dl;
            // Bounds the window with keepCross, then redraws.
            keepCross(); invalidate();
            if (u < 1f) { postOnAnimation(slider); return; }
            // The slide is finished, so its state is reset for the next impulse.
            slideDone = 0f; slideTotal = 0f;
        }

        /** Distance between the first two pointers, 0 with fewer than two. */
        private static float spread(MotionEvent event) {
            // Pointers 0 and 1 are used whichever fingers they are.
            if (event.getPointerCount() < 2) return 0f;
            return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        }

        /**
         * Captures the pinch baseline. The window must exist first, since its span and start are
         * stored.
         */
        private void startPinch(MotionEvent event, float width) {
            ensureWindow();
            pinOn = true;
            pinching = true;
            mode = 1;
            held = false;
            // Floored at 12 dp, so a baseline near zero is never stored when the fingers start
            // close together.
            pinD0 = Math.max(dpf(12f), spread(event));
            pinSpan0 = ze - zs;
            // index under the pinch midpoint
            pinIdx0 = midX(event) / width * pinSpan0 + zs;
        }
    }
}
