/*
 * Builds the Store page, where the player chooses at most one cosmetic item per slot, and draws
 * the cards that show those choices. The choices are kept as a JSON object of slot key to item id
 * in shared preferences. wear writes that object, and worn reads it back, dropping anything not
 * listed in ITEMS. paint rebuilds the whole page from that map: an animated card shows the full
 * look, then a grid of still Plate previews each wears a single item, and tapping one writes the
 * choice and repaints. Plate draws everything on a Canvas from the item ids and re-posts itself
 * while animating.
 */
package app.raldaria.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/** The Store: cosmetic looks for the player card, all free to wear. The worn look is kept in
 * preferences as a slot to item map. */
final class Store {
  /**
   * Everything is static; the class is never instantiated.
   */
  private Store() {}

  /**
   * Run later through a posted runnable so the scroll happens after the rebuilt page is laid out.
   */
  static void scrollTo(final ScrollView scrollView, final int y) {
    scrollView.scrollTo(0, y);
  }

  /**
   * Tapping a worn item passes an empty id, which wear treats as taking it off. Tapping any other
   * item replaces whatever that slot held. The scroll offset is read before paint, because paint
   * clears the body.
   */
  private static void wearAndRepaint(final MainActivity activity, final String[] item, final boolean wearing, final LinearLayout content, final View view) {
    wear(activity, item[0], wearing ? "" : item[1]);
    // Keep the scroll position across the repaint.
    int y = (content.getParent() instanceof ScrollView) ? ((ScrollView)content.getParent()).getScrollY() : 0;
    paint(activity, content);
    // The restore is posted so it runs after the new views are measured; scrolling at once could
    // be limited by content that has not been laid out yet.
    if (content.getParent() instanceof ScrollView) { final ScrollView scrollView = (ScrollView)content.getParent(); scrollView.post(new ParamRunnable(scrollView, y, 1)); }
  }

  /**
   * Clears a fixed list of slot keys, then every key still in the stored look, so nothing stays
   * worn. It then removes the account plate and shows a short note. index is only passed through
   * to onAccount.
   */
  private static void resetLook(final MainActivity activity, final LinearLayout content, final int index) {
    String[] slots = {"ring","name","shine","effect","frame","flair","banner","badge"};
    for (int i = 0; i < slots.length; i++) {
      // Passing null is handled by wear the same way as an empty id: the slot is removed.
      wear(activity, slots[i], null);
    }
    // Then anything else that is still worn.
    try {
      // The keys are gathered into a list first, then each is cleared through wear, which rereads
      // and rewrites preferences on every call.
      Iterator<String> keys = worn(activity).keys();
      ArrayList<String> which = new ArrayList<String>();
      while (keys.hasNext()) which.add(keys.next());
      for (String key : which) wear(activity, key, null);
    }
    catch (Exception e) {}
    onAccount(activity, content, index);
    Picks.Note.make(activity, "Your look is off.", 0).show();
  }

  /**
   * Counts only known items, so the result is at most one per slot; unknown entries in preferences
   * are not counted.
   */
  public static int count(Context context) {
    return worn(context).length();
  }

  /**
   * Writes an empty id for each of the six SLOTS, which removes them, then repaints the body.
   * Unlike wearAndRepaint, it does not keep the scroll position.
   */
  static void takeOffAll(final MainActivity activity, final LinearLayout content, final View view) {
    for (String[] slot : SLOTS) wear(activity, slot[0], "");
    Picks.Note.make(activity, "Back to the plain card.", 0).show();
    paint(activity, content);
  }

  /** Asks before taking the whole look off. */
  static void confirmTakeOff(final MainActivity activity, final LinearLayout content, final int index, final View view) {
    String[] strings = {"You're still wearing your look. You can keep it, or take it all off.", "Take it all off", "The Store is coming soon"};
    // resetLook is handed to confirm as its action, so nothing is taken off until that action
    // runs.
    activity.confirm(strings[2], strings[0], strings[1], new ActivityRunnable(activity, content, index));
  }

  /** ActivityRunnable 1: the take-off prompt's action. */
  static void fillStore(final LinearLayout content, final MainActivity activity, final int index) { resetLook(activity, content, index); }

