/*
 * a floating status card for one trade, made only through start and then driven from any thread by
 * step, landed or failed, each of which hops onto the main looper before it touches a view. the
 * card holds a pill row (logo, title, sub line and a spinning Ring) and a hidden details panel.
 * the fields at and state hold the progress that paintSteps and paintCard read each time they
 * redraw. every island stacks into one shared column on the activity root. a finished island
 * schedules its own hide, and having it open when the hide fires holds it back.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** the island. a small card that floats at the top of the app and follows a trade through
 *  four plain steps: build, sign, send, confirm. tap it and it opens to show the steps. */
final class Island {

    private Island(MainActivity a, Coin c, String headline) {
        // activity is set first because paintCard and dp read it a few lines down; assigned any
        // later, they would get a null context.
        activity = a;

        card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        paintCard(Ui.PURPLE);
        card.setElevation(dp(a, 10));
        card.setOutlineSpotShadowColor(Ui.PURPLE);
        card.setOutlineAmbientShadowColor(Ui.PURPLE);

        // the pill row: coin, what's happening, a tiny ring that turns into a check
        LinearLayout pill = new LinearLayout(a);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(dp(a, 6), dp(a, 6), dp(a, 8), dp(a, 6));

        ImageView logo = Views.circle(a);
        Img.into(logo, c.image, dp(a, 32), c.mint, c.symbol);
        pill.addView(logo, new LinearLayout.LayoutParams(dp(a, 32), dp(a, 32)));

        LinearLayout words = new LinearLayout(a);
        words.setOrientation(LinearLayout.VERTICAL);
        words.setPadding(dp(a, 10), 0, dp(a, 8), 0);
        title = Ui.medium(a, headline, 14f, 0xFFB8B8B8);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // sub shows a placeholder until the first step line arrives. both lines are single and
        // ellipsized, so a long message never makes the pill taller.
        sub = Ui.text(a, "Getting ready…", 11.5f, Ui.DIM, false);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        words.addView(title);
        words.addView(sub);
        // zero width with weight 1 lets the words take all the room left between the 32dp logo and
        // the 26dp ring.
        pill.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ring = new Ring(a);
        pill.addView(ring, new LinearLayout.LayoutParams(dp(a, 26), dp(a, 26)));
        card.addView(pill);

        // the steps panel: hidden until the island is opened
        details = new LinearLayout(a);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(dp(a, 14), dp(a, 4), dp(a, 14), dp(a, 14));
        details.setVisibility(View.GONE);
        stepsBox = new LinearLayout(a);
        stepsBox.setOrientation(LinearLayout.VERTICAL);
        details.addView(stepsBox);
        card.addView(details);

        // the whole card is the tap target, and toggle opens or closes the details panel.
        card.setOnClickListener(new ClickDispatcher2(3, this));

        // the list is painted now, while at is still 0, so opening the card early already shows
        // row 0 as the lit step.
        paintSteps();
        LinearLayout host = host(a);
        // the card is 80% of the screen width: a 1080 px screen gives round(864.0) = 864 px.
        // height follows the content.
        int w = Math.round(a.getResources().getDisplayMetrics().widthPixels * 0.80f);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        // only a card that joins a non-empty column gets the 8dp gap, so stacked islands sit apart
        // with no extra space above the first.
        if (host.getChildCount() != 0) cp.topMargin = dp(a, 8);
        host.addView(card, cp);

        // enter: land from above and settle with a little spring
        if (Picks.on()) {
            card.setAlpha(0f);
            card.setTranslationY(-dp(a, 40));
            card.setScaleX(0.85f);
            card.setScaleY(0.85f);
            card.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                    .setDuration(380).setInterpolator(new OvershootInterpolator(1.3f))
                    .withEndAction(this::resetCard).start();
            // settle it anyway in case the enter animation was cut short
            card.postDelayed(this::resetCard, 900);
        }
    }

    /* ---- the four things it knows ---- */

    private static final String[] STEPS = {
            "Trade built", "Signed by your wallet", "Sent to the network", "Network confirmed"};
    /**
     * DOING lines up with STEPS index by index: paintSteps shows STEPS for finished rows and DOING
     * for the rest. the length of STEPS is also the value landed writes into at to mark every row
     * done.
     */
    private static final String[] DOING = {
            "Building the trade", "Your wallet signs", "Sending to the network", "The network confirms"};

