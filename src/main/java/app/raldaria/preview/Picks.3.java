/*
 * Drives small view animations through static helpers: most are ValueAnimator update callbacks
 * that turn the animated fraction into positions, colors, alphas or text, and the rest are end
 * actions that put view properties back to rest. Two drawables, a ripple and a diagonal shine, are
 * stepped by these callbacks and added to view overlays for the length of one animation. Some
 * helpers chain through end actions and delays: scanLift leads to scanConfirm and then to
 * scanRemove, and blinkFadeIn calls back into blink until the view is detached or tagged. Shared
 * static state holds the bar listener, the pill label, weakly held rows keyed for the highlight
 * glide, and the views now showing the copy tick. sliderTouch handles a drag-to-confirm slider and
 * keeps its state in one-element arrays supplied by the caller.
 */
package app.raldaria.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/** View-side motions for Picks. */
final class Picks {

    /** Listener for bar movement; receives false once the bar is back down. */
    static java.util.function.Consumer<Boolean> onBarMoved;

    /** Floating pill label, faded out by {@link #hidePill()}. */
    private static TextView pill;

    /** Rows by key, so the highlight can glide between their chosen children. */
    private static final Map<String, WeakReference<ViewGroup>> chosenRow = new HashMap<>();

    /** Views currently showing the copy tick. */
    private static final Map<View, Boolean> ticking = new WeakHashMap<>();

    /** Expanding circle, clipped to its bounds. */
    public static final class RippleDrawable extends Drawable {
        /**
         * Both fields are written directly by rippleStep, because setAlpha below is a no-op, so
         * alpha here is the only alpha that reaches the paint.
         */
        int alpha; float r;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float cx, cy;
        /**
         * The center is fixed at construction, so every frame grows the circle from the same
         * point.
         */
        public RippleDrawable(int color, float x, float y) { p.setColor(color); cx = x; cy = y; }
        @Override public void draw(Canvas canvas) {
            // Clipping to the bounds keeps a circle whose radius is larger than the bounds from
            // painting past them.
            canvas.save(); canvas.clipRect(getBounds());
            p.setAlpha(alpha); canvas.drawCircle(cx, cy, r, p); canvas.restore();
        }
        @Override public void setAlpha(int v) {} @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Diagonal light sweep across the bounds; hidden while k is below zero. */
    public static final class Shine extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); float k = -1f;
        @Override public void draw(Canvas canvas) {
            // k starts at -1, so nothing is drawn until the first shineStep sets it between 0 and
            // 1.
            if (k < 0) return; Rect r = getBounds(); float w = r.width();
            // The band begins at 0.6 widths left of the bounds and moves 2.2 widths in total; with
            // w = 100 and left = 0, k = 0 puts x at -60 with the 50-wide band ending at -10, fully
            // outside, k = 0.5 gives x = 50, and k = 1 gives x = 160, past the right edge.
            float x = r.left - 0.6f * w + 2.2f * w * k;
            // The shader is rebuilt on every draw because its start point moves with k.
            p.setShader(new LinearGradient(x, 0, x + 0.5f * w, r.height() * 0.4f,
                    new int[]{0xE6E6E6, 0x4DE6E6E6, 0xE6E6E6}, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP));
            canvas.save(); canvas.clipRect(r); canvas.drawRect(r, p); canvas.restore();
        }
        @Override public void setAlpha(int a) {} @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private static void notifyBarDown(boolean k) {
        // Only the down event (false) is forwarded, and only while a listener is set.
        if (!k && onBarMoved != null) onBarMoved.accept(false);
    }

    private static void resetBarMargin(View p) {
        // The cast needs MarginLayoutParams; any other layout params type throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) p.getLayoutParams(); lp.bottomMargin = 0;
        p.setLayoutParams(lp); p.setTranslationY(0f);
    }

    private static void blinkAgain(View v) {
        // The loop keeps going only while the view is attached and has no tag, so setting any tag
        // ends the blink cycle.
        if (v.isAttachedToWindow() && v.getTag() == null) blink(v, true);
    }

    private static void blinkFadeIn(View v) {
        // After a 500 ms fade back to full alpha, the end action restarts the blink, which forms
        // the repeat loop.
        v.animate().alpha(1f).setDuration(500).withEndAction(() -> blinkAgain(v)).start();
    }

    private static void cascadeReset(View v) { v.setAlpha(1f); v.setTranslationY(0f); }

