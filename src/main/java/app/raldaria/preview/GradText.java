/*
 * Text view whose paint carries a vertical LinearGradient. shade builds that gradient from the
 * current height and paddings, so onSizeChanged, money and practice each end by calling shade
 * after changing what it reads. money sets the plain flag, which makes shade drop the gradient,
 * and practice swaps the palette and the glow colour together.
 */
package app.raldaria.preview;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.TextView;

/** Text whose colour fades top-to-bottom, with a matching soft glow
 *  around every letter. */
final class GradText extends TextView {
	/** Two palettes: green, and crimson for practice mode. */
	static final int[] GREEN_FADE = {0xFF8FF7D3, 0xFF2EE6A8, 0xFF139C70};
	static final int[] CRIMSON_FADE = {0xFFFF8197, 0xFFDC143C, 0xFF8E0B26};
	static final float[] STOPS = {0f, .52f, 1f};
	/**
	 * Set by money; while it is true, shade removes the shader and the flat text colour shows.
	 */
	boolean plain;
	/**
	 * Only ever one of the two palette constants, so the identity checks against CRIMSON_FADE tell
	 * which one is active.
	 */
	int[] fade = GREEN_FADE;

	public GradText(Context c) {
		super(c);
		setIncludeFontPadding(false);
		setSingleLine(true);
		setShadowLayer(Ui.spPx(c, 9), 0, 0, Ui.alpha(0xFF2EE6A8, .28f));
	}

	/** Show <b>text</b> in the money look: gradient with glow when
	 *  <b>green</b>, flat muted colour with no glow otherwise. */
	public void money(String text, boolean green) {
		plain = !green;
		setText(text);
		setTextColor(green ? Ui.GREEN : Ui.MUTED);
		if (plain) {
			setShadowLayer(0, 0, 0, 0);
		} else {
			setShadowLayer(Ui.spPx(getContext(), 9), 0, 0,
				Ui.alpha(fade == CRIMSON_FADE ? 0xFFDC143C : 0xFF2EE6A8, .28f));
		}
		shade();
	}

	@Override public void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// The gradient is in pixel coordinates, so a new height needs a new shader.
		shade();
	}

	/** Switch between the green and crimson fade. */
	public void practice(boolean crimson) {
		int[] want = crimson ? CRIMSON_FADE : GREEN_FADE;
		// The palette has not changed, so neither the shader nor the glow needs rebuilding.
		if (want == fade) {
			return;
		}
		fade = want;
		if (!plain) {
			setShadowLayer(Ui.spPx(getContext(), 9), 0, 0,
				Ui.alpha(crimson ? 0xFFDC143C : 0xFF2EE6A8, .28f));
		}
		shade();
	}

	/** Paint the gradient over the text box, between the top and
	 *  bottom paddings. */
	public void shade() {
		if (plain) {
			getPaint().setShader(null);
			invalidate();
			return;
		}
		float top = getPaddingTop();
		// Kept at least one pixel below top so the gradient has length even before layout; for
		// example, height 0 with paddings 4 and 4 gives a gradient from 4 to 5.
		float bot = Math.max(top + 1f, getHeight() - getPaddingBottom());
		getPaint().setShader(new LinearGradient(0, top, 0, bot, fade, STOPS,
			Shader.TileMode.CLAMP));
		invalidate();
	}
}
