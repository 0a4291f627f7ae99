/*
 * The app's shared motion: three curves (EASE within the screen, IN for leaving, OUT for
 * arriving), the roll of a live number, the glow flash of a row whose price ticked, the one-time
 * settle of a freshly filled list, a breathing status line, and the end steps that put a view at
 * rest once an animation is over. Ui.MOTION is the user's setting (0 full, 1 less, 2 none):
 * rollText, settle and breathe need full motion (Picks.on), rowFlash also runs at "less", and
 * otherwise each call leaves the view at rest. The end steps are reached through the numbered
 * dispatchers (PickRunner 2 to 8, RunDispatcher 7, TaskRunnable 21 and 22, AnimationRelay 0,
 * DeferredAction 0, ActionRunner2 22). A flash keeps each text's own shadow in SAVED until its end
 * puts it back, and keepLook drops that copy when the look is set anew meanwhile.
 */
package app.raldaria.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.WeakHashMap;

final class Motion {
    /** Standard ease for moves that start and end on screen. */
    static final Interpolator EASE = new PathInterpolator(0.2f, 0f, 0f, 1f);
    /** Speeds up as it goes, for views that leave. */
    static final Interpolator IN = new PathInterpolator(0.3f, 0f, 1f, 1f);
    /** Slows into place, for views that arrive. */
    static final Interpolator OUT = new PathInterpolator(0f, 0f, 0.2f, 1f);

    /** The view pressed last and when (uptime ms); Picks.copied ticks it too while recent. */
    static View lastPressed;
    static long lastPressedAt;

    /** The roll running on each text, so a newer value cancels the older roll. */
    private static final WeakHashMap<TextView, ValueAnimator> ROLLS = new WeakHashMap<>();
    /** Shadow radius and colour of each text a flash is lighting, as they were before it. */
    private static final WeakHashMap<TextView, float[]> SAVED = new WeakHashMap<>();
    /** Keys already settled once; a repaint under the same key stays still. */
    private static final HashSet<String> SETTLED = new HashSet<>();

    private Motion() {}

