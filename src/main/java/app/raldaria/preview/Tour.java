/*
 * Shows a full-screen walkthrough overlay that steps through the fixed CARDS copy, one card at a
 * time, and marks itself as seen in shared preferences. showIfNew checks the "toured" flag and
 * calls show, which sets the flag, builds the overlay once and then repaints the same views for
 * each card. A shared index and a paint runnable link the Next button to the displayed card. Skip
 * or the final Next fades the overlay out and removes it from its parent.
 */
package app.raldaria.preview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The first-run walkthrough: five cards that teach what Raldaria is and how to
 * use it, shown automatically once. Skippable at any time, and it records that
 * it has been seen so it is not shown again on its own.
 */
final class Tour {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private Tour() {}

    // Card copy. Each row is { heading, body }.
    static final String[][] CARDS = {
        {"Welcome to Raldaria",
         "Find Solana coins early, trade them, and see how you really did. Everything starts on practice money, so you can learn without risking a cent."},
        {"Practice first",
         "You have $100,000 of practice money. Tap a coin, then Buy. Your money is at the top of Trenches; tap Practice above it to switch between Practice and Live."},
        {"The + button",
         "Every page lives behind the + at the bottom: Trending, Trenches for brand-new coins, the Leaderboard, Copy trading, your Journal, and more."},
        {"Real money when you're ready",
         "Sign in on Account with your email and you get your own wallet. A real trade is one swipe, and a take-profit or stop-loss can sell for you."},
        {"Stay safe",
         "Every coin shows a safety check and who holds it. RUG RISK in red means walk away. Nothing on Raldaria is advice; only trade what you can lose."}
    };

    /** Shows the tour only if it has not been seen yet. */
    public static void showIfNew(MainActivity activity) {
        // A missing flag reads as false, so the tour opens on first launch and never again through
        // this path once show has stored true.
        if (activity.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("toured", false)) return;
        show(activity);
    }

    /** (Re)opens the tour from the current screen. */
    public static void show(MainActivity activity) {
        // Recorded as seen before anything is shown.
        activity.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("toured", true).apply();

        // The whole window, laid over the rest of the app.
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0xE6050505);
        overlay.setClickable(true); // swallow taps so nothing beneath reacts

