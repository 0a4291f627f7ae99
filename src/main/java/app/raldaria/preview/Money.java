/*
 * Builds the money card inside a host layout. paint() gathers labelled dollar slices from either
 * the live wallet or the practice book, then lays out a Ring donut beside a legend of colored dots
 * and percentages. Ring draws the slices clockwise from the top in proportion to their values and
 * writes the total in the middle. Each slice takes its color from COLS by position, and the same
 * value feeds both its arc and its legend percentage, which keeps the two in step.
 */
package app.raldaria.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// The money card: a donut showing where the wallet's dollars sit, cash vs the
// biggest coin positions.
final class Money {
    /**
     * Colors are chosen by slice index, and any slice past the seventh reuses the last color.
     * Practice mode yields at most seven slices (cash, five positions, other), and live mode at
     * most three.
     */
    static final int[] COLS = {0xFF2EE6A8, 0xFF7E41DD, 0xFFBDBDBD, 0xFF581FB0, 0xFF1F9E74,
            0xFFF2554A, 0xFF929292};

    private Money() {}

    /**
     * Orders positions by worth, largest first, by swapping the arguments to Double.compare.
     */
    public static int compareByWorth(Book.Pos pos, Book.Pos other) {
        return Double.compare(other.worth(), pos.worth());
    }

