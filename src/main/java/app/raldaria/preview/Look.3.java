/*
 * Draws the trade overlays of a price chart view. The overlays are take-profit and stop-loss
 * levels around an entry price, drawn as animated lines with drag grips, stacked side tags,
 * right-axis price labels and an on/off chip, plus buy and sell markers pinned to bar timestamps.
 * Both paint methods take the plot width, its top pt, its height pb and the value range a, b, and
 * read the view's fields rather than returning anything. paintExits also writes exY, exHx, exTagR
 * and exChipR back. It reads exChipR from its previous call when placing grips, so the grip offset
 * lags one frame behind the chip. Each method requests another frame with
 * postInvalidateOnAnimation while its animation is still running.
 */
package app.raldaria.preview;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

final class Look {
    public static final class AxisChart extends View {
        /**
         * v and t are parallel value and timestamp arrays; paintMarks draws nothing unless they
         * have equal length and at least two entries, and fmt formats the right-axis price labels.
         */
        double[] v = new double[0]; long[] t = new long[0]; Fmt fmt = new DispatchFmt(12);
        final Paint tagTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color = 0xFF7CF0B4; boolean rightAxis = true; float zs = 0f;
        // Exit levels; NaN = unset.
        double exTp = Double.NaN, exSl = Double.NaN; long exAt = 0L;
        /**
         * exAmt above zero counts as a bought position and turns on the USD figures and the "You"
         * or "Buy" entry tag; usdK scales each level before it is formatted for the axis.
         */
        double exEntry = Double.NaN, usdK = Double.NaN, exAmt = Double.NaN, exPnl = Double.NaN, exPnlPct = Double.NaN;
        /**
         * exState 1 and 4 draw dashed lines and a hollow-circle chip, 2 and 3 a lit chip; any
         * other value gets the "Tap to turn off" text without the lit style, and exChipR holds the
         * chip bounds from the last paint.
         */
        int exState = 0; boolean exOn = false, tvTouch = false, exIf = false; final RectF exChipR = new RectF();
        /**
         * exLadder, when non-null, replaces the whole second line of the TP tag; exStepP lists
         * levels for dashed guides, with non-positive entries skipped.
         */
        String exLadder; double[] exStepP;
        // exDragQ: -1 none, 0 = TP, 1 = SL.
        int exDragQ = -1; final float[] exY = {Float.NaN, Float.NaN};
        /**
         * Bounds of the TP and SL tags as returned by exTag; an entry keeps its old bounds while
         * that level is unset.
         */
        final RectF[] exTagR = {new RectF(), new RectF()};
        /**
         * exHx keeps the grip x last used; lastTagR, when non-empty, blocks any axis label that
         * overlaps it vertically.
         */
        float exHx = Float.NaN; final RectF lastTagR = new RectF();
        // Buy/sell markers anchored to a timestamp.
        public static final class Mark { long at, born; boolean buy; double pnl; }
        /**
         * mk and mkTxt are shared by every mark drawn in a frame, so each use sets the style,
         * colour and size it needs.
         */
        List<Mark> marks = new ArrayList<>(); private final Paint mk = new Paint(Paint.ANTI_ALIAS_FLAG), mkTxt = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Paints back to front: entry line, step guides, TP/SL lines, grips, side tags, axis
         * labels and finally the chip, which covers anything beneath it. A level counts as set
         * only when it is above zero, which also rejects NaN because NaN > 0 is false.
         */
        private void paintExits(Canvas canvas, float w, float pt, float pb, double a, double b, long now) {
            float d = getResources().getDisplayMetrics().density;
            long exAt = this.exAt;
            // rest falls from 1 to 0 over 650 ms after exAt, and exAt 0 means no animation (eased
            // 1); at 325 ms rest is 0.5 and eased is 1 - 0.125 = 0.875.
            float rest = 1f - (exAt == 0L ? 1f : Math.min(1f, (now - exAt) / 650f));
            float eased = 1f - rest * rest * rest; // TP/SL lines ease out from the entry line
            int green = Ui.GREEN, red = Ui.RED;
            boolean on = exOn;
            float bottom = pt + pb;
            float plotTop = pt + 1f, plotBot = bottom - 1f;
            float entryRaw = exYOf(exEntry, pt, pb, a, b);
            // Clamped one pixel inside the plot so lines and tags stay visible when the entry
            // price is off-screen; entryRaw is kept for the entry line and the off-plot arrows.
            float entryY = Math.max(plotTop, Math.min(plotBot, entryRaw));
            double[] exL = {exTp, exSl};
            float[] rawY = {Float.NaN, Float.NaN}; // unclamped TP/SL y
            float[] tickY = {Float.NaN, Float.NaN}; // clamped, eased from the entry line
            for (int q = 0; q < 2; q++) {
                double level = exL[q];
                if (level > 0) {
                    rawY[q] = exYOf(level, pt, pb, a, b);
                    // With entryY 200, a clamped TP y of 100 and eased 0.875, the line is drawn at
                    // 112.5; exY only updates for set levels, so an unset level keeps its previous
                    // value.
                    tickY[q] = (Math.max(plotTop, Math.min(plotBot, rawY[q])) - entryY) * eased + entryY;
                    exY[q] = tickY[q];
                }
            }
            Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
            lp.setStyle(Paint.Style.STROKE); lp.setStrokeWidth(d);
            // Drawn only when the true entry position lies within the plot, unlike the clamped
            // entryY.
            if (entryRaw >= pt && entryRaw <= bottom) {
                lp.setColor(0x80C3C7D6);
                canvas.drawLine(0f, entryRaw, w, entryRaw, lp);
            }
            // Faint dashed guides at the execution step levels.
            if (exStepP != null) {
                float dash = 4f * d;
                lp.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0f));
                lp.setColor(Ui.alpha(green, 0.45f));
                for (double step : exStepP) if (step > 0) {
                    float ky = exYOf(step, pt, pb, a, b);
                    if (ky > pt && ky < bottom) canvas.drawLine(0f, ky, w, ky, lp);
                }
                lp.setPathEffect(null);
            }
            // TP/SL lines; glow when on or dragged, dashed in states 1 and 4.
            for (int qx = 0; qx < 2; qx++) if (!Float.isNaN(tickY[qx])) {
                boolean gOn = on || exDragQ == qx;
                int col = (qx == 0) ? green : red;
                lp.setColor(Ui.alpha(col, gOn ? 0.95f : 0.7f));
                if (gOn) lp.setShadowLayer(6f * d, 0, 0, Ui.alpha(col, 0.8f));
                if (exState == 1 || exState == 4) lp.setPathEffect(new DashPathEffect(new float[]{7f * d, 5f * d}, 0f));
                canvas.drawLine(0f, tickY[qx], w, tickY[qx], lp);
                // lp is reused for the second line, so the dash and shadow are cleared after every
                // pass.
                lp.setPathEffect(null); lp.clearShadowLayer();
            }
            // Below 480 dp of plot width the layout switches to narrow, moving the grips left and
            // shrinking the tags.
            boolean narrow = w / d < 480f;
            float gripX = (narrow ? 0.3f : 0.36f) * w;
            exHx = gripX;
            Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Drag grips; a grip moves right of the chip when it would overlap it.
            for (int q = 0; q < 2; q++) if (!Float.isNaN(tickY[q])) {
                float scale = exDragQ == q ? 1.15f : 1f;
                float gy = tickY[q], gx = gripX;
                // exChipR is set at the end of this method, so this is the previous frame's chip
                // and it is empty on the first frame. A grip within 14 dp of the chip's height
                // whose left edge reaches past the chip's right moves 22 dp beyond it.
                if (!exChipR.isEmpty()) {
                    float margin = 14f * d;
                    if (gy > exChipR.top - margin && gy < exChipR.bottom + margin
                            && gripX - 12f * d < exChipR.right) gx = exChipR.right + 22f * d;
                }
                gp.setStyle(Paint.Style.FILL); gp.setColor(0xF50A0A0E);
                float gR = 10.5f * d * scale;
                canvas.drawCircle(gx, gy, gR, gp);
                gp.setStyle(Paint.Style.STROKE); gp.setStrokeWidth(1.4f * d);
                gp.setColor(0xF2A8ACBA);
                canvas.drawCircle(gx, gy, gR, gp);
                gp.setColor(0xFFC9CCD6); gp.setStrokeWidth(1.5f * d);
                gp.setStrokeCap(Paint.Cap.ROUND); gp.setStrokeJoin(Paint.Join.ROUND);
                // Double-headed vertical arrow: the grip drags up and down.
                Path arrow = new Path(); float mh = 5.5f * d * scale;
                float mw = 3f * d * scale, mvk = 2.5f * d * scale;
                // The shaft spans 5.5 dp each side of the centre and each head's arms sit 3 dp
                // back from the tip and 3 dp to each side, all scaled by 1.15 while that grip is
                // dragged.
                float topY = gy - mh, botY = gy + mh;
                arrow.moveTo(gx, topY); arrow.lineTo(gx, botY);
                float lx = gx - mw, rx = gx + mw, upY = gy - mvk, downY = gy + mvk;
                arrow.moveTo(lx, upY); arrow.lineTo(gx, topY); arrow.lineTo(rx, upY);
                arrow.moveTo(lx, downY); arrow.lineTo(gx, botY); arrow.lineTo(rx, downY);
                canvas.drawPath(arrow, gp);
            }
            float tgTxt = (narrow ? 11 : 12) * d, tgPad = (narrow ? 20 : 22) * d;
            float tgEdge = w - (narrow ? 6 : 10) * d;
            // When bought, the TP and SL tags prefix the percent with exAmt * pct / 100, so exAmt
            // 200 with pctGain 5 shows a figure of 10.
            boolean buyIn = exAmt > 0;
            double pctGain = (exTp > 0) ? Layouts.ColoredText.pct(exTp, exEntry, 1, 100) : Double.NaN;
            double pctLoss = (exSl > 0) ? Layouts.ColoredText.pct(exSl, exEntry, 1, 100) : Double.NaN;
            String tgL0 = exLadder != null ? exLadder : (
                (buyIn && !Double.isNaN(pctGain) ? Layouts.ColoredText.join(new StringBuilder(), exSUsd(exAmt * pctGain / 100), "  ") : "")
                + (Double.isNaN(pctGain) ? "" : exSPct(pctGain)));
            String tgL2 = (buyIn && !Double.isNaN(pctLoss) ? Layouts.ColoredText.join(new StringBuilder(), exSUsd(exAmt * pctLoss / 100), "  ") : "")
                + (Double.isNaN(pctLoss) ? "" : exSPct(pctLoss));
            boolean hasPnl = buyIn && !Double.isNaN(exPnl);
            // A negative P&L is red; with no P&L the colour stays green.
            int pnlCol = hasPnl && !(exPnl >= 0) ? red : green;
            // Off-plot direction markers for TP, entry and SL.
            float[] rawYs = {rawY[0], entryRaw, rawY[1]};
            String[] dq = new String[3];
            // Uses the unclamped y: an up arrow when the level is above the plot top, a down arrow
            // when below its bottom, none inside or when unset.
            for (int i = 0; i < 3; i++) {
                float y = rawYs[i];
                dq[i] = Float.isNaN(y) ? "" : (y < pt ? " \u25b2" : (y > bottom ? " \u25bc" : ""));
            }
            // Tag placement: keep the three tags a minimum gap apart inside the plot.
            float[] tagY = {tickY[0], entryY, tickY[1]};
            boolean[] shown = {!Float.isNaN(tickY[0]), true, !Float.isNaN(tickY[1])};
            float gap = d * 3f + tgPad;
            float half = tgPad / 2f;
            float minY = pt + half + d, maxY = bottom - half - d;
            float prev = Float.NaN;
            // Down pass, up pass, then down again. With d 2 on a wide plot, gap is 50; with pt 0
            // and bottom 180, minY is 24 and maxY 156. Tags at 100, 110, 120 become 100, 150, 200,
            // then 56, 106, 156 going up, and the last pass keeps them. When the plot is too
            // short, the final pass wins, so lower tags may pass maxY.
            for (int i = 0; i < 3; i++) if (shown[i]) {
                prev = Math.max(tagY[i], Float.isNaN(prev) ? minY : prev + gap);
                tagY[i] = prev;
            }
            prev = Float.NaN;
            for (int i = 2; i >= 0; i--) if (shown[i]) {
                prev = Math.min(tagY[i], Float.isNaN(prev) ? maxY : prev - gap);
                tagY[i] = prev;
            }
            prev = Float.NaN;
            for (int i = 0; i < 3; i++) if (shown[i]) {
                prev = Math.max(tagY[i], Float.isNaN(prev) ? minY : prev + gap);
                tagY[i] = prev;
            }
            // Only the TP and SL tag bounds are kept; the entry tag, always shown, is not stored.
            if (shown[0]) exTagR[0].set(exTag(canvas, new String[]{"TP" + dq[0], tgL0}, new int[]{green, green}, new int[]{0, 0},
                    new float[]{tgTxt, tgTxt}, tgEdge, tagY[0], Ui.alpha(green, on ? 0.95f : 0.7f), tgPad, d));
            // The entry tag shows the planned buy amount when exIf is set, the holder's P&L when
            // exPnl is a number, and a plain entry label when nothing is bought.
            if (buyIn && exIf) {
                exTag(canvas, new String[]{"Buy " + exUsd(exAmt) + dq[1]}, new int[]{0xFFD5D8E0}, new int[]{0},
                        new float[]{tgTxt}, tgEdge, tagY[1], 0x99C3C7D6, tgPad, d);
            } else if (buyIn) {
                String you = "You" + dq[1];
                if (hasPnl) {
                    exTag(canvas, new String[]{you, exSUsd(exPnl) + "  " + exSPct(exPnlPct)}, new int[]{0xFF868A93, pnlCol},
                            new int[]{0, Ui.alpha(pnlCol, 0.14f)}, new float[]{tgTxt, tgTxt + d}, tgEdge, tagY[1],
                            Ui.alpha(pnlCol, 0.75f), tgPad, d);
                } else {
                    exTag(canvas, new String[]{you}, new int[]{0xFF868A93}, new int[]{0}, new float[]{tgTxt}, tgEdge, tagY[1],
                            Ui.alpha(green, 0.75f), tgPad, d);
                }
            } else {
                exTag(canvas, new String[]{"Entry" + dq[1]}, new int[]{0xFF868A93}, new int[]{0}, new float[]{tgTxt}, tgEdge,
                        tagY[1], 0x73C3C7D6, tgPad, d);
            }
            if (shown[2]) exTagR[1].set(exTag(canvas, new String[]{"SL" + dq[2], tgL2}, new int[]{red, red}, new int[]{0, 0},
                    new float[]{tgTxt, tgTxt}, tgEdge, tagY[2], Ui.alpha(red, on ? 0.95f : 0.7f), tgPad, d));
            // Price labels on the right axis, skipped where they would cover the last-price tag.
            if (rightAxis) {
                double[] axL = {exTp, exEntry, exSl};
                int[] rim = {Ui.alpha(green, on ? 0.95f : 0.8f), 0x80C3C7D6, Ui.alpha(red, on ? 0.95f : 0.8f)};
                int[] ink = {green, 0xFFE6E8F0, red};
                Paint ap = new Paint(Paint.ANTI_ALIAS_FLAG);
                float tagH = d * 18f;
                for (int i = 0; i < 3; i++) {
                    double level = axL[i];
                    if (level > 0) {
                        float ly = exYOf(level, pt, pb, a, b);
                        float edge = d * 8f;
                        // Labels within 8 dp of the plot's top or bottom are skipped, as is any
                        // label overlapping lastTagR in height.
                        if (ly > pt + edge && ly < bottom - edge) {
                            float halfH = tagH / 2f;
                            if (!lastTagR.isEmpty() && ly + halfH > lastTagR.top && ly - halfH < lastTagR.bottom) continue;
                            String txt = fmt.f(axL[i] * usdK);
                            float tw = 10f * d + tagTxt.measureText(txt);
                            // Labels start 2 dp right of the plot width w, in the axis area beyond
                            // it.
                            float left = d * 2f + w;
                            RectF r = new RectF(left, ly - halfH, tw + left, halfH + ly);
                            ap.setStyle(Paint.Style.FILL); ap.setColor(0xF206050B);
                            float rad = d * 4f;
                            canvas.drawRoundRect(r, rad, rad, ap);
                            ap.setStyle(Paint.Style.STROKE); ap.setStrokeWidth(d); ap.setColor(rim[i]);
                            canvas.drawRoundRect(r, rad, rad, ap);
                            // tagTxt is a field shared with other drawing, so its colour is
                            // restored after each label.
                            int old = tagTxt.getColor();
                            tagTxt.setColor(ink[i]);
                            canvas.drawText(txt, d * 5f + r.left, tagTxt.getTextSize() / 3f + ly, tagTxt);
                            tagTxt.setColor(old);
                        }
                    }
                }
            }
            // TP/SL toggle chip at the bottom left; shorter text when the long one is too wide.
            boolean chipOn = exState == 2 || exState == 3;
            String chip;
            if (exState == 4) chip = "\u25cb  TP / SL  \u00b7  Turns on when you buy";
            else if (exState == 1) chip = "\u25cb  TP / SL OFF  \u00b7  Tap to turn on";
            else if (exState == 3) chip = "\u25cf  TP / SL ON  \u00b7  Starts when you buy";
            else chip = "\u25cf  TP / SL ON  \u00b7  Tap to turn off";
            Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG);
            cp.setTypeface(Typeface.DEFAULT_BOLD);
            float chipTxt = 11.5f * d;
            cp.setTextSize(chipTxt);
            // The short text is used when the long one would exceed 52% of the whole view width,
            // getWidth(), not the plot width w.
            if (cp.measureText(chip) > getWidth() * 0.52f) {
                if (exState == 4) chip = "\u25cb  On when you buy";
                else if (exState == 1) chip = "\u25cb  OFF \u00b7 Tap to turn on";
                else if (exState == 3) chip = "\u25cf  ON \u00b7 When you buy";
                else chip = "\u25cf  ON \u00b7 Tap to turn off";
            }
            float chipW = 24f * d + cp.measureText(chip), chipH = 28f * d;
            // The chip is 28 dp tall, 8 dp in from the left, with its bottom 8 dp above the plot
            // bottom.
            float chipL = d * 8f, chipT = bottom - 36f * d;
            RectF cr = new RectF(chipL, chipT, chipW + chipL, chipT + chipH);
            exChipR.set(cr);
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(chipOn ? Ui.alpha(green, 0.16f) : 0xDB06050B);
            if (chipOn) bg.setShadowLayer(d * 12f, 0, 0, Ui.alpha(green, 0.35f));
            float cRad = chipH / 2f;
            canvas.drawRoundRect(cr, cRad, cRad, bg);
            // The shadow is cleared so the border stroke drawn next does not glow.
            bg.clearShadowLayer();
            bg.setStyle(Paint.Style.STROKE); bg.setStrokeWidth(d);
            bg.setColor(chipOn ? green : 0x4DC3C7D6);
            canvas.drawRoundRect(cr, cRad, cRad, bg);
            cp.setColor(chipOn ? green : 0xFFD5D8E0);
            // Offsetting the baseline by 0.36 of the text size roughly centres the text in the
            // chip.
            canvas.drawText(chip, d * 12f + cr.left, chipTxt * 0.36f + cr.centerY(), cp);
            // Redraws until the 650 ms ease-out ends; once eased reaches 1 no further frames are
            // requested here.
            if (eased < 1f) postInvalidateOnAnimation();
        }

        /**
         * Places each mark on the last bar whose time is not after mark.at. With t = {100, 160,
         * 220} and at 170, index 2 is the first later bar, so the mark sits on bar 1. Marks after
         * every bar land on the last bar and earlier ones on bar 0.
         */
        private void paintMarks(Canvas canvas, float w, float pt, float pb, double a, double b) {
            if (marks.isEmpty()) return;
            // The bar interval t[1] - t[0] is used below, so at least two bars are needed.
            if (t.length != v.length || t.length < 2) return;
            float d = getResources().getDisplayMetrics().density;
            long now = SystemClock.uptimeMillis();
            boolean animating = false;
            for (Mark mark : marks) {
                long first = t[0];
                // Skip marks older than one bar before the first bar.
                if (mark.at < first - (t[1] - first)) continue;
                int idx = t.length - 1;
                for (int j = 0; j < t.length; j++) if (t[j] > mark.at) { idx = Math.max(0, j - 1); break; }
                float x = xAt(idx, w);
                // Value a maps to the plot bottom pt + pb and a + b to its top pt, after passing
                // through tv.
                float y = (float) ((1.0 - (tv(v[idx]) - a) / b) * pb + pt);
                // Only when tvTouch is set are marks more than 12 dp outside the width skipped;
                // otherwise off-screen marks are still drawn.
                if (tvTouch && (x < -12f * d || x > 12f * d + w)) continue;
                boolean buy = mark.buy;
                float my = (buy ? 16 : -16) * d + y;
                // born is set on first paint, so the animation starts when a mark is first drawn,
                // not when it is added.
                if (mark.born == 0L) mark.born = now;
                long age = now - mark.born;
                // 700 ms covers both the 360 ms pop and the pill fade, which ends at 640 ms.
                if (age < 700L) animating = true;
                // Pop-in: grow past full size, then settle.
                float pop;
                // At age 288 the scale is 1.18 - 72 / 144 * 0.18 = 1.09.
                if (age >= 360L) pop = 1f;
                else if (age < 216L) pop = age / 216f * 1.18f;
                else pop = 1.18f - (age - 216L) / 144f * 0.18f;
                int col = buy ? Ui.GREEN : Ui.RED;
                // Translating then scaling makes the pop grow the dot and letter around the marker
                // centre; restore comes before the pill so the pill is not scaled.
                canvas.save();
                canvas.translate(x, my);
                canvas.scale(pop, pop);
                mk.setStyle(Paint.Style.FILL);
                mk.setColor(col);
                mk.setShadowLayer(d * 8f, 0, 0, Ui.alpha(col, 0.6f));
                float dotR = d * 9f;
                canvas.drawCircle(0f, 0f, dotR, mk);
                mk.clearShadowLayer();
                mkTxt.setColor(col == Ui.RED ? 0xFF1A0503 : 0xFF04140E);
                mkTxt.setTextSize(10f * d);
                mkTxt.setFakeBoldText(true);
                mkTxt.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mark.buy ? "B" : "S", 0f, d * 3.6f, mkTxt);
                canvas.restore();
                // Sells get a fading pill with the realised result above the dot.
                if (!mark.buy) {
                    // The fade starts 120 ms after birth and eases in over 520 ms with a cubic
                    // curve.
                    float fade = 1f - (float) Math.pow(1f - Math.max(0f, Math.min(1f, (age - 120L) / 520f)), 3.0);
                    // Results under half a cent show no sign and use grey.
                    boolean flat = Math.abs(mark.pnl) < 0.005;
                    String sign = flat ? "" : (mark.pnl > 0 ? "+" : "\u2212");
                    String txt = sign + Ui.money(Math.abs(mark.pnl));
                    mkTxt.setTextSize(11f * d);
                    mkTxt.setTextAlign(Paint.Align.CENTER);
                    float padW = 14f * d;
                    float pw = mkTxt.measureText(txt) + padW;
                    float ph = 18f * d;
                    float edge = d * 2f;
                    float halfW = pw / 2f;
                    // Keeps the pill 2 dp inside the view; a pill wider than w ends up at 2 dp
                    // because max is applied last.
                    float px = Math.max(edge, Math.min(w - pw - edge, x - halfW));
                    // The pill's bottom rests 14 dp above the marker centre and slides up from 8
                    // dp lower as it fades in.
                    float py = (1f - fade) * 8f * d + (my - padW - ph);
                    int pc = flat ? 0xFFB8B8B8 : (mark.pnl > 0 ? Ui.GREEN : Ui.RED);
                    RectF pr = new RectF(px, py, px + pw, py + ph);
                    mk.setAlpha(255);
                    mk.setColor(Ui.alpha(0xFF090909, 0.92f * fade));
                    canvas.drawRoundRect(pr, dotR, dotR, mk);
                    mk.setStyle(Paint.Style.STROKE);
                    mk.setStrokeWidth(d);
                    mk.setColor(Ui.alpha(pc, fade * 0.6f));
                    canvas.drawRoundRect(pr, dotR, dotR, mk);
                    mk.setStyle(Paint.Style.FILL);
                    mkTxt.setColor(Ui.alpha(pc, fade));
                    canvas.drawText(txt, px + halfW, 3.8f * d + (ph / 2f + py), mkTxt);
                }
            }
            // Keeps frames coming while any mark is under 700 ms old.
            if (animating) postInvalidateOnAnimation();
        }
    }
}
