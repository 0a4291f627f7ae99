/*
 * Draws a collapsible header card: a gradient panel with a centred title, an optional menu, and
 * six circular avatar slots that drift when Ui.MOTION is 0. faces fills the slots and people
 * builds their entries from JSON avatar_url fields, while a hero titled "Leaderboard" stores its
 * list in the static lastFaces so later heroes start with those faces through lend. follow ties
 * the card to a ScrollView. Scrolling down folds it to zero height and scrolling back to the top
 * unfolds it, with shut, moving and settleUntil keeping the fold animation and scroll events from
 * fighting. Slot positions derive from the width, so they are recomputed only when the width
 * changes.
 */
package app.raldaria.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class Hero extends FrameLayout {
    /**
     * Each row holds an x fraction of the width, a y fraction of the full height, and a size in
     * dp, where 0 means the 34dp default.
     */
    private static final float[][] SLOTS = {
            {0.05f, 0.52f, 44},
            {0.24f, 0.14f, 34},
            {0.30f, 0.74f, 30},
            {0.70f, 0.72f, 32},
            {0.76f, 0.12f, 38},
            {0.93f, 0.46f, 0},
    };
    /**
     * Static, so it is shared by every hero in the process. It is written only by people on a hero
     * titled "Leaderboard".
     */
    static final List<String[]> lastFaces = new ArrayList<String[]>();
    final MainActivity activity;
    /**
     * Expanded height in pixels. It is also the reference for slot positions, so faces do not
     * shift while the card folds.
     */
    final int full;
    final TextView title;
    /**
     * Holds the "url|second" key of each face shown, so that repeating the same list does nothing.
     */
    private final List<String> showing = new ArrayList<>();
    private View barTitle;
    private ScrollView watched;
    private ValueAnimator anim;
    private boolean shut;
    private boolean moving;
    /**
     * Scroll events before this time are ignored, so layout changes caused by the fold itself
     * don't trigger another fold.
     */
    private long settleUntil;
    final List<ImageView> pics = new ArrayList<ImageView>();
    TextView sub;

    public Hero(MainActivity host, String heading, View menu) {
        super(host);
        activity = host;
        full = host.dp(150);
        setClipChildren(true);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Ui.alpha(0xFF7E41DD, 0.34f), Ui.alpha(0xFF46198D, 0.16f), 0x00000000}));
        for (float[] slot : SLOTS) {
            ImageView face = Views.circle(host);
            face.setBackground(ring());
            int size = host.dp(slot[2] > 0 ? slot[2] : 34);
            face.setPadding(host.dp(1.5f), host.dp(1.5f), host.dp(1.5f), host.dp(1.5f));
            // Faces stay invisible until faces assigns them an entry, which also lets the first
            // appearance animate.
            face.setVisibility(View.INVISIBLE);
            addView(face, new FrameLayout.LayoutParams(size, size));
            pics.add(face);
        }
        LinearLayout words = new LinearLayout(host);
        words.setOrientation(LinearLayout.VERTICAL);
        words.setGravity(Gravity.CENTER_HORIZONTAL);
        title = Ui.text(host, heading, 30, 0xFFB8B8B8, true);
        title.setLetterSpacing(-0.01f);
        words.addView(title);
        addView(words, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        if (menu != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2,
                    Gravity.END | Gravity.TOP);
            lp.topMargin = host.dp(12);
            lp.rightMargin = host.dp(14);
            addView(menu, lp);
        }
        setLayoutParams(new LinearLayout.LayoutParams(-1, full));
        // The margins can only be computed once the width is known, so placement waits for a
        // layout pass.
        addOnLayoutChangeListener(new PlaceListener(this, 0));
        lend();
    }

    public static void applyFoldFrame(Hero hero, ValueAnimator value) {
        int h = (Integer) value.getAnimatedValue();
        ViewGroup.LayoutParams lp = hero.getLayoutParams();
        lp.height = h;
        hero.setLayoutParams(lp);
        // Example: at half height keep is 0.5, the hero's alpha is 0.4 and the bar title's is 0.5.
        // The hero becomes fully transparent below one sixth of full height.
        float keep = hero.full == 0 ? 0 : (float) h / hero.full;
        hero.setAlpha(Math.max(0, keep * 1.2f - 0.2f));
        if (hero.barTitle != null) {
            hero.barTitle.setAlpha(1 - keep);
        }
    }

    public static void applyLayoutChange(Hero hero, View v, int l, int t, int r, int b,
            int ol, int ot, int or, int ob) {
        // Only width changes matter, because vertical positions come from full rather than the
        // current height, so fold frames do not re-place the faces.
        if (r - l != or - ol) {
            hero.place();
        }
    }

    /**
     * Set the bar title that fades in as this hero folds. Returns this so it
     * can be chained.
     */
    public Hero bar(View barTitle) {
        this.barTitle = barTitle;
        if (barTitle != null) {
            barTitle.setAlpha(0);
        }
        return this;
    }

    private void bob(final View view, int seed) {
        // The tag check stops repeated faces calls from stacking several animators on one view.
        if (Ui.MOTION != 0 || view.getTag(R.id.hero_bob) instanceof ValueAnimator) {
            return;
        }
        final ValueAnimator bobber = ValueAnimator.ofFloat(0, (float) (Math.PI * 2));
        // Each slot gets its own period and phase so the faces drift out of step. For example,
        // seed 2 gives 4060ms per cycle and a phase of 2.6.
        bobber.setDuration(3200 + seed * 430L);
        bobber.setRepeatCount(ValueAnimator.INFINITE);
        bobber.setInterpolator(new LinearInterpolator());
        final float amp = activity.dp(4);
        final float phase = seed * 1.3f;
        bobber.addUpdateListener(am -> {
            if (!view.isAttachedToWindow()) {
                return;
            }
            float t = (Float) am.getAnimatedValue();
            view.setTranslationY((float) Math.sin(t + phase) * amp);
            // The x motion runs at half the angular speed of y with half the amplitude, so each
            // face traces a loop of at most 4dp up and down and 2dp sideways.
            view.setTranslationX((float) Math.cos(t * 0.5f + phase) * amp * 0.5f);
        });
        view.setTag(R.id.hero_bob, bobber);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                bobber.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                bobber.cancel();
            }
        });
        if (view.isAttachedToWindow()) {
            bobber.start();
        }
    }

    private void fold(final boolean close) {
        shut = close;
        moving = true;
        if (anim != null) {
            anim.cancel();
        }
        // Starts from the current animated height, which lets a reversed fold continue smoothly. A
        // negative (non-pixel) height counts as fully open.
        int from = getLayoutParams().height >= 0 ? getLayoutParams().height : full;
        int to = close ? 0 : full;
        if (to > 0) {
            // The view is made visible before it grows, and set to GONE only after it finishes
            // closing.
            setVisibility(VISIBLE);
        }
        anim = ValueAnimator.ofInt(from, to);
        anim.setDuration(Ui.MOTION == 2 ? 0 : 240);
        anim.setInterpolator(new DecelerateInterpolator(1.4f));
        anim.addUpdateListener(new AnimUpdate(0, this));
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                moving = false;
                settleUntil = System.currentTimeMillis() + 180;
                if (close) {
                    setVisibility(GONE);
                }
            }
        });
        anim.start();
    }

    /**
     * Fill the faces with whatever the leaderboard showed last.
     */
    private void lend() {
        if (!lastFaces.isEmpty()) {
            faces(new ArrayList<String[]>(lastFaces));
        }
    }

    private void place() {
        int w = getWidth();
        if (w == 0) {
            return;
        }
        for (int i = 0; i < pics.size(); i++) {
            ImageView face = pics.get(i);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) face.getLayoutParams();
            int size = lp.width;
            // The face is centred on its slot fraction and clamped inside the width. For example,
            // with w=1000 and size 132, slot 0.05 would give -16, which is clamped to 0.
            lp.leftMargin = Math.max(0, Math.min(w - size, (int) (SLOTS[i][0] * w - size / 2f)));
            lp.topMargin = (int) (SLOTS[i][1] * full - lp.height / 2f);
            face.setLayoutParams(lp);
        }
    }

    /**
     * A filled circle with a thin accent ring.
     */
    private GradientDrawable ring() {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(Ui.RAISE);
        d.setStroke(activity.dp(1.2f), Ui.alpha(0xFF7E41DD, 0.55f));
        return d;
    }

    private boolean roomToFold(ScrollView watched) {
        View content = watched.getChildAt(0);
        // Folding gives the scroller the hero's height. Unless content exceeds that plus 12dp, it
        // could end up scrolled to 0 and set off the unfold branch at once.
        return content != null && content.getHeight() >
                watched.getHeight() + getHeight() + activity.dp(12);
    }

    /**
     * Show the given faces in the slots, one per slot; a list equal to the one
     * already shown is skipped.
     */
    public void faces(List<String[]> people) {
        List<String> keys = new ArrayList<>();
        for (String[] p : people) {
            keys.add(p[0] + "|" + p[1]);
        }
        // The comparison is by URL and second field, in order, so the same people in a different
        // order still re-bind.
        if (keys.equals(showing)) {
            return;
        }
        showing.clear();
        showing.addAll(keys);
        for (int i = 0; i < pics.size(); i++) {
            ImageView face = pics.get(i);
            // Slots beyond the list are hidden, and any pending pop-in is cancelled.
            if (i >= people.size()) {
                face.setVisibility(INVISIBLE);
                face.animate().cancel();
                continue;
            }
            String[] p = people.get(i);
            String url = p[0] == null ? "" : p[0];
            Img.into(face, url, face.getLayoutParams().width, p[1]);
            // Records whether the face was visible before this call, so only newly revealed faces
            // pop in.
            boolean showing = face.getVisibility() == VISIBLE;
            face.setVisibility(VISIBLE);
            if (!showing && Ui.MOTION < 2) {
                face.setAlpha(0);
                face.setScaleX(0.6f);
                face.setScaleY(0.6f);
                // Each face pops from 60% scale and zero alpha, staggered by 70ms per slot: slot 3
                // starts at 210ms.
                face.animate().alpha(1).scaleX(1).scaleY(1)
                        .setStartDelay(i * 70L).setDuration(380).start();
            }
            bob(face, i);
        }
    }

    /**
     * Hand the scroll over so the card folds away as the content passes under
     * it, and unfolds when it is scrolled back to the top.
     */
    public Hero follow(ScrollView scroller) {
        watched = scroller;
        scroller.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            View content = scroller.getChildAt(0);
            if (content == null || shut || moving) {
                return;
            }
            int viewport = b - t;
            // Only a change in viewport height resets the minimum. Events during a fold or while
            // shut are skipped.
            if (viewport == ob - ot) {
                return;
            }
            // Padding the content to viewport plus full plus 40dp makes sure there is always
            // enough to scroll to reach the fold threshold.
            int wanted = viewport + full + activity.dp(40);
            if (content.getMinimumHeight() != wanted) {
                content.setMinimumHeight(wanted);
                content.requestLayout();
            }
        });
        scroller.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (watched == null || !isAttachedToWindow() || moving
                    || System.currentTimeMillis() < settleUntil) {
                return;
            }
            int scrolled = scroller.getScrollY();
            // Folding needs more than 26dp of scroll and enough content. Unfolding happens only at
            // the very top.
            if (!shut && scrolled > activity.dp(26) && roomToFold(scroller)) {
                fold(true);
            } else if (shut && scrolled <= 0) {
                fold(false);
            }
        });
        return this;
    }

    public void open() {
        if (shut) {
            fold(false);
        }
    }

    /**
     * Fill the strip from each entry's avatar_url, up to one per slot. On the
     * leaderboard they are also kept for the next hero.
     */
    public void people(List<JSONObject> contributors) {
        List<String[]> faces = new ArrayList<>();
        for (JSONObject user : contributors) {
            // At most one entry per slot (six) is taken, and null users or null URLs are skipped.
            // Despite its name, login holds the avatar URL, and the second field is always null.
            if (user == null || user.isNull("avatar_url")) {
                continue;
            }
            String login = user.optString("avatar_url", "");
            if (!login.isEmpty()) {
                faces.add(new String[]{login, null});
            }
            if (faces.size() >= SLOTS.length) {
                break;
            }
        }
        // An empty result leaves the faces already shown unchanged, including any borrowed from
        // lastFaces.
        if (faces.isEmpty()) {
            return;
        }
        // The check is on the title text, so only a hero with exactly this heading updates the
        // shared lastFaces.
        if (title.getText().toString().equals("Leaderboard")) {
            lastFaces.clear();
            lastFaces.addAll(faces);
        }
        faces(faces);
    }

    /**
     * Add a centred line under the title.
     */
    public Hero sub(TextView line) {
        sub = line;
        ((LinearLayout) title.getParent()).addView(line);
        line.setGravity(Gravity.CENTER_HORIZONTAL);
        return this;
    }
}