  /**
   * Fill every Plate starts from, and the far colour of most surface gradients.
   */
  static final int BASE = 0xFF0B0B0B;
  /**
   * Used by the gold ring, the gold name glow, the gold frame, the gold tag and the gold leaf
   * edge.
   */
  static final int GOLD = 0xFFE8B84B;
  /**
   * Used by the purple-to-green name, the dashed rotator ring and the breathing edge.
   */
  static final int VIOLET = 0xFF935FE3;
  /**
   * Each row is slot key, heading and hint. The order here is the order of sections on the page,
   * and the six rows match the tally text.
   */
  static final String[][] SLOTS = {
    {"ring", "Avatar rings", "Around the picture, the most visible slot on a leaderboard"},
    {"name", "Name treatments", "How the handle itself renders"},
    {"surface", "Card surfaces", "The background behind everything"},
    {"ambient", "Ambient effects", "Motion on the card"},
    {"frame", "Frames & plates", "The container"},
    {"flair", "Flair", "A tag beside the name"}
  };
  /**
   * Each row is slot key, item id, label and a fourth field, of which only the value "0" is read,
   * to label an item Earned rather than Free. The rows total 32, matching the tally text, and worn
   * keeps only pairs listed here.
   */
  static final String[][] ITEMS = {
    {"ring","r1","Purple halo","2"}, {"ring","r2","Dual orbit","3"}, {"ring","r3","Conic spectrum","5"},
    {"ring","r4","Gold ring","5"}, {"ring","r5","Dashed rotator","3"}, {"ring","r6","Pulse rings","3"},
    {"name","n1","Purple to green","3"}, {"name","n2","Gold glow","5"}, {"name","n3","Shimmer sweep","5"},
    {"name","n4","Green neon","3"}, {"name","n5","Ember italic","3"}, {"name","n6","Live dot","2"},
    {"surface","s1","Violet fade","2"}, {"surface","s2","Corner bloom","3"}, {"surface","s3","Fine hatch","2"},
    {"surface","s4","Gold leaf","5"}, {"surface","s5","Emerald","3"}, {"surface","s6","Drifting aurora","8"},
    {"ambient","e1","Slow sheen","5"}, {"ambient","e2","Rising motes","8"}, {"ambient","e3","Breathing edge","5"},
    {"ambient","e4","Scanline","5"}, {"ambient","e5","Conic sweep","8"},
    {"frame","f1","Gold frame","5"}, {"frame","f2","Heavy purple","3"}, {"frame","f3","Marching ants","5"},
    {"frame","f4","Cut corners","3"}, {"frame","f5","Accent rail","2"},
    {"flair","c1","Gold tag","3"}, {"flair","c2","Verified","0"}, {"flair","c3","Gradient tag","5"}, {"flair","c4","Pulsing tag","5"}
  };

  // --- Cosmetics -----------------------------------------------------------------------------
  // A card showing a look, drawn entirely in code from the look's item ids.
  public static final class Plate extends View {
    /**
     * Slot-to-item map this card renders; myPlate replaces it, and an empty map gives the plain
     * card.
     */
    JSONObject look = new JSONObject();
    /**
     * Drawn beside the avatar; its first letter also fills the avatar when there is no picture,
     * and an empty name shows a question mark.
     */
    String name = "you";
    /**
     * Second line under the name; when empty, the name baseline moves down so the name sits alone
     * near the centre.
     */
    String sub = "";
    /**
     * When false, every animation is frozen at one instant and no further frames are requested.
     */
    boolean moving = true;
    /**
     * Multiplies every dp size so a preview keeps the same layout at a smaller size; the store
     * grid uses 0.78.
     */
    float scale = 1f;
    /**
     * Source of the avatar picture; only its drawable is read.
     */
    ImageView face;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path clip = new Path();
    /**
     * Start of this card's animation clock; onDraw measures elapsed time from it.
     */
    private final long born = System.currentTimeMillis();

    public Plate(Context context) { super(context); }

    /**
     * Converts to pixels including scale: with density 2 and the grid's 0.78, dp(14) gives 21.84
     * px.
     */
    private float dp(float value) { return value * getResources().getDisplayMetrics().density * this.scale; }

    /**
     * A missing slot reads as an empty string, so every id comparison in onDraw fails and that
     * layer is skipped.
     */
    private String id(String axis) { return look.optString(axis, ""); }

    /**
     * src is the drawable last seen on face, and copy is the mutated copy made from it; together
     * they avoid making a new copy every frame.
     */
    private Drawable src;
    private Drawable copy;

    /**
     * Returns null when there is no face, no drawable, or no constant state, and onDraw then draws
     * the letter avatar instead. A new copy is made only when the face's drawable object changes.
     */
    private Drawable picture() {
      Drawable drawable = (this.face != null) ? this.face.getDrawable() : null;
      if (drawable == null) return null;
      if (drawable != this.src) {
        this.src = drawable;
        Drawable.ConstantState state = drawable.getConstantState();
        // A separate copy, so the bounds set here don't move the avatar's own drawable.
        this.copy = (state != null) ? state.newDrawable(getResources()).mutate() : null;
      }
      return this.copy;
    }

    /**
     * Starts the frame loop; onDraw keeps it going by posting again while attached.
     */
    @Override public void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (this.moving) postInvalidateOnAnimation();
    }

