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
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the AxisChart view as a nested static class.
 * Shared drawing pieces: the axis chart, toggles, the logo and the small sparklines.
 */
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
        a.addUpdateListener(f -> onFrame(d, v, f));
        // End and cancel both force 1, so an interrupted animation never leaves the view frozen
        // part way.
        a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator an) { d.at(1f); v.invalidate(); }
            @Override public void onAnimationCancel(Animator an) { d.at(1f); v.invalidate(); }
        });
        a.start();
    }

    /** One drawOn frame: passes the eased fraction to the callback and redraws the view. */
    static void onFrame(Draw d, View v, ValueAnimator f) {
        d.at((Float) f.getAnimatedValue());
        v.invalidate();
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

    /**
     * Line/candle chart with pinch zoom, crosshair scrub, drawing tools and an exit overlay.
     * The drawn price chart: zoom window, cross line, drawing tools and exit (take profit / stop loss) tags.
     * Chart with a time axis at the bottom and an optional value scale on the right. Price/balance chart view.
     */
    public static final class AxisChart extends View {
        public interface ExitDrag { void moved(double tp, double sl, boolean confirm); }

        // Buy/sell markers anchored to a timestamp.
        public static final class Mark {
            double pnl; long at; long born; boolean buy;
        }

        /** A buy/sell swap marker on the time axis. */
        public static final class Swap {
            long at; double usd; boolean buy; String who;
        }

        /** A thesis marker on the time axis. */
        public static final class Thesis {
            long at; String text, who;
        }

        // Time spacings in ms, from one second up to seven days.
        /**
         * Candidate tick spacings in milliseconds, from one second up to seven days, in ascending
         * order. roundTimes takes the first entry that is at least one bar long and still gives no
         * more than maxTicks ticks, so the order must stay ascending.
         */
        static final long[] TIME_STEPS = {1000L, 2000L, 5000L, 10000L, 15000L, 30000L, 60000L, 120000L, 300000L,
                600000L, 900000L, 1800000L, 3600000L, 7200000L, 10800000L, 21600000L, 43200000L, 86400000L,
                172800000L, 604800000L};

        /**
         * v.length bounds all window math. Pinch needs at least 12 points, and the window never
         * reaches past index length−1.
         * Both arrays start empty, so every length >= 2 check fails until data is assigned.
         * v and t are parallel value and timestamp arrays; paintMarks draws nothing unless they
         * have equal length and at least two entries, and fmt formats the right-axis price labels.
         * Values parallel to t. The marker painters draw nothing unless both arrays have the same
         * length and at least two entries.
         * v and t are parallel arrays; the time-based paths in xAt and xForTime only run when
         * their lengths match.
         */
        double[] v = new double[0];
        long[] t = new long[0]; // bar index -> epoch millis, for the time ruler
        Fmt fmt = new DispatchFmt(12); // value formatter; callers may replace it
        boolean timeOfDay = true; // time ruler format: true for intraday, false for month days
        /**
         * -1 means no bar is picked; keepCross writes it whenever the cross line is not held.
         * Bar index under the finger; the crosshair is drawn only when 0 <= touch < v.length, so
         * -1 hides it.
         */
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
        boolean leftLabels = false; // small value marks on the left edge (mini-charts)
        boolean showTimes = true;
        boolean smooth = false, byTime = false; // cubic curve through the points; x axis plots real time instead of point spacing
        boolean gridLines = true; // faint horizontal grid lines
        // one animation frame of the current slide
        private final Runnable slider = this::slideStep;
        int steps = 6; // horizontal grid/label density

        boolean showMa = false, showVol = false;
        final Paint ma = new Paint(Paint.ANTI_ALIAS_FLAG), bars = new Paint(Paint.ANTI_ALIAS_FLAG);
        double[] vol;

        // Visible window over the series, in index units; ze < 0 means not set yet (see ensureWindow).
        /**
         * zs and ze are fractional indices into v, not pixels. While ze is below zero, keepOnData
         * and followNew do nothing.
         */
        float zs = 0f, ze = -1f;
        /**
         * Finger y in pixels; the horizontal crosshair appears only in touch mode when this lies
         * inside the plot band, so -1 hides it.
         */
        float crossY = -1f;
        float crossX = -1f;
        boolean crossOn;
        // Posted on touch-down; fires the held cross line when the finger stays put for a long press.
        private final Runnable holdCheck = this::startHoldCross;
        /**
         * Slot count roundTimes spreads ticks over when sparse() holds. Used only when sparse() is
         * true, as the bar count that sets both bar width and the ruler's slot spacing. In sparse
         * mode xAt centres point i in slot i of minSlots; for example, with minSlots 10 and width
         * 500, i=2 lands at 125.
         */
        int minSlots = 0; // minimum visible bar count; 0 = no fixed width
        int openBars = 0;
        float topInset = 0f;       // extra top row reserved by the host
        float tickX = -1E09f;
        // cursor spark: normalised 0..1 position riding the curve, or -1 when idle
        float spark = -1f;
        double gLo, gSpan;
        /**
         * NaN means there is no conversion; lastUsd and the geometry branch of exStart both need a
         * positive value. Exits need this above zero; the NaN default fails that test, so exits stay
         * hidden until it is set.
         */
        double usdK = Double.NaN;
        boolean exOn = false, exIf = false, exChipDown = false;
        /**
         * exState 1 and 4 draw dashed lines and a hollow-circle chip, 2 and 3 a lit chip; any
         * other value gets the "Tap to turn off" text without the lit style, and exChipR holds the
         * chip bounds from the last paint.
         */
        int exState = 0;
        /**
         * When the scale is not held, onDraw copies the computed range into these each frame, so
         * turning on manualY freezes exactly what was last shown.
         */
        double mLo, mHi;
        boolean manualY = false; // touch mode: hold the y scale at mLo..mHi
        Runnable exChipTap;
        int[] exStepPct;
        /**
         * exLadder, when non-null, replaces the whole second line of the TP tag; exStepP lists
         * levels for dashed guides, with non-positive entries skipped.
         */
        double[] exStepP;
        String exLadder = null;
        /**
         * Called without a null check on every drag step and again on release, so it must be set
         * before any exit line can be grabbed.
         */
        ExitDrag exitDrag;
        // Exit levels; NaN = unset.
        /**
         * NaN means the level is unset; exitAxisYs returns null while both exTp and exSl are NaN.
         */
        double exTp = Double.NaN;
        double exSl = Double.NaN;
        long exAt = 0L;
        double exEntry = Double.NaN;
        /**
         * exAmt above zero counts as a bought position and turns on the USD figures and the "You"
         * or "Buy" entry tag; usdK scales each level before it is formatted for the axis.
         */
        double exAmt = Double.NaN;
        double exPnl = Double.NaN;
        double exPnlPct = Double.NaN;
        /**
         * Emptied on every frame that skips the exits, so a stale chip rect never outlives its
         * drawing.
         */
        final RectF exChipR = new RectF(); // rect of the exit chip, empty when not drawn
        // exDragQ: -1 none, 0 = TP, 1 = SL.
        /**
         * -1 means no drag; 0 drags the take profit and 1 the stop loss, which also index exY and
         * exTagR.
         */
        int exDragQ = -1;
        /**
         * Bounds of the TP and SL tags as returned by exTag; an entry keeps its old bounds while
         * that level is unset.
         */
        final RectF[] exTagR = {new RectF(), new RectF()};
        /**
         * exHx keeps the grip x last used; lastTagR, when non-empty, blocks any axis label that
         * overlaps it vertically.
         */
        float exHx = Float.NaN;
        Runnable refreshSwaps;
        boolean fadeIn = false;
        /**
         * Set to 1 when a pinch starts.
         */
        private int mode = 0;
        boolean finger = false;
        /**
         * Plot geometry read by the coordinate methods; valueForY and yForValue divide by gH and
         * gSpan, so both must be non-zero before either is called. Written after the grid, curve
         * and swaps are drawn, and before theses, marks and drawings, so those painters see this
         * frame's mapping.
         */
        float gH;                  // plot mapping of the last frame, set by onDraw()
        float gW;                  // plot width (excl. the value gutter)
        float gTop;                // plot top
        /**
         * Percent labels need a positive first value: with y[0] <= 0, scale 2 falls back to
         * formatted values.
         */
        int scale; // 0 linear, 1 log, 2 percent change from the first bar
        Views.Scrub scrub;
        ScaleGestureDetector sgd;
        // touch mode: the view scrolls and a crosshair reads the value at crossY
        /**
         * When set and a zoom window exists, vs and ve return zs and ze unclamped, so the window
         * may reach past the series ends.
         */
        boolean tvTouch;
        double zigF;
        String indKey = "";
        final RectF lastTagR = new RectF(); // rect of the last-price tag

        // Ride tag state.
        // last price and its y: drive the follow-along ride
        float rideY = Float.NaN;
        /**
         * Set to the previous frame's rideY when the last price changes while no glide is running.
         */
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
        /**
         * True only when scale is 1; the sparse ±1% floor is applied only when this is false and
         * scale is 0.
         */
        private boolean logNow; // set at the top of onDraw()
        private VelocityTracker vt;
        private long flingT;
        private float flingV;
        ValueAnimator glide;
        /**
         * Baseline captured by startPinch: finger spread, window span and the index under the
         * pinch midpoint.
         */
        private float pinD0, pinIdx0, pinSpan0;
        private boolean pinOn;
        // Axis drags: held price range and finger y at touch-down on the right axis, visible span and
        // finger x at touch-down on the time ruler.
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

        // OHLC layers; candles are skipped unless every series matches the value series in length
        double[] hh;
        double[] ll;
        boolean candles = false;
        double[] o;

        long tickAt = 0;
        /**
         * Bar duration in milliseconds. When it is zero or less, roundTimes derives it from the
         * last two timestamps. slideBy uses it to pick a 1000 ms linear slide for bars of one
         * second or less. Also the bar length for the live count-down.
         */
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

        /**
         * Slide state: slideTotal is the index distance of the current slide and slideDone the
         * part already added to zs and ze.
         */
        private float slideTotal;
        private long slideT0 = 0;
        private float slideDone;
        private int slideMs;
        /**
         * The formatters are fixed to Locale.US, so month names and digits do not follow the
         * device locale.
         * Label formats chosen by tick granularity: fHMS for sub-minute steps, fHM for other
         * intraday steps, fMD for day boundaries, fMo for months and fYr in place of January.
         */
        private final SimpleDateFormat fHMS = new SimpleDateFormat("HH:mm:ss", Locale.US);
        private final SimpleDateFormat fHM = new SimpleDateFormat("HH:mm", Locale.US);
        private final SimpleDateFormat fMD = new SimpleDateFormat("MMM d", Locale.US);
        private final SimpleDateFormat fMo = new SimpleDateFormat("MMM", Locale.US);
        private final SimpleDateFormat fYr = new SimpleDateFormat("yyyy", Locale.US);

        int upCol = 0xFF2EE6A8; // candle colors for up and down bars
        int downCol = 0xFFF2554A;
        private final Paint cdl = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Values below 1 clip the drawing to that fraction of the width and skip every overlay
         * after the spark.
         */
        float drawn = 1f; // left-to-right reveal: 0 → 1

        List<Thesis> theses = new ArrayList<>();
        private final Paint th = new Paint(Paint.ANTI_ALIAS_FLAG);
        List<Swap> swaps = new ArrayList<>();
        boolean showSwaps = true; // swap-rate markers
        private final Paint sw = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint swTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * mk and mkTxt are shared by every mark drawn in a frame, so each use sets the style,
         * colour and size it needs.
         */
        List<Mark> marks = new ArrayList<>();
        private final Paint mk = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mkTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edP = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * edT is reused by noteW, which resets its text size on every call.
         */
        private final Paint edT = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean pinching = false;

        /**
         * Screen Y of the take profit and stop loss lines; NaN entries are skipped when exitTouch
         * measures finger distance. These, exTagR and exHx are cleared before the overlays each
         * full frame, so only this frame's exits can fill them.
         */
        final float[] exY = {Float.NaN, Float.NaN}; // exit line y positions, reset each frame
        boolean slideOn = false;
        /**
         * Hit rectangles of the Delete, Done and Edit chips. They are emptied when no drawing is
         * selected, so RectF.contains never matches a stale chip.
         */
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
         * the cursor at the end. Save passes the shape and field to applyEditedNote; Cancel discards the
         * edit.
         */
        private void editNote(Drawings.Shape s) {
            if (s == null) return;
            EditText t = new EditText(getContext());
            t.setText(s.text == null ? "" : s.text);
            t.setSelection(t.getText().length());
            new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Edit note").setView(t)
                    .setPositiveButton("Save", (d, w) -> applyEditedNote(s, t, d, w))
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

        /**
         * Replaces the series and its times. In touch mode a window that showed the newest bar
         * keeps following it, and a held cross line re-picks its bar. The first data reveals the
         * line from the left, with the spark riding along as it draws.
         */
        public void set(double[] now, long[] nowTimes) {
            boolean birth = v.length < 2;
            int before = v.length;
            v = now == null ? new double[0] : now;
            t = nowTimes == null ? new long[0] : nowTimes;
            if (tvTouch && ze >= 0) { followNew(before); keepOnData(); }
            keepCross();
            if (birth && v.length >= 2 && isAttachedToWindow()) {
                Look.drawOn(this, 700L, this::setDrawn);
                ValueAnimator ride = ValueAnimator.ofFloat(0f, 1f);
                ride.setDuration(700L);
                ride.setInterpolator(Motion.EASE);
                ride.addUpdateListener(this::sparkStep);
                ride.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator an) { spark = -1f; invalidate(); }
                });
                ride.start();
            }
            invalidate();
        }

        /** A series with fewer points than minSlots is laid out over minSlots fixed slots. */
        private boolean sparse() {
            return minSlots > 0 && v.length < minSlots;
        }

        /**
         * Time at a fractional index: interpolated between bars, and extrapolated past either end
         * at the rate of the first or last bar.
         */
        private long timeAtIdx(float idx) {
            if (t.length < 2) return t.length == 0 ? 0L : t[0];
            int i = Math.max(0, Math.min(t.length - 2, (int) Math.floor(idx)));
            return t[i] + (long) ((idx - i) * (t[i + 1] - t[i]));
        }

        /** Time at plot x; the inverse of xForTime. */
        private long timeForX(float x) {
            float f = x / Math.max(1f, gW);
            if (byTime && t.length == v.length && t.length > 1 && t[t.length - 1] > t[0]) {
                long from = timeAtIdx(vs()), to = timeAtIdx(ve());
                return from + (long) (f * (double) (to - from));
            }
            return timeAtIdx(sparse() ? f * minSlots - 0.5f : vs() + f * (ve() - vs()));
        }

        /**
         * With the magnet on, pulls the price p to the open, high, low or close of the bar under x
         * that lies nearest the finger's y, within 16 dp; otherwise p is kept.
         */
        private double snap(float x, float y, double p) {
            if (!draw.magnet) return p;
            int i = idxAtX(x, plotW());
            double best = p;
            float reach = dpf(16f);
            for (double[] s : new double[][]{v, o, hh, ll}) {
                if (s == null || i >= s.length) continue;
                float d = Math.abs(yForValue(s[i]) - y);
                if (d < reach) { reach = d; best = s[i]; }
            }
            return best;
        }

        /**
         * Exit chip taps and TP/SL drags come first (exitTouch). Outside touch mode a finger scrubs
         * the crosshair and two fingers pinch through sgd. In touch mode an armed tool draws a
         * shape, the selected drawing moves by a handle or as a whole, the Delete/Done/Edit chips
         * act, the right axis stretches the held price scale and the time ruler the visible span,
         * one finger pans (flinging on release), two fingers pinch, and a long press holds the
         * cross line, which stays until a tap. A tap selects the drawing under it; a double tap
         * returns to the automatic price scale.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (v.length < 2) return false;
            if (exitTouch(e)) return true;
            int action = e.getActionMasked();
            float x = e.getX(), y = e.getY();
            if (!tvTouch) {
                sgd.onTouchEvent(e);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    finger = false; pinching = false; crossOff(); return true;
                }
                finger = true;
                if (!pinching && !sgd.isInProgress()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    crossAt(x, y);
                }
                return true;
            }
            if (vt == null) vt = VelocityTracker.obtain();
            vt.addMovement(e);
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    finger = true; held = false; pinOn = false; mode = 0; editMode = 0; edStart = null;
                    dX = lX = x; dY = lY = y; dT = e.getEventTime();
                    flingV = 0f; removeCallbacks(glider);
                    Drawings.Shape sel = pickedOk() ? draw.sel : null;
                    if (draw.tool != null && !draw.locked && !draw.hidden) {
                        // an armed tool starts a new shape under the finger
                        Drawings.Shape s = new Drawings.Shape();
                        s.kind = draw.tool; s.unit = draw.unit;
                        float xc = Math.max(0, Math.min(gW, x));
                        s.t1 = s.t2 = timeForX(xc); s.p1 = s.p2 = snap(xc, y, valueForY(y));
                        draw.live = s; mode = 3;
                    } else if (sel != null && barDel.contains(x, y)) {
                        draw.shapes.remove(sel); draw.sel = null; draw.save(getContext()); mode = 3;
                    } else if (sel != null && barDone.contains(x, y)) {
                        draw.sel = null; mode = 3;
                    } else if (sel != null && barEdit.contains(x, y)) {
                        editNote(sel); mode = 3;
                    } else if (sel != null && ((editMode = handleAt(sel, x, y)) > 0 || hits(sel, x, y, dpf(14)))) {
                        // a handle drags its point (1, 2), the body moves the whole shape (3)
                        if (editMode == 0) editMode = 3;
                        edStart = new float[]{xForTime(sel.t1), yForValue(sel.p1), xForTime(sel.t2), yForValue(sel.p2)};
                        mode = 3;
                    } else if (rightAxis && x > plotW()) {
                        mode = 5; axY0 = y; axHi0 = mHi; axLo0 = mLo;
                    } else if (gH > 0 && y > gTop + gH) {
                        ensureWindow(); mode = 6; axX0 = x; axS0 = ze - zs;
                    } else if (crossOn) {
                        mode = 4; crossAt(x, y);
                    } else {
                        postDelayed(holdCheck, ViewConfiguration.getLongPressTimeout());
                    }
                    if (mode != 0) getParent().requestDisallowInterceptTouchEvent(true);
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (mode == 0 || mode == 2 || mode == 4) {
                        removeCallbacks(holdCheck); crossOff();
                        startPinch(e, plotW());
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // down to one finger: the pinch ends, the rest of the gesture does nothing
                    if (e.getPointerCount() <= 2) pinOn = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float mx = x - lX;
                    lX = x; lY = y;
                    if (mode == 0 && Math.abs(x - dX) > slop && Math.abs(x - dX) >= Math.abs(y - dY)) {
                        // a sideways drag pans, from where the finger went down
                        removeCallbacks(holdCheck); mode = 2; mx = x - dX;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (mode == 0 && Math.abs(y - dY) > slop) {
                        removeCallbacks(holdCheck);   // an upright drag is left to the parent
                    }
                    switch (mode) {
                        case 1:
                            if (pinOn && e.getPointerCount() >= 2) {
                                // the index under the fingers' midpoint stays put
                                float span = clampSpan(pinSpan0 * pinD0 / Math.max(1f, spread(e)));
                                zs = pinIdx0 - midX(e) / plotW() * span; ze = zs + span;
                                keepOnData(); invalidate();
                            }
                            break;
                        case 2: panPx(mx); break;
                        case 3: {
                            Drawings.Shape s = draw.live;
                            if (s != null) {
                                float xc = Math.max(0, Math.min(gW, x));
                                s.t2 = timeForX(xc); s.p2 = snap(xc, y, valueForY(y));
                                if (draw.onePoint(s.kind)) { s.t1 = s.t2; s.p1 = s.p2; }
                            } else applyEdit(x, y);
                            invalidate();
                            break;
                        }
                        case 4: crossAt(x, y); break;
                        case 5: {
                            // down widens the held price range around its middle, up narrows it
                            double mid = (axHi0 + axLo0) / 2, half = (axHi0 - axLo0) / 2 * Math.pow(2, (y - axY0) / Math.max(1f, gH));
                            mLo = mid - half; mHi = mid + half; manualY = true;
                            invalidate();
                            break;
                        }
                        case 6: {
                            // right shows fewer bars, left more; the right end stays
                            zs = ze - clampSpan(axS0 * (float) Math.pow(2, (axX0 - x) / plotW()));
                            keepOnData(); invalidate();
                            break;
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    removeCallbacks(holdCheck);
                    boolean up = action == MotionEvent.ACTION_UP;
                    boolean tap = up && Math.hypot(x - dX, y - dY) < slop
                            && e.getEventTime() - dT < ViewConfiguration.getLongPressTimeout();
                    if (mode == 2 && up) {
                        // the glider keeps panning at the release speed and slows down
                        vt.computeCurrentVelocity(1000);
                        flingV = vt.getXVelocity(); flingT = SystemClock.uptimeMillis();
                        postOnAnimation(glider);
                    } else if (mode == 3 && draw.live != null) {
                        Drawings.Shape s = draw.live;
                        draw.live = null;
                        if (up && (draw.onePoint(s.kind) || !tap)) {
                            if ("note".equals(s.kind)) {
                                // a note is stored only once it has its text
                                EditText t = new EditText(getContext());
                                new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                                        .setTitle("Add note").setView(t)
                                        .setPositiveButton("Add", (d, w) -> addNoteWithText(s, t, d, w))
                                        .setNegativeButton("Cancel", null).show();
                            } else { draw.shapes.add(s); draw.save(getContext()); }
                        }
                    } else if (mode == 3 && edStart != null) {
                        draw.save(getContext());
                    } else if (mode == 4 && !held && tap) {
                        crossOff();
                    } else if (mode == 0 && tap) {
                        Drawings.Shape hit = hitShape(x, y);
                        if (hit != null || draw.sel != null) draw.sel = hit;
                        else if (e.getEventTime() - lastTapT < ViewConfiguration.getDoubleTapTimeout()
                                && Math.hypot(x - lastTapX, y - lastTapY) < dpf(32f)) {
                            manualY = false; lastTapT = 0L;
                        } else { lastTapT = e.getEventTime(); lastTapX = x; lastTapY = y; }
                    }
                    finger = false; held = false; pinOn = false; pinching = false;
                    mode = 0; editMode = 0; edStart = null;
                    vt.recycle(); vt = null;
                    invalidate();
                    return true;
                }
            }
            return super.onTouchEvent(e);
        }

        /*
         * Holds a custom Android chart view that overlays exit levels on its right price axis and lets the
         * user drag them. It also hit-tests freehand drawings, shows a held cross line, keeps the visible
         * window on the data, and pins that window to the newest bar. The plot geometry in gTop, gH and gW
         * and the exit line positions in exY and exTagR are shared state that the touch code reads to map
         * fingers to prices and pick drag targets. Static helpers format axis labels and money, round axis
         * steps, build colours and hash strings. Other code reaches private state through static
         * forwarders and accessors.
         */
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
        public static void editNote2(AxisChart chart, Drawings.Shape shape, EditText text, DialogInterface dialog,
                int which) {
            chart.applyEditedNote(shape, text, dialog, which);
        }

        /** The same bridge into addNoteWithText, for the dialog that names a newly placed note. */
        public static void onEditConfirm(AxisChart chart, Drawings.Shape shape, EditText text, DialogInterface dialog,
                int which) {
            chart.addNoteWithText(shape, text, dialog, which);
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

        /** Slowest fling the glider keeps moving, in px/s: the platform's minimum fling velocity. */
        public static float minFlingV(AxisChart chart) {
            return ViewConfiguration.get(chart.getContext()).getScaledMinimumFlingVelocity();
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

        /** Static forwarder for the reveal callback (ChartMapper). */
        public static void onDrawnChanged(AxisChart chart, float drawn) {
            chart.setDrawn(drawn);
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

        /*
         * A chart view that holds a value series with matching timestamps, can map values through log10,
         * and converts values to dollars by dividing by usdK. glideTo either animates the tail of the
         * series when new data only updates or extends it, or replaces everything through set. exStart
         * derives a high/low price band around a price from the current plot geometry. idxAtX maps a touch
         * x to a data index, and hitShape finds the drawing under a touch.
         */
        // Dollar label for an axis step; steps of 1000 and more are shown in thousands ("k").
        public static String stepLabel(double value, double step) {
            if (step >= 1000.0) {
                // Here step/1000 is at least 1, so decimals is always 0: for example, a step of
                // 5000 with value 12000 gives "$12k".
                int decimals = Math.max(0, (int) -Math.floor(Math.log10(step / 1000.0) + 1e-09));
                return "$" + String.format(Locale.US, Outlined.Strings.wrapInt(decimals, "%.", "f"), value / 1000.0) + "k";
            }
            // For example, a step of 0.25 gives floor(-0.60) = -1, so one decimal. The 1e-9 keeps
            // an exact power such as 0.01 at two decimals despite rounding error in log10.
            int decimals = Math.max(0, (int) -Math.floor(Math.log10(step) + 1e-09));
            return "$" + Ui.fmt(decimals == 0 ? "#,##0" : "#,##0." + new String(new char[decimals]).replace('\0', '0'))
                    .format(value);
        }

        private double tv(double value) {
            // The value is clamped to 1e-12 so that zero or negative values do not yield -Infinity
            // or NaN.
            return logNow ? Math.log10(Math.max(value, 1e-12)) : value;
        }

        private double untv(double value) {
            return logNow ? Math.pow(10.0, value) : value;
        }

        public double[] exStart(double aPrice) {
            // By default the high side of the band is 1.25 times the price and the low side 0.85
            // times.
            double defLo = aPrice * 1.25, defHi = aPrice * 0.85;
            double vHi = defLo, vLo = defHi;
            if (gH > 0 && gSpan > 0 && usdK > 0 && v.length >= 2) {
                float y = exYOf(aPrice, gTop, gH, gLo, gSpan);
                // Screen y grows downward. The band reaches 16% of the plot height above the price
                // and 14% below, kept inside the 7%–93% range of the plot.
                float yLo = Math.max(gTop + 0.07f * gH, y - 0.16f * gH);
                float yHi = Math.min(gTop + 0.93f * gH, y + 0.14f * gH);
                double hi = valueForY(yLo) / usdK, lo = valueForY(yHi) / usdK;
                if (hi > 0 && !Double.isInfinite(hi)) vHi = hi;
                if (lo > 0 && !Double.isInfinite(lo)) vLo = lo;
            }
            // With price 100, the high ends up between 105 and 200 and the low between 70 and 95.
            vHi = Math.max(aPrice * 1.05, Math.min(vHi, aPrice * 2.0));
            vLo = Math.max(aPrice * 0.7, Math.min(vLo, aPrice * 0.95));
            return new double[]{vHi, vLo};
        }

        public void fadeBack() {
            fadeIn = false;
            animate().cancel();
            setTranslationY(Ui.dp(getContext(), 10f));
            animate().alpha(1f).translationY(0f).setDuration(360).setInterpolator(new DecelerateInterpolator(2f))
                    .start();
        }

        // Animates the newest point when the new series only updates or extends the tail; otherwise replaces the data.
        public void glideTo(double[] now, long[] nowTimes) {
            if (glide != null) { glide.cancel(); glide = null; }
            if (now == null || nowTimes == null || now.length != nowTimes.length
                    || v.length < 3 || t.length != v.length
                    || Math.abs(now.length - v.length) > 1) { set(now, nowTimes); return; }
            // A partly drawn or hidden chart is replaced without animation.
            if (drawn < 1f || !isShown()) { set(now, nowTimes); return; }
            int newest = -1;
            long oldLast = t[t.length - 1];
            // Only the last three new timestamps are searched for the old last timestamp, and the
            // match must be the newest or second-newest point.
            for (int i = nowTimes.length - 1; i >= Math.max(0, nowTimes.length - 3); i--)
                if (nowTimes[i] == oldLast) { newest = i; break; }
            if (newest < 0 || nowTimes.length - 1 - newest > 1) { set(now, nowTimes); return; }
            // Up to three earlier points must match in time and agree in value within a relative
            // tolerance of 1e-9.
            for (int k = 1; k <= 3; k++) {
                int oi = v.length - 1 - k, nI = newest - k;
                if (oi < 0 || nI < 0) break;
                if (t[oi] != nowTimes[nI] || Math.abs(v[oi] - now[nI]) > Math.abs(v[oi]) * 1e-9) {
                    set(now, nowTimes); return; }
            }
            double settled = v[v.length - 1];
            double[] from = now.clone();
            double[] to = now.clone();
            // The replaced flag is true when a point was appended after the old last one. The old
            // settled value is copied into the matched slot and the new last slot, while from
            // keeps the incoming values for the update listener.
            boolean replaced = newest < now.length - 1;
            to[newest] = settled;
            if (replaced) to[now.length - 1] = settled;
            int before = v.length;
            v = to; t = nowTimes;
            // followNew receives the old length so it can tell how many points were added.
            if (tvTouch && ze >= 0) { followNew(before); keepOnData(); }
            keepCross();
            glide = ValueAnimator.ofFloat(0f, 1f);
            glide.setDuration(replaced ? 600 : 360);
            glide.setInterpolator(new android.view.animation.DecelerateInterpolator(2f));
            int index = newest;
            glide.addUpdateListener(a -> glideStep(replaced, to, index, settled, from, a));
            glide.start();
        }

        public Drawings.Shape hitShape(float x, float w) {
            if (draw.hidden || draw.locked || gW <= 0) return null;
            // The loop walks from the end so later shapes win. Only shapes in the current unit
            // count, within 14 dp.
            for (int i = draw.shapes.size() - 1; i >= 0; i--) {
                Drawings.Shape s = draw.shapes.get(i);
                if (!draw.unit.equals(s.unit)) continue;
                if (hits(s, x, w, dpf(14))) return s;
            }
            return null;
        }

        public int idxAtX(float x, float w) {
            // For example, w = 100, minSlots = 10 and x = 35 give round(3.0) = 3. Math.max(1, w)
            // avoids dividing by zero.
            if (sparse()) return Math.max(0, Math.min(v.length - 1, Math.round(x / Math.max(1, w) * minSlots - 0.5f)));
            float s = vs(), e = ve();
            return Math.max(0, Math.min(v.length - 1,
                              Math.round(s + (e - s) * Math.max(0, Math.min(1, x / Math.max(1, w))))));
        }

        public double lastUsd() {
            // The check !(usdK > 0) also rejects NaN, and results that are non-positive or
            // infinite become NaN.
            if (v == null || v.length < 1 || !(usdK > 0) || Double.isNaN(usdK)) return Double.NaN;
            double value = v[v.length - 1] / usdK;
            return value > 0 && !Double.isInfinite(value) ? value : Double.NaN;
        }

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
        /* ---------- an interactive axis chart, one view ---------- */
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

        /*
         * Draws and feeds small price visuals. AxisChart turns series indices, timestamps and values into
         * canvas coordinates, using a zoom window and scale fields set elsewhere. Toggle and SolLogo paint
         * fixed shapes. Sparks keeps static per-mint point arrays. It paints them into a Spark at once,
         * queues a refresh that Net.MAIN posts step through one job at a time, trims the cache and saves
         * it to sparks.json after a delay. The write itself is handed to Net.POOL as a prebuilt string, so
         * the worker never reads the maps.
         */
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
        public static java.util.Map<String, double[]> getHeld() { return HELD; }
        public static java.util.Map<String, Long> getAt() { return AT; }
        public static java.util.Map<String, Integer> getMiss() { return MISS; }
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
        public static java.util.Map<String, Long> getKeptAt() { return KEPT_AT; }
        /**
         * Mint to kept time; it orders both saving (newest first) and trimming (oldest first).
         */
        private static final java.util.Map<String, Long> KEPT_AT = new java.util.HashMap<>();
        /** Writes through a .tmp file and renames it over the target. */
        static void writeAtomic(java.io.File dest, String payload) {
            try {
                java.io.File tmp = new java.io.File(dest.getPath() + ".tmp");
                java.nio.file.Files.write(tmp.toPath(), payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                // Writing to the .tmp file first means a failed write never touches dest; if the
                // rename fails, the temp file is deleted and the old file stays.
                if (!tmp.renameTo(dest)) tmp.delete();
            } catch (Exception ignored) {}
        }
        /** Persists the 150 most recently kept series, each thinned to at most 48 points. */
        static void writeKept() {
            // Cleared first so a save requested while this runs schedules another pass.
            saving = false;
            java.util.List<java.util.Map.Entry<String, Long>> order = new java.util.ArrayList<>(KEPT_AT.entrySet());
            order.sort(Sparks::compareKeptDesc);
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

        /** Orders kept entries oldest first (trimming). */
        static int compareKeptAsc(java.util.Map.Entry<?, ? extends Number> a, java.util.Map.Entry<?, ? extends Number> b) {
            return Long.compare(a.getValue().longValue(), b.getValue().longValue());
        }
        /** Orders kept entries newest first (saving). */
        static int compareKeptDesc(java.util.Map.Entry<?, ? extends Number> a, java.util.Map.Entry<?, ? extends Number> b) {
            return Long.compare(b.getValue().longValue(), a.getValue().longValue());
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
            order.sort(Sparks::compareKeptAsc);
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

        public static ArrayDeque<Object[]> getQueue() { return QUEUE; }
        public static long getCoolUntil() { return coolUntil; }
        public static void setCoolUntil(long v) { coolUntil = v; }
        public static void finishPump() { pumping = false; }
        public static void scheduleSave() { saveSoon(); }
        public static void scheduleTrim() { trimHeld(); }

        /** Main-thread step of the refresh queue: one request per run, reposted until the queue
         *  is empty, waiting out coolUntil first. The step is Look$Sparks$1, which fetches the
         *  chart of each queued mint. */
        private static final Runnable STEP = new Look$Sparks$1();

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
        /** Static form of the reveal callback (Forwarder kind 4). */
        public static void setDrawn(Spark s, float f) { s.drawn = f; }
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
