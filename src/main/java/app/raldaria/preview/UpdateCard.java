/*
 * Offers a downloaded app update on a card pinned above the bottom tabs and drives its install.
 * start() checks once and then re-checks every POLL_MS through the poll runnable, and resumed()
 * re-checks no more than once per FOCUS_MS. When Updater.check reports an APK, announce() shows
 * the card and starts the once-a-second tick loop. That loop counts down only while the app is
 * quiet, on screen and not busy, and then calls apply(). Install progress comes back through
 * showApplyStatus, and the session result comes back through status(); the shared applying and
 * ticking flags keep a single install and a single tick loop running.
 */
package app.raldaria.preview;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a card when a newer release is ready and installs it, on its own once the app is quiet
 * or right away when asked.
 */
final class UpdateCard {

    private final MainActivity activity;
    /**
     * Created lazily by build(); a null card means nothing has been shown yet, and paint, hide and
     * status check for that.
     */
    private LinearLayout card;
    private TextView when, go, allow;

    /**
     * Location of the APK from the latest check; apply() and announce() do nothing while it is
     * null.
     */
    private String url;
    private String name = "";

    /**
     * Set for the whole install; check, announce, paint and tick all stop while it is true, and
     * only a failure clears it.
     */
    private boolean applying;
    /**
     * Wall-clock time before which announce() stays silent; later() sets it and its delayed task
     * resets it to 0.
     */
    private long snoozedUntil;

    /** How often to look for a new release. */
    static final long POLL_MS = 15 * 60 * 1000L;

    /** Remind again after this if they said "later". */
    static final long SNOOZE_MS = 10 * 60 * 1000L;

    /** Don't re-check more often than this even if the system keeps resuming the app. */
    static final long FOCUS_MS = 30 * 1000L;

    /** Seconds of quiet before the update installs on its own. */
    static final int COUNTDOWN = 60;