    /**
     * Draws in a fixed layer order: clipped background, surface, ambient effect, avatar and ring,
     * name with live dot and tag, subtitle, then the frame outside the clip. Both Paint objects
     * are shared across layers, so each layer clears the shader, shadow, skew or style it set.
     */
    @Override public void onDraw(Canvas canvas) {
      // A still card always uses 1400 ms, so a frozen preview shows the same phase of each
      // animation on every draw.
      long now = this.moving ? (System.currentTimeMillis() - this.born) : 1400;
      float w = getWidth();
      float h = getHeight();
      float radius = dp(14f);
      String surface = id("surface");
      String ambient = id("ambient");
      String frame = id("frame");
      String ring = id("ring");
      String nameFx = id("name");
      String flair = id("flair");
      this.clip.reset();
      // The cut-corner frame trims the top-left and bottom-right corners by dp(14) instead of
      // rounding them. The same path later clips the content and is stroked as the f4 outline.
      if ("f4".equals(frame)) {
        float cut = dp(14f);
        this.clip.moveTo(cut, 0); this.clip.lineTo(w, 0); this.clip.lineTo(w, h - cut);
        this.clip.lineTo(w - cut, h); this.clip.lineTo(0, h); this.clip.lineTo(0, cut); this.clip.close();
      }
      else {
        this.bounds.set(0, 0, w, h);
        this.clip.addRoundRect(this.bounds, radius, radius, Path.Direction.CW);
      }
      // Paired with the restore after the subtitle; everything drawn in between is confined to the
      // card shape.
      canvas.save();
      canvas.clipPath(this.clip);
      // Reset because the previous frame may have left a path effect, stroke style or shader on
      // the shared paint.
      this.paint.reset();
      this.paint.setAntiAlias(true);
      this.paint.setColor(BASE);
      canvas.drawRect(0, 0, w, h, this.paint);
      // Surfaces.
      if ("s1".equals(surface)) {
        this.paint.setShader(new LinearGradient(0, 0, w * 0.6f, w * 0.3f + h * 0.6f, 0xFF110B1A, BASE, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, this.paint);
      }
      else if ("s2".equals(surface)) {
        int[] colors = {Ui.alpha(Ui.PURPLE, 0.28f), BASE};
        float[] stops = {0f, 0.62f};
        // The bloom is centred on the top-left corner with a radius of 0.9 times the longer side;
        // the tint fades to BASE by 62% of that radius.
        this.paint.setShader(new RadialGradient(0, 0, Math.max(w, h) * 0.9f, colors, stops, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, this.paint);
      }
      else if ("s3".equals(surface)) {
        this.paint.setShader(null);
        this.paint.setColor(0x06FFFFFF);
        this.paint.setStrokeWidth(dp(2f));
        float step = dp(7f);
        // Starting at -h and running to w + h covers both ends with slanted lines. Each line rises
        // h * 0.47 to the right across the full height, one every dp(7).
        for (float x = -h; x < w + h; x += step) {
          canvas.drawLine(x, h, h * 0.47f + x, 0, this.paint);
        }
      }
      else if ("s4".equals(surface)) {
        this.paint.setShader(new LinearGradient(0, 0, w * 0.58f, h, 0xFF1B1206, BASE, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, this.paint);
      }
      else if ("s5".equals(surface)) {
        this.paint.setShader(new LinearGradient(0, 0, w * 0.58f, h, 0xFF04170F, BASE, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, this.paint);
      }
      else if ("s6".equals(surface)) {
        // The aurora slides its gradient back and forth.
        float drift = w * -2 * (float)(0.5 - 0.5 * Math.cos((now / 14000.0) * 2 * Math.PI));
        // drift follows a 14 s cosine: 0 at the start, -2w at 7 s, and 0 again at 14 s. The
        // gradient is three widths long with MIRROR tiling, so its end never shows.
        this.paint.setShader(new LinearGradient(drift, 0, drift + w * 3f, h * 0.5f, new int[] { BASE, 0xFF181024, BASE, 0xFF0A2018 }, null, Shader.TileMode.MIRROR));
        canvas.drawRect(0, 0, w, h, this.paint);
      }
      // Clears any surface shader so the plain colour fills of later layers are not tinted.
      this.paint.setShader(null);
      // Ambient effects.
      if ("e1".equals(ambient)) {
        // The sheen's centre sweeps from -w/2 to 1.5w every 4 s, entering and leaving fully off
        // the card; at 2000 ms it sits at w/2.
        float x = -w * 0.5f + w * 2f * (((now % 4000) / 4000f));
        this.paint.setShader(new LinearGradient(x - w * 0.2f, 0, x + w * 0.2f, h * 0.3f, new int[] { 0, 0x12FFFFFF, 0 }, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, this.paint);
        this.paint.setShader(null);
      }
      else if ("e2".equals(ambient)) {
        for (int i = 0; i < 3; i++) {
          // Three motes share a 5 s cycle, each offset by 1.6 s. Alpha ramps up over the first
          // fifth, fades over the rest, and is scaled by 0.8: p = 0.1 and p = 0.6 both give 0.4.
          // Each mote rises dp(70) from just under the bottom edge.
          float p = (now + i * 1600) % 5000 / 5000f;
          float alpha = (p < 0.2f ? p / 0.2f : 1 - (p - 0.2f) / 0.8f) * 0.8f;
          this.paint.setColor(Ui.alpha(Ui.PURPLE, alpha));
          canvas.drawCircle((i == 0) ? w * 0.22f : (i == 1) ? w * 0.52f : w * 0.78f, h + dp(4) - p * dp(70), dp(1.6f), this.paint);
        }
      }
      else if ("e4".equals(ambient)) {
        // A dp(40) band travels from fully above the top to the bottom edge every 4.5 s, fading at
        // both edges.
        float y = -dp(40) + (h + dp(40)) * ((now % 4500) / 4500f);
        this.paint.setShader(new LinearGradient(0, y, 0, y + dp(40), new int[] { 0, Ui.alpha(Ui.GREEN, 0.1f), 0 }, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, y, w, y + dp(40), this.paint);
        this.paint.setShader(null);
      }
      else if ("e5".equals(ambient)) {
        // A rotated sweep gradient gives a faint wedge that turns once every 7 s. Its own save and
        // restore keep the rotation off the avatar.
        canvas.save();
        float angle = (now % 7000) / 7000f * 360f;
        float cx = w / 2f, cy = h / 2f;
        canvas.rotate(angle, cx, cy);
        this.paint.setShader(new SweepGradient(cx, cy, new int[] { 0, Ui.alpha(Ui.PURPLE, 0.14f), 0, 0 }, new float[] { 0f, 0.15f, 0.3f, 1f }));
        float big = Math.max(w, h);
        // The rectangle spans twice the longer side around the centre, so the rotated fill still
        // covers every corner.
        canvas.drawRect(cx - big, cy - big, cx + big, cy + big, this.paint);
        this.paint.setShader(null);
        canvas.restore();
      }
      // The avatar: the real picture when there is one, the gradient letter when there is not.
      float size = Math.min(dp(52), h - dp(28));
      // size, set just above, is dp(52) unless the card is shorter than that plus dp(28). The
      // avatar starts dp(16) from the left and is vertically centred.
      float left = dp(16);
      float cx = left + size / 2f;
      float cy = h / 2f;
      Drawable pic = picture();
      // The picture is clipped to a disc the size of the avatar. Its bounds are set every frame,
      // which is why picture() hands back a copy.
      if (pic != null) {
        canvas.save();
        Path disc = new Path();
        disc.addCircle(cx, cy, size / 2f, Path.Direction.CW);
        canvas.clipPath(disc);
        pic.setBounds((int)(cx - size / 2f), (int)(cy - size / 2f), (int)(cx + size / 2f), (int)(cy + size / 2f));
        pic.draw(canvas);
        canvas.restore();
      }
      else {
        this.paint.setShader(new LinearGradient(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f, 0xFFA074E6, 0xFF5E21BD, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, size / 2f, this.paint);
        this.paint.setShader(null);
        this.textPaint.reset();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(0xFF140E1E);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.textPaint.setTextSize(size * 0.42f);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        // Only the first character is drawn, upper-cased with a fixed locale so the letter does
        // not change with the device language.
        canvas.drawText(this.name.isEmpty() ? "?" : this.name.substring(0, 1).toUpperCase(Locale.US), cx, cy + size * 0.15f, this.textPaint);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
      }
      // Drawn after the avatar so the ring sits on top of the picture's edge.
      drawRing(canvas, ring, cx, cy, size / 2f, now);
      // The name, with its treatment.
      float x = cx + size / 2f + dp(14);
      this.textPaint.reset();
      this.textPaint.setAntiAlias(true);
      this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
      this.textPaint.setTextSize(dp(17));
      this.textPaint.setColor(0xFFB8B8B8);
      // With a subtitle, the name sits dp(2) above the centre; without one, it drops dp(6) below
      // the centre.
      float baseline = cy - (this.sub.isEmpty() ? -dp(6) : dp(2));
      // Measure first, so the gradients span the drawn word.
      String drawn = this.name;
      // measured starts as the full width. It is measured again if skew and spacing change or the
      // name is shortened, and it later places the live dot and tag.
      float measured = this.textPaint.measureText(this.name);
      if ("n1".equals(nameFx)) this.textPaint.setShader(new LinearGradient(x, 0, x + measured, 0, VIOLET, Ui.GREEN, Shader.TileMode.CLAMP));
      else if ("n2".equals(nameFx)) { this.textPaint.setColor(GOLD); this.textPaint.setShadowLayer(dp(7), 0, 0, Ui.alpha(GOLD, 0.6f)); }
      else if ("n3".equals(nameFx)) {
        // The shimmer gradient is twice the word's width with its bright stop in the middle, and
        // REPEAT tiles it along the line.
        Shader shimmer = new LinearGradient(0, 0, measured * 2f, 0, new int[] { 0xFF4A4F63, 0xFF4A4F63, 0xFFB8B8B8, 0xFF4A4F63, 0xFF4A4F63 }, new float[] { 0f, 0.2f, 0.5f, 0.8f, 1f }, Shader.TileMode.REPEAT);
        Matrix movement = new Matrix();
        // Shifting the shader left by up to 2 * measured every 3 s sweeps the highlight across the
        // word. One tile width per period makes the loop seamless.
        movement.setTranslate(x - ((now % 3000) / 3000f) * measured * 2f, 0);
        shimmer.setLocalMatrix(movement);
        this.textPaint.setShader(shimmer);
      }
      else if ("n4".equals(nameFx)) this.textPaint.setShadowLayer(dp(6), 0, 0, Ui.GREEN);
      else if ("n5".equals(nameFx)) {
        this.textPaint.setTextSkewX(-0.22f);
        this.textPaint.setLetterSpacing(0.06f);
        // Skew and letter spacing change the width, so the gradient's end is measured again after
        // they are set.
        measured = this.textPaint.measureText(this.name);
        this.textPaint.setShader(new LinearGradient(x, 0, x + measured, 0, Ui.RED, GOLD, Shader.TileMode.CLAMP));
      }
      // A name is never drawn over its tag or off the edge of the card.
      float mark = flair.isEmpty() ? 0 : dp(84);
      // Room is held back for a tag (dp(84)) and the live dot (dp(14)) even if the tag later turns
      // out too wide to draw.
      if ("n6".equals(nameFx)) mark += dp(14);
      // Example: with w at 300 px, x at 90 px, and dp(12) and dp(84) at 12 and 84 px, budget is
      // 300 - 90 - 12 - 84 = 114 px.
      float budget = w - x - dp(12) - mark;
      // Shortening only happens when more than dp(20) is available; on a narrower budget the full
      // name is drawn.
      if (measured > budget && budget > dp(20)) {
        // breakText counts how many leading characters fit in the budget minus the ellipsis width;
        // at least one character is always kept.
        int keep = this.textPaint.breakText(this.name, true, budget - this.textPaint.measureText("\u2026"), null);
        drawn = this.name.substring(0, Math.max(1, keep)) + "\u2026";
        // Updated so the live dot and tag follow the shortened text.
        measured = this.textPaint.measureText(drawn);
      }
      canvas.drawText(drawn, x, baseline, this.textPaint);
      // The name's treatment is cleared so the subtitle and tag do not inherit it.
      this.textPaint.setShader(null);
      this.textPaint.clearShadowLayer();
      this.textPaint.setTextSkewX(0);
      this.textPaint.setLetterSpacing(0);
      // Flair.
      float trailing = x + measured + dp(8);
      // The live dot blinks on a 1.6 s cosine between alpha 0.25 and 1.0. It sits dp(3) past the
      // end of the name and pushes the tag dp(14) further right.
      if ("n6".equals(nameFx)) {
        float alphaMul = 0.625f + 0.375f * (float)Math.cos((now / 1600.0) * 2 * Math.PI);
        this.paint.setColor(Ui.alpha(Ui.GREEN, alphaMul));
        canvas.drawCircle(trailing + dp(3), baseline - dp(6), dp(3), this.paint);
        trailing += dp(14);
      }
      // The tag is placed against the name's baseline, so it moves when a subtitle is present.
      if (!flair.isEmpty()) drawTag(canvas, flair, trailing, baseline, now);
      if (!this.sub.isEmpty()) {
        this.textPaint.setTypeface(Typeface.DEFAULT);
        this.textPaint.setTextSize(dp(12.5f));
        this.textPaint.setColor(Ui.DIM);
        // Drawn at a fixed dp(18) below the centre, whatever the name baseline is.
        canvas.drawText(this.sub, x, cy + dp(18), this.textPaint);
      }
      // Undoes the clip, so the frame strokes below can reach the card's outer edge.
      canvas.restore();
      // The frame, drawn outside the clip.
      this.paint.reset();
      this.paint.setAntiAlias(true);
      this.paint.setStyle(Paint.Style.STROKE);
      // Inset by half a dp so a 1 dp stroke lies fully inside the view.
      this.bounds.set(dp(0.5f), dp(0.5f), w - dp(0.5f), h - dp(0.5f));
      if ("e3".equals(ambient)) {
        // The breathing edge cycles over 3 s between alpha 0.25 and 0.9. It is drawn under any
        // frame, and without a frame it replaces the default line.
        float glow = 0.575f - 0.325f * (float)Math.cos((now / 3000.0) * 2 * Math.PI);
        this.paint.setColor(Ui.alpha(VIOLET, glow));
        this.paint.setStrokeWidth(dp(1));
        canvas.drawRoundRect(this.bounds, radius, radius, this.paint);
      }
      // frame is never null because id returns an empty string for a missing slot, so the switch
      // always reaches a case or default.
      switch (frame) {
        case "f1":
          this.paint.setColor(Ui.alpha(GOLD, 0.55f));
          this.paint.setStrokeWidth(dp(1));
          canvas.drawRoundRect(this.bounds, radius, radius, this.paint);
          break;
        case "f2":
          this.paint.setColor(Ui.PURPLE);
          this.paint.setStrokeWidth(dp(2));
          // The 2 dp stroke is inset by a full dp so it is not cut off at the view edge.
          float inset = dp(1);
          this.bounds.set(inset, inset, w - inset, h - inset);
          canvas.drawRoundRect(this.bounds, radius, radius, this.paint);
          break;
        case "f3":
          // Only the top edge is dashed, clipped to the card shape. The phase goes back dp(18),
          // one dash plus one gap, every 0.8 s, so the dashes march without a jump.
          canvas.save();
          canvas.clipPath(this.clip);
          this.paint.setColor(Ui.PURPLE);
          this.paint.setStrokeWidth(dp(2));
          this.paint.setPathEffect(new DashPathEffect(new float[] { dp(9), dp(9) }, -((now % 800) / 800f) * dp(18)));
          canvas.drawLine(0, dp(1), w, dp(1), this.paint);
          this.paint.setPathEffect(null);
          canvas.restore();
          break;
        case "f4":
          this.paint.setColor(Ui.alpha(Ui.GREEN, 0.45f));
          this.paint.setStrokeWidth(dp(1.5f));
          // Strokes the same cut-corner path used as the clip, so the outline follows the trimmed
          // corners.
          canvas.drawPath(this.clip, this.paint);
          break;
        case "f5":
          this.paint.setColor(0x14FFFFFF);
          this.paint.setStrokeWidth(dp(1));
          canvas.drawRoundRect(this.bounds, radius, radius, this.paint);
          // The accent rail is a dp(3) fill down the left side, clipped to the card shape so it
          // follows the rounded corners.
          canvas.save();
          canvas.clipPath(this.clip);
          this.paint.setStyle(Paint.Style.FILL);
          this.paint.setColor(Ui.PURPLE);
          canvas.drawRect(0, 0, dp(3), h, this.paint);
          canvas.restore();
          break;
        default:
          // Without a frame, some surfaces bring their own edge.
          if ("s4".equals(surface)) {
            this.paint.setColor(Ui.alpha(GOLD, 0.34f));
            this.paint.setStrokeWidth(dp(1));
            canvas.drawRoundRect(this.bounds, radius, radius, this.paint);
          }
          else if ("s5".equals(surface)) {
            this.paint.setColor(Ui.alpha(Ui.GREEN, 0.3f));
            this.paint.setStrokeWidth(dp(1));
            canvas.drawRoundRect(this.bounds, radius, radius, this.paint);
          }
          else if (!"e3".equals(ambient)) {
            this.paint.setColor(Ui.LINE);
            this.paint.setStrokeWidth(dp(1));
            canvas.drawRoundRect(this.bounds, radius, radius, this.paint);
          }
          break;
      }
      // Keep animating only while attached.
      if (this.moving && isAttachedToWindow()) postInvalidateOnAnimation();
    }

    // Rings are drawn around the avatar circle of radius r.
    private void drawRing(Canvas canvas, String ring, float cx, float cy, float r, long now) {
      // Each ring resets the shared paint first, and the method leaves it in FILL style on exit.
      // An empty or unknown ring id matches no case and draws nothing.
      this.paint.reset();
      this.paint.setAntiAlias(true);
      this.paint.setStyle(Paint.Style.STROKE);
      switch (ring) {
        case "r1":
        case "r4":
          int colour = "r1".equals(ring) ? Ui.PURPLE : GOLD;
          // Four translucent strokes, from dp(12) down to dp(4.5) wide, stack into a soft glow. A
          // solid dp(2) line is then drawn on top at r + dp(1).
          for (int i = 4; i >= 1; i--) {
            this.paint.setColor(Ui.alpha(colour, 0.12f));
            this.paint.setStrokeWidth(dp(2f + i * 2.5f));
            canvas.drawCircle(cx, cy, r + dp(1), this.paint);
          }
          this.paint.setColor(colour);
          this.paint.setStrokeWidth(dp(2));
          canvas.drawCircle(cx, cy, r + dp(1), this.paint);
          break;
        case "r2":
          // Two 90-degree arcs, purple then green, sit side by side dp(4) outside the avatar and
          // turn together once every 2.4 s.
          float angle = (now % 2400) / 2400f * 360f;
          float pad = dp(4);
          RectF arc = new RectF(cx - r - pad, cy - r - pad, cx + r + pad, cy + r + pad);
          this.paint.setStrokeWidth(dp(2));
          this.paint.setColor(Ui.PURPLE);
          canvas.drawArc(arc, angle - 135, 90, false, this.paint);
          this.paint.setColor(Ui.GREEN);
          canvas.drawArc(arc, angle - 45, 90, false, this.paint);
          break;
        case "r3":
          canvas.save();
          // The multicolour sweep turns once every 3.5 s. The gradient ends on its start colour,
          // so the seam does not show.
          canvas.rotate(((now % 3500) / 3500f) * 360f, cx, cy);
          this.paint.setShader(new SweepGradient(cx, cy, new int[] { Ui.PURPLE, Ui.GREEN, GOLD, Ui.PURPLE }, null));
          this.paint.setStrokeWidth(dp(3.5f));
          canvas.drawCircle(cx, cy, r + dp(2), this.paint);
          this.paint.setShader(null);
          canvas.restore();
          break;
        case "r5":
          canvas.save();
          // Dashes of dp(4) with dp(3) gaps turn once every 8 s at r + dp(5).
          canvas.rotate(((now % 8000) / 8000f) * 360f, cx, cy);
          this.paint.setColor(Ui.alpha(VIOLET, 0.75f));
          this.paint.setStrokeWidth(dp(1.5f));
          this.paint.setPathEffect(new DashPathEffect(new float[] { dp(4), dp(3) }, 0));
          canvas.drawCircle(cx, cy, r + dp(5), this.paint);
          this.paint.setPathEffect(null);
          canvas.restore();
          break;
        case "r6":
          this.paint.setStrokeWidth(dp(1.5f));
          for (int i = 0; i < 2; i++) {
            // Two rings half a cycle apart each grow from 0.9 to 1.25 times r + dp(3) over 2 s
            // while alpha falls from 0.9 to 0. At p = 0.5 the factor is 1.075 and alpha is 0.45.
            float p = ((now + i * 1000) % 2000) / 2000f;
            this.paint.setColor(Ui.alpha(Ui.GREEN, (1 - p) * 0.9f));
            canvas.drawCircle(cx, cy, (r + dp(3)) * (0.9f + 0.35f * p), this.paint);
          }
          break;
      }
      this.paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the flair chip starting at x, with its text just above the name's baseline. Any id
     * other than c1, c2 or c3 is shown as the pulsing LIVE tag.
     */
    private void drawTag(Canvas canvas, String flair, float x, float cy, long now) {
      String word = "c1".equals(flair) ? "WHALE" : "c2".equals(flair) ? "VERIFIED" : "c3".equals(flair) ? "CHAMPION" : "LIVE";
      this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
      this.textPaint.setTextSize(dp(10));
      this.textPaint.setLetterSpacing(0.1f);
      float width = this.textPaint.measureText(word);
      // The chip runs from dp(14) above to dp(4) below the baseline and is the text width plus
      // dp(14), leaving dp(7) of padding on each side.
      RectF chip = new RectF(x, cy - dp(14), width + x + dp(14), cy + dp(4));
      // A tag that would run off the edge is omitted instead of clipped.
      if (chip.right > getWidth() - dp(6)) { this.textPaint.setLetterSpacing(0); return; }
      this.paint.reset();
      this.paint.setAntiAlias(true);
      // Only c4 pulses, over 2.4 s between 0.25 and 1.0; every other tag uses 1.
      float pulse = "c4".equals(flair) ? 0.625f + 0.375f * (float)Math.cos((now / 2400.0) * 2 * Math.PI) : 1f;
      int ink;
      // Each case fills the chip and sets the outline colour and text ink; the shared round-rect
      // call below then draws the outline.
      switch (flair) {
        case "c1":
          this.paint.setColor(Ui.alpha(GOLD, 0.16f));
          canvas.drawRoundRect(chip, dp(6), dp(6), this.paint);
          this.paint.setStyle(Paint.Style.STROKE);
          this.paint.setColor(Ui.alpha(GOLD, 0.45f));
          ink = GOLD;
          break;
        case "c2":
          this.paint.setColor(Ui.alpha(Ui.GREEN, 0.14f));
          canvas.drawRoundRect(chip, dp(6), dp(6), this.paint);
          ink = Ui.GREEN;
          this.paint.setStyle(Paint.Style.STROKE);
          this.paint.setColor(Ui.alpha(Ui.GREEN, 0.4f));
          break;
        case "c3":
          // The gradient tag is a single filled chip.
          this.paint.setShader(new LinearGradient(chip.left, 0, chip.right, 0, Ui.PURPLE, Ui.GREEN, Shader.TileMode.CLAMP));
          // Black ink sits on the gradient. The paint stays in FILL style, so the shared
          // round-rect call below fills the chip with the gradient rather than outlining it.
          ink = 0xFF000000;
          break;
        default:
          // The pulse scales the fill, outline and text alpha together, so the whole tag fades as
          // one.
          this.paint.setColor(Ui.alpha(Ui.PURPLE, 0.18f * pulse));
          canvas.drawRoundRect(chip, dp(6), dp(6), this.paint);
          ink = Ui.alpha(0xFFB8B8B8, pulse);
          this.paint.setStyle(Paint.Style.STROKE);
          this.paint.setColor(Ui.alpha(Ui.PURPLE, pulse * 0.5f));
          break;
      }
      this.paint.setStrokeWidth(dp(1));
      // Outlines the chip for c1, c2 and the pulsing tag, and fills it for c3.
      canvas.drawRoundRect(chip, dp(6), dp(6), this.paint);
      this.paint.setShader(null);
      this.paint.setStyle(Paint.Style.FILL);
      this.textPaint.setColor(ink);
      // Text starts dp(7) inside the chip and sits dp(1) above the name baseline.
      canvas.drawText(word, chip.left + dp(7), cy - dp(1), this.textPaint);
      // Spacing is reset because the subtitle is drawn with the same textPaint after this returns.
      this.textPaint.setLetterSpacing(0);
    }
  }

  /**
   * Builds a card for the current player. The handle is the name, falling back to "you", and the
   * picture comes from activity.mine when that exists. The look object is stored as given, not
   * copied.
   */
  public static Plate myPlate(MainActivity activity, JSONObject look, boolean moving) {
    Plate plate = new Plate(activity);
    plate.look = look;
    plate.moving = moving;
    plate.name = activity.myHandle().isEmpty() ? "you" : activity.myHandle();
    plate.face = (activity.mine != null) ? activity.mine.face : null;
    return plate;
  }

  /** Removes the store's plate from the account page, if one is there. */
  public static void onAccount(MainActivity activity, LinearLayout content, int index) {
    // Finds the plate by its tag, so calling this when no plate was added does nothing.
    View old = content.findViewWithTag("cosPlate");
    if (old != null) content.removeView(old);
  }

  /**
   * Pushes a new page whose scroller takes all the remaining height (height 0, weight 1), then
   * fills the body.
   */
  public static void open(final MainActivity activity) {
    LinearLayout content = activity.page("Store");
    final LinearLayout body = activity.column();
    body.setPadding(activity.dp(14), 0, activity.dp(14), activity.dp(28));
    content.addView(activity.scroller(body), new LinearLayout.LayoutParams(-1, 0, 1));
    activity.push(content);
    paint(activity, body);
  }

  /**
   * Rebuilds everything from scratch on each call, and every change goes through here.
   * wearAndRepaint and takeOffAll call it with the same body.
   */
  private static void paint(final MainActivity activity, final LinearLayout body) {
    body.removeAllViews();
    JSONObject worn = worn(activity);
    // The card as it looks now, animated.
    Plate card = myPlate(activity, worn, true);
    // The subtitle is the handle with an @, or empty when there is no handle, which moves the name
    // down.
    card.sub = activity.myHandle().isEmpty() ? "" : "@" + activity.myHandle();
    body.addView(card, new LinearLayout.LayoutParams(-1, activity.dp(96)));
    LinearLayout freeRow = new LinearLayout(activity);
    // 16 is Gravity.CENTER_VERTICAL.
    freeRow.setGravity(16);
    freeRow.setPadding(0, activity.dp(12), 0, activity.dp(4));
    TextView freeNote = Ui.text(activity, "Free to wear. Nothing here is charged and no card is stored.", 13, Ui.TEXT, false);
    freeNote.setSingleLine(false);
    freeRow.addView(freeNote, new LinearLayout.LayoutParams(0, -2, 1));
    body.addView(freeRow);
    LinearLayout tally = new LinearLayout(activity);
    tally.setGravity(16);
    tally.setPadding(0, activity.dp(4), 0, activity.dp(6));
    // worn.length() counts known items only, so it never exceeds the six slots.
    tally.addView(Ui.text(activity, "Wearing " + worn.length() + " of 6 slots \u00b7 32 looks", 13, Ui.DIM, false), new LinearLayout.LayoutParams(0, -2, 1));
    // The take-off control appears only while something is worn, and it acts at once without the
    // confirm prompt.
    if (worn.length() > 0) {
      TextView takeOff = Ui.medium(activity, "Take it all off", 14, Ui.TEXT);
      takeOff.setPadding(activity.dp(10), activity.dp(8), 0, activity.dp(8));
      takeOff.setOnClickListener(new LayoutClick(activity, body, 5));
      tally.addView(takeOff);
    }
    body.addView(tally);
    for (String[] slot : SLOTS) {
      int count = 0;
      // Counts this slot's items for the heading, for example 5 for ambient effects.
      for (String[] item : ITEMS) if (item[0].equals(slot[0])) count++;
      LinearLayout heading = new LinearLayout(activity);
      // 80 is Gravity.BOTTOM, so the heading and its count line up along their lower edge.
      heading.setGravity(80);
      heading.setPadding(activity.dp(2), activity.dp(18), 0, activity.dp(2));
      heading.addView(Ui.text(activity, slot[1], 16, 0xFFB8B8B8, true));
      heading.addView(Ui.text(activity, "   " + count + " \u00b7 one at a time", 12, Ui.DIM, false));
      body.addView(heading);
      TextView hint = Ui.text(activity, slot[2], 12.5f, Ui.DIM, false);
      hint.setSingleLine(false);
      hint.setPadding(activity.dp(2), activity.dp(3), 0, activity.dp(8));
      body.addView(hint);
      LinearLayout row = null;
      int cellsInRow = 0;
      for (final String[] item : ITEMS) {
        if (!item[0].equals(slot[0])) continue;
        // Cells go two to a row; a new row starts at every even cell index.
        if (cellsInRow % 2 == 0) {
          row = new LinearLayout(activity);
          body.addView(row);
        }
        // An item is worn when its id is the one stored for its slot. optString gives an empty
        // string for a missing slot, which matches no id.
        final boolean wearing = item[1].equals(worn.optString(item[0]));
        LinearLayout cell = activity.column();
        cell.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(8));
        cell.setBackground(Ui.box(activity, 0xFF0C0C0C, wearing ? Ui.alpha(Ui.PURPLE, 0.8f) : Ui.LINE, 12));
        // Each preview gets a look holding only this one item, so it shows that item alone on a
        // plain card.
        JSONObject one = new JSONObject();
        try { one.put(item[0], item[1]); } catch (Exception ignore) {}
        // Previews are still and drawn at scale 0.78 to fit the 62 dp cell.
        Plate preview = myPlate(activity, one, false);
        preview.scale = 0.78f;
        cell.addView(preview, new LinearLayout.LayoutParams(-1, activity.dp(62)));
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(16);
        line.setPadding(activity.dp(4), activity.dp(8), activity.dp(2), 0);
        line.addView(Ui.medium(activity, item[2], 13, wearing ? 0xFFB8B8B8 : Ui.TEXT), new LinearLayout.LayoutParams(0, -2, 1));
        if (wearing) {
          TextView badge = Ui.medium(activity, "WORN", 10, 0xFFB8B8B8);
          badge.setPadding(activity.dp(6), activity.dp(2), activity.dp(6), activity.dp(2));
          badge.setBackground(Ui.box(activity, 0xFF140D1E, Ui.alpha(Ui.PURPLE, 0.6f), 5));
          LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(-2, -2);
          margin.rightMargin = activity.dp(6);
          line.addView(badge, margin);
        }
        // Only a fourth field of "0" reads Earned; every other item says Free.
        line.addView(Ui.medium(activity, "0".equals(item[3]) ? "Earned" : "Free", 12, Ui.GREEN));
        cell.addView(line);
        // wearing is captured when the page is built. Each tap repaints the page, so the next
        // listener sees the new state.
        cell.setOnClickListener(view -> wearAndRepaint(activity, item, wearing, body, view));
        LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(0, -2, 1);
        place.bottomMargin = activity.dp(8);
        // Only the second cell of a row gets a left margin, giving an 8 dp gap between the pair.
        if (cellsInRow % 2 == 1) place.leftMargin = activity.dp(8);
        row.addView(cell, place);
        cellsInRow++;
      }
      // An odd last cell gets an empty weighted spacer so it keeps half the row width. Ambient
      // effects and frames, with five items each, end this way.
      if (cellsInRow % 2 == 1 && row != null) {
        row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
      }
    }
    TextView note = Ui.text(activity, "One per slot, and every slot can be empty: two ambient effects at once reads as broken rather than as expensive. What you wear shows on your card at the top of Account.", 12.5f, Ui.DIM, false);
    note.setSingleLine(false);
    note.setPadding(activity.dp(2), activity.dp(12), 0, 0);
    body.addView(note);
  }

  // --- Persistence: a slot → item map kept in preferences ---

  public static void wear(Context context, String axis, String item) {
    // Reads the stored map, removes the slot when item is null or empty and sets it otherwise,
    // then writes it back with apply. A parse or write failure is swallowed, and the stored value
    // stays as it was.
    try {
      JSONObject worn = new JSONObject(context.getSharedPreferences("app", Context.MODE_PRIVATE).getString("cos", "{}"));
      if (item == null || item.isEmpty()) worn.remove(axis); else worn.put(axis, item);
      context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("cos", worn.toString()).apply();
    } catch (Exception ignore) {}
  }

  /**
   * Returns a fresh object holding only pairs listed in ITEMS. Unreadable data gives an empty
   * object.
   */
  public static JSONObject worn(Context context) {
    try {
      JSONObject out = new JSONObject(context.getSharedPreferences("app", Context.MODE_PRIVATE).getString("cos", "{}"));
      // Only known items survive.
      JSONObject cleaned = new JSONObject();
      // Example: a stored {"ring":"r9","name":"n2"} yields {"name":"n2"}, since r9 is not an id in
      // ITEMS.
      for (String[] item : ITEMS) if (item[1].equals(out.optString(item[0]))) cleaned.put(item[0], item[1]);
      return cleaned;
    } catch (Exception ignore) { return new JSONObject(); }
  }

}
