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
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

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
  static boolean barHidden;
  static boolean barPinned;
  private static ValueAnimator blurAnim;
  /**
   * Last blur radius applied; it is only recorded on API 31 and above.
   */
  private static float blurNow;
  private static FrameLayout faceBox;
  private static ValueAnimator faceSpin;
  /**
   * Chooses between the translation-only mode and the margin-plus-translation mode in bar().
   */
  static boolean floatBar;
  private static MainActivity netFor;
  private static ConnectivityManager.NetworkCallback netHeard;
  /**
   * Told TRUE before an animated floating hide starts, and told the final state directly when the
   * move is instant.
   */
  static Consumer<Boolean> onBarMoved;
  private static TextView pill;
  private static View topLine;
  /**
   * These weak maps lose an entry once its view is collected, so detached views are not kept
   * alive.
   */
  private static final Map<View, List<View>> live = new WeakHashMap<>();
  private static final Map<View, Object[]> said = new WeakHashMap<>();
  private static final Map<View, String> dropKey = new WeakHashMap<>();
  private static final Map<View, Set<String>> dropSeen = new WeakHashMap<>();
  /**
   * Keyed by the tag string built in chosen(); holds the tag that was chosen last for that row.
   */
  private static final Map<String, Object> chosenWas = new HashMap<>();
  private static final Map<String, WeakReference<ViewGroup>> chosenRow = new HashMap<>();
  /**
   * Posted 1300 ms after each copy; it is removed and posted again on every copy, so repeated
   * copies keep the pill up longer.
   */
  private static final Runnable pillAway = new PlainJob(4);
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
  private static final View[] bars = new View[4];
  private static final Set<String> lettered = new HashSet<>();
  private static final Map<View, Runnable> dotsAway = new WeakHashMap<>();
  private static final Map<String, Integer> followers = new HashMap<>();
  /**
   * Package-visible tables; boardWas keeps, for each key, a copy of the last list passed to
   * climb().
   */
  static final Set<String> soldSeen = new HashSet<>();
  static final Map<String, Double> volSeen = new HashMap<>();
  static final Map<String, Set<String>> resting = new HashMap<>();
  static final Set<String> cancelled = new HashSet<>();
  static final Map<String, List<String>> boardWas = new HashMap<>();

  /**
   * Never instantiated; every member is static.
   */
  private Picks() {}

  // The run* methods are entry points for callbacks posted from other classes.
  public static boolean runSliderTouch(FrameLayout frame, int first, int second, float[] xs, float[] ys,
      float[] offsets, long[] times, FrameLayout inner, View knob, TextView label, LinearLayout row,
      int[] picked, Context context, TextView caption, SliderHook hook, View target, MotionEvent event) {
    return sliderTouch(frame, first, second, xs, ys, offsets, times, inner, knob, label, row, picked, context,
        caption, hook, target, event);
  }

  public static void runSliderStep(TextView[] views, ValueAnimator animator) {
    sliderStep(views, animator);
  }

  public static void runNoColor(TextView view, int color) {
    noColor(view, color);
  }

  public static void runGlide(ViewGroup row, View view, View other) {
    glide(row, view, other);
  }

  public static void runSentRestore(TextView view, CharSequence text, int color) {
    sentRestore(view, text, color);
  }

  public static void runFaceDone(ViewGroup group, FrameLayout layout, Runnable then) {
    faceDoneStep(group, layout, then);
  }

  public static void runSearchOpen(View view) {
    searchOpenStep(view);
  }

  public static void runCascadeReset(View view) {
    cascadeReset(view);
  }

  public static void runClimb(List list, ViewGroup group, List previous) {
    climbRun(list, group, previous);
  }

  public static void runCascadeSettle(View view) {
    cascadeSettle(view);
  }

  public static void runChosenMoved(String key, Object before, Object after) {
    chosenMoved(key, before, after);
  }

  public static void runClimbGlow(GradientDrawable drawable, View view, ValueAnimator animator) {
    climbGlow(drawable, view, animator);
  }

  public static void runScanFinish(View view, Context context, Views.Icon icon, FrameLayout layout, TextView label,
      ViewGroup group, Runnable then) {
    scanFinish(view, context, icon, layout, label, group, then);
  }

  public static void runNewLine(View view) {
    newLineStep(view);
  }

  public static void runScanStep(View view, Context context, Views.Icon icon, FrameLayout layout, TextView label,
      ViewGroup group, Runnable then) {
    scanStep(view, icon, context, layout, label, group, then);
  }

  public static void runTipRemove(ViewGroup group, FrameLayout layout) {
    tipRemove(group, layout);
  }

  public static void runAlarmRing(View view) {
    alarmRing(view);
  }

  public static void runNoRestore(String key, TextView view, CharSequence text, int color) {
    noRestore(key, view, text, color);
  }

  public static void runNetworkBack(MainActivity activity) {
    networkBack(activity);
  }

  public static void runHidePill() {
    hidePill();
  }

  public static void runTabSwitch(View view, View other) {
    tabSwitchStep(view, other);
  }

  public static void runSliderSettle(View view, TextView label, LinearLayout row, int[] picked) {
    sliderSettle(view, label, row, picked);
  }

  public static void runBarMoved(boolean hidden) {
    barMoved(hidden);
  }

  public static void runDropNew(View view) {
    dropNewStep(view);
  }

  public static void runWelcomeRemove(ViewGroup group, LinearLayout layout) {
    welcomeRemove(group, layout);
  }

  public static void runVolGlow(TextView view, float glow, ValueAnimator animator) {
    volGlowStep(view, glow, animator);
  }

  public static void runGone(View view) {
    goneStep(view);
  }

  public static void runBlinkBack(View view) {
    blinkBack(view);
  }

  /**
   * Set.add returns false for a key already present, so a repeated key is skipped; the ring itself
   * is posted to run 200 ms later.
   */
  public static void alarm(View view, String key) {
    if (on() && view != null && key != null && alarmed.add(key)) {
      view.postDelayed(new ViewJob(view, 15), 200L);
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
    copyTickDone(view, tick, text, color);
  }

  public static void runFollowers(ViewGroup group, TextView view) {
    followersStep(group, view);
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
      banner.postDelayed(new ActivityJob(activity, 11), 1100L);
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
          .withEndAction(new ViewJob(bar, 24))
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
      view.animate().alpha(0.25f).setDuration(500L).withEndAction(new ViewStep(view, 1)).start();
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
            .setInterpolator(Motion.EASE).withEndAction(new ViewJob(child, 9)).start();
        child.postDelayed(new ViewJob(child, 10), start + 900L);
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
      Net.MAIN.post(new TripleJob(key, before, tag, 25));
    }
  }

  public static void climb(ViewGroup group, List<String> list, String key) {
    // A copy is stored so later edits to the caller's list cannot alter the snapshot. put returns
    // the previous snapshot, so the first call for a key animates nothing.
    List<String> before = boardWas.put(key, new ArrayList<>(list));
    if (before != null && on()) {
      group.post(new TripleJob(list, group, before, 24));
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
    view.postDelayed(new TickJob(view, tick, text, color), 1600L);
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
}
