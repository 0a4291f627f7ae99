package app.raldaria.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class Picks {

    private static View topLine;

    private static int newsWas = -1;

    private static final Set<String> lettered = new HashSet<>();

    private static void tabSwitchSettle(View view) {
        view.setTranslationX(0f);
        view.setTranslationZ(0f);
    }

    private static void tabSwitchEnd(View view, View other) {
        view.setTranslationX(0f);
        view.setAlpha(1f);
        if (other.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    private static void tipRemoveOnTap(ViewGroup host, FrameLayout tip, View tapped) {
        host.removeView(tip);
    }

    private static void tipRemove(ViewGroup host, FrameLayout tip) {
        host.removeView(tip);
    }

    private static void tipFadeOut(FrameLayout tip, ViewGroup host, TextView msg) {
        if (tip.getParent() == host) {
            msg.animate().alpha(0f).setDuration(200).withEndAction(new GroupRunner(host, 29, tip)).start();
        }
    }

    private static void topLineFade() {
        topLine.animate().alpha(0f).setDuration(260).start();
    }

    /** Keeps re-checking while something on screen still loads (up to 6 s), then lets the top line go. */
    private static void topLineCheck(View view, long started, Runnable[] check, MainActivity activity) {
        if (view.isAttachedToWindow() && loading(view, 0) && SystemClock.uptimeMillis() - started < 6000L) {
            view.postDelayed(check[0], 150);
            return;
        }
        topLine(activity, false);
    }

    private static void typingDotBounce(int index, View dot, Context context, ValueAnimator animator) {
        float phase = ((Float) animator.getAnimatedValue() + 1f - index * 0.14f) % 1f;
        float lift;
        if (phase < 0.3f) {
            lift = (float) Math.sin(phase / 0.3f * Math.PI);
        } else {
            lift = 0f;
        }
        dot.setTranslationY(-dp(context, 5f) * lift);
        dot.setAlpha(lift * 0.55f + 0.45f);
        // a detached dot stops its own animator once it has run a while
        if (!dot.isAttachedToWindow() && animator.getCurrentPlayTime() > 2000L) {
            animator.cancel();
        }
    }

    private static void typingInScroll(ScrollView scroll) {
        scroll.fullScroll(View.FOCUS_DOWN);
    }

    private static void typingInRemove(View view, ViewGroup host) {
        if (view.getParent() == host) {
            host.removeView(view);
        }
    }

    private static void volGlowPulse(TextView view, float radius, ValueAnimator animator) {
        float value = (Float) animator.getAnimatedValue();
        float strength;
        if (value < 0.3f) {
            strength = value / 0.3f;
        } else {
            strength = 1f - (value - 0.3f) / 0.7f;
        }
        view.setShadowLayer(Math.max(0.01f, radius * strength), 0f, 0f, Ui.alpha(Ui.GREEN, strength * 0.95f));
    }

    private static void walletArtLit(GradientDrawable face, Context context, GradientDrawable edge,
            TextView label, FrameLayout card) {
        face.setStroke(dp(context, 1f), Ui.GREEN);
        edge.setStroke(dp(context, 1f), Ui.GREEN);
        label.setTextColor(Ui.GREEN);
        label.setElevation(dp(context, 3f));
        label.setOutlineSpotShadowColor(Ui.GREEN);
        card.setElevation(dp(context, 3f));
        card.setOutlineSpotShadowColor(Ui.GREEN);
    }

    private static void watchNetworkOffline(MainActivity activity) {
        offline(activity);
    }

    private static void welcomeRemove(ViewGroup host, LinearLayout layout) {
        host.removeView(layout);
    }

    private static void welcomeFadeOut(LinearLayout layout, Activity activity, ViewGroup host) {
        layout.animate().alpha(0f).translationY(-dp(activity, 8f)).setDuration(450)
                .withEndAction(new GroupRunner(host, 24, layout)).start();
    }

    public static void letters(TextView t) {
        if (!on() || t == null) return;
        String text = t.getText().toString();
        if (text.isEmpty() || text.length() > 40) return;

        // each text view is lettered once per text
        String key = text + "@" + System.identityHashCode(t);
        if (!lettered.add(key)) return;

        SpannableString s = new SpannableString(text);
        ArrayList<Rise> glyphs = new ArrayList<>();
        float per = 0.04f;

        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) continue;
            Rise r = new Rise(String.valueOf(text.charAt(i)));
            r.delay = i * 0.04f;
            glyphs.add(r);
            s.setSpan(r, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        t.setText(s);
        float total = text.length() * per + 1f;
        ValueAnimator va = ValueAnimator.ofFloat(0f, total);
        va.setDuration((long) (total * 550f));

        va.addUpdateListener(a -> lettersFrame(text, t, glyphs, a));

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (text.contentEquals(t.getText())) t.setText(text);
            }
        });
        va.start();
    }

    private static boolean loading(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE || depth > 14) return false;
        if (v instanceof Skel && ((Skel) v).loading()) return true; // a skeleton still loading
        if (v instanceof TextView) { CharSequence t = ((TextView) v).getText(); return t != null && t.length() < 60 && (t.toString().startsWith("Loading") || t.toString().startsWith("Reading")) && t.toString().endsWith("\u2026"); }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (loading(g.getChildAt(i), depth + 1)) return true;
        }
        return false;
    }

    public static void onTipTap(ViewGroup host, FrameLayout tip, View tapped) {
        tipRemoveOnTap(host, tip, tapped);
    }

    public static void onBack(MainActivity activity) {
        backAction(activity);
    }

    public static int mix(int c1, int c2, float p) {
        int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        int r = Math.round(r1 + (r2 - r1) * p);
        int g = Math.round(g1 + (g2 - g1) * p);
        int b = Math.round(b1 + (b2 - b1) * p);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public static void onTabSwitchSettle(View view) {
        tabSwitchSettle(view);
    }

    public static boolean onNoteLongPress(View view) {
        return noteLongPress(view);
    }

    /** The closest known name within two edits of the typed word, or "" when none is that near. */
    public static String nearest(String word, Iterable<String> known) {
        String w = word.trim().toUpperCase(Locale.US);
        if (w.startsWith("$")) w = w.substring(1);
        if (w.length() < 3 || w.length() > 12 || w.contains(" ")) return "";
        String best = "";
        int bestD = 3;
        for (String t : known) {
            if (t == null) continue;
            String u = t.toUpperCase(Locale.US);
            if (u.isEmpty() || u.equals(w)) continue;
            if (Math.abs(u.length() - w.length()) > 2) continue;
            // edit distance between w and u
            int n = w.length(), m = u.length();
            int[][] d = new int[n + 1][m + 1];
            for (int i = 0; i <= n; i++) d[i][0] = i;
            for (int j = 0; j <= m; j++) d[0][j] = j;
            for (int i = 1; i <= n; i++)
                for (int j = 1; j <= m; j++) { d[i][j] = Math.min(Math.min(d[i-1][j]+1, d[i][j-1]+1), d[i-1][j-1] + (w.charAt(i-1) == u.charAt(j-1) ? 0 : 1)); }
            if (d[n][m] < bestD) { bestD = d[n][m]; best = u; }
        }
        return best;
    }

    public static View newLine(Context c) {
        LinearLayout line = new LinearLayout(c);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(c, 8), 0, dp(c, 8));
        View l = new View(c), r = new View(c);
        l.setBackgroundColor(Ui.alpha(Ui.RED, 0.6F)); r.setBackgroundColor(Ui.alpha(Ui.RED, 0.6F));
        TextView t = Ui.medium(c, "NEW MESSAGES", 10.5f, Ui.RED);
        t.setLetterSpacing(0.06f); t.setPadding(dp(c,8), 0, dp(c,8), 0);
        line.addView(l, new LinearLayout.LayoutParams(0, dp(c, 1), 1f)); line.addView(t);
        line.addView(r, new LinearLayout.LayoutParams(0, dp(c, 1),  1f));
        if (on()) {
            // both rules grow out from the label
            l.setPivotX(dp(c, 400)); r.setPivotX(0);
            l.setScaleX(0f); r.setScaleX(0f);
            l.post(new PickRunner(l, 20));
            r.post(new PickRunner(r, 21));
            t.setAlpha(0f); t.animate().alpha(1f).setDuration(400).start();
        }
        return line;
    }

    public static void news(View v, int total) {
        if (v == null || !(v.getParent() instanceof FrameLayout)) return;
        FrameLayout card = (FrameLayout) v.getParent();
        View dot = card.findViewWithTag("zp-news");
        if (total <= 0) { if (dot != null) card.removeView(dot); newsWas = 0; return; }
        if (dot == null) {
            dot = new View(v.getContext()); dot.setTag("zp-news");
            GradientDrawable orb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF7E41DD, 0xFF46198D});
            orb.setShape(GradientDrawable.OVAL);
            orb.setStroke(dp(v.getContext(), 1.5F), 0xFF161616);
            dot.setBackground(orb); dot.setElevation(dp(v.getContext(), 4F));
            dot.setOutlineSpotShadowColor(Ui.PURPLE);
            card.addView(dot, new FrameLayout.LayoutParams(dp(v.getContext(), 12), dp(v.getContext(), 12), Gravity.TOP | Gravity.END));
        }
        // Pop only when the count grows; a steady count stays calm.
        if (total > newsWas && newsWas >= 0 && on()) {
            dot.setScaleX(0); dot.setScaleY(0);
            dot.animate().scaleX(1f).scaleY(1f).setDuration(420).setInterpolator(new OvershootInterpolator(3f)).start();
            final FrameLayout host = card;
            host.setPivotY(host.getHeight() * 0.1F);
            ValueAnimator swing = ValueAnimator.ofFloat(0, 1);
            swing.setDuration(900); final FrameLayout ca = host;
            swing.addUpdateListener(new AnimUpdate(6, ca));
            swing.addListener(new AnimatorListenerAdapter() { public void onAnimationEnd(Animator p) { ca.setRotation(0); } });
            swing.start();
        }
        newsWas = total;
    }

    /** A red refusal: shake the refused text, turn it red for a moment, and show the reason in red
        in the hint line before restoring its old text and color. */
    public static void no(TextView t, TextView hint, String msg) {
        if (t == null) return;
        if (on()) shake(t, 450);
        int color = t.getCurrentTextColor();
        t.setTextColor(Ui.RED);
        t.postDelayed(new ParamRunnable(t, color, 0), 1800);
        if (hint != null && msg != null) {
            CharSequence was = hint.getText(); int hc = hint.getCurrentTextColor();
            hint.setText(msg); hint.setTextColor(Ui.RED);
            hint.postDelayed(new HintRestore(msg, hint, was, hc), 2600);
        }
    }
}
