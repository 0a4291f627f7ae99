/*
 * Supplies small view effects shared across screens: a shake, a diagonal shine, slide-ins, a
 * slide-to-confirm control, a star burst, a step indicator, tab transitions, a tooltip, a top
 * progress bar, a typing bubble and a volume glow. Most entry points check on() first and either
 * return or skip the motion when it is false. State is static and shared by every caller: stepsWas
 * remembers the last step drawn, topLine holds one reusable bar, dotsAway tracks pending bubble
 * removals, volSeen remembers the last volume per key, and netFor with netHeard pair an activity
 * with its network callback until unwatchNetwork clears them. Several effects are placed on the
 * root view or its overlay using getLocationInWindow, and endless animators start on attach and
 * stop on detach.
 */
package app.raldaria.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Every member is static, so the bar, the step memory and the volume cache are shared by all
 * screens in the process.
 */
final class Picks {

    // Activity whose network callback is registered, and that callback.
    private static MainActivity netFor;
    private static ConnectivityManager.NetworkCallback netHeard;
    // Pending "hide the typing dots" task per dots view.
    private static final Map<View, Runnable> dotsAway = new WeakHashMap<>();
    // Last volume seen per key, to glow when it rises.
    static final Map<String, Double> volSeen = new HashMap<>();

    // ── 1 Shake + snap ──
    public static void shake(View v, long ms) {
        // A plain 0 to 1 progress value drives a hand-computed wobble instead of keyframes.
        android.animation.ValueAnimator a = android.animation.ValueAnimator.ofFloat(0, 1);
        a.setDuration(ms);
        final float amp = dp(v.getContext(), 6);
        a.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(android.animation.ValueAnimator va) {
                float t = (Float) va.getAnimatedValue();
                // sin(t·π·6.5) gives 3.25 full swings over the run, and the (1 - t) factor shrinks
                // them linearly to nothing, so at t = 0.5 the offset is at most half of amp;
                // rotation follows at 0.35 degrees per pixel of offset.
                float dec = (float) Math.sin(t * Math.PI * 6.5f) * amp * (1f - t);
                v.setTranslationX(dec);
                v.setRotation(dec * 0.35f);
            }
        });
        a.addListener(new android.animation.AnimatorListenerAdapter() {
            // Both properties are reset because the last frame may not land exactly on t = 1,
            // which would leave a small offset behind.
            public void onAnimationEnd(android.animation.Animator an) { v.setTranslationX(0); v.setRotation(0); }
        });
        a.start();
    }

    // ── 2 Diagonal shine ──
    public static final class Shine extends android.graphics.drawable.Drawable {
        final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        /**
         * k is sweep progress from 0 to 1; the starting value of -1 means not started, so nothing
         * is drawn during the start delay.
         */
        float k = -1f;
        @Override
        public void draw(android.graphics.Canvas c) {
            if (k < 0) return;
            android.graphics.Rect b = getBounds();
            float w = b.width();
            // The band starts 0.6 widths left of the bounds and travels 2.2 widths: at k = 0 the
            // gradient spans left-0.6w to left-0.1w, fully outside; at k = 1 it spans left+1.6w to
            // left+2.1w, outside again, so the shine enters and leaves cleanly.
            float x0 = b.left - w * 0.60f + (w * 2.20f) * k;
            // Ending the gradient at 0.4 of the height tilts it into a diagonal; the outer stops
            // are fully transparent and only the middle is partly opaque, giving a soft streak.
            // The shader is rebuilt each frame because its position changes.
            p.setShader(new android.graphics.LinearGradient(x0, 0, x0 + w * 0.5f, b.height() * 0.4f,
                new int[]{0x00E6E6E6, 0x4DE6E6E6, 0x00E6E6E6},
                new float[]{0f, 0.5f, 1f}, android.graphics.Shader.TileMode.CLAMP));
            c.save();
            c.clipRect(b);
            c.drawRect(b, p);
            c.restore();
        }
        /**
         * Alpha and colour filters are ignored, so the streak's strength comes only from its
         * gradient colours.
         */
        @Override
        public void setAlpha(int a) {}
        @Override
        public void setColorFilter(android.graphics.ColorFilter f) {}
        /**
         * Reported as translucent because most of the drawable is transparent.
         */
        @Override
        public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    public static void shine(final View v, long delay) {
        if (!on() || v == null) return;
        final Shine s = new Shine();
        // Posting runs the swap later from the view's message queue, and the foreground read at
        // that moment is the one restored afterwards, so the shine only borrows the slot.
        v.post(() -> {
            android.graphics.drawable.Drawable old = v.getForeground();
            v.setForeground(s);
            android.animation.ValueAnimator a = android.animation.ValueAnimator.ofFloat(0, 1);
            a.setStartDelay(delay);
            a.setDuration(720);
            // Each frame stores the progress and invalidates the drawable so draw() reruns with
            // the band in its new place.
            a.addUpdateListener(va -> { s.k = (Float) va.getAnimatedValue(); s.invalidateSelf(); });
            a.addListener(new android.animation.AnimatorListenerAdapter() {
                public void onAnimationEnd(android.animation.Animator an) { v.setForeground(old); }
            });
            a.start();
        });
    }

    // ── 3 Slide in from below ──
    public static void slideUp(View v) {
        if (!on()) return;
        // The view starts invisible and offset downward, then rises and fades in over 520 ms;
        // overshoot tension 0.9 lets it pass its rest position slightly before settling.
        v.setAlpha(0f);
        v.setTranslationY(dp(v.getContext(), 40));
        v.animate().alpha(1f).translationY(0f).setDuration(520).setInterpolator(new android.view.animation.OvershootInterpolator(0.9f)).start();
    }

    // ── 5 Slider actions ──
    public static View slider(final TextView row, final int tint) {
        final Context cx = row.getContext();
        // Parent, index and layout params are captured before the row is detached, so the slider
        // can later take exactly its place.
        final ViewGroup par = (ViewGroup) row.getParent();
        final int at = par == null ? -1 : par.indexOfChild(row);
        final android.view.ViewGroup.LayoutParams lp = row.getLayoutParams();
        if (par != null) par.removeView(row);

        // H is the slider height, CIRCLE the knob diameter and PAD the gap between the knob and
        // the left edge.
        final int H = dp(cx, 56), CIRCLE = dp(cx, 48), PAD = dp(cx, 4);
        FrameLayout slider = new FrameLayout(cx);
        slider.setBackground(Ui.lit(cx, tint, 14));
        slider.setClipToOutline(true);
        View fill = new View(cx);
        android.graphics.drawable.GradientDrawable gr = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{Ui.alpha(tint, 0.02f), Ui.alpha(tint, 0.22f)});
        gr.setCornerRadius(Ui.cornerPx(cx, 14));
        fill.setBackground(gr);
        // The fill begins with zero width; the drag code sizes it to trail the knob.
        slider.addView(fill, new FrameLayout.LayoutParams(0, -1));

        row.setBackground(null);
        // Taps on the label no longer act; the row's own click action is reached only through
        // performClick after a completed slide.
        row.setClickable(false);
        row.setGravity(Gravity.CENTER);
        // A left padding of two gaps plus the knob diameter keeps the centred, ellipsized label
        // clear of the knob at rest.
        row.setPadding(PAD * 2 + CIRCLE, 0, dp(cx, 40), 0);
        row.setSingleLine(true);
        row.setEllipsize(TextUtils.TruncateAt.END);
        slider.addView(row, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout chev = new LinearLayout(cx);
        chev.setGravity(Gravity.CENTER_VERTICAL);
        final TextView[] cs = new TextView[3];
        for (int i = 0; i < 3; i++) {
            cs[i] = Ui.text(cx, "›", 20, tint, true);
            cs[i].setIncludeFontPadding(false);
            chev.addView(cs[i]);
        }
        final FrameLayout.LayoutParams chevLp = new FrameLayout.LayoutParams(
            -2, -1, Gravity.END | Gravity.CENTER_VERTICAL);
        chevLp.rightMargin = dp(cx, 16);
        slider.addView(chev, chevLp);

        // Chevron shimmer, running only while the slider is attached.
        final android.animation.ValueAnimator[] ch = new android.animation.ValueAnimator[1];
        final Runnable pulse = new Runnable() { public void run() {
            // The null check makes repeated attach events reuse the running animator rather than
            // stack a second one.
            if (ch[0] != null) return;
            ch[0] = android.animation.ValueAnimator.ofFloat(0, 1);
            ch[0].setDuration(1500);
            ch[0].setRepeatCount(android.animation.ValueAnimator.INFINITE);
            ch[0].addUpdateListener(va -> {
                float t = (Float) va.getAnimatedValue();
                for (int i = 0; i < 3; i++) {
                    // Each chevron lags the previous one by 0.22 of the cycle, so brightness seems
                    // to travel across them; |sin| keeps alpha between 0.18 and 1.0. At t = 0.5
                    // chevron 0 is fully lit while chevron 2 gets 0.18 + 0.82·|sin(0.06π)| ≈ 0.33.
                    float d = t - i * 0.22f;
                    cs[i].setAlpha(0.18f + 0.82f * (float) Math.abs(Math.sin(d * Math.PI)));
                }
            });
            ch[0].start();
        }};
        slider.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View w) { pulse.run(); }
            public void onViewDetachedFromWindow(View w) {
                // Cancelling and clearing on detach stops the endless repeat off-screen and lets
                // the next attach start a fresh animator.
                if (ch[0] != null) { ch[0].cancel(); ch[0] = null; }
            }
        });

        final FrameLayout knob = new FrameLayout(cx);
        knob.setBackground(Ui.lit(cx, tint, 8, 1.8f));
        TextView ko = Ui.text(cx, "›", 28, tint, true);
        ko.setGravity(Gravity.CENTER);
        ko.setIncludeFontPadding(false);
        ko.setPadding(dp(cx, 2), 0, 0, dp(cx, 3));
        knob.addView(ko, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(CIRCLE, CIRCLE, Gravity.START | Gravity.CENTER_VERTICAL);
        kp.leftMargin = PAD;
        slider.addView(knob, kp);

        // One-element arrays let the anonymous listener keep the touch-down position, its time and
        // the last success time between events.
        final float[] x0 = {0}, y0 = {0};
        final long[] tm = {0}, fired = {0};
        knob.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, android.view.MotionEvent e) {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the knob itself moves while
                        // dragged, which would shift any view-relative position.
                        x0[0] = e.getRawX(); y0[0] = e.getRawY(); tm[0] = SystemClock.uptimeMillis();
                        v.setPressed(true); return true;
                    case android.view.MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - x0[0];
                        // Leftward movement is clamped away, so only rightward drag counts.
                        if (dx < 0) dx = 0;
                        // Beyond 120 px the drag is damped to 40 %: a finger 220 px to the right
                        // yields 120 + 100·0.4 = 160 px of knob travel.
                        dx *= (dx > 120) ? (120 + (dx - 120) * 0.4f) / dx : 1f;
                        knob.setTranslationX(dx);
                        // The fill reaches the knob's right edge: knob diameter plus travel plus
                        // the left gap.
                        fill.getLayoutParams().width = (int)(CIRCLE + dx + PAD);
                        fill.requestLayout();
                        // The chevrons' right margin grows by 60 % of the travel, so they shift
                        // left as the knob advances.
                        chevLp.rightMargin = dp(cx, 16) + (int)(dx * 0.6f);
                        chev.setLayoutParams(chevLp);
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        float traveled = knob.getTranslationX();
                        // A slide counts only when the knob travelled at least 96 px, the gesture
                        // took under 1500 ms, the finger ended within 260 px of where it went
                        // down, and more than 700 ms passed since the last success, which blocks
                        // double firing. A cancel is judged the same way as a lift.
                        boolean done = traveled >= 96
                            && SystemClock.uptimeMillis() - tm[0] < 1500
                            && Math.hypot(e.getRawX() - x0[0], e.getRawY() - y0[0]) < 260
                            && SystemClock.uptimeMillis() - fired[0] > 700;
                        android.animation.ValueAnimator back = android.animation.ValueAnimator.ofFloat(traveled, 0);
                        // Spring-back takes 0.8 ms per pixel, clamped to 240–520 ms: 160 px gives
                        // 128, raised to 240; 500 px gives 400.
                        back.setDuration((long)(Math.max(240, Math.min(520, traveled * 0.8f))));
                        back.setInterpolator(Motion.OUT);
                        // Each frame mirrors the drag layout so the fill and chevrons follow the
                        // returning knob.
                        back.addUpdateListener(va -> {
                            float nv = (Float) va.getAnimatedValue();
                            knob.setTranslationX(nv);
                            fill.getLayoutParams().width = (int)(CIRCLE + nv + PAD);
                            fill.requestLayout();
                            chevLp.rightMargin = dp(cx, 16) + (int)(nv * 0.6f);
                            chev.setLayoutParams(chevLp);
                        });
                        back.start();
                        if (done) {
                            fired[0] = SystemClock.uptimeMillis();
                            // The knob shows a tick for 900 ms, then its arrow again.
                            ko.setText("✓");
                            knob.postDelayed(() -> ko.setText("›"), 900);
                            sliderFire(slider, row::performClick);
                        } else {
                            // A failed slide squashes the knob to 72 % and springs it back as
                            // feedback that nothing fired.
                            knob.setScaleX(0.72f); knob.setScaleY(0.72f);
                            knob.animate().scaleX(1f).scaleY(1f).setDuration(260)
                                .setInterpolator(new android.view.animation.OvershootInterpolator(4f)).start();
                        }
                        return true;
                }
                return true;
            }
        });

        // Height is fixed at H and width matches the parent; only the margins carry over from the
        // row's old params.
        ViewGroup.MarginLayoutParams nlp = new LinearLayout.LayoutParams(-1, H);
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            nlp.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
        }
        // Re-inserting at the saved index keeps sibling order; with no parent the params are only
        // attached for whoever adds the slider later.
        if (par != null) par.addView(slider, at, nlp); else slider.setLayoutParams(nlp);
        return slider;
    }

    // ── 6 Star pop ──
    public static void starPop(final View star) {
        if (!on() || star == null) return;
        // Cancelling and resetting scale lets a repeated call restart the pop from full size
        // instead of mid-shrink.
        star.animate().cancel();
        star.setScaleX(1f); star.setScaleY(1f);
        // The star shrinks to 60 % over 200 ms, then starPopBounce takes over.
        star.animate().scaleX(0.6f).scaleY(0.6f).setDuration(200).withEndAction(() -> starPopBounce(star)).start();
        View root = star.getRootView();
        if (!(root instanceof ViewGroup)) return;
        // The star's centre in window coordinates is where every ray starts.
        int[] wl = new int[2]; star.getLocationInWindow(wl);
        final float px = wl[0] + star.getWidth() / 2f, py = wl[1] + star.getHeight() / 2f;
        final ViewGroup host = (ViewGroup) root;
        // Eight rays are spaced 45 degrees apart.
        for (int i = 0; i < 8; i++) {
            final View r = new View(star.getContext());
            r.setBackground(Ui.box(star.getContext(), 0xFF2EE6A8, 0xFF2EE6A8, 2));
            int w = dp(star.getContext(), 3), L = dp(star.getContext(), 10);
            // Overlay views are never laid out by the host, so each ray gets explicit bounds
            // centred on the star, 3 by 10 in dp units.
            host.getOverlay().add(r);
            r.layout((int)px - w / 2, (int)py - L / 2, (int)px + w / 2, (int)py + L / 2);
            r.setPivotX(w / 2f); r.setPivotY(L / 2f);
            final double a = Math.toRadians(i * 45);
            r.setRotation(i * 45); r.setAlpha(0f);
            final float start = dp(star.getContext(), 9), dist = dp(star.getContext(), 24);
            // The offset (sin a, -cos a) puts ray 0 straight above the centre and ray 2 to its
            // right, matching its rotation of i·45 degrees so every ray points outward.
            r.setTranslationX((float) (Math.sin(a) * start));
            r.setTranslationY((float) (-Math.cos(a) * start));
            // Each ray fades in after 90 ms, then starPopRay receives its angle, travel distance
            // and host.
            r.animate().alpha(1f).setStartDelay(90).setDuration(160)
                .withEndAction(() -> starPopRay(r, a, dist, host)).start();
        }
    }

    // ── 7 Step indicator ──
    private static int stepsWas = -1;
    public static View steps(Context cx, int step) {
        final int from = stepsWas >= 0 ? stepsWas : step;  // animate from the step shown last time
        // Saving the new step here is what the next call animates from.
        stepsWas = step;
        String[] names = {"Your email", "Email code", "Done"};
        FrameLayout box = new FrameLayout(cx);
        box.setPadding(0, dp(cx, 4), 0, dp(cx, 14));
        View line = new View(cx); line.setBackgroundColor(0x24A8A8A8);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, dp(cx, 2), Gravity.TOP);
        lp.topMargin = dp(cx, 9); lp.leftMargin = lp.rightMargin = dp(cx, 6);
        box.addView(line, lp);
        View done = new View(cx); done.setBackgroundColor(Ui.GREEN);
        done.setElevation(dp(cx, 3f)); done.setOutlineSpotShadowColor(Ui.GREEN);
        // The fill copies the track's params so it lies exactly over it.
        box.addView(done, new FrameLayout.LayoutParams(lp));
        LinearLayout dots = new LinearLayout(cx);
        for (int i = 0; i < 3; i++) {
            LinearLayout col = new LinearLayout(cx); col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(i == 0 ? Gravity.START : (i == 2 ? Gravity.END : Gravity.CENTER_HORIZONTAL));
            View dd = new View(cx);
            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
            g.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            // Dots before the current step are filled green, the current one is only ringed green,
            // and later ones are dark with a grey ring; for step 1, dot 0 is filled, dot 1 ringed
            // and dot 2 grey.
            g.setColor(i < step ? Ui.GREEN : 0xFF0C0C0C);
            g.setStroke(dp(cx, 1.5f), i <= step ? Ui.GREEN : 0x4DA8A8A8);
            dd.setBackground(g);
            col.addView(dd, new LinearLayout.LayoutParams(dp(cx, 12), dp(cx, 12)));
            TextView n = Ui.text(cx, names[i], 11, i <= step ? Ui.MUTED : Ui.DIM, false);
            n.setPadding(0, dp(cx, 5), 0, 0);
            col.addView(n);
            dots.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
            if (i == step && step != from && on()) {  // pop the dot when the step changes
                // The pop waits 500 ms, so it lands near the end of the fill's 600 ms growth.
                dd.setScaleX(0.4f); dd.setScaleY(0.4f);
                dd.animate().scaleX(1f).scaleY(1f).setStartDelay(500).setDuration(400)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(2f)).start();
            }
        }
        box.addView(dots, new FrameLayout.LayoutParams(-1, -2));
        // Once laid out, size the fill to the track and grow it to the current step.
        box.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int a, int b, int c, int d, int e, int f, int g2, int h2) {
                // Removing the listener first makes this run once, on the first layout, even
                // though the params change below triggers another pass.
                box.removeOnLayoutChangeListener(this);
                float lw = line.getWidth();
                // With three dots the fill scale is step/2: step 0 is empty, step 1 half, step 2
                // the whole track, so moving from 0 to 1 grows it from 0 to 0.5 out of the left
                // edge. When on() is false the duration is 0 and it jumps.
                done.setPivotX(0); done.setScaleX(from / 2f);
                done.animate().scaleX(step / 2f).setDuration(on() ? 600 : 0)
                    .setInterpolator(Motion.EASE).start();
                android.view.ViewGroup.LayoutParams dl = done.getLayoutParams();
                // Setting the fill to the track's measured width makes those scale fractions
                // fractions of the track.
                dl.width = (int) lw; done.setLayoutParams(dl);
            }
        });
        return box;
    }

    // ── 8 Typing dots ──
    public static void playTypingIn(View d, ViewGroup c) { typingTimeout(d, c); }

    // ── 9 Tab slide ──
    public static void tabSwitch(View in, View out, int dir) {
        if (!on() || in == null) return;
        // A full screen width of offset starts the incoming view entirely off-screen; dir 1 brings
        // it in from the right and -1 from the left.
        float sw = in.getResources().getDisplayMetrics().widthPixels;
        // Cancelling drops pending end actions from an earlier switch, which would otherwise hide
        // or reset a view that has just become the incoming one.
        in.animate().cancel();
        // Raised Z keeps the incoming view drawn over the outgoing one during the overlap; it is
        // cleared when the slide ends.
        in.setAlpha(1f); in.setTranslationZ(2f);
        in.setTranslationX(dir * sw);
        in.animate().translationX(0).setDuration(180).setInterpolator(Motion.OUT)
          .withEndAction(() -> in.setTranslationZ(0f)).start();
        if (out != null && out != in) {
            out.animate().cancel();
            out.setVisibility(View.VISIBLE);
            out.setTranslationZ(0f);
            // The outgoing view drifts 30 % of a screen the other way while fading, then is hidden
            // with translation and alpha restored so it can be shown again unchanged.
            out.animate().translationX(-sw * 0.3f * dir).alpha(0f).setDuration(180)
               .setInterpolator(Motion.OUT)
               .withEndAction(() -> {
                   out.setVisibility(View.GONE);
                   out.setTranslationX(0f);
                   out.setAlpha(1f);
               }).start();
        }
    }

    // ── 10 Tap-anywhere tooltip ──
    public static void tip(final View target, String message) {
        final Context cx = target.getContext();
        View hostView = target.getRootView();
        if (!(hostView instanceof ViewGroup)) return;
        final ViewGroup host = (ViewGroup) hostView;
        TextView pill = Ui.text(cx, message, 12.5f, 0xFFB8B8B8, false);
        pill.setSingleLine(false);
        pill.setMaxWidth(dp(cx, 240));
        pill.setPadding(dp(cx, 12), dp(cx, 8), dp(cx, 12), dp(cx, 8));
        pill.setBackground(Ui.box(cx, 0xFF111111, Ui.alpha(Ui.PURPLE, 0.55f), 10));
        pill.setElevation(dp(cx, 10));
        // A height spec of 0 is UNSPECIFIED, so the pill wraps its text freely up to the 240-unit
        // width cap, giving its size before it is attached.
        pill.measure(View.MeasureSpec.makeMeasureSpec(dp(cx, 240), View.MeasureSpec.AT_MOST), 0);
        int[] w = new int[2]; target.getLocationInWindow(w);
        // The pill is centred over the target and clamped inside the host with a margin; with a 24
        // px margin, host width 1080 and pill width 400, a target centred at x = 1000 gives 800,
        // clamped down to 656.
        int x = Math.max(dp(cx, 8), Math.min(host.getWidth() - pill.getMeasuredWidth() - dp(cx, 8),
                  w[0] + target.getWidth() / 2 - pill.getMeasuredWidth() / 2));
        // The pill sits one margin above the target but never above the top margin, so near the
        // top it may overlap the target.
        int y = Math.max(dp(cx, 8), w[1] - pill.getMeasuredHeight() - dp(cx, 8));
        // A full-screen clickable scrim takes the next tap anywhere and removes the tooltip with
        // it.
        final FrameLayout scrim = new FrameLayout(cx);
        scrim.setClickable(true);
        scrim.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { host.removeView(scrim); }});
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.leftMargin = x; lp.topMargin = y;
        scrim.addView(pill, lp);
        host.addView(scrim, new ViewGroup.LayoutParams(-1, -1));
        if (on()) {
            pill.setAlpha(0f); pill.setTranslationY(dp(cx, 8));
            pill.animate().alpha(1f).translationY(0f).setDuration(240).setInterpolator(Motion.OUT).start();
        }
        // Without a tap, the pill fades over 200 ms after 2800 ms and the scrim is then removed.
        scrim.postDelayed(() -> pill.animate().alpha(0f).setDuration(200)
                .withEndAction(() -> host.removeView(scrim)).start(), 2800);
    }

    // ── 11 Top signal line ──
    private static View topLine;
    public static void topLine(MainActivity a, boolean on) {
        if (!on() || a.root == null) return;
        if (on) {
            // One static bar is reused while it sits in this activity's root; it is rebuilt if it
            // was never made or hangs under another root.
            if (topLine == null || topLine.getParent() != a.root) {
                topLine = new View(a);
                android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Ui.PURPLE_DEEP, Ui.PURPLE});
                topLine.setBackground(g);
                topLine.setElevation(dp(a, 12f));
                topLine.setOutlineSpotShadowColor(Ui.PURPLE);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, dp(a, 2), Gravity.TOP);
                a.root.addView(topLine, lp);
            }
            topLine.animate().cancel();
            topLine.setPivotX(0); topLine.setAlpha(1f);
            // Every start restarts from zero width and stops at 85 % after 1100 ms, leaving room
            // for the finishing stretch.
            topLine.setScaleX(0f);
            topLine.animate().scaleX(0.85f).setDuration(1100).setInterpolator(Motion.OUT).start();
        } else if (topLine != null && topLine.getAlpha() > 0f) {
            topLine.animate().cancel();
            // Finishing runs only on a visible bar: it fills the width in 200 ms, then fades over
            // 250 ms.
            topLine.animate().scaleX(1f).setDuration(200)
                .withEndAction(() -> {
                    if (topLine != null) topLine.animate().alpha(0f).setDuration(250).start();
                }).start();
        }
    }
    public static void topLineFor(final MainActivity a, final View results) {
        if (!on()) return;
        topLine(a, true);
        final long start = SystemClock.uptimeMillis();
        final Runnable[] poll = new Runnable[1];
        // The one-element array lets the poll runnable be passed into topLinePoll along with the
        // start time; the first check comes 350 ms later.
        poll[0] = () -> topLinePoll(results, start, poll, a);
        results.postDelayed(poll[0], 350);
    }

    // ── Typing bubble ──
    public static View typingDots(Context context) {
        LinearLayout bubble = new LinearLayout(context);
        // This tag is how typingIn and typingOut find the bubble in a group.
        bubble.setTag("zp-typing");
        bubble.setGravity(Gravity.CENTER_VERTICAL);
        bubble.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF101010);
        float r = dp(context, 14), tail = dp(context, 4);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // bottom-left corner gets the small radius, shaping a tail.
        bg.setCornerRadii(new float[]{r, r, r, r, r, r, tail, tail});
        bg.setStroke(dp(context, 1), 0xFF2B2B2B);
        bubble.setBackground(bg);
        for (int i = 0; i < 3; i++) {
            View dot = new View(context);
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            g.setColor(Ui.MUTED);
            dot.setBackground(g);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(context, 6), dp(context, 6));
            // Margins go only between dots, not after the last.
            lp.rightMargin = i < 2 ? dp(context, 4) : 0;
            bubble.addView(dot, lp);
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.setDuration(1000);
            va.setRepeatCount(ValueAnimator.INFINITE);
            final int index = i;
            // Each dot owns a repeating 1000 ms animator, and typingDotFrame receives the dot's
            // index with every frame.
            va.addUpdateListener(an -> typingDotFrame(index, dot, context, an));
            // Run the bounce only while the dot is on screen.
            dot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View w) {
                    if (on()) va.start();
                }

                @Override
                public void onViewDetachedFromWindow(View w) {
                    va.cancel();
                }
            });
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = dp(context, 6);
        bubble.setLayoutParams(lp);
        return bubble;
    }

    public static void typingIn(ViewGroup group, ScrollView scroll) {
        // A group holds at most one bubble; an existing one is reused and not re-added or
        // re-popped.
        View dots = group.findViewWithTag("zp-typing");
        if (dots == null) {
            dots = typingDots(group.getContext());
            group.addView(dots);
            // Scrolling is posted so it runs after the new bubble is laid out and counted in the
            // content height.
            if (scroll != null) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
            pop(dots, false);
        }
        // Restart the timeout that takes the dots away.
        Runnable old = dotsAway.get(dots);
        if (old != null) dots.removeCallbacks(old);
        final View shown = dots;
        Runnable away = () -> typingTimeout(shown, group);
        // Each call replaces the pending removal, so the dots stay until 4000 ms after the latest
        // call; three calls a second apart remove them 4 s after the third.
        dotsAway.put(dots, away);
        dots.postDelayed(away, 4000);
    }

    public static void typingOut(ViewGroup group) {
        // A null group and a group without the bubble both leave nothing to remove.
        View dots = group == null ? null : group.findViewWithTag("zp-typing");
        if (dots != null) group.removeView(dots);
    }

    public static void runDropNewEnd(View view) { dropNewEnd(view); }

    public static void runBackDone(MainActivity activity) { backDone(activity); }

    // ── Network watch ──
    public static void unwatchNetwork(MainActivity activity) {
        // Only the activity that registered the callback may unregister it; any other caller, or a
        // second call, returns early.
        if (netHeard == null || netFor != activity) return;
        try {
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService("connectivity");
            if (cm != null) cm.unregisterNetworkCallback(netHeard);
        } catch (Exception e) {
            // already unregistered
        }
        // The fields are cleared even when unregistering threw, so they no longer point at this
        // activity.
        netHeard = null;
        netFor = null;
    }

    public static void runFanEnd(View view) { fanEnd(view); }

    public static void runStarPopBounce(View view) { starPopBounce(view); }

    // ── Volume glow ──
    public static void volGlow(TextView v, String s, double d) {
        // NaN values and null keys are ignored without touching the cache.
        if (Double.isNaN(d) || s == null) return;
        // After a clear every key starts fresh, so the next value for each one cannot glow.
        if (volSeen.size() > 3000) volSeen.clear();  // keep the cache bounded
        // put returns the previous value, so a first sighting never glows and only a strict rise
        // does: 10.0 then 12.5 glows, while 12.5 then 12.0 or 12.5 does not.
        Double was = volSeen.put(s, d);
        if (was != null && d > was && on()) {
            float glow = dp(v.getContext(), 12);
            ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
            a.setDuration(1300);
            a.addUpdateListener(va -> {
                float t = (Float) va.getAnimatedValue();
                // Shadow radius and colour alpha both fall linearly; halfway through, a 12-unit
                // glow is at radius 6 with half alpha.
                v.setShadowLayer(glow * (1f - t), 0f, 0f, Ui.alpha(Ui.GREEN, 1f - t));
            });
            a.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator an) {
                    // The shadow is removed outright at the end rather than left at the last
                    // frame's value.
                    v.setShadowLayer(0f, 0f, 0f, 0);
                }
            });
            a.start();
        }
    }

    public static void runSliderFire(FrameLayout layout, Runnable runnable) { sliderFire(layout, runnable); }

    public static void waitRing(TextView view) {
        // The relative form puts the ring on the start side, left in left-to-right layouts and
        // right in right-to-left ones, and clears the other three sides.
        view.setCompoundDrawablesRelative(new WaitRing(view.getContext()), null, null, null);
        view.setCompoundDrawablePadding(dp(view.getContext(), 8));
    }
}