    private static void cascadeRescue(View v) {
        // Only views left partly faded after leaving the window are restored, so a view still
        // animating on screen is left alone.
        if (v.getAlpha() < 1 && !v.isAttachedToWindow()) { v.setAlpha(1f); v.setTranslationY(0f); }
    }

    /**
     * from must not be null, since equals is called on it.
     */
    private static void chosenGlide(String key, Object from, Object to) {
        // A cleared weak reference or a missing key makes the method return without doing
        // anything.
        WeakReference<ViewGroup> ref = chosenRow.get(key);
        ViewGroup row = ref == null ? null : ref.get(); if (row == null) return;
        View src = null, dst = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            Object tg = row.getChildAt(i).getTag();
            // Children are matched by tag using equals; if several children share a tag, the last
            // one wins.
            if (from.equals(tg)) src = row.getChildAt(i);
            if (to.equals(tg)) dst = row.getChildAt(i);
        }
        if (src == null || dst == null) return;
        if (dst.getWidth() > 0) glide(row, src, dst);
        else {
            // not laid out yet: glide once the target has a size
            final View start = src, end = dst;
            end.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself before gliding, so later layout passes don't
                    // start the glide again.
                    view.removeOnLayoutChangeListener(this); glide(row, start, end);
                }
            });
        }
    }

    private static void climbGlow(GradientDrawable bg, View row, ValueAnimator a) {
        // amt rises linearly to 1 over the first 20% and then falls back to 0 at the end; k = 0.1
        // gives 0.5, and k = 0.6 gives 1 - 0.4/0.8 = 0.5.
        float k = (float) a.getAnimatedValue(), amt = k < 0.2f ? k / 0.2f : 1 - (k - 0.2f) / 0.8f;
        bg.setColor(Ui.alpha(Ui.PURPLE, 0.14f * amt));
        bg.setStroke(dp(row.getContext(), 1), Ui.alpha(0xFFA77EE8, 0.9f * amt));
    }

    private static void climbReorder(List before, ViewGroup list, List now) {
        // i runs only up to the shorter of the old list and the child count, and items that are
        // missing from now (index -1) or that kept their index are skipped.
        for (int i = 0; i < before.size() && i < list.getChildCount(); i++) {
            int to = now.indexOf(before.get(i)); if (to < 0 || to == i) continue;
            View row = list.getChildAt(i);
            // The row is pushed down by (to - i) row heights and then animated back to zero; for i
            // = 1, to = 3 and a height of 50 it starts 100 px lower.
            row.setTranslationY((to - i) * (float) row.getHeight());
            row.animate().translationY(0).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f)).start();
            if (to > i) { // moved down: flash a glow behind the row, then restore its background
                // The original background is kept so the end listener can put it back after the
                // 1400 ms glow.
                Drawable saved = row.getBackground();
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(dp(row.getContext(), 12)); row.setBackground(bg);
                ValueAnimator ea = ValueAnimator.ofFloat(0, 1).setDuration(1400);
                ea.addUpdateListener(anim -> climbGlow(bg, row, anim));
                ea.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator a) { row.setBackground(saved); }
                }); ea.start();
            }
        }
    }

    private static void copyTickDone(View v, Tick tick, CharSequence label, int ink) {
        // The label is put back only if it still reads Copied, so text set in the meantime is
        // kept.
        v.getOverlay().remove(tick);
        if (v instanceof TextView && label != null && "Copied".contentEquals(((TextView) v).getText())) {
            ((TextView) v).setText(label); ((TextView) v).setTextColor(ink);
        }
        ticking.remove(v);
    }

    private static void countInStep(String[] last, TextView v, double end, String ds, boolean con, ValueAnimator a) {
        // last[0] must hold the text this animator last wrote; if the text has changed since then,
        // something else owns the label and the animation stops.
        if (!last[0].contentEquals(v.getText())) { a.cancel(); return; }
        // With end = 1234.5 and a fraction of 0.5, val is 617.25, which con formats as 617.25 or,
        // without it, as 617, with grouping commas and US format.
        double val = end * (float) a.getAnimatedValue();
        last[0] = Helpers.Joiner.start(ds).append(con ? String.format(Locale.US, "%,.2f", val)
                : String.format(Locale.US, "%,.0f", val)).toString(); v.setText(last[0]);
    }

    private static void countMoneyStep(double from, double to, TextView v, boolean signed, ValueAnimator anim) {
        // This step has no ownership check, so it overwrites the text on every frame until the
        // animator ends.
        double val = from + (to - from) * (float) anim.getAnimatedValue(); v.setText(signed ? Ui.signedMoney(val) : Ui.money(val));
    }

    private static void countToStep(String[] last, TextView v, double from, double to, String ds, boolean whole, String u, ValueAnimator a) {
        if (!last[0].contentEquals(v.getText())) { a.cancel(); return; }
        // With from = 10, to = 20 and a fraction of 0.25, val is 12.5; whole rounds it to 13,
        // otherwise it shows 12.50.
        double val = from + (to - from) * (float) a.getAnimatedValue();
        last[0] = Helpers.Joiner.finish(Helpers.Joiner.start(ds), whole ? String.valueOf(Math.round(val)) : String.format(Locale.US, "%.2f", val), u); v.setText(last[0]);
    }

    private static void creatorSoldGlow(GradientDrawable bg, View row, ValueAnimator a) {
        // Uses the same rise-then-fall envelope as climbGlow: peak at 20% of the run, zero at both
        // ends.
        float k = (float) a.getAnimatedValue(), amt = k < 0.2f ? k / 0.2f : 1 - (k - 0.2f) / 0.8f;
        bg.setColor(Ui.alpha(Ui.RED, 0.16f * amt));
        bg.setStroke(dp(row.getContext(), 1), Ui.alpha(Ui.RED, 0.85f * amt));
    }

    private static void dropNewReset(View v) { v.setAlpha(1f); v.setTranslationY(0); v.setScaleX(1); v.setScaleY(1); }

    private static void dropNewSettle(View v) { v.setTranslationY(0); }

    /**
     * done may be null; the view is removed either way.
     */
    private static void faceDoneRemove(ViewGroup stage, FrameLayout f, Runnable done) { stage.removeView(f); if (done != null) done.run(); }

    private static void fanReset(View b) { b.setTranslationX(0); }
    private static void fanDownReset(View b) { b.setTranslationY(0); b.setAlpha(1); }
    private static void fireButtonClick(Runnable settle, View b) { floatUp(b); settle.run(); }
    private static void floatUpRemove(ViewGroup overlay, TextView label) { overlay.getOverlay().remove(label); }

    private static void floatUpFly(TextView label, float spread, View host, ViewGroup overlay) {
        // The label fades while drifting sideways by spread and rising 140 dp, then leaves the
        // overlay so finished labels don't pile up.
        label.animate().alpha(0).translationX(spread).translationY(-dp(host.getContext(), 140))
                .setStartDelay(0).setDuration(1100).withEndAction(() -> floatUpRemove(overlay, label)).start();
    }

    private static void followersRemove(ViewGroup stage, TextView label) { stage.getOverlay().remove(label); }

    private static void glideStep(int fx, int tx, int fy, int ty, Drawable hl, int fw, int tw, int fh, int th, ValueAnimator a) {
        // Left, top, width and height are each interpolated linearly; with fx = 0, tx = 100, fw =
        // 40, tw = 60 and f = 0.5, the box runs from 50 to 100.
        float f = (float) a.getAnimatedValue(); int l = (int) (fx + (tx - fx) * f), t = (int) (fy + (ty - fy) * f);
        hl.setBounds(l, t, l + (int) (fw + (tw - fw) * f), t + (int) (fh + (th - fh) * f));
    }

    /**
     * The view is detached only when its parent is a ViewGroup; otherwise nothing happens.
     */
    private static void goneDetach(View c) { if (c.getParent() instanceof ViewGroup) ((ViewGroup) c.getParent()).removeView(c); }
    private static void keyRestore(View b, Drawable cas) { b.setBackground(cas); }

    private static void lettersStep(String name, TextView v, List atoms, ValueAnimator a) {
        // The animation stops as soon as the label no longer shows name.
        if (!name.contentEquals(v.getText())) { a.cancel(); return; }
        float p = (float) a.getAnimatedValue();
        // Each atom starts once p passes its delay, and its progress is clamped to 0..1 before
        // easing, so atoms with larger delays come in later.
        for (Rise atom : (List<Rise>) atoms) atom.p = Motion.EASE.getInterpolation(Math.max(0, Math.min(1, p - atom.delay)));
        v.invalidate();
    }

    private static void newLineGrowFromEnd(View field) {
        // Putting the pivot on the right edge makes the field grow leftward from its end.
        field.setPivotX(field.getWidth()); field.animate().scaleX(1).setDuration(600).setInterpolator(Motion.EASE).start();
    }

    private static void newLineGrow(View field) { field.animate().scaleX(1).setDuration(600).setInterpolator(Motion.EASE).start(); }

    private static void newsWobble(FrameLayout v, ValueAnimator a) {
        // sin(5πk) gives two and a half swings, and (1 - k) shrinks them to zero; at k = 0.1 the
        // rotation is 16 × 1 × 0.9 = 14.4 degrees.
        float k = (float) a.getAnimatedValue(); v.setRotation((float) (16 * Math.sin(k * Math.PI * 5) * (1 - k)));
    }

    /**
     * When Ui.RED is passed it is replaced with a grey; any other color is used as given.
     */
    private static void noTint(TextView v, int swap) { v.setTextColor(swap == Ui.RED ? 0xFFB8B8B8 : swap); }

    private static void noRestore(String text, TextView label, CharSequence keep, int ink) {
        // The kept text and color come back only if the label still shows text.
        if (text.contentEquals(label.getText())) { label.setText(keep); label.setTextColor(ink); }
    }

    private static void noteGone(View p) { gone(p); }
    /**
     * Returns true once the note has been removed from its parent.
     */
    private static boolean noteDetached(View nt) { return nt.getParent() == null; }

    private static void noteReset(FrameLayout nt) { nt.setAlpha(1f); nt.setScaleX(1); nt.setScaleY(1); }

    private static void noteDismiss(FrameLayout nt) { gone(nt); }

    private static void pageInReset(View b) { b.setTranslationX(0); }

    /**
     * In right-to-left layouts the pivot sits on the right edge, so the pop scales from the
     * leading side.
     */
    private static void popPivot(View label, boolean rtl) { label.setPivotX(rtl ? label.getWidth() : 0); }

    private static void popReset(View label) {
        label.setAlpha(1f); label.setScaleX(1); label.setScaleY(1); label.setTranslationX(0);
    }

    private static void rippleStep(RippleDrawable r, float max, ValueAnimator a) {
        // Radius grows linearly to max while alpha falls from 80 to 0; at f = 0.25 the radius is
        // max/4 and alpha is 60.
        float f = (float) a.getAnimatedValue(); r.r = max * f; r.alpha = (int) (80 * (1 - f)); r.invalidateSelf();
    }

    /**
     * then is run unguarded, so callers must pass a non-null Runnable.
     */
    private static void scanRemove(ViewGroup parent, FrameLayout drawer, Runnable then) { parent.removeView(drawer); then.run(); }

    private static void scanConfirm(View introLabel, Views.Icon introIc, Context ctx, FrameLayout drawer, TextView titleIc, ViewGroup parent, Runnable then) {
        introLabel.setVisibility(View.GONE); introIc.setKind("shield");
        ImageView mark = new ImageView(ctx); Tick tick = new Tick(ctx); mark.setImageDrawable(tick);
        // The tick mark is a 30 dp square centered in the drawer.
        drawer.addView(mark, new FrameLayout.LayoutParams(dp(ctx, 30), dp(ctx, 30), Gravity.CENTER));
        tick.play(0); titleIc.setText("Looks right"); titleIc.setTextColor(Ui.GREEN);
        // The drawer stays up for 650 ms so the tick and the Looks right title can be seen before
        // it is removed.
        drawer.postDelayed(() -> scanRemove(parent, drawer, then), 650);
    }

    private static void scanLift(View introLabel, Context ctx, Views.Icon introIc, FrameLayout drawer, TextView titleIc, ViewGroup parent, Runnable then) {
        // The intro label lifts 34 dp over 520 ms, and only after that does the confirm step swap
        // in the shield and tick.
        introLabel.animate().translationY(-dp(ctx, 34)).setDuration(520).withEndAction(
                () -> scanConfirm(introLabel, introIc, ctx, drawer, titleIc, parent, then)).start();
    }

    private static void searchOpenReset(View p) { p.setScaleY(1); p.setAlpha(1); }
    private static void searchOpenShow(View label) { label.setAlpha(1); label.setTranslationY(0); }

    private static void sentRestore(TextView label, CharSequence keep, int ink) {
        if ("Sent".contentEquals(label.getText())) { label.setText(keep); label.setTextColor(ink); }
    }

    private static void sentRemoveIcon(ViewGroup overlay, Views.Icon ic) { overlay.getOverlay().remove(ic); }

    private static void shakeStep(View v, float amp, ValueAnimator a) {
        // d covers three full sine cycles, and damp shrinks both the sideways shake and the tilt
        // (up to 1.2 degrees) to zero by the end.
        float k = (float) a.getAnimatedValue(); double d = k * Math.PI * 6, damp = 1f - k;
        v.setTranslationX((float) (Math.sin(d) * amp * damp)); v.setRotation((float) (Math.sin(d) * 1.2 * damp));
    }

    private static void shineStep(Shine sheen, ValueAnimator a) {
        sheen.k = (float) a.getAnimatedValue(); sheen.invalidateSelf();
    }

    private static void shineStart(Shine sheen, View v, long delay) {
        // Bounds are taken from the view's size when this runs, so a view that has not been laid
        // out yet gets empty bounds and shows no sheen.
        sheen.setBounds(0, 0, v.getWidth(), v.getHeight()); v.getOverlay().add(sheen);
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(1300);
        a.setStartDelay(delay); a.addUpdateListener(anim -> shineStep(sheen, anim));
        a.addListener(new AnimatorListenerAdapter() {
            // The sheen is removed from the overlay when the run ends, so repeated calls don't
            // stack drawables.
            @Override public void onAnimationEnd(Animator a) { v.getOverlay().remove(sheen); }
        }); a.start();
    }

    private static void sliderDotsStep(TextView[] dots, ValueAnimator a) {
        float p = (float) a.getAnimatedValue();
        // Each dot is brightest when p is at i + 0.5 and fades over one unit; at p = 1.0 dots 0
        // and 1 are at 0.64 and dot 2 stays at the 0.28 floor. dots needs at least three entries.
        for (int i = 0; i < 3; i++) { float d = Math.abs(p - i - 0.5f); dots[i].setAlpha(0.28f + 0.72f * Math.max(0, 1 - d)); }
    }

    private static void sliderDotsStart(ValueAnimator[] dotsAnim, TextView[] dots) {
        // dotsAnim[0] is a single holder, so only one repeating animator ever starts, and only
        // when on() returns true.
        if (dotsAnim[0] == null && on()) {
            ValueAnimator d = ValueAnimator.ofFloat(0, 3).setDuration(1500);
            d.setRepeatCount(ValueAnimator.INFINITE); d.addUpdateListener(anim -> sliderDotsStep(dots, anim));
            d.start(); dotsAnim[0] = d;
        }
    }

    private static void sliderReset(View fillW, TextView thumbLabel, LinearLayout labels, int[] ticks) {
        ViewGroup.LayoutParams lp = fillW.getLayoutParams(); lp.width = 0; fillW.setLayoutParams(lp);
        // ticks[0] is zeroed so the quarter-step haptics play again on the next drag.
        thumbLabel.setAlpha(1f); labels.setAlpha(1f); ticks[0] = 0;
    }

    private static void sliderKnobSettle(FrameLayout thumb) {
        thumb.animate().scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(new OvershootInterpolator(2)).start();
    }

    private static void sliderKnobReturn(FrameLayout thumb, Runnable cancel) {
        // The knob slides home over 300 ms while cancel runs straight away.
        thumb.animate().translationX(0).setDuration(300).start(); cancel.run();
    }

    private static boolean sliderTouch(FrameLayout rail, int tLabelW, int thumbW, float[] dragX, float[] thumbX, float[] velocity, long[] lastT, FrameLayout thumb, View fillW, TextView thumbLabel, LinearLayout labels, int[] ticks, Context ctx, TextView tap, Runnable cancel, View v, MotionEvent e) {
        // travel is the distance the thumb can move: rail width minus the label width and two
        // thumb widths.
        int available = rail.getWidth() - tLabelW; float travel = available - 2 * thumbW;
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Stops parent views from intercepting the touch stream, so a scrolling container
            // doesn't take over the drag.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            // thumbX is reset to 0 on the assumption that the thumb starts at rest; later moves
            // are measured from this raw X.
            dragX[0] = e.getRawX(); thumbX[0] = 0; velocity[0] = 0; lastT[0] = e.getEventTime();
            thumb.animate().cancel(); thumb.animate().scaleX(1.06f).scaleY(1.06f).setDuration(120).start();
            AppFeel.tick(thumb); return true;
        case MotionEvent.ACTION_MOVE:
            float raw = Math.max(0, Math.min(travel, e.getRawX() - dragX[0]));
            // Smoothed drag speed in px per ms, used on release to detect a flick.
            long dt = Math.max(1, e.getEventTime() - lastT[0]);
            // The new speed gets 0.6 weight and the old 0.4; a 30 px move in 10 ms (3 px/ms) after
            // a speed of 1 gives 1.8 + 0.4 = 2.2.
            velocity[0] = (raw - thumbX[0]) / dt * 0.6f + velocity[0] * 0.4f;
            lastT[0] = e.getEventTime();
            thumbX[0] = raw;
            thumb.setTranslationX(thumbX[0]);
            ViewGroup.LayoutParams lp2 = fillW.getLayoutParams();
            // The fill covers the label, both thumb widths and the distance dragged, so it follows
            // the thumb's trailing edge.
            lp2.width = (int) (thumbX[0] + tLabelW + 2 * thumbW); fillW.setLayoutParams(lp2);
            float frac = thumbX[0] / Math.max(1, travel);
            thumbLabel.setAlpha(1f - 0.75f * frac); labels.setAlpha(1f - frac);
            // The small 0.001 lets a fraction that float rounding leaves just under a quarter mark
            // still count; frac = 0.5 gives want = 2.
            int want = (int) Math.floor(frac * 4 + 0.001); // quarter steps, felt on the way forward only
            // Ticks fire only when crossing 1, 2 or 3 forward; dragging back lowers ticks[0], so
            // the same mark ticks again when crossed forward.
            if (want > ticks[0] && want < 4) { ticks[0] = want; AppFeel.tick(thumb); }
            else if (want < ticks[0]) ticks[0] = want;
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // On release, a full pull or a fast flick past 55% commits; a cancel always snaps back.
            if (e.getActionMasked() == MotionEvent.ACTION_UP)
                thumbX[0] = Math.max(thumbX[0], Math.max(0, Math.min(travel, e.getRawX() - dragX[0])));
            // A throw needs at least 55% of travel and a smoothed speed above dp(ctx, 1) px per
            // ms.
            boolean thrown = thumbX[0] >= 0.55f * travel && velocity[0] > dp(ctx, 1) / 1f;
            // Commits on ACTION_UP only, when within 6 dp of the end or thrown; a cancel always
            // goes to the snap-back branch.
            if ((thumbX[0] >= travel - dp(ctx, 6) || thrown) && e.getActionMasked() == MotionEvent.ACTION_UP) {
                thumb.setTranslationX(travel);
                ViewGroup.LayoutParams lp3 = fillW.getLayoutParams();
                lp3.width = ViewGroup.LayoutParams.MATCH_PARENT; fillW.setLayoutParams(lp3);
                AppFeel.trade(thumb);
                thumb.animate().scaleX(1.18f).scaleY(1.18f).setDuration(110)
                        .withEndAction(() -> sliderKnobSettle(thumb)).start();
                // performClick runs whatever click handling tap has, so the slider works through
                // that view's existing action.
                tap.performClick();
                // The knob stays at the end for 700 ms before returning and running cancel.
                thumb.postDelayed(() -> sliderKnobReturn(thumb, cancel), 700);
            } else {
                thumb.animate().translationX(0).scaleX(1).scaleY(1).setDuration(320).setInterpolator(new OvershootInterpolator(1.4f)).start();
                cancel.run();
            }
            return true;
        }
        // Actions other than down, move, up and cancel are not consumed.
        return false;
    }

    private static void starPopGrow(View star) {
        star.animate().scaleX(1).scaleY(1).setDuration(380).setInterpolator(new OvershootInterpolator(3)).start();
    }

    private static void starPopRemove(ViewGroup host, View star) { host.getOverlay().remove(star); }

    private static void starPopFly(View star, double a, float r, ViewGroup host) {
        // a is an angle in radians measured clockwise from straight up: a = 0 moves the star r px
        // up, and a = π/2 moves it r px right.
        star.animate().alpha(0).translationX((float) (Math.sin(a) * r))
                .translationY((float) (-Math.cos(a) * r)).setDuration(420)
                .withEndAction(() -> starPopRemove(host, star)).start();
    }

    private static void hidePill() {
        // The pill only fades and lifts 8 dp; it stays attached, and nothing happens while no pill
        // is set.
        if (pill != null) pill.animate().alpha(0).translationY(-dp(pill.getContext(), 8)).setDuration(260).start();
    }
}
