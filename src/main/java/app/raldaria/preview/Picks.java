/*
 * Drives the app's view motion: money figures that count up, rows and cards that glide or cascade
 * in, "Copied" feedback, a bottom bar that hides and shows, background blur and a reconnecting
 * banner. Each animated path checks on() first and otherwise sets the final state straight away.
 * All state is static and shared. Maps keyed by views are weak, so entries drop out once a view is
 * collected. String-keyed maps remember earlier values (chosen tags, board lists, alarmed keys),
 * so a later call can tell what changed. Posted jobs re-enter through the run* methods.
 */
package app.raldaria.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import org.json.JSONObject;

/**
 * Animation "pick list." Motion that makes a page feel LIVE: balances that
 * count, cards that glide to their new place, rows that appear, prices that
 * sound an alarm.
 *
 * Motion is an UPGRADE: when it is off, a page is set to its final state
 * straight away.
 */
final class Picks {

  /**
   * Banner views are kept across calls and reused; back() does nothing until the banner exists.
   * Banner parts, built by ensureBanner and reused until the banner is no longer a child of the
   * activity's root.
   */
  private static LinearLayout banner;
  private static View bannerDot;
  private static TextView bannerText;
  /**
   * Any running bar animator is cancelled and cleared at the start of every bar() call.
   */
  private static ValueAnimator barAnim;
  /**
   * barShow() only moves the bar while this is true, and clears it before moving.
   */
  // whether scrolling has hidden the bar
  static boolean barHidden;
  // while pinned, scrolling never hides the bar
  static boolean barPinned;
  private static ValueAnimator blurAnim;
  /**
   * Last blur radius applied; it is only recorded on API 31 and above.
   */
  private static float blurNow;
  /**
   * The one scan overlay on screen, or null; faceDone clears it before tearing the overlay down.
   */
  private static FrameLayout faceBox;
  private static ValueAnimator faceSpin;
  /**
   * Chooses between the translation-only mode and the margin-plus-translation mode in bar().
   */
  static boolean floatBar;
  /**
   * Activity of the latest watchNetwork registration; a new call hands it to unwatchNetwork
   * before registering again, so only one registration at a time is tracked here.
   */
  private static MainActivity netFor;
  /**
   * Callback from the latest registerDefaultNetworkCallback call, kept alongside netFor.
   */
  private static ConnectivityManager.NetworkCallback netHeard;
  /**
   * Told TRUE before an animated floating hide starts, and told the final state directly when the
   * move is instant. Listener for bar movement; receives false once the bar is back down.
   */
  static Consumer<Boolean> onBarMoved;
  /** Floating pill label, faded out by {@link #hidePill()}. */
  private static TextView pill;
  private static View topLine;
  /**
   * These weak maps lose an entry once its view is collected, so detached views are not kept
   * alive.
   */
  // the notes currently stacked in each root (newest first)
  private static final Map<View, List<View>> live = new WeakHashMap<>();
  // for each shown note: its text, the repeat counter, the task that dismisses it, and how often it was said
  private static final Map<View, Object[]> said = new WeakHashMap<>();
  /**
   * Last tab key per list host; the WeakHashMap lets an entry go once its host view is no longer
   * referenced.
   */
  private static final Map<View, String> dropKey = new WeakHashMap<>();
  /**
   * Pool ids each host showed on its previous dropNew call.
   */
  private static final Map<View, Set<String>> dropSeen = new WeakHashMap<>();
  /**
   * Keyed by the tag string built in chosen(); holds the tag that was chosen last for that row.
   */
  private static final Map<String, Object> chosenWas = new HashMap<>();
  /** Rows by key, so the highlight can glide between their chosen children. */
  private static final Map<String, WeakReference<ViewGroup>> chosenRow = new HashMap<>();
  /**
   * Posted 1300 ms after each copy; it is removed and posted again on every copy, so repeated
   * copies keep the pill up longer.
   */
  private static final Runnable pillAway = new DispatchRunnable2(4);
  /**
   * Holds a view while it shows copy feedback; copyTick() ignores a view that is already here.
   */
  private static final Map<View, Boolean> ticking = new WeakHashMap<>();
  private static int newsWas = -1;
  /**
   * Keys that have already rung; alarm() only adds to it, so each key rings at most once while the
   * set holds it.
   */
  private static final Set<String> alarmed = new HashSet<>();
  private static int stepsWas = -1;
  /**
   * paintBanner reads all four slots, so they must be filled before it runs.
   */
  private static final View[] bars = new View[4];
  private static final Set<String> lettered = new HashSet<>();
  // Pending "hide the typing dots" task per dots view.
  private static final Map<View, Runnable> dotsAway = new WeakHashMap<>();
  /**
   * Last count seen per key, used by followers() to work out the increase.
   */
  private static final Map<String, Integer> followers = new HashMap<>();
  /**
   * Package-visible tables; boardWas keeps, for each key, a copy of the last list passed to
   * climb().
   */
  // Keys whose sold flash has already played; Set.add returning false stops a repeat.
  static final Set<String> soldSeen = new HashSet<>();
  // Last volume seen per key, to glow when it rises.
  static final Map<String, Double> volSeen = new HashMap<>();
  // resting order ids per coin, as last seen
  static final Map<String, Set<String>> resting = new HashMap<>();
  // orders this user ended by pulling (not filled): a vanished id is then not a fill
  static final Set<String> cancelled = new HashSet<>();
  static final Map<String, List<String>> boardWas = new HashMap<>();

  /**
   * Never instantiated; every member is static.
   */
  private Picks() {}

  // The run* methods are entry points for callbacks posted from other classes.
  public static boolean runSliderTouch(FrameLayout frame, int first, int second, float[] xs, float[] ys,
      float[] offsets, long[] times, FrameLayout inner, View knob, TextView label, LinearLayout row,
      int[] picked, Context context, TextView caption, Runnable hook, View target, MotionEvent event) {
    return sliderTouch(frame, first, second, xs, ys, offsets, times, inner, knob, label, row, picked, context,
        caption, hook, target, event);
  }

  public static void runSliderStep(TextView[] views, ValueAnimator animator) {
    sliderStep(views, animator);
  }

  public static void runNoColor(TextView view, int color) {
    showCount(view, color);
  }

  public static void runGlide(ViewGroup row, View view, View other) {
    glide(row, view, other);
  }

  public static void runSentRestore(TextView view, CharSequence text, int color) {
    sentText(view, text, color);
  }

  public static void runFaceDone(ViewGroup group, FrameLayout layout, Runnable then) {
    faceDone2(group, layout, then);
  }

  public static void runSearchOpen(View view) {
    searchOpen2(view);
  }

  public static void runCascadeReset(View view) {
    cascadeFirst(view);
  }

  public static void runClimb(List list, ViewGroup group, List previous) {
    climbRows(list, group, previous);
  }

  public static void runCascadeSettle(View view) {
    cascadeNext(view);
  }

  public static void runChosenMoved(String key, Object before, Object after) {
    chosenNotify(key, before, after);
  }

  public static void runClimbGlow(GradientDrawable drawable, View view, ValueAnimator animator) {
    climbFrame(drawable, view, animator);
  }

  public static void runScanFinish(View view, Context context, Views.Icon icon, FrameLayout layout, TextView label,
      ViewGroup group, Runnable then) {
    scanWithIcon(view, context, icon, layout, label, group, then);
  }

  public static void runNewLine(View view) {
    newLineStep(view);
  }

  public static void scanIconAlt(View view, Context context, Views.Icon icon, FrameLayout layout, TextView label,
      ViewGroup group, Runnable then) {
    scanStep(view, icon, context, layout, label, group, then);
  }

  public static void runTipRemove(ViewGroup group, FrameLayout layout) {
    tip3(group, layout);
  }

  public static void runAlarmRing(View view) {
    alarmRing(view);
  }

  public static void runNoRestore(String key, TextView view, CharSequence text, int color) {
    runShow(key, view, text, color);
  }

  public static void runNetworkBack(MainActivity activity) {
    back2(activity);
  }

  public static void runHidePill() {
    hidePill();
  }

  public static void runTabSwitch(View view, View other) {
    tabSwitch2(view, other);
  }

  public static void runSliderSettle(View view, TextView label, LinearLayout row, int[] picked) {
    applySelection(view, label, row, picked);
  }

  public static void runBarMoved(boolean hidden) {
    barMoved(hidden);
  }

  public static void runDropNew(View view) {
    dropNew2(view);
  }

  public static void runWelcomeRemove(ViewGroup group, LinearLayout layout) {
    welcome3(group, layout);
  }

  public static void runVolGlow(TextView view, float glow, ValueAnimator animator) {
    volGlowStep(view, glow, animator);
  }

  public static void runGone(View view) {
    gone2(view);
  }

  public static void runBlinkBack(View view) {
    blinkDone(view);
  }

  /**
   * Set.add returns false for a key already present, so a repeated key is skipped; the ring itself
   * is posted to run 200 ms later.
   */
  public static void alarm(View view, String key) {
    if (on() && view != null && key != null && alarmed.add(key)) {
      view.postDelayed(new PickRunner(view, 15), 200L);
    }
  }