    final MainActivity activity;
    final LinearLayout card, details, stepsBox;
    final Ring ring;
    final TextView title, sub;

    int at;          // the step underway; the ones before it are done
    int state;       // 0 working, 1 landed, 2 failed
    boolean open;
    /**
     * hideLater is the one pending auto-hide. hideIn and hide cancel it before doing anything, so
     * a card never has two hides queued.
     */
    Runnable hideLater;

    /* ---- moving it ---- */

    /** drives a made-up trade through the island. */
    public static void demo(MainActivity a, Coin c, boolean slipped) {
        // the timing runs like this: step lines post at 300, 1200, 2100 and 3000 ms, and t ends at
        // 3900, which is when finishDemo runs, one gap after the last step.
        Island iso = start(a, c, "Buying $10.00 of " + c.symbol);
        long t = 300;
        String[] work = {"Building the trade…", "Waiting for your wallet to sign…",
                "Sending privately…", "Waiting for the network to confirm…"};
        for (int i = 0; i < work.length; i++) {
            String s = work[i];
            // each lambda captures its own s, because s is a fresh local on every pass of the
            // loop.
            Net.MAIN.postDelayed(new IslandTask(iso, s, 1), t);
            t += 900;
        }
        Net.MAIN.postDelayed(new DeferredCall4(slipped, iso, c), t);
    }

    static void stepDemo(Island iso, String s) { iso.step(s); }

    static void finishDemo(boolean slipped, Island iso, Coin c) {
        // a slipped demo fails with a null retry, so no Try again button is built. the other path
        // lands with fixed text.
        if (slipped) iso.failed("The price moved more than the 5% slippage you accept. Nothing was bought.", null);
        else iso.landed("Bought $10.00 of " + c.symbol, "Landed in 3.9 s");
    }

    public static int dp(Context c, float v) {
        return Ui.dp(c, v);
    }

