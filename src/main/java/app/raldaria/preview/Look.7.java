/*
 * Draws and feeds small price visuals. AxisChart turns series indices, timestamps and values into
 * canvas coordinates, using a zoom window and scale fields set elsewhere. Toggle and SolLogo paint
 * fixed shapes. Sparks keeps static per-mint point arrays. It paints them into a Spark at once,
 * queues a refresh that Net.MAIN posts step through one job at a time, trims the cache and saves
 * it to sparks.json after a delay. The write itself is handed to Net.POOL as a prebuilt string, so
 * the worker never reads the maps.
 */
package app.raldaria.preview;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

/** Shared drawing pieces: the axis chart, toggles, the logo and the small sparklines. */
final class Look {

    /** Price/balance chart view. */
    public static final class AxisChart extends View {
        /**
         * Plot geometry read by the coordinate methods; valueForY and yForValue divide by gH and
         * gSpan, so both must be non-zero before either is called.
         */
        float gH;
        double gLo;
        double gSpan;
        float gTop;
        float gW;
        /**
         * When set and a zoom window exists, vs and ve return zs and ze unclamped, so the window
         * may reach past the series ends.
         */
        boolean tvTouch;
        /**
         * v and t are parallel arrays; the time-based paths in xAt and xForTime only run when
         * their lengths match.
         */
        double[] v = new double[0];
        long[] t = new long[0];
        boolean byTime = false;          // x axis plots real time instead of point spacing
        /**
         * zs and ze are fractional indices into v, not pixels.
         */
        float zs = 0f;                   // zoom window over the series (ze < 0 = whole series)
        float ze = -1f;
        /**
         * In sparse mode xAt centres point i in slot i of minSlots; for example, with minSlots 10
         * and width 500, i=2 lands at 125.
         */
        int minSlots = 0;                // slots a sparse series is spread over

        /** Value at canvas y on the current scale. */
        public double valueForY(float py) {
            // Inverse of yForValue before untv: py=gTop gives gLo+gSpan, and py=gTop+gH gives gLo.
            return untv((1f - (py - gTop) / gH) * gSpan + gLo);
        }

        /** Last visible index (fractional) of the current zoom. */
        public float ve() {
            // Checked before the clamp below so an unclamped zoom wins; with 5 points and ze=7
            // this returns 7, otherwise min(4,7)=4.
            if (tvTouch && ze >= 0f && v.length >= 2) {
                return ze;
            }
            if (!(ze < 0f) && v.length >= 2) {
                return Math.min(v.length - 1, ze);
            }
            // With no zoom the window ends at the last index but never below 1, so a 0- or 1-point
            // series still has a width of 1 against vs()=0.
            return Math.max(1, v.length - 1);
        }

        /** First visible index (fractional) of the current zoom. */
        public float vs() {
            if (tvTouch && ze >= 0f && v.length >= 2) {
                return zs;
            }
            if (v.length < 2) {
                return 0f;
            }
            // zs is clamped into [0, length-1]; e.g. zs=-2 on 5 points gives 0.
            return Math.max(0f, Math.min(v.length - 1, zs));
        }

        /** Canvas x of point i across width w. */
        public float xAt(int i, float w) {
            // Sparse mode ignores the zoom entirely and uses fixed slots.
            if (sparse()) {
                return (i + 0.5f) * w / minSlots;
            }
            float vs = vs();
            float ve = ve();
            // Time mode needs timestamps that match the values and a last time later than the
            // first; x is linear in time between the times at vs and ve, and Math.max keeps the
            // divisor at least 1 ms.
            if (byTime && t.length == v.length && t.length > 1 && t[t.length - 1] > t[0]) {
                long from = timeAtIdx(vs);
                long to = timeAtIdx(ve);
                return (float) ((double) (w * (t[i] - from)) / Math.max(1L, to - from));
            }
            // Index mode: with vs=2, ve=6 and w=400, point 4 lands at 200; the 0.001 floor avoids
            // dividing by zero when the window collapses.
            return (i - vs) * w / Math.max(0.001f, ve - vs);
        }

