/*
 * Builds the small animated pieces used around the app: a joined pair of wallet badges, a rising
 * welcome greeting, a base58 address check, an offline notice, and custom drawables, a text span
 * and a digit-box row. Each piece either returns a ready view or attaches listeners to one it is
 * given, and each animation is driven by a ViewPropertyAnimator or ValueAnimator. Every animated
 * piece first asks on(); when that is false it skips the motion and shows its finished state at
 * once. The only state shared across calls is the activity and callback of the latest network
 * registration.
 */
package app.raldaria.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Picks {
    /**
     * Activity of the latest watchNetwork registration; a new call hands it to unwatchNetwork
     * before registering again, so only one registration at a time is tracked here.
     */
    private static MainActivity netFor;
    /**
     * Callback from the latest registerDefaultNetworkCallback call, kept alongside netFor.
     */
    private static ConnectivityManager.NetworkCallback netHeard;

    /** Two badges joined by a line: the "Z" mark and the Solana icon. The line grows in, then both frames turn green. */
    public static View walletArt(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        TextView markBadge = Ui.text(context, "Z", 12.0F, Ui.MUTED, true);
        markBadge.setGravity(Gravity.CENTER);
        GradientDrawable markFrame = new GradientDrawable();
        markFrame.setColor(0xFF0C0C0C);
        markFrame.setCornerRadius(dp(context, 7.0F));
        // Both frames start purple at 55% alpha and are switched to green only after the link has
        // grown, so the color change marks the end of the animation.
        markFrame.setStroke(dp(context, 1.0F), Ui.alpha(Ui.PURPLE, 0.55F));
        markBadge.setBackground(markFrame);
        layout.addView(markBadge, new LinearLayout.LayoutParams(dp(context, 24.0F), dp(context, 24.0F)));
        View link = new View(context);
        link.setBackgroundColor(Ui.GREEN);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(context, 24.0F), dp(context, 2.0F));
        params.leftMargin = params.rightMargin = dp(context, 3.0F);
        layout.addView(link, params);
        Views.Icon icon = new Views.Icon(context, "sol", Ui.MUTED);
        FrameLayout solBadge = new FrameLayout(context);
        GradientDrawable solFrame = new GradientDrawable();
        solFrame.setColor(0xFF0C0C0C);
        solFrame.setCornerRadius(dp(context, 7.0F));
        solFrame.setStroke(dp(context, 1.0F), Ui.alpha(Ui.PURPLE, 0.55F));
        solBadge.setBackground(solFrame);
        solBadge.addView(icon, new FrameLayout.LayoutParams(dp(context, 14.0F), dp(context, 14.0F), Gravity.CENTER));
        layout.addView(solBadge, new LinearLayout.LayoutParams(dp(context, 24.0F), dp(context, 24.0F)));
        if (on()) {
            // Pivot 0 makes the link grow rightward from the Z badge instead of out from its
            // middle.
            link.setPivotX(0.0F);
            link.setScaleX(0.0F);
            // The 150 ms delay plus 600 ms growth means the frames turn green about 750 ms after
            // the animation starts.
            link.animate().scaleX(1.0F).setStartDelay(150L).setDuration(600L)
                    .withEndAction(() -> {
                        markFrame.setStroke(dp(context, 1.0F), Ui.GREEN);
                        solFrame.setStroke(dp(context, 1.0F), Ui.GREEN);
                        // Redraws both badges so the new stroke color shows without waiting for
                        // another layout pass.
                        markBadge.invalidate();
                        solBadge.invalidate();
                    }).start();
            return layout;
        }
        // With animation off, the frames go green at once, so both paths end in the same look.
        markFrame.setStroke(dp(context, 1.0F), Ui.GREEN);
        solFrame.setStroke(dp(context, 1.0F), Ui.GREEN);
        return layout;
    }

    /** Shows a green frame and a tick once the box holds a base58 string of 32 to 44 characters. */
    public static void watchAddress(EditText box) {
        // The background in place at call time is kept so it can be put back when the text stops
        // matching.
        Drawable plain = box.getBackground();
        // One-element array because the anonymous watcher cannot reassign a captured local; it
        // holds the last result so work happens only when the result flips.
        boolean[] ok = {false};
        box.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                boolean matches = editable.toString().trim().matches("^[1-9A-HJ-NP-Za-km-z]{32,44}$");
                // Typing more characters into an already valid address changes nothing, so the
                // tick plays once per switch to valid, not on every keystroke.
                if (matches == ok[0]) {
                    return;
                }
                ok[0] = matches;
                if (matches) {
                    box.setBackground(Ui.box(box.getContext(), 0xFF0C0C0C, Ui.alpha(Ui.GREEN, 0.8F), 12.0F));
                    Tick tick = new Tick(box.getContext());
                    int size = Picks.dp(box.getContext(), 18.0F);
                    // setCompoundDrawables uses the drawable's bounds as they are, so the 18 dp
                    // size must be set before it is attached.
                    tick.setBounds(0, 0, size, size);
                    box.setCompoundDrawables(null, null, tick, null);
                    box.setCompoundDrawablePadding(Picks.dp(box.getContext(), 8.0F));
                    // A fresh Tick is made on each switch to valid, so it always starts from an
                    // empty ring.
                    tick.play(0L);
                    return;
                }
                // Going invalid restores the saved background and removes the tick in one step.
                box.setBackground(plain);
                box.setCompoundDrawables(null, null, null, null);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
    }

    public static void watchNetwork(MainActivity activity) {
        try {
            // A missing service means no callback is registered and no offline notice is shown.
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                MainActivity previous = Picks.netFor;
                if (previous != null) {
                    // Undoes the earlier activity's registration first, so repeated calls do not
                    // pile up callbacks.
                    unwatchNetwork(previous);
                }
                Picks.netFor = activity;
                // One Runnable serves both the lost-network event and the check at startup, so
                // both show the same short notice.
                Runnable offline = () -> Note.make(activity, "No internet connection", 0).show();
                manager.registerDefaultNetworkCallback(netHeard = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLost(Network network) {
                        // The callback is not run on the main thread, so the notice is posted to
                        // the main thread through Net.MAIN.
                        Net.MAIN.post(offline);
                    }
                });
                // Checks the state at registration time, because onLost only reports later
                // changes; no capabilities, or none with internet, shows the notice right away.
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
                if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    Net.MAIN.post(offline);
                }
            }
        } catch (Exception e) {
            // Watching the network is best-effort.
        }
    }

    /** A greeting that rises in letter by letter near the top of the window, then goes away. */
    public static void welcome(Activity activity, String name, boolean firstTime) {
        if (!on()) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // Without a name the text ends at the greeting; with one, ", @name" is added. For example,
        // a returning user "ana" sees "Welcome back, @ana".
        String line = (firstTime ? "Welcome to Raldaria" : "Welcome back")
                + (name != null && !name.isEmpty() ? ", @".concat(name) : "");
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // Sits at 20% of the window height; if the decor view has not been laid out yet its height
        // is 0 and the greeting sits at the top.
        params.topMargin = (int) (decorView.getHeight() * 0.2F);
        // Each character gets its own TextView so each one can animate by itself, spaces included.
        for (int i = 0; i < line.length(); i++) {
            TextView letter = new TextView(activity);
            letter.setText(String.valueOf(line.charAt(i)));
            letter.setTextSize(24.0F);
            letter.setTextColor(0xFFB8B8B8);
            letter.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            letter.setShadowLayer(dp(activity, 14.0F), 0.0F, dp(activity, 4.0F), 0xE6000000);
            letter.setAlpha(0.0F);
            letter.setTranslationY(dp(activity, 16.0F));
            // Letters start 32 ms apart. For the 12-character "Welcome back", the last letter
            // starts at 352 ms and is in place by 872 ms.
            letter.animate().alpha(1.0F).translationY(0.0F).setStartDelay(i * 32L).setDuration(520L)
                    .setInterpolator(new DecelerateInterpolator(2.0F)).start();
            layout.addView(letter);
        }
        decorView.addView(layout, params);
        // After 2300 ms the whole row fades for 400 ms and is then taken out of the decor view, so
        // nothing is left behind in the window.
        layout.postDelayed(() -> layout.animate().alpha(0.0F).setDuration(400L)
                .withEndAction(() -> decorView.removeView(layout)).start(), 2300L);
    }

    /**
     * Builder for a short notice: make fills in the text and len, coin optionally adds a coin and
     * a value, and show hands the result to Picks.note.
     */
    public static final class Note {
        Coin coin;
        /**
         * NaN until coin is called, so a Note built without coin carries no value.
         */
        double pnl = Double.NaN;
        final Context ctx;
        final CharSequence text;
        final int len;

        public static Note make(Context context, CharSequence text, int len) {
            return new Note(context, text, len);
        }

        public static Note make(Context context, int textRes, int len) {
            return new Note(context, context.getString(textRes), len);
        }

        private Note(Context ctx, CharSequence text, int len) {
            this.ctx = ctx;
            // Null text becomes empty so later code never sees null.
            this.text = text == null ? "" : text;
            this.len = len;
        }

        public Note coin(Coin coin, double pnl) {
            this.coin = coin;
            this.pnl = pnl;
            return this;
        }

        public void show() {
            // Calls Picks.note directly on the main thread and posts it there otherwise, so show
            // can be called from any thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Picks.note(this);
                return;
            }
            Net.MAIN.post(() -> Picks.note(this));
        }
    }

    /** A ring that closes, then a check mark drawn into it, with a short glow at the end. */
    public static final class Tick extends Drawable {
        /**
         * Three paints: a thin ring stroke, a thicker round-joined stroke for the mark, and a
         * filled glow disc.
         */
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Progress from 0 to 1; it starts at 1 so a Tick that never plays is drawn complete.
         */
        float k = 1.0F;
        /**
         * Glow strength from 0 to 1; drawn only while above 0.
         */
        float g = 0.0F;
        final float density;

        public Tick(Context context) {
            density = context.getResources().getDisplayMetrics().density;
            Paint.Style style = Paint.Style.STROKE;
            ring.setStyle(style);
            ring.setStrokeWidth(1.6F * density);
            ring.setColor(Ui.alpha(Ui.GREEN, 0.85F));
            Paint.Cap cap = Paint.Cap.ROUND;
            ring.setStrokeCap(cap);
            mark.setStyle(style);
            mark.setStrokeWidth(density * 2.1F);
            mark.setColor(Ui.GREEN);
            mark.setStrokeCap(cap);
            mark.setStrokeJoin(Paint.Join.ROUND);
            glow.setColor(Ui.GREEN);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float side = Math.min(bounds.width(), bounds.height());
            float centerX = bounds.exactCenterX();
            float centerY = bounds.exactCenterY();
            // The stroke width is taken off the radius so the stroke stays inside the bounds.
            float radius = side / 2.0F - ring.getStrokeWidth();
            float g = this.g;
            if (g > 0.0F) {
                // Glow alpha peaks at 70 of 255 and sits 2.5 dp outside the ring.
                glow.setAlpha((int) (g * 70.0F));
                canvas.drawCircle(centerX, centerY, density * 2.5F + radius, glow);
            }
            // The ring takes the first 55% of the progress, the check mark the rest.
            float sweep = Math.min(1.0F, k / 0.55F);
            canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius),
                    -90.0F, sweep * 360.0F, false, ring);
            // For example, k = 0.775 gives sweep 1 and drawn 0.5, so the ring is closed and half
            // of the mark's length is drawn.
            float drawn = Math.max(0.0F, (k - 0.55F) / 0.45F);
            if (drawn > 0.0F) {
                Path path = new Path();
                // The mark points are set on a 24-unit grid, scaled to the bounds and moved to
                // their top-left corner.
                float unit = side / 24.0F;
                path.moveTo(7.5F * unit + bounds.left, 12.4F * unit + bounds.top);
                path.lineTo(10.6F * unit + bounds.left, 15.5F * unit + bounds.top);
                path.lineTo(16.6F * unit + bounds.left, unit * 9.1F + bounds.top);
                PathMeasure measure = new PathMeasure(path, false);
                Path part = new Path();
                // Takes the first part of the two-segment path by length, so the short stroke is
                // drawn fully before the long one begins.
                measure.getSegment(0.0F, measure.getLength() * drawn, part, true);
                canvas.drawPath(part, mark);
            }
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        public void play(long delay) {
            // With animation off, the finished tick is shown at once.
            if (!Picks.on()) {
                k = 1.0F;
                invalidateSelf();
                return;
            }
            k = 0.0F;
            ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
            animator.setStartDelay(delay);
            animator.setDuration(1300L);
            animator.addUpdateListener(update -> {
                float value = (Float) update.getAnimatedValue();
                // The drawing finishes in the first 62% of the 1300 ms, about 806 ms: the ring
                // closes at value 0.341 (k = 0.55) and the mark by 0.62.
                k = Math.min(1.0F, value / 0.62F);
                // The glow rises and falls as a half sine over the last 38%, peaking at value 0.81
                // and back to 0 at the end.
                g = value < 0.62F ? 0.0F : (float) Math.sin((value - 0.62F) / 0.38F * Math.PI);
                invalidateSelf();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Tick tick = Tick.this;
                    tick.k = 1.0F;
                    tick.g = 0.0F;
                    tick.invalidateSelf();
                }
            });
            animator.start();
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter filter) {}
    }

    /** A circle of the given color drawn at a fixed point, clipped to the bounds. */
    public static final class RippleDrawable extends Drawable {
        /**
         * alpha and r are read on every draw and nothing in this class changes them, so the owner
         * must set them and call invalidateSelf.
         */
        int alpha;
        float r;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * cx and cy are canvas coordinates, not offsets from the bounds; the circle is clipped to
         * the bounds.
         */
        final float cx;
        final float cy;

        public RippleDrawable(int color, float cx, float cy) {
            p.setColor(color);
            this.cx = cx;
            this.cy = cy;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.clipRect(getBounds());
            p.setAlpha(alpha);
            canvas.drawCircle(cx, cy, r, p);
            canvas.restore();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter filter) {}
    }

    /** One character that rises into place, fading in and losing its blur as p goes from 0 to 1. */
    public static final class Rise extends ReplacementSpan {
        float delay;
        float p;
        final String ch;

        public Rise(String ch) {
            this.ch = ch;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                Paint paint) {
            int alpha = paint.getAlpha();
            // Scales whatever alpha the paint already had, so p = 0.5 on an opaque paint gives
            // alpha 127.
            paint.setAlpha((int) (alpha * p));
            MaskFilter maskFilter = paint.getMaskFilter();
            // Blurred until the character is nearly in place.
            if (p < 0.85F) {
                // The blur shrinks as p grows. At text size 40 and p = 0.5 it is 3.6; it never
                // drops below 0.5, and it is removed from 0.85 on.
                float blurRadius = Math.max(0.5F, paint.getTextSize() * (1.0F - p) * 0.18F);
                paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
            }
            // Starts 45% of the line height below the baseline and reaches the baseline at p = 1.
            canvas.drawText(ch, x, (1.0F - p) * (bottom - top) * 0.45F + y, paint);
            // The paint is shared with the surrounding text, so its mask filter and alpha are put
            // back.
            paint.setMaskFilter(maskFilter);
            paint.setAlpha(alpha);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Copies the paint's own metrics so the replaced character does not change the line
            // height.
            if (fm != null) {
                Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
                fm.ascent = metrics.ascent;
                fm.descent = metrics.descent;
                fm.top = metrics.top;
                fm.bottom = metrics.bottom;
            }
            // The width is always the full character width, even while p is 0, so the text around
            // it does not shift while it rises.
            return (int) Math.ceil(paint.measureText(ch));
        }
    }

    /** A diagonal light streak that sweeps across the bounds as k goes from 0 to 1; draws nothing while k is negative. */
    public static final class Shine extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float k = -1.0F;

        @Override
        public void draw(Canvas canvas) {
            if (k < 0.0F) {
                return;
            }
            Rect bounds = getBounds();
            float width = bounds.width();
            float start = bounds.left - 0.6F * width;
            // At k = 0 the band's left end is 0.6 widths left of the bounds; at k = 1 it is 1.6
            // widths right of the left edge. Since the gradient spans half a width across, the
            // streak starts and ends outside the bounds.
            float x0 = 2.2F * width * k + start;
            // The middle stop is the only visible one, at alpha 0x4D (about 30%), fading to clear
            // on both sides.
            p.setShader(new LinearGradient(x0, 0.0F, width * 0.5F + x0, bounds.height() * 0.4F,
                    new int[]{0x00E6E6E6, 0x4DE6E6E6, 0x00E6E6E6}, new float[]{0.0F, 0.5F, 1.0F},
                    Shader.TileMode.CLAMP));
            canvas.save();
            canvas.clipRect(bounds);
            canvas.drawRect(bounds, p);
            canvas.restore();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter filter) {}
    }

    /** A slowly turning dashed ring. */
    public static final class WaitRing extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Rotation in degrees, updated by the animator.
         */
        float rot = 0.0F;
        final int size;

        public WaitRing(Context context) {
            size = Picks.dp(context, 16.0F);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Picks.dp(context, 2.0F));
            p.setColor(0xFF7E41DD);
            float[] dashes = {Picks.dp(context, 3.0F), Picks.dp(context, 3.0F)};
            p.setPathEffect(new DashPathEffect(dashes, 0.0F));
            // Bounds are set to the 16 dp intrinsic size so it draws right even when set without a
            // size.
            setBounds(0, 0, size, size);
            if (Picks.on()) {
                // One full turn every 3200 ms at a steady rate, repeating without end.
                ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 360.0F);
                animator.setDuration(3200L);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(update -> {
                    // Stops once the drawable is no longer attached to a view.
                    if (getCallback() == null) {
                        update.cancel();
                        return;
                    }
                    rot = (Float) update.getAnimatedValue();
                    invalidateSelf();
                });
                animator.start();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.rotate(rot, bounds.exactCenterX(), bounds.exactCenterY());
            // The stroke width is taken off so the dashed stroke stays inside the bounds.
            float radius = Math.min(bounds.width(), bounds.height()) / 2.0F - p.getStrokeWidth();
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, p);
            canvas.restore();
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            p.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            p.setColorFilter(filter);
        }
    }

    /** A row of digit boxes mirroring a hidden EditText; the next box to fill is outlined while it has focus. */
    public static final class CodeBoxes extends LinearLayout {
        /**
         * Digit count at the last paint; paint compares against it to spot a newly typed digit.
         */
        int lastLen = 0;
        final EditText in;
        /**
         * One box per digit; box.length is the code length.
         */
        final TextView[] box;

        public CodeBoxes(Context context, EditText in, int count) {
            super(context);
            this.in = in;
            box = new TextView[count];
            setGravity(Gravity.CENTER);
            for (int i = 0; i < count; i++) {
                TextView digit = new TextView(context);
                digit.setGravity(Gravity.CENTER);
                digit.setTextSize(20.0F);
                digit.setTextColor(0xFFB8B8B8);
                digit.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                // Zero width with weight 1 splits the row evenly between the boxes.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Picks.dp(context, 50.0F), 1.0F);
                params.leftMargin = i == 0 ? 0 : Picks.dp(context, 6.0F);
                // An even count gets a wider gap in the middle.
                if (count % 2 == 0 && i == count / 2) {
                    params.leftMargin = Picks.dp(context, 14.0F);
                }
                addView(digit, params);
                box[i] = digit;
            }
            // Tapping anywhere on the row puts focus on the hidden field and raises the keyboard.
            setOnClickListener(v -> focus());
            in.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Only real text changes animate; focus changes and the first paint redraw
                    // without the pop.
                    CodeBoxes.this.paint(true);
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
            in.setOnFocusChangeListener((v, hasFocus) -> paint(false));
            paint(false);
        }

        public void bad() {
            for (TextView digit : box) {
                // Every box turns red at once, replacing the normal frames until the next paint.
                digit.setBackground(Ui.box(getContext(), 0xFF0C0C0C, Ui.alpha(Ui.RED, 0.95F), 10.0F));
            }
            if (Picks.on()) {
                Picks.shake(this, 450L);
            }
            // After 650 ms the field is cleared. That fires the watcher, but with length 0 nothing
            // pops; paint(false) then restores the normal frames.
            postDelayed(() -> {
                in.setText("");
                paint(false);
            }, 650L);
        }

        public void focus() {
            in.requestFocus();
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.showSoftInput(in, 0);
            }
        }

        public void paint(boolean animate) {
            // Only digits count, so pasted spaces or dashes are dropped and the remaining digits
            // fill the boxes in order.
            String digits = in.getText().toString().replaceAll("[^0-9]", "");
            for (int i = 0; i < box.length; i++) {
                TextView digit = box[i];
                digit.setText(i < digits.length() ? String.valueOf(digits.charAt(i)) : "");
                // The outlined box is the next empty one; when all are full it stays on the last
                // box. For example, 6 boxes and 6 digits outline index 5.
                int stroke = in.hasFocus() && i == Math.min(digits.length(), box.length - 1) ? Ui.alpha(Ui.PURPLE, 0.95F)
                        : i < digits.length() ? 0xFF404040 : 0xFF2B2B2B;
                digit.setBackground(Ui.box(getContext(), 0xFF0C0C0C, stroke, 10.0F));
            }
            // A newly typed digit pops into its box.
            if (animate && digits.length() > lastLen && digits.length() <= box.length && Picks.on()) {
                View typed = box[digits.length() - 1];
                typed.setScaleX(0.8F);
                typed.setScaleY(0.8F);
                typed.animate().scaleX(1.0F).scaleY(1.0F).setDuration(260L)
                        .setInterpolator(new OvershootInterpolator(2.2F)).start();
            }
            // Updated on every paint, including non-animated ones, so clearing the field resets
            // the comparison.
            lastLen = digits.length();
        }
    }
}
