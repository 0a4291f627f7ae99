/*
 * Builds the app's styled views, drawables and number strings from a set of static palette, scale
 * and look settings. size() reads the stored preferences into those statics, so it must run before
 * views are built. dp, spPx and cornerPx turn base sizes into pixels through SCALE and TEXT_SCALE,
 * and the text, box and Lit factories use them. Lit draws a dark rounded plate with two corner
 * glows tinted by litKind, and redraws when its bounds or pressed/enabled state change. The
 * formatters share one DecimalFormat cache per thread and follow the same rules for NaN and
 * near-zero values.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

final class Ui {
    // Тёмная палитра: фон, слои, текст и живые цвета (рост — зелёный, падение — красный).
    static int GROUND = 0xFF000000;  // фон
    static int PANEL  = 0xFF0F0F0F;
    static int RAISE  = 0xFF141414;
    static int LINE   = 0xFF232323;
    static int TEXT   = 0xFFA8A8A8;
    static int DIM    = 0xFF727272;
    static final int INK       = 0xFFB8B8B8;
    static int MUTED           = 0xFF8C8C8C; // нейтральное движение, «—»
    static final int CTL_LINE  = 0xFF2B2B2B;
    static int GREEN  = 0xFF2EE6A8;  // рост
    static int RED    = 0xFFF2554A;  // падение
    static final int CRIMSON   = 0xFFDC143C; // деньги в режиме практики
    static int PURPLE = 0xFF6D28D9;
    static int PURPLE_DEEP = 0xFF6B26D6;

    /**
     * Starts equal to BASE_SCALE, so before size() runs every size is scaled at zoom 1.
     */
    static float SCALE = 0.6966f;     // текущий масштаб размеров; задаётся в size()
    static float TEXT_SCALE = 0.8342f;

    static final float BASE_SCALE = 0.6966f;
    static final float BASE_TEXT  = 0.8342f;

    /**
     * Multiplies by the current SCALE before converting dips to pixels, so a base of 10 gives
     * 6.966 dip at zoom 1, rounded to whole pixels after density.
     */
    public static int dp(Context c, float v) {
        float px = v * SCALE;
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, px, c.getResources().getDisplayMetrics()));
    }
    // размер, заданный в уже масштабированных единицах: делим на базу, чтобы не масштабировать дважды
    public static int rdp(Context c, float baseDp) { return dp(c, baseDp / BASE_SCALE); }
    /**
     * Dividing by BASE_TEXT and multiplying by TEXT_SCALE reduces to Rules.text(basePt) times
     * zoom. A fontScale of 1.3 counts as 1, while 0.85 still shrinks the text; density then gives
     * pixels for setTextSize in PX units.
     */
    public static float spPx(Context c, float basePt) {
        // системный fontScale может только уменьшать текст, но не увеличивать
        float os = Math.min(1f, c.getResources().getConfiguration().fontScale);
        return Rules.text(basePt) / BASE_TEXT * TEXT_SCALE * os * c.getResources().getDisplayMetrics().density;
    }

    /**
     * Any unrecognised FONT value, including "default", uses the sans family; only that branch has
     * a separate medium face.
     */
    public static String family(boolean medium) {
        switch (FONT) {
            case "mono": return "monospace";
            case "clean": return "sans-serif-condensed";
            case "classic": return "serif";
            default: return medium ? "sans-serif-medium" : "sans-serif";
        }
    }

    /**
     * Builds a single-line label that ends in an ellipsis. Typeface.create with a numeric weight
     * sets the weight from Rules.weight on top of the chosen family.
     */
    public static TextView text(Context c, String s, float basePt, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, spPx(c, basePt));
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        // вес шрифта зависит от размера (Rules.weight)
        int w = Rules.weight(basePt, bold);
        // Two create calls are needed because the weight overload takes a base Typeface, not a
        // family name.
        t.setTypeface(Typeface.create(Typeface.create(family(false), Typeface.NORMAL), w, false));
        // при включённом свечении зелёные и красные значения светятся своим цветом
        if (GLOW && (color == GREEN || color == RED))
            t.setShadowLayer(spPx(c, 7f), 0f, 0f, alpha(color, 0.7f));
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /**
     * Replaces the weighted typeface set by text() with the plain medium family, so Rules.weight
     * has no effect here.
     */
    public static TextView medium(Context c, String s, float basePt, int color) {
        TextView t = text(c, s, basePt, color, false);
        t.setTypeface(Typeface.create(family(true), Typeface.NORMAL));
        return t;
    }

    // настройки вида, читаются в size()
    static boolean GLOW = false;
    static int MOTION = 0;   // uiMotion
    static boolean FULL = false; // полная сумма вместо сокращений K/M/B
    static String FONT = "default"; // uiFont
    static String BG = "plain";     // uiBg: plain, glow, fade, black
    private Ui() {}

    public static Drawable lit(Context c, int color, float radius) {
        // The stroke width is at least one pixel, so the ring still shows at small scales or
        // densities.
        return new Lit(color, cornerPx(c, radius), Math.max(1, dp(c, 1)));
    }

    public static Drawable lit(Context c, int color, float radius, float extraScale) {
        return new Lit(color, cornerPx(c, radius), Math.max(1, dp(c, 1)), extraScale);
    }

    public static Drawable selected(Context c, float radius) {
        return new Lit(0xFF7C3AED, cornerPx(c, radius), Math.max(1, dp(c, 1)));
    }

    // вложенная плашка: радиус меньше внешнего на отступ, но не меньше 2dp
    public static Drawable innerSelected(Context c, float radius, float inset) {
        // The inner corner follows the outer one, less the inset. For example, 20px minus 8px
        // gives 12px, while 10px minus 12px is clamped up to dp(2).
        return new Lit(0xFF7C3AED, Math.max(dp(c, 2), cornerPx(c, radius) - dp(c, inset)),
                Math.max(1, dp(c, 1)));
    }

    /**
     * Rules.corner(radius) divided by BASE_SCALE goes back through dp's SCALE, which works out to
     * Rules.corner(radius) times zoom, in dip.
     */
    public static float cornerPx(Context c, float radius) {
        return dp(c, Rules.corner(radius) / BASE_SCALE);
    }

    public static GradientDrawable box(Context c, int fill, int stroke, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, Rules.corner(radius) / BASE_SCALE));
        // A stroke colour of 0 means no border, so an outline that is fully transparent black
        // can't be asked for.
        if (stroke != 0) d.setStroke(dp(c, 1), stroke);
        return d;
    }

    public static GradientDrawable innerBox(Context c, int fill, int stroke, float radius, float inset) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(Math.max(dp(c, 2), cornerPx(c, radius) - dp(c, inset)));
        if (stroke != 0) d.setStroke(dp(c, 1), stroke);
        return d;
    }

    // 0 — нейтральный, 1 — зелёный, 2 — красный, 3 — фиолетовый
    public static int litKind(int c) {
        float[] hsv = new float[3];
        // Forces full alpha so that a translucent input is classified by its RGB alone.
        Color.colorToHSV(c | 0xFF000000, hsv);
        if (hsv[1] < 0.25f || hsv[2] < 0.2f) return 0; // серый или тёмный
        float h = hsv[0];
        if (h >= 120 && h < 200) return 1;              // зелёный/бирюза
        if (h < 25 || h >= 330) return 2;               // красный/малина
        if (h >= 240 && h < 330) return 3;              // фиолет/маджента
        return 0;
    }

    /**
     * Dark rounded plate whose two glows are laid out in build() and painted in draw(). It
     * recomputes on bounds change and on a change in pressed or enabled state.
     */
    public static final class Lit extends android.graphics.drawable.Drawable {
        private final int rgb;
        private final float scale;
        private final float radius;
        private final android.graphics.Paint body = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Paint glow = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Paint ring = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path shape = new android.graphics.Path();
        private final android.graphics.RectF rect = new android.graphics.RectF();
        private android.graphics.Shader topLeft, bottomRight;
        private int ringColor;
        private float pressScale = 1f;
        private int alpha = 255;

        public Lit(int colorArgb, float radius, float stroke) { this(colorArgb, radius, stroke, 1f); }

        public Lit(int colorArgb, float radius, float stroke, float extraScale) {
            // Every input colour is mapped to one of four fixed tints, so two inputs of the same
            // kind draw the same plate.
            rgb = litKind(colorArgb) == 1 ? 0x2EE6A8
                    : litKind(colorArgb) == 2 ? 0xF2554A
                    : litKind(colorArgb) == 3 ? 0x7C3AED : 0xB4B9C9;
            // The scale sets glow strength: neutral plates get 0.55, kind 3 gets 1.15 and the
            // others 1, all multiplied by extraScale.
            scale = (litKind(colorArgb) == 0 ? 0.55f : litKind(colorArgb) == 3 ? 1.15f : 1f) * extraScale;
            this.radius = radius;
            body.setColor(0xFF0A090E);
            ring.setStyle(android.graphics.Paint.Style.STROKE);
            ring.setStrokeWidth(stroke);
        }

        private static int alphaByte(float k) { return Math.max(0, Math.min(255, Math.round(k * 255f))); }

        /**
         * Called from onBoundsChange and onStateChange. Until it runs with non-empty bounds,
         * topLeft stays null and draw() paints nothing.
         */
        private void build() {
            android.graphics.Rect b = getBounds();
            if (b.isEmpty()) { topLeft = bottomRight = null; return; }
            float k = scale * pressScale;
            float w = b.width(), h = b.height();
            // Alpha is 0.34 times k. For a pressed green plate k is 1.35, giving 117; for a
            // disabled neutral one k is 0.55 × 0.6, giving 29. alphaByte clamps to 0..255 for
            // large extraScale values.
            int glowC = (alphaByte(0.34f * k) << 24) | rgb;
            topLeft = corner(b.left, b.top, w, h, glowC, rgb);
            bottomRight = corner(b.right, b.bottom, w, h, glowC, rgb);
            ringColor = (alphaByte(0.30f * k) << 24) | rgb;
            // The radius is capped at half the shorter side, so a short plate becomes a pill
            // instead of a broken path.
            float r = Math.min(radius, Math.min(w, h) / 2f);
            rect.set(b);
            shape.reset();
            shape.addRoundRect(rect, r, r, android.graphics.Path.Direction.CW);
        }

        // радиальный блик с центром в углу (cx, cy), растянутый по размеру плашки
        private static android.graphics.Shader corner(float cx, float cy, float w, float h,
                                                      int inner, int clear) {
            // The gradient is built as a circle of radius 100 at the origin. The matrix below
            // stretches it to an ellipse 0.9 × width by 1.6 × height and moves it to the corner.
            // The rgb end colour has a zero alpha byte, so the glow fades to clear at 55% of that
            // ellipse.
            android.graphics.Shader s = new android.graphics.RadialGradient(
                    0, 0, 100f, new int[]{inner, clear}, new float[]{0f, 0.55f},
                    android.graphics.Shader.TileMode.CLAMP);
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.setScale(w * 0.9f / 100f, h * 1.6f / 100f);
            m.postTranslate(cx, cy);
            s.setLocalMatrix(m);
            return s;
        }

        @Override public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect b = getBounds();
            if (b.isEmpty() || topLeft == null) return;
            // With partial alpha, an offscreen layer fades the plate and both glows together
            // instead of each one separately.
            int layer = alpha < 255
                    ? canvas.saveLayerAlpha(b.left, b.top, b.right, b.bottom, alpha)
                    : canvas.save();
            canvas.drawPath(shape, body);
            // Clipping to the rounded shape keeps the glows from spilling past the corners. The
            // clip ends at restoreToCount, so the ring below is not clipped.
            canvas.clipPath(shape);
            glow.setShader(topLeft);
            canvas.drawRect(b, glow);
            glow.setShader(bottomRight);
            canvas.drawRect(b, glow);
            canvas.restoreToCount(layer);
            float inset = ring.getStrokeWidth() / 2f; // обводка целиком внутри границ
            float r = Math.min(radius, Math.min(b.width(), b.height()) / 2f);
            rect.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
            // Scales the ring's own alpha by the drawable alpha. For example, 77 at alpha 128
            // gives 39.
            ring.setColor(alpha < 255
                    ? (Math.round((ringColor >>> 24) * alpha / 255f) << 24) | rgb : ringColor);
            // The radius shrinks by the same inset as the rect, so the stroke's outer edge follows
            // the plate's corner curve.
            canvas.drawRoundRect(rect, Math.max(0f, r - inset), Math.max(0f, r - inset), ring);
        }

        @Override public void setAlpha(int v) {
            if (v != alpha) { alpha = v; invalidateSelf(); }
        }
        @Override public void setColorFilter(android.graphics.ColorFilter f) { }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        @Override public void onBoundsChange(android.graphics.Rect b) { build(); }
        @Override public boolean isStateful() { return true; }
        /**
         * A state set without state_enabled counts as disabled (0.6) whatever the pressed state.
         * It returns true and rebuilds only when the factor actually changes.
         */
        @Override public boolean onStateChange(int[] states) {
            boolean p = false, en = false;
            for (int s : states) {
                if (s == android.R.attr.state_pressed) p = true;
                if (s == android.R.attr.state_enabled) en = true;
            }
            // выключенная тусклее, нажатая ярче
            float next = !en ? 0.6f : p ? 1.35f : 1f;
            if (next == pressScale) return false;
            pressScale = next;
            build();
            invalidateSelf();
            return true;
        }
    }

    // вертикальный градиент по первой строке текста; null снимает градиент
    public static void fade(TextView v, int[] stops) {
        Object tag = v.getTag(R.id.money_fade);
        if (stops == null) {
            if (tag != null) {
                v.setTag(R.id.money_fade, null);
                v.getPaint().setShader(null);
                v.invalidate();
            }
            return;
        }
        // Compares by reference, so only the same array instance skips the work; a new array with
        // equal values is applied again.
        if (tag == stops && v.getPaint().getShader() != null) return; // уже применён
        v.setTag(R.id.money_fade, stops);
        shadeLine(v);
        if (v.getTag(R.id.money_fade_hook) == null) {
            v.setTag(R.id.money_fade_hook, Boolean.TRUE);
            v.addOnLayoutChangeListener(Ui::onLayoutChange);
        }
    }
    private static void onLayoutChange(android.view.View v,
            int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
        // Recomputes only when the height changed and a fade is still set; a width-only change
        // keeps the same vertical gradient.
        if (b - t == ob - ot || v.getTag(R.id.money_fade) == null) return;
        shadeLine((TextView) v); // высота сменилась — градиент пересчитать
    }
    private static void shadeLine(TextView v) {
        Object stops = v.getTag(R.id.money_fade);
        if (!(stops instanceof int[])) return;
        android.graphics.Paint.FontMetrics fm = v.getPaint().getFontMetrics();
        android.text.Layout lay = v.getLayout();
        // Without a layout yet, it estimates the first baseline from font metrics, as if the
        // line's top edge sat at y = 0.
        float base = lay != null && lay.getLineCount() > 0 ? lay.getLineBaseline(0)
                : -(v.getIncludeFontPadding() ? fm.top : fm.ascent);
        // Ascent is negative, so top lies above the baseline. bot is kept at least one pixel below
        // top so the gradient never collapses to zero length.
        float top = base + fm.ascent, bot = Math.max(top + 1f, base + fm.descent);
        // GradText.STOPS must have as many entries as the stop colours, or LinearGradient rejects
        // the pair.
        v.getPaint().setShader(new android.graphics.LinearGradient(0, top, 0, bot,
                (int[]) stops, GradText.STOPS, android.graphics.Shader.TileMode.CLAMP));
        v.invalidate();
    }

    public static int alpha(int color, float a) {
        // Replaces the alpha byte and keeps the RGB, so 0.7 gives 179. A value outside 0..1 would
        // spill into the colour bits.
        return (color & 0x00FFFFFF) | (Math.round(a * 255f) << 24);
    }

    public static int parse(String s, int fallback) {
        try {
            // Any parse failure returns the fallback instead of throwing.
            return Color.parseColor(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    // компактный счётчик: 3.8M, 17.4K, 847
    public static String count(double v) {
        // Only values of 10,000 and above are shortened, so 9,999 prints as "9,999". 20,000 gives
        // "20.0", which trim cuts to "20K". Negative values always take the grouped branch.
        if (v >= 1_000_000) return trim(v / 1_000_000, 1) + "M";
        if (v >= 10_000) return trim(v / 1000, 1) + "K";
        return df("#,##0").format(v);
    }

    // полная сумма целым числом: $24,740,660
    public static String full(double v, boolean usd) {
        // Rounds the magnitude and adds the sign separately, so -1234.6 with usd gives "-$1,235".
        return (v < 0 ? "-" : "") + (usd ? "$" : "")
                + String.format(Locale.US, "%,d", Math.round(Math.abs(v)));
    }

    private static String trim(double v, int scale) {
        // Locale.US keeps the decimal separator a dot, which stripZeros depends on.
        String raw = String.format(Locale.US, "%." + scale + "f", v);
        // Only strings that contain a dot are stripped. Stripping "100" would cut real digits and
        // leave "1".
        return raw.contains(".") ? stripZeros(raw, true) : raw;
    }

    // срезает хвостовые нули и, если dropDot, оставшуюся точку
    public static String stripZeros(String s, boolean dropDot) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '0') end--;
        if (dropDot && end > 0 && s.charAt(end - 1) == '.') end--;
        return s.substring(0, end);
    }

    public static int moveColor(double movePct) {
        // The 0.05 threshold matches pct(), so a move shown as "0.0%" is also coloured MUTED.
        return Double.isNaN(movePct) || Math.abs(movePct) < 0.05 ? MUTED
                : movePct > 0 ? GREEN : RED;
    }

    public static TextView hollowButton(Context c, String label, int color) {
        TextView b = medium(c, label, 16, litKind(color) == 3 ? INK : color); // фиолетовый текст заменяется на INK
        b.setGravity(Gravity.CENTER);
        b.setBackground(lit(c, color, 14f));
        b.setPadding(0, dp(c, 15), 0, dp(c, 15));
        return b;
    }

    public static String usd(double v) {
        if (Double.isNaN(v)) return "—";
        double a = Math.abs(v);
        String sign = v < 0 ? "-" : "";
        // FULL affects only amounts of 1000 and above; smaller amounts keep cents.
        if (FULL && a >= 1000) return full(v, true);
        // Millions and billions keep two decimals and thousands keep one, so 1,234,567 gives
        // "$1.23M" and 1500 gives "$1.5K".
        if (a >= 1_000_000_000) return sign + "$" + trim(a / 1_000_000_000, 2) + "B";
        if (a >= 1_000_000) return sign + "$" + trim(a / 1_000_000, 2) + "M";
        if (a >= 1000) return sign + "$" + trim(a / 1000, 1) + "K";
        return sign + "$" + df("0.00").format(a);
    }

    public static String money(double v) {
        if (Double.isNaN(v)) return "—";
        return (v < 0 ? "-$" : "$") + df("#,##0.00").format(Math.abs(v));
    }

    public static String signedMoney(double v) {
        // Amounts under half a cent print unsigned, so -0.004 gives "$0.00" rather than "-$0.00".
        if (Double.isNaN(v) || Math.abs(v) < 0.005) return "$0.00";
        return (v > 0 ? "+" : "-") + money(Math.abs(v));
    }

    public static String pct(double v) {
        if (Double.isNaN(v)) return "—";
        if (Math.abs(v) < 0.05) return "0.0%"; // без «-0.0%»
        return (v > 0 ? "+" : "-") + df("#,##0.0").format(Math.abs(v)) + "%";
    }

    // малые проценты — с двумя знаками, остальные как pct()
    public static String pctBeside(double v, double fee) {
        // The two-decimal form applies only when a fee is present and the move is under 0.1%. For
        // example, 0.034 gives "+0.03%", while 0.003, and even 0, give "+<0.01%".
        if (Double.isNaN(v) || Math.abs(v) >= 0.1 || Math.abs(fee) < 0.005) return pct(v);
        if (Math.abs(v) < 0.005) return (v < 0 ? "-" : "+") + "<0.01%";
        return String.format(Locale.US, "%+.2f%%", v);
    }

    // практика — малиновый с подсветкой и градиентом, иначе — чистый зелёный
    public static void practiceMoney(TextView v, boolean practice) {
        // GradText views handle the practice look themselves; plain TextViews get colour, shadow
        // and fade set here.
        if (v instanceof GradText) {
            ((GradText) v).practice(practice);
            Motion.keepLook(v);
            return;
        }
        if (practice) {
            v.setTextColor(CRIMSON);
            v.setShadowLayer(spPx(v.getContext(), 9f), 0, 0, alpha(CRIMSON, 0.38f));
        } else {
            v.setTextColor(GREEN);
            // A zero radius clears any shadow left over from practice mode.
            v.setShadowLayer(0, 0, 0, 0);
        }
        // Passing null removes the crimson fade, so switching back to normal mode does not keep
        // the gradient.
        fade(v, practice ? GradText.CRIMSON_FADE : null);
        Motion.keepLook(v);
    }

    // нет цены или она нулевая — «—»
    public static String price(double v) {
        if (Double.isNaN(v) || v <= 0) return "—";
        if (v >= 1000) return "$" + df("#,##0").format(v);
        if (v >= 1) return "$" + df("0.00").format(v);
        if (v >= 0.01) return "$" + df("0.0000").format(v);
        // For 0.000123, -log10 is about 3.91, which floors to 3. The pattern becomes "0.000000"
        // and formats to "0.000123". For 0.0005, "0.000500" is trimmed to "0.0005", and dropDot
        // false keeps the dot.
        int lead = (int) Math.floor(-Math.log10(v)); // лидирующие нули после точки
        StringBuilder pat = new StringBuilder("0.");
        for (int i = 0; i < lead + 3; i++) pat.append('0'); // 3 знака после нулей
        return "$" + stripZeros(df(pat.toString()).format(v), false);
    }

    /**
     * Adds "s" for every count except exactly 1, so 0 and negative counts are plural.
     */
    public static String many(long n, String word) { return n + " " + word + (n == 1 ? "" : "s"); }

    public static void groundLook() {
        if ("black".equals(BG)) GROUND = 0xFF000000;
    }

    public static void paintGround(View v) {
        if ("glow".equals(BG)) {
            GradientDrawable d = new GradientDrawable();
            d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            // The radial glow is centred at the top middle with a radius of 55% of the screen
            // height; it fades from 42% purple through 12% to plain GROUND.
            d.setColors(new int[]{Themes.mix(GROUND, PURPLE, 0.42f), Themes.mix(GROUND, PURPLE, 0.12f), GROUND});
            d.setGradientCenter(0.5f, 0f);
            d.setGradientRadius(v.getResources().getDisplayMetrics().heightPixels * 0.55f);
            v.setBackground(d);
            return;
        }
        if ("fade".equals(BG)) {
            v.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Themes.mix(GROUND, PURPLE, 0.3f), Themes.mix(GROUND, PURPLE, 0.08f), GROUND, GROUND}));
            return;
        }
        v.setBackgroundColor(GROUND);
    }

    public static int sizeLevel(Context context) {
        int v = context.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("uiSize", 5);
        // The default is 5 and matches SIZE_ANCHOR, so a missing or corrupt value gives zoom 1.
        return v < 1 || v > 10 ? 5 : v; // вне 1..10 — размер по умолчанию
    }

    private static final float SIZE_STEP = 0.07f;
    private static final int SIZE_ANCHOR = 5;
    // уровень 5 — масштаб 1; ниже шаг 0.07, выше шаг 0.08
    public static float zoomOf(int level) {
        // Level 3 gives 1 - 2 × 0.07 = 0.86; level 8 gives 1 + 3 × 0.08 = 1.24.
        return level <= SIZE_ANCHOR ? 1f - (SIZE_ANCHOR - level) * SIZE_STEP
                : 1f + (level - SIZE_ANCHOR) * 0.08f;
    }

    public static void size(Context c) {
        SharedPreferences p = c.getSharedPreferences("app", Context.MODE_PRIVATE);
        // однократная миграция: сохранённый размер +2, не выше 10
        if (!p.getBoolean("size115", false)) {
            int s = p.getInt("uiSize", -1);
            SharedPreferences.Editor e = p.edit().putBoolean("size115", true);
            if (s >= 1 && s <= 10) {
                e.putInt("uiSize", Math.min(10, s + 2));
            }
            e.apply();
        }
        // The migration has to come first so that sizeLevel reads the shifted value.
        float zoom = zoomOf(sizeLevel(c));
        // All sizes come from these two fields, so views created before this call keep the old
        // scale.
        SCALE = BASE_SCALE * zoom;
        TEXT_SCALE = BASE_TEXT * zoom;
        android.content.SharedPreferences sp = c.getSharedPreferences("app", Context.MODE_PRIVATE);
        FONT = sp.getString("uiFont", "default");
        // Runs after FONT is reloaded.
        MoneyStyle.reset();
        BG = sp.getString("uiBg", "plain");
        GLOW = sp.getBoolean("uiGlow", false);
        MOTION = sp.getInt("uiMotion", 0);
        FULL = sp.getBoolean("uiFull", false);
    }

    // DecimalFormat не потокобезопасен — кэш на поток
    private static final java.lang.ThreadLocal<java.util.HashMap<String, java.text.DecimalFormat>> DF =
            java.lang.ThreadLocal.withInitial(java.util.HashMap::new);

    /**
     * The returned instance is shared by every caller on this thread for that pattern, so callers
     * must not change its settings.
     */
    public static java.text.DecimalFormat df(String pattern) {
        java.util.HashMap<String, java.text.DecimalFormat> m = DF.get();
        java.text.DecimalFormat f = m.get(pattern);
        if (f == null) { f = fmt(pattern); m.put(pattern, f); }
        return f;
    }

    public static java.text.DecimalFormat fmt(String pattern) {
        // US symbols give a dot for decimals and a comma for grouping, whatever the device locale.
        return new java.text.DecimalFormat(pattern,
                java.text.DecimalFormatSymbols.getInstance(Locale.US));
    }
}