        /** Canvas x for a timestamp, extrapolated past either end of the series. */
        public float xForTime(long at) {
            // Without usable timestamps every time maps to 0.
            if (t.length < 2 || t.length != v.length) {
                return 0f;
            }
            // Before the series, the first segment's pixels per millisecond are extended
            // leftwards: with t0=1000, t1=2000, x0=0 and x1=100 that rate is 0.1, so at=500 gives
            // -50.
            if (at <= t[0]) {
                double dx = xAt(1, gW) - xAt(0, gW);
                double perMs = dx / Math.max(1L, t[1] - t[0]);
                return (float) (xAt(0, gW) - (t[0] - at) * perMs);
            }
            int last = t.length - 1;
            // After the series, the last segment's rate is extended to the right in the same way.
            if (at >= t[last]) {
                double dx = xAt(last, gW) - xAt(last - 1, gW);
                double perMs = dx / Math.max(1L, t[last] - t[last - 1]);
                double x = xAt(last, gW);
                return (float) ((at - t[last]) * perMs + x);
            }
            // A linear scan for the first timestamp at or after at, then interpolation inside that
            // segment; this assumes t is ascending.
            for (int i = 1; i <= last; i++) {
                if (t[i] >= at) {
                    double frac = (double) (at - t[i - 1]) / Math.max(1L, t[i] - t[i - 1]);
                    double x = xAt(i - 1, gW);
                    return (float) ((xAt(i, gW) - xAt(i - 1, gW)) * frac + x);
                }
            }
            return xAt(last, gW);
        }

        /** Canvas y for a raw value on the current scale. */
        public float yForValue(double value) {
            // Values go through tv before scaling, so gLo and gSpan are in that space: gLo maps to
            // gTop+gH and gLo+gSpan maps to gTop.
            return (float) ((1.0 - (tv(value) - gLo) / gSpan) * gH + gTop);
        }

        public interface ExitDrag { void moved(double usd, double pct, boolean mine); }

        public static final class Swap {
            long at;
            boolean buy;
            double usd;
            String who;
        }

        public static final class Thesis {
            long at;
            String text;
            String who;
        }

        public static final class Mark {
            long at;
            long born;
            boolean buy;
            double pnl;
        }
    }

    /** Two-state toggle drawn as a pill with a sliding knob; glows when on. */
    public static final class Toggle extends View {
        boolean on;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Toggle(Context c, boolean on) { super(c); this.on = on; }
        @Override public void onDraw(Canvas cv) {
            // r is half the height, so the pill has semicircular ends and the knob centre sits r
            // from either end; its radius leaves a 3 dp margin.
            float w = getWidth(), h = getHeight(), r = h / 2f, d = getResources().getDisplayMetrics().density;
            p.setStyle(Paint.Style.FILL);
            p.setColor(on ? Ui.alpha(Ui.PURPLE, 0.55f) : 0xFF2A2A2A);
            // The glow appears only in the on state.
            if (on) p.setShadowLayer(8 * d, 0, 0, Ui.alpha(Ui.PURPLE, 0.5f));
            else p.clearShadowLayer();
            cv.drawRoundRect(new RectF(0, 0, w, h), r, r, p);
            // Cleared before the knob is drawn so the knob itself casts no glow.
            p.clearShadowLayer();
            p.setColor(on ? 0xFFF0E6FF : 0xFF8C8C8C);
            float kc = on ? w - r : r;
            cv.drawCircle(kc, r, r - 3 * d, p);
        }
        public void set(boolean v) { on = v; invalidate(); }
    }