    /**
     * Time of the last check() call, used by resumed() for rate limiting.
     */
    private long lastCheck;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Runs the check and reschedules itself, so after start() it repeats every POLL_MS for
            // as long as the handler keeps it.
            check();
            Net.MAIN.postDelayed(this, POLL_MS);
        }
    };

    /** Seconds left in the countdown, and whether it is running. */
    private int left = COUNTDOWN;
    /**
     * Guards the tick loop: clearing it makes the next run return without reposting, which ends
     * the loop.
     */
    private boolean ticking;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!ticking || applying) {
                return;
            }
            // Quiet and busy are worked out again on every tick, so typing or opening a panel
            // pauses the countdown within a second.
            boolean quiet = Updater.quiet(activity);
            String blocked = busy();
            // Only count down while nothing is going on and the app is on screen.
            if (quiet && blocked.isEmpty() && activity.onScreen()) {
                left--;
            }
            // left can only reach 0 through ticks that were quiet, idle and on screen, so the
            // install starts after 60 such seconds, not 60 wall seconds.
            if (quiet && left <= 0) {
                ticking = false;
                apply();
                return;
            }
            paint(quiet, blocked);
            // Hide the card while the fan view covers it.
            boolean covered = activity.fanView != null && activity.stack.contains(activity.fanView);
            // Visibility is only changed once the fade-in has finished; after hide() the alpha is
            // 0, so a covered or hidden card is not brought back here.
            if (card != null && card.getAlpha() > 0.99f) {
                card.setVisibility(covered ? View.INVISIBLE : View.VISIBLE);
            }
            Net.MAIN.postDelayed(this, 1000);
        }
    };

    public UpdateCard(MainActivity a) {
        activity = a;
    }

    /** Check once, then keep checking on a timer. */
    public void start() {
        check();
        Net.MAIN.postDelayed(poll, POLL_MS);
    }

    /** Check again when they return, rate limited. */
    public void resumed() {
        // With FOCUS_MS at 30 s, a resume 20 s after the last check is ignored and one 31 s after
        // it checks again.
        if (System.currentTimeMillis() - lastCheck >= FOCUS_MS) {
            check();
        }
    }

    private void check() {
        if (applying) {
            return;
        }
        // The time is stamped before the request starts, so the rate limit counts from when the
        // check was asked for, not when it answered.
        lastCheck = System.currentTimeMillis();
        Updater.check(activity, new UpdateCardCallback(this));
    }

    /** UpdateCardCallback: the feed's answer. */
    static void onChecked(UpdateCard c, int code, String version, String apk, String notes) {
        // Gives up when no APK is offered or the activity is closing, which leaves any earlier
        // url in place.
        if (apk == null || c.activity.isFinishing()) {
            return;
        }
        c.url = apk;
        c.name = version == null ? "" : version;
        // pendingUpdate gets the APK only when Updater.quiet holds; otherwise it is cleared.
        c.activity.pendingUpdate = Updater.quiet(c.activity) ? apk : null;
        c.announce();
    }

    /** Show the card and start the countdown, unless snoozed or already installing. */
    private void announce() {
        if (url == null || applying || System.currentTimeMillis() < snoozedUntil) {
            return;
        }
        show();
        // A repeated check while the countdown is running only refreshes the card, so there are
        // never two tick loops and the count never runs twice as fast.
        if (!ticking) {
            ticking = true;
            left = COUNTDOWN;
            Net.MAIN.post(tick);
        }
    }

    /** Start installing the downloaded APK right now. */
    private void apply() {
        if (applying || url == null) {
            return;
        }
        // applying is set and ticking cleared before the install starts, so a pending tick returns
        // and a second tap on the button does nothing.
        applying = true;
        ticking = false;
        go.setText("Updating…");
        go.setEnabled(false);
        allow.setVisibility(View.GONE);
        when.setText("Updating…");
        // Progress messages from the installer go to showApplyStatus; the final session result
        // goes to status().
        Updater.install(activity, url, false, Updater.quiet(activity), new UpdateCardCallback(this));
    }

    private void paint(boolean quiet, String blocked) {
        if (card == null || applying) {
            return;
        }
        String line;
        // Three states: not quiet shows the one-time permission note, busy shows the reason it is
        // waiting, otherwise the countdown shows, for example left=42 gives "Updating on its own
        // in 42s".
        if (!quiet) {
            line = "Android will ask you once to allow updates from Raldaria. "
                    + "After that they install on their own.";
        } else if (!blocked.isEmpty()) {
            line = "Waiting until you are done — <font color='#A5AABA'>" + blocked + "</font>";
        } else {
            line = "Updating on its own in <font color='#A5AABA'>" + left + "s</font>";
        }
        when.setText(Html.fromHtml(line, Html.FROM_HTML_MODE_LEGACY));
        // Offer the overlay permission only on the quiet path and only if it is not granted yet.
        allow.setVisibility(quiet && !canReopen() ? View.VISIBLE : View.GONE);
    }

    /** Why the countdown should wait, or an empty string if nothing is going on. */
    private String busy() {
        try {
            for (View v : activity.stack) {
                // Any stacked view attached straight to root, or the fan view, counts as an open
                // panel.
                if (v.getParent() == activity.root || v == activity.fanView) {
                    return "a panel is open";
                }
            }
            if (activity.getCurrentFocus() instanceof EditText) {
                return "you are typing";
            }
            if (Live.inFlight.get() > 0) {
                return "an order is in flight";
            }
            return "";
        } catch (Exception never) {
            return "checking failed";
        }
    }

    /** Pin the card above the bottom tabs. */
    private void show() {
        build();
        ((TextView) card.findViewWithTag("body"))
                .setText("A newer Raldaria" + (name.isEmpty() ? "" : " (" + name + ")")
                        + " is ready. This app is still running the old one.");
        // The card is only added the first time; every call refreshes its text and brings it in,
        // so a card that hide() faded out and moved down shows again.
        if (card.getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            lp.leftMargin = lp.rightMargin = activity.dp(10);
            // Before layout, or without a tab bar, the margin falls back to 80dp; getHeight() can
            // still return 0 if the bar has not been measured yet.
            int tabH = activity.tabBarView != null ? activity.tabBarView.getHeight() : activity.dp(80);
            lp.bottomMargin = activity.dp(8) + tabH;
            // Index 1 puts the card just above root's first child, and index 0 is used when root
            // is empty.
            activity.root.addView(card, Math.min(1, activity.root.getChildCount()), lp);
            card.setAlpha(0f);
            card.setTranslationY(activity.dp(14));
        }
        card.animate().alpha(1f).translationY(0f).setDuration(220).start();
        // Needed after hide(), which leaves the view GONE.
        card.setVisibility(View.VISIBLE);
        paint(Updater.quiet(activity), busy());
    }

    /** Build the card once. */
    private void build() {
        // Runs only once, so go, when and allow are only non-null after the first show().
        if (card != null) {
            return;
        }
        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        card.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(12));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF70F0A17, 0xF7070707});
        bg.setCornerRadius(activity.dp(14));
        bg.setStroke(activity.dp(1), Ui.alpha(Ui.PURPLE_DEEP, 0.55f));
        card.setBackground(bg);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        View dot = new View(activity);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(Ui.PURPLE);
        dotBg.setStroke(activity.dp(3), Ui.alpha(Ui.PURPLE, 0.18f));
        dot.setBackground(dotBg);
        head.addView(dot, new LinearLayout.LayoutParams(activity.dp(13), activity.dp(13)));
        TextView title = Ui.medium(activity, "Update ready", 13.5f, 0xFFB8B8B8);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.leftMargin = activity.dp(8);
        head.addView(title, tlp);
        card.addView(head);

        TextView body = Ui.text(activity, "", 12.5f, Ui.DIM, false);
        // The tag lets show() find the body text again without keeping a field for it.
        body.setTag("body");
        body.setSingleLine(false);
        body.setPadding(0, activity.dp(4), 0, 0);
        card.addView(body);

        when = Ui.text(activity, "", 11f, Ui.DIM, false);
        when.setSingleLine(false);
        when.setPadding(0, activity.dp(8), 0, 0);
        card.addView(when);

        // Link to the overlay permission that lets the app reopen itself after updating.
        allow = Ui.text(activity,
                "To have Raldaria open again by itself after updating, tap here and turn on "
                        + "“Display over other apps” for it.", 11f, Ui.TEXT, false);
        allow.setSingleLine(false);
        allow.setPaintFlags(allow.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        allow.setPadding(0, activity.dp(6), 0, 0);
        allow.setVisibility(View.GONE);
        allow.setOnClickListener(new UpdateCardClickListener(this, 0));
        card.addView(allow);

        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(0, activity.dp(12), 0, 0);
        go = Ui.medium(activity, "Update now", 13.5f, 0xFFB8B8B8);
        go.setGravity(Gravity.CENTER);
        go.setMinHeight(activity.dp(44));
        go.setBackground(Ui.box(activity, 0xE6181024, Ui.alpha(Ui.PURPLE, 0.75f), 10));
        go.setOnClickListener(new UpdateCardClickListener(this, 1));
        actions.addView(go, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView later = Ui.medium(activity, "Later", 13.5f, Ui.DIM);
        later.setGravity(Gravity.CENTER);
        later.setMinHeight(activity.dp(44));
        later.setMinWidth(activity.dp(88));
        later.setPadding(activity.dp(16), 0, activity.dp(16), 0);
        later.setBackground(Ui.box(activity, 0x08FFFFFF, Ui.LINE, 10));
        later.setOnClickListener(new UpdateCardClickListener(this, 2));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2);
        gap.leftMargin = activity.dp(8);
        actions.addView(later, gap);
        card.addView(actions);
    }

    /** Close and ask again after the snooze. */
    private void later() {
        // Stops the countdown; when the snooze ends, announce() starts a fresh countdown from
        // COUNTDOWN.
        ticking = false;
        snoozedUntil = System.currentTimeMillis() + SNOOZE_MS;
        hide();
        Net.MAIN.postDelayed(new RunDispatcher(12, this), SNOOZE_MS);
    }

    /** RunDispatcher 12: the snooze is over; the card may come back. */
    static void resetSnooze(UpdateCard c) {
        c.snoozedUntil = 0;
        c.announce();
    }

    /** UpdateCardClickListener 0: the overlay permission, so the app can open itself again after updating. */
    static void overlayClick(UpdateCard c, View v) {
        MainActivity activity = c.activity;
        // The pending update is cleared before leaving for Settings.
        activity.pendingUpdate = null;
        try {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception e) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        }
    }

    /** UpdateCardClickListener 1: Update now. */
    static void applyClick(UpdateCard c, View v) { c.apply(); }

    /** UpdateCardClickListener (any other kind): Later. */
    static void laterClick(UpdateCard c, View v) { c.later(); }

    private void hide() {
        if (card == null) {
            return;
        }
        card.animate().alpha(0f).translationY(activity.dp(14)).setDuration(200)
                .withEndAction(new PanelRun(2, card)).start();
    }

    /** PanelRun (any other kind): the card has faded out. */
    static void hideLayout(LinearLayout card) { card.setVisibility(View.GONE); }

    /** True once the app may draw over other apps, so it can open itself again after an update. */
    public boolean canReopen() {
        return Settings.canDrawOverlays(activity);
    }

    // ---- the install itself --------------------------------------------

    /** Result of the install session: ask for confirmation, or report a failure on the card. */
    @SuppressWarnings("deprecation")
    public void status(Intent i) {
        // A missing status counts as a failure.
        int code = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // NEW_TASK is added before launching the system confirmation screen the installer
                // returned.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(confirm);
            }
            return;
        }
        // Success leaves applying set and the card as it is.
        if (code == PackageInstaller.STATUS_SUCCESS) {
            return;
        }
        String why = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // Only failures get here: applying is cleared and the button is turned back on for a
        // retry.
        Updater.done();
        applying = false;
        if (card != null) {
            go.setText("Try again");
            go.setEnabled(true);
            when.setText("The update didn't install" + (why != null ? ": " + why : "."));
        }
    }

    /** UpdateCardCallback: a progress message from the installer. */
    static void showApplyStatus(UpdateCard c, String s) { c.showApplyStatus(s); }

    // Progress messages from the installer; a failure re-enables the button.
    private void showApplyStatus(String s) {
        // Installer messages starting with "Installing" are reworded depending on whether the app
        // can reopen itself; other messages are shown as they are.
        when.setText(s.startsWith("Installing")
                ? (canReopen() ? "Installing… Raldaria closes and opens again by itself in a moment."
                               : "Installing… Raldaria closes for a moment. Open it again to use the new version.")
                : s);
        // Failures are spotted only by these message prefixes; any other message leaves applying
        // set and the button disabled.
        if (s.startsWith("The update didn't") || s.startsWith("Couldn't")) {
            applying = false;
            go.setText("Try again");
            go.setEnabled(true);
        }
    }
}
