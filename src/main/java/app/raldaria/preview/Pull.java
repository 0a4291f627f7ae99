/*
 * Adds pull-to-refresh to a single scrolling child by wrapping it and sliding it down as the user
 * drags from the top. Touch interception decides when a drag begins, and onTouchEvent feeds damped
 * distances into setPulled. setPulled moves the child and redraws a logo that is painted into the
 * gap above it. Releasing past the trigger distance calls start(), which holds the child at the
 * rest offset and runs the Refresh callback. The refresh then ends on the content's next layout
 * once 600 ms have passed, or after 6 s at the latest. The pulled and busy fields are shared by
 * the touch handlers, both animators and dispatchDraw.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

final class Pull extends FrameLayout {

    /**
     * Static, so the decoded logo is shared by every instance and decoded at most once after a
     * successful load.
     */
    private static Bitmap logoBitmap;

    public interface Refresh {
        void refresh();
    }

    private final View child;
    private final Refresh onPull;
    private final int slop;
    private final int trigger;
    /**
     * Pull distances in pixels: trigger is where a release starts a refresh, max caps the drag,
     * and rest is where the child is held while busy.
     */
    private final int max;
    private final int rest;

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();

    private final Paint zPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint zGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint zBand = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF logoRect = new RectF();

    /**
     * Current downward offset of the child in pixels; every change goes through setPulled so the
     * translation, angle and drawing stay in step.
     */
    private float pulled;
    private boolean dragging;
    private float startY;
    private float lastY;

    private boolean busy;
    private float spin;
    private ValueAnimator spinner;
    private ValueAnimator settle;

    /**
     * Wall-clock start of the current refresh; it sets the 600 ms minimum and the phase of the
     * glow pulse and band sweep.
     */
    private long busySince;

    public Pull(final Context context, final View child, final Refresh onPull) {
        super(context);
        this.child = child;
        this.onPull = onPull;
        // Scaled touch slop is the distance a finger must travel before the move counts as a drag
        // rather than a tap.
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        trigger = Ui.dp(context, 64);
        max = Ui.dp(context, 110);
        rest = Ui.dp(context, 60);
        addView(child, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Ui.dp(context, 2.5f));
        ring.setStrokeCap(Paint.Cap.ROUND);
        ring.setColor(Ui.PURPLE);
        disc.setColor(0xFF140D1E);
        setWillNotDraw(false);
    }

    private boolean atTop() {
        // The child is at the top when it cannot scroll further up (negative direction), which is
        // the only time a pull may start.
        return !child.canScrollVertically(-1);
    }

    private void setPulled(final float value) {
        // Fires only on the move that crosses the trigger going downward during a user drag, so it
        // happens once per crossing and not on animated settles.
        if (dragging && !busy && pulled < trigger && value >= trigger) {
            AppFeel.tick(this);
        }
        pulled = value;
        child.setTranslationY(pulled);
        if (!busy) {
            // While idle the angle follows the pull, for example half the trigger distance gives
            // 135 degrees; while busy the spinner animator owns spin.
            spin = pulled / trigger * 270f;
        }
        invalidate();
    }

    private void animateTo(final float target) {
        // Cancelling first stops an earlier settle from pushing stale values after this one starts
        // from the current offset.
        if (settle != null) {
            settle.cancel();
        }
        settle = ValueAnimator.ofFloat(pulled, target);
        settle.setDuration(220);
        settle.setInterpolator(Motion.EASE);
        settle.addUpdateListener(animation -> setPulled((float) animation.getAnimatedValue()));
        settle.start();
    }

    private void start() {
        busy = true;
        busySince = System.currentTimeMillis();
        animateTo(rest);
        spinner = ValueAnimator.ofFloat(0f, 360f);
        spinner.setDuration(800);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(null);
        // Capturing the angle reached by the pull lets the spin continue from there rather than
        // jumping back to zero.
        spinner.addUpdateListener(new AnimatorUpdater(this, spin, 3));
        spinner.start();
        // Exceptions from the callback are swallowed so the spinner still goes through its normal
        // end, at the latest via the 6 s fallback.
        try {
            onPull.refresh();
        } catch (final Exception ignored) {
        }
        // The one-element array lets the finish lambda refer to the listener before it is
        // assigned.
        final ViewTreeObserver.OnGlobalLayoutListener[] box
                = new ViewTreeObserver.OnGlobalLayoutListener[1];
        final Runnable finish = new LayoutTask(this, box, 0);
        box[0] = () -> finish.run();
        // Once the spinner has shown briefly, the next layout of the content ends the refresh.
        postDelayed(new LayoutTask(this, box, 1), 600);
        // Fallback so the spinner never stays up indefinitely.
        postDelayed(() -> finish(box[0]), 6000);
    }

    /** LayoutTask kind 0: a layout of the content ends the refresh. */
    static void runFinish(final Pull pull, final ViewTreeObserver.OnGlobalLayoutListener[] box) {
        // Layouts in the first 600 ms are ignored, so a quick refresh still shows the spinner
        // briefly.
        if (System.currentTimeMillis() - pull.busySince < 600) {
            return;
        }
        pull.finish(box[0]);
    }

    /** LayoutTask kind 1: from 600 ms on, listen for the content's next layout. */
    static void armListener(final Pull pull, final ViewTreeObserver.OnGlobalLayoutListener[] box) {
        if (pull.busy) {
            pull.child.getViewTreeObserver().addOnGlobalLayoutListener(box[0]);
        }
    }

    /** AnimatorUpdater's Pull kind: one spinner frame, turning on from the angle the pull reached. */
    static void updateSpin(final Pull pull, final float base, final ValueAnimator animation) {
        pull.spin = base + (float) animation.getAnimatedValue();
        pull.invalidate();
    }

    private void finish(final ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Several paths can call this for one refresh, namely the layout listener and the
        // fallback; the busy check makes every call after the first do nothing.
        if (!busy) {
            return;
        }
        busy = false;
        try {
            child.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } catch (final Exception ignored) {
        }
        if (spinner != null) {
            spinner.cancel();
        }
        animateTo(0f);
    }

    @Override
    public void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
        // Nothing is drawn until the child has moved at least one pixel.
        if (pulled < 1f) {
            return;
        }
        if (logoBitmap == null) {
            // A failed decode leaves the bitmap null, so the pull still works but no logo is
            // drawn.
            try {
                logoBitmap = BitmapFactory.decodeResource(getResources(), AppRes.drawable.zt_z);
            } catch (final Throwable ignored) {
            }
        }
        if (logoBitmap == null) {
            return;
        }
        final float p = pulled;
        // Progress is the fraction of the trigger distance, clamped to 1; a pull of 32dp against
        // the 64dp trigger gives 0.5.
        final float progress = Math.min(1f, p / trigger);
        // The Z fades in over the first 24dp of the pull.
        final float visibilityT = Math.min(1f, p / Ui.dp(getContext(), 24));
        // The Z grows a bit as you pull toward the trigger, then is held
        // at that final size once you reach it.
        final float zSize = Ui.dp(getContext(), 46) * (0.8f + 0.2f * progress);
        final float cx = getWidth() / 2f;
        // The logo is centred vertically in the gap above the child, halfway down the pull, capped
        // at half of rest plus 6dp so it stops moving once the child is held.
        final float top = Math.min(pulled, rest + Ui.dp(getContext(), 6)) / 2f;
        logoRect.set(cx - zSize / 2f, top - zSize / 2f,
                cx + zSize / 2f, top + zSize / 2f);
        final long elapsed = System.currentTimeMillis() - busySince;
        // While busy the glow pulses between 0.5 and 1 about every 0.9 s; otherwise it starts at
        // 85% progress, so progress 0.925 gives a glow of 0.5 and 1 gives full glow.
        final float glowT = busy ? 0.75f + 0.25f * (float) Math.sin(
                elapsed / 1000.0 * 7.0)
                : Math.max(0f, (progress - 0.85f) / 0.15f);
        if (glowT > 0f) {
            zGlow.setShader(new RadialGradient(cx, top, zSize * 1.05f,
                    new int[]{
                            Ui.alpha(Ui.PURPLE, 0.42f * glowT * visibilityT),
                            Ui.alpha(Ui.PURPLE, 0.12f * glowT * visibilityT),
                            0x00000000},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, top, zSize * 1.05f, zGlow);
        }
        // Draw the Z into an offscreen layer so the scan band below only
        // paints over the Z's own pixels.
        final int layerId = canvas.saveLayer(logoRect, null);
        // Faint grey silhouette of the whole Z.
        dimPaint.setColorFilter(new PorterDuffColorFilter(
                0xFFB8B8B8, PorterDuff.Mode.SRC_IN));
        dimPaint.setAlpha((int) (26 * visibilityT));
        canvas.drawBitmap(logoBitmap, null, logoRect, dimPaint);
        // The Z fills in from BOTTOM to TOP as you pull - reveal growing upward.
        final float reveal = busy ? 1f : progress;
        canvas.save();
        canvas.clipRect(logoRect.left,
                logoRect.bottom - logoRect.height() * reveal,
                logoRect.right, logoRect.bottom);
        zPaint.setAlpha((int) (255 * visibilityT));
        canvas.drawBitmap(logoBitmap, null, logoRect, zPaint);
        canvas.restore();
        if (busy) {
            // A bright band sweeps across the Z every 900 ms while refreshing.
            final float sweep = (elapsed % 900) / 900f;
            // The band centre travels from 0.6 logo-widths left of the logo to 1.6 widths past its
            // left edge, so it enters and leaves beyond both sides of the logo.
            final float bandX = logoRect.left - zSize * 0.6f + zSize * 2.2f * sweep;
            zBand.setShader(new LinearGradient(bandX - zSize * 0.25f, logoRect.top,
                    bandX + zSize * 0.25f, logoRect.bottom,
                    new int[]{0x00000000, 0xD9E8DCFF, 0x00000000},
                    null, Shader.TileMode.CLAMP));
            zBand.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(logoRect, zBand);
            // Requesting another frame while busy keeps the glow and band moving even when nothing
            // else redraws.
            postInvalidateOnAnimation();
        }
        canvas.restoreToCount(layerId);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // While a refresh runs, every gesture goes to the child.
        if (busy) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A fresh gesture resets the drag state and records where the finger went down.
                startY = lastY = event.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                final float dy = event.getY() - startY;
                // The gesture is taken over only once it moves down by more than the slop while
                // the child is already at the top, so upward scrolls and taps reach the child.
                if (!dragging && dy > slop && atTop()) {
                    dragging = true;
                    // Resetting lastY here makes the first drag delta start from the interception
                    // point, so the slop distance is not added to the pull.
                    lastY = event.getY();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                final float dy = event.getY() - lastY;
                lastY = event.getY();
                // The damping grows with the pull. At 0 a 10px move adds 5.5px, at half of max it
                // adds 2.75px, and from 85% of max each move is scaled by 0.15; the result is
                // clamped between 0 and max.
                final float ramp = 1f - Math.min(0.85f, pulled / max);
                setPulled(Math.max(0f, Math.min(max, pulled + dy * 0.55f * ramp)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Only a real lift past the trigger starts a refresh; a cancelled gesture always
                // springs back.
                if (pulled >= trigger && event.getActionMasked()
                        == MotionEvent.ACTION_UP) {
                    start();
                } else {
                    animateTo(0f);
                }
                return true;
            default:
                return true;
        }
    }
}
