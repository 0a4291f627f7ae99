/*
 * Collects static helpers that add short visual effects to views passed in by callers: a slide for
 * newly arrived list items, label restyling with a flash, a banner pinned to the top of the
 * activity root, staggered card entrances, floating overlay labels and a full-screen scan overlay.
 * Most animation is gated on on(), but bookkeeping such as seen pools, follower counts and sold
 * keys is updated first, so later calls compare against the latest values. State lives in static
 * fields and maps shared by every caller, keyed by view, tab or a caller-supplied key. The banner
 * and scan overlay are single static instances that are replaced or torn down as needed. Many
 * public methods only forward to private steps, sometimes with their arguments reordered.
 */
package app.raldaria.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * All members are static, so the fields below are shared by every caller.
 */
final class Picks {

    /**
     * Forwards to Ui.dp; every size used in this class goes through here.
     */
    public static int dp(Context c, float v) { return Ui.dp(c, v); }

    public static void tip2(FrameLayout tips, ViewGroup fitted, TextView tagLine) { showTip(tips, fitted, tagLine); }

    public static void welcome2(LinearLayout banner, Activity a, ViewGroup sv) { showWelcome(banner, a, sv); }

    /**
     * Banner parts, built by ensureBanner and reused until the banner is no longer a child of the
     * activity's root.
     */
    private static TextView bannerText;
    private static LinearLayout banner;
    private static View bannerDot;
    /**
     * The one scan overlay on screen, or null; faceDone clears it before tearing the overlay down.
     */
    private static FrameLayout faceBox;