    /** the column at the top of the screen that every island stacks into, kept on the root's tag. */
    public static LinearLayout host(MainActivity a) {
        // the column is kept as a tag on the root, so every island started on this activity finds
        // the same one.
        Object tag = a.root.getTag(R.id.island_host);
        if (tag instanceof LinearLayout) {
            LinearLayout existing = (LinearLayout) tag;
            // a cached column is reused only while it is still a child of this root. if it was
            // taken off, a new column is built and overwrites the tag.
            if (existing.getParent() == a.root) return existing;
        }
        LinearLayout host = new LinearLayout(a);
        host.setOrientation(LinearLayout.VERTICAL);
        host.setGravity(Gravity.CENTER_HORIZONTAL);
        // clipping is off so the card shadows and the 1.04 landing scale can draw past the
        // column's bounds.
        host.setClipChildren(false);
        host.setClipToPadding(false);
        host.setPadding(0, dp(a, 6), 0, dp(a, 24));
        // the high elevation keeps the column drawn above root children that sit lower.
        host.setElevation(dp(a, 40));
        a.root.addView(host, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        a.root.setTag(R.id.island_host, host);
        return host;
    }

    private static void main(Runnable r) {
        // a call made on the main looper runs right away. a call from any other thread is posted
        // to Net.MAIN, so it runs later, in the order it was posted.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else Net.MAIN.post(r);
    }

    /** start an island. */
    public static Island start(MainActivity a, Coin c, String headline) {
        return new Island(a, c, headline);
    }

    /** the next step is underway. */
    public void step(String line) {
        // this can be called from any thread; the view work happens in applyStep once main has
        // moved it onto the main looper.
        main(new IslandTask(this, line, 0));
    }

    /** IslandTask 0: a step line on the main looper. */
    static void applyStep(Island i, String line) { i.applyStep(line); }

    private void applyStep(String line) {
        // after landed or failed, late step lines are dropped, and a null line is ignored.
        if (state != 0 || line == null) return;
        String s = line.toLowerCase(Locale.US);
        int to = at;
        // the line is lowercased and matched in the order build, sign, send, confirm, and the
        // first hit wins. "Waiting for your wallet to sign…" gives 1 and "Sending privately…"
        // gives 2. a line that matches nothing leaves to at the current at.
        if (s.contains("build")) to = 0;
        else if (s.contains("sign")) to = 1;
        else if (s.contains("send")) to = 2;
        else if (s.contains("confirm")) to = 3;
        // progress never moves back. if at is 2 and a late "Building" line arrives, to is 0 and at
        // stays 2, though the sub line still shows that text.
        at = Math.max(at, to);
        sub.setText(line);
        paintSteps();
    }

    /** the trade went through. */
    public void landed(String headline, String meta) {
        main(new TaskRunnable(this, headline, meta, 9));
    }

    /** TaskRunnable 9: the landing, on the main looper. */
    static void showLanded(Island i, String headline, String meta) {
        i.showLanded(headline, meta);
    }

    private void showLanded(String headline, String meta) {
        state = 1;
        // at is set to 4, one past the last index, so paintSteps marks all four rows done and
        // none as current.
        at = STEPS.length;
        title.setText(headline);
        sub.setText(meta);
        sub.setTextColor(Ui.GREEN);
        ring.set(Ring.LANDED);
        paintCard(Ui.GREEN);
        paintSteps();
        AppFeel.trade(card);
        // the landing beat: a small thump
        if (Picks.on()) {
            // the thump grows the card to 1.04 in 140 ms, then popLanded springs it back.
            card.animate().scaleX(1.04f).scaleY(1.04f)
                    .setDuration(140).withEndAction(this::popLanded).start();
        }
        // the card hides after 2.6 s unless it is open when that timer fires.
        hideIn(2600);
    }

    /** springs the card back to its size after the landing thump. */
    private void popLanded() {
        card.animate().scaleX(1f).scaleY(1f).setDuration(220)
                .setInterpolator(new OvershootInterpolator(2f)).start();
    }

    private void resetCard() {
        card.setAlpha(1f);
        card.setTranslationY(0f);
        card.setScaleX(1f);
        card.setScaleY(1f);
    }

    public void failed(String headline, Runnable retry) {
        main(new TaskRunnable(this, headline, retry, 10));
    }

    /** TaskRunnable 10: the failure, on the main looper. */
    static void showFailed(Island i, String headline, Runnable retry) { i.showFailed(headline, retry); }

    private void showFailed(String headline, Runnable retry) {
        // state 2 stops both applyStep and paintSteps from redrawing the step list.
        state = 2;
        title.setText("Didn't go through");
        String msg = headline != null ? headline : "Something went wrong";
        // the island is tiny: cut it at the first sentence and keep the rest for when it's open
        int cut = msg.indexOf(". ");
        sub.setText((cut > 0 ? msg.substring(0, cut) : msg) + " · tap");
        sub.setTextColor(Ui.TEXT);
        ring.set(Ring.FAILED);
        paintCard(Ui.RED);

        // clearing details also drops stepsBox out of it. opening a failed card therefore shows
        // the full message and the optional button instead of the steps.
        details.removeAllViews();
        TextView why = Ui.text(activity, msg, 13f, Ui.TEXT, false);
        why.setSingleLine(false);
        why.setPadding(0, dp(activity, 6), 0, dp(activity, 12));
        details.addView(why);
        if (retry != null) {
            TextView again = Ui.hollowButton(activity, "Try again", 0xFFB8B8B8);
            again.setBackground(Ui.lit(activity, Ui.alpha(Ui.PURPLE, 0.85f), 14f));
            again.setPadding(0, dp(activity, 11), 0, dp(activity, 11));
            again.setOnClickListener(new ActionClickListener4(this, 7, retry));
            details.addView(again);
        }
        hideIn(9000);                     // a failure holds a moment longer than a success
    }

    /** ActionClickListener4 7: Try again: the card is hidden first, so it is already leaving when retry runs. */
    static void hideAndRun(Island i, Runnable retry, View v) {
        i.hide();
        retry.run();
    }

    private void hideIn(long ms) {
        // only the latest delay counts. for example, closing a landed card swaps whatever is left
        // of the 2600 ms for a fresh 1200 ms.
        if (hideLater != null) card.removeCallbacks(hideLater);
        hideLater = () -> {
            // if the card is open when the timer fires, nothing happens here; closing it with
            // toggle schedules a new hide.
            if (!open) hide();
        };
        card.postDelayed(hideLater, ms);
    }

    /** shrink, fade and take the card off the screen. */
    public void hide() {
        if (hideLater != null) card.removeCallbacks(hideLater);
        Runnable gone = () -> removeCard();
        if (Picks.on() && card.isAttachedToWindow()) {
            card.animate().alpha(0f).translationY(-dp(activity, 24))
                    .scaleX(0.9f).scaleY(0.9f).setDuration(200).setInterpolator(Motion.IN)
                    .withEndAction(gone).start();
            // this is a fallback for when the end action never runs, for example after a cancelled
            // animation. removeCard checks the parent first, so both paths running is harmless.
            card.postDelayed(gone, 500);
        } else gone.run();
    }

    private void removeCard() {
        // the parent check makes a second call a no-op once the card is already gone.
        if (card.getParent() instanceof LinearLayout) {
            ((LinearLayout) card.getParent()).removeView(card);
        }
    }

    /** ClickDispatcher2 3: the card tapped opens or closes its details. */
    static void toggleOnClick(Island i, View v) { i.toggle(); }

    private void toggle() {
        open = !open;
        try {
            // the transition covers the whole column, so the cards below slide instead of jumping.
            // any Throwable is swallowed so the visibility switch still happens.
            TransitionManager.beginDelayedTransition(host(activity), new AutoTransition().setDuration(180));
        } catch (Throwable ignored) {}
        details.setVisibility(open ? View.VISIBLE : View.GONE);
        // the card is repainted because its corner radius depends on open.
        paintCard(state == 1 ? Ui.GREEN : state == 2 ? Ui.RED : Ui.PURPLE);
        AppFeel.tick(card);
        // closing a finished card starts a shorter hide: 1.2 s after success, 3 s after failure.
        // closing a card that is still working schedules nothing.
        if (!open && state != 0) hideIn(state == 1 ? 1200 : 3000);
    }

    /* ---- parts ---- */

    private void paintCard(int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF0B0B0B);
        // the corners are 18dp while open and 22dp while shut, so paintCard has to run after open
        // flips.
        bg.setCornerRadius(dp(activity, open ? 18 : 22));
        // the border is the state colour at 60% alpha, over a near-black fill that stays the same
        // in every state.
        bg.setStroke(dp(activity, 1), Ui.alpha(color, 0.6f));
        card.setBackground(bg);
        card.setOutlineSpotShadowColor(color);
        card.setOutlineAmbientShadowColor(color);
    }