        // The card's step, heading, body, dots and controls are created once here, and paint only
        // changes their text and colours.
        LinearLayout card = activity.column();
        card.setPadding(activity.dp(22), activity.dp(24), activity.dp(22), activity.dp(18));
        GradientDrawable cardBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF160F21, 0xFF0C0C0C});
        cardBg.setCornerRadius(activity.dp(20));
        cardBg.setStroke(activity.dp(1), Ui.alpha(Ui.PURPLE, 0.6f));
        card.setBackground(cardBg);

        // Starts empty; paint fills it with the current position.
        final TextView step = Ui.text(activity, "", 12, Ui.DIM, true);
        step.setLetterSpacing(0.15f);
        card.addView(step);

        final TextView heading = Ui.text(activity, "", 22, 0xFFB8B8B8, true);
        heading.setSingleLine(false);
        heading.setPadding(0, activity.dp(10), 0, activity.dp(10));
        card.addView(heading);

        final TextView body = Ui.text(activity, "", 15, Ui.TEXT, false);
        body.setSingleLine(false);
        body.setLineSpacing(activity.dp(3), 1f);
        card.addView(body);

        // A progress dot for each card, the current one filled and purple.
        LinearLayout dots = new LinearLayout(activity);
        dots.setPadding(0, activity.dp(18), 0, activity.dp(14));
        // The dot views are kept in an array so paint can restyle every dot whenever the card
        // changes.
        final View[] dotViews = new View[CARDS.length];
        for (int i = 0; i < CARDS.length; i++) {
            dotViews[i] = new View(activity);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(activity.dp(8), activity.dp(8));
            dp.rightMargin = activity.dp(6);
            dots.addView(dotViews[i], dp);
        }
        card.addView(dots);

        LinearLayout controls = new LinearLayout(activity);
        TextView skip = Ui.medium(activity, "Skip", 14.5f, Ui.MUTED);
        skip.setGravity(Gravity.CENTER);
        skip.setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(12));
        controls.addView(skip);
        // Weighted spacer pushing the Next button to the right.
        Layouts.ColoredText.addWeighted(1f, 0, 1, controls, new View(activity));
        final TextView next = Ui.hollowButton(activity, "Next", Ui.PURPLE);
        next.setTextColor(0xFFB8B8B8);
        controls.addView(next, new LinearLayout.LayoutParams(activity.dp(140), ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(controls);

        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cp.leftMargin = cp.rightMargin = activity.dp(20);
        overlay.addView(card, cp);

        // The card index is shared by the Next button and the paint runnable, so it is held in a
        // one-element array.
        final int[] index = {0};
        final TileRunnable paint = new TileRunnable(index, step, heading, body, dotViews, activity, next, card);
        // Fade out, then drop out of the hierarchy.
        final FrameTask slideOff = new FrameTask(overlay, 5);
        skip.setOnClickListener(new ClickDispatcher2(7, slideOff));
        next.setOnClickListener(new ClickRouter3(index, slideOff, paint, 22));

        // Added last to the root with full-size params, so it covers the whole screen above the
        // existing content.
        activity.root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The first paint fills card 0; without it the card would show empty text until Next was
        // tapped.
        paint.run();
    }

    /** TileRunnable 3: paints the card at index[0]. */
    static void renderCard(int[] index, TextView step, TextView heading, TextView body, View[] dotViews,
                           MainActivity activity, TextView next, LinearLayout card) {
        int i = index[0];
        // On the first card i is 0, so this reads "1 OF 5" with the five rows of CARDS.
        step.setText(i + 1 + " OF " + CARDS.length);
        heading.setText(CARDS[i][0]);
        body.setText(CARDS[i][1]);
        for (int d = 0; d < dotViews.length; d++) {
            int filled = (d == i) ? Ui.PURPLE : 0xFF2E2E2E;
            int ring = (d == i) ? Ui.PURPLE : 0xFF2E2E2E;
            dotViews[d].setBackground(Ui.box(activity, filled, ring, 999));
        }
        // Only the last index, 4 here, shows "Start", matching the branch in onNextClick that
        // closes the tour.
        next.setText(i == CARDS.length - 1 ? "Start" : "Next");
        // A small fade + slide in for each card.
        card.setAlpha(0f);
        // Alpha and offset are reset before every repaint, so the entrance animation replays on
        // each card and not only the first.
        card.setTranslationX(activity.dp(18));
        card.animate().alpha(1f).translationX(0).setDuration(220).setInterpolator(Motion.EASE).start();
    }

    /** FrameTask 5: the overlay fades out, then leaves the window. */
    static void fadeOut(FrameLayout overlay) {
        overlay.animate().alpha(0f).setDuration(200).withEndAction(new FrameTask(overlay, 6)).start();
    }

    /**
     * FrameTask (any other kind). The parent check makes a repeated dismiss harmless, for example
     * when Skip is tapped twice during the fade and two end actions run.
     */
    static void detachFromParent(FrameLayout overlay) {
        if (overlay.getParent() != null) ((ViewGroup) overlay.getParent()).removeView(overlay);
    }

    /** ClickDispatcher2 7: Skip. */
    static void onSkipClick(FrameTask slideOff, View v) { slideOff.run(); }

    /** ClickRouter3 22: Next, or Start on the last card. */
    static void onNextClick(int[] index, FrameTask slideOff, TileRunnable paint, View v) {
        // On the last card Next closes the tour and does not increment, so index never goes past
        // CARDS.length - 1 and CARDS[i] stays in bounds.
        if (index[0] >= CARDS.length - 1) { slideOff.run(); return; }
        index[0]++;
        paint.run();
    }
}
