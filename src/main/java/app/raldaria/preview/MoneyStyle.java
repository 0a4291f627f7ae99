/*
 * Gives price and percent labels a shared semi-bold face and, when the text colour is not grey, a
 * glow in that colour. pass walks a view tree depth-first and hands each TextView to look. look
 * records the view's original typeface and shadow once in ORIG, skips views whose text and colour
 * match SEEN, and calls spill so the parents do not cut off the glow. Both maps have weak keys, so
 * discarded views drop out on their own. reset forces the next pass to restyle every figure, while
 * ORIG keeps the values that restoring needs.
 */
package app.raldaria.preview;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * A price or percent figure gets a semi-bold face, and a coloured figure also
 * gets a glow of its own colour. EditTexts are skipped. A TextView whose text
 * stops being a figure gets its original typeface and shadow back.
 */
final class MoneyStyle {
    private MoneyStyle() {}

    private static Typeface face;
    /**
     * Per view, a typeface, a shadow radius as Float, a shadow colour as Integer and the shadow dx
     * and dy as Float, taken before the first restyle. The restore branch in look unboxes them by
     * index.
     */
    private static final WeakHashMap<TextView, Object[]> ORIG = new WeakHashMap<>();
    /**
     * Holds the last "text|colour" key styled for each view; a match lets look return before doing
     * any work.
     */
    private static final WeakHashMap<TextView, String> SEEN = new WeakHashMap<>();

    /** Is this text colour a coloured (not grey-scale) one? */
    private static boolean coloured(int c) {
        // Alpha is ignored. For 0xFF33CC66 the channels are 51, 204 and 102, a spread of 153 (over
        // 60, so coloured); 0xFF808890 spreads only 16, so it counts as grey.
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 60;
    }

    /** One money token: optional upper-case code prefix ("USD "), sign, $, amount,
     *  optional magnitude suffix (K/M/B/T). */
    private static final Pattern MONEY =
        Pattern.compile("^(?:[A-Z]{1,4} )?[+\u2212-]?\\$\\s?[0-9][0-9.,]*[KMBT]?$");
    private static final Pattern PCT =
        Pattern.compile("^[+\u2212-]?[0-9][0-9.,]*%$");

    /** A figure: a money token or a signed percent, at most 22 characters. */
    public static boolean isFigure(CharSequence t) {
        // Null is treated as empty and rejected.
        int n = t == null ? 0 : t.length();
        if (n == 0 || n > 22) return false;
        char c0 = t.charAt(0);
        // A cheap first-character filter runs before the regex. It checks the untrimmed text, so a
        // leading space fails here ("~$5" and " $5" both fail), while trailing spaces are trimmed
        // away below.
        if (c0 != '$' && c0 != '+' && c0 != '-' && c0 != '\u2212' && (c0 < '0' || c0 > '9')
                && (c0 < 'A' || c0 > 'Z')) return false; // a code prefix ("USD $224.22") starts with a capital
        String s = t.toString().trim(); // whole-string match, not prefix
        return MONEY.matcher(s).matches() || PCT.matcher(s).matches();
    }

