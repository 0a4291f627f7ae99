/*
 * Provides the app's small motion and feedback effects: panel and row entrances, a "Sent" button
 * swap with a rocket, touch ripples, an offline banner, a scan veil, bar hiding on scroll, and
 * in-app notes that stack above the bottom of an activity. Most effects first check on(), and
 * without motion they skip their animation or do nothing. Notes go from Note.show, which moves to
 * the main looper when needed, into note(). That method either counts a repeat on the top bubble,
 * falls back to a Toast, or builds a new bubble and pushes older ones up. The weak maps said and
 * live hold per-bubble and per-root state between calls, and resting plus cancelled let restingNow
 * tell a fill from a user cancel.
 */
package app.raldaria.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class Picks {
 // -- feedback notes + small helpers ---------------------------------------------------------------------------------------------

 public static void searchOpen(View panel, ViewGroup rows) {
  // Without motion the panel and rows are left in whatever state they already have.
  if (!on() || panel == null) return;
  // Pivot on the top edge so the panel unfolds downward instead of growing from its middle.
  panel.setPivotY(0);
  panel.setScaleY(0.12f);
  panel.setAlpha(0.5f);
  panel.animate().scaleY(1f).alpha(1).setDuration(380).setInterpolator(Motion.EASE)
    .withEndAction(new PickRunner(panel, 26)).start();
  // Only the first eight rows are staggered. Row 0 starts after 180 ms, row 3 after 180 + 3*45 =
  // 315 ms, and row 7 after 495 ms.
  if (rows != null)
   for (int i = 0, k = Math.min(rows.getChildCount(), 8); i < k; i++) {
    View v = rows.getChildAt(i);
    v.setAlpha(0); v.setTranslationY(-dp(v.getContext(), 8));
    v.animate().alpha(1).translationY(0).setStartDelay(180 + i * 45L).setDuration(300)
      .setInterpolator(Motion.EASE).withEndAction(new PickRunner(v, 28)).start();
   }
 }

 // an order that was resting and is gone now (and wasn't pulled by the user) was filled -> tell the user
 public static void restingNow(Activity a, String mint, String symbol, Set<String> orderIds) {
  // put returns the previous baseline and stores the caller's set object as the new one, so each
  // call diffs against the one before.
  Set<String> prev = resting.put(mint, orderIds);
  if (prev == null) return;                      // first sight; no baseline to diff against
  // At most one toast per call, even when several ids vanished. Example: the baseline is {A,B} and
  // now it is {B}; A triggers the toast unless A is in cancelled, in which case nothing is said.
  for (String id : prev)
   if (!orderIds.contains(id) && !cancelled.contains(id)) {
    Note.make(a, "Order filled \u00b7 " + symbol + " sold at your target", Toast.LENGTH_LONG).show();
    return;
   }
 }

 // "Sent": the button shows the word for a moment, then a rocket lifts off from it
 public static void sent(TextView button) {
  if (button == null) return;
  CharSequence was = button.getText(); int wasColour = button.getCurrentTextColor();
  // The label swap happens even without motion. The old text and colour are captured first and
  // handed to the task posted for 1.2 s later.
  button.setText("Sent"); button.setTextColor(Ui.GREEN);
  button.postDelayed(new DeferredRunner(button, was, wasColour), 1200);
  if (!on()) return;
  // The rocket goes into the root view's overlay, so it can fly past the button and its parents
  // without being clipped.
  View root = button.getRootView();
  if (!(root instanceof ViewGroup)) return;
  ViewGroup group = (ViewGroup) root;
  View rocket = new Views.Icon(button.getContext(), "rocket", Ui.GREEN);
  int size = dp(button.getContext(), 20);
  int[] at = new int[2]; button.getLocationInWindow(at);
  group.getOverlay().add(rocket);
  // Centres a size-square box on the button in window coordinates. Example: a button at (100,400),
  // 200x48 px, with size 60 px gives left 170 and top 394.
  rocket.layout(at[0] + button.getWidth() / 2 - size / 2, at[1] + button.getHeight() / 2 - size / 2,
    at[0] + button.getWidth() / 2 + size / 2, at[1] + button.getHeight() / 2 + size / 2);
  // Tilted 45 degrees to match the up-right path of 70dp across and 120dp up.
  rocket.setRotation(45);
  rocket.animate().translationX(dp(button.getContext(), 70)).translationY(-dp(button.getContext(), 120))
    .alpha(0).scaleX(0.6f).scaleY(0.6f).setDuration(700).setInterpolator(new AccelerateInterpolator(1.6f))
    .withEndAction(new ActionRunner2(group, 26, rocket)).start();
 }

 // ring that spreads from a fixed centre and fades
 public static final class RippleDrawable extends Drawable {
  /**
   * alpha and r are plain fields that the animating listener writes; draw reads them on every
   * frame.
   */
  int alpha; float r; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
  final float cx, cy;
  public RippleDrawable(int color, float cx, float cy) { p.setColor(color); this.cx = cx; this.cy = cy; }
  /**
   * Clipping to the bounds keeps the ring inside the view even after r grows past its edges.
   */
  @Override public void draw(Canvas c) { c.save(); c.clipRect(getBounds()); p.setAlpha(alpha); c.drawCircle(cx, cy, r, p); c.restore(); }
  /**
   * Fading goes through the alpha field, not through setAlpha.
   */
  @Override public void setAlpha(int a) {} @Override public void setColorFilter(ColorFilter f) {} @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
 }

 // a ring in the view's own colour grows from the touch point over the view and is then removed
 public static void ripple(View v, float x, float y) {
  // Views narrower than 18dp get no ripple.
  if (v == null || !on() || v.getWidth() < dp(v.getContext(), 18)) return;
  int[] at = new int[2]; v.getLocationOnScreen(at);
  // x and y must be screen coordinates; subtracting the view's on-screen origin makes them
  // view-local.
  float cx = x - at[0], cy = y - at[1];
  int color = isRed(v) ? Ui.RED : Ui.GREEN;
  // far enough to reach the furthest corner
  float reach = (float) Math.hypot(Math.max(cx, v.getWidth() - cx), Math.max(cy, v.getHeight() - cy));
  RippleDrawable d = new RippleDrawable(color, cx, cy);
  d.setBounds(0, 0, v.getWidth(), v.getHeight());
  v.getOverlay().add(d);
  ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
  a.setDuration(650); a.setInterpolator(Motion.OUT);
  a.addUpdateListener(new RippleGrow(d, reach, 0));
  a.addListener(new AnimatorListenerAdapter() {
   // Removes the ring from the overlay once the animation ends, so no drawable is left behind.
   @Override public void onAnimationEnd(Animator anim) { v.getOverlay().remove(d); }
  });
  a.start();
 }

 // Weak maps: entries vanish when the view (and its activity) is collected,
 // so note bookkeeping never outlives or leaks the UI it points at.
 // for each shown note: its text, the repeat counter, the task that dismisses it, and how often it was said
 private static final Map<View, Object[]> said = new WeakHashMap<>();
 // the notes currently stacked in each root (newest first)
 private static final Map<View, List<View>> live = new WeakHashMap<>();

 // A note about to be shown: the text, how long it lingers, and - for a
 // trade - which coin it lands on and by how much (one right-hand readout).
 public static final class Note {
  /**
   * pnl stays NaN when no result is attached, and note() then shows no P&L readout.
   */
  final Context ctx; final CharSequence text; final int len; Coin coin; double pnl = Double.NaN;
  private Note(Context ctx, CharSequence text, int len) { this.ctx = ctx; this.text = text == null ? "" : text; this.len = len; }
  public static Note make(Context ctx, CharSequence text, int len) { return new Note(ctx, text, len); }
  // Toast-style (Context, @StringRes, Toast duration)
  public static Note make(Context ctx, int resId, int len) { return new Note(ctx, ctx.getString(resId), len); }
  public static void showNow(Note nt) { nt.runShow(); }
  private void runShow() { Picks.note(this); }
  public Note coin(Coin onCoin, double pnl) { this.coin = onCoin; this.pnl = pnl; return this; }
  /**
   * note() builds and attaches views, so off the main thread it is posted through Net.MAIN instead
   * of being run directly.
   */
  public void show() { if (Looper.myLooper() == Looper.getMainLooper()) note(this); else Net.MAIN.post(new RunDispatcher(9, this)); }
 }

 public static void note(Note nt) {
  Context c = nt.ctx;
  // Any context that is not an Activity leaves root null and ends in the plain Toast.
  Activity a = c instanceof Activity ? (Activity) c : null;
  // The note goes into the activity's own view: MainActivity's root, elsewhere the
  // content view. No attachable host -> a plain Toast.
  ViewGroup root = null;
  if (a != null && !a.isFinishing() && !a.isDestroyed()) {
   if (a instanceof MainActivity && ((MainActivity) a).root != null) root = ((MainActivity) a).root;
   else if (a.findViewById(android.R.id.content) instanceof FrameLayout)
    root = (FrameLayout) a.findViewById(android.R.id.content);
  }
  String text = nt.text.toString();
  // LENGTH_LONG holds for 8.4 s and anything else for 5.2 s. The dismiss timers below add another
  // 200 ms.
  long hold = nt.len == Toast.LENGTH_LONG ? 8_400 : 5_200;
  // repeat a line the top note already carries? count it instead of stacking duplicates
  if (root != null) {
   List<View> stack = live.get(root);
   View first = stack == null || stack.isEmpty() ? null : stack.get(0);
   Object[] dup = first == null ? null : said.get(first);
   // A line is only counted against the newest bubble, and only if that bubble is still attached,
   // untagged (not fading out) and has exactly the same text.
   if (dup != null && first.getParent() != null && first.getTag() == null && text.equals(dup[0])) {
    // Example: the same line a second time turns count 1 into 2 and shows "x2"; a third time shows
    // "x3".
    int times = (Integer) dup[3] + 1; dup[3] = times;
    TextView count = (TextView) dup[1];
    count.setText("x" + times); count.setVisibility(View.VISIBLE);
    if (on()) { count.setScaleX(1.35f); count.setScaleY(1.35f); count.animate().scaleX(1).scaleY(1).setDuration(260).start(); }
    // The old dismiss task is swapped for a new one, so the bubble lingers a full hold after the
    // latest repeat.
    first.removeCallbacks((Runnable) dup[2]);
    Runnable again = new PickRunner(first, 17); dup[2] = again;
    first.postDelayed(again, hold + 200);
    return;
   }
  }
  // The Toast gets the application context instead of the activity.
  if (root == null) { Toast.makeText(nt.ctx.getApplicationContext(), nt.text, nt.len).show(); return; }
  // a short "copied" line gets the dedicated copied feedback instead
  if (text.toLowerCase(Locale.US).contains("copied") && text.length() < 60) {
   copied(a); return;
  }
  Context ctx = root.getContext();
  // Prefix checks are case-sensitive, so "bought ..." is not treated as a trade.
  boolean trade = text.startsWith("Bought") || text.startsWith("Sold");
  if (trade) AppFeel.trade(root); // a fill gets its own feel
  boolean signin = text.startsWith("Wallet connected") || text.startsWith("Signed in.");
  String low = text.toLowerCase(Locale.US);
  // A trade line is never marked bad, even if its text contains a word such as "failed".
  boolean bad = !trade && (low.contains("couldn't") || low.contains("can't") || low.contains("didn't") || low.contains("failed")
    || low.contains("not enough") || low.startsWith("no ") || low.contains("error") || low.contains("revert")
    || low.contains("refused") || low.contains("rejected") || low.contains("blocked"));
  // Green is checked first, so "Saved, but upload failed" is green rather than red; any other line
  // that is not bad is purple.
  int accent = trade || signin || low.startsWith("saved") || low.startsWith("done") ? Ui.GREEN : bad ? Ui.RED : Ui.PURPLE;

  // the bubble: card body -> content; accent hairline along the bottom edge
  FrameLayout bubble = new FrameLayout(ctx);
  GradientDrawable shell = new GradientDrawable();
  shell.setColor(0xFF101010); shell.setCornerRadius(dp(ctx, 14));
  shell.setStroke(dp(ctx, 1), 0xFF2B2B2B); // flat - the accent is the hairline underneath
  bubble.setBackground(shell);
  bubble.setElevation(dp(ctx, 10));
  LinearLayout row = new LinearLayout(ctx);
  row.setGravity(Gravity.CENTER_VERTICAL);
  row.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 14), dp(ctx, 12));
  // the lead: a trade shows the coin it happened to (logo, else its monogram);
  // a sign-in shows the wallet art; the rest keep the accent dot
  if (trade) {
   FrameLayout av = new FrameLayout(ctx);
   GradientDrawable circle = new GradientDrawable();
   circle.setShape(GradientDrawable.OVAL); circle.setColor(0xFF171717);
   circle.setStroke(dp(ctx, 1.5f), Ui.alpha(Ui.GREEN, 0.6f));
   av.setBackground(circle);
   // The monogram is the first two characters of the symbol ("SOL" gives "SO"), and empty with no
   // coin or symbol.
   String sym = nt.coin == null || nt.coin.symbol == null ? "" : nt.coin.symbol;
   TextView mono = Ui.medium(ctx, sym.length() > 2 ? sym.substring(0, 2) : sym, 10.5f, Ui.MUTED);
   mono.setGravity(Gravity.CENTER);
   av.addView(mono, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
   // The image is stacked over the monogram, so the monogram still shows when no image is set or
   // the load throws.
   if (nt.coin != null && nt.coin.image != null && !nt.coin.image.isEmpty()) {
    ImageView art = Views.circle(ctx);
    av.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    try { Img.into(art, nt.coin.image, dp(ctx, 28), nt.coin.mint, nt.coin.symbol); } catch (Exception ignored) {}
   }
   LinearLayout.LayoutParams avp = new LinearLayout.LayoutParams(dp(ctx, 28), dp(ctx, 28));
   avp.rightMargin = dp(ctx, 10); row.addView(av, avp);
  } else if (signin) {
   View swag = walletArt(ctx);
   LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   sp.rightMargin = dp(ctx, 10); row.addView(swag, sp);
  } else {
   View dot = new View(ctx);
   GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(accent);
   dot.setBackground(d);
   dot.setElevation(dp(ctx, 2)); dot.setOutlineSpotShadowColor(accent); // a soft bloom reads the lit accent as light
   // This local named dp does not hide the dp() method, because Java keeps method and variable
   // names apart.
   LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(dp(ctx, 7), dp(ctx, 7));
   dp.rightMargin = dp(ctx, 10); row.addView(dot, dp);
  }
  TextView body = Ui.medium(ctx, text, 13.5f, 0xFFB8B8B8);
  body.setSingleLine(false); body.setMaxLines(4); Layouts.ColoredText.addWeighted(1, -2, -2, row, body);
  // A fill carries its result: a tick that draws itself and, when there is one,
  // the P&L counting up from zero
  if (trade) {
   ImageView covered = new ImageView(ctx);
   Tick glyph = new Tick(ctx); covered.setImageDrawable(glyph);
   LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(ctx, 17), dp(ctx, 17));
   cp.leftMargin = dp(ctx, 8); row.addView(covered, cp);
   glyph.play(150);
   // a dust-size result stays quiet
   if (!Double.isNaN(nt.pnl) && Math.abs(nt.pnl) >= 0.005) {
    TextView gain = Ui.text(ctx, Ui.signedMoney(0), 13.5f, nt.pnl >= 0 ? Ui.GREEN : Ui.RED, true);
    LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    gp.leftMargin = dp(ctx, 10); row.addView(gain, gp);
    // Starts at zero and counts to pnl over 900 ms.
    countMoney(gain, 0, nt.pnl, 900, true);
   }
  }
  // the repeat counter ("x2"), hidden until the same line comes again
  View hide = Ui.medium(ctx, "", 13, accent == Ui.PURPLE ? Ui.MUTED : accent);
  hide.setVisibility(View.GONE);
  LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  hp.leftMargin = dp(ctx, 10); row.addView(hide, hp);
  bubble.addView(row, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
  // bottom accent line, a flat 2dp bar
  View line = new View(ctx);
  line.setBackgroundColor(Ui.alpha(accent, 0.75f));
  FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, dp(ctx, 2), Gravity.BOTTOM);
  lp.leftMargin = lp.rightMargin = dp(ctx, 12);
  bubble.addView(line, lp);

  // Screen width less 16dp on each side. Example: 1080 px at 3x density gives 1080 - 96 = 984 px.
  int avail = ctx.getResources().getDisplayMetrics().widthPixels - dp(ctx, 32);
  FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
  // 96dp in MainActivity and 48dp everywhere else.
  p.bottomMargin = dp(ctx, a instanceof MainActivity ? 96 : 48); // clear the bottom tab bar where it's shown
  bubble.setLayoutParams(p);
  // cap the width so a long line wraps instead of running off-screen
  bubble.measure(View.MeasureSpec.makeMeasureSpec(avail, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
  // If the content wants the whole allowed width, the width is pinned to avail so the text wraps
  // inside it. Narrower notes keep WRAP_CONTENT.
  if (bubble.getMeasuredWidth() >= avail) p.width = avail;
  root.addView(bubble);

  // keep the newest in front: drop any that were fading out, lift the rest up,
  // and take away the oldest once more than three are stacked
  List<View> stack = live.get(root);
  if (stack == null) { stack = new ArrayList<>(); live.put(root, stack); }
  // Bubbles tagged as leaving are dropped before restacking, so they are neither lifted nor
  // counted toward the limit.
  stack.removeIf(v -> v.getTag() != null);
  stack.add(0, bubble);
  // Older bubbles move up by multiples of the new bubble's height plus 8dp. Their alpha falls to
  // 0.82, 0.64 and 0.46 for positions 1 to 3.
  float lift = bubble.getMeasuredHeight() + dp(ctx, 8);
  for (int i = 1; i < stack.size(); i++) {
   View old = stack.get(i);
   // Only the new bubble and three older ones stay; position 4 and later are handed to gone().
   if (i > 3) { // crowded - take it away
    gone(old);
   } else old.animate().translationY(-lift * i).alpha(1f - 0.18f * i).setDuration(380)
     .setInterpolator(new OvershootInterpolator(1.1f)).start();
  }

  // Without motion the bubble appears in its final state and the accent line stays full-width.
  if (on()) {
   bubble.setAlpha(0f); bubble.setTranslationY(dp(ctx, 70)); bubble.setScaleX(0.94f); bubble.setScaleY(0.94f);
   bubble.animate().alpha(1f).translationY(0).scaleX(1).scaleY(1).setDuration(420)
     .setInterpolator(new OvershootInterpolator(1.2f)).withEndAction(new FrameTask(bubble, 3)).start();
   // the accent line shrinks away over the note's lifetime
   line.setPivotX(0); line.animate().scaleX(0f).setStartDelay(180).setDuration(hold)
     .setInterpolator(new LinearInterpolator()).start();
  }
  Runnable dismiss = new FrameTask(bubble, 4);
  // The array order must match the dup reads above, and the count starts at 1.
  said.put(bubble, new Object[] { text, hide, dismiss, 1 });
  bubble.postDelayed(dismiss, hold + 200);
 }

 // entry points for the deferred tasks; the work itself lives in the run* methods
 public static void topLineNow() {
  runTopLine();
 }

 // whether scrolling has hidden the bar
 static boolean barHidden;
 // while pinned, scrolling never hides the bar
 static boolean barPinned;
 /**
  * paintBanner reads all four slots, so they must be filled before it runs.
  */
 private static final View[] bars = new View[4];
 public static void offline(MainActivity a) {
  if (a.root == null) return;
  // ensureBanner must run first, because banner, bannerText and bannerDot are used straight after
  // it.
  ensureBanner(a);
  banner.bringToFront();
  // An arrow count of 0 leaves all four bars grey and unanimated.
  paintBanner(a, 0xFFF2554A, "You're offline. Prices catch up when it's back.", 0);
  blink(bannerDot, true);
  // Slides to translationY 0, its resting on-screen position.
  banner.animate().translationY(0).setDuration(450)
   .setInterpolator(new OvershootInterpolator(1.2f)).start();
 }
 private static LinearLayout banner; private static TextView bannerText; private static View bannerDot;
 // resting order ids per coin, as last seen
 static final Map<String, Set<String>> resting = new HashMap<>();
 // orders this user ended by pulling (not filled): a vanished id is then not a fill
 static final Set<String> cancelled = new HashSet<>();


 public static boolean on() {
  // Motion needs both the system animator setting on and Ui.MOTION equal to 0.
  return ValueAnimator.areAnimatorsEnabled() && Ui.MOTION == 0;
 }

 public static void popView(View v) { runPop(v); }
 public static void pageIn(View v) {
  if (!on()) return;
  float w = v.getResources().getDisplayMetrics().widthPixels;
  // Starts one full screen width to the right, at full opacity, and slides in over 180 ms.
  v.setAlpha(1f); v.setTranslationX(w);
  v.animate().translationX(0).setDuration(180).setInterpolator(Motion.OUT).withEndAction(new PickRunner(v, 16)).start();
 }

 private static void paintBanner(MainActivity a, int accent, String label, int arrow) {
  banner.setBackground(Ui.box(a, 0xFF0C0C0C, Ui.alpha(accent, 0.6f), 12));
  bannerText.setTextColor(accent); bannerText.setText(label);
  GradientDrawable dot = new GradientDrawable(); dot.setShape(GradientDrawable.OVAL); dot.setColor(accent);
  bannerDot.setBackground(dot);
  // the first `arrow` bars light up in the accent and grow in one after another
  for (int i = 0; i < 4; i++) {
   View b = bars[i];
   // Example: with arrow 2, bars 0 and 1 take the accent and grow at 0 and 110 ms; bars 2 and 3
   // stay grey.
   b.setBackgroundColor(i < arrow ? accent : 0x38A8A8A8);
   if (i < arrow && on()) {
    // The pivot is the bottom edge, taken from the layout params height, so the bars grow upward.
    // This needs a fixed pixel height there.
    b.setPivotY(b.getLayoutParams().height); b.setScaleY(0);
    b.animate().scaleY(1).setStartDelay(i * 110L).setDuration(260)
     .setInterpolator(new OvershootInterpolator(2f)).start();
   }
  }
 }

 public static void pop(View v, boolean up) {
  if (!on() || v == null) return;
  // With up the view pivots on its right edge and enters from 14dp to the right; otherwise it
  // pivots left and enters from the left.
  v.setPivotX(up ? v.getWidth() : 0);
  v.post(new DeferredAction(v, up, 1));
  v.setAlpha(0f);
  v.setScaleX(0.85f); v.setScaleY(0.85f);
  v.setTranslationX(dp(v.getContext(), up ? 14 : -14));
  v.animate().alpha(1f).scaleX(1).scaleY(1).translationX(0).setDuration(420)
    .setInterpolator(new OvershootInterpolator(1.8f))
    .withEndAction(new PickRunner(v, 27)).start();
 }

 public static void walletArtNow(GradientDrawable shell, Context ctx, GradientDrawable tint, TextView label,
   FrameLayout tile) {
  runWalletArt(shell, ctx, tint, label, tile);
 }

 public static void typingInNow(ScrollView scroll) {
  runTypingIn(scroll);
 }

 public static void shakeNow(View v, float by, ValueAnimator anim) {
  runShake(v, by, anim);
 }

 public static void floatUpNow(ViewGroup host, TextView label) {
  runFloatUp(host, label);
 }

 public static void noteNow(View v) {
  runNote(v);
 }

 public static void applyKey(View v, Drawable key) {
  runKey(v, key);
 }

 // A short check animation: a dim veil, a light sweeping over the shield, and a label.
 // Without motion the action just runs.
 public static void scan(ViewGroup host, Runnable then) {
  Context ctx = host.getContext();
  // Without motion no veil is added and then runs at once; with motion then is passed to the
  // ViewRunner started when the sweep ends.
  if (!on()) { then.run(); return; }
  FrameLayout veil = new FrameLayout(ctx);
  veil.setClickable(true); // nothing under the sheet should react mid-scan
  veil.setBackgroundColor(0xCC060606);
  Views.Icon glyph = new Views.Icon(ctx, "shield", Ui.MUTED);
  int gs = dp(ctx, 64);
  veil.addView(glyph, new FrameLayout.LayoutParams(gs, gs, Gravity.CENTER));
  View light = new View(ctx);
  // Transparent ends around a semi-opaque centre give the moving band soft edges.
  light.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
   new int[] { 0x007E41DD, 0xAA7E41DD, 0x007E41DD }));
  veil.addView(light, new FrameLayout.LayoutParams(dp(ctx, 90), dp(ctx, 14), Gravity.CENTER));
  TextView label = Ui.medium(ctx, "Checking the trade\u2026", 13f, Ui.MUTED);
  FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
  // Puts the label 62dp below the centre, clear of the icon's 32dp lower half.
  lp.topMargin = dp(ctx, 62);
  veil.addView(label, lp);
  host.addView(veil, new FrameLayout.LayoutParams(-1, -1));
  // The icon is 64dp tall, so ±34dp carries the band just past both of its edges.
  light.setTranslationY(-dp(ctx, 34)); // sweep from above the shield to below it
  light.animate().translationY(dp(ctx, 34)).setDuration(520).withEndAction(new ViewRunner(light, ctx, glyph, veil, label, host, then)).start();
 }

 // the bar hides while scrolling down past the top, comes back on scrolling up; a pinned bar always shows
 public static void scrolled(View view, int dy, int scrollY) {
  if (barPinned) {
   // A pinned bar is only brought back if it was hidden; scroll deltas are then ignored.
   if (barHidden && view != null) barShow(view);
  } else if (view != null && Math.abs(dy) >= Ui.dp(view.getContext(), 3f)) {
   // Example: dy 10 at scrollY 50dp shows the bar, while dy 10 at 200dp hides it. Any upward
   // scroll shows it.
   boolean hide = dy > 0 && scrollY > Ui.dp(view.getContext(), 80f);
   // bar() is only called when the state flips, not on every scroll event.
   if (hide != barHidden) {
    barHidden = hide;
    bar(view, hide);
   }
  }
 }
}
