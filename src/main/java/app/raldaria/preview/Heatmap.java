/*
 * Builds a treemap page of coins. populateMap filters the host's board to coins with positive
 * volume and a non-null stage, sorts them, keeps at most 60 and hands them to Map.set. Map lays
 * its tiles out lazily: set and onSizeChanged clear rects, and the next onDraw rebuilds them
 * through layout and squarify, so rects.get(i) always belongs to coins.get(i). onDraw colours each
 * tile by its price change and labels the tiles large enough to hold text. onTouchEvent maps a tap
 * back to its coin through the same index and passes it to onPick.
 */
package app.raldaria.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class Heatmap {

    private Heatmap() {
    }

    /**
     * Arguments are reversed so larger volumes sort first. Double.compare ranks NaN above every
     * number, so a NaN volume would also sort to the front.
     */
    public static int compareByVolumeDesc(Coin a, Coin b) {
        return Double.compare(b.volume, a.volume);
    }

    public static void populateMap(MainActivity host, final Map map) {
        List<Coin> coins = new ArrayList<Coin>();
        // Coins with zero, negative or NaN volume are dropped here, since NaN > 0 is false; they
        // would otherwise get the 1-unit floor in layout.
        for (Coin coin : host.board.values()) {
            if (coin.volume > 0 && host.stageOf(coin) != null) {
                coins.add(coin);
            }
        }
        coins.sort(new ComparatorDispatcher(15));
        // Removes from the tail, so the first 60 coins in the comparator's order survive.
        while (coins.size() > 60) {
            coins.remove(coins.size() - 1);
        }
        // set replaces the list and clears rects, so the next draw lays out from scratch.
        map.set(coins);
    }

    public static void open(MainActivity host) {
        LinearLayout root = host.page("Heatmap");
        final Map map = new Map(host);
        TextView hint = Ui.text(host,
                "Size: trading in the last 24 hours. Colour: the price move. Tap a square to open it.",
                12, Ui.DIM, false);
        hint.setSingleLine(false);
        hint.setPadding(host.dp(16), 0, host.dp(16), host.dp(8));
        LinearLayout.LayoutParams hintParams = Layouts.ColoredText.addThenWeight(1, -1, 0, root, hint);
        // These 8dp side and bottom margins are set on the params the map is added with.
        hintParams.leftMargin = hintParams.rightMargin = host.dp(8);
        hintParams.bottomMargin = host.dp(8);
        root.addView(map, hintParams);
        // The same Map instance is captured by the loader below, which is how board data reaches
        // the view after the page is pushed.
        map.onPick = new ActivityBridge(host, 5);
        host.push(root);
        host.loadBoard(false, new ActionRunner2(host, 14, map));
    }

    /**
     * Receives the coin under a finished tap. It is never called when onPick is null or the tap
     * misses every tile.
     */
    public interface Pick {
        void pick(Coin coin);
    }

    /**
     * The treemap itself.
     */
    public static final class Map extends View {
        /**
         * coins and rects are parallel lists. rects is empty whenever a layout is pending.
         */
        final List<Coin> coins = new ArrayList<Coin>();
        final List<RectF> rects = new ArrayList<RectF>();
        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Pick onPick;

        public Map(Context ctx) {
            super(ctx);
            textPaint.setColor(0xFFEAEAEA);
            textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }

        /**
         * Lay the coins into a squarified treemap across the given bounds,
         * each tile sized by volume^0.3.
         */
        public void layout(float w, float h) {
            rects.clear();
            int n = coins.size();
            if (n == 0) {
                return;
            }
            double[] values = new double[n];
            double total = 0;
            for (int i = 0; i < n; i++) {
                // The 0.3 power flattens the volume range: a volume of 1,000,000 gives about 63,
                // while 1,000 gives about 8. The floor of 1 keeps every value at least 1, so total
                // stays positive.
                values[i] = Math.pow(Math.max(1, coins.get(i).volume), 0.3);
                total += values[i];
            }
            // Cap any single tile at 5% of the total.
            for (int i = 0; i < n; i++) {
                values[i] = Math.min(values[i], total * 0.05);
            }
            // Recomputed because squarify expects values to sum exactly to total, or the last row
            // would not fill the area.
            total = 0;
            for (double v : values) {
                total += v;
            }
            // RectF slots are allocated up front because squarify writes into rects by index
            // rather than appending.
            for (int i = 0; i < n; i++) {
                rects.add(new RectF());
            }
            squarify(values, 0, n, 0, 0, w, h, total);
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (coins.isEmpty()) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(Ui.dp(getContext(), 13));
                canvas.drawText("Loading the board…", getWidth() / 2f, getHeight() / 2f, textPaint);
                return;
            }
            // This is where the lazy layout happens. It uses the current view size, so a cleared
            // rects list is refilled on the first draw after set or a resize.
            if (rects.isEmpty()) {
                layout(getWidth(), getHeight());
            }
            float inset = Ui.dp(getContext(), 1.5f);
            for (int i = 0; i < coins.size(); i++) {
                Coin coin = coins.get(i);
                RectF rect = rects.get(i);
                int fill;
                double change = coin.change;
                // Moves smaller than 0.05 in absolute value, and unknown moves, share one neutral
                // grey.
                if (Double.isNaN(change) || Math.abs(change) < 0.05) {
                    fill = 0xFF2E2E2E;
                } else {
                    // Opacity grows linearly up to a 100 move. For example, a change of 25 gives
                    // strength 0.25 and alpha 0.43, and anything of 100 or more gives 0.88.
                    float strength = (float) Math.min(1, Math.abs(change) / 100);
                    fill = Ui.alpha(change > 0 ? Ui.GREEN : Ui.RED, 0.28f + strength * 0.6f);
                }
                fillPaint.setColor(fill);
                canvas.drawRoundRect(rect.left + inset, rect.top + inset, rect.right - inset,
                        rect.bottom - inset, inset * 2, inset * 2, fillPaint);
                float w = rect.width();
                float h = rect.height();
                // Tiles under 34dp wide or 24dp tall keep their colour but get no label.
                if (w < Ui.dp(getContext(), 34) || h < Ui.dp(getContext(), 24)) {
                    continue;
                }
                // The size is clamped to 9–16dp, otherwise following a fifth of the width or a
                // third of the height, whichever is smaller.
                float sz = Math.max(Ui.dp(getContext(), 9),
                        Math.min(Ui.dp(getContext(), 16), Math.min(w / 5, h / 3)));
                textPaint.setTextSize(sz);
                textPaint.setTextAlign(Paint.Align.CENTER);
                String symbol = coin.symbol != null ? coin.symbol : "?";
                // Shrink, then truncate, so a long ticker can't run past the tile.
                float maxWidth = w - inset * 8;
                float minSize = Ui.dp(getContext(), 8);
                // Shrinks 1px at a time down to 8dp, which can go below the 9dp floor above.
                while (textPaint.measureText(symbol) > maxWidth && sz > minSize) {
                    sz = Math.max(minSize, sz - 1);
                    textPaint.setTextSize(sz);
                }
                if (textPaint.measureText(symbol) > maxWidth) {
                    // Drops characters while the text plus ellipsis is too wide, but always keeps
                    // at least one character. A one-letter result may therefore still overflow.
                    while (symbol.length() > 1 && textPaint.measureText(symbol + "…") > maxWidth) {
                        symbol = symbol.substring(0, symbol.length() - 1);
                    }
                    symbol = symbol + "…";
                }
                canvas.drawText(symbol, rect.centerX(), rect.centerY() - sz * 0.1f, textPaint);
                // The percentage line is drawn only when the tile is at least 2.6 label heights
                // tall, so that it fits below the symbol.
                if (h > sz * 2.6f) {
                    textPaint.setTextSize(sz * 0.8f);
                    canvas.drawText(Ui.pct(change), rect.centerX(),
                            rect.centerY() + sz * 0.95f, textPaint);
                }
            }
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Forces onDraw to lay out again at the new size instead of reusing stale rectangles.
            rects.clear();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // Claiming ACTION_DOWN is what makes the view receive the later ACTION_UP.
                return true;
            }
            if (e.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            // Index i is shared with coins. If no layout has happened yet, rects is empty and the
            // tap is consumed without a pick.
            for (int i = 0; i < rects.size(); i++) {
                if (rects.get(i).contains(e.getX(), e.getY())) {
                    if (onPick != null) {
                        onPick.pick(coins.get(i));
                    }
                    return true;
                }
            }
            return true;
        }

        public void set(List<Coin> items) {
            coins.clear();
            coins.addAll(items);
            rects.clear();
            // requestLayout and invalidate bring on a redraw, and the redraw rebuilds rects.
            requestLayout();
            invalidate();
        }

        /**
         * Squarified treemap. Greedily grow a row until adding the next
         * tile makes its worst aspect ratio worse, then lay that row along the
         * shorter side and carry on in what's left. {@code values} are in units
         * of {@code total}.
         */
        public void squarify(double[] values, int start, int end, float x, float y,
                float w, float h, double total) {
            int i = start;
            while (i < end) {
                // Each row is laid along the shorter side. When the area is wider than tall, a row
                // becomes a vertical strip of width thickness at the left edge.
                boolean horizontal = w >= h;
                float side = horizontal ? h : w;
                double worst = Double.MAX_VALUE;
                double rowTotal = 0;
                int mark = i;
                while (i < end) {
                    double grown = rowTotal + values[i];
                    // Thickness is the row's share of the remaining area, spread across the longer
                    // side. Each tile's extent is its share of the row, taken along the shorter
                    // side.
                    double thickness = grown / total * (horizontal ? w : h);
                    double currentWorst = 0;
                    for (int k = mark; k <= i; k++) {
                        double extent = values[k] / grown * side;
                        currentWorst = Math.max(currentWorst, Math.max(thickness / extent, extent / thickness));
                    }
                    // The strict comparison means a tie still grows the row. The first tile always
                    // joins, because worst starts at MAX_VALUE.
                    if (currentWorst > worst) {
                        break;
                    }
                    worst = currentWorst;
                    rowTotal = grown;
                    i++;
                }
                // Example: a 300×200 area with values 6 and 4 (total 10). The first tile alone
                // gives thickness 180 and ratio 1.11, while adding the second gives 3.75, so the
                // row is just tile 0 at (0,0,180,200). That leaves 120×200 with total 4, and tile
                // 1 fills it at (180,0,300,200).
                float thickness = (float) (rowTotal / total * (horizontal ? w : h));
                float cursor = horizontal ? y : x;
                for (int k = mark; k < i; k++) {
                    float extent = (float) (values[k] / rowTotal * side);
                    RectF out = rects.get(k);
                    if (horizontal) {
                        out.set(x, cursor, x + thickness, cursor + extent);
                    } else {
                        out.set(cursor, y, cursor + extent, y + thickness);
                    }
                    cursor += extent;
                }
                if (horizontal) {
                    x += thickness;
                    w -= thickness;
                } else {
                    y += thickness;
                    h -= thickness;
                }
                // Shrinking total along with the area keeps each later row's thickness
                // proportional to what remains.
                total -= rowTotal;
            }
        }
    }
}
