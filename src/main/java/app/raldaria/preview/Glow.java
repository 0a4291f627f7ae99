/*
 * Brightens a view's canvas with a soft glow. draw checks the switch and the size, rebuilds the
 * two radial shaders when the size changes, then fills only the top and bottom strips where each
 * gradient can be seen. The shaders, their strip limits and the cached size are static, so every
 * view shares one cache, and views of different sizes drawn in turn rebuild it each time.
 */
package app.raldaria.preview;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/** Faint screen-edge glow. Two big soft violet ovals (top and
 *  bottom) added with SCREEN blend - they only ever brighten, so a
 *  white background stays white and a dark one gains a little life.
 *  Built once per size, then a fast rect blit. Own on/off switch. */
final class Glow {
	static boolean on = true;

	private static final int COL_FOOT = 0x2A5D21BC;
	// Colours carry their own soft fade (alpha on the centre, clear
	// on the rim).
	private static final int COL_TOP = 0x4D5D21BC;
	private static final Paint P = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private static Shader foot;

	private static float footStart;
	/**
	 * -1 never equals a real size, so the first draw always builds the shaders.
	 */
	private static int h = -1;
	private static Shader top;
	private static float topEnd;

	private static int w = -1;
	static {
		P.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
	}

	private Glow() {
	}

	public static void draw(View v, Canvas c) {
		if (!on) {
			return;
		}
		int vw = v.getWidth();
		int vh = v.getHeight();
		// Before layout the size is zero, and skipping here also keeps a zero scale out of the
		// shader matrix.
		if (vw <= 0 || vh <= 0) {
			return;
		}
		if (vw != w || vh != h) {
			w = vw;
			h = vh;
			// Centres sit just off the top and bottom edges.
			top = oval(.50f * vw, -.10f * vh, .75f * vw, .55f * vh, COL_TOP);
			// The gradient turns clear at .72 of its radius, so the strip ends at centre plus .72
			// of the vertical radius; at vh 1000 that is -100 + 396 = 296, and the rect covers 0
			// to 297.
			topEnd = -.10f * vh + .55f * .72f * vh; // end of the blit strip
			foot = oval(.50f * vw, 1.12f * vh, .55f * vw, .45f * vh, COL_FOOT);
			// Same rule for the bottom oval: at vh 1000, 1120 - 324 = 796, so the rect starts at
			// 795 and runs to the bottom edge.
			footStart = 1.12f * vh - .45f * .72f * vh;
		}
		P.setShader(top);
		c.drawRect(0, 0, vw, Math.min(vh, topEnd + 1f), P);
		P.setShader(foot);
		c.drawRect(0, Math.max(0, footStart - 1f), vw, vh, P);
		// The paint is shared by both ovals and every view, so the shader is cleared once drawing
		// ends.
		P.setShader(null);
	}

	/** Radial gradient of unit size, then scaled and centred by a
	 *  matrix. */
	private static Shader oval(float cx, float cy, float sx, float sy, int col) {
		// The rim keeps the same RGB with alpha zero, so the fade does not dim toward black, and
		// CLAMP keeps everything past .72 clear.
		Shader s = new RadialGradient(0, 0, 1f, new int[]{col, col & 0xFFFFFF}, new float[]{0f, .72f},
			Shader.TileMode.CLAMP);
		Matrix m = new Matrix();
		m.setScale(sx, sy);
		m.postTranslate(cx, cy);
		s.setLocalMatrix(m);
		return s;
	}
}
