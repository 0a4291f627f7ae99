/*
 * Shared look-and-feel helpers for a preview UI: opaque colors, an animation driver, a half-ring
 * gauge view, an interactive chart view, number formatters and layered background drawables.
 * drawOn drives any Draw callback with an eased 0..1 progress and redraws its view on each step.
 * The chart keeps its visible range as a float index window (zs, ze), where ze below zero means
 * unset. Pinch and fling gestures move that window, and ensureWindow later fills in a default.
 * Crosshair and shape-editing methods turn touch pixels into indices, times and prices, and report
 * the crosshair index to an optional scrub listener.
 */
package app.raldaria.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.EditText;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Look {
    /**
     * Opaque ARGB colors; the leading FF byte is full alpha.
     */
    static final int BLUE = 0xFF2EE6A8;
    static final int GOLD = 0xFFC9A53D;
    static final int SILVER = 0xFFDBDBDB;
    static final int BRONZE = 0xFFC98A55;
    static final int CELL = 0xFF060606;

    private Look() {}

    public interface Fmt { String f(double value); }

    /**
     * Receives a progress value from drawOn: 0 before the animation, eased values while it runs,
     * and 1 at the end.
     */
    public interface Draw { void at(float t); }

    /**
     * The callback gets 0 synchronously before the animator starts, so the view is already in its
     * start state on the first frame. Each update passes the eased fraction and invalidates the
     * view.
     */
    public static void drawOn(final View v, long dur, final Draw d) {
        d.at(0f);
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(dur);
        a.setInterpolator(Motion.EASE);
        a.addUpdateListener(f -> {
            d.at((Float) f.getAnimatedValue());
            v.invalidate();
        });
        // End and cancel both force 1, so an interrupted animation never leaves the view frozen
        // part way.
        a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator an) { d.at(1f); v.invalidate(); }
            @Override public void onAnimationCancel(Animator an) { d.at(1f); v.invalidate(); }
        });
        a.start();
    }

    /** Half-ring gauge: a percentage rate on the arc (green from 50%), a caption underneath. */
    public static final class Dial extends View {
        final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * NaN means no value; onDraw then draws only the grey track and the caption.
         */
        float rate = Float.NaN; String sub = "";
        public Dial(Context c) {
            super(c);
            // Both stroke paints share width and round caps. Only the track color is fixed here;
            // the arc color is picked on every draw from the rate.
            for (Paint p : new Paint[]{track, arc}) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeWidth(Ui.dp(c, 6));
            }
            track.setColor(0xFF272727);
            txt.setTextAlign(Paint.Align.CENTER);
            txt.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        public void set(float r, String subLabel) { rate = r; sub = subLabel; invalidate(); }
        @Override public void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight(), pad = Ui.dp(getContext(), 6);
            // The radius is the smaller of half the width and 0.62 of the height, minus padding.
            // For example, with w=200, h=100 and pad=6 it is min(100, 62) − 6 = 56, which leaves
            // room under the half ring for the caption.
            float r = Math.min(w / 2f, h * 0.62f) - pad;
            float cx = w / 2f, cy = pad + 2;
            // The box is 2r tall, but only its upper half is drawn. Starting at 180° and sweeping
            // 180° clockwise traces the arc from the left end over the top to the right end.
            RectF box = new RectF(cx - r, cy, cx + r, cy + r * 2);
            cv.drawArc(box, 180, 180, false, track);
            if (!Float.isNaN(rate)) {
                // The color test uses the raw rate, not the rounded label. So 49.6 is drawn red
                // even though its label reads 50%.
                arc.setColor(rate >= 50 ? Ui.GREEN : Ui.RED);
                // The sweep is rate × 1.8 degrees, so 75 gives 135°. The 2° floor keeps a rate of
                // 0 visible as a small round-capped dot.
                cv.drawArc(box, 180, Math.max(2f, rate * 180f / 100f), false, arc);
                txt.setColor(0xFFB8B8B8);
                txt.setTextSize(Ui.dp(getContext(), 17));
                cv.drawText(Math.round(rate) + "%", cx, cy + r * 0.95f, txt);
            }
            txt.setColor(Ui.DIM);
            txt.setTextSize(Ui.dp(getContext(), 11));
            // The caption is drawn even when rate is NaN, with its baseline 2 dp above the bottom
            // edge.
            cv.drawText(sub, cx, h - Ui.dp(getContext(), 2), txt);
        }
    }

    /** Line/candle chart with pinch zoom, crosshair scrub, drawing tools and an exit overlay. */
    public static final class AxisChart extends View {
        public interface ExitDrag { void moved(double tp, double sl, boolean confirm); }

        public static final class Mark {
            double pnl; long at; long born; boolean buy;
        }

        public static final class Swap {
            long at; double usd; boolean buy; String who;
        }

        public static final class Thesis {
            long at; String text, who;
        }

        // Time spacings in ms, from one second up to seven days.
        static final long[] TIME_STEPS = {1000L, 2000L, 5000L, 10000L, 15000L, 30000L, 60000L, 120000L, 300000L,
                600000L, 900000L, 1800000L, 3600000L, 7200000L, 10800000L, 21600000L, 43200000L, 86400000L,
                172800000L, 604800000L};

        /**
         * v.length bounds all window math. Pinch needs at least 12 points, and the window never
         * reaches past index length−1.
         */
        double[] v = new double[0];
        long[] t = new long[0];
        Fmt fmt = new FixedDecimals(12);
        boolean timeOfDay = true;
        int touch = -1;                       // index under the crosshair, -1 when none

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
        boolean leftLabels = false;
        boolean showTimes = true;
        boolean smooth = false, byTime = false;
        boolean gridLines = true;
        private final Runnable slider = this::slideStep;
        int steps = 6;

        boolean showMa = false, showVol = false;
        final Paint ma = new Paint(Paint.ANTI_ALIAS_FLAG), bars = new Paint(Paint.ANTI_ALIAS_FLAG);
        double[] vol;

        // Visible window over the series, in index units; ze < 0 means not set yet (see ensureWindow).
        float zs = 0f, ze = -1f;
        float crossY = -1f;
        float crossX = -1f;
        boolean crossOn;
        private final Runnable holdCheck = this::checkHold;
        int minSlots = 0;
        int openBars = 0;
        float topInset = 0f;
        float tickX = -1E09f;
        float spark = -1f;
        double gLo, gSpan;
        double usdK = Double.NaN;
        boolean exOn = false, exIf = false, exChipDown = false;
        int exState = 0;
        double mLo, mHi;
        boolean manualY = false;
        Runnable exChipTap;
        int[] exStepPct;
        double[] exStepP;
        String exLadder = null;
        ExitDrag exitDrag;
        double exTp = Double.NaN;
        double exSl = Double.NaN;
        long exAt = 0L;
        double exEntry = Double.NaN;
        double exAmt = Double.NaN;
        double exPnl = Double.NaN;
        double exPnlPct = Double.NaN;
        final RectF exChipR = new RectF();
        int exDragQ = -1;
        final RectF[] exTagR = {new RectF(), new RectF()};
        float exHx = Float.NaN;
        Runnable refreshSwaps;
        boolean fadeIn = false;
        private int mode = 0;
        boolean finger = false;
        float gH;
        float gW;
        float gTop;
        int scale;
        Views.Scrub scrub;
        ScaleGestureDetector sgd;
        boolean tvTouch;
        double zigF;
        String indKey = "";
        final RectF lastTagR = new RectF();

        // Ride tag state.
        float rideY = Float.NaN;
        float rideFrom = Float.NaN;
        double rideLast = Double.NaN;
        long rideT0 = 0L;

        // Gesture state.
        private float dX, dY;
        private long dT;
        private float lX, lY;
        private long lastTapT;
        private float lastTapX, lastTapY;
        private boolean held;
        private boolean logNow;
        private VelocityTracker vt;
        private long flingT;
        private float flingV;
        ValueAnimator glide;
        private float pinD0, pinIdx0, pinSpan0;
        private boolean pinOn;
        private double axHi0, axLo0;
        private float axS0, axX0, axY0;

        // Fling inertia: pans by the velocity each frame and decays it until it stops moving the window.
        private final Runnable glider = new Runnable() {
            @Override public void run() {
                if (Math.abs(flingV) < AxisChart.minFlingV(AxisChart.this)) {
                    flingV = 0f;
                    return;
                }
                long now = SystemClock.uptimeMillis();
                // The frame time is capped at 50 ms, so a late first frame or a stalled frame
                // cannot jump the pan by a large amount.
                float dt = Math.min(0.05f, (now - flingT) / 1000f);
                flingT = now;
                float before = zs;
                AxisChart.panBy(AxisChart.this, flingV * dt);
                // Decay is 0.997 per millisecond: about 0.953 over a 16 ms frame and about 0.05
                // after a full second.
                flingV = flingV * (float) Math.pow(0.997, 1000f * dt);
                // A pan that leaves zs unchanged means the window hit an edge, so the fling ends.
                // The dt > 0 check stops a zero-length frame from ending it early.
                if (Math.abs(zs - before) < 0.0001f && dt > 0f) {
                    flingV = 0f;
                    return;
                }
                postOnAnimation(this);
            }
        };

        // Older history loading.
        Runnable needOlder;
        long olderAt;
        boolean olderBusy, olderDone;

        public AxisChart(Context c) {
            super(c);

            // Pinch zooms the visible window around the focus point.
            sgd = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScaleBegin(ScaleGestureDetector det) {
                    // Returning false refuses the pinch for short series, which keeps the minimum
                    // span of 8 meaningful. Starting a pinch clears the crosshair and tells the
                    // scrub listener there is no index.
                    if (v.length < 12) return false;
                    pinching = true; touch = -1; if (scrub != null) scrub.at(-1); return true;
                }
                @Override public boolean onScale(ScaleGestureDetector det) {
                    // Falls back to the view width until the plot width gW has been set, since gW
                    // starts at zero.
                    float gw = gW > 0 ? gW : getWidth();
                    float s = vs(), span = ve() - s;
                    float fx = Math.max(0f, Math.min(1f, det.getFocusX() / Math.max(1f, gw)));
                    // The new span is the old span divided by the scale factor, clamped to between
                    // 8 bars and length−1. For example, a span of 100 with factor 2 gives 50.
                    float nspan = Math.max(8f, Math.min(v.length - 1, span / det.getScaleFactor()));
                    // Keeps the index under the fingers fixed. With s=200, span=100, fx=0.25 and
                    // nspan=50, the focus index is 225, so the new start is 225 − 12.5 = 212.5,
                    // clamped to stay within the series.
                    float ns = Math.max(0f, Math.min(v.length - 1 - nspan, s + fx * span - fx * nspan));
                    // Zooming out to nearly the whole series resets the window to unset, so
                    // ensureWindow picks the default range again.
                    if (nspan >= v.length - 1.01f) { zs = 0f; ze = -1f; }
                    else { zs = ns; ze = ns + nspan; }
                    invalidate();
                    return true;
                }
            });

            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(Ui.dp(c, 1.8f));
            line.setStrokeJoin(Paint.Join.ROUND);
            grid.setColor(0x0FFFFFFF);        // ~6% white
            grid.setStrokeWidth(Ui.dp(c, 1));
            lab.setColor(0xFFA2A2A2);
            lab.setTextSize(Ui.dp(c, 11.5f));
            lab.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            dash.setStyle(Paint.Style.STROKE);
            dash.setStrokeWidth(Ui.dp(c, 1));
            // Dashes are 2 dp on and 3 dp off.
            dash.setPathEffect(new DashPathEffect(new float[]{Ui.dp(c, 2), Ui.dp(c, 3)}, 0));
            tagTxt.setColor(0xFFFFFFFF);
            tagTxt.setTextSize(Ui.dp(c, 12));
            tagTxt.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }

        double[] hh;
        double[] ll;
        boolean candles = false;
        double[] o;

        long tickAt = 0;
        long barMs = 0;                               // ms per bar
        boolean jupLive;
        String jupIv;
        View.OnTouchListener none;

        private float[] edStart;                       // selected shape's pixel coords when the drag began
        private int editMode;                          // 1 drags the first point, 3 moves the whole shape, else the second point
        Drawings draw = new Drawings();       // drawing tool state; sel is the shape being edited

        /**
         * Maps x to a bar index and gives haptic feedback only when the index changes, so a slow
         * drag within one bar stays silent. Y is clamped to the plot band from gTop to gTop + gH,
         * and the scrub listener is told the new index.
         */
        private void crossAt(float x, float y) {
            int i = idxAtX(x, plotW());
            if (i != touch) AppFeel.tick(this);
            crossX = x; touch = i;
            crossY = Math.max(gTop, Math.min(gTop + gH, y));
            if (scrub != null) scrub.at(touch);
            invalidate();
        }
        /**
         * Resets every crosshair field to its "none" value and sends −1 to the scrub listener,
         * matching the sentinel used for touch.
         */
        private void crossOff() {
            crossOn = false; crossY = -1f; crossX = -1f; touch = -1;
            if (scrub != null) scrub.at(-1);
            invalidate();
        }

        private float slideTotal;
        private long slideT0 = 0;
        private float slideDone;
        private int slideMs;
        /**
         * The formatters are fixed to Locale.US, so month names and digits do not follow the
         * device locale.
         */
        private final SimpleDateFormat fHMS = new SimpleDateFormat("HH:mm:ss", Locale.US);
        private final SimpleDateFormat fHM = new SimpleDateFormat("HH:mm", Locale.US);
        private final SimpleDateFormat fMD = new SimpleDateFormat("MMM d", Locale.US);
        private final SimpleDateFormat fMo = new SimpleDateFormat("MMM", Locale.US);
        private final SimpleDateFormat fYr = new SimpleDateFormat("yyyy", Locale.US);

        int upCol = 0xFF2EE6A8;
        int downCol = 0xFFF2554A;
        private final Paint cdl = new Paint(Paint.ANTI_ALIAS_FLAG);

        float drawn = 1f;

        List<Thesis> theses = new ArrayList<>();
        private final Paint th = new Paint(Paint.ANTI_ALIAS_FLAG);
        List<Swap> swaps = new ArrayList<>();
        boolean showSwaps = true;
        private final Paint sw = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint swTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
        List<Mark> marks = new ArrayList<>();
        private final Paint mk = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mkTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edT = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean pinching = false;

        final float[] exY = {Float.NaN, Float.NaN};
        boolean slideOn = false;
        private final RectF barDel = new RectF(), barDone = new RectF(), barEdit = new RectF();

        /**
         * Needs a selected shape and the edStart snapshot; otherwise it does nothing. In move mode
         * (3) the total finger offset since touch-down (dX, dY) is added to the start pixels and
         * converted back to time and price. Because each step starts from the snapshot, errors
         * from repeated conversion do not build up.
         */
        private void applyEdit(float x, float y) {
            Drawings.Shape s = draw.sel;
            if (s == null || edStart == null) return;
            boolean pt = draw.onePoint(s.kind);
            if (editMode == 3) {
                float dx = x - dX, dy = y - dY;
                s.t1 = timeForX(edStart[0] + dx); s.p1 = valueForY(edStart[1] + dy);
                if (pt) { s.t2 = s.t1; s.p2 = s.p1; }   // a one-point shape moves as one
                else { s.t2 = timeForX(edStart[2] + dx); s.p2 = valueForY(edStart[3] + dy); }
                return;
            }
            // In point edits x is clamped to the plot width but y is not. The price then passes
            // through snap with the finger position.
            float xc = Math.max(0, Math.min(gW, x));
            long t = timeForX(xc);
            double p = snap(xc, y, valueForY(y));
            // A horizontal line takes only the price and a vertical line only the time; one-point
            // shapes take both at once. For two-point shapes, editMode 1 moves the first point and
            // any other mode the second.
            if ("hline".equals(s.kind)) { s.p1 = s.p2 = p; return; }
            if ("vline".equals(s.kind)) { s.t1 = s.t2 = t; return; }
            if (pt) { s.t1 = s.t2 = t; s.p1 = s.p2 = p; return; }
            if (editMode == 1) { s.t1 = t; s.p1 = p; } else { s.t2 = t; s.p2 = p; }
        }

        // Visible span in bars, kept between 2 and roughly one bar per 0.6 dp of plot width.
        private float clampSpan(float f) {
            // For example, with a plot width of 300 px and density 2 the cap is 300 / 1.2 = 250
            // bars. A request for 1000 becomes 250, and a request for 1 becomes 2. The cap never
            // falls below 4.
            return Math.max(2f, Math.min(Math.max(4f,
                    plotW() / Math.max(1f, getResources().getDisplayMetrics().density * 0.6f)), f));
        }

        private float dpf(float f) {
            return Ui.dp(getContext(), f);
        }

        /**
         * Does nothing for a null shape. Otherwise it opens a dialog prefilled with the note, with
         * the cursor at the end. Save passes the shape and field to saveNote; Cancel discards the
         * edit.
         */
        private void editNote(Drawings.Shape s) {
            if (s == null) return;
            EditText t = new EditText(getContext());
            t.setText(s.text == null ? "" : s.text);
            t.setSelection(t.getText().length());
            new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Edit note").setView(t)
                    .setPositiveButton("Save", (d, w) -> saveNote(s, t, d, w))
                    .setNegativeButton("Cancel", null).show();
        }

        /**
         * Runs only while the window is unset. A sparse series gets minSlots slots from −0.5 to
         * minSlots−0.5, so each index sits centered in its slot. Otherwise the window covers the
         * whole series, with ze at least 1 so even a one-point series has a nonzero span.
         */
        private void ensureWindow() {
            if (ze >= 0) return;
            if (sparse()) { zs = -0.5f; ze = minSlots - 0.5f; }
            else { zs = 0f; ze = Math.max(1, v.length - 1); }
        }

        /** Signed percent; a value that rounds to zero as displayed gets no sign. */
        private static String exSPct(double p) {
            double m = Math.abs(p);
            // The zero test matches the printed precision: whole units at 100 and above, one
            // decimal below 100. So −0.04 prints as 0.0% with no sign, while −0.05 prints as
            // −0.1%. Negative values use a true minus sign, not a hyphen.
            boolean zero = m >= 100 ? Math.round(m) == 0 : Math.round(m * 10) == 0;
            return (zero ? "" : p < 0 ? "−" : "+")
                    + String.format(Locale.US, m >= 100 ? "%,.0f" : "%.1f", m) + "%";
        }

        /** Signed dollar amount; a value that rounds to zero as displayed gets no sign. */
        public static String exSUsd(double d) {
            double m = Math.abs(d);
            // Uses whole units at 100 and above and cents below 100, so −0.004 loses its sign but
            // −0.005 keeps it.
            boolean z = m >= 100 ? Math.round(m) == 0 : Math.round(m * 100) == 0;
            return (z ? "" : d < 0 ? "−" : "+") + exUsd(d);
        }
    }

    /** Compact number with a k/M suffix. */
    public static String shortK(double v) {
        // The sign comes from v itself, and the tiers use the magnitude. For example, 1234 gives
        // "1.2k" and 2,000,000 gives "2M". A value such as 999.96 rounds to "1000" without a
        // suffix, because the tier is chosen before rounding.
        double a = Math.abs(v);
        if (a >= 1e6) return trim(v / 1e6) + "M";
        if (a >= 1e3) return trim(v / 1e3) + "k";
        return trim(v);
    }

    /**
     * Removes only a trailing ".0", so 3.0 becomes "3" and 3.5 stays "3.5".
     */
    private static String trim(double v) {
        String s = String.format(Locale.US, "%.1f", v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** Compact signed dollar amount with a K/M/B suffix. */
    public static String mc(double v) {
        // Formats the magnitude and puts the sign before the dollar sign. For example, −2.5e6
        // gives "-$2.5M". Below 1000 no decimals are shown, so 999.6 prints "$1000".
        double a = Math.abs(v);
        String s = v < 0 ? "-" : "";
        if (a >= 1e9) return s + "$" + String.format(Locale.US, "%.1fB", a / 1e9);
        if (a >= 1e6) return s + "$" + String.format(Locale.US, "%.1fM", a / 1e6);
        if (a >= 1e3) return s + "$" + String.format(Locale.US, "%.1fK", a / 1e3);
        return s + "$" + String.format(Locale.US, "%.0f", a);
    }

    public static Drawable glow(Context c, int color) {
        GradientDrawable.Orientation down = GradientDrawable.Orientation.TOP_BOTTOM;
        new GradientDrawable(down, new int[]{0, 0, 0xFF1D1D1D});
        // A zero color means no accent.
        if (color == 0) {
            // No accent: only a one-pixel divider along the bottom.
            GradientDrawable mute = new GradientDrawable();
            mute.setColor(0);
            LayerDrawable sunk = new LayerDrawable(new Drawable[]{
                    mute, new ColorDrawable(0xFF1D1D1D)});
            sunk.setLayerGravity(1, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
            sunk.setLayerHeight(1, 1);
            return sunk;
        }
        // Accent: a fade from the left edge, a solid left bar and the bottom divider.
        LayerDrawable lit = new LayerDrawable(new Drawable[]{
                new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{Ui.alpha(color, 0.22f), Ui.alpha(color, 0.06f),
                                Ui.alpha(color, 0f)}),
                new ColorDrawable(color),
                new ColorDrawable(0),
                new ColorDrawable(0xFF1D1D1D)});
        // Layer sizes are in pixels: the fade is 56 dp wide at the start edge, the solid bar is at
        // least 2 px wide, and the bottom divider is 1 px tall.
        lit.setLayerGravity(0, Gravity.START | Gravity.FILL_VERTICAL);
        lit.setLayerWidth(0, Ui.dp(c, 56f));
        lit.setLayerGravity(1, Gravity.START | Gravity.FILL_VERTICAL);
        lit.setLayerWidth(1, Math.max(2, Ui.dp(c, 2.5f)));
        lit.setLayerGravity(2, Gravity.END | Gravity.FILL_VERTICAL);
        lit.setLayerWidth(2, 0);
        lit.setLayerGravity(3, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        lit.setLayerHeight(3, 1);
        return lit;
    }

    /** Radial glow of the given color fading out at radius r. */
    public static Drawable halo(int c, float r) {
        // The center is the color at 42% alpha and fades to fully transparent at radius r, in
        // pixels.
        GradientDrawable g = new GradientDrawable();
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g.setColors(new int[]{Ui.alpha(c, 0.42f), Ui.alpha(c, 0f)});
        g.setGradientRadius(r);
        return g;
    }

    /** Three faint nested outlines under a tinted box with a strong rim. */
    public static Drawable step(Context c, int color) {
        // The guides get alphas of 5%, 10% and 20% and corner radii of 9, 7 and 5 dp, each with a
        // 3 dp stroke.
        GradientDrawable[] guides = new GradientDrawable[3];
        float[] a = {0.05f, 0.10f, 0.20f};
        for (int i = 0; i < 3; i++) {
            guides[i] = new GradientDrawable();
            guides[i].setCornerRadius(Ui.dp(c, 9 - i * 2));
            guides[i].setColor(0);
            guides[i].setStroke(Ui.dp(c, 3), Ui.alpha(color, a[i]));
        }
        GradientDrawable sig = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF020202, 0xFF040404, Ui.alpha(color, 0.07f)});
        sig.setCornerRadius(Ui.dp(c, 5));
        sig.setStroke(Ui.dp(c, 1.5f), Ui.alpha(color, 0.95f));
        LayerDrawable mark = new LayerDrawable(new Drawable[]{guides[0], guides[1], guides[2], sig});
        // Layers 1 to 3 are inset 2, 4 and 6 dp, while layer 0 is not inset. Each guide nests
        // inside the previous one, and the rimmed box sits innermost.
        for (int i = 1; i < 4; i++) {
            int inset = Ui.dp(c, i * 2);
            mark.setLayerInset(i, inset, inset, inset, inset);
        }
        return mark;
    }
}