    /** the step list: a check for each done step, a lit dot for the one underway. */
    private void paintSteps() {
        // after a failure stepsBox is no longer in details, so rebuilding its rows would show
        // nothing.
        if (state == 2) return;
        stepsBox.removeAllViews();
        for (int i = 0; i < STEPS.length; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(activity, 5), 0, dp(activity, 5));
            // while working with at at 2, rows 0 and 1 get checks and STEPS text, row 2 gets a lit
            // dot and DOING text with "…", and row 3 gets a dim hollow dot.
            boolean done = i < at;
            boolean now = i == at && state == 0;
            View mark;
            if (done) {
                TextView check = Ui.medium(activity, "\u2713", 14f, Ui.GREEN);
                check.setGravity(Gravity.CENTER);
                mark = check;
            } else {
                View dot = new View(activity);
                GradientDrawable d = new GradientDrawable();
                d.setShape(GradientDrawable.OVAL);
                if (now) {
                    d.setColor(Ui.PURPLE);
                    dot.setElevation(dp(activity, 3));
                    dot.setOutlineSpotShadowColor(Ui.PURPLE);
                } else {
                    // colour 0 leaves the dot clear, so only its grey outline shows for steps not
                    // yet reached.
                    d.setColor(0);
                    d.setStroke(dp(activity, 1.5f), 0xFF2B2B2B);
                }
                dot.setBackground(d);
                FrameLayout box = new FrameLayout(activity);
                // the 9dp dot is centred in a 20dp box, so dots line up with the 20dp check cells.
                box.addView(dot, new FrameLayout.LayoutParams(dp(activity, 9), dp(activity, 9), Gravity.CENTER));
                mark = box;
            }
            row.addView(mark, new LinearLayout.LayoutParams(dp(activity, 20), dp(activity, 20)));
            TextView label = Ui.text(activity,
                    done ? STEPS[i] : DOING[i] + (now ? "…" : ""), 13f,
                    done ? Ui.TEXT : now ? 0xFFB8B8B8 : Ui.DIM, false);
            label.setPadding(dp(activity, 8), 0, 0, 0);
            row.addView(label);
            stepsBox.addView(row);
        }
    }

    /** the little circle that turns into a check: a sweeping arc while it works, a mark
     *  that pops in when it lands or fails */
    public static final class Ring extends View {
        /**
         * these match Island's state values 1 and 2; state 0 means the ring is still spinning.
         */
        private static final int LANDED = 1;
        private static final int FAILED = 2;

        int state;

        final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        ValueAnimator spin;

        public Ring(Context c) {
            super(c);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // a spinner starts only while working and when none is running. detaching sets spin to
            // null, so attaching again restarts it.
            if (state != 0 || spin != null) return;
            spin = ValueAnimator.ofFloat(0f, 360f);
            spin.setDuration(900);
            spin.setRepeatCount(ValueAnimator.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            // sweep runs linearly from 0 to 360 every 900 ms, again and again, redrawing on each
            // frame.
            spin.addUpdateListener(new RingAnimListener(this, 1));
            spin.start();
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // the spinner is cancelled so a ring off screen stops animating.
            if (spin != null) { spin.cancel(); spin = null; }
        }

        float sweep;
        float pop = 1f;

        static void updateSpin(Ring r, ValueAnimator a) { r.sweep = (float) a.getAnimatedValue(); r.invalidate(); }

        static void updatePop(Ring r, ValueAnimator a) { r.pop = (float) a.getAnimatedValue(); r.invalidate(); }

        @Override
        public void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), stroke = dp(getContext(), 2.6f);
            // the radius leaves room for the stroke: a 26dp ring with a 2.6dp stroke gives r = 13
            // − 2.6 = 10.4dp.
            float r = Math.min(w, h) / 2f - stroke, cx = w / 2f, cy = h / 2f;

            if (state == 0) {
                arc.setStrokeWidth(stroke);
                arc.setColor(Ui.alpha(Ui.PURPLE, 0.25f));
                c.drawCircle(cx, cy, r, arc);
                arc.setColor(Ui.PURPLE);
                // the arc spans 100°. it starts at sweep − 90 because angle 0 points to three
                // o'clock, so at sweep 0 the arc begins at the top.
                c.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), sweep - 90, 100, false, arc);
                return;
            }

            int col = state == LANDED ? Ui.GREEN : Ui.RED;
            c.save();
            // the mark scales by pop around the centre; pop stays 1 unless set animates it.
            c.scale(pop, pop, cx, cy);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(Ui.alpha(col, 0.14f));
            c.drawCircle(cx, cy, r, fill);
            arc.setStrokeWidth(stroke * 0.8f);
            arc.setColor(col);
            c.drawCircle(cx, cy, r, arc);
            arc.setStrokeWidth(stroke);

            if (state == LANDED) {
                Path tick = new Path();
                // the tick points are fractions of r, so the mark scales with the view size.
                tick.moveTo(cx - r * 0.42f, cy + r * 0.02f);
                tick.lineTo(cx - r * 0.10f, cy + r * 0.34f);
                tick.lineTo(cx + r * 0.45f, cy - r * 0.30f);
                c.drawPath(tick, arc);
            } else {
                c.drawLine(cx, cy - r * 0.45f, cx, cy + r * 0.10f, arc);
                fill.setColor(col);
                c.drawCircle(cx, cy + r * 0.42f, stroke * 0.6f, fill);
            }
            c.restore();
        }

        public void set(int s) {
            state = s;
            // moving to a final state stops the spinner. set(0) does not start one; only
            // onAttachedToWindow does.
            if (spin != null && s != 0) { spin.cancel(); spin = null; }
            if (Picks.on() && s != 0) {
                // the mark pops in, so a state change reads as a beat rather than a redraw
                ValueAnimator a = ValueAnimator.ofFloat(0.4f, 1f);
                a.setDuration(320);
                a.setInterpolator(new OvershootInterpolator(2.2f));
                a.addUpdateListener(new RingAnimListener(this, 0));
                a.start();
            }
            invalidate();
        }
    }
}