    /** Three slanted bars filled with a diagonal gradient. */
    public static final class SolLogo extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int alpha = 255;

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            // Three bars of 24% of the height fill 72%, leaving 28% split into two gaps of 14%;
            // each slant is just under one bar thickness.
            float thick = h * 0.24f;
            float skew = thick * 0.95f;
            float x0 = b.left, y0 = b.top;
            float x1 = x0 + w, y1 = y0 + h;
            // The gradient runs from bottom-left to top-right of the bounds and is rebuilt on each
            // draw, so it follows bound changes.
            paint.setShader(new LinearGradient(x0, y1, x1, y0,
                0xFF14F195, 0xFF9461E3, Shader.TileMode.CLAMP));
            // Set after the shader so the stored alpha applies to the gradient fill.
            paint.setAlpha(alpha);
            float gap = (h - thick * 3) / 2f;
            // the middle bar slants the other way
            for (int i = 0; i < 3; i++) {
                float y = y0 + i * (thick + gap);
                Path p = new Path();
                // The middle bar is a parallelogram leaning opposite to the outer two.
                if (i == 1) {
                    p.moveTo(x0, y);
                    p.lineTo(x1 - skew, y);
                    p.lineTo(x1, y + thick);
                    p.lineTo(x0 + skew, y + thick);
                } else {
                    p.moveTo(x0 + skew, y);
                    p.lineTo(x1, y);
                    p.lineTo(x1 - skew, y + thick);
                    p.lineTo(x0, y + thick);
                }
                p.close();
                canvas.drawPath(p, paint);
            }
        }

        /**
         * The alpha is only stored here; it takes effect on the redraw requested by
         * invalidateSelf.
         */
        @Override public void setAlpha(int a) { alpha = a; invalidateSelf(); }
        /**
         * Colour filters are accepted but have no effect on drawing.
         */
        @Override public void setColorFilter(android.graphics.ColorFilter cf) { }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    public interface Fmt { String f(double y); }

    /** Cache of sparkline series keyed by token, with a refresh queue and a small on-disk copy. */
    public static final class Sparks {
        /**
         * Mint to points; the shared source for every Spark.
         */
        private static final java.util.Map<String, double[]> HELD = new java.util.HashMap<>();
        /**
         * Mint to the time of its last refresh step; load skips refreshing within 90 s of it.
         */
        private static final java.util.Map<String, Long> AT = new java.util.HashMap<>();
        /**
         * Jobs of {mint, Long value, WeakReference to a Spark}.
         */
        private static final java.util.ArrayDeque<Object[]> QUEUE = new java.util.ArrayDeque<>();
        /**
         * True from pump until STEP finds the queue empty, so only one STEP chain runs at a time.
         */
        private static boolean pumping;
        private static final java.util.Map<String, Integer> MISS = new java.util.HashMap<>();
        /** Persisted copy of the held series in files/sparks.json. */
        private static java.io.File keptFile;
        /**
         * True while a delayed write is pending, so save requests within the 4 s window collapse
         * into one.
         */
        private static boolean saving;
        private static long coolUntil;   // the queue waits until this time

        /**
         * These accessors return the live maps, so callers' changes act directly on the cache.
         */
        public static java.util.Map<String, double[]> held() { return HELD; }
        public static java.util.Map<String, Long> at() { return AT; }
        public static java.util.Map<String, Integer> miss() { return MISS; }
        public static double[] held(String mint) { return mint == null ? null : HELD.get(mint); }

        /** Loads the persisted series once, skipping entries older than six hours. */
        public static void init(android.content.Context c) {
            // keptFile is set before reading, so loading happens once; any read or parse error is
            // swallowed, keeping the entries loaded so far.
            if (keptFile != null) return;
            keptFile = new java.io.File(c.getFilesDir(), "sparks.json");
            try {
                if (!keptFile.exists()) return;
                org.json.JSONObject root = new org.json.JSONObject(
                        new String(java.nio.file.Files.readAllBytes(keptFile.toPath()),
                                java.nio.charset.StandardCharsets.UTF_8));
                long now = System.currentTimeMillis();
                java.util.Iterator<String> keys = root.keys();
                while (keys.hasNext()) {
                    String mint = keys.next();
                    org.json.JSONObject s = root.optJSONObject(mint);
                    if (s == null) continue;
                    long kat = s.optLong("t", 0);
                    // 21600000 ms is six hours; an entry without "t" reads as 0 and is always
                    // dropped.
                    if (now - kat > 21600000L) continue;
                    org.json.JSONArray pts = s.optJSONArray("p");
                    if (pts == null || pts.length() < 2) continue;
                    double[] arr = new double[pts.length()];
                    for (int j = 0; j < arr.length; j++) arr[j] = pts.optDouble(j);
                    HELD.put(mint, arr);
                    // The stored time is kept rather than the load time, so saved age carries
                    // over; AT stays empty, so loaded mints still get refreshed.
                    KEPT_AT.put(mint, kat);
                }
            } catch (Exception ignored) {}
        }
        public static java.util.Map<String, Long> keptAt() { return KEPT_AT; }
        /**
         * Mint to kept time; it orders both saving (newest first) and trimming (oldest first).
         */
        private static final java.util.Map<String, Long> KEPT_AT = new java.util.HashMap<>();
        /** Writes through a .tmp file and renames it over the target. */
        private static void writeAtomic(java.io.File dest, String payload) {
            try {
                java.io.File tmp = new java.io.File(dest.getPath() + ".tmp");
                java.nio.file.Files.write(tmp.toPath(), payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // Writing to the .tmp file first means a failed write never touches dest; if the
                // rename fails, the temp file is deleted and the old file stays.
                if (!tmp.renameTo(dest)) tmp.delete();
            } catch (Exception ignored) {}
        }
        /** Persists the 150 most recently kept series, each thinned to at most 48 points. */
        private static void writeKept() {
            // Cleared first so a save requested while this runs schedules another pass.
            saving = false;
            java.util.List<java.util.Map.Entry<String, Long>> order = new java.util.ArrayList<>(KEPT_AT.entrySet());
            order.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            org.json.JSONObject root = new org.json.JSONObject();
            int cap = 150, n = 48;
            try {
                for (int i = 0; i < order.size() && i < cap; i++) {
                    String mint = order.get(i).getKey();
                    double[] pts = HELD.get(mint);
                    if (pts == null || pts.length < 2) continue;
                    // Thinning keeps both ends: 97 points become 48 taken at round(j*96/47), j=0
                    // to 0 and j=47 to 96; series of 48 or fewer are copied as they are, and s
                    // always has at least 2 entries.
                    double[] s = new double[Math.min(n, pts.length)];
                    for (int j = 0; j < s.length; j++)
                        s[j] = pts[(int) Math.round((double) j * (pts.length - 1) / (s.length - 1))];
                    org.json.JSONArray arr = new org.json.JSONArray();
                    for (double v : s)
                        arr.put(Double.isNaN(v) || Double.isInfinite(v) ? 0.0
                                : Float.parseFloat(Float.toString((float) v)));
                    root.put(mint, new org.json.JSONObject().put("t", order.get(i).getValue()).put("p", arr));
                }
            } catch (Exception ignored) { return; }
            final String pay = root.toString();
            // Captured as finals so the pool task writes this snapshot.
            final java.io.File dest = keptFile;
            // file IO off the main thread
            Net.POOL.execute(() -> writeAtomic(dest, pay));
        }

        private static void saveSoon() {
            if (keptFile == null || saving) return;
            saving = true;
            // The 4 s delay batches bursts of refresh steps into one write.
            Net.MAIN.postDelayed(() -> writeKept(), 4000);
        }

        /** Past 400 held series, drops the oldest kept ones down to 300 and forgets refresh
         *  times older than ten minutes. */
        private static void trimHeld() {
            // Acts only past 400 series and removes oldest-kept mints until 300 remain; mints
            // without a KEPT_AT entry are never removed here.
            if (HELD.size() <= 400) return;
            java.util.List<java.util.Map.Entry<String, Long>> order = new java.util.ArrayList<>(KEPT_AT.entrySet());
            order.sort((a, b) -> Long.compare(a.getValue(), b.getValue()));
            for (int i = 0; i < order.size() && HELD.size() > 300; i++) {
                HELD.remove(order.get(i).getKey());
                KEPT_AT.remove(order.get(i).getKey());
            }
            long now = System.currentTimeMillis();
            // 600000 ms is ten minutes; mints whose refresh time is dropped here will refresh on
            // their next load, and MISS keeps only mints still in AT.
            AT.entrySet().removeIf(e -> now - e.getValue() > 600000L);
            MISS.keySet().retainAll(AT.keySet());
        }

        /** Paints the held series at once and queues a refresh if the last one is 90 s old or more. */
        public static void load(String mint, long value, Spark spark) {
            if (mint == null || mint.isEmpty()) return;
            Long t = AT.get(mint);
            double[] kept = HELD.get(mint);
            // Cached points are painted before any refresh, so the view shows something at once.
            if (kept != null) spark.set(kept);
            if (t != null && System.currentTimeMillis() - t < 90_000) return;
            // The weak reference keeps a queued job from holding a discarded view; STEP skips
            // painting if it is gone.
            QUEUE.add(new Object[]{ mint, value, new WeakReference<>(spark) });
            pump();
        }

        public static ArrayDeque<Object[]> queue() { return QUEUE; }
        public static long coolUntil() { return coolUntil; }
        public static void setCoolUntil(long v) { coolUntil = v; }
        public static void finishPump() { pumping = false; }
        public static void scheduleSave() { saveSoon(); }
        public static void scheduleTrim() { trimHeld(); }

        /** Main-thread step of the refresh queue: one request per run, reposted until the queue
         *  is empty, waiting out coolUntil first. */
        private static final Runnable STEP = new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                long now = System.currentTimeMillis();
                // During the cooldown the step reposts itself for the remaining time without
                // taking a job.
                if (now < coolUntil) {
                    Net.MAIN.postDelayed(this, coolUntil - now);
                    return;
                }
                Object[] job = QUEUE.poll();
                // An empty queue ends the chain; the next load starts it again through pump.
                if (job == null) {
                    finishPump();
                    return;
                }
                String mint = (String) job[0];
                Spark spark = ((WeakReference<Spark>) job[2]).get();
                // The mint is marked refreshed as the step takes it, which starts its 90 s skip
                // window in load.
                AT.put(mint, now);
                double[] pts = HELD.get(mint);
                if (spark != null && pts != null) spark.set(pts);
                scheduleTrim();
                scheduleSave();
                // Reposting rather than looping handles one job per main-loop turn.
                Net.MAIN.post(this);
            }
        };

        /** Starts the queue step unless it is already running. */
        private static void pump() {
            if (pumping) return;
            pumping = true;
            Net.MAIN.post(STEP);
        }
    }

    /** Tiny price sparkline (green rising / red falling) with an optional dashed entry line. */
    public static final class Spark extends View {
        double[] pts = new double[0];
        /**
         * NaN means no entry line; onDraw also hides non-positive entries.
         */
        double entry = Double.NaN;
        /**
         * 0 means the colour is picked automatically from the series direction.
         */
        int force;
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        float drawn = 1f;   // growth fraction: on first data the line is drawn left-to-right
        public Spark(Context c) {
            super(c);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Ui.dp(c, 1.4f));
            line.setStrokeJoin(Paint.Join.ROUND);
        }
        public void set(double[] v) {
            // The reveal runs only when the view had no drawable series and is attached;
            // Look.drawOn gets 520 ms and a callback that stores the fraction in drawn.
            boolean birth = pts.length < 2;
            pts = v == null ? new double[0] : v;
            // first series: grow the line in from the left
            if (birth && pts.length >= 2 && isAttachedToWindow())
                Look.drawOn(this, 520L, f -> drawn = f);
            invalidate();
        }
        @Override public void onDraw(Canvas cv) {
            if (pts.length < 2) return;
            float w = getWidth(), h = getHeight(), pad = Ui.dp(getContext(), 2f);
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (double d : pts) {
                lo = Math.min(lo, d);
                hi = Math.max(hi, d);
            }
            // relative axis with a 5% floor so flat history stays flat
            double span = Math.max(hi - lo, Math.abs(hi) * 0.05);
            if (span <= 0) span = 1e-12;
            double mid = (hi + lo) / 2;
            // without a forced colour: red if the series fell, green otherwise
            int c = force != 0 ? force : pts[pts.length - 1] < pts[0] ? Ui.RED : Ui.GREEN;
            Path p = new Path();
            Path g = new Path();
            for (int i = 0; i < pts.length; i++) {
                // Points are evenly spaced, from x=0 to x=w.
                float x = i * w / (pts.length - 1f);
                // mid maps to h/2, and mid±span/2 maps to pad and h-pad.
                float y = (float) (h / 2 - (pts[i] - mid) * (h / 2 - pad) / (span / 2));
                // The fill path starts at the bottom edge, so closing it encloses the area under
                // the line.
                if (i == 0) { p.moveTo(x, y); g.moveTo(x, h); }
                else p.lineTo(x, y);
                g.lineTo(x, y);
            }
            g.lineTo(w, h);
            g.close();
            // soft gradient fill under the line
            fill.setShader(new LinearGradient(0, 0, 0, h, Ui.alpha(c, 0.20f), Ui.alpha(c, 0f), Shader.TileMode.CLAMP));
            // draw only the grown prefix while the line is revealed
            cv.save();
            // The clip reaches one stroke width past the grown fraction so the stroke end is not
            // cut off; drawn=1 shows the whole line.
            cv.clipRect(0, 0, w * drawn + line.getStrokeWidth(), h);
            cv.drawPath(g, fill);
            line.setColor(c);
            cv.drawPath(p, line);
            cv.restore();
            // dashed line at the entry value, with a ring at the right edge
            if (!Double.isNaN(entry) && entry > 0) {
                float ey = (float) (h / 2 - (entry - mid) * (h / 2 - pad) / (span / 2));
                // Clamped so an entry outside the plotted range still shows at the nearer edge.
                ey = Math.max(pad, Math.min(h - pad, ey));
                ring.setStyle(Paint.Style.STROKE);
                ring.setStrokeWidth(Ui.dp(getContext(), 1f));
                ring.setColor(0x99FFFFFF);
                ring.setPathEffect(new DashPathEffect(
                            new float[]{Ui.dp(getContext(), 2f), Ui.dp(getContext(), 2f)}, 0f));
                cv.drawLine(0, ey, w, ey, ring);
                // Cleared so the ring below is drawn solid.
                ring.setPathEffect(null);
                float rr = Ui.dp(getContext(), 3.2f);
                ring.setColor(0xFFFFFFFF);
                float rx = w - rr - 1;
                cv.drawCircle(rx, ey, rr, ring);
                // The second, filled circle puts a dot inside the ring.
                ring.setStyle(Paint.Style.FILL);
                cv.drawCircle(rx, ey, rr * 0.45f, ring);
            }
        }
    }
}
