/*
 * Holds a custom Android chart view that overlays exit levels on its right price axis and lets the
 * user drag them. It also hit-tests freehand drawings, shows a held cross line, keeps the visible
 * window on the data, and pins that window to the newest bar. The plot geometry in gTop, gH and gW
 * and the exit line positions in exY and exTagR are shared state that the touch code reads to map
 * fingers to prices and pick drag targets. Static helpers format axis labels and money, round axis
 * steps, build colours and hash strings. Other code reaches private state through static
 * forwarders and accessors.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import java.util.Locale;

final class Look {

    /** The drawn price chart: zoom window, cross line, drawing tools and exit (take profit / stop loss) tags. */
    public static final class AxisChart extends View {
        boolean crossOn;
        boolean exChipDown;
        Runnable exChipTap;
        /**
         * Called without a null check on every drag step and again on release, so it must be set
         * before any exit line can be grabbed.
         */
        ExitDrag exitDrag;
        boolean finger;
        private long flingT;
        private float flingV;
        float gH;
        float gTop;
        float gW;
        private boolean held;
        private float lX;
        private float lY;
        private int mode;
        Runnable needOlder;
        long olderAt;
        boolean olderBusy;
        boolean olderDone;
        boolean pinching;
        Views.Scrub scrub;
        private float slideDone;
        boolean slideOn;
        private float slideTotal;
        boolean tvTouch;
        /**
         * Both arrays start empty, so every length >= 2 check fails until data is assigned.
         */
        double[] v = new double[0];
        long[] t = new long[0];
        /**
         * -1 means no bar is picked; keepCross writes it whenever the cross line is not held.
         */
        int touch = -1;
        boolean rightAxis = true;
        float zs = 0.0F;
        /**
         * While ze is below zero, keepOnData and followNew do nothing.
         */
        float ze = -1.0F;
        float crossY = -1.0F;
        float spark = -1.0F;
        Drawings draw = new Drawings();
        /**
         * NaN means the level is unset; exitAxisYs returns null while both exTp and exSl are NaN.
         */
        double exTp = Double.NaN;
        double exSl = Double.NaN;
        long exAt = 0L;
        double exEntry = Double.NaN;
        double usdK = Double.NaN;
        final RectF exChipR = new RectF();
        /**
         * -1 means no drag; 0 drags the take profit and 1 the stop loss, which also index exY and
         * exTagR.
         */
        int exDragQ = -1;
        /**
         * Screen Y of the take profit and stop loss lines; NaN entries are skipped when exitTouch
         * measures finger distance.
         */
        final float[] exY = {Float.NaN, Float.NaN};
        final RectF[] exTagR = {new RectF(), new RectF()};
        float drawn = 1.0F;
        float crossX = -1.0F;
        /**
         * Reused by noteW, which resets its text size on every call.
         */
        private final Paint edT = new Paint(Paint.ANTI_ALIAS_FLAG);

        /** Draws a row of labelled cells ending at {@code right}, centred on {@code centerY}; returns its box. */
        private RectF exTag(Canvas canvas, String[] texts, int[] textColors, int[] fillColors, float[] textSizes,
                float right, float centerY, int borderColor, float height, float unit) {
            // Every cell is padded by 16 units beyond its rounded-up text width. With unit 2 and
            // texts 30 and 41.2 px wide, the widths are 62 and 74, for a total of 136. The texts,
            // colour and size arrays must each be at least as long as texts.
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            float[] widths = new float[texts.length];
            float total = 0.0F;
            for (int k = 0; k < texts.length; k++) {
                textPaint.setTextSize(textSizes[k]);
                widths[k] = 16.0F * unit + (float) Math.ceil(textPaint.measureText(texts[k]));
                total += widths[k];
            }
            // The left edge never goes left of 2 units, so a wide tag is pushed right past right
            // rather than cut off at the view edge.
            float left = Math.max(unit * 2.0F, right - total);
            float half = height / 2.0F;
            float top = centerY - half;
            float bottom = top + height;
            RectF box = new RectF(left, top, total + left, bottom);
            float radius = 5.0F * unit;
            Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Fixed background colour drawn under every cell before any per-cell fill.
            boxPaint.setColor(-435813109);
            canvas.drawRoundRect(box, radius, radius, boxPaint);
            float cellX = left;
            for (int k = 0; k < texts.length; k++) {
                // A fill colour of 0 leaves that cell on the shared background.
                if (fillColors[k] != 0) {
                    // cell fills stay inside the rounded outline
                    int save = canvas.save();
                    Path path = new Path();
                    path.addRoundRect(box, radius, radius, Path.Direction.CW);
                    canvas.clipPath(path);
                    boxPaint.setColor(fillColors[k]);
                    canvas.drawRect(cellX, top, cellX + widths[k], bottom, boxPaint);
                    canvas.restoreToCount(save);
                }
                cellX += widths[k];
            }
            // The same paint is switched to stroke mode here, so every fill has to be drawn before
            // this point.
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(unit);
            boxPaint.setColor(borderColor);
            RectF outline = new RectF(box);
            // Insetting by half the stroke width keeps the whole border line inside the box.
            float inset = unit / 2.0F;
            outline.inset(inset, inset);
            canvas.drawRoundRect(outline, radius, radius, boxPaint);
            float dividerX = left;
            // Dividers go only between cells, so a single-cell tag has none.
            for (int k = 0; k < texts.length - 1; k++) {
                dividerX += widths[k];
                canvas.drawLine(dividerX, top, dividerX, bottom, boxPaint);
            }
            float textX = left;
            for (int k = 0; k < texts.length; k++) {
                textPaint.setTextSize(textSizes[k]);
                textPaint.setColor(textColors[k]);
                float textW = textPaint.measureText(texts[k]);
                // The text is centred horizontally in its cell. The baseline sits 0.36 of the text
                // size below the middle, which roughly centres the glyphs vertically.
                canvas.drawText(texts[k], (widths[k] - textW) / 2.0F + textX, textSizes[k] * 0.36F + (top + half),
                        textPaint);
                textX += widths[k];
            }
            return box;
        }

        private static String exUsd(double amt) {
            // The sign is dropped, so callers add it themselves. Values of 100 and above get
            // grouped whole dollars, for example 1234.5 becomes $1,235, while smaller ones keep
            // cents, for example 42.5 becomes $42.50.
            double a = Math.abs(amt);
            return "$" + (a >= 100 ? String.format(Locale.US, "%,.0f", a)
                    : String.format(Locale.US, "%,.2f", a));
        }

        private float exYOf(double price, float top, float height, double lo, double span) {
            // The price is scaled by usdK and passed through tv, then placed relative to lo and
            // span. The result is inverted so that higher values sit nearer top.
            return (float) ((1.0 - (tv(price * usdK) - lo) / span) * height + top);
        }

        /** Y of take profit, entry and stop loss on the price axis, NaN where off the plot; null when not shown. */
        private float[] exitAxisYs(float top, float height, double lo, double span) {
            // Fails when usdK is NaN or not positive, because NaN > 0 is false; also when the axis
            // is on the left, the entry is unset, or both exits are NaN.
            if (rightAxis && usdK > 0.0 && exEntry > 0.0 && (!Double.isNaN(exTp) || !Double.isNaN(exSl))) {
                // The array order is take profit, entry, stop loss; the returned array uses the
                // same order.
                double[] prices = {exTp, exEntry, exSl};
                float[] ys = {Float.NaN, Float.NaN, Float.NaN};
                float margin = Ui.dp(getContext(), 8.0F);
                for (int k = 0; k < 3; k++) {
                    double price = prices[k];
                    if (price > 0.0) {
                        float y = exYOf(price, top, height, lo, span);
                        // A level within 8 dp of the plot's top or bottom edge, or off the plot,
                        // stays NaN so its line and tag are not drawn.
                        if (y > top + margin && y < top + height - margin) {
                            ys[k] = y;
                        }
                    }
                }
                return ys;
            }
            return null;
        }

        /** Handles taps on the exit chip and drags of the take profit (0) and stop loss (1) lines. */
        private boolean exitTouch(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                exDragQ = -1;
                exChipDown = false;
                // An unlocked active drawing tool takes the gesture, so exits cannot be grabbed
                // while drawing.
                if (draw.tool != null && !draw.locked) {
                    return false;
                }
                float pad = Ui.dp(getContext(), 6.0F);
                // The chip is hit-tested with 6 dp of extra reach; an empty rectangle means no
                // chip is shown.
                if (this.exChipTap != null && !exChipR.isEmpty() && event.getX() >= exChipR.left - pad
                        && event.getX() <= exChipR.right + pad && event.getY() >= exChipR.top - pad
                        && event.getY() <= exChipR.bottom + pad) {
                    exChipDown = true;
                    // Stops a scrolling parent from stealing the rest of the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                float x = event.getX();
                float y = event.getY();
                float best = Ui.dp(getContext(), 22.0F);
                for (int k = 0; k < 2; k++) {
                    // A touch inside a tag wins outright. Setting best to 0 skips the distance
                    // search, and when both tags contain the point the stop loss wins because it
                    // is checked last.
                    if (!exTagR[k].isEmpty() && exTagR[k].contains(x, y)) {
                        exDragQ = k;
                        best = 0.0F;
                    }
                }
                // Otherwise the nearer visible line within 22 dp is picked; a tie keeps the take
                // profit because the test is strictly less than.
                for (int k = 0; k < 2 && best > 0.0F; k++) {
                    if (!Float.isNaN(exY[k])) {
                        float dist = Math.abs(exY[k] - y);
                        if (dist < best) {
                            exDragQ = k;
                            best = dist;
                        }
                    }
                }
                if (exDragQ < 0) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                AppFeel.tick(this);
                invalidate();
                return true;
            }
            if (exChipDown) {
                if (action == MotionEvent.ACTION_UP) {
                    exChipDown = false;
                    // Release uses a looser 14 dp margin than the press, so a little finger drift
                    // still counts as a tap.
                    float pad = Ui.dp(getContext(), 14.0F);
                    if (event.getX() >= exChipR.left - pad && event.getX() <= exChipR.right + pad
                            && event.getY() >= exChipR.top - pad && event.getY() <= exChipR.bottom + pad) {
                        AppFeel.tick(this);
                        // The runnable is read into a local before the null check, so a field
                        // cleared in between cannot cause a null call.
                        Runnable exChipTap = this.exChipTap;
                        if (exChipTap != null) {
                            exChipTap.run();
                        }
                    }
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    exChipDown = false;
                }
                return true;
            }
            if (exDragQ < 0) {
                return false;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                if (v.length >= 2) {
                    if (!(gH <= 0.0F) && usdK > 0.0 && exEntry > 0.0) {
                        // The finger Y is clamped into the plot before conversion. Dividing by
                        // usdK undoes the scaling applied in exYOf.
                        double price = valueForY(Math.max(gTop, Math.min(gH + gTop, event.getY()))) / usdK;
                        if (!Double.isNaN(price) && !Double.isInfinite(price)) {
                            // take profit stays above entry, stop loss below it
                            if (exDragQ == 0) {
                                // With entry 100, dragging the take profit down to 95 leaves it at
                                // 101.
                                exTp = Math.max(price, exEntry * 1.01);
                            } else {
                                // With entry 100, dragging the stop loss to 120 gives 99, and
                                // dragging it to 0.5 gives 1.
                                exSl = Math.max(0.01 * exEntry, Math.min(price, exEntry * 0.99));
                            }
                            exAt = 0L;
                            // false marks an intermediate step; the same callback gets true once
                            // the finger lifts or the gesture is cancelled.
                            exitDrag.moved(exTp, exSl, false);
                            invalidate();
                        }
                    }
                }
                return true;
            }
            // Other actions, such as extra pointers going down, are swallowed while a drag is
            // active.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return true;
            }
            exDragQ = -1;
            exitDrag.moved(exTp, exSl, true);
            invalidate();
            return true;
        }

        /**
         * Static bridge whose last two parameters match a dialog click listener, so a method
         * reference can forward into the private handler.
         */
        public static void onEditNoteOk(AxisChart chart, Drawings.Shape shape, EditText text, DialogInterface dialog,
                int which) {
            chart.applyEditedNote(shape, text, dialog, which);
        }

        /** Rewrites a K/M/B dollar label with enough decimals to tell apart values {@code step} apart. */
        public static String fineLabel(String label, double value, double step) {
            char suffix;
            // An empty label gets a blank suffix and is returned unchanged.
            if (label.isEmpty()) {
                suffix = ' ';
            } else {
                suffix = label.charAt(label.length() - 1);
            }
            double scale;
            if (suffix == 'K') {
                scale = 1000.0;
            } else if (suffix == 'M') {
                scale = 1E06;
            } else if (suffix == 'B') {
                scale = 1E09;
            } else {
                scale = 0.0;
            }
            // Labels without a K, M or B suffix, or without a dollar sign, are returned as given.
            if (scale != 0.0) {
                if (label.contains("$")) {
                    // Decimals are chosen so that one step is visible in the scaled unit, clamped
                    // to between 1 and 4. For step 50 and suffix K, step/scale is 0.05 and -log10
                    // gives 1.30, which rounds up to 2, so 1234 becomes $1.23K. The 1e-09 stops
                    // float noise on an exact power of ten from adding a digit.
                    int decimals = (int) Math.max(1.0, Math.min(4.0, Math.ceil(-Math.log10(step / scale) - 1e-09)));
                    label = new StringBuilder().append(value < 0.0 ? "-$" : "$")
                            .append(String.format(Locale.US, Outlined.Strings.wrapInt(decimals, "%.", "f"),
                                    Double.valueOf(Math.abs(value) / scale)))
                            .append(suffix).toString();
                }
            }
            return label;
        }

        /** Keeps the view pinned to the newest bar after data grew from {@code oldCount} points. */
        private void followNew(int oldCount) {
            if (!finger) {
                // Acts only with no finger down, and only when the window end, counting any slide
                // still pending, had reached the old last index. With oldCount 100 and ze 99, the
                // test is 99 >= 98.99, so the window follows. A window scrolled back to ze 80
                // stays put.
                if (!(ze < 0.0F) && slideTotal - slideDone + ze >= oldCount - 1 - 0.01F) {
                    float added = v.length - oldCount;
                    // Growth of 1 to 3 points animates when sliding is enabled, the view is
                    // visible and system animations are on. Anything else jumps at once.
                    if (slideOn && added > 0.0F && added <= 3.0F && isShown() && ValueAnimator.areAnimatorsEnabled()) {
                        slideBy(added);
                        return;
                    }
                    if (added != 0.0F) {
                        // Shifting both ends by the same amount keeps the window width. With a
                        // negative count, when data shrank, the window moves back.
                        zs += added;
                        ze += added;
                    }
                }
            }
        }

        public static long flingTimeOf(AxisChart chart) {
            return chart.flingT;
        }

        public static float flingVelocityOf(AxisChart chart) {
            return chart.flingV;
        }

        /** 1 or 2 when (x, y) is on the shape's first or second handle, else 0. */
        private int handleAt(Drawings.Shape shape, float x, float y) {
            float[] points = handles(shape);
            float reach = dpf(20.0F);
            // The first handle is tested first, so it wins where the two overlap. The reach
            // matches grabRadiusOf.
            if (!Float.isNaN(points[0]) && Math.hypot(x - points[0], y - points[1]) < reach) {
                return 1;
            }
            // Single-handle shapes store NaN here and never report handle 2.
            if (!Float.isNaN(points[2]) && Math.hypot(x - points[2], y - points[3]) < reach) {
                return 2;
            }
            return 0;
        }

        private float[] handles(Drawings.Shape shape) {
            float x1 = xForTime(shape.t1);
            float x2 = xForTime(shape.t2);
            float y1 = yForValue(shape.p1);
            float y2 = yForValue(shape.p2);
            switch (shape.kind) {
                // Notes, horizontal and vertical lines have one handle. A horizontal line's handle
                // sits at mid-width at its price, and a vertical line's handle sits at mid-height
                // of the plot.
                case "note":
                    return new float[]{x1, y1, Float.NaN, Float.NaN};
                case "hline":
                    return new float[]{gW * 0.5F, y1, Float.NaN, Float.NaN};
                case "vline":
                    return new float[]{x1, gH * 0.5F + gTop, Float.NaN, Float.NaN};
                default:
                    return new float[]{x1, y1, x2, y2};
            }
        }

        /** FNV-1a hash of the string mapped to [0, 1). */
        public static double hash01(String s) {
            // The 32-bit mask after each multiply keeps the hash non-negative. The remainder
            // therefore lies in 0 to 99999, and the result is at most 0.99999.
            long hash = 2166136261L;
            for (int k = 0; k < s.length(); k++) {
                hash = (hash ^ s.charAt(k)) * 16777619L & 0xffffffffL;
            }
            return hash % 100000L / 100000.0;
        }

        private boolean hits(Drawings.Shape shape, float x, float y, float slop) {
            // Shapes cannot be hit until there are at least two time points to map their times to
            // X.
            if (shape != null && t.length >= 2) {
                float x1 = xForTime(shape.t1);
                float x2 = xForTime(shape.t2);
                float y1 = yForValue(shape.p1);
                float y2 = yForValue(shape.p2);
                switch (shape.kind) {
                    case "fib":
                        // The fib area reaches from the leftmost anchor to the plot's right edge,
                        // so a touch anywhere to its right still hits.
                        return x >= Math.min(x1, x2) - slop && x <= gW
                                && y >= Math.min(y1, y2) - slop
                                && y <= Math.max(y1, y2) + slop;
                    case "ray": {
                        float endX;
                        // A ray runs from its first point toward the side of its second point and
                        // ends at the plot edge on that side.
                        if (x2 < x1) {
                            endX = 0.0F;
                        } else {
                            endX = gW;
                        }
                        float dx = x2 - x1;
                        return segDist(x, y, x1, y1, endX,
                                !(Math.abs(dx) < 1.0F) ? (endX - x1) * (y2 - y1) / dx + y1 : y2) < slop;
                    }
                    case "note": {
                        float density = getResources().getDisplayMetrics().density;
                        // A note's box rises 18 dp above its anchor and is as wide as noteW, with
                        // slop on every side.
                        return x >= x1 - slop && x <= x1 + noteW(shape) + slop
                                && y >= y1 - density * 18.0F - slop && y <= y1 + slop;
                    }
                    case "zone":
                    case "measure":
                        return x >= Math.min(x1, x2) - slop && x <= Math.max(x1, x2) + slop
                                && y >= Math.min(y1, y2) - slop
                                && y <= Math.max(y1, y2) + slop;
                    case "hline":
                        // A horizontal line hits anywhere left of gW within slop of its price.
                        return x <= gW && Math.abs(y - y1) < slop;
                    case "trend":
                        return segDist(x, y, x1, y1, x2, y2) < slop;
                    case "vline":
                        return Math.abs(x - x1) < slop && y >= gTop && y <= gTop + gH;
                    // Unknown shape kinds can never be hit.
                    default:
                        return false;
                }
            }
            return false;
        }

        /** Opaque ARGB color from hue (degrees), saturation and lightness (0..1). */
        public static int hsl(float hue, float sat, float light) {
            // Standard HSL to RGB conversion. For hue 120, sat 1 and light 0.5, chroma is 1,
            // sector is 2 and second is 0, which gives pure green with full alpha. Hue 360 wraps
            // to sector 0.
            float chroma = (1.0F - Math.abs(light * 2.0F - 1.0F)) * sat;
            float sector = hue % 360.0F / 60.0F;
            float second = (1.0F - Math.abs(sector % 2.0F - 1.0F)) * chroma;
            float r;
            float g;
            float b;
            if (sector < 1.0F) {
                r = chroma;
                g = second;
                b = 0.0F;
            } else if (sector < 2.0F) {
                r = second;
                g = chroma;
                b = 0.0F;
            } else if (sector < 3.0F) {
                r = 0.0F;
                g = chroma;
                b = second;
            } else if (sector < 4.0F) {
                r = 0.0F;
                g = second;
                b = chroma;
            } else if (sector < 5.0F) {
                r = second;
                g = 0.0F;
                b = chroma;
            } else {
                r = chroma;
                g = 0.0F;
                b = second;
            }
            float match = light - chroma / 2.0F;
            // Each channel is shifted by match and rounded to 0 to 255; the alpha byte is forced
            // to full.
            int rg = Math.round((r + match) * 255.0F) << 16 | 0xff000000 | Math.round((g + match) * 255.0F) << 8;
            return Math.round((b + match) * 255.0F) | rg;
        }

        public static void setFlingTime(AxisChart chart, long flingT) {
            chart.flingT = flingT;
        }

        public static void setFlingVelocity(AxisChart chart, float flingV) {
            chart.flingV = flingV;
        }

        /**
         * Uses the same 20 dp reach as handleAt, so outside code grabs handles with the same
         * tolerance.
         */
        public static float grabRadiusOf(AxisChart chart) {
            return chart.dpf(20.0F);
        }

        /** Re-picks the touched bar under the held cross line, or clears it. */
        private void keepCross() {
            if (tvTouch && crossOn) {
                // Needs the cross line held with a recorded X and at least two values; otherwise
                // the picked bar is cleared.
                if (crossX >= 0.0F && v.length >= 2) {
                    int index = touch = idxAtX(crossX, plotW());
                    Views.Scrub scrub = this.scrub;
                    if (scrub != null) {
                        // The scrub listener hears the newly picked index every time the cross
                        // line is re-placed.
                        scrub.at(index);
                    }
                    return;
                }
            }
            touch = -1;
        }

        /** Clamps the zoom window to the data and asks for older bars near the left edge. */
        private void keepOnData() {
            if (!(ze < 0.0F)) {
                if (v.length >= 2) {
                    // The window width is preserved by both clamps, which only move it sideways.
                    float width = ze - zs;
                    float maxEnd = v.length - 3.0F + width;
                    // This limits zs to at most length minus 3. With 100 points, zs 98 and ze 128,
                    // the width is 30 and maxEnd is 127, so the window becomes 97 to 127.
                    if (ze > maxEnd) {
                        ze = maxEnd;
                        zs = maxEnd - width;
                    }
                    // ze may not fall below 1; zs can then go negative, keeping the width.
                    if (ze < 1.0F) {
                        ze = 1.0F;
                        zs = 1.0F - width;
                    }
                    long now = SystemClock.uptimeMillis();
                    Runnable needOlder = this.needOlder;
                    // Older data is requested only when the window starts within 15 points of the
                    // oldest bar, no request is running, more may exist, and 1.5 s of uptime have
                    // passed since the last request.
                    if (needOlder != null && !olderBusy && !olderDone && zs < 15.0F && now - olderAt > 1500L) {
                        // The timestamp is stored before run, so any call reached from inside the
                        // runnable is throttled as well.
                        olderAt = now;
                        needOlder.run();
                    }
                }
            }
        }

        public static void panBy(AxisChart chart, float px) {
            chart.panPx(px);
        }

        private void applyEditedNote(Drawings.Shape shape, EditText text, DialogInterface dialog, int which) {
            // The shape is already in the list, so setting the text before saving is enough to
            // persist the edit.
            shape.text = Outlined.Strings.textOf(text);
            draw.save(getContext());
            invalidate();
        }

        private void glideStep(boolean twoPhase, double[] shown, int index, double from, double[] target,
                ValueAnimator animator) {
            // The animator must produce Float values, or this cast fails.
            float fraction = (Float) animator.getAnimatedValue();
            if (twoPhase) {
                // first half moves the point, second half the last value
                float first = Math.min(1.0F, fraction / 0.5F);
                // At fraction 0.25 the point is halfway and the last value tracks it exactly. At
                // 0.75 the point has arrived and the last value is halfway from it to its own
                // target.
                float second = Math.max(0.0F, (fraction - 0.5F) / 0.5F);
                double moved = shown[index] = (target[index] - from) * first + from;
                shown[shown.length - 1] = (target[shown.length - 1] - target[index]) * second + moved;
            } else {
                shown[index] = (target[index] - from) * fraction + from;
            }
            invalidate();
        }

        private void startHoldCross() {
            // Starts only from mode 0 and never during a pinch. Switching to mode 4 keeps later
            // moves from being read as a pan.
            if (mode == 0 && !pinching) {
                held = true;
                mode = 4;
                crossOn = true;
                crossY = lY;
                getParent().requestDisallowInterceptTouchEvent(true);
                AppFeel.tick(this);
                // Uses the last recorded touch position, so lX and lY must be current when the
                // hold fires.
                crossAt(lX, lY);
            }
        }

        private void addNoteWithText(Drawings.Shape shape, EditText text, DialogInterface dialog, int which) {
            // The text is set before the shape is appended and saved, so the stored list never
            // holds a note without its text.
            shape.text = Outlined.Strings.textOf(text);
            draw.shapes.add(shape);
            draw.save(getContext());
            invalidate();
        }

        private void setDrawn(float drawn) {
            this.drawn = drawn;
        }

        private void sparkStep(ValueAnimator animator) {
            spark = (Float) animator.getAnimatedValue();
            invalidate();
        }

        private static float midX(MotionEvent event) {
            // With one pointer its own X is used; beyond two pointers, only the first two are
            // averaged.
            if (event.getPointerCount() < 2) {
                return event.getX();
            }
            float x = event.getX(0);
            return (event.getX(1) + x) / 2.0F;
        }

        /** Rounds a step to 1, 2.5, 5 or 10 times a power of ten. */
        public static double niceStep(double step) {
            // Zero or negative steps fall back to 1.
            if (step <= 0.0) {
                return 1.0;
            }
            double pow = Math.pow(10.0, Math.floor(Math.log10(step)));
            double ratio = step / pow;
            double nice;
            // The ratio lies in [1, 10). For 0.03, pow is 0.01 and the ratio is 3, giving 0.025.
            // For 720, pow is 100 and the ratio is 7.2, giving 500.
            if (ratio < 1.5) {
                nice = 1.0;
            } else if (ratio < 3.5) {
                nice = 2.5;
            } else if (ratio < 7.5) {
                nice = 5.0;
            } else {
                nice = 10.0;
            }
            return nice * pow;
        }

        private float noteW(Drawings.Shape shape) {
            float density = getResources().getDisplayMetrics().density;
            edT.setTextSize(11.0F * density);
            String text = shape.text;
            // Null or empty text is measured as the placeholder Note, so an empty note still has a
            // tappable width.
            String label = text != null && !text.isEmpty() ? shape.text : "Note";
            // Width is the text at 11 dp plus 12 dp padding, capped at 60% of the plot width; hits
            // uses this same value for the note's box.
            return Math.min(gW * 0.6F, density * 12.0F + edT.measureText(label));
        }
    }
}