    public static void paint(MainActivity a, LinearLayout host) {
        // Clears the host first so repeated calls replace the card. Any early return below
        // therefore leaves the host empty.
        host.removeAllViews();
        java.util.List<Object[]> slices = new java.util.ArrayList<>();
        boolean live = a.live();
        double total;
        if (live) {
            // live wallet: wait until the total is known; slices for dollars, SOL held
            // for fees, and all coins as one slice
            if (Double.isNaN(a.walletUsd)) return;
            if (!Double.isNaN(a.walletCash)) slices.add(new Object[]{"Dollars", a.walletCash});
            if (!Double.isNaN(a.walletSol) && !Double.isNaN(a.walletSolUsd))
                slices.add(new Object[]{"SOL for fees", a.walletSol * a.walletSolUsd});
            final double coins = a.walletCoinsUsd();
            // Coin holdings under one cent get no slice.
            if (coins >= 0.01) slices.add(new Object[]{"Coins", coins});
            total = a.walletUsd;
        } else {
            // practice book: cash, the five biggest positions, the rest as one slice
            slices.add(new Object[]{"Cash", a.book.cash});
            java.util.ArrayList<Book.Pos> big = new java.util.ArrayList<>(a.book.pos.values());
            // A descending sort puts the biggest positions first. The sort is stable, so ties keep
            // map iteration order.
            big.sort(Money::compareByWorth);
            double rest = 0;
            for (int i = 0; i < big.size(); i++) {
                if (i < 5) slices.add(new Object[]{big.get(i).symbol, big.get(i).worth()});
                else rest += big.get(i).worth();
            }
            // A leftover under half a cent is dropped. For example, positions worth 50, 30, 10, 5,
            // 3, 1 and 0.004 give rest = 1.004, which becomes its own slice.
            if (rest > 0.005) slices.add(new Object[]{"Other coins", rest});
            total = a.book.worth();
        }
        // Written as a negation so that a NaN total also returns early, not only zero or negative
        // totals.
        if (!(total > 0)) return;
        LinearLayout card = a.column();
        card.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(14));
        card.setBackground(Ui.box(a, 0xFF0C0C0C, Ui.LINE, 12));
        card.addView(Ui.text(a, "Where your money is" + (live ? "" : " · practice"), 15, 0xFFB8B8B8, true));
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, a.dp(10), 0, 0);
        Ring ring = new Ring(a);
        // A figure containing .00 is shown without it, so whole-dollar totals lose their cents.
        ring.center = Ui.money(total).replace(".00", "");
        ring.practice = !live;
        row.addView(ring, new LinearLayout.LayoutParams(a.dp(120), a.dp(120)));
        LinearLayout legend = a.column();
        legend.setPadding(a.dp(16), 0, 0, 0);
        for (int i = 0; i < slices.size(); i++) {
            final double v = (double) slices.get(i)[1];
            final int color = COLS[Math.min(i, COLS.length - 1)];
            ring.parts.add(new double[]{v, color});
            LinearLayout lr = new LinearLayout(a);
            lr.setGravity(Gravity.CENTER_VERTICAL);
            lr.setPadding(0, a.dp(3), 0, a.dp(3));
            View dot = new View(a);
            dot.setBackground(Ui.box(a, color, color, 999));
            lr.addView(dot, new LinearLayout.LayoutParams(a.dp(8), a.dp(8)));
            lr.addView(Ui.text(a, "  " + slices.get(i)[0], 13, Ui.TEXT, false),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // Each slice is rounded on its own, so the legend can sum to 99 or 101; three equal
            // slices each show 33%.
            lr.addView(Ui.medium(a, Math.round(v / total * 100) + "%", 13, 0xFFB8B8B8));
            legend.addView(lr);
        }
        row.addView(legend, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row);
        host.addView(card);
    }

    // donut of the slices with the total in the middle
    public static final class Ring extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final List<double[]> parts = new ArrayList<>(); // {value, argb}
        final RectF r = new RectF();
        String center = "";
        boolean practice; // tint the center figure with the practice palette

        public Ring(Context c) { super(c); }

        @Override public void onDraw(Canvas canvasg) {
            // Uses the shorter side so the donut stays round in a non-square view. The stroke is
            // 14% of that side, so 120 px gives a 16.8 px ring.
            float size = Math.min(getWidth(), getHeight());
            float stroke = size * 0.14f;
            // inset by half the stroke so the ring stays inside the view
            r.set((getWidth() - size) / 2f + stroke / 2, (getHeight() - size) / 2f + stroke / 2,
                    (getWidth() + size) / 2f - stroke / 2, (getHeight() + size) / 2f - stroke / 2);
            p.setStyle(Paint.Style.STROKE);
            // Clears the shadow left by the previous frame's center text, so the arcs draw without
            // glow.
            p.clearShadowLayer();
            p.setStrokeWidth(stroke);
            double total = 0;
            // Negative values count as zero, both in this sum and in the sweeps.
            for (double[] pt : parts) total += Math.max(0, pt[0]);
            // With no positive value, draws a full dark-gray placeholder ring and skips the center
            // text.
            if (total <= 0) {
                p.setColor(0xFF202020);
                canvasg.drawArc(r, 0, 360, false, p);
                return;
            }
            float from = -90;
            for (double[] pt : parts) {
                // Worked example: values 60, 30 and 10 give sweeps of 216, 108 and 36 degrees,
                // starting at -90, which is the top.
                float sweep = (float) (Math.max(0, pt[0]) * 360 / total);
                if (sweep <= 0) continue;
                p.setColor((int) pt[1]);
                // gaps only between several slices — one slice stays a full ring
                canvasg.drawArc(r, from, Math.max(0.5f, sweep - (parts.size() > 1 ? 1.5f : 0)),
                        false, p);
                // Advances by the full sweep rather than the drawn length, so the 1.5-degree trims
                // show as gaps and later slices don't drift.
                from += sweep;
            }
            // center figure with a soft glow in its own color
            p.setStyle(Paint.Style.FILL);
            p.setColor(practice ? 0xFFDC143C : Ui.GREEN);
            p.setShadowLayer(size * 0.05f, 0, 0, Ui.alpha(practice
                    ? 0xFFDC143C : Ui.GREEN, 0.40f));
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(size * 0.11f);
            p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Puts the baseline a third of the text size below the middle, which roughly centers
            // the glyphs vertically.
            float by = getHeight() / 2f + p.getTextSize() / 3;
            if (practice) {
                // vertical gradient across the text height
                Paint.FontMetrics fm = p.getFontMetrics();
                // The gradient runs from ascent to descent around the baseline, so it spans the
                // glyph height.
                p.setShader(new LinearGradient(0, by + fm.ascent, 0,
                        by + fm.descent, GradText.CRIMSON_FADE, GradText.STOPS, Shader.TileMode.CLAMP));
            }
            canvasg.drawText(center, getWidth() / 2f, by, p);
            // Clears the shader, since the next frame's arcs use the same Paint and would
            // otherwise be painted through the gradient.
            p.setShader(null);
        }
    }
}