    /** Animations at the "less" level too: only a switched-off setting or system stops them. */
    private static boolean less() {
        return Ui.MOTION < 2 && ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Shows text in v. When it differs and motion is full, the new text rolls in from half a line
     * below (from above when dir is negative) over 220 ms; equal text changes nothing.
     */
    static void rollText(TextView v, String text, int dir) {
        if (TextUtils.equals(v.getText(), text)) return;
        v.setText(text);
        ValueAnimator was = ROLLS.remove(v);
        if (was != null) was.cancel();
        // A text not laid out or not on screen has nothing to roll from.
        if (!Picks.on() || !v.isShown() || v.getHeight() == 0) {
            v.setTranslationY(0f);
            v.setAlpha(1f);
            return;
        }
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(220);
        a.setInterpolator(OUT);
        a.addUpdateListener(new AnimationRelay(v, v.getHeight() * 0.5f * (dir < 0 ? -1 : 1), 0));
        ROLLS.put(v, a);
        a.start();
    }

    /** AnimationRelay kind 0: one frame of a roll that starts dy away and fades up from 0.3. */
    static void d(TextView v, float dy, ValueAnimator a) {
        float f = (float) a.getAnimatedValue();
        v.setTranslationY(dy * (1f - f));
        v.setAlpha(0.3f + 0.7f * f);
        if (a.getAnimatedFraction() >= 1f && ROLLS.get(v) == a) ROLLS.remove(v);
    }

    /**
     * The texts of a row glow green (up) or red for a moment and fade back to their own shadow
     * over 600 ms.
     */
    static void rowFlash(View row, boolean up) {
        if (!less() || !row.isAttachedToWindow()) return;
        int tint = up ? Ui.GREEN : Ui.RED;
        float radius = Ui.spPx(row.getContext(), 8f);
        save(row);
        ValueAnimator a = ValueAnimator.ofFloat(1f, 0f);
        a.setDuration(600);
        a.setInterpolator(OUT);
        a.addUpdateListener(x -> glow(row, radius, Ui.alpha(tint, 0.75f * (float) x.getAnimatedValue())));
        a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) { finishView(row); }
        });
        a.start();
    }

    /** Keeps each text's shadow once; a second flash on a lit row keeps the first copy. */
    private static void save(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // The colour is kept as two 16-bit halves, each exact in a float.
            if (!SAVED.containsKey(t)) SAVED.put(t, new float[]{t.getShadowRadius(),
                    t.getShadowColor() >>> 16, t.getShadowColor() & 0xFFFF});
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) save(g.getChildAt(i));
        }
    }

    private static void glow(View v, float radius, int color) {
        if (v instanceof TextView) {
            // A text whose look was set anew (keepLook) is no longer in SAVED and is left alone.
            if (SAVED.containsKey(v)) ((TextView) v).setShadowLayer(radius, 0, 0, color);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) glow(g.getChildAt(i), radius, color);
        }
    }

    /** End of a row flash (PickRunner 8): every text in v gets its own shadow back. */
    static void finishView(View v) {
        if (v instanceof TextView) {
            float[] s = SAVED.remove(v);
            if (s != null) ((TextView) v).setShadowLayer(s[0], 0, 0, ((int) s[1] << 16) | (int) s[2]);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) finishView(g.getChildAt(i));
        }
    }

    /** v's look was just set: a flash lighting it must not put the old shadow back. */
    static void keepLook(TextView v) {
        SAVED.remove(v);
    }

    /**
     * The first time a key is seen, box's rows rise 14dp into place one after another; any later
     * paint under the same key stays still, so a refresh doesn't replay it.
     */
    static void settle(LinearLayout box, String key) {
        if (!SETTLED.add(key) || !Picks.on()) return;
        int lift = Ui.dp(box.getContext(), 14);
        for (int i = 0, n = box.getChildCount(); i < n; i++) {
            View c = box.getChildAt(i);
            c.setAlpha(0f);
            c.setTranslationY(lift);
            // The stagger stops growing after ten rows, so a long list is in place within 0.65 s.
            c.animate().alpha(1f).translationY(0f).setStartDelay(Math.min(i, 10) * 35L)
                    .setDuration(280).setInterpolator(OUT).withEndAction(new PickRunner(c, 3)).start();
        }
    }

    /** A status line that slowly dims and brightens for as long as it stays on screen. */
    static void breathe(TextView v) {
        if (!Picks.on()) return;
        Runnable[] loop = new Runnable[1];
        loop[0] = new TaskRunnable(v, new boolean[1], loop, 21);
        // A post on a view not yet attached waits for the attach.
        v.post(loop[0]);
    }

    /** TaskRunnable 21: one half-breath; dim flips each time, loop[0] is the next step. */
    static void breatheStep(TextView v, boolean[] dim, Runnable[] loop) {
        if (!Picks.on() || !v.isAttachedToWindow()) {
            v.setAlpha(1f);
            return;
        }
        dim[0] = !dim[0];
        v.animate().alpha(dim[0] ? 0.45f : 1f).setDuration(900).setInterpolator(EASE)
                .withEndAction(loop[0]).start();
    }

    /** End of a sheet's slide: at rest, and drawn without the hardware layer the slide used. */
    static void finishSheetIn(View v) {
        v.setTranslationY(0f);
        v.setAlpha(1f);
        v.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    /** End of a settle (PickRunner 3). */
    static void showSettled(View v) {
        v.setAlpha(1f);
        v.setTranslationY(0f);
    }

    static void resetScale(View v) {
        v.setScaleX(1f);
        v.setScaleY(1f);
    }

    static void resetRotation(View v) {
        v.setRotation(0f);
    }

    /** Moves, scale and rotation back to none; alpha is left as it is. */
    static void resetTransform(View v) {
        v.setTranslationX(0f);
        v.setTranslationY(0f);
        resetScale(v);
        resetRotation(v);
    }

    /** End of an arrival: fully shown and untransformed. */
    static void finishArrive(View v) {
        resetTransform(v);
        v.setAlpha(1f);
    }

    /** End of a fan-in (RunDispatcher 7): every child has arrived. */
    static void finishFanIn(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) finishArrive(g.getChildAt(i));
    }

    /**
     * End of a leave (TaskRunnable 22): v comes off parent, then then[0] runs. Emptying the slot
     * makes a second call (end action and fallback timer both firing) do nothing more.
     */
    static void finishLeave(Runnable[] then, View v, ViewGroup parent) {
        if (v.getParent() == parent) parent.removeView(v);
        Runnable r = then[0];
        then[0] = null;
        if (r != null) r.run();
    }

    /** DeferredAction 0, posted so v has its size: it scales from its end edge, or its start edge. */
    static void g(View v, boolean end) {
        v.setPivotX(end ? v.getWidth() : 0f);
        v.setPivotY(v.getHeight() / 2f);
    }

    /** ActionRunner2 22: a floating text is taken off the frame it was added to, if still there. */
    static void removeFromLayout(TextView t, FrameLayout host) {
        if (t.getParent() == host) host.removeView(t);
    }
}
