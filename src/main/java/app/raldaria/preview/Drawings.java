/*
 * Keeps one chart's drawings in shared preferences as a JSON array, paints them, and builds the
 * row of chips that arms tools and toggles magnet, lock and hide. load reads the array and the
 * hide flag under one key, and save writes both back; the rail handlers call save after every
 * change to shapes or hidden. Shapes hold absolute time and value, so paint turns them into pixels
 * through the two mapper callbacks on every call. All rail handlers reach the same Drawings
 * through chart.draw, and a one-slot Runnable array lets them call a chip refresh that is built
 * after them.
 */
package app.raldaria.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Drawings {

    /* one drawing on the chart, stored as absolute coordinates (time + value) */
    public static final class Shape {
        /**
         * One of the TOOLS codes; paint switches on it, and a code that matches no case draws
         * nothing.
         */
        String kind;
        /**
         * Compared with the enclosing Drawings.unit in paint to decide whether this shape is
         * drawn.
         */
        String unit;
        /**
         * Read only for notes; null or empty is painted as "Note".
         */
        String text;
        /**
         * Times are passed through TimeMapper at paint time; vline uses only t1, and hline uses
         * neither.
         */
        long t1, t2;
        /**
         * Values are passed through PriceMapper; hline uses only p1, and fib and measure also
         * compute with the raw values.
         */
        double p1, p2;
    }

    public Drawings() {}

    /**
     * Code and chip label pairs. The order matters because the chip refresh (b) matches chip i to
     * TOOLS[i].
     */
    static final String[][] TOOLS = {
            {"trend", "Trend line"}, {"ray", "Ray"}, {"hline", "Level"}, {"vline", "Vertical"},
            {"zone", "Zone"}, {"fib", "Fib"}, {"measure", "Measure"}, {"note", "Note"}
    };
    /**
     * Fib ratios. Each level is p2 + (p1 - p2) * lv, so 0 falls on p2 and 1 on p1; with p1 = 200
     * and p2 = 100, 0.618 gives 161.8.
     */
    static final double[] FIB = {0, 0.236, 0.382, 0.5, 0.618, 0.786, 1};

    /**
     * Kept in insertion order; undo removes the last element.
     */
    final List<Shape> shapes = new ArrayList<>();
    /**
     * Toggled by the rail; nothing here reads it.
     */
    boolean magnet = true;
    /**
     * hidden is persisted under key + ":hide" and makes paint return at once; turning locked on
     * also disarms the tool.
     */
    boolean locked, hidden;
    String tool;                 /* armed tool code, null when none is armed */
    /* Y-axis family this chart draws in; shapes of another unit are not painted */
    String unit = "price";
    /**
     * Set by load; save writes the array under it and the hide flag under key + ":hide".
     */
    String key;                  /* prefs key */
    /**
     * Painted after the saved shapes but never written by save, because save iterates shapes only.
     */
    Shape live;
    Shape sel;

    public static Drawings load(Context c, String id) {
        Drawings d = new Drawings();
        d.key = id;
        try {
            // A missing entry reads as "[]", giving an empty list.
            JSONArray a = new JSONArray(c.getSharedPreferences("draw", 0).getString(id, "[]"));
            // The catch sits outside the loop, so a bad entry ends reading there and keeps the
            // shapes already added.
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Shape s = new Shape();
                s.kind = o.optString("k");
                // A missing "x" gives null text, which paint shows as "Note".
                s.text = o.optString("x", null);
                /* drawings stored without a unit are read as price drawings */
                s.unit = o.optString("u", "price");
                // Missing times read as 0, and missing values (below) read as NaN through
                // optDouble.
                s.t1 = o.optLong("t1");
                s.t2 = o.optLong("t2");
                s.p1 = o.optDouble("p1");
                s.p2 = o.optDouble("p2");
                d.shapes.add(s);
            }
        } catch (Exception ignored) {}
        // Read after the try, so a broken array still restores the hide flag.
        d.hidden = c.getSharedPreferences("draw", 0).getBoolean(id + ":hide", false);
        return d;
    }

    public void save(Context c) {
        JSONArray a = new JSONArray();
        try {
            // JSONObject.put with a null text drops "x", matching load's null default. A put that
            // throws ends the loop, but the shapes added so far are still written.
            for (Shape s : shapes) {
                a.put(new JSONObject()
                        .put("k", s.kind).put("x", s.text).put("u", s.unit)
                        .put("t1", s.t1).put("t2", s.t2)
                        .put("p1", s.p1).put("p2", s.p2));
            }
        } catch (Exception ignored) {}
        // apply commits the edit in the background.
        c.getSharedPreferences("draw", 0).edit().putString(key, a.toString())
                .putBoolean(key + ":hide", hidden).apply();
    }

    /**
     * These kinds are placed by a single tap; onToolClick uses this to choose between the tap hint
     * and the drag hint.
     */
    public boolean onePoint(String kind) {
        return "hline".equals(kind) || "vline".equals(kind) || "note".equals(kind);
    }

    /** Paint every shape. {@code timeToX} maps time to a pixel, {@code priceToY}
     * price. Shapes of another {@link #unit} are skipped. */
    public void paint(Canvas c, float W, float top, float h, TimeMapper timeToX,
               PriceMapper priceToY, float s) {
        // Hidden also suppresses the live shape.
        if (hidden) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(1.6f * s);
        tp.setTextSize(11f * s);
        tp.setColor(0xffeaeaea);
        // Copies the list so the live shape can be appended without changing what is saved.
        List<Shape> all = new ArrayList<>(shapes);
        if (live != null) all.add(live);
        for (Shape sh : all) {
            if (!unit.equals(sh.unit)) continue;
            // Both points are mapped for every kind, even the one-point kinds that use only one of
            // them.
            float x1 = timeToX.x(sh.t1), x2 = timeToX.x(sh.t2);
            float y1 = priceToY.y(sh.p1), y2 = priceToY.y(sh.p2);
            // Style, path effect and color are reset per shape because zone, note and measure
            // leave FILL style or other colors behind.
            p.setStyle(Paint.Style.STROKE); p.setPathEffect(null);
            p.setColor(0xff7e41dd);
            switch (sh.kind) {
                case "hline":
                    p.setColor(0xff7e41dd);
                    c.drawLine(0, y1, W, y1, p);
                    // The label is drawn in grey, and the default text color is restored
                    // afterwards so later labels are not tinted.
                    tp.setColor(0xffbdbdbd); {
                        String u = Ui.price(sh.p1);
                        // Right-aligns the price 4*s from the right edge and 4*s above the line.
                        c.drawText(u, W - tp.measureText(u) - 4 * s, y1 - 4 * s, tp);
                    }
                    tp.setColor(0xffeaeaea);
                    break;
                case "vline":
                    p.setColor(0xff7e41dd);
                    // Spans the plot vertically from top to top + h.
                    c.drawLine(x1, top, x1, top + h, p);
                    break;
                case "trend": case "ray":
                    // A ray runs from the first point to the right edge W when x2 >= x1, otherwise
                    // to the left edge 0, following the slope. With x1=100, y1=200, x2=150, y2=180
                    // and W=400: dx=50, ex=400, ey = 200 + (-20)*300/50 = 80. When |dx| < 1 it
                    // keeps y2 instead of dividing by a near-zero dx.
                    if ("ray".equals(sh.kind)) {
                        float dx = x2 - x1, dy = y2 - y1;
                        float ex = x2 >= x1 ? W : 0f;
                        float ey = Math.abs(dx) < 1 ? y2 : y1 + dy * (ex - x1) / dx;
                        c.drawLine(x1, y1, ex, ey, p);
                    } else c.drawLine(x1, y1, x2, y2, p);
                    dots(c, p, s, x1, y1, x2, y2);
                    break;
                case "zone": {
                    // Normalizes the corners so the drag direction does not matter.
                    RectF r = new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
                    // A translucent fill is drawn first, then a stronger border over it.
                    p.setStyle(Paint.Style.FILL); p.setColor(0x227e41dd); c.drawRect(r, p);
                    p.setStyle(Paint.Style.STROKE); p.setColor(0x997e41dd); c.drawRect(r, p);
                    break;
                }
                case "note": {
                    String txt = sh.text == null || sh.text.isEmpty() ? "Note" : sh.text;
                    // The box sits 18*s tall above the anchor point, with its left edge at x1.
                    float tw = tp.measureText(txt), bx = x1, by = y1 - 18 * s;
                    // Width is capped at 60% of W. With W=1000, s=1 and 800px of text, the width
                    // is min(600, 812) = 600, and the clip below hides the overflow.
                    float bw = Math.min(W * 0.6f, tw + 12 * s);
                    p.setStyle(Paint.Style.FILL); p.setColor(0xe61b1229);
                    c.drawRoundRect(new RectF(bx, by, bx + bw, y1), 5 * s, 5 * s, p);
                    p.setStyle(Paint.Style.STROKE); p.setColor(0xccb28eeb);
                    c.drawRoundRect(new RectF(bx, by, bx + bw, y1), 5 * s, 5 * s, p);
                    /* clip to the box so long text stays inside the border */
                    c.save();
                    // The clip stops 4*s short of the right border; save and restore keep it
                    // confined to this note.
                    c.clipRect(bx, by, bx + bw - 4 * s, y1);
                    c.drawText(txt, bx + 6 * s, y1 - 5 * s, tp);
                    c.restore();
                    break;
                }
                case "fib":
                    // Every level line starts at the leftmost x and runs to the right edge.
                    float xa = Math.min(x1, x2);
                    for (double lv : FIB) {
                        double price = sh.p2 + (sh.p1 - sh.p2) * lv;
                        float y = priceToY.y(price);
                        // The 0 and 1 levels use a stronger alpha than the inner levels.
                        p.setColor(lv == 0 || lv == 1 ? 0xcc7e41dd : 0x807e41dd);
                        c.drawLine(xa, y, W, y, p);
                        // Trims trailing zeros and then a bare dot: 0.5 gives "0.500", then "0.5";
                        // 0 gives "0.000", then "0.", then "0".
                        String lab = String.format(java.util.Locale.US, "%.3f", lv).replaceAll("0+$", "").replaceAll("\\.$", "") + "  " + Ui.price(price);
                        c.drawText(lab, xa + 4 * s, y - 3 * s, tp);
                    }
                    break;
                case "measure": {
                    // Chooses green when the end value is not below the start, red otherwise.
                    boolean up = sh.p2 >= sh.p1;
                    RectF r = new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
                    p.setStyle(Paint.Style.FILL); p.setColor(up ? 0x2234d399 : 0x22f25f5c); c.drawRect(r, p);
                    p.setStyle(Paint.Style.STROKE); p.setColor(up ? Ui.GREEN : Ui.RED);
                    c.drawLine(x1, y1, x2, y2, p);
                    // Percent change from p1 to p2, forced to 0 when p1 is 0 to avoid dividing by
                    // zero. For example, 50 to 60 gives 20.
                    double chg = sh.p1 == 0 ? 0 : (sh.p2 - sh.p1) / sh.p1 * 100;
                    // Uses the absolute time difference so a right-to-left drag gives the same
                    // span.
                    String lab = Ui.pct(chg) + " · " + Alerts.span(Math.abs(sh.t2 - sh.t1));
                    // The label box is the text plus 12*s padding, centered over the segment
                    // midpoint and clamped to stay 2*s inside both edges.
                    float tw = 12 * s + tp.measureText(lab), bx = Math.max(2 * s, Math.min(W - tw - 2 * s, (x1 + x2) / 2 - tw / 2));
                    // The box sits 22*s above the rectangle but never above top + 2*s.
                    float by = Math.max(top + 2 * s, Math.min(y1, y2) - 22 * s);
                    p.setStyle(Paint.Style.FILL); p.setColor(0xe6131313);
                    c.drawRoundRect(new RectF(bx, by, bx + tw, by + 18 * s), 5 * s, 5 * s, p);
                    tp.setColor(up ? Ui.GREEN : Ui.RED);
                    c.drawText(lab, bx + 6 * s, by + 13 * s, tp);
                    tp.setColor(0xffeaeaea);
                    break;
                }
            }
        }
    }

    public interface PriceMapper { float y(double price); }
    public interface TimeMapper { float x(long time); }

    /**
     * Copies the paint so the caller's stroke style is left unchanged; both endpoints get 3*s
     * filled circles.
     */
    public static void dots(Canvas c, Paint p, float s, float x1, float y1, float x2, float y2) {
        Paint fill = new Paint(p); fill.setStyle(Paint.Style.FILL);
        c.drawCircle(x1, y1, 3 * s, fill);
        c.drawCircle(x2, y2, 3 * s, fill);
    }

    /* ---- tool rail ---- */

    public static LinearLayout rail(MainActivity a, Look.AxisChart chart, Runnable redraw) {
        // Chips are added in TOOLS order, then a divider, then the five toggle and action chips.
        LinearLayout r = Layouts.ColoredText.row(a, 16);
        r.setPadding(a.dp(12), 0, a.dp(12), a.dp(8));
        List<TextView> chips = new ArrayList<>();
        // One slot so the click lambdas can call the refresh that is assigned after they are
        // created.
        Runnable[] sync = new Runnable[1];
        for (String[] t : TOOLS) {
            TextView ch = chip(a, t[1]);
            chips.add(ch);
            // Each tool chip captures its own TOOLS row.
            ch.setOnClickListener(new ViewClickListener(chart, t, sync, a));
            r.addView(ch, gap(a));
        }
        TextView div = Ui.text(a, "│", 14, 0xff2b2b2b, false);
        r.addView(div, gap(a));
        TextView magnet = chip(a, "Magnet"), lock = chip(a, "Lock"), hide = chip(a, "Hide"),
                undo = chip(a, "Undo"), clear = chip(a, "Clear all");
        for (TextView ch : new TextView[]{magnet, lock, hide, undo, clear}) r.addView(ch, gap(a));
        magnet.setOnClickListener(new ChartClickListener(chart, sync, 0));
        lock.setOnClickListener(new ChartClickListener(chart, sync, 1));
        hide.setOnClickListener(new ClickRouter3(4, a, chart, sync));
        undo.setOnClickListener(new ChartActivityClickListener(chart, a, 0));
        clear.setOnClickListener(new ChartActivityClickListener(chart, a, 1));

        // The refresh repaints chip states and then runs redraw; running it once here shows the
        // initial state.
        sync[0] = new BundleTask(chart, new ArrayList<>(chips), a, magnet, lock, hide, redraw);
        sync[0].run();
        return r;
    }

    /**
     * Pill-padded label shared by tool and toggle chips.
     */
    public static TextView chip(MainActivity a, String label) {
        TextView t = Ui.medium(a, label, 12.5f, Ui.DIM);
        t.setPadding(a.dp(11), a.dp(6), a.dp(11), a.dp(6));
        return t;
    }

    /**
     * Wrap-size params with a 6dp right margin between chips.
     */
    public static LinearLayout.LayoutParams gap(MainActivity a) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.rightMargin = a.dp(6);
        return p;
    }

    /**
     * Active chips get lighter text and a purple background at 0.7 alpha; inactive ones get dim
     * text on a dark grey background.
     */
    public static void on(MainActivity a, TextView t, boolean on) {
        t.setTextColor(on ? 0xffb8b8b8 : Ui.DIM);
        t.setBackground(Ui.lit(a, on ? Ui.alpha(Ui.PURPLE, 0.7f) : 0xff2b2b2b, 999));
    }

    static void onToolClick(Look.AxisChart chart, String[] t, Runnable[] sync, MainActivity a, View v) {
        Drawings dr = chart.draw;
        // Tapping the armed tool disarms it; tapping any other tool arms that one.
        dr.tool = t[0].equals(dr.tool) ? null : t[0];
        sync[0].run();
        // The hint shows only when a tool has just been armed.
        if (dr.tool != null)
            Picks.Note.make(a, dr.onePoint(dr.tool) ? "Tap the chart to place it." : "Drag on the chart to draw it.", 0).show();
    }

    static void onMagnetClick(Look.AxisChart chart, Runnable[] sync, View v) {
        Drawings dr = chart.draw;
        // Magnet is not saved, so it resets to true on the next load.
        dr.magnet = !dr.magnet;
        sync[0].run();
    }

    static void onLockClick(Look.AxisChart chart, Runnable[] sync, View v) {
        Drawings dr = chart.draw;
        dr.locked = !dr.locked;
        // Locking clears the armed tool; unlocking does not restore it.
        if (dr.locked) dr.tool = null;
        sync[0].run();
    }

    static void onHideClick(Look.AxisChart chart, MainActivity a, Runnable[] sync, View v) {
        Drawings dr = chart.draw;
        dr.hidden = !dr.hidden;
        // Hidden is saved immediately, and the chart is invalidated so it repaints without the
        // drawings.
        dr.save(a);
        sync[0].run();
        chart.invalidate();
    }

    static void onUndoClick(Look.AxisChart chart, MainActivity a, View v) {
        Drawings dr = chart.draw;
        if (dr.shapes.isEmpty()) return;
        // Removes the most recent shape, saves, and repaints; the chips are not refreshed because
        // undo changes no chip state.
        dr.shapes.remove(dr.shapes.size() - 1);
        dr.save(a);
        chart.invalidate();
    }

    static void onClearAllClick(Look.AxisChart chart, MainActivity a, View v) {
        Drawings dr = chart.draw;
        // An empty list returns before the confirm dialog is shown.
        if (dr.shapes.isEmpty()) return;
        new android.app.AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setMessage("Clear every drawing on this coin?")
                .setPositiveButton("Clear", new ClickDispatcher4(chart, a))
                .setNegativeButton("Cancel", null).show();
    }

    /** ClickDispatcher4 2: reads chart.draw again when the user confirms, then clears, saves and repaints. */
    static void onChartDialogClick(Look.AxisChart chart, MainActivity a, android.content.DialogInterface d, int w) {
        chart.draw.shapes.clear();
        chart.draw.save(a);
        chart.invalidate();
    }

    /** BundleTask 1: the rail's chip refresh. */
    static void b(Look.AxisChart chart, ArrayList chips, MainActivity a, TextView magnet, TextView lock, TextView hide, Runnable sync) {
        Drawings dr = chart.draw;
        // Only the chip whose TOOLS code equals the armed tool is lit; a null tool lights none.
        for (int i = 0; i < chips.size(); i++) on(a, (TextView) chips.get(i), TOOLS[i][0].equals(dr.tool));
        on(a, magnet, dr.magnet);
        on(a, lock, dr.locked);
        on(a, hide, dr.hidden);
        // A null redraw skips the repaint callback.
        if (sync != null) sync.run();
    }

}
