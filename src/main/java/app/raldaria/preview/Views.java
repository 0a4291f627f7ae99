/*
 * Builds small custom views: a factory for an ImageView clipped to an oval, an Icon view that
 * draws one of many named line glyphs on a Canvas, and a Chart view that plots a series of numbers
 * with a gradient fill and lets the user drag to pick a point. Icon and Chart keep all drawing
 * state in fields and rebuild their paths on every onDraw, so their setters only store a value and
 * call invalidate. Chart reports drags through the Scrub callback and starts its reveal animation
 * through Look.drawOn when a series first arrives. Colors, backgrounds and dp sizes come from Ui.
 */
package app.raldaria.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

final class Views {
    /**
     * Only static members and nested view classes live here, so no instance of this holder is ever
     * made.
     */
    private Views(){}

    /**
     * Chart calls this with the data index under the finger on every down or move, and with -1
     * when the finger lifts or the gesture is cancelled.
     */
    public interface Scrub { void at(int index); }

    /**
     * Returns an image view whose background comes from Ui.box and whose content is cropped to
     * fill the view and then clipped to an oval.
     */
    public static ImageView circle(Context c){
        ImageView v = new ImageView(c); v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        v.setBackground(Ui.box(c, Ui.RAISE, 0, 999.0F));
        // The outline is read from the view's current width and height each time it is requested,
        // so the clip stays an ellipse filling the bounds after a resize, and a circle when the
        // view is square.
        v.setOutlineProvider(new ViewOutlineProvider(){ @Override public void getOutline(View view, Outline o){ o.setOval(0,0,view.getWidth(),view.getHeight()); } });
        // Without clipping to the outline only the background would look round; this also cuts the
        // cropped image to the oval.
        v.setClipToOutline(true); return v;
    }

