/*
 * A TextView that, while its text is a loading phrase, measures to a block of seven fixed-height
 * rows and draws animated placeholder shapes instead of the text. setText detects the start of a
 * loading phase and resets born. onDraw uses the time since born to place the sweep on each row
 * and keeps scheduling frames while the view is shown. onMeasure switches between the placeholder
 * block height and normal text measurement. Every row reuses one Path, RectF and Matrix, so
 * drawing a frame creates no new shape objects.
 */
package app.raldaria.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.widget.TextView;

/**
 * The shimmering empty state for a screen loading its first data. While the
 * text is a "Loading…" or "Reading…" phrase, draws placeholder rows (a circle
 * for the logo, rounded bars for the text, a pill where a chip lives) with a
 * soft sweep crossing them, instead of the bare phrase. Any other text shows
 * as a plain TextView.
 */
final class Skel extends TextView {
    static final int ROWS = 7;

    public Skel(Context c) {
        super(c);
        // rowH is read once, in the constructor; each row's top is i * rowH.
        rowH = Ui.rdp(c, Rules.row());
        fill.setColor(0xFF181818);
    }

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tmpR = new RectF();
    // One path carries every shape of a row, so each row is a single
    // drawPath() call for the fill and one for the shine.
    private final Path tmpP = new Path();
    private final Matrix tmpM = new Matrix();
    /**
     * Created lazily on the first loading draw from the width at that time. A later change in
     * width keeps the original band width.
     */
    private LinearGradient sweep;
    // start of the current loading phase; reset in setText
    private long born = System.currentTimeMillis();
    private final int rowH;

    private void bar(float l, float t, float w, float h) {
        tmpR.set(l, t, l + w, t + h);
        tmpP.addRoundRect(tmpR, h / 2f, h / 2f, Path.Direction.CW);
    }

    private float dp(float v) { return Ui.rdp(getContext(), v); }

    // True while the text is a "Loading…" or "Reading…" phrase.
    public boolean loading() {
        CharSequence t = getText();
        if (t == null) return false;
        String s = t.toString();
        // Both the prefix and the single ellipsis character are required; three separate dots do
        // not match.
        return s.endsWith("…") && (s.startsWith("Loading") || s.startsWith("Reading"));
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!loading()) { super.onDraw(canvas); return; }
        int w = getWidth();
        float pad = dp(Rules.edge());
        if (sweep == null) {
            // A soft horizontal band: transparent white -> faint white ->
            // transparent white.
            sweep = new LinearGradient(0, 0, w * 0.45f, 0,
                new int[]{0x00FFFFFF, 0x16FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP);
            shine.setShader(sweep);
        }
        long elapsed = System.currentTimeMillis() - born;
        float pic = dp(Rules.pic()), btn = dp(Rules.btn());
        // each row's shapes go into the shared path, then fill and shine draw it
        for (int i = 0; i < ROWS; i++) {
            // Rows start 4 dp down, half of the 8 dp extra height added in onMeasure.
            float top = i * rowH + dp(4), cy = top + rowH / 2f;
            tmpP.reset();
            tmpP.addCircle(pad + pic / 2f, cy, pic / 2f, Path.Direction.CW);
            float tx = pad + pic + dp(12);
            // The top bar's width varies by row as 70 + (i*23 % 50) dp: rows 0 to 3 give 70, 93,
            // 116 and 89 dp.
            bar(tx, cy - dp(13.5f), dp(70 + (i * 23 % 50)), dp(11));
            bar(tx, cy + dp(4.5f), dp(44), dp(9));
            float chip = dp(52);
            float rx = w - pad - chip;
            tmpR.set(rx, cy - btn / 2f, rx + chip, cy + btn / 2f);
            tmpP.addRoundRect(tmpR, btn / 2f, btn / 2f, Path.Direction.CW);
            float price = dp(60);
            bar(rx - dp(12) - price, cy - dp(13.5f), price, dp(11));
            bar(rx - dp(12) - dp(44), cy + dp(4.5f), dp(44), dp(9));
            // Opacity drops 11% per row: row 0 is 255 and row 6 is (1-0.66)*255, about 86.
            fill.setAlpha((int) ((1f - i * .11f) * 255));
            canvas.drawPath(tmpP, fill);

            // the sweep crosses each row once every 1.3 s, each row 70 ms
            // behind the one above
            float phase = ((elapsed + i * 70L) % 1300L) / 1300f;
            // The band travels from -0.45w, fully off the left edge, to w. For example, phase 0.5
            // puts its left edge at 0.275w.
            tmpM.setTranslate(-w * .45f + phase * w * 1.45f, 0f);
            sweep.setLocalMatrix(tmpM);
            canvas.drawPath(tmpP, shine);
        }
        // New frames are requested only while the view is shown, so a hidden view stops animating
        // until its next draw.
        if (isShown()) postInvalidateOnAnimation();
    }

    @Override
    public void onMeasure(int ws, int hs) {
        if (!loading()) { super.onMeasure(ws, hs); return; }
        // The width takes the spec size whatever its mode; the height is seven rows plus 8 dp.
        setMeasuredDimension(View.MeasureSpec.getSize(ws), ROWS * rowH + Ui.rdp(getContext(), 8));
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        boolean wasLoading = loading();
        super.setText(text, type);
        // a new loading phase restarts the sweep from the left
        if (loading() && !wasLoading) born = System.currentTimeMillis();
        // Layout is requested on every change, because the measured height depends on whether the
        // text is a loading phrase.
        requestLayout(); invalidate();
    }
}