  /**
   * RenderEffect and setRenderEffect only exist from API 31, so older devices return before
   * touching the view.
   */
  private static void applyBlur(View view, float radius) {
    if (Build.VERSION.SDK_INT < 31) return;
    blurNow = radius;
    // Radii this small would not show, so the effect is dropped instead.
    RenderEffect effect = radius < 0.5f ? null
        : RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP);
    view.setRenderEffect(effect);
  }

  public static void runCopyTickDone(View view, Tick tick, CharSequence text, int color) {
    runCopyAndTick(view, tick, text, color);
  }

  public static void runFollowers(ViewGroup group, TextView view) {
    followers2(group, view);
  }

  /**
   * Brings the banner above views added later and shows the reconnecting text with a blinking dot,
   * then posts an activity job for 1100 ms later.
   */
  public static void back(MainActivity activity) {
    if (banner != null && activity.root != null) {
      banner.bringToFront();
      paintBanner(activity, -895670, "Reconnecting\u2026", 4);
      blink(bannerDot, true);
      banner.postDelayed(new ActionRunner(activity, 11), 1100L);
    }
  }

  /**
   * Hides or shows the bar. In the default mode a moving or hidden bar sits at bottomMargin -hp,
   * and translation carries the motion. With hp 120, margin 0 and translation 0, the margin
   * becomes -120 and the translation -120, so the bar stays on the same spot. A hide then animates
   * the translation to 0, which is 120 px lower. A show animates it to -120 and finishes with an
   * end job. Without layout params that carry margins, nothing happens.
   */
  private static void bar(View bar, boolean hide) {
    if (!(bar.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bar.getLayoutParams();
    // A height of 0 means the bar has not been laid out yet, and the instant path is taken.
    int hp = bar.getHeight();
    if (barAnim != null) {
      barAnim.cancel();
      barAnim = null;
    }
    // Cancelling first lets a new call start from wherever an interrupted move left the bar.
    bar.animate().cancel();
    if (floatBar) {
      // The bar rides over the content, so only its translation moves.
      if (on() && hp != 0) {
        if (hide && onBarMoved != null) onBarMoved.accept(Boolean.TRUE);
        bar.animate().translationY(hide ? hp : 0f).setDuration(300L)
            .setInterpolator(Motion.EASE)
            .withEndAction(new FlagJob(1, hide))
            .start();
        return;
      }
      // Motion off: jump straight to the final translation and tell the listener at once.
      bar.setTranslationY(hide ? hp : 0f);
      if (onBarMoved != null) onBarMoved.accept(hide);
      return;
    }
    if (on() && hp != 0) {
      // Park the bar at a negative margin and move its translation from
      // where it is now.
      float offset = lp.bottomMargin < 0 ? hp : 0;
      float from = bar.getTranslationY() + offset;
      if (lp.bottomMargin >= 0) {
        lp.bottomMargin = -hp;
        bar.setLayoutParams(lp);
      }
      bar.setTranslationY(from - hp);
      if (hide) {
        bar.animate().translationY(0f).setDuration(300L).setInterpolator(Motion.EASE).start();
        return;
      }
      bar.animate().translationY(-hp).setDuration(300L).setInterpolator(Motion.EASE)
          .withEndAction(new PickRunner(bar, 24))
          .start();
      return;
    }
    // Instant path: the translation is reset and only the margin decides the final place.
    bar.setTranslationY(0f);
    int want = hide ? -hp : 0;
    if (lp.bottomMargin != want) {
      lp.bottomMargin = want;
      bar.setLayoutParams(lp);
    }
  }

  public static void barShow(View bar) {
    if (barHidden) { barHidden = false; bar(bar, false); }
  }

  /**
   * Fades to a quarter opacity over 500 ms, then a step job continues the cycle. Stopping, or
   * having motion off, restores full opacity.
   */
  private static void blink(View view, boolean blinking) {
    view.animate().cancel();
    if (blinking && on()) {
      view.animate().alpha(0.25f).setDuration(500L).withEndAction(new ClickTask(view, 1)).start();
      return;
    }
    view.setAlpha(1f);
  }

  /**
   * Cancels any earlier blur animator so it cannot overwrite this value later. A radius of 0 falls
   * below applyBlur's threshold and removes the effect.
   */
  public static void blur(View view, boolean blurred) {
    if (Build.VERSION.SDK_INT >= 31 && view != null) {
      if (blurAnim != null) blurAnim.cancel();
      float radius = blurred ? dp(view.getContext(), 7f) : 0f;
      blurAnim = null;
      applyBlur(view, radius);
    }
  }

  /**
   * The text starts 6% larger and shrinks back to normal size over 220 ms.
   */
  public static void bump(TextView view) {
    if (!on()) return;
    view.setScaleX(1.06f);
    view.setScaleY(1.06f);
    view.animate().scaleX(1f).scaleY(1f).setDuration(220L).setInterpolator(Motion.OUT).start();
  }

  public static void runSentIcon(ViewGroup group, Views.Icon icon) {
    sentIcon(group, icon);
  }

  /**
   * Descends at most five levels through groups with exactly one visible child, then staggers up
   * to ten visible children by 22 ms each on top of delay. With delay 100, the third child starts
   * at 144 ms. Each child also gets a follow-up job at its start plus 900 ms.
   */
  public static void cascade(View view, long delay) {
    if (!on()) return;
    // Walk down through wrappers that hold a single visible child.
    for (int depth = 0; depth < 5 && view instanceof ViewGroup; depth++) {
      ViewGroup group = (ViewGroup) view;
      View only = null;
      int visible = 0;
      for (int i = 0; i < group.getChildCount(); i++) {
        if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
          visible++;
          only = group.getChildAt(i);
        }
      }
      // No visible child, or several, ends the descent; this group is the one whose children
      // animate.
      if (visible != 1) break;
      view = only;
    }
    // Ending on a plain view leaves nothing to stagger.
    if (!(view instanceof ViewGroup)) return;
    ViewGroup group = (ViewGroup) view;
    int shown = 0;
    for (int i = 0; i < group.getChildCount() && shown < 10; i++) {
      View child = group.getChildAt(i);
      if (child.getVisibility() == View.VISIBLE) {
        long start = shown * 22L + delay;
        shown++;
        child.setAlpha(0f);
        child.setTranslationY(dp(child.getContext(), 10f));
        child.animate().alpha(1f).translationY(0f).setStartDelay(start).setDuration(200L)
            .setInterpolator(Motion.EASE).withEndAction(new PickRunner(child, 9)).start();
        child.postDelayed(new PickRunner(child, 10), start + 900L);
      }
    }
  }

  /**
   * Records which child tag a row has chosen. Rows whose children carry the same tags share one
   * key, and a null tag is appended as "null". The first call for a key only records. A later
   * change to a different tag posts a move job on Net.MAIN.
   */
  public static void chosen(ViewGroup group, View view) {
    // The row is identified by the tags of all its children.
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < group.getChildCount(); i++) {
      builder.append(group.getChildAt(i).getTag());
      builder.append('|');
    }
    String key = builder.toString();
    chosenRow.put(key, new WeakReference<>(group));
    Object before = chosenWas.get(key);
    Object tag = view.getTag();
    chosenWas.put(key, tag);
    if (before != null && !before.equals(tag) && on()) {
      Net.MAIN.post(new TaskRunnable(key, before, tag, 25));
    }
  }

  public static void climb(ViewGroup group, List<String> list, String key) {
    // A copy is stored so later edits to the caller's list cannot alter the snapshot. put returns
    // the previous snapshot, so the first call for a key animates nothing.
    List<String> before = boardWas.put(key, new ArrayList<>(list));
    if (before != null && on()) {
      group.post(new TaskRunnable(list, group, before, 24));
    }
  }

  /**
   * The row is inserted even when motion is off; only the animation is skipped. An index beyond
   * the child count is clamped, so the row is appended.
   */
  public static void codeSent(ViewGroup group, int index) {
    Context context = group.getContext();
    LinearLayout layout = new LinearLayout(context);
    layout.setGravity(17);
    layout.setPadding(0, dp(context, 4f), 0, dp(context, 8f));
    TextView icon = new TextView(context);
    icon.setText("\u2709");
    icon.setTextSize(22f);
    icon.setTextColor(-4671304);
    layout.addView(icon);
    TextView label = new TextView(context);
    label.setText("Code sent");
    label.setTextSize(12f);
    label.setTextColor(Ui.GREEN);
    label.setPadding(dp(context, 10f), dp(context, 3f), dp(context, 10f), dp(context, 3f));
    label.setBackground(Ui.box(context, Ui.alpha(Ui.GREEN, 0.08f), Ui.alpha(Ui.GREEN, 0.55f), 999f));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
    params.leftMargin = dp(context, 8f);
    layout.addView(label, params);
    group.addView(layout, Math.min(index, group.getChildCount()));
    if (!on()) return;
    label.setAlpha(0f);
    // The envelope flies off up and to the right before the label fades in.
    icon.animate().translationX(dp(context, 70f)).translationY(-dp(context, 34f)).rotation(12f).scaleX(0.5f)
        .scaleY(0.5f).alpha(0f).setStartDelay(200L).setDuration(800L).start();
    // The envelope runs from 200 to 1000 ms, so the label starts fading in during its last 150 ms.
    label.animate().alpha(1f).setStartDelay(850L).setDuration(350L).start();
  }

  // Gathers up to six visible money figures at least minSize big.
  private static void collectFigures(View view, List<TextView> list, float minSize) {
    if (list.size() < 6 && view.getVisibility() == View.VISIBLE) {
      if (view instanceof TextView && !(view instanceof EditText)) {
        TextView text = (TextView) view;
        if (text.getTextSize() >= minSize
            && text.getText().toString().matches("^[+\u2212-]?\\$[0-9,]+(\\.[0-9]{1,2})?$")) {
          list.add(text);
        }
      } else if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          collectFigures(group.getChildAt(i), list, minSize);
        }
      }
    }
  }

  /**
   * A view pressed less than 1500 ms ago gets its own tick as well. The pill is reused while it
   * stays in the same root, and otherwise it is moved to the new one. It sits 100 dp up on
   * MainActivity and 60 dp up elsewhere.
   */
  public static void copied(Activity activity) {
    if (activity == null) return;
    View lastPressed = Motion.lastPressed;
    if (lastPressed != null && lastPressed.isAttachedToWindow()
        && SystemClock.uptimeMillis() - Motion.lastPressedAt < 1500L) {
      copyTick(Motion.lastPressed);
    }
    boolean main = activity instanceof MainActivity;
    ViewGroup root = main ? ((MainActivity) activity).root
        : (ViewGroup) activity.findViewById(android.R.id.content);
    if (root == null) return;
    if (pill == null || pill.getParent() != root) {
      if (pill != null && pill.getParent() instanceof ViewGroup) {
        ((ViewGroup) pill.getParent()).removeView(pill);
      }
      pill = Ui.medium(activity, "\u2713  Copied", 13f, Ui.GREEN);
      pill.setGravity(17);
      pill.setPadding(dp(activity, 16f), dp(activity, 9f), dp(activity, 16f), dp(activity, 9f));
      pill.setBackground(Ui.box(activity, -15987700, Ui.alpha(Ui.GREEN, 0.55f), 999f));
      pill.setElevation(dp(activity, 8f));
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, 81);
      params.bottomMargin = dp(activity, main ? 100f : 60f);
      root.addView(pill, params);
    }
    pill.bringToFront();
    pill.animate().cancel();
    // With motion off the pill starts at its final values, so the animation below changes nothing
    // visible.
    pill.setAlpha(on() ? 0f : 1f);
    pill.setTranslationY(on() ? dp(activity, 30f) : 0f);
    pill.animate().alpha(1f).translationY(0f).setDuration(300L)
        .setInterpolator(new OvershootInterpolator(1.3f)).start();
    pill.removeCallbacks(pillAway);
    pill.postDelayed(pillAway, 1300L);
  }

  /**
   * The tick is the smaller of 18 dp and the view's shorter side, centred on the view. At 3x
   * density a 100x40 px view gets a 40 px tick at left 30 and top 0. The original text and colour
   * are captured so the job posted for 1600 ms later can put them back.
   */
  public static void copyTick(View view) {
    if (!on() || ticking.containsKey(view)) return;
    ticking.put(view, Boolean.TRUE);
    Tick tick = new Tick(view.getContext());
    int size = Math.min(dp(view.getContext(), 18f), Math.min(view.getWidth(), view.getHeight()));
    int left = (view.getWidth() - size) / 2;
    int top = (view.getHeight() - size) / 2;
    tick.setBounds(left, top, left + size, size + top);
    boolean isText = view instanceof TextView;
    CharSequence text = isText ? ((TextView) view).getText() : null;
    int color = isText ? ((TextView) view).getCurrentTextColor() : 0;
    // Short labels say "Copied" themselves; anything else gets the tick drawn over it.
    if (isText && text != null && text.length() < 24) {
      TextView label = (TextView) view;
      label.setText("Copied");
      label.setTextColor(Ui.GREEN);
    } else {
      view.getOverlay().add(tick);
      tick.play(0L);
    }
    view.postDelayed(new DeferredCall2(view, tick, text, color), 1600L);
  }

  public static void countIn(View view) {
    if (!on() || view == null) return;
    ArrayList<TextView> list = new ArrayList<>();
    collectFigures(view, list, view.getResources().getDisplayMetrics().scaledDensity * 19.5f);
    for (TextView t : list) {
      String end = t.getText().toString();
      String digits = end.replaceAll("[^0-9.]", "");
      double value;
      try {
        value = Double.parseDouble(digits);
        if (!(value > 0.0)) continue;
      } catch (Exception e) {
        continue;
      }
      String prefix = end.substring(0, end.indexOf('$') + 1);
      boolean cents = end.contains(".");
      ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
      animator.setDuration(900L);
      animator.setInterpolator(Motion.OUT);
      String[] last = {end};
      animator.addUpdateListener(anim -> countInStep(last, t, value, prefix, cents, anim));
      animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationCancel(Animator anim) {}

        @Override
        public void onAnimationEnd(Animator anim) {
          // Only put the figure back if nothing else has changed it meanwhile.
          if (last[0].contentEquals(t.getText())) {
            t.setText(end);
          }
        }
      });
      animator.start();
    }
  }

  /**
   * The final text comes from Ui.signedMoney or Ui.money. Android also calls onAnimationEnd after
   * a cancel, so the exact final amount is always written, even over later text.
   */
  public static void countMoney(TextView t, double from, double to, long duration, boolean signed) {
    String end = signed ? Ui.signedMoney(to) : Ui.money(to);
    if (!on()) {
      t.setText(end);
      return;
    }
    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(duration);
    animator.setInterpolator(Motion.OUT);
    animator.addUpdateListener(anim -> countMoneyStep(from, to, t, signed, anim));
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator anim) {
        t.setText(end);
      }
    });
    animator.start();
  }

  /**
   * The final text is the view's current text, so the caller must set the end value before
   * calling. If either value is NaN or both are equal, nothing runs and the text stays as it is.
   * whole is true only when both ends are integers; 3 to 7 counts in whole numbers, and 2.5 to 7
   * does not.
   */
  public static void countTo(TextView t, double from, double to, String prefix, String suffix) {
    String end = t.getText().toString();
    if (on() && !Double.isNaN(from) && !Double.isNaN(to) && from != to) {
      boolean whole = Math.abs(to - Math.rint(to)) < 1e-09 && Math.abs(from - Math.rint(from)) < 1e-09;
      ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
      animator.setDuration(420L);
      animator.setInterpolator(Motion.OUT);
      String[] last = {end};
      animator.addUpdateListener(anim -> countToStep(last, t, from, to, prefix, whole, suffix, anim));
      animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator anim) {
          if (last[0].contentEquals(t.getText())) {
            t.setText(end);
          }
        }
      });
      animator.start();
    }
  }

    /*
     * Collects static helpers that add short visual effects to views passed in by callers: a slide for
     * newly arrived list items, label restyling with a flash, a banner pinned to the top of the
     * activity root, staggered card entrances, floating overlay labels and a full-screen scan overlay.
     * Most animation is gated on on(), but bookkeeping such as seen pools, follower counts and sold
     * keys is updated first, so later calls compare against the latest values. State lives in static
     * fields and maps shared by every caller, keyed by view, tab or a caller-supplied key. The banner
     * and scan overlay are single static instances that are replaced or torn down as needed. Many
     * public methods only forward to private steps, sometimes with their arguments reordered.
     */

    /**
     * Forwards to Ui.dp; every size used in this class goes through here.
     */
    public static int dp(Context c, float v) { return Ui.dp(c, v); }

    public static void tip2(FrameLayout tips, ViewGroup fitted, TextView tagLine) { showTip(tips, fitted, tagLine); }

    public static void welcome2(LinearLayout banner, Activity a, ViewGroup sv) { showWelcome(banner, a, sv); }

    /**
     * Compares the incoming list with what the same host showed last time and animates at most one
     * newly arrived item.
     */
    public static void dropNew(ViewGroup listHost, List<Coin> fresh, String tabKey) {
        Set<String> now = new HashSet<>();


        // Items without a pool are skipped, so they never count as new.
        for (Coin c : fresh) if (c.pool != null)
            now.add(c.pool);


        // The snapshot is replaced before any early return, so a skipped call (tab switch, hidden
        // host, animations off) still becomes the baseline for the next one.
        boolean sameTab = tabKey.equals(dropKey.get(listHost));
        Set<String> before = dropSeen.get(listHost);
        dropKey.put(listHost, tabKey);
        dropSeen.put(listHost, now);



        // A first call for a host, or a tab change, only records state; comparing across tabs
        // would mark every item as new.
        if (!sameTab || before == null || !on() || !listHost.isShown()) return;
        int n = Math.min(listHost.getChildCount(), fresh.size());
        // Only the first eight positions are checked, and the loop returns after the first new
        // pool, so several arrivals animate just the topmost one. Example: before {A,B}, fresh
        // [C,A,B] animates only position 0.
        for (int i = 0; i < Math.min(n, 8); i++) {

            String pool = fresh.get(i).pool;
            if (pool == null || before.contains(pool)) continue;
            View card = listHost.getChildAt(i);

            // The new card drops in from the dp(46) offset, while the rows below start a full
            // dp(60) higher, so they appear pushed down by it.
            float off = dp(listHost.getContext(), 60f);
            card.setAlpha(0f); card.setTranslationY(-Math.min(off, dp(listHost.getContext(), 46f)));
            card.setScaleX(0.96f); card.setScaleY(0.96f);
            card.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                    .setDuration(700).setInterpolator(Motion.EASE)
                    .withEndAction(new PickRunner(card, 22)).start();
            // Moves up to eleven following children (indices i+1 to i+11) back into place over the
            // same 700 ms.
            for (int k = i + 1; k < Math.min(listHost.getChildCount(), i + 12); k++) {
                View below = listHost.getChildAt(k);
                below.setTranslationY(-off);
                below.animate().translationY(0f).setDuration(700).setInterpolator(Motion.EASE)
                        .withEndAction(new PickRunner(below, 23)).start();

            }
            return;
        }
    }

    public static void notePulse(FrameLayout notes) { pulseNote(notes); }

    public static void slider3(FrameLayout notes) { slideIn(notes); }

    public static void settle(FrameLayout notes) { noteSettle(notes); }

    /**
     * Argument order is swapped relative to popStar; fireClick below swaps its arguments the same
     * way.
     */
    public static void starPop2(View btn, ViewGroup root) { popStar(root, btn); }

    public static void fireButton2(View btn, Runnable action) { fireRun(action, btn); }

    public static void searchTap(View v) { searchOpen3(v); }

    public static void newLineStep(View v) { newLine2(v); }

    public static void alarmDone(View v) { alarmRing(v); }

    public static void blinkOnce(View v) { blinkStep(v); }

    public static void popNow(View v, boolean z) { popView(v, z); }

    public static void rippleStep(RippleDrawable d, float f, ValueAnimator a) { updateRipple(d, f, a); }

    // Relabels "Dev sold" to "Creator sold" in red bold; the first time per key the row flashes and shakes.
    public static void creatorSold(TextView tag, String cacheKey) {
        CharSequence cs = tag.getText();
        int i = cs.toString().indexOf("Dev sold");
        if (i < 0) return;
        SpannableStringBuilder ssb = new SpannableStringBuilder(cs);
        // "Dev sold" is 8 characters and its replacement 12, so the spans cover i to i+12 in the
        // rebuilt text.
        ssb.replace(i, i + 8, "Creator sold");
        ssb.setSpan(new ForegroundColorSpan(Ui.RED), i, i + 12, 0);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), i, i + 12, 0);
        tag.setText(ssb);

        // The relabel runs on every call; only the effect is once per key. With on() false the key
        // is never added, so the flash can still play on a later call.
        if (!on() || !soldSeen.add(cacheKey)) return;


        // Flashes the tag's parent when that parent is a View, otherwise the tag itself.
        View row = tag.getParent() instanceof View ? (View) tag.getParent() : tag;
        // The earlier background is put back when the 1500 ms animator ends.
        Drawable was = row.getBackground();
        GradientDrawable flash = new GradientDrawable();
        flash.setCornerRadius(dp(row.getContext(), 10f));
        // Fill and stroke start fully transparent; GradientAnimListener is given the drawable and
        // the row on each frame.
        flash.setColor(Ui.alpha(Ui.RED, 0.0f));
        flash.setStroke(dp(row.getContext(), 1f), Ui.alpha(Ui.RED, 0.0f));
        row.setBackground(flash);
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f); a.setDuration(1500);
        a.addUpdateListener(new GradientAnimListener(flash, row, 1)); a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator an) { row.setBackground(was); } });
        a.start();
        shake(tag, 420);
    }


    /**
     * Colours and bolds the word before the space: for text "Creator abc", span 0 to 7 covers
     * exactly "Creator".
     */
    public static void creatorTag(TextView tag) {
        String text = tag.getText().toString();
        if (!text.startsWith("Creator ")) return;
        SpannableString ss = new SpannableString(text);
        int accent = 0xFF2EE6A8;
        ss.setSpan(new ForegroundColorSpan(accent), 0, 7, 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 7, 0);
        tag.setText(ss);
        // Styling always applies; only the slide in from dp(18) to the right, delayed 250 ms,
        // depends on on().
        if (on()) {
            tag.setAlpha(0f);
            tag.setTranslationX(dp(tag.getContext(), 18f));
            tag.animate().alpha(1f).translationX(0f).setStartDelay(250)
                    .setDuration(450).setInterpolator(new DecelerateInterpolator(2f)).start();
        }
    }

    /**
     * Builds the banner once per root; if the old banner belongs to another root, it is replaced
     * and its parts are dropped.
     */
    private static void ensureBanner(MainActivity a) {

        if (banner != null && banner.getParent() == a.root) return;
        banner = new LinearLayout(a);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(dp(a, 14), dp(a, 9), dp(a, 16), dp(a, 9));
        banner.setElevation(dp(a, 10));
        bannerDot = new View(a);
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(dp(a, 7), dp(a, 7));
        dp2.rightMargin = dp(a, 9);
        banner.addView(bannerDot, dp2);

        LinearLayout meter = new LinearLayout(a);
        meter.setGravity(Gravity.BOTTOM);
        // Four bars of rising height, 4, 6.6, 9.2 and 11.8, all within the meter's dp(12) height
        // and aligned to its bottom.
        for (int i = 0; i < 4; i++) {
            // Writes into the static bars array, so a rebuild overwrites the previous banner's
            // bars.
            bars[i] = new View(a);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(a, 3), dp(a, 4 + i * 2.6f));
            bp.rightMargin = dp(a, 2);
            meter.addView(bars[i], bp); }
        LinearLayout.LayoutParams bb = new LinearLayout.LayoutParams(-2, dp(a, 12));
        bb.rightMargin = dp(a, 9);
        banner.addView(meter, bb);
        bannerText = Ui.medium(a, "", 13, 0xFFF2554A);
        banner.addView(bannerText);
        // -2 is WRAP_CONTENT; the banner sits centred at the top of the root.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = dp(a, 8);
        a.root.addView(banner, lp);
        // Starts out of sight above the top; goBack animates back to this same -dp(90) offset.
        banner.setTranslationY(-dp(a, 90));






    }

    public static void bar2(View v) { barStep(v); }

    public static void shine3(Shine s, ValueAnimator a) { shineUpdate(s, a); }

    /**
     * Checks the view itself, then only those of its first four children that are TextViews;
     * deeper groups are never searched, since recursion only happens on TextView children.
     */
    private static boolean isRed(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A text counts as red by a "Sell" prefix or by either of two exact text colours.
            if (t.getText().toString().startsWith("Sell") || t.getCurrentTextColor() == Ui.RED || t.getCurrentTextColor() == 0xFFF59A92) return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount() && i < 4; i++)
                if (g.getChildAt(i) instanceof TextView && isRed((View) g.getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * Gives the view a temporary purple box and an overshooting pop. The original background is
     * handed to ActionRunner2, which is posted at 240 ms, just before the 260 ms scale ends.
     */
    public static void key(View v) {
        if (!on()) return;
        Drawable was = v.getBackground();
        v.setBackground(Ui.box(v.getContext(), Ui.alpha(Ui.PURPLE, 0.16f), Ui.alpha(Ui.PURPLE, 0.7f), 12f));
        v.setScaleX(0.9f); v.setScaleY(0.9f);
        v.animate().scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(new OvershootInterpolator(2.5f))
                .start();
        v.postDelayed(new ActionRunner2(v, 27, was), 240);
    }

    static void alarm2(View v) {
        v.setElevation(dp(v.getContext(), 2f));
    }

    /**
     * Shakes for 600 ms and raises elevation to 6 with red shadows; PickRunner code 14 is posted
     * 1600 ms later. alarm2 above sets elevation back to 2.
     */
    private static void alarmRing(View v) {
        shake(v, 600);
        v.setElevation(dp(v.getContext(), 6f));
        v.setOutlineSpotShadowColor(Ui.RED);
        v.setOutlineAmbientShadowColor(Ui.RED);
        v.postDelayed(new PickRunner(v, 14), 1600);
    }

    /**
     * Needs ensureBanner to have run, since banner is null until then.
     */
    static void goBack(MainActivity a) {
        banner.animate().translationY(-dp(a, 90)).setDuration(380).start();
    }

    /**
     * Turns the banner green with the connected text. The 4% scale pulse plays only when on() is
     * true, but ActionRunner is always posted 1300 ms later.
     */
    static void back2(MainActivity a) {
        blink(bannerDot, false);
        paintBanner(a, Ui.GREEN, "Connected", 4);



        if (on()) { banner.setScaleX(1.04f); banner.setScaleY(1.04f);
            banner.animate().scaleX(1f).scaleY(1f).setDuration(300).start(); }
        banner.postDelayed(new ActionRunner(a, 12), 1300);
    }

    /**
     * Each card starts i times dp(18) to the left and springs back, with a 40 ms stagger. For
     * example, card 3 starts at -3·dp(18) and begins after 370 ms.
     */
    public static void fan(final ViewGroup feed) {
        if (!on() || feed == null) return;
        int n = feed.getChildCount();
        for (int i = 0; i < n; i++) {
            View card = feed.getChildAt(i);
            card.setTranslationX(-i * dp(feed.getContext(), 18));
            card.animate().translationX(0f).setStartDelay(250 + i * 40L)
                    .setDuration(520).setInterpolator(new OvershootInterpolator(1.6f))
                    .withEndAction(new PickRunner(card, 12)).start(); }

    }

    /**
     * Up to 12 cards start bunched near the feed's top: a card whose top is 300 px begins 276 px
     * higher, 24 px below the top. All cards but the first start at 0.2 alpha, and the fade-ins
     * are staggered 45 ms apart from 120 ms.
     */
    public static void fanDown(final ViewGroup feed) {
        if (!on() || feed == null) return;
        int n = Math.min(feed.getChildCount(), 12);
        for (int i = 0; i < n; i++) {
            View card = feed.getChildAt(i);
            card.setTranslationY(-card.getTop() * 0.92f);
            card.setAlpha(i == 0 ? 1f : 0.2f);
            card.animate().translationY(0f).alpha(1f).setStartDelay(120 + i * 45L)
                    .setDuration(560).setInterpolator(new OvershootInterpolator(1.2f))
                    .withEndAction(new PickRunner(card, 11)).start(); }

    }

    public static void fanDownOne(View card) { fanDownStep(card); }

    /**
     * Builds a centred 16sp glyph on a dark bordered box; taps go through RunnableClick with code 3
     * and the given action.
     */
    public static TextView fireButton(Context ctx, Runnable action) {
        TextView btn = new TextView(ctx);
        btn.setText("\ud83d\udd25");
        btn.setTextSize(16f);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Ui.box(ctx, 0xFF0C0C0C, 0x73F2554A, 12f));
        btn.setOnClickListener(new RunnableClick(3, action));
        return btn;
    }

    /**
     * Launches seven glyphs from the source's top edge into the root view's overlay.
     */
    public static void floatUp(View src) {
        if (!on() || src == null) return;
        View top = src.getRootView();
        if (!(top instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) top;
        int[] at = new int[2];
        src.getLocationInWindow(at);
        Random rnd = new Random();
        for (int i = 0; i < 7; i++) {
            TextView flame = new TextView(src.getContext());
            // Positions 2 and 5 use the second glyph, the rest the first.
            flame.setText(i % 3 == 2 ? "\ud83d\ude80" : "\ud83d\udd25");
            flame.setTextSize(20f);
            // Overlay views are not laid out by a parent, so each is measured unspecified and
            // placed by hand.
            flame.measure(0, 0);
            // x lands between 20% and 80% of the source's width.
            int x = at[0] + (int) ((rnd.nextFloat() * 0.6f + 0.2f) * src.getWidth());
            int y = at[1];
            root.getOverlay().add(flame);
            flame.layout(x, y, x + flame.getMeasuredWidth(), y + flame.getMeasuredHeight());
            flame.setAlpha(0f);
            // Sideways drift between -dp(30) and +dp(30) is passed to floatStep after the 300 ms
            // rise of dp(30); starts are staggered 70 ms per glyph.
            float drift = (rnd.nextFloat() - 0.5f) * dp(src.getContext(), 60f);
            flame.animate().alpha(1f).translationY(-dp(src.getContext(), 30f)).setStartDelay(i * 70L)
                    .setDuration(300).withEndAction(() -> floatStep(flame, drift, src, root)).start();
        }
    }

    /**
     * The new count is stored before the checks, so the first call for a key, or any drop in the
     * count, only sets the baseline. Example: a stored 120 and a now of 125 roll the number up and
     * float "+5" to its right.
     */
    public static void followers(TextView count, String key, int now) {
        Integer before = followers.get(key);
        followers.put(key, now);
        if (before == null || now <= before || !on() || count == null) return;
        count.setTranslationY(count.getHeight() * 0.6f);
        count.setAlpha(0f);
        count.animate().translationY(0f).alpha(1f).setDuration(380)
                .setInterpolator(new OvershootInterpolator(2f)).start();
        View top = count.getRootView();
        if (!(top instanceof ViewGroup)) return;
        ViewGroup root = (ViewGroup) top;
        TextView plus = Ui.text(count.getContext(), "+" + (now - before), 12f, Ui.GREEN, true);
        plus.measure(0, 0);
        int[] at = new int[2];
        count.getLocationInWindow(at);
        root.getOverlay().add(plus);
        int x = at[0] + count.getWidth() + dp(count.getContext(), 2f);
        plus.layout(x, at[1], x + plus.getMeasuredWidth(), at[1] + plus.getMeasuredHeight());
        // The label rises dp(26) while fading over 1200 ms; afterwards ViewUpdateTask receives the
        // root and the label.
        plus.animate().translationY(-dp(count.getContext(), 26f)).alpha(0f).setDuration(1200)
                .withEndAction(new ViewUpdateTask(root, plus, 1)).start();
    }

    // Moves a copy of the target's background from one child's bounds to the other's.
    private static void glide(ViewGroup row, View from, View to) {
        // Skips when the target has not been laid out yet or its background cannot be copied.
        if (to.getWidth() == 0) return;
        Drawable bg = to.getBackground();
        if (bg == null || bg.getConstantState() == null) return;
        // mutate() gives the copy its own state, so clearing its fill leaves the original
        // untouched; for a GradientDrawable only the stroke stays visible.
        Drawable fly = bg.getConstantState().newDrawable().mutate();
        if (fly instanceof GradientDrawable) ((GradientDrawable) fly).setColor(0);
        int left = from.getLeft(), top = from.getTop(), width = from.getWidth(), height = from.getHeight();
        int left1 = to.getLeft(), top1 = to.getTop(), width1 = to.getWidth(), height1 = to.getHeight();
        fly.setBounds(left, top, left + width, top + height);
        row.getOverlay().add(fly);
        // The real background is hidden during the move and reset to full alpha on both end and
        // cancel, so it comes back however the animator stops.
        bg.setAlpha(0);
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(320);
        a.setInterpolator(Motion.EASE);
        // All eight start and target bounds are captured once; layout changes during the 320 ms
        // glide are not followed.
        a.addUpdateListener(an -> glideFrame(left, left1, top, top1, fly, width, width1, height, height1, an));
        a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationCancel(Animator an) {
                row.getOverlay().remove(fly);
                bg.setAlpha(255); }
            @Override public void onAnimationEnd(Animator an) {
                row.getOverlay().remove(fly);
                bg.setAlpha(255); }
        });
        a.start();
    }

    /**
     * Any existing tag, not just "gone", makes this a no-op, and so does a detached view.
     */
    private static void gone(View v) {
        if (v.getParent() == null || v.getTag() != null) return;
        v.setTag("gone");
        PickRunner drop = new PickRunner(v, 19);
        if (!on()) { drop.run(); return; }
        // Cancelling first stops any running animation on the view before the fade and dp(10) drop
        // start.
        v.animate().cancel();
        v.animate().alpha(0f).translationYBy(dp(v.getContext(), 10f)).setDuration(260).withEndAction(drop)
                .start();
        // also runs after 600 ms, independent of the animation
        v.postDelayed(drop, 600);
    }

    /**
     * Lays a dimmed full-size overlay over the activity's root, or over the content view for other
     * activities, with a spinning ring and a user icon inside it.
     */
    public static void faceScan(Activity host) {
        if (!on() || host == null) return;
        ViewGroup root = host instanceof MainActivity ? ((MainActivity) host).root
                : (ViewGroup) host.findViewById(android.R.id.content);
        if (root == null) return;
        faceDone(null, false);   // only one scan overlay at a time
        faceBox = new FrameLayout(host);
        faceBox.setBackgroundColor(0x99060606);
        View spin = new View(host) {  // spinning ring
            final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            float rot;
            { ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(dp(getContext(), 3));
                ring.setStrokeCap(Paint.Cap.ROUND); }
            @Override protected void onDraw(Canvas c) {
                float r = getWidth() / 2f - ring.getStrokeWidth();
                RectF oval = new RectF(getWidth() / 2f - r, getHeight() / 2f - r,
                        getWidth() / 2f + r, getHeight() / 2f + r);
                ring.setColor(0x337E41DD);
                c.drawArc(oval, 0, 360, false, ring);
                ring.setColor(Ui.PURPLE);
                // Each frame advances 6 degrees and asks for another frame only while attached, so
                // the spin stops once the ring leaves the window.
                rot = (rot + 6) % 360;
                c.drawArc(oval, rot, 90, false, ring);
                c.drawArc(oval, rot + 180, 50, false, ring);
                if (isAttachedToWindow()) postInvalidateOnAnimation(); }
        };
        int side = dp(host, 110);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(side, side, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        sp.topMargin = dp(host, 120);
        faceBox.addView(spin, sp);

        Views.Icon human = new Views.Icon(host, "user", Ui.MUTED);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(dp(host, 44), dp(host, 44),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Centres the 44 icon inside the 110 ring: 120 + (110-44)/2 = 153 from the top.
        hp.topMargin = dp(host, 120) + (side - dp(host, 44)) / 2;
        faceBox.addView(human, hp);
        // -1 is MATCH_PARENT, so the overlay covers the whole root.
        root.addView(faceBox, new FrameLayout.LayoutParams(-1, -1));
        faceBox.setAlpha(0f);
        faceBox.animate().alpha(1f).setDuration(200).start();
    }

    /**
     * Clears the static reference first, so a second call finds no overlay and only runs its own
     * callback. With no attached overlay, or with allSafe false, next runs at once; otherwise
     * LayoutRunnable4 receives parent, box and next after 750 ms.
     */
    public static void faceDone(Runnable next, boolean allSafe) {
        FrameLayout box = faceBox;
        faceBox = null;
        if (box == null || box.getParent() == null) {
            if (next != null) next.run(); return; }
        ViewGroup parent = (ViewGroup) box.getParent();
        if (!allSafe) {
            parent.removeView(box);
            if (next != null) next.run();
            return; }
        // show a check mark, then remove the overlay after a short delay


        Context ctx = box.getContext();
        // removeAllViews detaches the ring, which ends its redraw loop.
        box.removeAllViews();
        ImageView ok = new ImageView(ctx);
        Tick mark = new Tick(ctx);
        ok.setImageDrawable(mark);
        int side = dp(ctx, 90);
        FrameLayout.LayoutParams op = new FrameLayout.LayoutParams(side, side, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        op.topMargin = dp(ctx, 130);
        box.addView(ok, op);
        mark.play(0);

        box.postDelayed(new LayoutRunnable4(parent, box, next, 1), 750);
    }


    /*
     * Drives small view animations through static helpers: most are ValueAnimator update callbacks
     * that turn the animated fraction into positions, colors, alphas or text, and the rest are end
     * actions that put view properties back to rest. Two drawables, a ripple and a diagonal shine, are
     * stepped by these callbacks and added to view overlays for the length of one animation. Some
     * helpers chain through end actions and delays: scanWithIcon leads to scanStep and then to
     * scan2, and blinkDone calls back into blink until the view is detached or tagged. Shared
     * static state holds the bar listener, the pill label, weakly held rows keyed for the highlight
     * glide, and the views now showing the copy tick. sliderTouch handles a drag-to-confirm slider and
     * keeps its state in one-element arrays supplied by the caller.
     *
     * View-side motions for Picks.
     */

    private static void barMoved(boolean k) {
        // Only the down event (false) is forwarded, and only while a listener is set.
        if (!k && onBarMoved != null) onBarMoved.accept(false);
    }

    private static void barStep(View p) {
        // The cast needs MarginLayoutParams; any other layout params type throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) p.getLayoutParams(); lp.bottomMargin = 0;
        p.setLayoutParams(lp); p.setTranslationY(0f);
    }

    private static void blinkStep(View v) {
        // The loop keeps going only while the view is attached and has no tag, so setting any tag
        // ends the blink cycle.
        if (v.isAttachedToWindow() && v.getTag() == null) blink(v, true);
    }

    static void blinkDone(View v) {
        // After a 500 ms fade back to full alpha, the end action restarts the blink, which forms
        // the repeat loop.
        v.animate().alpha(1f).setDuration(500).withEndAction(() -> blinkStep(v)).start();
    }

    static void cascadeFirst(View v) { v.setAlpha(1f); v.setTranslationY(0f); }

    static void cascadeNext(View v) {
        // Only views left partly faded after leaving the window are restored, so a view still
        // animating on screen is left alone.
        if (v.getAlpha() < 1 && !v.isAttachedToWindow()) { v.setAlpha(1f); v.setTranslationY(0f); }
    }

    /**
     * from must not be null, since equals is called on it.
     */
    static void chosenNotify(String key, Object from, Object to) {
        // A cleared weak reference or a missing key makes the method return without doing
        // anything.
        WeakReference<ViewGroup> ref = chosenRow.get(key);
        ViewGroup row = ref == null ? null : ref.get(); if (row == null) return;
        View src = null, dst = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            Object tg = row.getChildAt(i).getTag();
            // Children are matched by tag using equals; if several children share a tag, the last
            // one wins.
            if (from.equals(tg)) src = row.getChildAt(i);
            if (to == null ? tg == null : to.equals(tg)) dst = row.getChildAt(i);
        }
        if (src == null || dst == null) return;
        if (dst.getWidth() > 0) glide(row, src, dst);
        else {
            // not laid out yet: glide once the target has a size
            final View start = src, end = dst;
            end.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself before gliding, so later layout passes don't
                    // start the glide again.
                    view.removeOnLayoutChangeListener(this); glide(row, start, end);
                }
            });
        }
    }

    static void climbFrame(GradientDrawable bg, View row, ValueAnimator a) {
        // amt rises linearly to 1 over the first 20% and then falls back to 0 at the end; k = 0.1
        // gives 0.5, and k = 0.6 gives 1 - 0.4/0.8 = 0.5.
        float k = (float) a.getAnimatedValue(), amt = k < 0.2f ? k / 0.2f : 1 - (k - 0.2f) / 0.8f;
        bg.setColor(Ui.alpha(Ui.PURPLE, 0.14f * amt));
        bg.setStroke(dp(row.getContext(), 1), Ui.alpha(0xFFA77EE8, 0.9f * amt));
    }

    static void climbRows(List before, ViewGroup list, List now) {
        // i runs only up to the shorter of the old list and the child count, and items that are
        // missing from now (index -1) or that kept their index are skipped.
        for (int i = 0; i < before.size() && i < list.getChildCount(); i++) {
            int to = now.indexOf(before.get(i)); if (to < 0 || to == i) continue;
            View row = list.getChildAt(i);
            // The row is pushed down by (to - i) row heights and then animated back to zero; for i
            // = 1, to = 3 and a height of 50 it starts 100 px lower.
            row.setTranslationY((to - i) * (float) row.getHeight());
            row.animate().translationY(0).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f)).start();
            if (to > i) { // moved down: flash a glow behind the row, then restore its background
                // The original background is kept so the end listener can put it back after the
                // 1400 ms glow.
                Drawable saved = row.getBackground();
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(dp(row.getContext(), 12)); row.setBackground(bg);
                ValueAnimator ea = ValueAnimator.ofFloat(0, 1).setDuration(1400);
                ea.addUpdateListener(anim -> climbFrame(bg, row, anim));
                ea.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator a) { row.setBackground(saved); }
                }); ea.start();
            }
        }
    }

    static void runCopyAndTick(View v, Tick tick, CharSequence label, int ink) {
        // The label is put back only if it still reads Copied, so text set in the meantime is
        // kept.
        v.getOverlay().remove(tick);
        if (v instanceof TextView && label != null && "Copied".contentEquals(((TextView) v).getText())) {
            ((TextView) v).setText(label); ((TextView) v).setTextColor(ink);
        }
        ticking.remove(v);
    }

    private static void countInStep(String[] last, TextView v, double end, String ds, boolean con, ValueAnimator a) {
        // last[0] must hold the text this animator last wrote; if the text has changed since then,
        // something else owns the label and the animation stops.
        if (!last[0].contentEquals(v.getText())) { a.cancel(); return; }
        // With end = 1234.5 and a fraction of 0.5, val is 617.25, which con formats as 617.25 or,
        // without it, as 617, with grouping commas and US format.
        double val = end * (float) a.getAnimatedValue();
        last[0] = new StringBuilder(ds).append(con ? String.format(Locale.US, "%,.2f", val)
                : String.format(Locale.US, "%,.0f", val)).toString(); v.setText(last[0]);
    }

    private static void countMoneyStep(double from, double to, TextView v, boolean signed, ValueAnimator anim) {
        // This step has no ownership check, so it overwrites the text on every frame until the
        // animator ends.
        double val = from + (to - from) * (float) anim.getAnimatedValue(); v.setText(signed ? Ui.signedMoney(val) : Ui.money(val));
    }

    private static void countToStep(String[] last, TextView v, double from, double to, String ds, boolean whole, String u, ValueAnimator a) {
        if (!last[0].contentEquals(v.getText())) { a.cancel(); return; }
        // With from = 10, to = 20 and a fraction of 0.25, val is 12.5; whole rounds it to 13,
        // otherwise it shows 12.50.
        double val = from + (to - from) * (float) a.getAnimatedValue();
        last[0] = Layouts.ColoredText.join(new StringBuilder(ds), whole ? String.valueOf(Math.round(val)) : String.format(Locale.US, "%.2f", val), u); v.setText(last[0]);
    }

    static void creatorSold2(GradientDrawable bg, View row, ValueAnimator a) {
        // Uses the same rise-then-fall envelope as climbFrame: peak at 20% of the run, zero at both
        // ends.
        float k = (float) a.getAnimatedValue(), amt = k < 0.2f ? k / 0.2f : 1 - (k - 0.2f) / 0.8f;
        bg.setColor(Ui.alpha(Ui.RED, 0.16f * amt));
        bg.setStroke(dp(row.getContext(), 1), Ui.alpha(Ui.RED, 0.85f * amt));
    }

    static void dropNew2(View v) { v.setAlpha(1f); v.setTranslationY(0); v.setScaleX(1); v.setScaleY(1); }

    static void dropNew3(View v) { v.setTranslationY(0); }

    /**
     * done may be null; the view is removed either way.
     */
    static void faceDone2(ViewGroup stage, FrameLayout f, Runnable done) { stage.removeView(f); if (done != null) done.run(); }

    static void fan2(View b) { b.setTranslationX(0); }
    private static void fanDownStep(View b) { b.setTranslationY(0); b.setAlpha(1); }
    private static void fireRun(Runnable settle, View b) { floatUp(b); settle.run(); }
    static void floatUp2(ViewGroup overlay, TextView label) { overlay.getOverlay().remove(label); }

    private static void floatStep(TextView label, float spread, View host, ViewGroup overlay) {
        // The label fades while drifting sideways by spread and rising 140 dp, then leaves the
        // overlay so finished labels don't pile up.
        label.animate().alpha(0).translationX(spread).translationY(-dp(host.getContext(), 140))
                .setStartDelay(0).setDuration(1100).withEndAction(() -> floatUp2(overlay, label)).start();
    }

    static void followers2(ViewGroup stage, TextView label) { stage.getOverlay().remove(label); }

    private static void glideFrame(int fx, int tx, int fy, int ty, Drawable hl, int fw, int tw, int fh, int th, ValueAnimator a) {
        // Left, top, width and height are each interpolated linearly; with fx = 0, tx = 100, fw =
        // 40, tw = 60 and f = 0.5, the box runs from 50 to 100.
        float f = (float) a.getAnimatedValue(); int l = (int) (fx + (tx - fx) * f), t = (int) (fy + (ty - fy) * f);
        hl.setBounds(l, t, l + (int) (fw + (tw - fw) * f), t + (int) (fh + (th - fh) * f));
    }

    /**
     * The view is detached only when its parent is a ViewGroup; otherwise nothing happens.
     */
    static void gone2(View c) { if (c.getParent() instanceof ViewGroup) ((ViewGroup) c.getParent()).removeView(c); }
    private static void runKey(View b, Drawable cas) { b.setBackground(cas); }

    private static void lettersFrame(String name, TextView v, List atoms, ValueAnimator a) {
        // The animation stops as soon as the label no longer shows name.
        if (!name.contentEquals(v.getText())) { a.cancel(); return; }
        float p = (float) a.getAnimatedValue();
        // Each atom starts once p passes its delay, and its progress is clamped to 0..1 before
        // easing, so atoms with larger delays come in later.
        for (Rise atom : (List<Rise>) atoms) atom.p = Motion.EASE.getInterpolation(Math.max(0, Math.min(1, p - atom.delay)));
        v.invalidate();
    }

    static void newLine2(View field) {
        // Putting the pivot on the right edge makes the field grow leftward from its end.
        field.setPivotX(field.getWidth()); field.animate().scaleX(1).setDuration(600).setInterpolator(Motion.EASE).start();
    }

    static void newLine3(View field) { field.animate().scaleX(1).setDuration(600).setInterpolator(Motion.EASE).start(); }

    static void newsWobble(FrameLayout v, ValueAnimator a) {
        // sin(5πk) gives two and a half swings, and (1 - k) shrinks them to zero; at k = 0.1 the
        // rotation is 16 × 1 × 0.9 = 14.4 degrees.
        float k = (float) a.getAnimatedValue(); v.setRotation((float) (16 * Math.sin(k * Math.PI * 5) * (1 - k)));
    }

    /**
     * When Ui.RED is passed it is replaced with a grey; any other color is used as given.
     */
    static void showCount(TextView v, int swap) { v.setTextColor(swap == Ui.RED ? 0xFFB8B8B8 : swap); }

    static void runShow(String text, TextView label, CharSequence keep, int ink) {
        // The kept text and color come back only if the label still shows text.
        if (text.contentEquals(label.getText())) { label.setText(keep); label.setTextColor(ink); }
    }

    static void noteView(View p) { gone(p); }
    /**
     * Returns true once the note has been removed from its parent.
     */
    static boolean isNote(View nt) { return nt.getParent() == null; }

    private static void pulseNote(FrameLayout nt) { nt.setAlpha(1f); nt.setScaleX(1); nt.setScaleY(1); }

    static void noteSettle(FrameLayout nt) { gone(nt); }

    static void pageIn2(View b) { b.setTranslationX(0); }

    /**
     * In right-to-left layouts the pivot sits on the right edge, so the pop scales from the
     * leading side.
     */
    private static void popView(View label, boolean rtl) { label.setPivotX(rtl ? label.getWidth() : 0); }

    private static void runPop(View label) {
        label.setAlpha(1f); label.setScaleX(1); label.setScaleY(1); label.setTranslationX(0);
    }

    static void updateRipple(RippleDrawable r, float max, ValueAnimator a) {
        // Radius grows linearly to max while alpha falls from 80 to 0; at f = 0.25 the radius is
        // max/4 and alpha is 60.
        float f = (float) a.getAnimatedValue(); r.r = max * f; r.alpha = (int) (80 * (1 - f)); r.invalidateSelf();
    }

    /**
     * then is run unguarded, so callers must pass a non-null Runnable.
     */
    static void scan2(ViewGroup parent, FrameLayout drawer, Runnable then) { parent.removeView(drawer); then.run(); }

    private static void scanStep(View introLabel, Views.Icon introIc, Context ctx, FrameLayout drawer, TextView titleIc, ViewGroup parent, Runnable then) {
        introLabel.setVisibility(View.GONE); introIc.setKind("shield");
        ImageView mark = new ImageView(ctx); Tick tick = new Tick(ctx); mark.setImageDrawable(tick);
        // The tick mark is a 30 dp square centered in the drawer.
        drawer.addView(mark, new FrameLayout.LayoutParams(dp(ctx, 30), dp(ctx, 30), Gravity.CENTER));
        tick.play(0); titleIc.setText("Looks right"); titleIc.setTextColor(Ui.GREEN);
        // The drawer stays up for 650 ms so the tick and the Looks right title can be seen before
        // it is removed.
        drawer.postDelayed(() -> scan2(parent, drawer, then), 650);
    }

    static void scanWithIcon(View introLabel, Context ctx, Views.Icon introIc, FrameLayout drawer, TextView titleIc, ViewGroup parent, Runnable then) {
        // The intro label lifts 34 dp over 520 ms, and only after that does the confirm step swap
        // in the shield and tick.
        introLabel.animate().translationY(-dp(ctx, 34)).setDuration(520).withEndAction(
                () -> scanStep(introLabel, introIc, ctx, drawer, titleIc, parent, then)).start();
    }

    static void searchOpen2(View p) { p.setScaleY(1); p.setAlpha(1); }
    static void searchOpen3(View label) { label.setAlpha(1); label.setTranslationY(0); }

    static void sentText(TextView label, CharSequence keep, int ink) {
        if ("Sent".contentEquals(label.getText())) { label.setText(keep); label.setTextColor(ink); }
    }

    static void sentIcon(ViewGroup overlay, Views.Icon ic) { overlay.getOverlay().remove(ic); }

    static void updateViewOffset(View v, float amp, ValueAnimator a) {
        // d covers three full sine cycles, and damp shrinks both the sideways shake and the tilt
        // (up to 1.2 degrees) to zero by the end.
        float k = (float) a.getAnimatedValue(); double d = k * Math.PI * 6, damp = 1f - k;
        v.setTranslationX((float) (Math.sin(d) * amp * damp)); v.setRotation((float) (Math.sin(d) * 1.2 * damp));
    }

    private static void shineUpdate(Shine sheen, ValueAnimator a) {
        sheen.k = (float) a.getAnimatedValue(); sheen.invalidateSelf();
    }

    static void shine2(Shine sheen, View v, long delay) {
        // Bounds are taken from the view's size when this runs, so a view that has not been laid
        // out yet gets empty bounds and shows no sheen.
        sheen.setBounds(0, 0, v.getWidth(), v.getHeight()); v.getOverlay().add(sheen);
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(1300);
        a.setStartDelay(delay); a.addUpdateListener(anim -> shineUpdate(sheen, anim));
        a.addListener(new AnimatorListenerAdapter() {
            // The sheen is removed from the overlay when the run ends, so repeated calls don't
            // stack drawables.
            @Override public void onAnimationEnd(Animator a) { v.getOverlay().remove(sheen); }
        }); a.start();
    }

    private static void sliderStep(TextView[] dots, ValueAnimator a) {
        float p = (float) a.getAnimatedValue();
        // Each dot is brightest when p is at i + 0.5 and fades over one unit; at p = 1.0 dots 0
        // and 1 are at 0.64 and dot 2 stays at the 0.28 floor. dots needs at least three entries.
        for (int i = 0; i < 3; i++) { float d = Math.abs(p - i - 0.5f); dots[i].setAlpha(0.28f + 0.72f * Math.max(0, 1 - d)); }
    }

    static void slider2(ValueAnimator[] dotsAnim, TextView[] dots) {
        // dotsAnim[0] is a single holder, so only one repeating animator ever starts, and only
        // when on() returns true.
        if (dotsAnim[0] == null && on()) {
            ValueAnimator d = ValueAnimator.ofFloat(0, 3).setDuration(1500);
            d.setRepeatCount(ValueAnimator.INFINITE); d.addUpdateListener(anim -> sliderStep(dots, anim));
            d.start(); dotsAnim[0] = d;
        }
    }

    static void applySelection(View fillW, TextView thumbLabel, LinearLayout labels, int[] ticks) {
        ViewGroup.LayoutParams lp = fillW.getLayoutParams(); lp.width = 0; fillW.setLayoutParams(lp);
        // ticks[0] is zeroed so the quarter-step haptics play again on the next drag.
        thumbLabel.setAlpha(1f); labels.setAlpha(1f); ticks[0] = 0;
    }

    private static void slideIn(FrameLayout thumb) {
        thumb.animate().scaleX(1f).scaleY(1f).setDuration(200).setInterpolator(new OvershootInterpolator(2)).start();
    }

    static void runSlider(FrameLayout thumb, Runnable cancel) {
        // The knob slides home over 300 ms while cancel runs straight away.
        thumb.animate().translationX(0).setDuration(300).start(); cancel.run();
    }

    static boolean sliderTouch(FrameLayout rail, int tLabelW, int thumbW, float[] dragX, float[] thumbX, float[] velocity, long[] lastT, FrameLayout thumb, View fillW, TextView thumbLabel, LinearLayout labels, int[] ticks, Context ctx, TextView tap, Runnable cancel, View v, MotionEvent e) {
        // travel is the distance the thumb can move: rail width minus the label width and two
        // thumb widths.
        int available = rail.getWidth() - tLabelW; float travel = available - 2 * thumbW;
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Stops parent views from intercepting the touch stream, so a scrolling container
            // doesn't take over the drag.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            // thumbX is reset to 0 on the assumption that the thumb starts at rest; later moves
            // are measured from this raw X.
            dragX[0] = e.getRawX(); thumbX[0] = 0; velocity[0] = 0; lastT[0] = e.getEventTime();
            thumb.animate().cancel(); thumb.animate().scaleX(1.06f).scaleY(1.06f).setDuration(120).start();
            AppFeel.tick(thumb); return true;
        case MotionEvent.ACTION_MOVE:
            float raw = Math.max(0, Math.min(travel, e.getRawX() - dragX[0]));
            // Smoothed drag speed in px per ms, used on release to detect a flick.
            long dt = Math.max(1, e.getEventTime() - lastT[0]);
            // The new speed gets 0.6 weight and the old 0.4; a 30 px move in 10 ms (3 px/ms) after
            // a speed of 1 gives 1.8 + 0.4 = 2.2.
            velocity[0] = (raw - thumbX[0]) / dt * 0.6f + velocity[0] * 0.4f;
            lastT[0] = e.getEventTime();
            thumbX[0] = raw;
            thumb.setTranslationX(thumbX[0]);
            ViewGroup.LayoutParams lp2 = fillW.getLayoutParams();
            // The fill covers the label, both thumb widths and the distance dragged, so it follows
            // the thumb's trailing edge.
            lp2.width = (int) (thumbX[0] + tLabelW + 2 * thumbW); fillW.setLayoutParams(lp2);
            float frac = thumbX[0] / Math.max(1, travel);
            thumbLabel.setAlpha(1f - 0.75f * frac); labels.setAlpha(1f - frac);
            // The small 0.001 lets a fraction that float rounding leaves just under a quarter mark
            // still count; frac = 0.5 gives want = 2.
            int want = (int) Math.floor(frac * 4 + 0.001); // quarter steps, felt on the way forward only
            // Ticks fire only when crossing 1, 2 or 3 forward; dragging back lowers ticks[0], so
            // the same mark ticks again when crossed forward.
            if (want > ticks[0] && want < 4) { ticks[0] = want; AppFeel.tick(thumb); }
            else if (want < ticks[0]) ticks[0] = want;
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // On release, a full pull or a fast flick past 55% commits; a cancel always snaps back.
            if (e.getActionMasked() == MotionEvent.ACTION_UP)
                thumbX[0] = Math.max(thumbX[0], Math.max(0, Math.min(travel, e.getRawX() - dragX[0])));
            // A throw needs at least 55% of travel and a smoothed speed above dp(ctx, 1) px per
            // ms.
            boolean thrown = thumbX[0] >= 0.55f * travel && velocity[0] > dp(ctx, 1) / 1f;
            // Commits on ACTION_UP only, when within 6 dp of the end or thrown; a cancel always
            // goes to the snap-back branch.
            if ((thumbX[0] >= travel - dp(ctx, 6) || thrown) && e.getActionMasked() == MotionEvent.ACTION_UP) {
                thumb.setTranslationX(travel);
                ViewGroup.LayoutParams lp3 = fillW.getLayoutParams();
                lp3.width = ViewGroup.LayoutParams.MATCH_PARENT; fillW.setLayoutParams(lp3);
                AppFeel.trade(thumb);
                thumb.animate().scaleX(1.18f).scaleY(1.18f).setDuration(110)
                        .withEndAction(() -> slideIn(thumb)).start();
                // performClick runs whatever click handling tap has, so the slider works through
                // that view's existing action.
                tap.performClick();
                // The knob stays at the end for 700 ms before returning and running cancel.
                thumb.postDelayed(() -> runSlider(thumb, cancel), 700);
            } else {
                thumb.animate().translationX(0).scaleX(1).scaleY(1).setDuration(320).setInterpolator(new OvershootInterpolator(1.4f)).start();
                cancel.run();
            }
            return true;
        }
        // Actions other than down, move, up and cancel are not consumed.
        return false;
    }

    static void resetStarPop(View star) {
        star.animate().scaleX(1).scaleY(1).setDuration(380).setInterpolator(new OvershootInterpolator(3)).start();
    }

    private static void popStar(ViewGroup host, View star) { host.getOverlay().remove(star); }

    private static void starPopRay(View star, double a, float r, ViewGroup host) {
        // a is an angle in radians measured clockwise from straight up: a = 0 moves the star r px
        // up, and a = π/2 moves it r px right.
        star.animate().alpha(0).translationX((float) (Math.sin(a) * r))
                .translationY((float) (-Math.cos(a) * r)).setDuration(420)
                .withEndAction(() -> popStar(host, star)).start();
    }

    private static void hidePill() {
        // The pill only fades and lifts 8 dp; it stays attached, and nothing happens while no pill
        // is set.
        if (pill != null) pill.animate().alpha(0).translationY(-dp(pill.getContext(), 8)).setDuration(260).start();
    }


    static void resetTranslation(View view) {
        view.setTranslationX(0f);
        view.setTranslationZ(0f);
    }

    static void tabSwitch2(View view, View other) {
        view.setTranslationX(0f);
        view.setAlpha(1f);
        if (other.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    static void removeTip(ViewGroup host, FrameLayout tip, View tapped) {
        host.removeView(tip);
    }

    static void tip3(ViewGroup host, FrameLayout tip) {
        host.removeView(tip);
    }

    private static void showTip(FrameLayout tip, ViewGroup host, TextView msg) {
        if (tip.getParent() == host) {
            msg.animate().alpha(0f).setDuration(200).withEndAction(new ActionRunner2(host, 29, tip)).start();
        }
    }

    static void topLine2() {
        topLine.animate().alpha(0f).setDuration(260).start();
    }

    /** Keeps re-checking while something on screen still loads (up to 6 s), then lets the top line go. */
    private static void topLinePoll(View view, long started, Runnable[] check, MainActivity activity) {
        if (view.isAttachedToWindow() && loading(view, 0) && SystemClock.uptimeMillis() - started < 6000L) {
            view.postDelayed(check[0], 150);
            return;
        }
        topLine(activity, false);
    }

    private static void typingDotFrame(int index, View dot, Context context, ValueAnimator animator) {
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

    static void typingInScroll(ScrollView scroll) {
        scroll.fullScroll(View.FOCUS_DOWN);
    }

    private static void typingTimeout(View view, ViewGroup host) {
        if (view.getParent() == host) {
            host.removeView(view);
        }
    }

    private static void volGlowStep(TextView view, float radius, ValueAnimator animator) {
        float value = (Float) animator.getAnimatedValue();
        float strength;
        if (value < 0.3f) {
            strength = value / 0.3f;
        } else {
            strength = 1f - (value - 0.3f) / 0.7f;
        }
        view.setShadowLayer(Math.max(0.01f, radius * strength), 0f, 0f, Ui.alpha(Ui.GREEN, strength * 0.95f));
    }

    static void stylePick(GradientDrawable face, Context context, GradientDrawable edge,
            TextView label, FrameLayout card) {
        face.setStroke(dp(context, 1f), Ui.GREEN);
        edge.setStroke(dp(context, 1f), Ui.GREEN);
        label.setTextColor(Ui.GREEN);
        label.setElevation(dp(context, 3f));
        label.setOutlineSpotShadowColor(Ui.GREEN);
        card.setElevation(dp(context, 3f));
        card.setOutlineSpotShadowColor(Ui.GREEN);
    }

    static void resetStage(MainActivity activity) {
        offline(activity);
    }

    static void welcome3(ViewGroup host, LinearLayout layout) {
        host.removeView(layout);
    }

    private static void showWelcome(LinearLayout layout, Activity activity, ViewGroup host) {
        layout.animate().alpha(0f).translationY(-dp(activity, 8f)).setDuration(450)
                .withEndAction(new ActionRunner2(host, 24, layout)).start();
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
        removeTip(host, tip, tapped);
    }

    public static void onBack(MainActivity activity) {
        resetStage(activity);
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
        resetTranslation(view);
    }

    public static boolean onNoteLongPress(View view) {
        return isNote(view);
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
            hint.postDelayed(new DeferredCall2(msg, hint, was, hc), 2600);
        }
    }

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
  a.addUpdateListener(new AnimatorUpdater(d, reach, 0));
  a.addListener(new AnimatorListenerAdapter() {
   // Removes the ring from the overlay once the animation ends, so no drawable is left behind.
   @Override public void onAnimationEnd(Animator anim) { v.getOverlay().remove(d); }
  });
  a.start();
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
  // a bubble that leaves the window drops its per-bubble and per-root bookkeeping
  bubble.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
   @Override public void onViewAttachedToWindow(View v) {}
   @Override public void onViewDetachedFromWindow(View v) {
    said.remove(v);
    for (List<View> s : live.values()) s.remove(v);
   }
  });
 }

 // entry points for the deferred tasks; the work itself lives in the run* methods
 public static void topLineNow() {
  topLine2();
 }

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
  stylePick(shell, ctx, tint, label, tile);
 }

 public static void typingInNow(ScrollView scroll) {
  typingInScroll(scroll);
 }

 public static void shakeNow(View v, float by, ValueAnimator anim) {
  updateViewOffset(v, by, anim);
 }

 public static void floatUpNow(ViewGroup host, TextView label) {
  floatUp2(host, label);
 }

 public static void noteNow(View v) {
  noteView(v);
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

    /*
     * Supplies small view effects shared across screens: a shake, a diagonal shine, slide-ins, a
     * slide-to-confirm control, a star burst, a step indicator, tab transitions, a tooltip, a top
     * progress bar, a typing bubble and a volume glow. Most entry points check on() first and either
     * return or skip the motion when it is false. State is static and shared by every caller: stepsWas
     * remembers the last step drawn, topLine holds one reusable bar, dotsAway tracks pending bubble
     * removals, volSeen remembers the last volume per key, and netFor with netHeard pair an activity
     * with its network callback until unwatchNetwork clears them. Several effects are placed on the
     * root view or its overlay using getLocationInWindow, and endless animators start on attach and
     * stop on detach.
     *
     * Every member is static, so the bar, the step memory and the volume cache are shared by all
     * screens in the process.
     */

    // ── 1 Shake + snap ──
    public static void shake(View v, long ms) {
        // A plain 0 to 1 progress value drives a hand-computed wobble instead of keyframes.
        android.animation.ValueAnimator a = android.animation.ValueAnimator.ofFloat(0, 1);
        a.setDuration(ms);
        final float amp = dp(v.getContext(), 6);
        a.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(android.animation.ValueAnimator va) {
                float t = (Float) va.getAnimatedValue();
                // sin(t·π·6.5) gives 3.25 full swings over the run, and the (1 - t) factor shrinks
                // them linearly to nothing, so at t = 0.5 the offset is at most half of amp;
                // rotation follows at 0.35 degrees per pixel of offset.
                float dec = (float) Math.sin(t * Math.PI * 6.5f) * amp * (1f - t);
                v.setTranslationX(dec);
                v.setRotation(dec * 0.35f);
            }
        });
        a.addListener(new android.animation.AnimatorListenerAdapter() {
            // Both properties are reset because the last frame may not land exactly on t = 1,
            // which would leave a small offset behind.
            public void onAnimationEnd(android.animation.Animator an) { v.setTranslationX(0); v.setRotation(0); }
        });
        a.start();
    }

    // ── 2 Diagonal shine ──
    public static final class Shine extends android.graphics.drawable.Drawable {
        final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        /**
         * k is sweep progress from 0 to 1; the starting value of -1 means not started, so nothing
         * is drawn during the start delay.
         */
        float k = -1f;
        @Override
        public void draw(android.graphics.Canvas c) {
            if (k < 0) return;
            android.graphics.Rect b = getBounds();
            float w = b.width();
            // The band starts 0.6 widths left of the bounds and travels 2.2 widths: at k = 0 the
            // gradient spans left-0.6w to left-0.1w, fully outside; at k = 1 it spans left+1.6w to
            // left+2.1w, outside again, so the shine enters and leaves cleanly.
            float x0 = b.left - w * 0.60f + (w * 2.20f) * k;
            // Ending the gradient at 0.4 of the height tilts it into a diagonal; the outer stops
            // are fully transparent and only the middle is partly opaque, giving a soft streak.
            // The shader is rebuilt each frame because its position changes.
            p.setShader(new android.graphics.LinearGradient(x0, 0, x0 + w * 0.5f, b.height() * 0.4f,
                new int[]{0x00E6E6E6, 0x4DE6E6E6, 0x00E6E6E6},
                new float[]{0f, 0.5f, 1f}, android.graphics.Shader.TileMode.CLAMP));
            c.save();
            c.clipRect(b);
            c.drawRect(b, p);
            c.restore();
        }
        /**
         * Alpha and colour filters are ignored, so the streak's strength comes only from its
         * gradient colours.
         */
        @Override
        public void setAlpha(int a) {}
        @Override
        public void setColorFilter(android.graphics.ColorFilter f) {}
        /**
         * Reported as translucent because most of the drawable is transparent.
         */
        @Override
        public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    public static void shine(final View v, long delay) {
        if (!on() || v == null) return;
        final Shine s = new Shine();
        // Posting runs the swap later from the view's message queue, and the foreground read at
        // that moment is the one restored afterwards, so the shine only borrows the slot.
        v.post(() -> {
            android.graphics.drawable.Drawable old = v.getForeground();
            v.setForeground(s);
            android.animation.ValueAnimator a = android.animation.ValueAnimator.ofFloat(0, 1);
            a.setStartDelay(delay);
            a.setDuration(720);
            // Each frame stores the progress and invalidates the drawable so draw() reruns with
            // the band in its new place.
            a.addUpdateListener(va -> { s.k = (Float) va.getAnimatedValue(); s.invalidateSelf(); });
            a.addListener(new android.animation.AnimatorListenerAdapter() {
                public void onAnimationEnd(android.animation.Animator an) { v.setForeground(old); }
            });
            a.start();
        });
    }

    // ── 3 Slide in from below ──
    public static void slideUp(View v) {
        if (!on()) return;
        // The view starts invisible and offset downward, then rises and fades in over 520 ms;
        // overshoot tension 0.9 lets it pass its rest position slightly before settling.
        v.setAlpha(0f);
        v.setTranslationY(dp(v.getContext(), 40));
        v.animate().alpha(1f).translationY(0f).setDuration(520).setInterpolator(new android.view.animation.OvershootInterpolator(0.9f)).start();
    }

    // ── 5 Slider actions ──
    public static View slider(final TextView row, final int tint) {
        final Context cx = row.getContext();
        // Parent, index and layout params are captured before the row is detached, so the slider
        // can later take exactly its place.
        final ViewGroup par = (ViewGroup) row.getParent();
        final int at = par == null ? -1 : par.indexOfChild(row);
        final android.view.ViewGroup.LayoutParams lp = row.getLayoutParams();
        if (par != null) par.removeView(row);

        // H is the slider height, CIRCLE the knob diameter and PAD the gap between the knob and
        // the left edge.
        final int H = dp(cx, 56), CIRCLE = dp(cx, 48), PAD = dp(cx, 4);
        FrameLayout slider = new FrameLayout(cx);
        slider.setBackground(Ui.lit(cx, tint, 14));
        slider.setClipToOutline(true);
        View fill = new View(cx);
        android.graphics.drawable.GradientDrawable gr = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{Ui.alpha(tint, 0.02f), Ui.alpha(tint, 0.22f)});
        gr.setCornerRadius(Ui.cornerPx(cx, 14));
        fill.setBackground(gr);
        // The fill begins with zero width; the drag code sizes it to trail the knob.
        slider.addView(fill, new FrameLayout.LayoutParams(0, -1));

        row.setBackground(null);
        // Taps on the label no longer act; the row's own click action is reached only through
        // performClick after a completed slide.
        row.setClickable(false);
        row.setGravity(Gravity.CENTER);
        // A left padding of two gaps plus the knob diameter keeps the centred, ellipsized label
        // clear of the knob at rest.
        row.setPadding(PAD * 2 + CIRCLE, 0, dp(cx, 40), 0);
        row.setSingleLine(true);
        row.setEllipsize(TextUtils.TruncateAt.END);
        slider.addView(row, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout chev = new LinearLayout(cx);
        chev.setGravity(Gravity.CENTER_VERTICAL);
        final TextView[] cs = new TextView[3];
        for (int i = 0; i < 3; i++) {
            cs[i] = Ui.text(cx, "›", 20, tint, true);
            cs[i].setIncludeFontPadding(false);
            chev.addView(cs[i]);
        }
        final FrameLayout.LayoutParams chevLp = new FrameLayout.LayoutParams(
            -2, -1, Gravity.END | Gravity.CENTER_VERTICAL);
        chevLp.rightMargin = dp(cx, 16);
        slider.addView(chev, chevLp);

        // Chevron shimmer, running only while the slider is attached.
        final android.animation.ValueAnimator[] ch = new android.animation.ValueAnimator[1];
        final Runnable pulse = new Runnable() { public void run() {
            // The null check makes repeated attach events reuse the running animator rather than
            // stack a second one.
            if (ch[0] != null) return;
            ch[0] = android.animation.ValueAnimator.ofFloat(0, 1);
            ch[0].setDuration(1500);
            ch[0].setRepeatCount(android.animation.ValueAnimator.INFINITE);
            ch[0].addUpdateListener(va -> {
                float t = (Float) va.getAnimatedValue();
                for (int i = 0; i < 3; i++) {
                    // Each chevron lags the previous one by 0.22 of the cycle, so brightness seems
                    // to travel across them; |sin| keeps alpha between 0.18 and 1.0. At t = 0.5
                    // chevron 0 is fully lit while chevron 2 gets 0.18 + 0.82·|sin(0.06π)| ≈ 0.33.
                    float d = t - i * 0.22f;
                    cs[i].setAlpha(0.18f + 0.82f * (float) Math.abs(Math.sin(d * Math.PI)));
                }
            });
            ch[0].start();
        }};
        slider.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View w) { pulse.run(); }
            public void onViewDetachedFromWindow(View w) {
                // Cancelling and clearing on detach stops the endless repeat off-screen and lets
                // the next attach start a fresh animator.
                if (ch[0] != null) { ch[0].cancel(); ch[0] = null; }
            }
        });

        final FrameLayout knob = new FrameLayout(cx);
        knob.setBackground(Ui.lit(cx, tint, 8, 1.8f));
        TextView ko = Ui.text(cx, "›", 28, tint, true);
        ko.setGravity(Gravity.CENTER);
        ko.setIncludeFontPadding(false);
        ko.setPadding(dp(cx, 2), 0, 0, dp(cx, 3));
        knob.addView(ko, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(CIRCLE, CIRCLE, Gravity.START | Gravity.CENTER_VERTICAL);
        kp.leftMargin = PAD;
        slider.addView(knob, kp);

        // One-element arrays let the anonymous listener keep the touch-down position, its time and
        // the last success time between events.
        final float[] x0 = {0}, y0 = {0};
        final long[] tm = {0}, fired = {0};
        knob.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, android.view.MotionEvent e) {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the knob itself moves while
                        // dragged, which would shift any view-relative position.
                        x0[0] = e.getRawX(); y0[0] = e.getRawY(); tm[0] = SystemClock.uptimeMillis();
                        v.setPressed(true); return true;
                    case android.view.MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - x0[0];
                        // Leftward movement is clamped away, so only rightward drag counts.
                        if (dx < 0) dx = 0;
                        // Beyond 120 px the drag is damped to 40 %: a finger 220 px to the right
                        // yields 120 + 100·0.4 = 160 px of knob travel.
                        dx *= (dx > 120) ? (120 + (dx - 120) * 0.4f) / dx : 1f;
                        knob.setTranslationX(dx);
                        // The fill reaches the knob's right edge: knob diameter plus travel plus
                        // the left gap.
                        fill.getLayoutParams().width = (int)(CIRCLE + dx + PAD);
                        fill.requestLayout();
                        // The chevrons' right margin grows by 60 % of the travel, so they shift
                        // left as the knob advances.
                        chevLp.rightMargin = dp(cx, 16) + (int)(dx * 0.6f);
                        chev.setLayoutParams(chevLp);
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        float traveled = knob.getTranslationX();
                        // A slide counts only when the knob travelled at least 96 px, the gesture
                        // took under 1500 ms, the finger ended within 260 px of where it went
                        // down, and more than 700 ms passed since the last success, which blocks
                        // double firing. A cancel is judged the same way as a lift.
                        boolean done = traveled >= 96
                            && SystemClock.uptimeMillis() - tm[0] < 1500
                            && Math.hypot(e.getRawX() - x0[0], e.getRawY() - y0[0]) < 260
                            && SystemClock.uptimeMillis() - fired[0] > 700;
                        android.animation.ValueAnimator back = android.animation.ValueAnimator.ofFloat(traveled, 0);
                        // Spring-back takes 0.8 ms per pixel, clamped to 240–520 ms: 160 px gives
                        // 128, raised to 240; 500 px gives 400.
                        back.setDuration((long)(Math.max(240, Math.min(520, traveled * 0.8f))));
                        back.setInterpolator(Motion.OUT);
                        // Each frame mirrors the drag layout so the fill and chevrons follow the
                        // returning knob.
                        back.addUpdateListener(va -> {
                            float nv = (Float) va.getAnimatedValue();
                            knob.setTranslationX(nv);
                            fill.getLayoutParams().width = (int)(CIRCLE + nv + PAD);
                            fill.requestLayout();
                            chevLp.rightMargin = dp(cx, 16) + (int)(nv * 0.6f);
                            chev.setLayoutParams(chevLp);
                        });
                        back.start();
                        if (done) {
                            fired[0] = SystemClock.uptimeMillis();
                            // The knob shows a tick for 900 ms, then its arrow again.
                            ko.setText("✓");
                            knob.postDelayed(() -> ko.setText("›"), 900);
                            runSlider(slider, row::performClick);
                        } else {
                            // A failed slide squashes the knob to 72 % and springs it back as
                            // feedback that nothing fired.
                            knob.setScaleX(0.72f); knob.setScaleY(0.72f);
                            knob.animate().scaleX(1f).scaleY(1f).setDuration(260)
                                .setInterpolator(new android.view.animation.OvershootInterpolator(4f)).start();
                        }
                        return true;
                }
                return true;
            }
        });

        // Height is fixed at H and width matches the parent; only the margins carry over from the
        // row's old params.
        ViewGroup.MarginLayoutParams nlp = new LinearLayout.LayoutParams(-1, H);
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
            nlp.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
        }
        // Re-inserting at the saved index keeps sibling order; with no parent the params are only
        // attached for whoever adds the slider later.
        if (par != null) par.addView(slider, at, nlp); else slider.setLayoutParams(nlp);
        return slider;
    }

    // ── 6 Star pop ──
    public static void starPop(final View star) {
        if (!on() || star == null) return;
        // Cancelling and resetting scale lets a repeated call restart the pop from full size
        // instead of mid-shrink.
        star.animate().cancel();
        star.setScaleX(1f); star.setScaleY(1f);
        // The star shrinks to 60 % over 200 ms, then resetStarPop takes over.
        star.animate().scaleX(0.6f).scaleY(0.6f).setDuration(200).withEndAction(() -> resetStarPop(star)).start();
        View root = star.getRootView();
        if (!(root instanceof ViewGroup)) return;
        // The star's centre in window coordinates is where every ray starts.
        int[] wl = new int[2]; star.getLocationInWindow(wl);
        final float px = wl[0] + star.getWidth() / 2f, py = wl[1] + star.getHeight() / 2f;
        final ViewGroup host = (ViewGroup) root;
        // Eight rays are spaced 45 degrees apart.
        for (int i = 0; i < 8; i++) {
            final View r = new View(star.getContext());
            r.setBackground(Ui.box(star.getContext(), 0xFF2EE6A8, 0xFF2EE6A8, 2));
            int w = dp(star.getContext(), 3), L = dp(star.getContext(), 10);
            // Overlay views are never laid out by the host, so each ray gets explicit bounds
            // centred on the star, 3 by 10 in dp units.
            host.getOverlay().add(r);
            r.layout((int)px - w / 2, (int)py - L / 2, (int)px + w / 2, (int)py + L / 2);
            r.setPivotX(w / 2f); r.setPivotY(L / 2f);
            final double a = Math.toRadians(i * 45);
            r.setRotation(i * 45); r.setAlpha(0f);
            final float start = dp(star.getContext(), 9), dist = dp(star.getContext(), 24);
            // The offset (sin a, -cos a) puts ray 0 straight above the centre and ray 2 to its
            // right, matching its rotation of i·45 degrees so every ray points outward.
            r.setTranslationX((float) (Math.sin(a) * start));
            r.setTranslationY((float) (-Math.cos(a) * start));
            // Each ray fades in after 90 ms, then starPopRay receives its angle, travel distance
            // and host.
            r.animate().alpha(1f).setStartDelay(90).setDuration(160)
                .withEndAction(() -> starPopRay(r, a, dist, host)).start();
        }
    }

    // ── 7 Step indicator ──
    public static View steps(Context cx, int step) {
        final int from = stepsWas >= 0 ? stepsWas : step;  // animate from the step shown last time
        // Saving the new step here is what the next call animates from.
        stepsWas = step;
        String[] names = {"Your email", "Email code", "Done"};
        FrameLayout box = new FrameLayout(cx);
        box.setPadding(0, dp(cx, 4), 0, dp(cx, 14));
        View line = new View(cx); line.setBackgroundColor(0x24A8A8A8);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, dp(cx, 2), Gravity.TOP);
        lp.topMargin = dp(cx, 9); lp.leftMargin = lp.rightMargin = dp(cx, 6);
        box.addView(line, lp);
        View done = new View(cx); done.setBackgroundColor(Ui.GREEN);
        done.setElevation(dp(cx, 3f)); done.setOutlineSpotShadowColor(Ui.GREEN);
        // The fill copies the track's params so it lies exactly over it.
        box.addView(done, new FrameLayout.LayoutParams(lp));
        LinearLayout dots = new LinearLayout(cx);
        for (int i = 0; i < 3; i++) {
            LinearLayout col = new LinearLayout(cx); col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(i == 0 ? Gravity.START : (i == 2 ? Gravity.END : Gravity.CENTER_HORIZONTAL));
            View dd = new View(cx);
            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
            g.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            // Dots before the current step are filled green, the current one is only ringed green,
            // and later ones are dark with a grey ring; for step 1, dot 0 is filled, dot 1 ringed
            // and dot 2 grey.
            g.setColor(i < step ? Ui.GREEN : 0xFF0C0C0C);
            g.setStroke(dp(cx, 1.5f), i <= step ? Ui.GREEN : 0x4DA8A8A8);
            dd.setBackground(g);
            col.addView(dd, new LinearLayout.LayoutParams(dp(cx, 12), dp(cx, 12)));
            TextView n = Ui.text(cx, names[i], 11, i <= step ? Ui.MUTED : Ui.DIM, false);
            n.setPadding(0, dp(cx, 5), 0, 0);
            col.addView(n);
            dots.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
            if (i == step && step != from && on()) {  // pop the dot when the step changes
                // The pop waits 500 ms, so it lands near the end of the fill's 600 ms growth.
                dd.setScaleX(0.4f); dd.setScaleY(0.4f);
                dd.animate().scaleX(1f).scaleY(1f).setStartDelay(500).setDuration(400)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(2f)).start();
            }
        }
        box.addView(dots, new FrameLayout.LayoutParams(-1, -2));
        // Once laid out, size the fill to the track and grow it to the current step.
        box.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int a, int b, int c, int d, int e, int f, int g2, int h2) {
                // Removing the listener first makes this run once, on the first layout, even
                // though the params change below triggers another pass.
                box.removeOnLayoutChangeListener(this);
                float lw = line.getWidth();
                // With three dots the fill scale is step/2: step 0 is empty, step 1 half, step 2
                // the whole track, so moving from 0 to 1 grows it from 0 to 0.5 out of the left
                // edge. When on() is false the duration is 0 and it jumps.
                done.setPivotX(0); done.setScaleX(from / 2f);
                done.animate().scaleX(step / 2f).setDuration(on() ? 600 : 0)
                    .setInterpolator(Motion.EASE).start();
                android.view.ViewGroup.LayoutParams dl = done.getLayoutParams();
                // Setting the fill to the track's measured width makes those scale fractions
                // fractions of the track.
                dl.width = (int) lw; done.setLayoutParams(dl);
            }
        });
        return box;
    }

    // ── 8 Typing dots ──
    public static void playTypingIn(View d, ViewGroup c) { typingTimeout(d, c); }

    // ── 9 Tab slide ──
    public static void tabSwitch(View in, View out, int dir) {
        if (!on() || in == null) return;
        // A full screen width of offset starts the incoming view entirely off-screen; dir 1 brings
        // it in from the right and -1 from the left.
        float sw = in.getResources().getDisplayMetrics().widthPixels;
        // Cancelling drops pending end actions from an earlier switch, which would otherwise hide
        // or reset a view that has just become the incoming one.
        in.animate().cancel();
        // Raised Z keeps the incoming view drawn over the outgoing one during the overlap; it is
        // cleared when the slide ends.
        in.setAlpha(1f); in.setTranslationZ(2f);
        in.setTranslationX(dir * sw);
        in.animate().translationX(0).setDuration(180).setInterpolator(Motion.OUT)
          .withEndAction(() -> in.setTranslationZ(0f)).start();
        if (out != null && out != in) {
            out.animate().cancel();
            out.setVisibility(View.VISIBLE);
            out.setTranslationZ(0f);
            // The outgoing view drifts 30 % of a screen the other way while fading, then is hidden
            // with translation and alpha restored so it can be shown again unchanged.
            out.animate().translationX(-sw * 0.3f * dir).alpha(0f).setDuration(180)
               .setInterpolator(Motion.OUT)
               .withEndAction(() -> {
                   out.setVisibility(View.GONE);
                   out.setTranslationX(0f);
                   out.setAlpha(1f);
               }).start();
        }
    }

    // ── 10 Tap-anywhere tooltip ──
    public static void tip(final View target, String message) {
        final Context cx = target.getContext();
        View hostView = target.getRootView();
        if (!(hostView instanceof ViewGroup)) return;
        final ViewGroup host = (ViewGroup) hostView;
        TextView pill = Ui.text(cx, message, 12.5f, 0xFFB8B8B8, false);
        pill.setSingleLine(false);
        pill.setMaxWidth(dp(cx, 240));
        pill.setPadding(dp(cx, 12), dp(cx, 8), dp(cx, 12), dp(cx, 8));
        pill.setBackground(Ui.box(cx, 0xFF111111, Ui.alpha(Ui.PURPLE, 0.55f), 10));
        pill.setElevation(dp(cx, 10));
        // A height spec of 0 is UNSPECIFIED, so the pill wraps its text freely up to the 240-unit
        // width cap, giving its size before it is attached.
        pill.measure(View.MeasureSpec.makeMeasureSpec(dp(cx, 240), View.MeasureSpec.AT_MOST), 0);
        int[] w = new int[2]; target.getLocationInWindow(w);
        // The pill is centred over the target and clamped inside the host with a margin; with a 24
        // px margin, host width 1080 and pill width 400, a target centred at x = 1000 gives 800,
        // clamped down to 656.
        int x = Math.max(dp(cx, 8), Math.min(host.getWidth() - pill.getMeasuredWidth() - dp(cx, 8),
                  w[0] + target.getWidth() / 2 - pill.getMeasuredWidth() / 2));
        // The pill sits one margin above the target but never above the top margin, so near the
        // top it may overlap the target.
        int y = Math.max(dp(cx, 8), w[1] - pill.getMeasuredHeight() - dp(cx, 8));
        // A full-screen clickable scrim takes the next tap anywhere and removes the tooltip with
        // it.
        final FrameLayout scrim = new FrameLayout(cx);
        scrim.setClickable(true);
        scrim.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { host.removeView(scrim); }});
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        lp.leftMargin = x; lp.topMargin = y;
        scrim.addView(pill, lp);
        host.addView(scrim, new ViewGroup.LayoutParams(-1, -1));
        if (on()) {
            pill.setAlpha(0f); pill.setTranslationY(dp(cx, 8));
            pill.animate().alpha(1f).translationY(0f).setDuration(240).setInterpolator(Motion.OUT).start();
        }
        // Without a tap, the pill fades over 200 ms after 2800 ms and the scrim is then removed.
        scrim.postDelayed(() -> pill.animate().alpha(0f).setDuration(200)
                .withEndAction(() -> host.removeView(scrim)).start(), 2800);
    }

    // ── 11 Top signal line ──
    public static void topLine(MainActivity a, boolean on) {
        if (!on() || a.root == null) return;
        if (on) {
            // One static bar is reused while it sits in this activity's root; it is rebuilt if it
            // was never made or hangs under another root.
            if (topLine == null || topLine.getParent() != a.root) {
                topLine = new View(a);
                android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Ui.PURPLE_DEEP, Ui.PURPLE});
                topLine.setBackground(g);
                topLine.setElevation(dp(a, 12f));
                topLine.setOutlineSpotShadowColor(Ui.PURPLE);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, dp(a, 2), Gravity.TOP);
                a.root.addView(topLine, lp);
            }
            topLine.animate().cancel();
            topLine.setPivotX(0); topLine.setAlpha(1f);
            // Every start restarts from zero width and stops at 85 % after 1100 ms, leaving room
            // for the finishing stretch.
            topLine.setScaleX(0f);
            topLine.animate().scaleX(0.85f).setDuration(1100).setInterpolator(Motion.OUT).start();
        } else if (topLine != null && topLine.getAlpha() > 0f) {
            topLine.animate().cancel();
            // Finishing runs only on a visible bar: it fills the width in 200 ms, then fades over
            // 250 ms.
            topLine.animate().scaleX(1f).setDuration(200)
                .withEndAction(() -> {
                    if (topLine != null) topLine.animate().alpha(0f).setDuration(250).start();
                }).start();
        }
    }
    public static void topLineFor(final MainActivity a, final View results) {
        if (!on()) return;
        topLine(a, true);
        final long start = SystemClock.uptimeMillis();
        final Runnable[] poll = new Runnable[1];
        // The one-element array lets the poll runnable be passed into topLinePoll along with the
        // start time; the first check comes 350 ms later.
        poll[0] = () -> topLinePoll(results, start, poll, a);
        results.postDelayed(poll[0], 350);
    }

    // ── Typing bubble ──
    public static View typingDots(Context context) {
        LinearLayout bubble = new LinearLayout(context);
        // This tag is how typingIn and typingOut find the bubble in a group.
        bubble.setTag("zp-typing");
        bubble.setGravity(Gravity.CENTER_VERTICAL);
        bubble.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF101010);
        float r = dp(context, 14), tail = dp(context, 4);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // bottom-left corner gets the small radius, shaping a tail.
        bg.setCornerRadii(new float[]{r, r, r, r, r, r, tail, tail});
        bg.setStroke(dp(context, 1), 0xFF2B2B2B);
        bubble.setBackground(bg);
        for (int i = 0; i < 3; i++) {
            View dot = new View(context);
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            g.setColor(Ui.MUTED);
            dot.setBackground(g);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(context, 6), dp(context, 6));
            // Margins go only between dots, not after the last.
            lp.rightMargin = i < 2 ? dp(context, 4) : 0;
            bubble.addView(dot, lp);
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.setDuration(1000);
            va.setRepeatCount(ValueAnimator.INFINITE);
            final int index = i;
            // Each dot owns a repeating 1000 ms animator, and typingDotFrame receives the dot's
            // index with every frame.
            va.addUpdateListener(an -> typingDotFrame(index, dot, context, an));
            // Run the bounce only while the dot is on screen.
            dot.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View w) {
                    if (on()) va.start();
                }

                @Override
                public void onViewDetachedFromWindow(View w) {
                    va.cancel();
                }
            });
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = dp(context, 6);
        bubble.setLayoutParams(lp);
        return bubble;
    }

    public static void typingIn(ViewGroup group, ScrollView scroll) {
        // A group holds at most one bubble; an existing one is reused and not re-added or
        // re-popped.
        View dots = group.findViewWithTag("zp-typing");
        if (dots == null) {
            dots = typingDots(group.getContext());
            group.addView(dots);
            // Scrolling is posted so it runs after the new bubble is laid out and counted in the
            // content height.
            if (scroll != null) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
            pop(dots, false);
        }
        // Restart the timeout that takes the dots away.
        Runnable old = dotsAway.get(dots);
        if (old != null) dots.removeCallbacks(old);
        final WeakReference<View> shown = new WeakReference<>(dots);
        final WeakReference<ViewGroup> host = new WeakReference<>(group);
        Runnable away = () -> {
            View v = shown.get();
            ViewGroup h = host.get();
            if (v != null && h != null) typingTimeout(v, h);
        };
        // Each call replaces the pending removal, so the dots stay until 4000 ms after the latest
        // call; three calls a second apart remove them 4 s after the third.
        dotsAway.put(dots, away);
        dots.postDelayed(away, 4000);
    }

    public static void typingOut(ViewGroup group) {
        // A null group and a group without the bubble both leave nothing to remove.
        View dots = group == null ? null : group.findViewWithTag("zp-typing");
        if (dots != null) group.removeView(dots);
    }

    public static void runDropNewEnd(View view) { dropNew3(view); }

    public static void runBackDone(MainActivity activity) { goBack(activity); }

    // ── Network watch ──
    public static void unwatchNetwork(MainActivity activity) {
        // Only the activity that registered the callback may unregister it; any other caller, or a
        // second call, returns early.
        if (netHeard == null || netFor != activity) return;
        try {
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService("connectivity");
            if (cm != null) cm.unregisterNetworkCallback(netHeard);
        } catch (Exception e) {
            // already unregistered
        }
        // The fields are cleared even when unregistering threw, so they no longer point at this
        // activity.
        netHeard = null;
        netFor = null;
    }

    public static void runFanEnd(View view) { fan2(view); }

    public static void runStarPopBounce(View view) { resetStarPop(view); }

    // ── Volume glow ──
    public static void volGlow(TextView v, String s, double d) {
        // NaN values and null keys are ignored without touching the cache.
        if (Double.isNaN(d) || s == null) return;
        // After a clear every key starts fresh, so the next value for each one cannot glow.
        if (volSeen.size() > 3000) volSeen.clear();  // keep the cache bounded
        // put returns the previous value, so a first sighting never glows and only a strict rise
        // does: 10.0 then 12.5 glows, while 12.5 then 12.0 or 12.5 does not.
        Double was = volSeen.put(s, d);
        if (was != null && d > was && on()) {
            float glow = dp(v.getContext(), 12);
            ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
            a.setDuration(1300);
            a.addUpdateListener(va -> {
                float t = (Float) va.getAnimatedValue();
                // Shadow radius and colour alpha both fall linearly; halfway through, a 12-unit
                // glow is at radius 6 with half alpha.
                v.setShadowLayer(glow * (1f - t), 0f, 0f, Ui.alpha(Ui.GREEN, 1f - t));
            });
            a.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator an) {
                    // The shadow is removed outright at the end rather than left at the last
                    // frame's value.
                    v.setShadowLayer(0f, 0f, 0f, 0);
                }
            });
            a.start();
        }
    }

    public static void runSliderFire(FrameLayout layout, Runnable runnable) { runSlider(layout, runnable); }

    public static void waitRing(TextView view) {
        // The relative form puts the ring on the start side, left in left-to-right layouts and
        // right in right-to-left ones, and clears the other three sides.
        view.setCompoundDrawablesRelative(new WaitRing(view.getContext()), null, null, null);
        view.setCompoundDrawablePadding(dp(view.getContext(), 8));
    }

    /*
     * Builds the small animated pieces used around the app: a joined pair of wallet badges, a rising
     * welcome greeting, a base58 address check, an offline notice, and custom drawables, a text span
     * and a digit-box row. Each piece either returns a ready view or attaches listeners to one it is
     * given, and each animation is driven by a ViewPropertyAnimator or ValueAnimator. Every animated
     * piece first asks on(); when that is false it skips the motion and shows its finished state at
     * once. The only state shared across calls is the activity and callback of the latest network
     * registration.
     */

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
                // Picks$10 shows the offline banner on a loss and "Reconnecting" once it is back.
                Picks$10 heard = new Picks$10(activity);
                manager.registerDefaultNetworkCallback(netHeard = heard);
                // Checks the state at registration time, because onLost only reports later
                // changes; no capabilities, or none with internet, counts as a loss right away.
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
                if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    heard.onLost(null);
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

    // A note about to be shown: the text, how long it lingers, and - for a
    // trade - which coin it lands on and by how much (one right-hand readout).
    /**
     * Builder for a short notice: make fills in the text and len, coin optionally adds a coin and
     * a value, and show hands the result to Picks.note.
     */
    public static final class Note {
        Coin coin;
        /**
         * NaN until coin is called, so a Note built without coin carries no value.
         * pnl stays NaN when no result is attached, and note() then shows no P&L readout.
         */
        double pnl = Double.NaN;
        final Context ctx;
        final CharSequence text;
        final int len;

        public static Note make(Context context, CharSequence text, int len) {
            return new Note(context, text, len);
        }

        // Toast-style (Context, @StringRes, Toast duration)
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

        public static void deliver(Note nt) { nt.runShow(); }
        private void runShow() { Picks.note(this); }

        /**
         * note() builds and attaches views, so off the main thread it is posted through Net.MAIN instead
         * of being run directly.
         */
        public void show() {
            // Calls Picks.note directly on the main thread and posts it there otherwise, so show
            // can be called from any thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Picks.note(this);
                return;
            }
            Net.MAIN.post(new RunDispatcher(9, this));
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
            postDelayed(new RunDispatcher(8, this), 650L);
        }

        static void clear(CodeBoxes boxes) {
            boxes.in.setText("");
            boxes.paint(false);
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

    /*
     * Runs a realtime typing-indicator channel and three custom views: a switch with a wobbling thumb
     * and a scrolling coin ticker. Typing keeps static socket state that listen() and ping() both
     * feed. Each of them connects lazily, joins the topic once per connection and sends frames through
     * send(), which queues frames until markOpen() is called. reset() clears that state and, while
     * listeners remain, reconnects and rejoins every topic after 5 s. Spring hands its checked flips
     * to SpringThumb.kick(). Ribbon's set() precomputes row widths and offsets that onDraw() and
     * onTouchEvent() both use to map x positions to coins.
     */

    /** Typing indicators over a Realtime (Phoenix) websocket: topics are joined
     *  on demand, and frames wait in the queue until the socket is open. */
    public static final class Typing {
        /**
         * Set only by markOpen() and cleared by reset(); send() and heartbeat() read it to decide
         * between writing to the socket and queueing or stopping.
         */
        private static boolean open;
        /**
         * Starts at 1 and is post-incremented by every heartbeat, join and broadcast, so no two
         * frames from this process share a ref.
         */
        private static int ref = 1;              // Phoenix message ref, one per frame
        /**
         * Null until connect() succeeds, and again after a failed connect or reset(); a null value
         * makes connect() try again.
         */
        private static WebSocket ws;
        /**
         * Holds frames built while the socket is not open; it also serves as the lock that send()
         * and reset() share for open, ws and joined.
         */
        private static final List<String> queue = new ArrayList<>();
        private static final Map<String, On> listeners = new HashMap<>();
        /**
         * Topics joined on the current connection; reset() empties it so each topic is joined
         * again after reconnecting.
         */
        private static final Set<String> joined = new HashSet<>();
        /** Short id of this process, sent as "from" so pings can be told apart. */
        private static final String me = Long.toString(System.nanoTime() & 0xffffffL, 36);
        /**
         * Time of the last ping per topic, used by ping() to drop repeats within 2.5 s.
         */
        private static final Map<String, Long> lastSent = new HashMap<>();

        /** Hooks for the socket listener. */
        public static Map<String, On> listeners() { return listeners; }
        public static String getMyId() { return me; }
        public static List<String> queue() { return queue; }
        public static void markOpen() { open = true; }
        public static void startHeartbeat() { heartbeat(); }
        public static void resetConnection() { reset(); }

        /** Topic of a clan's channel: the last 40 letters/digits of its id. */
        public static String clan(String s) {
            if (s == null) return null;
            String id = s.replaceAll("[^A-Za-z0-9]", "");
            if (id.isEmpty()) return null;
            return "realtime:ztyping-clan-"
                + (id.length() > 40 ? id.substring(id.length() - 40) : id);
        }

        /** Topic of a coin's channel: the last 44 letters/digits of its pool. */
        public static String coin(Coin coin) {
            if (coin == null) return null;
            String pool = coin.pool;
            if (pool == null) return null;
            // Upper-casing before the filter makes pools differing only in case share one topic.
            String id = pool.toUpperCase(Locale.US).replaceAll("[^A-Za-z0-9]", "");
            if (id.isEmpty()) return null;
            return "realtime:ztyping-coin-"
                + (id.length() > 44 ? id.substring(id.length() - 44) : id);
        }

        /** Topic of a direct chat: both names lower-cased, in sorted order. */
        public static String dm(String a, String b) {
            if (a == null || b == null || a.isEmpty() || b.isEmpty()) return null;
            String x = a.toLowerCase(Locale.US), y = b.toLowerCase(Locale.US);
            // Sorting the lower-cased names gives both sides the same topic: dm("Bob", "alice")
            // and dm("alice", "bob") both yield "realtime:ztyping-dm-alice-bob".
            return "realtime:ztyping-dm-" + (x.compareTo(y) <= 0 ? x + "-" + y : y + "-" + x);
        }

        private static void connect() {
            // Only one socket at a time; later calls return at once until reset() clears ws.
            if (ws != null) return;
            try {
                OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(Net.ROUTE);
                builder.pingInterval(25L, TimeUnit.SECONDS);   // socket ping interval
                OkHttpClient client = builder.build();
                Request.Builder request = new Request.Builder();
                request.url("wss://realtime.project.example/realtime/v1/websocket?apikey=YOUR_REALTIME_ANON_KEY&vsn=1.0.0");
                ws = client.newWebSocket(request.build(), new Picks$Typing$1());
            } catch (Exception e) {
                // A failed build leaves ws null, so the next listen() or ping() tries again;
                // frames sent meanwhile wait in the queue.
                ws = null;
            }
        }

        /** Phoenix heartbeat every 25 s while the socket is open. */
        private static void heartbeat() {
            // Each run re-posts itself only while the socket is open, so the chain ends after
            // reset() and needs a fresh startHeartbeat() to begin again.
            Net.MAIN.postDelayed(new DispatchRunnable2(5), 25000L);
        }

        static void heartbeatTask() {
            if (open && ws != null) {
                send("{\"topic\":\"phoenix\",\"event\":\"heartbeat\",\"payload\":{},\"ref\":\""
                    + ref++ + "\"}");
                heartbeat();
            }
        }

        /** Joins a topic once per connection: broadcasts from others only, no acks. */
        private static void join(String topic) {
            // Set.add returns false for a topic already joined on this connection, so repeated
            // listen() or ping() calls send one phx_join.
            if (!joined.add(topic)) return;
            try {
                // Config asks for broadcasts without echo of our own frames and without acks, an
                // empty presence key and a public channel.
                JSONObject config = new JSONObject()
                    .put("broadcast", new JSONObject().put("self", false).put("ack", false))
                    .put("presence", new JSONObject().put("key", ""))
                    .put("private", false);
                send(new JSONObject().put("topic", topic).put("event", "phx_join")
                    .put("ref", String.valueOf(ref++))
                    .put("payload", new JSONObject().put("config", config)).toString());
            } catch (Exception ignored) {}
        }

        /**
         * Replaces any earlier listener for the same topic, then makes sure the socket exists and
         * the topic is joined; a null topic from clan(), coin() or dm() is ignored.
         */
        public static void listen(String topic, On on) {
            if (topic == null) return;
            listeners.put(topic, on);
            connect();
            join(topic);
        }

        /** Broadcasts "typing" on a topic, at most once every 2.5 s per topic. */
        public static void ping(String topic, String name) {
            if (topic == null) return;
            Long l = lastSent.get(topic);
            // Throttle: with a send at 1000 ms, a call at 3000 ms is dropped (2000 < 2500), and
            // one at 3600 ms goes through and restarts the window.
            if (l != null && System.currentTimeMillis() - l < 2500L) return;
            // The time is stored before connect and send, so a ping that fails to build still
            // counts against the window.
            lastSent.put(topic, System.currentTimeMillis());
            connect();
            join(topic);
            try {
                // The "from" id lets receivers tell this process's pings from others'; a null name
                // is sent as an empty string.
                JSONObject payload = new JSONObject().put("from", me)
                    .put("name", name == null ? "" : name);
                JSONObject broadcast = new JSONObject().put("type", "broadcast")
                    .put("event", "typing").put("payload", payload);
                send(new JSONObject().put("topic", topic).put("event", "broadcast")
                    .put("ref", String.valueOf(ref++)).put("payload", broadcast).toString());
            } catch (Exception ignored) {}
        }

        /** Socket lost: forget it and, while anyone listens, reconnect after 5 s. */
        private static void reset() {
            // Cleared under the queue lock so a concurrent send() sees either the old open socket
            // or the closed state, never a mix.
            synchronized (queue) {
                open = false;
                ws = null;
                joined.clear();
            }
            // With nobody listening there is no reconnect; the next listen() or ping() connects on
            // demand instead.
            if (!listeners.isEmpty()) {
                Net.MAIN.postDelayed(new DispatchRunnable2(6), 5000L);
            }
        }

        static void resetTask() {
            connect();
            // Iterates over a copy of the keys so listeners may change while topics are
            // rejoined; the joins queue until markOpen().
            for (String topic : new ArrayList<>(listeners.keySet())) join(topic);
        }

        /** Sends now when open, else queues the frame. */
        private static void send(String frame) {
            synchronized (queue) {
                // Reads ws once into a local so the check and the write use the same socket.
                WebSocket socket = ws;
                if (open && socket != null) socket.send(frame);
                else queue.add(frame);
            }
        }

        public static void stop(String topic) {
            // Only drops the listener; the topic stays in joined and the socket stays connected.
            listeners.remove(topic);
        }

        public interface On {
            void typing(String name);
        }
    }

    /** Thumb of the Spring switch: a circle, haloed when checked, that
     *  wobbles sideways when kicked. */
    public static final class SpringThumb extends android.graphics.drawable.Drawable {
        /**
         * Horizontal offset in pixels added to the thumb's centre; kickUpdate() sets it and
         * animation end resets it to 0.
         */
        float wob;
        final android.graphics.Paint p = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Paint halo = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
        final int size;
        final int pad;

        public SpringThumb(android.content.Context c) {
            size = dp(c, 26);
            pad = dp(c, 4);
            // Only the halo colour is fixed here; draw() sets the thumb fill colour on each pass
            // from the checked state.
            halo.setColor(Ui.GREEN);
        }

        /** Jelly wobble: a starter push zig-zagging around zero then settling. */
        public void kick(boolean on) {
            if (!on()) return;
            // The push direction follows the new state: right when turning on, left when turning
            // off, scaled to the thumb size.
            final float amp = dp0(on ? 7 : -7);
            android.animation.ValueAnimator a =
                android.animation.ValueAnimator.ofFloat(0f, 1f);
            // The wobble starts 150 ms after the flip and runs 420 ms, after which onAnimationEnd
            // puts the thumb back at rest.
            a.setStartDelay(150L);
            a.setDuration(420);
            a.addUpdateListener(u -> kickUpdate(amp, u));
            a.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(android.animation.Animator x) {
                    wob = 0f; invalidateSelf();
                }
            });
            a.start();
        }

        void kickUpdate(float amp, android.animation.ValueAnimator u) {
            float f = (Float) u.getAnimatedValue();
            // The sine completes 1.1 cycles over the run, and the envelope exp(-4.2f) fades it to
            // about 1.5% by the end. For example, the first peak at f ≈ 0.227 is damped to about
            // 0.385 of amp, roughly 2.7 for amp 7.
            double osc = Math.sin(f * Math.PI * 2.2) * amp;
            double env = Math.exp(-f * 4.2);
            wob = (float) (osc * env);
            invalidateSelf();
        }

        /** Scales a length given for a 26 dp thumb to this thumb's size. */
        private float dp0(float v) { return v * size / 26f; }

        @Override public boolean isStateful() { return true; }
        /**
         * Returning true and invalidating redraws on every state change, so draw() picks up
         * checked and unchecked at once.
         */
        @Override public boolean onStateChange(int[] s) { invalidateSelf(); return true; }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(android.graphics.ColorFilter cf) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }

        @Override public void draw(android.graphics.Canvas cv) {
            // Checked is found by scanning the current state set for state_checked, the same state
            // the track's StateListDrawable keys on.
            boolean checked = false;
            for (int s : getState())
                if (s == android.R.attr.state_checked) checked = true;
            android.graphics.Rect b = getBounds();
            // The circle is inset by pad on every side; the halo uses 0.6 of that inset, so it
            // stays inside the bounds.
            float r = Math.min(b.width(), b.height()) / 2f - pad;
            float cx = b.exactCenterX() + wob, cy = b.exactCenterY();
            if (checked) {   // soft green halo under an on thumb
                // Alpha 70 of 255 keeps the halo faint under the solid thumb drawn next.
                halo.setAlpha(70);
                cv.drawCircle(cx, cy, r + pad * 0.6f, halo);
            }
            p.setColor(checked ? Ui.GREEN : Ui.TEXT);
            cv.drawCircle(cx, cy, r, p);
        }
    }

    /** Springy switch: the thumb is a SpringThumb that wobbles on every flip,
     *  over a pill track built in code. */
    public static final class Spring extends Switch {
        final SpringThumb thumb;
        public Spring(android.content.Context c) {
            super(c);
            // The thumb is assigned after super() returns; setChecked() guards against the null it
            // has during construction.
            thumb = new SpringThumb(c);
            setThumbDrawable(thumb);
            setTrackDrawable(track(c));
            setShowText(false);
        }

        /** Pill track: green-tinted when checked, dark grey when off. */
        public static android.graphics.drawable.Drawable track(android.content.Context c) {
            android.graphics.drawable.StateListDrawable sl =
                new android.graphics.drawable.StateListDrawable();
            android.graphics.drawable.GradientDrawable on =
                new android.graphics.drawable.GradientDrawable();
            // A radius of 999 dp is larger than half the 26 dp height, so both ends are full
            // semicircles.
            on.setCornerRadius(dp(c, 999));
            on.setColor(Ui.alpha(Ui.GREEN, 0.20f));
            on.setStroke(dp(c, 1), Ui.alpha(Ui.GREEN, 0.75f));
            on.setSize(dp(c, 46), dp(c, 26));
            android.graphics.drawable.GradientDrawable off =
                new android.graphics.drawable.GradientDrawable();
            off.setCornerRadius(dp(c, 999));
            off.setColor(0xFF171717);
            off.setStroke(dp(c, 1), 0xFF2B2B2B);
            off.setSize(dp(c, 46), dp(c, 26));
            sl.addState(new int[]{android.R.attr.state_checked}, on);
            // The empty state set matches everything, so it must come after the checked entry or
            // it would always win.
            sl.addState(new int[0], off);
            // A 300 ms cross-fade softens the change between the off and on tracks.
            sl.setEnterFadeDuration(300);
            sl.setExitFadeDuration(300);
            return sl;
        }

        @Override public void setChecked(boolean on) {
            boolean was = isChecked();
            super.setChecked(on);
            // Wobble only on a real flip of an attached switch; the thumb is
            // still null while the super constructor runs.
            if (thumb != null && was != on && isAttachedToWindow()) thumb.kick(on);
        }
    }

    /** Coin ticker strip: rows glide left one coin at a time, resting between
     *  glides, clipped to hard edges; tapping a row opens its coin. */
    public static final class Ribbon extends View {
        /**
         * At most 20 coins, in the order given to set(); index i lines up with syms, pcts, pics,
         * widths, symW, cols and starts.
         */
        final List<Coin> coins = new ArrayList<>();
        final android.graphics.Paint sym = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Paint chg = new android.graphics.Paint(
            android.graphics.Paint.ANTI_ALIAS_FLAG);
        final float pad, gap, speed, picD;  // picD = coin-picture size
        /**
         * Pixels scrolled into the repeating row sequence; onDraw() keeps it within [0, total).
         */
        float off = 0f;                  // leftward offset into the cycle
        /**
         * Reset to 0 on lift or cancel; none of the shown code reads it.
         */
        long last = 0L;
        /** Receives the coin that was tapped. */
        public interface Open { void open(Coin c); }
        Open open;
        /**
         * Sum of all row widths, the length of one full pass; 0 means there is nothing to draw or
         * tap.
         */
        float total;
        String[] syms = new String[0], pcts = new String[0];
        String[] pics = new String[0];   // coin icon URLs (null = placeholder circle)
        float[] widths = new float[0], symW = new float[0];
        /**
         * Picture URLs already requested, so repeated set() calls do not start the same fetch
         * again.
         */
        final java.util.Set<String> asked = new java.util.HashSet<>();
        final android.graphics.Path clip = new android.graphics.Path();
        final android.graphics.RectF dst = new android.graphics.RectF();
        int[] cols = new int[0];

        // Eased glide: each step moves one row from its start, quick at
        // first and settling at the next one.
        float[] starts = new float[0];   // each row's offset in one pass
        static final long REST = 2200L;  // rest between glides
        /**
         * Index of the row the next glide moves past; wraps with the row count.
         */
        int gi = 0;
        /**
         * Uptime when the current glide began; 0 means no glide is running.
         */
        long gStart = 0L;
        float gFrom = 0f, gTo = 0f;
        static final long GLIDE = 650L;  // quick, controlled glide
        final Runnable glide = () -> glideBody();
        boolean held;                    // finger resting on it → stand still

        public Ribbon(android.content.Context c, Open picked) {
            super(c);
            open = picked;
            sym.setTextSize(Ui.spPx(c, 12));
            sym.setColor(0xFFB8B8B8);
            sym.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
                android.graphics.Typeface.NORMAL));
            chg.setTextSize(Ui.spPx(c, 12));
            pad = Ui.dp(c, 14); gap = Ui.dp(c, 6); speed = Ui.dp(c, 34); picD = Ui.dp(c, 18);
            setBackground(Ui.box(c, 0xFF080808, Ui.LINE, 10));
            // Hidden until set() has at least 4 coins and the ticker setting is on.
            setVisibility(GONE);
        }

        @Override public void onAttachedToWindow() {
            super.onAttachedToWindow();
            rest();   // first glide from a resting list
        }
        @Override public void onDetachedFromWindow() {
            // Zeroing gStart stops onDraw() from continuing a glide that began before the view
            // left the window.
            removeCallbacks(glide); gStart = 0L;   // no gliding off-screen
            super.onDetachedFromWindow();
        }
        void glideBody() {
            // When held, hidden, empty or switched off, no glide starts; it only re-arms the 2.2 s
            // timer and checks again.
            if (held || !on() || widths.length == 0 || total <= 0 || !isShown()) {
                rest(); return;                 // don't waste frames on hidden rows
            }
            // set() may have shrunk the list since gi was last advanced, so it is wrapped again
            // here.
            gi = (gi % widths.length);
            gFrom = off;                       // from the current stub
            // Moving by exactly one row width takes off from the start of row gi to the start of
            // the next row.
            gTo = off + widths[gi];
            gStart = SystemClock.uptimeMillis();
            postInvalidateOnAnimation();
        }
        public void rest() {
            // Removing first keeps only one glide pending however often rest() is called.
            removeCallbacks(glide);
            postDelayed(glide, REST);
        }

        /** Finger interaction: HOLD to stand still and read, release to
         *  continue; a TAP lands on the item under the finger at the moment
         *  of lift (off + x, wrapped - the drawn layout exactly) and opens it. */
        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    held = true;
                    return true;
                case MotionEvent.ACTION_UP:
                    held = false; last = 0L;
                    // The tap is mapped into one pass the same way onDraw() lays rows out: with
                    // off 100, x 50 and total 120, wx is 30. If row 0 is 40 wide, it opens
                    // coins.get(0). Math.max guards the empty case.
                    float wx = (off + e.getX()) % Math.max(1f, total);
                    float acc = 0f;
                    for (int i = 0; i < syms.length; i++) {
                        if (wx >= acc && wx < acc + widths[i]) {
                            if (open != null) open.open(coins.get(i));
                            break;
                        }
                        acc += widths[i];
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture only lifts the hold; it never opens a coin.
                    held = false; last = 0L; invalidate(); return true;
            }
            return true;
        }

        /** Loads up to 20 coins that have a symbol and a known change, and
         *  starts fetching their pictures. */
        public void set(List<Coin> rising) {
            coins.clear();
            for (Coin c : rising) {
                if (coins.size() >= 20) break;
                // Coins with no symbol or a NaN change are skipped and do not count toward the 20.
                if (c.symbol != null && !Double.isNaN(c.change)) coins.add(c);
            }
            syms = new String[coins.size()]; pcts = new String[coins.size()];
            pics = new String[coins.size()];
            widths = new float[coins.size()]; symW = new float[coins.size()];
            cols = new int[coins.size()];
            total = 0f;
            for (int i = 0; i < coins.size(); i++) {
                Coin c = coins.get(i);
                syms[i] = c.symbol;
                pcts[i] = Ui.pct(c.change);
                cols[i] = c.change >= 0 ? Ui.GREEN : Ui.RED;
                pics[i] = c.image;
                // A picture is fetched only if it has a URL, is not cached yet and was not asked
                // for before. The throwaway ImageView is just the load target, at twice the drawn
                // size.
                if (c.image != null && !c.image.isEmpty()
                        && Img.cached(c.image) == null && asked.add(c.image)) {
                    Img.into(new ImageView(getContext()), c.image, (int) picD * 2);
                }
                symW[i] = sym.measureText(syms[i]);
                // Row layout: pad, picture, gap, symbol, gap, percentage, pad. onDraw() draws in
                // this order, and onTouchEvent() hit-tests against these widths.
                widths[i] = pad * 2 + picD + gap + symW[i] + gap
                    + chg.measureText(pcts[i]);
                total += widths[i];
            }
            starts = new float[coins.size()];
            float run = 0f;
            for (int i = 0; i < starts.length; i++) { starts[i] = run; run += widths[i]; }
            // A new list cancels any glide in progress.
            gStart = 0L; gi = 0;
            // Resting AT a stub: snap onto the row now under the offset.
            if (total > 0) {
                // Snap example: with off 130 and total 120, r is 10, so gi becomes the row
                // spanning 10 and off jumps to that row's start.
                float r = off % total;
                for (int i = 0; i < starts.length; i++)
                    if (r >= starts[i] && r < starts[i] + widths[i]) { gi = i; break; }
                off = starts.length > 0 ? starts[gi] : 0f;
            }
            // Shown only with at least 4 coins and the "ticker" setting on.
            setVisibility(coins.size() < 4
                || !getContext().getSharedPreferences("app", android.content.Context.MODE_PRIVATE)
                    .getBoolean("ticker", false) ? GONE : VISIBLE);
            invalidate();
        }

        @Override public void onDraw(android.graphics.Canvas cv) {
            if (syms.length == 0 || total <= 0) return;
            // Glide: an ease-out move between two stubs.
            if (gStart != 0L) {
                float f = Math.min(1f,
                    (SystemClock.uptimeMillis() - gStart) / (float) GLIDE);
                // Cubic ease-out: at f = 0.5, e = 0.875, so most of the move happens in the first
                // half.
                float e = 1f - (1f - f) * (1f - f) * (1f - f);   // quick start, gentle rest
                off = gFrom + (gTo - gFrom) * e;
                if (f < 1f) postInvalidateOnAnimation();
                else {
                    // gTo can exceed total at the end of a pass; taking it modulo total keeps the
                    // same picture while bringing off back into range.
                    gStart = 0L; off = gTo % total;   // re-phase, seamless
                    gi = (gi + 1) % Math.max(1, widths.length);
                    // Only a finished glide advances gi and schedules the next one, so glides
                    // never overlap.
                    rest();
                }
            }
            off %= total;
            // Puts the text baseline a third of the text size below the vertical centre, roughly
            // centring the glyphs.
            float baseline = getHeight() / 2f + sym.getTextSize() / 3f;
            cv.save();
            cv.clipRect(1, 0, getWidth() - 1, getHeight());   // hard edges: no soft cut
            // Starts one offset to the left and repeats whole passes until the width is filled;
            // guard caps it at 400 passes.
            for (float x = -off, guard = 0; x < getWidth() && guard < 400; guard++) {
                for (int i = 0; i < syms.length && x < getWidth(); i++) {
                    // Rows that end left of the view are skipped, but x still advances past them.
                    if (x + widths[i] > 0) {
                        float left = x + pad;
                        // Coin picture: a circular chip when cached, a plain
                        // dark circle while it loads or on failure.
                        float cy = getHeight() / 2f;
                        // Only cached bitmaps are drawn; there is no fetch here, since set()
                        // started them and later redraws pick them up.
                        Bitmap pic = pics[i] == null ? null : Img.cached(pics[i]);
                        if (pic != null) {
                            cv.save();
                            clip.reset();
                            clip.addCircle(left + picD / 2f, cy, picD / 2f,
                                android.graphics.Path.Direction.CW);
                            cv.clipPath(clip);
                            dst.set(left, cy - picD / 2f, left + picD, cy + picD / 2f);
                            cv.drawBitmap(pic, null, dst, sym);
                            cv.restore();
                        } else {
                            // chg doubles as the placeholder paint, so its colour is set here and
                            // set again below before drawing the percentage.
                            chg.setColor(0xFF1D1D1D);   // placeholder when no picture
                            cv.drawCircle(left + picD / 2f, cy, picD / 2f, chg);
                        }
                        float tx = left + picD + gap;
                        cv.drawText(syms[i], tx, baseline, sym);
                        chg.setColor(cols[i]);
                        cv.drawText(pcts[i], tx + symW[i] + gap, baseline, chg);
                    }
                    x += widths[i];
                }
            }
            cv.restore();
        }
    }

}