    /** Icon drawn with vector paths, chosen by its kind name. */
    public static final class Icon extends View {
        /**
         * kind picks the switch branch in onDraw, and a kind that matches no case draws nothing; p
         * is the shared stroke paint whose color persists between draws.
         */
        private String kind; private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Icon(Context c, String kind, int color){ super(c); this.kind = kind; p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setColor(color); }
        /**
         * Affects every glyph drawn with p or a copy of it; the eth, sol and btc kinds build their
         * own paints with fixed colors and ignore it.
         */
        public void setColor(int c){ p.setColor(c); invalidate(); }
        public void setKind(String k){ kind = k; invalidate(); }
        @Override public void onDraw(Canvas c) {
            // Glyphs are laid out in a centered square of side s, the shorter side; for a 48 by 32
            // view s is 32, ox is 8 and oy is 0, so coordinates below are fractions of s shifted
            // by these offsets.
            float w = getWidth(), h = getHeight(), s = Math.min(w, h); float ox = (w - s) / 2f, oy = (h - s) / 2f;
            // The stroke width is reset on every draw, so the check and profitcard cases, which
            // widen it, never carry that width into a later draw or another kind; for s of 32 it
            // is 2.72.
            p.setStrokeWidth(s * 0.085f); Path pa = new Path();
            switch (kind) {
                case "star": case "starfill": {
                    // The star's center sits a little below the middle at 0.53 so the five points
                    // look balanced; R is the tip radius and r the inner notch radius.
                    float cx = ox + s * 0.5f, cy = oy + s * 0.53f, R = s * 0.38f, r = s * 0.16f;
                    // Ten vertices step by pi over 5 starting at pi over 2, alternating tip and
                    // notch; sine is subtracted because canvas y grows downward, so i of 0 gives
                    // the top tip at (cx, cy minus R).
                    for (int i = 0; i < 10; i++) { double a = i * Math.PI / 5 + Math.PI / 2; double rad = (i % 2 == 0) ? R : r; float x = cx + (float) (Math.cos(a) * rad), y = cy - (float) (Math.sin(a) * rad);
                        if (i == 0) pa.moveTo(x, y); else pa.lineTo(x, y); } pa.close();
                    // A copy of p is filled so the shared paint keeps its STROKE style for later
                    // draws.
                    if ("starfill".equals(kind)) { Paint f = new Paint(p); f.setStyle(Paint.Style.FILL_AND_STROKE); c.drawPath(pa, f); } else c.drawPath(pa, p); break;
                }
                case "trend": {
                    // A rising zigzag is drawn first, then a second subpath forms the arrowhead
                    // corner at the line's last point (0.86, 0.30).
                    pa.moveTo(ox + s*0.12f, oy + s*0.72f); pa.lineTo(ox + s*0.38f, oy + s*0.46f); pa.lineTo(ox + s*0.54f, oy + s*0.60f); pa.lineTo(ox + s*0.86f, oy + s*0.30f);
                    pa.moveTo(ox+s*0.64f, oy+s*0.30f); pa.lineTo(ox+s*0.86f, oy+s*0.30f); pa.lineTo(ox+s*0.86f, oy+s*0.52f); c.drawPath(pa, p); break;
                }
                // The wallet is a rounded body, a slanted flap over its top edge, and a smaller
                // pocket on the right whose corner radius is 0.6 of the body's.
                case "wallet": { RectF b = new RectF(ox+s*0.14f, oy+s*0.30f, ox+s*0.86f, oy+s*0.84f); c.drawRoundRect(b, s*0.08f, s*0.08f, p);
                    Path fl = new Path(); fl.moveTo(ox+s*0.20f, oy+s*0.30f); fl.lineTo(ox+s*0.60f, oy+s*0.16f); fl.lineTo(ox+s*0.66f, oy+s*0.30f); c.drawPath(fl, p);
                    RectF pk = new RectF(ox+s*0.58f, oy+s*0.48f, ox+s*0.86f, oy+s*0.66f); c.drawRoundRect(pk, s*0.08f*0.6f, s*0.08f*0.6f, p); break; }
                case "gift": { c.drawRect(ox+s*0.16f, oy+s*0.36f, ox+s*0.84f, oy+s*0.52f, p); c.drawRect(ox+s*0.22f, oy+s*0.52f, ox+s*0.78f, oy+s*0.86f, p);
                    // Each bow loop is a cubic that starts and ends at the same knot point on the
                    // ribbon, bulging up-left here and up-right in the next line.
                    c.drawLine(ox+s*0.5f, oy+s*0.36f, ox+s*0.5f, oy+s*0.86f, p); Path ri = new Path(); ri.moveTo(ox+s*0.5f, oy+s*0.36f); ri.cubicTo(ox+s*0.38f, oy+s*0.12f, ox+s*0.20f, oy+s*0.26f, ox+s*0.5f, oy+s*0.36f);
                    ri.moveTo(ox+s*0.5f, oy+s*0.36f); ri.cubicTo(ox+s*0.62f, oy+s*0.12f, ox+s*0.80f, oy+s*0.26f, ox+s*0.5f, oy+s*0.36f); c.drawPath(ri, p); break; }
                // This glyph uses a 24-unit grid; with s of 48, k is 2 and the shaft runs from y
                // 38 up to y 10 before the two arrowhead strokes.
                case "up": { Path u = new Path(); float k = s/24f;
                    u.moveTo(ox+12*k, oy+19*k); u.lineTo(ox+12*k, oy+5*k); u.moveTo(ox+7*k, oy+10*k); u.lineTo(ox+12*k, oy+5*k); u.lineTo(ox+17*k, oy+10*k); c.drawPath(u, p); break; }
                case "home": { float k = s*0.16f; Path r = new Path(); r.moveTo(ox+k, oy+s*0.46f); r.lineTo(ox+s*0.5f, oy+k); r.lineTo(ox+s*0.84f, oy+s*0.46f); c.drawPath(r, p);
                    Path b = new Path(); float l = ox+s*0.26f, t = oy+s*0.38f, rr = ox+s*0.74f, bb = oy+s*0.84f; b.moveTo(l, t); b.lineTo(l, bb); b.lineTo(rr, bb); b.lineTo(rr, t); c.drawPath(b, p); break; }
                case "chat": { Path ch = new Path(); ch.moveTo(ox+s*0.30f, oy+s*0.20f); ch.lineTo(ox+s*0.70f, oy+s*0.20f); ch.quadTo(ox+s*0.86f, oy+s*0.20f, ox+s*0.86f, oy+s*0.36f);
                    ch.lineTo(ox+s*0.86f, oy+s*0.56f); ch.quadTo(ox+s*0.86f, oy+s*0.72f, ox+s*0.70f, oy+s*0.72f); ch.lineTo(ox+s*0.46f, oy+s*0.72f); ch.lineTo(ox+s*0.28f, oy+s*0.86f); ch.lineTo(ox+s*0.30f, oy+s*0.72f); ch.quadTo(ox+s*0.14f, oy+s*0.72f, ox+s*0.14f, oy+s*0.56f); ch.lineTo(ox+s*0.14f, oy+s*0.36f); ch.quadTo(ox+s*0.14f, oy+s*0.20f, ox+s*0.30f, oy+s*0.20f); ch.close(); c.drawPath(ch, p); break; }
                case "user": { c.drawCircle(ox+s*0.5f, oy+s*0.34f, s*0.17f, p); Path body = new Path(); body.moveTo(ox+s*0.18f, oy+s*0.86f); body.cubicTo(ox+s*0.24f, oy+s*0.60f, ox+s*0.76f, oy+s*0.60f, ox+s*0.82f, oy+s*0.86f); c.drawPath(body, p); break; }
                // Each track is split around its knob: the top line stops at 0.54, the knob is
                // centered at 0.64 with radius 0.1, and the line resumes at its right edge 0.74.
                case "sliders": { float tx = ox+s*0.14f, tr = ox+s*0.86f; float y1 = oy+s*0.32f, y2 = oy+s*0.68f; c.drawLine(tx, y1, ox+s*0.54f, y1, p); c.drawCircle(ox+s*0.64f, y1, s*0.1f, p); c.drawLine(ox+s*0.74f, y1, tr, y1, p); c.drawLine(tx, y2, ox+s*0.26f, y2, p); c.drawCircle(ox+s*0.36f, y2, s*0.1f, p); c.drawLine(ox+s*0.46f, y2, tr, y2, p); break; }
                case "search": { c.drawCircle(ox+s*0.44f, oy+s*0.44f, s*0.24f, p); c.drawLine(ox+s*0.62f, oy+s*0.62f, ox+s*0.84f, oy+s*0.84f, p); break; }
                case "filter": { Path f = new Path(); f.moveTo(ox+s*0.16f, oy+s*0.22f); f.lineTo(ox+s*0.84f, oy+s*0.22f); f.lineTo(ox+s*0.58f, oy+s*0.52f); f.lineTo(ox+s*0.58f, oy+s*0.80f); f.lineTo(ox+s*0.42f, oy+s*0.72f); f.lineTo(ox+s*0.42f, oy+s*0.52f); f.close(); c.drawPath(f, p); break; }
                case "bell": { Path b2 = new Path(); b2.moveTo(ox+s*0.22f, oy+s*0.70f); b2.lineTo(ox+s*0.78f, oy+s*0.70f); b2.moveTo(ox+s*0.28f, oy+s*0.70f); b2.lineTo(ox+s*0.28f, oy+s*0.44f); b2.cubicTo(ox+s*0.28f, oy+s*0.18f, ox+s*0.72f, oy+s*0.18f, ox+s*0.72f, oy+s*0.44f); b2.lineTo(ox+s*0.72f, oy+s*0.70f); b2.moveTo(ox+s*0.42f, oy+s*0.82f); b2.lineTo(ox+s*0.58f, oy+s*0.82f); c.drawPath(b2, p); break; }
                case "gear": { float cx = ox+s*0.5f, cy = oy+s*0.5f; c.drawCircle(cx, cy, s*0.14f, p); c.drawCircle(cx, cy, s*0.30f, p);
                    // Eight spokes at 45 degree steps run from the outer ring radius 0.30 to 0.40;
                    // the first, at angle 0, goes from (0.8s, 0.5s) to (0.9s, 0.5s) plus the
                    // offsets.
                    for (int i = 0; i < 8; i++){ double a = Math.PI * i / 4; c.drawLine(((float) Math.cos(a)*0.30f + 0.5f)*s + ox, ((float) Math.sin(a)*0.30f + 0.5f)*s + oy, ((float) Math.cos(a)*0.40f + 0.5f)*s + ox, ((float) Math.sin(a)*0.40f + 0.5f)*s + oy, p); } break; }
                case "heat": { RectF a = new RectF(ox+s*0.14f, oy+s*0.14f, ox+s*0.46f, oy+s*0.56f); c.drawRoundRect(a, s*0.05f, s*0.05f, p);
                    RectF b = new RectF(ox+s*0.54f, oy+s*0.14f, ox+s*0.86f, oy+s*0.36f); c.drawRoundRect(b, s*0.05f, s*0.05f, p);
                    RectF q = new RectF(ox+s*0.54f, oy+s*0.44f, ox+s*0.86f, oy+s*0.86f); c.drawRoundRect(q, s*0.05f, s*0.05f, p);
                    RectF r = new RectF(ox+s*0.14f, oy+s*0.64f, ox+s*0.46f, oy+s*0.86f); c.drawRoundRect(r, s*0.05f, s*0.05f, p); break; }
                case "out": { c.drawLine(ox+s*0.28f, oy+s*0.72f, ox+s*0.72f, oy+s*0.28f, p); Path x = new Path(); x.moveTo(ox+s*0.38f, oy+s*0.28f); x.lineTo(ox+s*0.72f, oy+s*0.28f); x.lineTo(ox+s*0.72f, oy+s*0.62f); c.drawPath(x, p); break; }
                case "close": { c.drawLine(ox+s*0.26f, oy+s*0.26f, ox+s*0.74f, oy+s*0.74f, p); c.drawLine(ox+s*0.74f, oy+s*0.26f, ox+s*0.26f, oy+s*0.74f, p); break; }
                case "menu": { c.drawLine(ox+s*0.2f, oy+s*0.3f, ox+s*0.8f, oy+s*0.3f, p); c.drawLine(ox+s*0.2f, oy+s*0.5f, ox+s*0.8f, oy+s*0.5f, p); c.drawLine(ox+s*0.2f, oy+s*0.7f, ox+s*0.8f, oy+s*0.7f, p); break; }
                case "back": { Path a = new Path(); a.moveTo(ox+s*0.62f, oy+s*0.20f); a.lineTo(ox+s*0.32f, oy+s*0.50f); a.lineTo(ox+s*0.62f, oy+s*0.80f); c.drawPath(a, p); break; }
                case "check": p.setStrokeWidth(s*0.14f); Path a = new Path(); a.moveTo(ox+s*0.20f, oy+s*0.53f); a.lineTo(ox+s*0.42f, oy+s*0.74f); a.lineTo(ox+s*0.80f, oy+s*0.30f); c.drawPath(a, p); break;
                case "plus": c.drawLine(ox+s*0.5f, oy+s*0.2f, ox+s*0.5f, oy+s*0.8f, p); c.drawLine(ox+s*0.2f, oy+s*0.5f, ox+s*0.8f, oy+s*0.5f, p); break;
                // With the round cap, drawPoint renders as a dot as wide as the stroke, forming
                // the mark above the bar.
                case "info": c.drawCircle(ox+s*0.5f, oy+s*0.5f, s*0.38f, p); c.drawLine(ox+s*0.5f, oy+s*0.46f, ox+s*0.5f, oy+s*0.68f, p); c.drawPoint(ox+s*0.5f, oy+s*0.32f, p); break;
                case "share": { c.drawLine(ox+s*0.5f, oy+s*0.14f, ox+s*0.5f, oy+s*0.62f, p); Path sh = new Path(); sh.moveTo(ox+s*0.32f, oy+s*0.32f); sh.lineTo(ox+s*0.5f, oy+s*0.14f); sh.lineTo(ox+s*0.68f, oy+s*0.32f); sh.moveTo(ox+s*0.20f, oy+s*0.54f); sh.lineTo(ox+s*0.20f, oy+s*0.84f); sh.lineTo(ox+s*0.80f, oy+s*0.84f); sh.lineTo(ox+s*0.80f, oy+s*0.54f); c.drawPath(sh, p); break; }
                case "coin$": { c.drawCircle(ox+s*0.5f, oy+s*0.5f, s*0.36f, p); Path d = new Path(); d.moveTo(ox+s*0.62f, oy+s*0.36f); d.cubicTo(ox+s*0.56f, oy+s*0.28f, ox+s*0.38f, oy+s*0.30f, ox+s*0.40f, oy+s*0.42f); d.cubicTo(ox+s*0.42f, oy+s*0.52f, ox+s*0.62f, oy+s*0.48f, ox+s*0.62f, oy+s*0.6f); d.cubicTo(ox+s*0.62f, oy+s*0.72f, ox+s*0.42f, oy+s*0.72f, ox+s*0.37f, oy+s*0.64f); d.moveTo(ox+s*0.5f, oy+s*0.22f); d.lineTo(ox+s*0.5f, oy+s*0.78f); c.drawPath(d, p); break; }
                // Filled with a thin stroke so the round join copied from p softens the bolt's
                // sharp corners without thickening it much.
                case "flash": { Paint fp = new Paint(p); fp.setStyle(Paint.Style.FILL_AND_STROKE); fp.setStrokeWidth(s*0.04f); Path b = new Path(); b.moveTo(ox+s*0.58f, oy+s*0.08f); b.lineTo(ox+s*0.22f, oy+s*0.56f); b.lineTo(ox+s*0.48f, oy+s*0.56f); b.lineTo(ox+s*0.40f, oy+s*0.92f); b.lineTo(ox+s*0.78f, oy+s*0.42f); b.lineTo(ox+s*0.52f, oy+s*0.42f); b.close(); c.drawPath(b, fp); break; }
                case "terminal": { RectF tb = new RectF(ox + s*0.14f, oy + s*0.20f, ox + s*0.86f, oy + s*0.80f); c.drawRoundRect(tb, s*0.08f, s*0.08f, p); Path tm = new Path(); tm.moveTo(ox + s*0.26f, oy + s*0.64f); tm.lineTo(ox + s*0.42f, oy + s*0.44f); tm.lineTo(ox + s*0.56f, oy + s*0.56f); tm.lineTo(ox + s*0.74f, oy + s*0.34f); c.drawPath(tm, p); break; }
                case "card": { float cp = s/24f; RectF cb = new RectF(ox+2.5f*cp, oy+5f*cp, ox+21.5f*cp, oy+19f*cp); c.drawRoundRect(cb, 2.5f*cp, 2.5f*cp, p); c.drawLine(ox+2.5f*cp, oy+10f*cp, ox+21.5f*cp, oy+10f*cp, p); c.drawLine(ox+6.5f*cp, oy+15f*cp, ox+10.5f*cp, oy+15f*cp, p); break; }
                // This glyph uses a 16-unit grid with its own stroke width of 1.5 units; for s of
                // 32 the unit is 2 and the stroke is 3.
                case "profitcard": { float cp = s/16f; p.setStrokeWidth(1.5f*cp); RectF cb = new RectF(ox+1.4f*cp, oy+2.9f*cp, ox+14.6f*cp, oy+13.1f*cp); c.drawRoundRect(cb, 2.1f*cp, 2.1f*cp, p); Path cc = new Path(); cc.moveTo(ox+4.3f*cp, oy+10.4f*cp); cc.lineTo(ox+6.7f*cp, oy+7.9f*cp); cc.lineTo(ox+8.7f*cp, oy+9.6f*cp); cc.lineTo(ox+11.7f*cp, oy+6.2f*cp); c.drawPath(cc, p); break; }
                case "crown": { Paint fp = new Paint(p); fp.setStyle(Paint.Style.FILL_AND_STROKE); fp.setStrokeWidth(s*0.04f); Path cw = new Path(); float bb = oy + s*0.78f; cw.moveTo(ox + s*0.14f, oy + s*0.32f); cw.lineTo(ox + s*0.34f, oy + s*0.52f); cw.lineTo(ox + s*0.50f, oy + s*0.22f); cw.lineTo(ox + s*0.66f, oy + s*0.52f); cw.lineTo(ox + s*0.86f, oy + s*0.32f); cw.lineTo(ox + s*0.80f, bb); cw.lineTo(ox + s*0.20f, bb); cw.close(); c.drawPath(cw, fp); break; }
                case "people": { c.drawCircle(ox+s*0.38f, oy+s*0.36f, s*0.14f, p); Path p1 = new Path(); p1.moveTo(ox+s*0.12f, oy+s*0.82f); p1.cubicTo(ox+s*0.16f, oy+s*0.58f, ox+s*0.60f, oy+s*0.58f, ox+s*0.64f, oy+s*0.82f); c.drawPath(p1, p); Path p2 = new Path(); p2.moveTo(ox+s*0.60f, oy+s*0.23f); p2.cubicTo(ox+s*0.78f, oy+s*0.20f, ox+s*0.80f, oy+s*0.48f, ox+s*0.62f, oy+s*0.50f); p2.moveTo(ox+s*0.72f, oy+s*0.60f); p2.cubicTo(ox+s*0.82f, oy+s*0.64f, ox+s*0.88f, oy+s*0.72f, ox+s*0.88f, oy+s*0.82f); c.drawPath(p2, p); break; }
                case "bars": { float bb = oy + s*0.78f; c.drawLine(ox+s*0.24f, bb, ox+s*0.24f, oy+s*0.56f, p); c.drawLine(ox+s*0.42f, bb, ox+s*0.42f, oy+s*0.30f, p); c.drawLine(ox+s*0.60f, bb, ox+s*0.60f, oy+s*0.46f, p); c.drawLine(ox+s*0.78f, bb, ox+s*0.78f, oy+s*0.62f, p); break; }
                // The base is stroked with p while the pointed top is filled with the copied
                // paint, so only the top is solid.
                case "podium": { Paint fp = new Paint(p); fp.setStyle(Paint.Style.FILL_AND_STROKE); fp.setStrokeWidth(s*0.03f); RectF pb = new RectF(ox+s*0.26f, oy+s*0.46f, ox+s*0.74f, oy+s*0.88f); c.drawRoundRect(pb, s*0.05f, s*0.05f, p); Path st = new Path(); st.moveTo(ox+s*0.30f, oy+s*0.20f); st.lineTo(ox+s*0.40f, oy+s*0.30f); st.lineTo(ox+s*0.50f, oy+s*0.14f); st.lineTo(ox+s*0.60f, oy+s*0.30f); st.lineTo(ox+s*0.70f, oy+s*0.20f); st.lineTo(ox+s*0.66f, oy+s*0.38f); st.lineTo(ox+s*0.34f, oy+s*0.38f); st.close(); c.drawPath(st, fp); break; }
                case "chev": { float cp = s/24f; Path cv = new Path(); cv.moveTo(ox+9f*cp, oy+6f*cp); cv.lineTo(ox+15f*cp, oy+12f*cp); cv.lineTo(ox+9f*cp, oy+18f*cp); c.drawPath(cv, p); break; }
                case "rocket": { Path rk = new Path(); float rx = ox + s*0.5f; rk.moveTo(rx, oy + s*0.10f); rk.cubicTo(ox + s*0.68f, oy + s*0.24f, ox + s*0.66f, oy + s*0.50f, ox + s*0.60f, oy + s*0.68f); rk.lineTo(ox + s*0.40f, oy + s*0.68f); rk.cubicTo(ox + s*0.34f, oy + s*0.50f, ox + s*0.32f, oy + s*0.24f, rx, oy + s*0.10f); rk.moveTo(ox + s*0.38f, oy + s*0.50f); rk.lineTo(ox + s*0.26f, oy + s*0.66f); rk.lineTo(ox + s*0.40f, oy + s*0.66f); rk.moveTo(ox + s*0.62f, oy + s*0.50f); rk.lineTo(ox + s*0.74f, oy + s*0.66f); rk.lineTo(ox + s*0.60f, oy + s*0.66f); rk.moveTo(rx, oy + s*0.76f); rk.lineTo(rx, oy + s*0.90f); c.drawPath(rk, p); c.drawCircle(rx, oy + s*0.36f, s*0.06f, p); break; }
                // The arc starts at 200 degrees and sweeps 300, leaving a 60 degree gap on the
                // left where the small arrowhead sits; the last path draws the clock hands.
                case "history": { RectF ar = new RectF(ox + s*0.16f, oy + s*0.16f, ox + s*0.84f, oy + s*0.84f); c.drawArc(ar, 200, 300, false, p); Path ha = new Path(); ha.moveTo(ox + s*0.16f, oy + s*0.30f); ha.lineTo(ox + s*0.20f, oy + s*0.44f); ha.lineTo(ox + s*0.33f, oy + s*0.38f); c.drawPath(ha, p); Path hh = new Path(); hh.moveTo(ox + s*0.5f, oy + s*0.32f); hh.lineTo(ox + s*0.5f, oy + s*0.52f); hh.lineTo(ox + s*0.62f, oy + s*0.60f); c.drawPath(hh, p); break; }
                case "download": { float dx = ox + s*0.5f; c.drawLine(dx, oy + s*0.16f, dx, oy + s*0.62f, p); Path da = new Path(); da.moveTo(ox + s*0.32f, oy + s*0.46f); da.lineTo(dx, oy + s*0.64f); da.lineTo(ox + s*0.68f, oy + s*0.46f); c.drawPath(da, p); Path dt = new Path(); dt.moveTo(ox + s*0.18f, oy + s*0.70f); dt.lineTo(ox + s*0.18f, oy + s*0.84f); dt.lineTo(ox + s*0.82f, oy + s*0.84f); dt.lineTo(ox + s*0.82f, oy + s*0.70f); c.drawPath(dt, p); break; }
                // Both shapes are filled with fixed colors: a diamond whose lower point is at
                // 0.64, and a chevron below it whose sides start at 0.56, so the two overlap in
                // height but not in shape.
                case "eth": { Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG); fp.setStyle(Paint.Style.FILL); float cx = ox+s*0.5f; fp.setColor(0xFF8A92B2); Path up = new Path(); up.moveTo(cx, oy+s*0.06f); up.lineTo(ox+s*0.78f, oy+s*0.5f); up.lineTo(cx, oy+s*0.64f); up.lineTo(ox+s*0.22f, oy+s*0.5f); up.close(); c.drawPath(up, fp); fp.setColor(0xFF62688F); Path lo = new Path(); lo.moveTo(ox+s*0.22f, oy+s*0.56f); lo.lineTo(cx, oy+s*0.7f); lo.lineTo(ox+s*0.78f, oy+s*0.56f); lo.lineTo(cx, oy+s*0.94f); lo.close(); c.drawPath(lo, fp); break; }
                // The gradient spans the icon square horizontally and is the same for all three
                // bars; the middle bar, i of 1, slants the opposite way from the top and bottom
                // bars.
                case "sol": { Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG); fp.setStyle(Paint.Style.FILL); float[] ys = {0.20f, 0.44f, 0.68f}; for (int i = 0; i < 3; i++){ fp.setShader(new LinearGradient(ox, 0, ox+s, 0, 0xFF9461E3, 0xFF14F195, Shader.TileMode.CLAMP)); Path b = new Path(); float y = oy + s*ys[i], hh = s*0.14f; if (i == 1){ b.moveTo(ox+s*0.10f, y); b.lineTo(ox+s*0.74f, y); b.lineTo(ox+s*0.90f, y+hh); b.lineTo(ox+s*0.26f, y+hh); } else { b.moveTo(ox+s*0.26f, y); b.lineTo(ox+s*0.90f, y); b.lineTo(ox+s*0.74f, y+hh); b.lineTo(ox+s*0.10f, y+hh); } b.close(); c.drawPath(b, fp); } break; }
                // drawText positions text by its baseline, so y is 0.74s rather than the center to
                // place the centered glyph visually inside the filled circle.
                case "btc": { Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG); fp.setColor(0xFFF7931A); c.drawCircle(ox+s*0.5f, oy+s*0.5f, s*0.48f, fp); fp.setColor(0xFFFFFFFF); fp.setTextAlign(Paint.Align.CENTER); fp.setTextSize(s*0.70f); fp.setFakeBoldText(true); c.drawText("\u20bf", ox+s*0.5f, oy+s*0.74f, fp); break; }
                case "shield": { Path sd = new Path(); sd.moveTo(ox+s*0.5f, oy+s*0.12f); sd.lineTo(ox+s*0.82f, oy+s*0.24f); sd.cubicTo(ox+s*0.82f, oy+s*0.56f, ox+s*0.70f, oy+s*0.76f, ox+s*0.5f, oy+s*0.88f); sd.cubicTo(ox+s*0.30f, oy+s*0.76f, ox+s*0.18f, oy+s*0.56f, ox+s*0.18f, oy+s*0.24f); sd.close(); c.drawPath(sd, p); break; }
                case "trophy": { Path tp = new Path(); tp.moveTo(ox+s*0.30f, oy+s*0.18f); tp.lineTo(ox+s*0.70f, oy+s*0.18f); tp.lineTo(ox+s*0.66f, oy+s*0.48f); tp.cubicTo(ox+s*0.62f, oy+s*0.60f, ox+s*0.38f, oy+s*0.60f, ox+s*0.34f, oy+s*0.48f); tp.close(); tp.moveTo(ox+s*0.5f, oy+s*0.60f); tp.lineTo(ox+s*0.5f, oy+s*0.76f); tp.moveTo(ox+s*0.34f, oy+s*0.82f); tp.lineTo(ox+s*0.66f, oy+s*0.82f); tp.moveTo(ox+s*0.30f, oy+s*0.26f); tp.cubicTo(ox+s*0.12f, oy+s*0.26f, ox+s*0.14f, oy+s*0.46f, ox+s*0.33f, oy+s*0.44f); tp.moveTo(ox+s*0.70f, oy+s*0.26f); tp.cubicTo(ox+s*0.88f, oy+s*0.26f, ox+s*0.86f, oy+s*0.46f, ox+s*0.67f, oy+s*0.44f); c.drawPath(tp, p); break; }
                case "calendar": { c.drawRoundRect(new RectF(ox+s*0.16f, oy+s*0.22f, ox+s*0.84f, oy+s*0.84f), s*0.1f, s*0.1f, p); c.drawLine(ox+s*0.16f, oy+s*0.40f, ox+s*0.84f, oy+s*0.40f, p); c.drawLine(ox+s*0.34f, oy+s*0.12f, ox+s*0.34f, oy+s*0.28f, p); c.drawLine(ox+s*0.66f, oy+s*0.12f, ox+s*0.66f, oy+s*0.28f, p); c.drawLine(ox+s*0.32f, oy+s*0.56f, ox+s*0.50f, oy+s*0.56f, p); c.drawLine(ox+s*0.32f, oy+s*0.70f, ox+s*0.62f, oy+s*0.70f, p); break; }
                // The main wedge starts at the top and sweeps 300 degrees counterclockwise, ending
                // at -30 degrees and leaving the top-right 60 degrees open; that slice is drawn
                // from -90 with a sweep of 60 in a rectangle shifted right and up by po, so it
                // sits apart from the pie.
                case "pie": { RectF pr = new RectF(ox+s*0.12f, oy+s*0.20f, ox+s*0.78f, oy+s*0.86f); float pcx = pr.centerX(), pcy = pr.centerY(), prad = pr.width() / 2f; Path pp = new Path(); pp.moveTo(pcx, pcy); pp.lineTo(pcx, pcy - prad); pp.arcTo(pr, -90f, -300f); pp.close(); float po = s*0.07f; RectF ps = new RectF(pr.left + po, pr.top - po, pr.right + po, pr.bottom - po); pp.moveTo(pcx + po, pcy - po); pp.arcTo(ps, -90f, 60f); pp.close(); c.drawPath(pp, p); break; }
                // On the 24-unit grid, the roof peaks at (12, 4), four columns run from y 10 to
                // 17, and the base line sits at y 20.
                case "bank": { float k = s/24f; Path bk = new Path(); bk.moveTo(ox+3f*k, oy+9.5f*k); bk.lineTo(ox+12f*k, oy+4f*k); bk.lineTo(ox+21f*k, oy+9.5f*k); for (float bx : new float[]{5f, 9.5f, 14.5f, 19f}) { bk.moveTo(ox+bx*k, oy+10f*k); bk.lineTo(ox+bx*k, oy+17f*k); } bk.moveTo(ox+3.5f*k, oy+20f*k); bk.lineTo(ox+20.5f*k, oy+20f*k); c.drawPath(bk, p); break; }
                // Each dot copies p with FILL style so the shared paint stays a stroke; radius
                // 0.06s makes three small solid dots across the middle.
                case "dots": { for (float dx : new float[]{0.28f, 0.5f, 0.72f}) { Paint dp = new Paint(p); dp.setStyle(Paint.Style.FILL); c.drawCircle(ox+s*dx, oy+s*0.5f, s*0.06f, dp); } break; }
            } }
    }

    /** Line chart with a gradient fill and touch scrubbing. */
    public static final class Chart extends View {
        /**
         * pts is never null after set; color is chosen in set from the series' direction; touch is
         * the scrubbed index, with -1 meaning no finger is down.
         */
        private double[] pts = new double[0]; private int color = Ui.GREEN; Scrub scrub; private int touch = -1;
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG),
                guide = new Paint(Paint.ANTI_ALIAS_FLAG), dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The guide paint's color and width are fixed here, while the line and dot take the series
         * color on each draw.
         */
        public Chart(Context c){ super(c); line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(Ui.dp(c,2.2f)); line.setStrokeJoin(Paint.Join.ROUND); line.setStrokeCap(Paint.Cap.ROUND); guide.setColor(0xFF2B2B2B); guide.setStrokeWidth(Ui.dp(c,1)); }
        /** Fraction of the line revealed, 0..1, animated through Look.drawOn. */
        private float drawn = 1f;
        /**
         * Only stores the fraction; it does not call invalidate.
         */
        private void setDrawn(float f){ drawn = f; }
        /** Static form of the reveal callback (Forwarder, any kind but 4). */
        static void setDrawn(Chart c, float f){ c.setDrawn(f); }
        /**
         * Spreads indices evenly over the width; with w of 300 and three points, indices 0, 1 and
         * 2 map to x 0, 150 and 300.
         */
        private float x(int i, float w){ return pts.length < 2 ? 0 : w * i / (pts.length - 1f); }
        /**
         * A series of fewer than two points draws nothing, and pad keeps the highest and lowest
         * points off the view's top and bottom edges.
         */
        @Override public void onDraw(Canvas c) { if (pts.length < 2) return; float w = getWidth(), h = getHeight(), pad = Ui.dp(getContext(), 6);
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE; for (double v : pts) { lo = Math.min(lo, v); hi = Math.max(hi, v); }
            // A flat series gives a span of zero; a small positive span avoids dividing by zero
            // and puts every point at the bottom, since each value minus lo is 0.
            double span = hi - lo; if (span <= 0) span = Math.abs(hi) * 0.01 + 1e-12;
            Path lp = new Path(), fp = new Path();
            // Values map top-down: with lo 3, hi 5, span 2, h 100 and pad 6, the value 5 lands at
            // y 6, 3 at y 94 and 4 at y 50.
            for (int i = 0; i < pts.length; i++){ float py = (float) (pad + (1 - (pts[i] - lo) / span) * (h - 2 * pad));
                // The fill path begins at the bottom-left corner, rises to the first point and
                // then follows the line, so it encloses the area under the curve.
                if (i == 0) { lp.moveTo(0, py); fp.moveTo(0, h); fp.lineTo(0, py); } else { lp.lineTo(x(i,w), py); fp.lineTo(x(i,w), py); } }
            // Closing down at the bottom-right corner completes the shape under the last point,
            // since the last x equals w.
            fp.lineTo(w, h); fp.close();
            // The fill fades from the line color at alpha 0.22 at the top to fully transparent at
            // the bottom.
            fill.setShader(new LinearGradient(0,0,0,h, Ui.alpha(color,0.22f), Ui.alpha(color,0f), Shader.TileMode.CLAMP));
            c.save();
            // Adding the stroke width keeps the round cap at the reveal edge, and at the last
            // point when drawn is 1, from being cut off.
            c.clipRect(0, 0, drawn * w + line.getStrokeWidth(), h); // reveal up to the animated fraction
            c.drawPath(fp, fill); line.setColor(color); c.drawPath(lp, line); c.restore();
            // The guide and dot are drawn after restore, so they show even over a part of the line
            // not yet revealed; the dot's y uses the same mapping as the line.
            if (touch >= 0 && touch < pts.length) { float tx = x(touch, w), ty = (float) (pad + (1 - (pts[touch] - lo) / span) * (h - 2 * pad));
                c.drawLine(tx, 0, tx, h, guide); dot.setColor(color); c.drawCircle(tx, ty, Ui.dp(getContext(), 4.5f), dot); } }
        /**
         * Returns false for fewer than two points so the touch passes on to other views.
         */
        @Override public boolean onTouchEvent(MotionEvent e) { if (pts.length < 2) return false;
            switch (e.getActionMasked()) {
                // Stops the parent, such as a scroll container, from taking over the gesture while
                // the user drags along the chart.
                case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_MOVE: getParent().requestDisallowInterceptTouchEvent(true);
                    // The finger's x is scaled to an index and rounded; with width 300 and five
                    // points, x 200 gives 2.67 and index 3, and the clamp keeps drags past either
                    // edge inside 0 to 4.
                    touch = Math.max(0, Math.min(pts.length - 1, Math.round(e.getX() / getWidth() * (pts.length - 1)))); if (scrub != null) scrub.at(touch); invalidate(); return true;
                // Releasing clears the highlight and tells the listener with -1.
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: touch = -1; if (scrub != null) scrub.at(-1); invalidate(); return true;
            } return super.onTouchEvent(e); }
        /**
         * Replaces the series, picks the color and clears any scrub.
         */
        public void set(double[] v) {
            // Read before pts is replaced, so the check below can tell a first arrival from an
            // update.
            boolean wasEmpty = pts.length < 2;
            // A null array becomes empty, which onDraw and onTouchEvent treat as nothing to show.
            pts = v == null ? new double[0] : v;
            // animate the line in when data first arrives
            if (wasEmpty && pts.length >= 2 && isAttachedToWindow())
                Look.drawOn(this, 700L, new Forwarder(5, this));
            // A series ending below its first value is drawn red, otherwise green, so equal first
            // and last values count as green; the old touch index is dropped because it may not
            // fit the new data.
            color = pts.length > 1 && pts[pts.length - 1] < pts[0] ? Ui.RED : Ui.GREEN; touch = -1; invalidate(); }
    }

}