    /**
     * Draws one filled circle of the given colour at a fixed centre, clipped to its bounds. Radius
     * r and alpha are plain fields read on each draw, and setAlpha ignores its argument, so a
     * change only shows once the field is written and the drawable is redrawn.
     */
    public static final class RippleDrawable extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);


        final float cx, cy;
        float r;
        int alpha;
        public RippleDrawable(int color, float x, float y) {
            p.setColor(color); cx = x; cy = y; }
        @Override public void draw(Canvas c) {
            c.save(); c.clipRect(getBounds());
            p.setAlpha(alpha); c.drawCircle(cx, cy, r, p); c.restore(); }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }





    /**
     * Last tab key per list host; the WeakHashMap lets an entry go once its host view is no longer
     * referenced.
     */
    private static final Map<View, String> dropKey = new WeakHashMap<>();

    /**
     * Pool ids each host showed on its previous dropNew call.
     */
    private static final Map<View, Set<String>> dropSeen = new WeakHashMap<>();

    /**
     * Compares the incoming list with what the same host showed last time and animates at most one
     * newly arrived item.
     */
    public static void dropNew(ViewGroup listHost, List<Coin> fresh, String tabKey) {
        Set<String> now = new HashSet<>();


        // Items without a pool are skipped, so they never count as new.
        for (Coin c : fresh) if (c.pool != null)
            now.add(c.pool);


        // The snapshot is replaced before any early return, so a skipped call (tab switch, hidden
        // host, animations off) still becomes the baseline for the next one.
        boolean sameTab = tabKey.equals(dropKey.get(listHost));
        Set<String> before = dropSeen.get(listHost);
        dropKey.put(listHost, tabKey);
        dropSeen.put(listHost, now);



        // A first call for a host, or a tab change, only records state; comparing across tabs
        // would mark every item as new.
        if (!sameTab || before == null || !on() || !listHost.isShown()) return;
        int n = Math.min(listHost.getChildCount(), fresh.size());
        // Only the first eight positions are checked, and the loop returns after the first new
        // pool, so several arrivals animate just the topmost one. Example: before {A,B}, fresh
        // [C,A,B] animates only position 0.
        for (int i = 0; i < Math.min(n, 8); i++) {

            String pool = fresh.get(i).pool;
            if (pool == null || before.contains(pool)) continue;
            View card = listHost.getChildAt(i);

            // The new card drops in from the dp(46) offset, while the rows below start a full
            // dp(60) higher, so they appear pushed down by it.
            float off = dp(listHost.getContext(), 60f);
            card.setAlpha(0f); card.setTranslationY(-Math.min(off, dp(listHost.getContext(), 46f)));
            card.setScaleX(0.96f); card.setScaleY(0.96f);
            card.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                    .setDuration(700).setInterpolator(Motion.EASE)
                    .withEndAction(new PickRunner(card, 22)).start();
            // Moves up to eleven following children (indices i+1 to i+11) back into place over the
            // same 700 ms.
            for (int k = i + 1; k < Math.min(listHost.getChildCount(), i + 12); k++) {
                View below = listHost.getChildAt(k);
                below.setTranslationY(-off);
                below.animate().translationY(0f).setDuration(700).setInterpolator(Motion.EASE)
                        .withEndAction(new PickRunner(below, 23)).start();

            }
            return;
        }
    }




    /**
     * Last count seen per key, used by followers() to work out the increase.
     */
    private static final Map<String, Integer> followers = new HashMap<>();

    public static void notePulse(FrameLayout notes) { pulseNote(notes); }

    public static void slider3(FrameLayout notes) { slideIn(notes); }

    public static void settle(FrameLayout notes) { settleNote(notes); }

    /**
     * Argument order is swapped relative to popStar; fireClick below swaps its arguments the same
     * way.
     */
    public static void starPop2(View btn, ViewGroup root) { popStar(root, btn); }

    public static void fireClick(View btn, Runnable action) { fireRun(action, btn); }

    public static void searchTap(View v) { openSearch(v); }

    public static void newLineStep(View v) { drawNewLine(v); }

    public static void alarmDone(View v) { alarmCalm(v); }

    public static void blinkOnce(View v) { blinkStep(v); }

    public static void popNow(View v, boolean z) { popView(v, z); }

    public static void rippleStep(RippleDrawable d, float f, ValueAnimator a) { rippleUpdate(d, f, a); }

    /**
     * Keys whose sold flash has already played; Set.add returning false stops a repeat.
     */
    static final Set<String> soldSeen = new HashSet<>();


    // Relabels "Dev sold" to "Creator sold" in red bold; the first time per key the row flashes and shakes.
    public static void creatorSold(TextView tag, String cacheKey) {
        CharSequence cs = tag.getText();
        int i = cs.toString().indexOf("Dev sold");
        if (i < 0) return;
        SpannableStringBuilder ssb = new SpannableStringBuilder(cs);
        // "Dev sold" is 8 characters and its replacement 12, so the spans cover i to i+12 in the
        // rebuilt text.
        ssb.replace(i, i + 8, "Creator sold");
        ssb.setSpan(new ForegroundColorSpan(Ui.RED), i, i + 12, 0);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), i, i + 12, 0);
        tag.setText(ssb);

        // The relabel runs on every call; only the effect is once per key. With on() false the key
        // is never added, so the flash can still play on a later call.
        if (!on() || !soldSeen.add(cacheKey)) return;


        // Flashes the tag's parent when that parent is a View, otherwise the tag itself.
        View row = tag.getParent() instanceof View ? (View) tag.getParent() : tag;
        // The earlier background is put back when the 1500 ms animator ends.
        Drawable was = row.getBackground();
        GradientDrawable flash = new GradientDrawable();
        flash.setCornerRadius(dp(row.getContext(), 10f));
        // Fill and stroke start fully transparent; GradientAnimListener is given the drawable and
        // the row on each frame.
        flash.setColor(Ui.alpha(Ui.RED, 0.0f));
        flash.setStroke(dp(row.getContext(), 1f), Ui.alpha(Ui.RED, 0.0f));
        row.setBackground(flash);
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f); a.setDuration(1500);
        a.addUpdateListener(new GradientAnimListener(flash, row, 1)); a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator an) { row.setBackground(was); } });
        a.start();
        shake(tag, 420);
    }


    /**
     * Colours and bolds the word before the space: for text "Creator abc", span 0 to 7 covers
     * exactly "Creator".
     */
    public static void creatorTag(TextView tag) {
        String text = tag.getText().toString();
        if (!text.startsWith("Creator ")) return;
        SpannableString ss = new SpannableString(text);
        int accent = 0xFF2EE6A8;
        ss.setSpan(new ForegroundColorSpan(accent), 0, 7, 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 7, 0);
        tag.setText(ss);
        // Styling always applies; only the slide in from dp(18) to the right, delayed 250 ms,
        // depends on on().
        if (on()) {
            tag.setAlpha(0f);
            tag.setTranslationX(dp(tag.getContext(), 18f));
            tag.animate().alpha(1f).translationX(0f).setStartDelay(250)
                    .setDuration(450).setInterpolator(new DecelerateInterpolator(2f)).start();
        }
    }



















    /**
     * Builds the banner once per root; if the old banner belongs to another root, it is replaced
     * and its parts are dropped.
     */
    private static void ensureBanner(MainActivity a) {

        if (banner != null && banner.getParent() == a.root) return;
        banner = new LinearLayout(a);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(dp(a, 14), dp(a, 9), dp(a, 16), dp(a, 9));
        banner.setElevation(dp(a, 10));
        bannerDot = new View(a);
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(dp(a, 7), dp(a, 7));
        dp2.rightMargin = dp(a, 9);
        banner.addView(bannerDot, dp2);

        LinearLayout meter = new LinearLayout(a);
        meter.setGravity(Gravity.BOTTOM);
        // Four bars of rising height, 4, 6.6, 9.2 and 11.8, all within the meter's dp(12) height
        // and aligned to its bottom.
        for (int i = 0; i < 4; i++) {
            // Writes into the static bars array, so a rebuild overwrites the previous banner's
            // bars.
            bars[i] = new View(a);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(a, 3), dp(a, 4 + i * 2.6f));
            bp.rightMargin = dp(a, 2);
            meter.addView(bars[i], bp); }
        LinearLayout.LayoutParams bb = new LinearLayout.LayoutParams(-2, dp(a, 12));
        bb.rightMargin = dp(a, 9);
        banner.addView(meter, bb);
        bannerText = Ui.medium(a, "", 13, 0xFFF2554A);
        banner.addView(bannerText);
        // -2 is WRAP_CONTENT; the banner sits centred at the top of the root.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = dp(a, 8);
        a.root.addView(banner, lp);
        // Starts out of sight above the top; hideBanner animates back to this same -dp(90) offset.
        banner.setTranslationY(-dp(a, 90));






    }

    private static final View[] bars = new View[4];

    public static void bar2(View v) { barStep(v); }

    public static void shine3(Shine s, ValueAnimator a) { shineUpdate(s, a); }

    /**
     * Paints a diagonal translucent band across its bounds, placed by k running from 0 to 1.
     */
    public static final class Shine extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // sweep position; negative hides the shine
        float k = -1f;


        @Override public void draw(Canvas c) {
            if (k < 0) return;
            Rect b = getBounds();
            float w = b.width();
            // At k=0 the band starts at left-0.6w, so its 0.5w width ends at left-0.1w, fully
            // outside the bounds. At k=1 it starts at left+1.6w, past the right edge, so the sweep
            // both enters and leaves completely.
            float x = b.left - w * 0.6f + (w * 2.2f) * k;
            // A new gradient is built on every draw because x follows k; both clamped ends are
            // transparent, so only the band shows.
            p.setShader(new LinearGradient(x, 0, x + w * 0.5f, b.height() * 0.4f,
                    new int[]{0x00E6E6E6, 0x4DE6E6E6, 0x00E6E6E6},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            c.save();
            c.clipRect(b);
            c.drawRect(b, p);
            c.restore(); }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Checks the view itself, then only those of its first four children that are TextViews;
     * deeper groups are never searched, since recursion only happens on TextView children.
     */
    private static boolean isRed(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A text counts as red by a "Sell" prefix or by either of two exact text colours.
            if (t.getText().toString().startsWith("Sell") || t.getCurrentTextColor() == Ui.RED || t.getCurrentTextColor() == 0xFFF59A92) return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount() && i < 4; i++)
                if (g.getChildAt(i) instanceof TextView && isRed((View) g.getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Gives the view a temporary purple box and an overshooting pop. The original background is
     * handed to ViewRunner, which is posted at 240 ms, just before the 260 ms scale ends.
     */
    public static void key(View v) {
        if (!on()) return;
        Drawable was = v.getBackground();
        v.setBackground(Ui.box(v.getContext(), Ui.alpha(Ui.PURPLE, 0.16f), Ui.alpha(Ui.PURPLE, 0.7f), 12f));
        v.setScaleX(0.9f); v.setScaleY(0.9f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(new OvershootInterpolator(2.5f))
                .start();
        v.postDelayed(new ViewRunner(v, 27, was), 240);
    }

    private static void alarmCalm(View v) {
        v.setElevation(dp(v.getContext(), 2f));
    }

    /**
     * Shakes for 600 ms and raises elevation to 6 with red shadows; PickRunner code 14 is posted
     * 1600 ms later. alarmCalm above sets elevation back to 2.
     */
    private static void alarmFlash(View v) {
        shake(v, 600);
        v.setElevation(dp(v.getContext(), 6f));
        v.setOutlineSpotShadowColor(Ui.RED);
        v.setOutlineAmbientShadowColor(Ui.RED);
        v.postDelayed(new PickRunner(v, 14), 1600);
    }

    /**
     * Needs ensureBanner to have run, since banner is null until then.
     */
    private static void hideBanner(MainActivity a) {
        banner.animate().translationY(-dp(a, 90)).setDuration(380).start();
    }

    /**
     * Turns the banner green with the connected text. The 4% scale pulse plays only when on() is
     * true, but ActionRunner is always posted 1300 ms later.
     */
    private static void showConnected(MainActivity a) {
        blink(bannerDot, false);
        paintBanner(a, Ui.GREEN, "Connected", 4);



        if (on()) { banner.setScaleX(1.04f); banner.setScaleY(1.04f);
            banner.animate().scaleX(1f).scaleY(1f).setDuration(300).start(); }
        banner.postDelayed(new ActionRunner(a, 12), 1300);
    }

    /**
     * Each card starts i times dp(18) to the left and springs back, with a 40 ms stagger. For
     * example, card 3 starts at -3·dp(18) and begins after 370 ms.
     */
    public static void fan(final ViewGroup feed) {
        if (!on() || feed == null) return;
        int n = feed.getChildCount();
        for (int i = 0; i < n; i++) {
            View card = feed.getChildAt(i);
            card.setTranslationX(-i * dp(feed.getContext(), 18));
            card.animate().translationX(0f).setStartDelay(250 + i * 40L)
                    .setDuration(520).setInterpolator(new OvershootInterpolator(1.6f))
                    .withEndAction(new PickRunner(card, 12)).start(); }

    }

    /**
     * Up to 12 cards start bunched near the feed's top: a card whose top is 300 px begins 276 px
     * higher, 24 px below the top. All cards but the first start at 0.2 alpha, and the fade-ins
     * are staggered 45 ms apart from 120 ms.
     */
    public static void fanDown(final ViewGroup feed) {
        if (!on() || feed == null) return;
        int n = Math.min(feed.getChildCount(), 12);
        for (int i = 0; i < n; i++) {
            View card = feed.getChildAt(i);
            card.setTranslationY(-card.getTop() * 0.92f);
            card.setAlpha(i == 0 ? 1f : 0.2f);
            card.animate().translationY(0f).alpha(1f).setStartDelay(120 + i * 45L)
                    .setDuration(560).setInterpolator(new OvershootInterpolator(1.2f))
                    .withEndAction(new PickRunner(card, 11)).start(); }

    }

    public static void fanDownOne(View card) { fanDownStep(card); }

    /**
     * Builds a centred 16sp glyph on a dark bordered box; taps go through TapAction with code 3
     * and the given action.
     */
    public static TextView fireButton(Context ctx, Runnable action) {
        TextView btn = new TextView(ctx);
        btn.setText("\ud83d\udd25");
        btn.setTextSize(16f);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Ui.box(ctx, 0xFF0C0C0C, 0x73F2554A, 12f));
        btn.setOnClickListener(new TapAction(3, action));
        return btn;
    }

    /**
     * Launches seven glyphs from the source's top edge into the root view's overlay.
     */
    public static void floatUp(View src) {
        if (!on() || src == null) return;
        View top = src.getRootView();
        if (!(top instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) top;
        int[] at = new int[2];
        src.getLocationInWindow(at);
        Random rnd = new Random();
        for (int i = 0; i < 7; i++) {
            TextView flame = new TextView(src.getContext());
            // Positions 2 and 5 use the second glyph, the rest the first.
            flame.setText(i % 3 == 2 ? "\ud83d\ude80" : "\ud83d\udd25");
            flame.setTextSize(20f);
            // Overlay views are not laid out by a parent, so each is measured unspecified and
            // placed by hand.
            flame.measure(0, 0);
            // x lands between 20% and 80% of the source's width.
            int x = at[0] + (int) ((rnd.nextFloat() * 0.6f + 0.2f) * src.getWidth());
            int y = at[1];
            root.getOverlay().add(flame);
            flame.layout(x, y, x + flame.getMeasuredWidth(), y + flame.getMeasuredHeight());
            flame.setAlpha(0f);
            // Sideways drift between -dp(30) and +dp(30) is passed to floatStep after the 300 ms
            // rise of dp(30); starts are staggered 70 ms per glyph.
            float drift = (rnd.nextFloat() - 0.5f) * dp(src.getContext(), 60f);
            flame.animate().alpha(1f).translationY(-dp(src.getContext(), 30f)).setStartDelay(i * 70L)
                    .setDuration(300).withEndAction(() -> floatStep(flame, drift, src, root)).start();
        }
    }

    /**
     * The new count is stored before the checks, so the first call for a key, or any drop in the
     * count, only sets the baseline. Example: a stored 120 and a now of 125 roll the number up and
     * float "+5" to its right.
     */
    public static void followers(TextView count, String key, int now) {
        Integer before = followers.get(key);
        followers.put(key, now);
        if (before == null || now <= before || !on() || count == null) return;
        count.setTranslationY(count.getHeight() * 0.6f);
        count.setAlpha(0f);
        count.animate().translationY(0f).alpha(1f).setDuration(380)
                .setInterpolator(new OvershootInterpolator(2f)).start();
        View top = count.getRootView();
        if (!(top instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) top;
        TextView plus = Ui.text(count.getContext(), "+" + (now - before), 12f, Ui.GREEN, true);
        plus.measure(0, 0);
        int[] at = new int[2];
        count.getLocationInWindow(at);
        root.getOverlay().add(plus);
        int x = at[0] + count.getWidth() + dp(count.getContext(), 2f);
        plus.layout(x, at[1], x + plus.getMeasuredWidth(), at[1] + plus.getMeasuredHeight());
        // The label rises dp(26) while fading over 1200 ms; afterwards OverlayRunner receives the
        // root and the label.
        plus.animate().translationY(-dp(count.getContext(), 26f)).alpha(0f).setDuration(1200)
                .withEndAction(new OverlayRunner(root, plus, 1)).start();
    }

    // Moves a copy of the target's background from one child's bounds to the other's.
    private static void glide(ViewGroup row, View from, View to) {
        // Skips when the target has not been laid out yet or its background cannot be copied.
        if (to.getWidth() == 0) return;
        Drawable bg = to.getBackground();
        if (bg == null || bg.getConstantState() == null) return;
        // mutate() gives the copy its own state, so clearing its fill leaves the original
        // untouched; for a GradientDrawable only the stroke stays visible.
        Drawable fly = bg.getConstantState().newDrawable().mutate();
        if (fly instanceof GradientDrawable) ((GradientDrawable) fly).setColor(0);
        int left = from.getLeft(), top = from.getTop(), width = from.getWidth(), height = from.getHeight();
        int left1 = to.getLeft(), top1 = to.getTop(), width1 = to.getWidth(), height1 = to.getHeight();
        fly.setBounds(left, top, left + width, top + height);
        row.getOverlay().add(fly);
        // The real background is hidden during the move and reset to full alpha on both end and
        // cancel, so it comes back however the animator stops.
        bg.setAlpha(0);
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(320);
        a.setInterpolator(Motion.EASE);
        // All eight start and target bounds are captured once; layout changes during the 320 ms
        // glide are not followed.
        a.addUpdateListener(an -> glideFrame(left, left1, top, top1, fly, width, width1, height, height1, an));
        a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationCancel(Animator an) {
                row.getOverlay().remove(fly);
                bg.setAlpha(255); }
            @Override public void onAnimationEnd(Animator an) {
                row.getOverlay().remove(fly);
                bg.setAlpha(255); }
        });
        a.start();
    }

    /**
     * Any existing tag, not just "gone", makes this a no-op, and so does a detached view.
     */
    private static void gone(View v) {
        if (v.getParent() == null || v.getTag() != null) return;
        v.setTag("gone");
        PickRunner drop = new PickRunner(v, 19);
        if (!on()) { drop.run(); return; }
        // Cancelling first stops any running animation on the view before the fade and dp(10) drop
        // start.
        v.animate().cancel();
        v.animate().alpha(0f).translationYBy(dp(v.getContext(), 10f)).setDuration(260).withEndAction(drop)
                .start();
        // also runs after 600 ms, independent of the animation
        v.postDelayed(drop, 600);
    }

    /**
     * Lays a dimmed full-size overlay over the activity's root, or over the content view for other
     * activities, with a spinning ring and a user icon inside it.
     */
    public static void faceScan(Activity host) {
        if (!on() || host == null) return;
        ViewGroup root = host instanceof MainActivity ? ((MainActivity) host).root
                : (ViewGroup) host.findViewById(android.R.id.content);
        if (root == null) return;
        faceDone(null, false);   // only one scan overlay at a time
        faceBox = new FrameLayout(host);
        faceBox.setBackgroundColor(0x99060606);
        View spin = new View(host) {  // spinning ring
            final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            float rot;
            { ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(dp(getContext(), 3));
                ring.setStrokeCap(Paint.Cap.ROUND); }
            @Override protected void onDraw(Canvas c) {
                float r = getWidth() / 2f - ring.getStrokeWidth();
                RectF oval = new RectF(getWidth() / 2f - r, getHeight() / 2f - r,
                        getWidth() / 2f + r, getHeight() / 2f + r);
                ring.setColor(0x337E41DD);
                c.drawArc(oval, 0, 360, false, ring);
                ring.setColor(Ui.PURPLE);
                // Each frame advances 6 degrees and asks for another frame only while attached, so
                // the spin stops once the ring leaves the window.
                rot = (rot + 6) % 360;
                c.drawArc(oval, rot, 90, false, ring);
                c.drawArc(oval, rot + 180, 50, false, ring);
                if (isAttachedToWindow()) postInvalidateOnAnimation(); }
        };
        int side = dp(host, 110);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(side, side, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        sp.topMargin = dp(host, 120);
        faceBox.addView(spin, sp);

        Views.Icon human = new Views.Icon(host, "user", Ui.MUTED);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(dp(host, 44), dp(host, 44),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Centres the 44 icon inside the 110 ring: 120 + (110-44)/2 = 153 from the top.
        hp.topMargin = dp(host, 120) + (side - dp(host, 44)) / 2;
        faceBox.addView(human, hp);
        // -1 is MATCH_PARENT, so the overlay covers the whole root.
        root.addView(faceBox, new FrameLayout.LayoutParams(-1, -1));
        faceBox.setAlpha(0f);
        faceBox.animate().alpha(1f).setDuration(200).start();
    }

    /**
     * Clears the static reference first, so a second call finds no overlay and only runs its own
     * callback. With no attached overlay, or with allSafe false, next runs at once; otherwise
     * LayoutRunnable4 receives parent, box and next after 750 ms.
     */
    public static void faceDone(Runnable next, boolean allSafe) {
        FrameLayout box = faceBox;
        faceBox = null;
        if (box == null || box.getParent() == null) {
            if (next != null) next.run(); return; }
        ViewGroup parent = (ViewGroup) box.getParent();
        if (!allSafe) {
            parent.removeView(box);
            if (next != null) next.run();
            return; }
        // show a check mark, then remove the overlay after a short delay


        Context ctx = box.getContext();
        // removeAllViews detaches the ring, which ends its redraw loop.
        box.removeAllViews();
        ImageView ok = new ImageView(ctx);
        Tick mark = new Tick(ctx);
        ok.setImageDrawable(mark);
        int side = dp(ctx, 90);
        FrameLayout.LayoutParams op = new FrameLayout.LayoutParams(side, side, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        op.topMargin = dp(ctx, 130);
        box.addView(ok, op);
        mark.play(0);

        box.postDelayed(new LayoutRunnable4(parent, box, next, 1), 750);
    }

}