    /** Restyle one TextView, or restore it if its text stopped being a figure. */
    private static void look(TextView tv) {
        if (tv instanceof EditText) return; // editable fields are left alone
        CharSequence t = tv.getText();
        if (!isFigure(t)) {
            // Restores only views that were styled before; a text that was never a figure is left
            // untouched. Dropping both entries means the typeface is recorded again if the text
            // becomes a figure later.
            Object[] o = ORIG.remove(tv);
            if (o != null) { SEEN.remove(tv);
                tv.setTypeface((Typeface) o[0]);
                tv.setShadowLayer((Float) o[1], (Float) o[3], (Float) o[4], (Integer) o[2]); }
            return;
        }
        int col = tv.getCurrentTextColor();
        // A figure "$12.40" that turns from green to red gets a new key, so its glow colour is
        // updated.
        String k = t.toString() + "|" + col; // a colour flip with the same text must restyle again
        if (k.equals(SEEN.get(tv))) return; // nothing changed since the last pass
        SEEN.put(tv, k);
        // Recorded only once, so later passes never take the already-applied face for the
        // original.
        if (!ORIG.containsKey(tv)) ORIG.put(tv, new Object[] { tv.getTypeface(),
            tv.getShadowRadius(), tv.getShadowColor(), tv.getShadowDx(), tv.getShadowDy() });
        // Weight 600, not italic, built from style 0 of the base family.
        if (face == null) face = Typeface.create(Typeface.create(Ui.family(false), 0), 600, false);
        if (tv.getTypeface() != face) tv.setTypeface(face); // never refresh a value already live
        if (tv instanceof GradText) { spill(tv); return; } // GradText: typeface and spill only
        if (coloured(col)) {
            // The radius scales with the text: 30px text gives a 12px blur. With zero offsets the
            // glow is centred on the glyphs.
            tv.setShadowLayer(tv.getTextSize() * 0.40f, 0, 0, Ui.alpha(col, 0.55f));
            spill(tv); // the glow draws past the view's bounds
        } else if (tv.getShadowRadius() > 0)
            tv.setShadowLayer(0, 0, 0, 0); // a grey-scale figure gets no shadow
    }

    /** Restyle every figure in the subtree. */
    public static void pass(View v) {
        // GONE subtrees are skipped; INVISIBLE ones are still styled.
        if (v == null || v.getVisibility() == View.GONE) return;
        if (v instanceof TextView) { look((TextView) v); return; }
        if (v instanceof ViewGroup) { ViewGroup vg = (ViewGroup) v;
            for (int i = 0, n = vg.getChildCount(); i < n; i++) pass(vg.getChildAt(i)); }
    }

    /** Forgets the cached face and the seen texts, so the next pass restyles every figure. */
    public static void reset() { face = null; SEEN.clear(); }

    /**
     * Turn off clipping on up to three nearest parents that are plain
     * LinearLayouts or FrameLayouts, while all their children are glyph-like
     * (text, images, icons, sparks, plain views) and none of them is a
     * scrolling container or a container reaching outside its parent.
     */
    private static void spill(TextView tv) {
        ViewParent p = tv.getParent();
        // Climbs at most three ancestors and stops at the first parent that is not a ViewGroup.
        for (int lvl = 0; lvl < 3 && p instanceof ViewGroup; lvl++, p = p.getParent()) {
            ViewGroup vg = (ViewGroup) p;
            Class<?> pc = vg.getClass();
            // The class must match exactly, so a subclass stops the climb and keeps every higher
            // ancestor clipped.
            if (pc != LinearLayout.class && pc != FrameLayout.class) return;
            boolean safe = true;
            for (int i = 0, n = vg.getChildCount(); i < n; i++) {
                View c = vg.getChildAt(i);
                Class<?> cc = c.getClass();
                // A ViewGroup child counts only if it lies within 0..width and 0..height of vg.
                // Any other kind of child ends the whole climb, not just this level.
                if ((c instanceof TextView || c instanceof ImageView
                        || c instanceof Views.Icon
                        || c instanceof Look.Spark
                        || cc == View.class || cc == LinearLayout.class
                        || cc == FrameLayout.class)
                        && !c.isScrollContainer()
                        && !(c instanceof ViewGroup && (c.getRight() > vg.getWidth() || c.getBottom() > vg.getHeight()
                            || c.getLeft() < 0 || c.getTop() < 0)))
                    continue;
                safe = false;
                break;
            }
            if (!safe) return;
            // Each flag is changed only while it is still set.
            if (vg.getClipChildren())  vg.setClipChildren(false);
            if (vg.getClipToPadding()) vg.setClipToPadding(false);
        }
    }
}
