/*
 * One-off beats laid over the screen and the steps that end them: rings that widen once and go,
 * the Z mark placed over its anchor, a glow sized to its host, a picture landing after its flight,
 * overlays and the system splash taken off. Each step is run by a numbered dispatcher (PickRunner
 * 0 and 1, FrameTask 1, LayoutRunnable, TaskRunnable 18, DispatchRunnable 10, ArgsTask 23,
 * RunDispatcher 5 and 6), and every animation here needs full motion (Picks.on); without it the
 * view is put straight at rest. It also holds the two back buttons of ButtonRouter (20, 21) and
 * the away step of a coin's stop: ActionClick 1 publishes it, ActivityCallbacks brings the answer
 * to onAwayDone.
 */
package app.raldaria.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.SplashScreenView;

final class Moments {
    private Moments() {}

    /** Three rings widening from the centre and fading, played once on attach. */
    static final class Rings extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /** Progress of the whole play, 0 to 1. */
        private float t;

        Rings(Context c, int color) {
            super(c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dp(c, 2.5f));
            paint.setColor(color);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Without motion the rings are never seen: they come straight off again.
            if (!Picks.on()) {
                post(new RunDispatcher(5, this));
                return;
            }
            ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
            a.setDuration(900);
            a.setInterpolator(Motion.OUT);
            a.addUpdateListener(x -> {
                t = (float) x.getAnimatedValue();
                invalidate();
            });
            a.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) { post(new RunDispatcher(5, Rings.this)); }
            });
            a.start();
        }

        @Override protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f, reach = Math.min(cx, cy);
            for (int i = 0; i < 3; i++) {
                // Ring i starts 0.2 of the play after the one before and spends 0.6 of it
                // widening, so the last one ends with the play.
                float k = (t - i * 0.2f) / 0.6f;
                if (k <= 0f || k >= 1f) continue;
                paint.setAlpha(Math.round(255 * (1f - k)));
                c.drawCircle(cx, cy, reach * k, paint);
            }
        }
    }

    /** The Z logo as a mark laid over the screen. */
    static final class ZMark extends ImageView {
        ZMark(Context c) {
            super(c);
            setImageResource(AppRes.drawable.zt_z);
            setScaleType(ScaleType.FIT_CENTER);
        }
    }

    /** RunDispatcher 5: played rings come off their parent. */
    static void finishRings(Rings r) {
        ViewParent p = r.getParent();
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(r);
    }

    /** RunDispatcher 6: the system splash, its exit played, is removed. */
    static void removeSplash(SplashScreenView splash) {
        splash.remove();
    }

    /** LayoutRunnable 0: the end of an overlay's fade takes it off its container. */
    static void removeFromParent(FrameLayout container, FrameLayout overlay) {
        container.removeView(overlay);
    }

    /**
     * LayoutRunnable, any other op: the fallback timer for when the fade's end never ran (a
     * cancelled animation); an overlay already gone is left alone.
     */
    static void removeIfAttached(FrameLayout container, FrameLayout overlay) {
        if (overlay.getParent() == container) container.removeView(overlay);
    }

    /** FrameTask 1: the frame back at rest, fully shown and untransformed. */
    static void resetLayout(FrameLayout f) {
        Motion.finishArrive(f);
    }

    /** PickRunner 1. */
    static void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /** PickRunner 0: visible, opaque and untransformed. */
    static void showViewFully(View v) {
        v.setVisibility(View.VISIBLE);
        Motion.finishArrive(v);
    }

    /**
     * TaskRunnable 18, posted once host is laid out: glow becomes a soft purple disc 1.4 times the
     * host's shorter side, centred on spot {x, y} in host pixels, and fades in. Its drawable is
     * built here because the gradient's radius needs that size.
     */
    static void measureGlow(FrameLayout glow, FrameLayout host, float[] spot) {
        int size = Math.round(Math.min(host.getWidth(), host.getHeight()) * 1.4f);
        if (size <= 0) return;
        GradientDrawable d = new GradientDrawable();
        d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        d.setColors(new int[]{Ui.alpha(Ui.PURPLE, 0.45f), Ui.alpha(Ui.PURPLE, 0.12f), 0});
        d.setGradientRadius(size / 2f);
        glow.setBackground(d);
        glow.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        glow.setX(spot[0] - size / 2f);
        glow.setY(spot[1] - size / 2f);
        if (!Picks.on()) {
            glow.setAlpha(1f);
            return;
        }
        glow.setAlpha(0f);
        glow.animate().alpha(1f).setDuration(500).setInterpolator(Motion.OUT).start();
    }

    /**
     * DispatchRunnable 10, run on a layout pass: once anchor has a size, figure (the frame that
     * carries the mark) is centred over anchor within overlay and the mark pops in. placed keeps
     * this to the first such pass.
     */
    static void placeMark(boolean[] placed, ZMark mark, FrameLayout overlay, FrameLayout figure, View anchor) {
        if (placed[0] || anchor.getWidth() == 0) return;
        placed[0] = true;
        int[] o = new int[2];
        int[] at = new int[2];
        overlay.getLocationInWindow(o);
        anchor.getLocationInWindow(at);
        figure.setX(at[0] - o[0] + (anchor.getWidth() - figure.getWidth()) / 2f);
        figure.setY(at[1] - o[1] + (anchor.getHeight() - figure.getHeight()) / 2f);
        if (!Picks.on()) {
            Motion.finishArrive(mark);
            return;
        }
        mark.setAlpha(0f);
        mark.setScaleX(0.6f);
        mark.setScaleY(0.6f);
        mark.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(420)
                .setInterpolator(new OvershootInterpolator(1.6f))
                .withEndAction(new PickRunner(mark, 7)).start();
    }

    /**
     * ArgsTask 23, the end of a picture's flight onto target: the flying copy leaves overlay, and
     * target, kept hidden while its copy flew, shows with a small pop. landed keeps it to one
     * landing when both the end action and a fallback timer fire.
     */
    static void landFly(boolean[] landed, ImageView fly, ImageView target, FrameLayout overlay) {
        if (landed[0]) return;
        landed[0] = true;
        if (fly.getParent() == overlay) overlay.removeView(fly);
        target.setAlpha(1f);
        if (!Picks.on() || !target.isAttachedToWindow()) return;
        target.setScaleX(1.18f);
        target.setScaleY(1.18f);
        target.animate().scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(Motion.OUT)
                .withEndAction(new PickRunner(target, 4)).start();
    }

    /** ButtonRouter 20: the page on top goes. */
    static void popActivity(MainActivity a, View v) {
        a.pop();
    }

    /** ButtonRouter 21: back, as the system back would (a sheet first, then the page). */
    static void popOnClick(MainActivity a, View v) {
        a.goBack();
    }

    /**
     * ActionClick 1, the arm button of a coin's away card: the row with the button and its
     * ceiling chips goes, head and msg tell what happens, and the coin's rule is marked away and
     * published to the server; onAwayDone gets the answer. fresh (a rule just made) only changes
     * the wording.
     */
    static void hideButtonAndChips(TextView head, TextView msg, MainActivity a, Coin coin, boolean fresh,
                                   LinearLayout button, View v) {
        Exits.Rule r = coin.pool == null ? null : Exits.get(a, coin.pool);
        if (r == null) {
            msg.setText("Set a stop or a target first.");
            return;
        }
        button.setVisibility(View.GONE);
        head.setText(fresh ? "Arming your away stop" : "Updating your away stop");
        msg.setText("It runs on the server, so it fires while Raldaria is closed.");
        r.away = true;
        Exits.put(a, r);
        Away.publish(a, r, new ActivityCallbacks(a, coin));
    }

    /**
     * The server's answer for a coin's away stop. A refusal turns the rule's away flag back off, so
     * the stop is watched only while the app runs, and says why.
     */
    static void onAwayDone(MainActivity a, Coin coin, boolean ok, String message) {
        if (ok) {
            Picks.Note.make(a, (coin.symbol == null ? "Your" : coin.symbol) + " stop now runs while you're away.", 0).show();
            return;
        }
        Exits.Rule r = coin.pool == null ? null : Exits.get(a, coin.pool);
        if (r != null && r.away) {
            r.away = false;
            Exits.put(a, r);
        }
        Picks.Note.make(a, message != null ? message
                : "Couldn't arm it on the server; it runs only while Raldaria is open.", 1).show();
    }
}
