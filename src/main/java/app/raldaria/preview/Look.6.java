/*
 * Draws one interactive price chart on an Android canvas. onDraw sizes the plot from the view
 * bounds, finds the visible bar range, and computes a padded value range in tv space, or keeps the
 * held mLo..mHi range while scrubbing. It then lays down the value grid and time ruler, and draws
 * the curve with its fill, or candles, plus volume and moving averages, all inside a left-to-right
 * reveal clip. After the reveal completes, it adds the live-price tag, swaps, theses, marks,
 * drawings, exits and the crosshair on top. Each frame it publishes the plot mapping (gW, gTop,
 * gH, gLo, gSpan), the hit rects (lastTagR, exTagR, exChipR) and the ride fields for other code to
 * read.
 */
package app.raldaria.preview;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class Look {

    /* ---------- an interactive axis chart, one view ---------- */

    public static final class AxisChart extends View {
        /**
         * True only when scale is 1; the sparse ±1% floor is applied only when this is false and
         * scale is 0.
         */
        private boolean logNow; // set at the top of onDraw()
        Fmt fmt = new DispatchFmt(12); // value formatter; callers may replace it
        boolean timeOfDay = true; // time ruler format: true for intraday, false for month days
        double[] v = new double[0];
        long[] t = new long[0]; // bar index -> epoch millis, for the time ruler

        /**
         * Percent labels need a positive first value: with y[0] <= 0, scale 2 falls back to
         * formatted values.
         */
        int scale; // 0 linear, 1 log, 2 percent change from the first bar

        // OHLC layers; candles are skipped unless every series matches the value series in length
        double[] o;
        double[] hh;
        double[] ll;
        double[] vol;
        long barMs; // bar length for the live count-down; 0 = derive it from the times
        boolean candles;
        boolean showVol;
        boolean showMa;

        /**
         * Bar index under the finger; the crosshair is drawn only when 0 <= touch < v.length, so
         * -1 hides it.
         */
        int touch = -1;
        final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint lab = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint dash = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint tag = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint tagTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color = 0xFF7CF0B4;
        boolean rightAxis = true;
        boolean leftLabels = false; // small value marks on the left edge (mini-charts)
        boolean showTimes = true;
        boolean smooth = false; // cubic curve through the points
        boolean gridLines = true; // faint horizontal grid lines
        int steps = 6; // horizontal grid/label density

        final Paint ma = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint bars = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Finger y in pixels; the horizontal crosshair appears only in touch mode when this lies
         * inside the plot band, so -1 hides it.
         */
        float crossY = -1f;

        /**
         * Used only when sparse() is true, as the bar count that sets both bar width and the
         * ruler's slot spacing.
         */
        int minSlots = 0; // minimum visible bar count; 0 = no fixed width

        // cursor spark: normalised 0..1 position riding the curve, or -1 when idle
        float spark = -1f;

        // last price and its y: drive the follow-along ride
        float rideY = Float.NaN;
        /**
         * Set to the previous frame's rideY when the last price changes while no glide is running.
         */
        float rideFrom = Float.NaN;
        double rideLast = Double.NaN;
        long rideT0 = 0L;
        ValueAnimator glide;

        /**
         * Written after the grid, curve and swaps are drawn, and before theses, marks and
         * drawings, so those painters see this frame's mapping.
         */
        float gW, gTop, gH; // plot mapping of the last frame, set by onDraw()
        double gLo, gSpan;
        /**
         * Exits need this above zero; the NaN default fails that test, so exits stay hidden until
         * it is set.
         */
        double usdK = Double.NaN;

        // exit levels: take-profit, stop-loss and entry, with tag rects on the price axis
        double exTp = Double.NaN;
        double exSl   = Double.NaN;
        double exEntry        = Double.NaN;
        /**
         * Emptied on every frame that skips the exits, so a stale chip rect never outlives its
         * drawing.
         */
        final RectF exChipR = new RectF(); // rect of the exit chip, empty when not drawn

        /**
         * These, exTagR and exHx are cleared before the overlays each full frame, so only this
         * frame's exits can fill them.
         */
        final float[] exY = {Float.NaN, Float.NaN}; // exit line y positions, reset each frame
        final RectF[] exTagR = {new RectF(), new RectF()};
        float exHx = Float.NaN;

        // touch mode: the view scrolls and a crosshair reads the value at crossY
        boolean tvTouch;
        boolean manualY; // touch mode: hold the y scale at mLo..mHi
        /**
         * When the scale is not held, onDraw copies the computed range into these each frame, so
         * turning on manualY freezes exactly what was last shown.
         */
        double mLo, mHi;

        Drawings draw = new Drawings();
        final RectF lastTagR = new RectF(); // rect of the last-price tag

        boolean showSwaps = true; // swap-rate markers
        int upCol = 0xFF2EE6A8, downCol = 0xFFF2554A; // candle colors for up and down bars
        private final Paint cdl = new Paint(Paint.ANTI_ALIAS_FLAG);


        /**
         * Values below 1 clip the drawing to that fraction of the width and skip every overlay
         * after the spark.
         */
        float drawn = 1f; // left-to-right reveal: 0 → 1
        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            // Right padding reserves the value axis only when rightAxis is set; the bottom 24dp
            // holds the time labels and the top 12dp keeps the top tick label clear of the edge.
            float rPad = rightAxis ? Ui.dp(getContext(), 64f) : 0, bPad = Ui.dp(getContext(), 24f), tPad = Ui.dp(getContext(), 12f);
            float plotW = width - rPad, plotH = height - bPad - tPad;




            final double[] y = this.v;
            // With fewer than two points nothing is drawn at all, not even the grid.
            if (y.length < 2) {
                return;
            }


            this.logNow = scale == 1;
            // OHLC arrays must match the point series or candles would
            // read the wrong index: disable the layer on any mismatch
            final boolean hasOhlc = candles && o != null
                    && hh != null && ll != null
                    && o.length == y.length && hh.length == y.length
                    && ll.length == y.length;
            // The visible window comes from vs() and ve(), floored and ceiled to whole bars and
            // clamped to the series; for example vs 3.4, ve 10.2 and 8 points give n0 3 and n1 7.
            final int n0 = Math.max(0, (int) Math.floor(vs())),
                    n1 = Math.min(y.length - 1, (int) Math.ceil(ve())),
                    first = Math.min(n0, y.length - 1),
                    last = Math.max(n1, 0);
            // Ordering the bounds keeps the scan loop valid even if the window arrives reversed.
            final int rawFirst = Math.min(first, last), rawLast = Math.max(first, last);
            // Touch mode draws one extra bar on each side so the line runs off the edges;
            // otherwise the whole series is drawn and the clip does the rest.
            final int drawFrom = tvTouch ? Math.max(0, rawFirst - 1) : 0,
                    drawTo = tvTouch ? Math.min(y.length - 1, rawLast + 1) : y.length - 1;
            // The 0.001 floor keeps the division nonzero when the window collapses; for example
            // plotW 600 with 120 bars gives 5px per bar.
            final float visibleBarCount = sparse() ? Math.max(1, minSlots)
                    : tvTouch ? Math.max(0.001f, ve() - vs()) : Math.max(1, y.length);
            final float barWidth = plotW / visibleBarCount;

            // The range covers only visible bars, in tv space, and with candles it includes each
            // wick's extremes.
            double minV = Double.MAX_VALUE, maxV2 = -Double.MAX_VALUE;
            for (int i = rawFirst; i <= rawLast; i++) {
                double lowV = hasOhlc ? Math.min(ll[i], y[i]) : y[i],
                        highV = hasOhlc ? Math.max(hh[i], y[i]) : y[i];
                double low = tv(lowV),
                        high = tv(highV);
                minV = Math.min(minV, low);
                maxV2 = Math.max(maxV2, high);
            }
            double range = maxV2 - minV;
            // A flat series gets 2% of its magnitude plus a tiny epsilon, so later divisions by
            // range never hit zero; for example all values at 50 give a range just above 1.
            if (range <= 0) {
                range = Math.abs(maxV2) * 0.02 + 1e-12;
            }


            // sparse linear charts get a ±1% floor so flat lines don't dissolve into hair-noise
            if (!logNow && scale == 0 && sparse()) {
                double mid = (maxV2 + minV) / 2, floor = Math.abs(mid) * 0.02;
                if (range < floor) {
                    minV = mid - floor / 2;
                    maxV2 = mid + floor / 2;
                    range = floor;
                }
            }
            // Adds 6% headroom on each side; for example a range of 10 becomes 11.2, from low-0.6
            // to high+0.6.
            double pad = range * 0.06;
            double low = minV - pad, high = maxV2 + pad;
            range = high - low;

            // The held scale is used only while it is a valid, nonempty interval; otherwise the
            // computed one is stored for later holding.
            if (tvTouch && manualY && mHi > mLo) { // axis-scrub: hold the drawn Y scale steady
                high = mHi;
                low = mLo;
                range = high - low;
            } else {
                mLo = low;
                mHi = high;
            }

            // Neighbouring ticks can round to the same label; if any two
            // do, the value labels show finer digits.
            double chronologyStep = niceStep(range / steps);
            boolean valueLabels = scale == 0, fineTicks = false;
            if (valueLabels) {
                // Ticks start at the first multiple of the step at or above low; for example low
                // 97.3 and step 2 start at 98. The probe stops at the first repeated label.
                double probe = Math.ceil(low / chronologyStep) * chronologyStep;
                for (String prev = null; probe <= high && !fineTicks; probe += chronologyStep) {
                    String label = fmt.f(untv(probe));
                    if (label.equals(prev)) {
                        fineTicks = true;
                    }
                    prev = label;
                }
            }
            // live by-pixel dodge: a permanent value-axis label that would sit
            // within a hair of a green/red exit tag is skipped, so nothing muddies
            float[] exAy = exitAxisYs(tPad, plotH, low, range);
            float dodgePx = Ui.dp(getContext(), 14f);
            double gPrice = Math.ceil(low / chronologyStep) * chronologyStep;
            // Each tick always gets its grid line; only its text is skipped when it falls within
            // 14dp of an exit tag.
            for (double tp = gPrice; tp <= high; tp += chronologyStep) {
                // Value to pixel mapping, with high at the top. For example, with tPad 12, plotH
                // 200, low 0 and range 100, the value 75 lands at 12 + 0.25 × 200 = 62.
                float gyp = (float) (tPad + (1 - (tp - low) / range) * plotH);
                if (gridLines) {
                    canvas.drawLine(0, gyp, plotW, gyp, grid);
                }
                boolean midraw = false;
                if (exAy != null) {
                    for (float axy : exAy) {
                        if (!Float.isNaN(axy) && Math.abs(axy - gyp) < dodgePx) {
                            midraw = true;
                        }
                    }
                }
                if (midraw) {
                    continue;
                }
                // Percent mode labels change against the first bar. Otherwise, when neighbouring
                // ticks collide, fineLabel adds digits based on the step.
                String tickLab = scale == 2 && y[0] > 0.0
                        ? pctLabel(ColoredText.Change.percentOf(untv(tp), y[0], 1.0, 100.0))
                        : fineTicks ? fineLabel(fmt.f(untv(tp)), untv(tp), chronologyStep) : fmt.f(untv(tp));
                if (rightAxis) {
                    // Moving the baseline down a third of the text size roughly centres the text
                    // on the grid line.
                    canvas.drawText(tickLab, plotW + Ui.dp(getContext(), 8f), gyp + lab.getTextSize() / 3, lab);
                }
                if (leftLabels) {
                    canvas.drawText(stepLabel(tp, chronologyStep), Ui.dp(getContext(), 8f), gyp - Ui.dp(getContext(), 4f), lab);
                }
            }
            // Touch mode with matching times hands the ruler to roundTimes. Otherwise five bucket
            // centres across the window are labelled, and only when every bar has a time.
            if (showTimes && tvTouch && t.length == y.length && t.length > 2) {
                roundTimes(canvas, plotW, tPad, plotH, height);
            } else if (showTimes && t.length == y.length && t.length > 1) {
                SimpleDateFormat tl = new SimpleDateFormat(timeOfDay ? "HH:mm" : "MMM d", Locale.US);
                // Bar length is used for extrapolation: an explicit barMs, else the gap between
                // the first two times, at least 1ms.
                long barStep = barMs > 0 ? barMs : Math.max(1, t[1] - t[0]);
                int buckets = 5;
                for (int k = 0; k < buckets; k++) {
                    float startV = vs(), spanV = ve() - vs();
                    // Bucket centre in bar units; for example window 0..100 puts k 0 at 10 and k 4
                    // at 90.
                    float objectV = spanV * (k + 0.5f) / buckets + startV;
                    int idx = Math.max(0, Math.min(y.length - 1, Math.round(objectV)));
                    float xk = xAt(idx, plotW);
                    long time = t[idx];
                    // A centre past the last bar is placed by its fractional position and its time
                    // extrapolated. For example, index 99, position 101.5 and 60s bars give the
                    // last time plus 150s.
                    if (objectV > y.length - 1) {
                        xk = (objectV - vs()) * plotW / Math.max(0.001f, ve() - vs());
                        time = t[y.length - 1] + (long) (barStep * (objectV - (y.length - 1)));
                    }
                    if (sparse()) {
                        // evenly spaced slots across the fixed slot count
                        float slots = minSlots;
                        // Sparse charts space labels over the fixed slots. For example, with 50
                        // slots, k 0 sits at slot 4.5, x = 5 × plotW / 50, and time t[0] + 4.5
                        // bars.
                        float slotV = (k + 0.5f) * slots / buckets - 0.5f;
                        xk = (slotV + 0.5f) * plotW / slots;
                        time = t[0] + Math.round(slotV * barStep);
                    }
                    canvas.drawLine(xk, tPad, xk, tPad + plotH, grid);
                    String timeLabel = tl.format(new Date(time));
                    // The label is centred on its grid line with its baseline 6dp above the view
                    // bottom.
                    canvas.drawText(timeLabel, xk - lab.measureText(timeLabel) / 2, height - Ui.dp(getContext(), 6f), lab);
                }
            }

            // the curve and the area under it
            final android.graphics.Path path = new android.graphics.Path(),
                    area = new android.graphics.Path();
            float prevX = 0, prevY = 0;
            // The line and the area under it are built in one pass from the same points, so the
            // fill always follows the stroke exactly.
            for (int i = drawFrom; i <= drawTo; i++) {
                float x = xAt(i, plotW),
                        py = (float) (tPad + (1 - (tv(y[i]) - low) / range) * plotH);
                if (i == drawFrom) {
                    path.moveTo(x, py);
                    // The area starts on the plot's bottom edge under the first point, so closing
                    // it encloses the region under the curve.
                    area.moveTo(x, tPad + plotH);
                    area.lineTo(x, py);
                } else if (smooth) {
                    // Both control points sit at the mid x, holding the previous and current y, so
                    // each segment stays between its two y values without overshoot.
                    float mid = (prevX + x) / 2;
                    path.cubicTo(mid, prevY, mid, py, x, py);
                    area.cubicTo(mid, prevY, mid, py, x, py);
                } else {
                    path.lineTo(x, py);
                    area.lineTo(x, py);
                }
                prevX = x;
                prevY = py;
            }
            // Sparse and touch charts drop the area to the bottom under the last drawn point.
            // Otherwise it runs to the right plot edge.
            area.lineTo(sparse() || tvTouch ? xAt(drawTo, plotW) : plotW, tPad + plotH);
            area.close();


            // gradient fill under the curve
            fill.setShader(new android.graphics.LinearGradient(0, tPad, 0, tPad + plotH,
                    Ui.alpha(color, 0.16f), Ui.alpha(color, 0f), android.graphics.Shader.TileMode.CLAMP));
            // The fill fades in over the second half of the reveal: drawn 0.45 gives 0, drawn 1
            // gives 255, and drawn 0.725 gives about 127.
            fill.setAlpha((int) (Math.max(0, Math.min(1, (drawn - 0.45f) / 0.55f)) * 255));
            // left-to-right reveal: clip the curve and fill as the stroke draws
            canvas.save();
            boolean manualTouchDraw = tvTouch && manualY; // held y scale: clip to the plot band
            // The stroke width is added so the line end isn't cut off. With a held scale the clip
            // also trims vertically, so off-range data can't spill into the label paddings.
            canvas.clipRect(0, manualTouchDraw ? tPad : 0, plotW * drawn + line.getStrokeWidth(), manualTouchDraw ? tPad + plotH : height);
            // Candles replace the line and area entirely, so smooth and the fill have no effect
            // with OHLC data.
            if (hasOhlc) {
                // Body width is 62% of the bar width, kept between 1.5px and 40dp.
                float bodyW = Math.max(1.5f, Math.min(Ui.dp(getContext(), 40f), barWidth * 0.62f));
                cdl.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density * 0.9f));
                for (int i = drawFrom; i <= drawTo; i++) {
                    float x = xAt(i, plotW);
                    boolean up = y[i] >= o[i];
                    cdl.setColor(up ? upCol : downCol);
                    canvas.drawLine(x, (float) (tPad + (1 - (tv(Math.max(hh[i], y[i])) - low) / range) * plotH),
                            x, (float) (tPad + (1 - (tv(Math.min(ll[i], y[i])) - low) / range) * plotH), cdl);
                    float bodyTop = (float) (tPad + (1 - (tv(Math.max(o[i], y[i])) - low) / range) * plotH);
                    float bodyBottom = (float) (tPad + (1 - (tv(Math.min(o[i], y[i])) - low) / range) * plotH);
                    // A minimum height of 1px keeps a bar whose open equals its close visible.
                    canvas.drawRect(x - bodyW / 2, bodyTop, x + bodyW / 2, Math.max(bodyBottom, bodyTop + 1), cdl);
                }
            } else {
                canvas.drawPath(area, fill);
                line.setColor(color);
                canvas.drawPath(path, line);
            }

            // volume bars: green on up-ticks, red on down-ticks, light translucent
            if (showVol && vol != null && vol.length == y.length) {
                double vMax = 0;
                for (int i = drawFrom; i <= drawTo; i++) {
                    if (vol[i] > vMax) {
                        vMax = vol[i];
                    }
                }
                // The positive-maximum guard avoids dividing by zero; all-zero volume draws
                // nothing.
                if (vMax > 0) {
                    float vW = Math.max(1, Math.min(Ui.dp(getContext(), 44f), barWidth * 0.7f));
                    for (int i = drawFrom; i <= drawTo; i++) {
                        // The tallest visible bar fills 22% of the plot height, and the rest scale
                        // linearly against it.
                        float x = xAt(i, plotW), vh = (float) (plotH * 0.22 * vol[i] / vMax);
                        // Colour compares each close with the previous one; the first bar has no
                        // predecessor and is always green.
                        bars.setColor(i > 0 && y[i] < y[i - 1] ? 0x40E5484D : 0x401FBF86);
                        canvas.drawRect(x - vW / 2, tPad + plotH - vh, x + vW / 2, tPad + plotH, bars);
                    }
                }
            }

            // moving averages over the chart data - visual aids only
            if (showMa) {
                ma.setStyle(Paint.Style.STROKE);
                ma.setStrokeWidth(Ui.dp(getContext(), 1.3f));
                // A 20-bar and a 50-bar average; each is skipped unless the series is longer than
                // its length.
                int[] lens = {20, 50};
                int[] cols = {0xFF7E41DD, 0xFFBDBDBD};
                for (int li = 0; li < 2; li++) {
                    int len = lens[li];
                    if (y.length <= len) {
                        continue;
                    }
                    android.graphics.Path mp = new android.graphics.Path();
                    boolean started = false;
                    double sum = 0;
                    // The rolling sum runs from index 0, so the first visible average includes
                    // off-screen history. For example, with length 20, the point at i 19 averages
                    // y[0..19].
                    for (int i = 0; i < y.length; i++) {
                        sum += y[i];
                        if (i >= len) {
                            sum -= y[i - len];
                        }
                        // Points are plotted only once a full window exists and they lie in the
                        // drawn range.
                        if (i < len - 1 || i < drawFrom || i > drawTo) {
                            continue;
                        }
                        float x = xAt(i, plotW),
                                py = (float) (tPad + (1 - (tv(sum / len) - low) / range) * plotH);
                        if (!started) {
                            mp.moveTo(x, py);
                            started = true;
                        } else {
                            mp.lineTo(x, py);
                        }
                    }
                    ma.setColor(cols[li]);
                    canvas.drawPath(mp, ma);
                }
            }

            canvas.restore(); // end left-to-right reveal clip
            // moving spark: a glowing dot riding the freshly-drawn line while it plays
            if (spark >= 0f && spark <= 1f) {
                PathMeasure pm = new PathMeasure(path, false);
                float[] xy = new float[2];
                // The spark sits at that fraction of the path length, so it follows the drawn
                // curve, including smooth segments.
                pm.getPosTan(pm.getLength() * spark, xy, null);
                float dn = getResources().getDisplayMetrics().density;
                // The spark fades over the first and last 8% of its run; for example spark 0.04
                // gives half strength.
                float fade = spark < 0.08f ? spark / 0.08f : spark > 0.92f ? (1f - spark) / 0.08f : 1f; // smooth in/out at the ends
                Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
                sp.setColor(color);
                sp.setAlpha((int) (60 * fade));
                canvas.drawCircle(xy[0], xy[1], 9f * dn, sp);
                sp.setAlpha((int) (140 * fade));
                canvas.drawCircle(xy[0], xy[1], 5f * dn, sp);
                sp.setColor(0xFFE6FFF4);
                sp.setAlpha((int) (255 * fade));
                canvas.drawCircle(xy[0], xy[1], 2.6f * dn, sp);
            }

            // The reveal is checked only after the spark, so the spark still shows mid-reveal
            // while the later overlays wait.
            if (drawn < 1f) {
                return; // mid-reveal: skip the ride/tag/touch overlays
            }
            // current price: a dashed extension line to the right axis + a colored tag
            double lastV = y[y.length - 1];
            float lastY = (float) (tPad + (1 - (tv(lastV) - low) / range) * plotH);

            // follow-along ride: remember where the last price sat
            final long nowMs = android.os.SystemClock.uptimeMillis();
            boolean riding = glide != null && glide.isRunning();
            if (riding) {
                rideT0 = 0; // current ride set the target - don't chain a new one
            }
            // A changed last price with no glide running records the previous y as the ride start.
            // This is skipped when Picks.on() is false or the jump spans a full plot height.
            if (!riding && !Double.isNaN(rideLast) && lastV != rideLast
                    && !Float.isNaN(rideY) && Picks.on() && Math.abs(rideY - lastY) < plotH) {
                rideFrom = rideY;
                rideT0 = nowMs;
            }
            // Updated every full frame, so the next frame compares against this one.
            rideLast = lastV;
            rideT0 = 0;
            rideY = lastY;

            dash.setColor(Ui.alpha(color, 0.6f));
            if (rightAxis) {
                canvas.drawLine(0, lastY, plotW, lastY, dash);   // guides end at the plot edge
                                                                 // so the axis labels stay on
                                                                 // one clean line
            }
            dot.setColor(color);
            // keep the live dot on-canvas outside touch mode
            float liveX = tvTouch ? xAt(y.length - 1, plotW) : Math.min(plotW - Ui.dp(getContext(), 2f), xAt(y.length - 1, plotW));
            if (liveX >= 0 && liveX <= plotW) {
                canvas.drawCircle(liveX, lastY, Ui.dp(getContext(), 3.5f), dot);
            }
            // live price tag on the right axis (green when up, red when down):
            // with a known bar length, the bar-close count-down underneath
            lastTagR.setEmpty();
            if (rightAxis) {
                // The tag is green when the last value is at or above the one before it, and red
                // otherwise.
                boolean up = y.length > 1 && lastV >= y[y.length - 2];
                tag.setColor(up ? 0xFF1FBF86 : 0xFFE5484D); // green = up … red = down
                String priceTxt = fmt.f(lastV);
                // time left in the current bar, for bars from 5 s up to a week
                String cd = null;
                // Time left is measured against epoch multiples of barMs. For example, 60s bars
                // with 45.3s elapsed give 14s, shown as "00:14"; an hour or more adds an hours
                // field.
                if (barMs >= 5_000 && barMs < 604_800_000L) {
                    long secs = Math.max(0,
                            (barMs - System.currentTimeMillis() % barMs) / 1000);
                    cd = secs >= 3600 ? String.format(Locale.US,
                            "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60)
                            : String.format(Locale.US, "%02d:%02d", secs / 60, secs % 60);
                }
                // Width fits the longer of the price and the countdown, the countdown measured at
                // its 86% size, plus 12dp; the countdown also grows the tag from 22dp to 34dp.
                float tw = Math.max(tagTxt.measureText(priceTxt), cd == null ? 0 : tagTxt.measureText(cd) * 0.86f) + Ui.dp(getContext(), 12f),
                        th = Ui.dp(getContext(), cd == null ? 22f : 34f);
                RectF tagRect = new RectF(plotW + Ui.dp(getContext(), 2f), lastY - th / 2, plotW + Ui.dp(getContext(), 2f) + tw, lastY + th / 2);
                canvas.drawRoundRect(tagRect, Ui.dp(getContext(), 4f), Ui.dp(getContext(), 4f), tag);
                lastTagR.set(tagRect);
                if (cd == null) {
                    canvas.drawText(priceTxt, tagRect.left + Ui.dp(getContext(), 6f), lastY + tagTxt.getTextSize() / 3, tagTxt);
                } else {
                    canvas.drawText(priceTxt, tagRect.left + Ui.dp(getContext(), 6f), lastY - Ui.dp(getContext(), 2f), tagTxt);
                    float ts = tagTxt.getTextSize();
                    // The text size and alpha are changed only for the countdown and restored
                    // right after, because tagTxt is shared with every other tag.
                    int ta = tagTxt.getAlpha(); tagTxt.setTextSize(ts * 0.86f); tagTxt.setAlpha(205);
                    canvas.drawText(cd, tagRect.left + Ui.dp(getContext(), 6f), lastY + Ui.dp(getContext(), 12f), tagTxt);
                    tagTxt.setTextSize(ts); tagTxt.setAlpha(ta);
                    // Redraws land about 5ms past the next whole second; for example 300ms into a
                    // second asks for 705ms. This runs only while the view is shown.
                    if (isShown()) postInvalidateDelayed(1005 - System.currentTimeMillis() % 1000); // redraw just after the next full second
                }
            }
            exY[1] = Float.NaN;
            exY[0] = Float.NaN;
            exTagR[0].setEmpty();
            exTagR[1].setEmpty();
            exHx = Float.NaN;
            // touch mode: keep the overlays from painting over the right axis labels
            int touchDrawSave = -1;
            if (tvTouch) {
                // The save count is kept so exactly this clip can be undone before the exits and
                // crosshair.
                touchDrawSave = canvas.save();
                canvas.clipRect(0, 0, plotW + Ui.dp(getContext(), 2f), height);
            }
            if (showSwaps) {
                paintSwaps(canvas, plotW, tPad, plotH, low, range);
            }
            gW = plotW;
            gTop = tPad;
            gH = plotH;
            gLo = low;
            gSpan = range;
            paintTheses(canvas, plotW, tPad, plotH, low, range); // bottom: below every drawing tool
            paintMarks(canvas, plotW, tPad, plotH, low, range);

            // manual drawings, mapped through this chart's coordinates
            draw.paint(canvas, plotW, tPad, plotH,
                    new ChartMapper(this),
                    new ChartMapper(this),
                    getResources().getDisplayMetrics().density);
            // release touch-draw clip so the finger crosshair + price tag can overpaint the ruler
            if (touchDrawSave >= 0) {
                canvas.restoreToCount(touchDrawSave);
            }
            // exit levels: drawn only with a level, a conversion factor and an entry
            if ((!Double.isNaN(exTp) || !Double.isNaN(exSl)) && usdK > 0 && exEntry > 0) {
                paintExits(canvas, plotW, tPad, plotH, low, range, nowMs);
            } else {
                exChipR.setEmpty();
            }
            if (tvTouch) {
                paintPicked(canvas); // selected drawing: handles always on top
            }
            if (touch >= 0 && touch < y.length) { // finger crosshair: time+price aimer, always on top
                // The crosshair marks the bar's own value at the touched index, not the finger's
                // y.
                float tx = xAt(touch, plotW), ty = (float) (tPad + (1 - (tv(y[touch]) - low) / range) * plotH);
                Paint dd = new Paint(grid);
                dd.setColor(0x40FFFFFF);
                canvas.drawLine(tx, tPad, tx, tPad + plotH, dd);
                canvas.drawCircle(tx, ty, Ui.dp(getContext(), 4.5f), dot);
                String pv = fmt.f(y[touch]);
                float tw = tagTxt.measureText(pv) + Ui.dp(getContext(), 12f), th = Ui.dp(getContext(), 22f);
                // The tag is centred on the bar but clamped inside the plot horizontally, and
                // placed 10dp above the point but never above the view top.
                float left = Math.max(0, Math.min(plotW - tw, tx - tw / 2)), topT = Math.max(0, ty - th - Ui.dp(getContext(), 10f));
                Paint tbg = new Paint(Paint.ANTI_ALIAS_FLAG);
                tbg.setColor(0xF00C0C0C);
                RectF tb = new RectF(left, topT, left + tw, topT + th);
                canvas.drawRoundRect(tb, Ui.dp(getContext(), 6f), Ui.dp(getContext(), 6f), tbg);
                tbg.setStyle(Paint.Style.STROKE);
                tbg.setStrokeWidth(Ui.dp(getContext(), 1f));
                tbg.setColor(Ui.alpha(color, 0.7f));
                canvas.drawRoundRect(tb, Ui.dp(getContext(), 6f), Ui.dp(getContext(), 6f), tbg);
                canvas.drawText(pv, left + Ui.dp(getContext(), 6f), tagTxt.getTextSize() / 3 + (th / 2 + topT), tagTxt);
                // touch mode: a horizontal crosshair at the finger's y with its value on the right axis
                if (tvTouch && crossY >= tPad && crossY <= tPad + plotH) {
                    Paint cd = new Paint(dash);
                    cd.setColor(0x66FFFFFF);
                    canvas.drawLine(0, crossY, plotW, crossY, cd);
                    if (rightAxis) {
                        // Inverse of the value mapping. For example, tPad 12, plotH 200, low 0,
                        // range 100 and crossY 62 give 75 in tv space, which untv turns back
                        // before formatting, as the tick labels do.
                        double cp = (1f - (crossY - tPad) / plotH) * range + low;
                        String cpt = fmt.f(untv(cp));
                        float cw = Math.max(Ui.dp(getContext(), 56f), tagTxt.measureText(cpt) + Ui.dp(getContext(), 10f)), ch = Ui.dp(getContext(), 20f);
                        Paint cb = new Paint(Paint.ANTI_ALIAS_FLAG);
                        cb.setColor(0xFF2A2A2A);
                        canvas.drawRoundRect(new RectF(plotW + Ui.dp(getContext(), 2f), crossY - ch / 2, plotW + Ui.dp(getContext(), 2f) + cw, crossY + ch / 2), Ui.dp(getContext(), 4f), Ui.dp(getContext(), 4f), cb);
                        canvas.drawText(cpt, plotW + Ui.dp(getContext(), 7f), crossY + tagTxt.getTextSize() / 3, tagTxt);
                    }
                }
            }
        }
    }
}
