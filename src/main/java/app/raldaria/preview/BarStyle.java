/*
 * Builds the app's bottom tab bar from a JSON config and provides the page that edits it. Saved
 * bars live in the private "bar" preferences as a JSON list plus an index "using". cfgOf lays one
 * over defaults() and cleans its items; build and cell turn that into views registered in
 * act.barBtns, which paint(MainActivity) recolours per tab. On the editor page, touch() turns
 * presses into taps, holds or drags, and the row's drag listener parks the new order in dropTo.
 * That order is applied only at ACTION_DRAG_ENDED, through setItems and edit, which save My bar,
 * rebuild the live bar and repaint the page.
 */
package app.raldaria.preview;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** The bottom bar: the Default and the user's own bar ("My bar"), the page that edits it, and the bar view itself. */
final class BarStyle {

  /**
   * Only static members are used; no instance is made.
   */
  private BarStyle() {}

  /* key, tip shown on a long press, icon, label */
  static final String[][] ITEMS = {
      {"profile", "Your profile", "user",     "You"},
      {"worth",   "Your money",   "card",     "Money"},
      {"pages",   "Pages (+)",    "plus",     "Pages"},
      {"trenches","Trenches",     "coin$",    "Trenches"},
      {"home",    "Trending",     "trend",    "Trending"},
      {"ranks",   "Leaderboard",  "podium",   "Leaderboard"},
      {"search",  "Search",       "search",   "Search"},
      {"copy",    "Copy trading", "people",   "Copy"},
      {"journal", "Calendar (journal)",  "calendar", "Calendar"},
      {"clans",   "Clans",        "shield",   "Clans"},
      {"heatmap", "Heatmap",      "heat",     "Heatmap"},
      {"launch",  "Launch a coin","rocket",   "Launch"},
  };

  /* how many buttons fit on the bar */
  static final int MAX = 6;

  static final int MINE = 5;

  /* the config the live bar was last built from */
  static JSONObject built;

  /* the items a drop on the preview bar would give; applied when the drag ends */
  static List<String> dropTo;

  /* false while a drag started by touch() has not ended yet */
  static boolean dragOver = true;

  /* the colours a button or the light can take; 0 means the app's own */
  static final int[] PALETTE = {
      0, -13703512, -895670, -7643914, -9623335,
      -1644305, -7566196, -11691009, -13712154,
      -1657762, -30147, -41054,
  };

  /**
   * using() gives -1 for the Default, so cfgOf then skips the overlay and returns the cleaned
   * defaults.
   */
  public static JSONObject cfg(Context cx) { return cfgOf(cx, using(cx)); }

  /* the Default with the saved bar at index i laid over it. Unknown and repeated keys are dropped, the bar is capped
  /* at MAX, and pages is put back around the middle if it went missing. */
  public static JSONObject cfgOf(Context cx, int i) {
    // defaults() builds a new object on every call, so this result can be changed freely without
    // touching stored data.
    JSONObject d = defaults();
    // mine(cx) parses the stored list again; an index past its end gives null here and leaves the
    // plain Default.
    JSONObject m = i < 0 ? null : mine(cx).optJSONObject(i);
    if (m != null) try {
      // A shallow overlay: each top-level key of the saved bar replaces the Default's whole value,
      // so a saved "items" or "colors" is not merged. If a step throws, the keys already copied
      // stay.
      for (Iterator<String> it = m.keys(); it.hasNext(); ) { String k = it.next(); d.put(k, m.get(k)); }
    } catch (Exception ignore) {}
    JSONArray items = d.optJSONArray("items");
    JSONArray kept = new JSONArray();
    HashSet<String> keptSet = new HashSet<>();
    // Keeps keys in order until MAX are kept, skipping keys not in ITEMS and repeats; for example
    // [home, x, home, ranks] keeps [home, ranks]. Because of this, every key that reaches cell()
    // or preview() has an ITEMS entry.
    if (items != null) for (int j = 0; j < items.length() && kept.length() < MAX; j++) {
      String k = items.optString(j);
      if (item(k) != null && keptSet.add(k)) kept.put(k);
    }
    // The + is always present afterwards. Example: kept [profile, worth, home] gets pages at index
    // 3/2 = 1, giving [profile, pages, worth, home].
    if (!keptSet.contains("pages")) {
      List<String> cur = new ArrayList<>();
      for (int j = 0; j < kept.length(); j++) cur.add(kept.optString(j));
      // With MAX already kept, the last one is dropped so that adding pages still leaves at most
      // MAX.
      if (cur.size() >= MAX) cur.remove(cur.size() - 1);
      cur.add(cur.size() / 2, "pages");
      kept = new JSONArray(cur);
    }
    try { d.put("items", kept); } catch (Exception ignore) {}
    return d;
  }

  /* the Default */
  public static JSONObject defaults() {
    // Each key here is the fallback for a saved bar that lacks it. Colour 0 is resolved by
    // edgeCol, bgCol, iconCol and litCol. build() inverts "hide" into Picks.barPinned, and cell()
    // compares "tap" with "mode".
    try { return new JSONObject()
        .put("items", new JSONArray().put("profile").put("pages").put("worth"))
        .put("style", "edge")   /* edge / glass / float / plain */
        .put("edge", 0)         /* the light: 0 means the app's */
        .put("bg", 0)           /* the bar's background: 0 means the app's */
        .put("icon", 0)         /* icons of unselected buttons: 0 means the app's */
        .put("lit", 0)          /* the selected button: 0 means the app's */
        .put("labels", true)    /* a label under each button */
        .put("size", 1)         /* 0 small, 1 the middle, 2 big */
        .put("hide", true)
        .put("name", true)      /* the name next to the picture */
        .put("tap", "balance");
    } catch (Exception e) { return new JSONObject(); }
  }

  /* the index of the saved bar in use, or -1 for the Default */
  public static int using(Context cx) {
    // A stored index outside the current list, for example after the list shrank, is treated as
    // the Default.
    int i = prefs(cx).getInt("using", -1);
    return i >= 0 && i < mine(cx).length() ? i : -1;
  }

  /* the saved bar in use, making and picking My bar first if none is */
  public static int mineIndex(MainActivity act) {
    // Returns at once when a saved bar is already in use.
    int i = using(act);
    if (i >= 0) return i;
    JSONArray m = mine(act);
    // Creates My bar from the defaults only when no saved bar exists at all; otherwise the first
    // saved bar, index 0, becomes the one in use.
    if (m.length() == 0) try { JSONObject d = defaults(); d.put("name", "My bar"); m.put(d); save(act, m); } catch (Exception ignore) {}
    // apply() updates the in-memory preferences at once, so the using()/mine() calls that follow
    // already see index 0.
    prefs(act).edit().putInt("using", 0).apply();
    return 0;
  }

  public static JSONArray mine(Context cx) {
    // A missing or unparsable stored string gives an empty list instead of an exception.
    try { return new JSONArray(prefs(cx).getString("list", "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  public static void save(Context cx, JSONArray list) {
    // The whole list is stored as one string, so callers pass back the full list they read with
    // mine() and changed.
    prefs(cx).edit().putString("list", list.toString()).apply();
  }

  public static SharedPreferences prefs(Context cx) { return cx.getSharedPreferences("bar", Context.MODE_PRIVATE); }

  /* the buttons on the bar, in order */
  public static List<String> items(JSONObject cfg) {
    // Does no cleaning of its own; the list is only deduplicated and capped when cfg came from
    // cfgOf.
    List<String> out = new ArrayList<>();
    JSONArray arr = cfg.optJSONArray("items");
    if (arr != null) for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i));
    return out;
  }

  /* the bar's view: draws a light along its top edge, centred under the lit button */
  public static final class Bar extends FrameLayout {
    /**
     * Key of the selected tab. paint(MainActivity) sets it, and litX looks for the button tagged
     * "bar:" plus this key.
     */
    String litKey;
    /**
     * The row whose children are tagged "bar:"+key; litX and the plain mark search it by tag.
     */
    View row;
    /**
     * edge, glass, float or plain; float and any other value make dispatchDraw add nothing of its
     * own.
     */
    String style = "edge";
    int edge = Ui.PURPLE;
    /**
     * The three paints are reused across frames, but their shaders are replaced on every draw
     * because they depend on the width and on where the light is.
     */
    final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint pool = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Bar(Context cx) { super(cx); }

    @Override public void dispatchDraw(Canvas canvas) {
      // Before layout gives a width, only the children are drawn.
      int w = getWidth(); if (w <= 0) { super.dispatchDraw(canvas); return; }
      if ("edge".equals(style) || "glass".equals(style)) {
        /* glass draws the same light, paler */
        float d = "glass".equals(style) ? 0.7f : 1f;
        // Clamps the light's x into [1, w-1], so the gradient stops below keep increasing even
        // when the lit button sits at an edge.
        float lx = Math.max(1, Math.min(w - 1, litX()));
        // A glow of radius 78dp centred on the top edge, fading from the light colour at 30% alpha
        // (21% for glass) to transparent.
        pool.setShader(new RadialGradient(lx, 0, Ui.rdp(getContext(), 78),
            Ui.alpha(edge, 0.3f * d), 0, Shader.TileMode.CLAMP));
        canvas.save();
        // Scaling y by 0.78 about (lx, 0) flattens the circle into an ellipse; save and restore
        // keep the scale off the line drawn next.
        canvas.scale(1, 0.78f, lx, 0);
        canvas.drawCircle(lx, 0, Ui.rdp(getContext(), 78), pool);
        canvas.restore();
        float h = 0.22f * w;   /* how far either side of the light the line brightens */
        float mid = lx / w;
        // l and r are kept inside (0, 1) and at least 0.0005 from mid, so the five stops stay
        // strictly ordered. Example: w=1000 and lx=100 give h=220, so (lx-h)/w=-0.12 and l=0.0005,
        // while mid=0.1 and r=0.32.
        float l = Math.max(0.0005f, Math.min(mid - 0.0005f, (lx - h) / w));
        float r = Math.min(0.9995f, Math.max(mid + 0.0005f, (lx + h) / w));
        // Brightest, a lightened light colour, at the button; 32% alpha within h on either side;
        // 12% at both ends.
        line.setShader(new LinearGradient(0, 0, w, 0,
            new int[] { Ui.alpha(edge, 0.12f * d), Ui.alpha(edge, 0.32f * d),
                        lighten(edge), Ui.alpha(edge, 0.32f * d), Ui.alpha(edge, 0.12f * d) },
            new float[] { 0f, l, mid, r, 1f }, Shader.TileMode.CLAMP));
        // The line is at least 2px thick.
        float lw = Math.max(2, Ui.rdp(getContext(), 1.5f));
        line.setAlpha(255); canvas.drawRect(0, 0, w, lw, line);
        // The same shader at alpha 70 of 255 paints a band two line-widths tall just under the
        // line.
        line.setAlpha(70);  canvas.drawRect(0, lw, w, lw * 3, line);   /* the faint spill under the line */
      } else if ("plain".equals(style)) {
        /* a hairline, and a short mark over the lit button */
        mark.setShader(null);
        // A fixed grey hairline of at least 1px across the whole top.
        mark.setColor(0xFF1D1D1D); canvas.drawRect(0, 0, w, Math.max(1, Ui.rdp(getContext(), 1f)), mark);
        // Unlike litX, there is no fallback to the +: the mark shows only when the selected tab
        // has its own button on the bar.
        if (litKey != null && row != null && row.findViewWithTag("bar:" + litKey) != null) {
          float lx = litX(); float hw = Ui.rdp(getContext(), 15);
          float rg = Math.max(2, Ui.rdp(getContext(), 2));
          mark.setColor(Ui.alpha(edge, 0.35f));
          // A translucent block (35% alpha, 3×rg tall) reaching rg beyond 15dp on each side, then
          // a bright bar rg tall over the centre 30dp.
          canvas.drawRect(lx - hw - rg, 0, lx + hw + rg, rg * 3, mark);
          mark.setColor(lighten(edge));
          canvas.drawRect(lx - hw, 0, lx + hw, rg, mark);
        }
      }
      super.dispatchDraw(canvas);
    }

    /* the x of the lit button's centre; the + when that isn't on the bar, else the middle */
    public float litX() {
      // Before a row is attached, the light sits in the middle.
      if (row == null) return getWidth() / 2f;
      View v = litKey == null ? null : row.findViewWithTag("bar:" + litKey);
      // A button of zero width has not been laid out yet, so the light falls back to the +
      // button's centre.
      if (v == null || v.getWidth() == 0) v = row.findViewWithTag("bar:pages");
      if (v == null) return getWidth() / 2f;
      float x = v.getWidth() / 2f;
      // Adds each ancestor's left offset, minus its scroll, up to this Bar, turning the button's
      // own centre into Bar coordinates.
      while (v != null && v != this) { x += v.getLeft() - v.getScrollX(); v = v.getParent() instanceof View ? (View) v.getParent() : null; }
      return x;
    }
  }

  public static float sizeScale(JSONObject c) {
    int s = c.optInt("size", 1);
    // 0 gives 0.86, 2 gives 1.16, and anything else, including 1, gives 1.0. build() and cell()
    // use it as K, for example a 60dp row becoming 69.6dp at size 2.
    return s == 0 ? 0.86f : s == 2 ? 1.16f : 1.0f;
  }

  /**
   * Makes the colour opaque first, then passes it to Themes.mix with white and 0.18.
   */
  public static int lighten(int c){ return Themes.mix(c|0xFF000000, 0xFFFFFFFF, 0.18f); }

  /* the colour given to one button, 0 when none */
  public static int itemCol(JSONObject c, String k) {
    // Per-button colours sit in an optional "colors" object keyed by item key, which colourSheet
    // writes.
    JSONObject m = c.optJSONObject("colors");
    return m == null ? 0 : m.optInt(k, 0);
  }

  /**
   * With no stored colour, float gets a near-black puck and every other style gets Ui.GROUND.
   */
  public static int bgCol(JSONObject c) { int v = c.optInt("bg", 0); return v != 0 ? v : ("float".equals(c.optString("style")) ? 0xFF0C0C0C : Ui.GROUND); }

  /**
   * In each of these four, a stored 0 and a missing key act the same, so the App swatch in
   * colourSheet can just remove the key.
   */
  public static int edgeCol(JSONObject c) { int v = c.optInt("edge", 0); return v != 0 ? v : Ui.PURPLE; }
  public static int iconCol(JSONObject c) { int v = c.optInt("icon", 0); return v != 0 ? v : Ui.DIM; }
  public static int litCol(JSONObject c) { int v = c.optInt("lit", 0); return v != 0 ? v : 0xFFB8B8B8; }

  public static void buzz(View v) {
    // Any Throwable from the haptic is swallowed, so the tap handlers always go on.
    try { AppFeel.tick(v); } catch (Throwable ignore) {}
  }

  /* the live bar */
  public static View build(MainActivity act) {
    JSONObject cfg = cfg(act);
    // Kept so paint(MainActivity) recolours from the same config the buttons were made from.
    built = cfg;
    String style = cfg.optString("style", "edge");
    float K = sizeScale(cfg);
    List<String> shown = items(cfg);
    Bar bar = new Bar(act);
    bar.style = style;
    bar.edge = edgeCol(cfg);
    // The Default's hide=true makes barPinned false.
    Picks.barPinned = !cfg.optBoolean("hide", true);
    LinearLayout row = new LinearLayout(act);
    row.setGravity(Gravity.CENTER_VERTICAL);
    bar.row = row;
    boolean floating = "float".equals(style);
    // Row height is 58dp for float or 60dp otherwise, times K.
    int itemH = Ui.rdp(act, (floating ? 58 : 60) * K);
    /* float: a rounded, raised row over a fade */
    if (floating) {
      // Float: the bar gets a fade from transparent to 94% ground, and the row becomes a rounded,
      // raised puck on top of it.
      bar.setPadding(act.dp(12), act.dp(6), act.dp(12), act.dp(10));
      bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
          new int[] { Ui.alpha(Ui.GROUND, 0f), Ui.alpha(Ui.GROUND, 0.6f), Ui.alpha(Ui.GROUND, 0.94f) }));
      row.setPadding(Ui.rdp(act, 8), 0, Ui.rdp(act, 8), 0);
      GradientDrawable puck = new GradientDrawable();
      puck.setColor(bgCol(cfg));
      puck.setCornerRadius(Ui.rdp(act, 22 * K));
      // The puck's border is the light colour at 34% alpha.
      puck.setStroke(Math.max(1, Ui.rdp(act, 1)), Ui.alpha(bar.edge, 0.34f));
      row.setBackground(puck);
      row.setElevation(Ui.rdp(act, 6));
      row.setOutlineSpotShadowColor(bar.edge);
      // A clickable row takes touches that land in the gaps between buttons.
      row.setClickable(true);
      bar.addView(row, new FrameLayout.LayoutParams(-1, itemH));
    } else {
      int bg = bgCol(cfg);
      // Glass shows the background at 76% alpha.
      bar.setBackgroundColor("glass".equals(style) ? Ui.alpha(bg, 0.76f) : bg);
      bar.setClickable(true);
      row.setPadding(Ui.rdp(act, 8), 0, Ui.rdp(act, 8), 0);
      FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(-1, itemH);
      rp.topMargin = Ui.rdp(act, 2);
      bar.addView(row, rp);
    }
    // Three or fewer buttons count as few: wider weights, a bigger + and a larger balance.
    boolean few = shown.size() <= 3;
    for (String k : shown) {
      View cell = cell(act, cfg, k, few, K);
      cell.setTag("bar:" + k);
      // Weights: profile and worth get 1.55 (1.25 when few), the + gets 0.8 when few, all others
      // 1. Example: [profile, pages, worth] gives 1.25, 0.8 and 1.25, so the + takes 0.8/3.3 of
      // the row.
      float w = wide(k) ? (few ? 1.25f : 1.55f) : 1f;
      if ("pages".equals(k) && few) w = 0.8f;
      row.addView(cell, new LinearLayout.LayoutParams(0, -1, w));
    }
    if (shown.size() == 1) row.setGravity(Gravity.CENTER);
    return bar;
  }

  /* recolours the live bar's buttons for the current tab */
  public static void paint(MainActivity act) {
    // Prefers the config of the last build so colours match the views; before any build, it reads
    // the stored one.
    JSONObject cfg = built;
    if (cfg == null) cfg = cfg(act);
    boolean floating = "float".equals(cfg.optString("style"));
    int icon = iconCol(cfg), lit = litCol(cfg), edge = edgeCol(cfg);
    // Each entry is {plate or holder, icon or null, label or null}, as registered by cell(); worth
    // is never registered, so its colours stay as made.
    for (Map.Entry<String, View[]> en : act.barBtns.entrySet()) {
      boolean on = en.getKey().equals(act.tab);
      View[] btn = en.getValue();
      int col = itemCol(cfg, en.getKey());
      if ("profile".equals(en.getKey())) {
        /* the picture gets a ring: always in its own colour, else only while selected */
        int ring = col != 0 ? col : edge;
        // Without a chosen colour, the picture's ring appears only while profile is selected.
        if (!on && col == 0) { btn[0].setBackground(null); continue; }
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        // The 14% fill only while selected; the stroke is at 80% alpha when selected and 70% when
        // not.
        gd.setColor(on ? Ui.alpha(ring, 0.14f) : 0);
        gd.setStroke(Math.max(2, Ui.rdp(act, 1.5f)), Ui.alpha(ring, on ? 0.8f : 0.7f));
        btn[0].setBackground(gd);
        continue;
      }
      if (btn[1] instanceof Views.Icon) {
        // A chosen colour at full strength when selected and at 75% alpha otherwise; without one,
        // the lit or icon colour.
        int c = col != 0 ? (on ? col : Ui.alpha(col, 0.75f)) : (on ? lit : icon);
        ((Views.Icon) btn[1]).setColor(c);
      }
      // The label is null when labels are off, and instanceof then skips it.
      if (btn[2] instanceof TextView) ((TextView) btn[2]).setTextColor(on ? lit : Ui.MUTED);
      if (floating && on) {
        /* on the float bar the selected button sits in a soft glow */
        GradientDrawable glow = new GradientDrawable();
        glow.setShape(GradientDrawable.RECTANGLE);
        // A 999dp radius gives the glow fully round ends.
        glow.setCornerRadius(Ui.rdp(act, 999f));
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setColors(new int[] { Ui.alpha(edge, 0.28f), Ui.alpha(edge, 0.06f) });
        glow.setGradientRadius(Ui.rdp(act, 26f));
        glow.setStroke(Math.max(1, Ui.rdp(act, 1f)), Ui.alpha(edge, 0.6f));
        btn[0].setBackground(glow);
        continue;
      }
      // Clears any glow left on a button from an earlier selection.
      btn[0].setBackground(null);
    }
    if (act.tabBarView instanceof Bar) {
      ((Bar) act.tabBarView).litKey = act.tab;
      act.tabBarView.invalidate();
    }
  }

  /* one button of the live bar */
  public static View cell(MainActivity act, JSONObject cfg, String key, boolean few,
      float K) {
    // Profile, worth and pages get their own layouts; any other key reads icon, label and tip from
    // ITEMS.
    int icon = iconCol(cfg);
    boolean labels = cfg.optBoolean("labels", true);
    switch (key) {
      case "profile": {
        LinearLayout cell = new LinearLayout(act);
        cell.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        FrameLayout holder = new FrameLayout(act);
        FrameLayout dot = new FrameLayout(act);
        GradientDrawable dd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { 0xFFA074E6, 0xFF5E21BD });
        dd.setShape(GradientDrawable.OVAL);
        dot.setBackground(dd);
        TextView z = Ui.medium(act, "Z", 14, 0xFFE6DAF9);
        z.setGravity(Gravity.CENTER);
        dot.addView(z, new FrameLayout.LayoutParams(-1, -1));
        // dockFace is added after the letter, so it is drawn over it. The activity keeps this and
        // dockName so it can update them later, and each build replaces them.
        act.dockFace = Views.circle(act);
        act.dockFace.setBackground(null);
        dot.addView(act.dockFace, new FrameLayout.LayoutParams(-1, -1));
        int dotD = Ui.rdp(act, 34 * K);
        holder.addView(dot, new FrameLayout.LayoutParams(dotD, dotD, Gravity.CENTER));
        // The holder is 8dp wider and taller than the dot, leaving room for the ring that
        // paint(MainActivity) draws on it.
        cell.addView(holder, new LinearLayout.LayoutParams(Ui.rdp(act, 8) + dotD, dotD + Ui.rdp(act, 8)));
        // Shows dockNameNow, else "Trader" when signed in, else "You". It is made even when the
        // name is hidden, so act.dockName is never left from an older build.
        act.dockName = Ui.medium(act, act.dockNameNow != null ? act.dockNameNow.toString() : (Supa.signedIn() ? "Trader" : "You"), 15, 0xFFB8B8B8);
        if (cfg.optBoolean("name", true)) {
          LinearLayout who = new LinearLayout(act); who.setOrientation(LinearLayout.VERTICAL);
          who.setPadding(Ui.rdp(act, 6), 0, 0, 0);
          who.addView(act.dockName);
          TextView sub = Ui.text(act, "Profile", 11.5f, Ui.MUTED, false);
          who.addView(sub);
          cell.addView(who, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        cell.setOnClickListener(new ButtonRouter(act, 10));
        cell.setOnLongClickListener(new LongClickDispatcher(1));
        // Registered with only the holder, so paint(MainActivity) gives it a ring instead of
        // recolouring an icon or a label.
        act.barBtns.put("profile", new View[]{ holder, null, null });
        return cell;
      }
      case "worth": {    /* mode above, balance below */
        LinearLayout cell = new LinearLayout(act); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        act.dockMode = Ui.text(act, "Practice", 11, Ui.MUTED, false);
        // The balance is 19*K when few and 15*K otherwise.
        act.dockBal  = Ui.text(act, Ui.money(act.book.worth()), few ? 19 * K : 15 * K, Ui.GREEN, true);
        act.dockMode.setGravity(Gravity.END); act.dockBal.setGravity(Gravity.END);
        cell.addView(act.dockMode); cell.addView(act.dockBal);
        /* "mode": a tap switches Practice and Live; otherwise it opens the balance */
        boolean give = "mode".equals(cfg.optString("tap"));
        // The tap action is fixed when the bar is built; a change to "tap" takes effect through
        // the rebuild that edit() does.
        cell.setOnClickListener(new ToggleClickListener(act, give));
        cell.setOnLongClickListener(new LongClickToggle(give));
        return cell;
      }
      case "pages": {    /* the round + that opens the pages menu */
        FrameLayout holder = new FrameLayout(act);
        FrameLayout disc = new FrameLayout(act);
        GradientDrawable dd = new GradientDrawable();
        dd.setShape(GradientDrawable.OVAL);
        dd.setColor(0xF0060606);
        int ring = itemCol(cfg, "pages");
        dd.setStroke(Math.max(2, Ui.rdp(act, 1.5f)), ring != 0 ? ring : edgeCol(cfg));
        disc.setBackground(dd);
        // Shows a close icon instead of the + when the pages fan is already on the activity's
        // stack.
        act.plusIcon = new Views.Icon(act, act.fanView != null && act.stack.contains(act.fanView) ? "close" : "plus", 0xFFB8B8B8);
        disc.addView(act.plusIcon, new FrameLayout.LayoutParams(Ui.rdp(act, 22 * K), Ui.rdp(act, 22 * K), Gravity.CENTER));
        disc.setElevation(Ui.rdp(act, 6));
        disc.setOutlineSpotShadowColor(edgeCol(cfg));
        disc.setOutlineAmbientShadowColor(edgeCol(cfg));
        // The disc is 50dp when few and 44dp otherwise, times K.
        int d = Ui.rdp(act, (few ? 50 : 44) * K);
        holder.addView(disc, new FrameLayout.LayoutParams(d, d, Gravity.CENTER));
        holder.setOnClickListener(new ButtonRouter(act, 9));
        holder.setOnLongClickListener(new LongClickDispatcher(0));
        return holder;
      }
    }
    /* every other key reads from ITEMS. */
    String[] def = item(key);
    LinearLayout cell = new LinearLayout(act);
    cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
    FrameLayout plate = new FrameLayout(act);
    int col = itemCol(cfg, key);
    Views.Icon ic = new Views.Icon(act, def[2], col != 0 ? col : icon);
    plate.addView(ic, new FrameLayout.LayoutParams(Ui.rdp(act, 23 * K), Ui.rdp(act, 23 * K), Gravity.CENTER));
    // Without labels the plate grows from 34 to 42dp, times K, to fill the height.
    int PLATE = Ui.rdp(act, (labels ? 34 : 42) * K);
    // The plate is 10dp wider than it is tall.
    cell.addView(plate, new LinearLayout.LayoutParams(Ui.rdp(act,10) + PLATE, PLATE));
    TextView lbl = null;
    if (labels) {
      lbl = Ui.medium(act, def[3], 11, Ui.MUTED);
      lbl.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
      lp.topMargin = Ui.rdp(act, 1);
      cell.addView(lbl, lp);
    }
    cell.setOnClickListener(new ClickDispatcher3(act, key, 3));
    cell.setOnLongClickListener(v -> { Picks.tip(v, def[1]); return true; });
    // The label slot is null when labels are off.
    act.barBtns.put(key, new View[]{ plate, ic, lbl });
    return cell;
  }

  /**
   * ButtonRouter 10: the profile button. Whether anything was open is read before closeAll();
   * tapping profile again on a bare profile tab scrolls it to the top, anything else shows profile.
   */
  static void toggleProfile(MainActivity act, View v) {
    buzz(v);
    boolean atTop = act.stack.isEmpty();
    act.closeAll();
    if (atTop && "profile".equals(act.tab)) act.toTop(); else act.show("profile");
  }

  /** LongClickDispatcher 1: the profile button's tip. */
  static boolean showProfileTip(View v) { Picks.tip(v, "Your profile, your trades and your wallet."); return true; }

  /** ToggleClickListener: the money button; with tap "mode" it switches Practice and Live, otherwise it opens the balance. */
  static void balanceTap(boolean give, MainActivity act, View v) {
    buzz(v);
    if (give) act.setMode(act.live() ? "practice" : "live"); else TopBar.balance(act);
  }

  /** LongClickToggle: the money button's tip. */
  static boolean showMoneyTip(View v, boolean give) {
    Picks.tip(v, give ? "Tap to switch Practice and Live." : "Your money: tap for Practice or Live, Deposit or Withdraw.");
    return true;
  }

  /** ButtonRouter 9: the round +. */
  static void onPagesTap(MainActivity act, View v) { buzz(v); act.pagesMenu(); }

  /** LongClickDispatcher 0: the +'s tip. */
  static boolean pagesTip(View v) { Picks.tip(v, "Every page in Raldaria."); return true; }

  /** ClickDispatcher3 3: any other button. */
  static void goItem(MainActivity act, String key, View v) { buzz(v); go(act, key); }

  public static boolean wide(String k) { return "profile".equals(k) || "worth".equals(k); }

  /* Where each one leads. */
  public static void go(MainActivity act, String k) {
    // Keys with no case here do nothing.
    switch (k) {
      case "journal": case "launch": case "search": case "copy":
      case "home": case "ranks": case "trenches": {
        /* tapping the tab already shown, with nothing open over it, scrolls it to the top */
        boolean atTop = act.stack.isEmpty();
        act.closeAll();
        if (atTop && k.equals(act.tab)) act.toTop(); else act.show(k);
        break;
      }
      case "holding": act.closeAll(); act.show("home"); act.pickFeed("holding"); break;
      case "saved":   act.closeAll(); act.show("home"); act.pickFeed("saved");   break;
      case "wallet":  act.closeAll(); act.walletPage(); break;
      case "terminal":act.closeAll(); act.goPage("Terminal"); break;
      case "alerts":  act.closeAll(); act.openAlerts(); break;
      case "clans":   act.closeAll(); act.openClan(); break;
      case "heatmap": act.closeAll(); Heatmap.open(act); break;
    }
  }

  /* The page that edits the bar. */
  public static void open(MainActivity act) {
    // The page is pushed onto the activity's stack, and paint(act, body) fills it again after
    // every change.
    LinearLayout page = act.page("Bottom bar");
    LinearLayout body = act.column();
    body.setPadding(act.dp(16), act.dp(6), act.dp(16), act.dp(28));
    ScrollView sv = new ScrollView(act); sv.setVerticalScrollBarEnabled(false); sv.addView(body);
    page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
    act.push(page);
    paint(act, body);
  }

  public static String[] item(String key) {
    for (String[] def : ITEMS) if (def[0].equals(key)) return def;
    return null;
  }

  /* fills the editor page: the Default / My bar chips, a preview bar to drag on, and the tray of buttons not on it */
  public static void paint(MainActivity act, LinearLayout body) {
    // The page is rebuilt from stored config each time, so no view here keeps state from one edit
    // to the next.
    body.removeAllViews();
    // Fixed for this render; the chip handlers below compare against it.
    int using = using(act);
    JSONObject cfg = cfg(act);
    List<String> items = items(cfg);

    LinearLayout sets = new LinearLayout(act);
    sets.setPadding(0, act.dp(6), 0, act.dp(10));
    for (boolean isMine : new boolean[]{ false, true }) {
      // The chip that matches the mode in use is shown selected.
      View chip = Journal.chip(act, isMine ? "My bar" : "Default", isMine == (using >= 0));
      chip.setOnClickListener(v -> {
        // Tapping the chip already selected does nothing.
        if (isMine == (using >= 0)) return;
        // My bar selects the first saved bar, making it if needed; Default stores -1 and leaves
        // the saved list untouched.
        if (isMine) mineIndex(act);
        else prefs(act).edit().putInt("using", -1).apply();
        act.rebuildBar(); paint(act, body);
      });
      sets.addView(chip, Journal.gap(act));
    }
    body.addView(sets);

    TextView set = Ui.text(act, using < 0
        ? "This is the Default. Change anything and it becomes My bar; the Default stays as it is."
        : "Drag a button onto the bar. Drag one along it to move it, or off it to take it away. "
        + "Hold one to change its colour.", 13, Ui.DIM, false);
    set.setSingleLine(false);
    set.setPadding(0, 0, 0, act.dp(14));
    body.addView(set);

    FrameLayout preview = new FrameLayout(act);
    Bar bar = new Bar(act);
    // The preview always uses the edge style and the app's background; only the light colour
    // follows the config.
    bar.style = "edge";
    bar.edge = edgeCol(cfg);
    bar.setBackgroundColor(Ui.GROUND);
    LinearLayout rows = new LinearLayout(act);
    rows.setGravity(Gravity.CENTER_VERTICAL);
    rows.setPadding(act.dp(6), 0, act.dp(6), 0);
    bar.row = rows;
    bar.addView(rows, new FrameLayout.LayoutParams(-1, act.dp(66)));
    /* the insertion mark shown where a drop would land */
    View mark = new View(act);
    // The insertion mark, hidden until a drag moves over the row.
    mark.setBackground(Ui.box(act, Ui.alpha(Ui.PURPLE, 0.9f), 0, 2));
    mark.setVisibility(View.GONE);
    bar.addView(mark, new FrameLayout.LayoutParams(act.dp(3), act.dp(50), Gravity.CENTER_VERTICAL));
    preview.addView(bar, new FrameLayout.LayoutParams(-1, -2));
    preview.setForeground(Ui.box(act, 0, 0xFF262626, 14));
    // Clips the preview to the 14dp rounded outline of its background box.
    preview.setClipToOutline(true);
    preview.setBackground(Ui.box(act, Ui.GROUND, 0, 14));

    boolean few = items.size() <= 3;

    for (String key : items) {
      View cell = preview(act, cfg, key);
      float wt = wide(key) ? (few ? 1.25f : 1.55f) : 1f;
      if ("pages".equals(key) && few) wt = 0.8f;
      rows.addView(cell, new LinearLayout.LayoutParams(0, -1, wt));
      // Holding a preview button opens its colour sheet and moving starts a drag tagged "bar";
      // there is no tap action.
      touch(cell, "bar", key, new DeferredLayoutTask(act, body, key), null);
    }

    // Buttons consume their own touches, so this long press only fires on the bar's empty space.
    bar.setOnLongClickListener(new LongClickHandler2(act, 0, body));

    /* the local state of a drag is { "bar" or "tray", key } */
    rows.setOnDragListener((v, e) -> {
      Object tag = e.getLocalState();
      // Drags not started by touch() carry no String[] and are refused.
      if (!(tag instanceof String[])) return false;
      String[] src = (String[]) tag;
      switch (e.getAction()) {
        case DragEvent.ACTION_DRAG_LOCATION: {
          // Example: with children [A, B, C], g=0 puts the mark at A's left, g=2 at B's right, and
          // g=3 at C's right.
          int g = slot(rows, e.getX());
          /* the mark sits in the gap before slot g */
          float x = g <= 0 ? (rows.getChildCount() > 0 ? rows.getChildAt(0).getLeft() : rows.getPaddingLeft())
            : rows.getChildAt(Math.min(g, rows.getChildCount()) - 1).getRight();
          // rows.getLeft() turns row x into Bar x; subtracting 1.5dp centres the 3dp mark in the
          // gap.
          mark.setTranslationX(rows.getLeft() + x - act.dp(1.5f));
          mark.setVisibility(View.VISIBLE);
          return true;
        }
        case DragEvent.ACTION_DRAG_EXITED: mark.setVisibility(View.GONE); return true;
        case DragEvent.ACTION_DRAG_ENDED: {
          mark.setVisibility(View.GONE);
          // dragOver is false only for a drag started in touch() that is not handled yet; setting
          // it back first makes sure the end is handled once.
          if (!dragOver) {
            dragOver = true;
            // A drop on the row left its new order in dropTo. The rebuild is posted, so it runs
            // after this callback returns.
            List<String> dropped = dropTo;
            if (dropped != null) {
              dropTo = null;
              rows.post(new LayoutRunnable3(act, body, dropped, 0));
              return true;
            }
            /* dropped off the bar: a bar button is taken off it, except the + */
            if ("bar".equals(src[0]) && !"pages".equals(src[1])) {
              List<String> kept = items(cfg(act)); kept.remove(src[1]);
              rows.post(new LayoutRunnable3(act, body, kept, 1));
              return true;
            }
            if ("pages".equals(src[1]) && "bar".equals(src[0]))
              Picks.Note.make(act, "The + always stays on the bar.", 0).show();
            // Otherwise the page is repainted, which also replaces the view that touch() dimmed to
            // 0.3.
            rows.post(new LayoutRunnable2(act, body, 1));
          }
          return true;
        }
        case DragEvent.ACTION_DROP: {
          mark.setVisibility(View.GONE);
          // Built from the stored config rather than from the views on screen.
          List<String> before = items(cfg(act));
          int g = slot(rows, e.getX());
          int i = before.indexOf(src[1]);
          // A new button can't go onto a full bar; false refuses the drop, dropTo stays null and
          // the end only repaints.
          if (i < 0 && before.size() >= MAX) {
            Picks.Note.make(act, "The bar holds " + MAX + ". Drag one off it first.", 0).show();
            return false;
          }
          /* moving along the bar: taking it out first shifts the slots after it */
          if (i >= 0) { before.remove(i); if (i < g) g--; }
          // Clamps g into 0..size, so a slot past the end adds at the end.
          before.add(Math.max(0, Math.min(g, before.size())), src[1]);
          /* applied when the drag ends */
          dropTo = before; return true;
        }
      }
      // Every other event, including the start of the drag, returns true so the row keeps getting
      // this drag's events.
      return true;
    });

    body.addView(preview, new LinearLayout.LayoutParams(-1, -2));
    TextView holdHint = Ui.text(act, "Hold the bar's empty space to change its light.", 11.5f, Ui.DIM, false);
    holdHint.setPadding(act.dp(2), act.dp(6), 0, act.dp(18));
    body.addView(holdHint);

    body.addView(Account.head(act, "Buttons"));
    // Tells whether there is room, using the cleaned item count.
    body.addView(Account.sub(act, items.size() >= MAX
        ? "The bar is full (" + MAX + "). Drag one off it to make room."
        : "Drag one onto the bar, or tap it to add it at the end."));
    LinearLayout tray = act.column();
    tray.setPadding(0, act.dp(8), 0, 0);
    LinearLayout line = null;
    int left = 0;
    // The tray lists, in ITEMS order and three to a row, every button not on the bar.
    for (String[] def : ITEMS) {
      if (items.contains(def[0])) continue;
      if (left % 3 == 0) { line = new LinearLayout(act);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        if (left > 0) lp.topMargin = act.dp(8);
        tray.addView(line, lp); }
      View t = tile(act, cfg, def[0]);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, act.dp(64), 1);
      if (left % 3 > 0) lp.leftMargin = act.dp(8);
      line.addView(t, lp);
      String key = def[0];
      // Tray tiles have no hold action; a tap adds the button at the end and a drag works as on
      // the bar.
      touch(t, "tray", key, null, new DeferredLayoutTask(act, key, body, 1));
      left++;
    }
    // Pads a short last row with empty views so each tile keeps a third of the width. When every
    // button is on the bar, line stays null and nothing is added.
    if (line != null) while (line.getChildCount() < 3) {   /* a short last row keeps the width of three */
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, act.dp(64), 1);
      lp.leftMargin = act.dp(8);
      line.addView(new View(act), lp);
    }
    body.addView(tray);

    /* the Default can't be reset, only My bar */
    if (using >= 0) {
      TextView reset = Ui.medium(act, "Reset My bar", 15, 0xFFB8B8B8);
      reset.setGravity(Gravity.CENTER);
      reset.setBackground(Ui.box(act, 0, 0xFF2B2B2B, 12));
      LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, act.dp(46));
      rp.topMargin = act.dp(22);
      body.addView(reset, rp);
      // Asks before the reset, since it drops the bar's colours as well as its buttons.
      reset.setOnClickListener(new LayoutClick(act, body, 1));
    }
  }

  /** LayoutRunnable2 1: the page again, after a drag that changed nothing. */
  static void repaintBar(LinearLayout body, MainActivity act) { paint(act, body); }

  /** LayoutRunnable3 0 and 1: a drop's new order, or the bar without the button dragged off it. */
  static void fillBars(MainActivity act, LinearLayout body, List items) { setItems(act, body, items); }

  static void refreshBars(MainActivity act, LinearLayout body, List items) { setItems(act, body, items); }

  /** DeferredLayoutTask 1: a tray tile tapped adds its button at the end; checked again against the stored config, since the bar may be full by now. */
  static void addItem(MainActivity act, LinearLayout body, String key) {
    List<String> now = items(cfg(act));
    if (now.size() >= MAX) {
      Picks.Note.make(act, "The bar holds " + MAX + ". Drag one off it first.", 0).show();
      return;
    }
    now.add(key);
    setItems(act, body, now);
  }

  /** LayoutClick 1: asks before the reset, since it drops the bar's colours as well as its buttons. */
  static void confirmReset(MainActivity act, LinearLayout body, View v) {
    new AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("Reset My bar?")
        .setMessage("Its buttons, their colours and its light go back to the Default's.")
        .setPositiveButton("Reset", new ClickDispatcher4(0, act, body))
        .setNegativeButton("Cancel", null).show();
  }

  /**
   * ClickDispatcher4 0: Reset. Replaces the saved bar in use, read again at the moment of the tap,
   * with fresh defaults named My bar.
   */
  static void onPickDialogClick(MainActivity act, LinearLayout body, DialogInterface d, int w) {
    try { JSONArray list = mine(act);
      JSONObject fresh = defaults(); fresh.put("name", "My bar");
      list.put(using(act) < 0 ? 0 : using(act), fresh);
      save(act, list); } catch (Exception ignore) {}
    act.rebuildBar(); paint(act, body);
  }

  /* a button in the tray */
  public static View tile(MainActivity act, JSONObject cfg, String key) {
    // Profile shows a gradient dot, worth a "$", and every other button its ITEMS icon in its
    // chosen colour or Ui.TEXT.
    String[] def = item(key);
    int col = itemCol(cfg, key);
    LinearLayout t = new LinearLayout(act);
    t.setOrientation(LinearLayout.VERTICAL);
    t.setGravity(Gravity.CENTER);
    t.setBackground(Ui.box(act, 0xFF060606, 0xFF2B2B2B, 12));
    if ("profile".equals(key)) {
      View dot = new View(act);
      GradientDrawable dd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
          new int[] { 0xFFA074E6, 0xFF5E21BD });
      dd.setShape(GradientDrawable.OVAL);
      dot.setBackground(dd);
      t.addView(dot, new LinearLayout.LayoutParams(act.dp(22), act.dp(22)));
    } else if ("worth".equals(key)) {
      TextView dollar = Ui.text(act, "$", 17, 0xFFDC143C, true);
      dollar.setGravity(Gravity.CENTER);
      t.addView(dollar, new LinearLayout.LayoutParams(-2, act.dp(22)));
    } else {
      t.addView(new Views.Icon(act, def[2], col != 0 ? col : Ui.TEXT),
          new LinearLayout.LayoutParams(act.dp(22), act.dp(22)));
    }
    TextView name = Ui.medium(act, def[3], 11.5f, Ui.TEXT);
    name.setGravity(Gravity.CENTER);
    name.setPadding(0, act.dp(5), 0, 0);
    t.addView(name, new LinearLayout.LayoutParams(-1, -2));
    return t;
  }

  /* a button on the preview bar */
  public static View preview(MainActivity act, JSONObject cfg, String key) {
    // A lighter copy of cell() for the editor: fixed sizes without K, no click handlers and no
    // barBtns entries, so paint(MainActivity) never touches these.
    int col = itemCol(cfg, key);
    switch (key) {
      case "profile": {
        LinearLayout cell = new LinearLayout(act);
        cell.setGravity(Gravity.CENTER);
        FrameLayout dotBox = new FrameLayout(act);
        GradientDrawable dot = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { 0xFFA074E6, 0xFF5E21BD });
        dot.setShape(GradientDrawable.OVAL);
        if (col != 0) dot.setStroke(Math.max(2, act.dp(1.5f)), col);
        dotBox.setBackground(dot);
        TextView z = Ui.medium(act, "Z", 13, 0xFFE6DAF9);
        z.setGravity(Gravity.CENTER); dotBox.addView(z, new FrameLayout.LayoutParams(-1, -1));
        cell.addView(dotBox, new LinearLayout.LayoutParams(act.dp(32), act.dp(32)));
        TextView nm = Ui.medium(act, act.dockNameNow != null ? act.dockNameNow.toString() : "You", 13, 0xFFB8B8B8);
        nm.setPadding(act.dp(6), 0, 0, 0); cell.addView(nm);
        return cell;
      }
      case "worth": {    /* the balance of the current mode; the live one may not be known yet */
        LinearLayout cell = new LinearLayout(act);
        cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
        boolean live = act.live();
        cell.addView(Ui.text(act, live ? "Live" : "Practice", 10.5f, Ui.MUTED, false));
        // The live balance is walletUsd, which may be NaN while unknown and then shows an
        // ellipsis.
        double usd = live ? act.walletUsd : act.book.worth();
        TextView bal = Ui.text(act, Double.isNaN(usd) ? "…" : Ui.money(usd),
            14, Ui.GREEN, true);
        Ui.practiceMoney(bal, !live);
        cell.addView(bal);
        return cell;
      }
      case "pages":
        FrameLayout f = new FrameLayout(act);
        FrameLayout disc = new FrameLayout(act);
        GradientDrawable dd = new GradientDrawable();
        dd.setShape(GradientDrawable.OVAL);
        dd.setColor(0xF0060606);
        dd.setStroke(Math.max(2, act.dp(1.5f)), col != 0 ? col : edgeCol(cfg));
        disc.setBackground(dd);
        disc.addView(new Views.Icon(act, "plus", 0xFFB8B8B8),
            new FrameLayout.LayoutParams(act.dp(20), act.dp(20), Gravity.CENTER));
        f.addView(disc, new FrameLayout.LayoutParams(act.dp(44), act.dp(44), Gravity.CENTER));
        return f;
      default: {
        String[] def = item(key);
        LinearLayout cell = new LinearLayout(act);
        cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER);
        cell.addView(new Views.Icon(act, def[2], col != 0 ? col : Ui.TEXT),
            new LinearLayout.LayoutParams(act.dp(22), act.dp(22)));
        TextView lbl = Ui.medium(act, def[3], 10.5f, Ui.MUTED);
        lbl.setGravity(Gravity.CENTER); lbl.setPadding(0, act.dp(3), 0, 0);
        cell.addView(lbl, new LinearLayout.LayoutParams(-1, -2));
        return cell;
      }
    }
  }

  /* The sheet that picks a colour for one button, or for the bar's light when key is "edge". */
  public static void colourSheet(MainActivity act, LinearLayout body, String key, String name) {
    JSONObject cfg = cfg(act);
    // The raw stored value, with 0 for the app's own, so the matching swatch, App included, gets
    // the tick.
    int now = "edge".equals(key) ? cfg.optInt("edge", 0) : itemCol(cfg, key);
    /* what the "App" swatch shows */
    int ours = "edge".equals(key) ? Ui.PURPLE
        : "pages".equals(key) || "profile".equals(key) ? edgeCol(cfg) : iconCol(cfg);
    ViewGroup s = act.openSheet();
    TextView title = Ui.text(act, name, 18, 0xFFB8B8B8, true);
    title.setPadding(act.dp(6), 0, 0, act.dp(4));
    s.addView(title);
    TextView hint = Ui.text(act, "Pick a colour. App puts it back.", 13, Ui.DIM, false);
    hint.setPadding(act.dp(6), 0, 0, act.dp(12));
    s.addView(hint);
    LinearLayout grid = act.column();
    grid.setPadding(act.dp(6), 0, act.dp(6), act.dp(8));
    LinearLayout line = null;
    for (int i = 0; i < PALETTE.length; i++) {
      // Six swatches per row.
      if (i % 6 == 0) { line = new LinearLayout(act);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        if (i > 0) lp.topMargin = act.dp(12);
        grid.addView(line, lp); }
      int raw = PALETTE[i];
      int c = raw != 0 ? raw : ours;
      boolean cur = raw == now;
      FrameLayout sw = new FrameLayout(act);
      sw.setBackground(Ui.box(act, c, cur ? 0xFFB8B8B8 : 0xFF2A2C34, 999));
      if (raw == 0 || cur) {
        // A tick on the current colour, else "App" on the first swatch. The text is dark when the
        // swatch's luma is over 0.5 and light otherwise.
        TextView app = Ui.text(act, cur ? "✓" : "App", cur ? 15 : 10,
            Themes.luma(c) > 0.5 ? 0xFF050507 : 0xFFE0E0E0, true);
        app.setGravity(Gravity.CENTER); sw.addView(app, new FrameLayout.LayoutParams(-1, -1));
      }
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(act.dp(42), act.dp(42));
      if (i % 6 > 0) lp.leftMargin = act.dp(12);
      line.addView(sw, lp);
      sw.setOnClickListener(new ClickAction(raw, key, body, act));
    }
    s.addView(grid);
  }

  /** ClickAction 0: a swatch picked; pop() runs before edit(), which rebuilds the live bar and the page. */
  static void pickColour(MainActivity act, LinearLayout body, String key, int raw, View v) {
    act.pop();
    edit(act, body, new JsonConsumer4(raw, key));
  }

  /** JsonConsumer4: the picked colour written into the bar's config. */
  static void setColourIn(int raw, JSONObject target, String key) {
    try {
      if ("edge".equals(key)) {
        // For App the key is removed, so cfgOf falls back to the Default's 0, which edgeCol
        // resolves to purple.
        if (raw == 0) target.remove("edge"); else target.put("edge", raw);
        return;
      }
      JSONObject m = target.optJSONObject("colors");
      // The "colors" object is made on first use; App deletes only this button's entry.
      if (m == null) { m = new JSONObject(); target.put("colors", m); }
      if (raw == 0) m.remove(key); else m.put(key, raw);
    } catch (Exception ignore) {}
  }

  /** LongClickHandler2 0: a long press on the bar's empty space changes its light. */
  static boolean pickEdgeColour(MainActivity act, LinearLayout body, View v) {
    colourSheet(act, body, "edge", "The bar's light");
    return true;
  }

  /* DeferredLayoutTask 0: a long press on a button of the preview bar */
  public static void holdItemAt(MainActivity act, LinearLayout body, String key) {
    // The money button has no colour choice, so only a note is shown.
    if ("worth".equals(key)) {
      Picks.Note.make(act, "Your money keeps its own colours: "
          + "crimson for practice, green for live.", 1).show();
      return;
    }
    String[] def = item(key);
    // Titles: the + and the picture ring get their own names; the rest use the ITEMS label.
    colourSheet(act, body, key, "pages".equals(key) ? "The + button" : "profile".equals(key) ? "Your picture's ring" : def[3]);
  }

  public static void setItems(MainActivity act, LinearLayout body, List<String> items) {
    // Stores the list as given; cfgOf cleans it when it is next read, removing repeats, capping at
    // MAX and putting the + back.
    edit(act, body, new SwitchConsumer(1, items));
  }

  /** SwitchConsumer 1: the new order into the bar's config. */
  static void putItems(List items, JSONObject cfg) {
    try { cfg.put("items", new JSONArray(items)); } catch (Exception ignore) {}
  }

  /* changes My bar (making it first if needed), filling in what it doesn't hold from its full config, then
  /* rebuilds the live bar and the page. */
  public static void edit(MainActivity act, LinearLayout body, Consumer<JSONObject> change) {
    // mineIndex() comes first, so any edit made while the Default is in use switches to My bar and
    // leaves the Default unchanged.
    int i = mineIndex(act);
    JSONArray list = mine(act);
    JSONObject mine = list.optJSONObject(i);
    if (mine == null) return;
    try {
      JSONObject cfg = cfgOf(act, i);
      // Fills only the keys the saved bar lacks, from its cleaned config, so it is complete before
      // the change; keys it already has stay as stored.
      for (Iterator<String> it = cfg.keys(); it.hasNext(); ) { String k = it.next(); if (!mine.has(k)) mine.put(k, cfg.get(k)); }
      change.accept(mine);
    } catch (Exception ignore) {}
    // Saved even if the change threw part way, keeping whatever it had already set.
    save(act, list);
    act.rebuildBar(); paint(act, body);
  }

  /** ArgsTask 2: the hold, unless a drag began; the press is marked used, so neither a drag nor a tap follows it. */
  static void runHold(boolean[] dragging, boolean[] lifted, View u, Runnable hold) {
    if (!dragging[0]) {
      lifted[0] = true;
      u.setPressed(false);
      try { AppFeel.hold(u); } catch (Throwable ignore) {}
      hold.run();
    }
  }

  /* the slot a drop at x lands in: the first child whose centre is right of x */
  public static int slot(LinearLayout row, float x) {
    // Example: children centred at 50, 150 and 250; x=120 gives 1, x=300 gives 3, the end.
    int g = 0;
    while (g < row.getChildCount()) {
      View c = row.getChildAt(g);
      if (x < c.getLeft() + c.getWidth() / 2f) break;
      g++;
    }
    return g;
  }

  /* a press: a tap runs tap, holding 420ms runs hold, and moving past the touch slop starts a drag */
  public static void touch(View v, String kind, String key, Runnable hold, Runnable tap) {
    // One-slot arrays act as mutable state for the listener: the down point, whether a drag began,
    // whether the hold ran, and the pending hold runnable.
    float[] dn = new float[2];
    boolean[] dragging = new boolean[1], lifted = new boolean[1];
    Runnable[] moved = new Runnable[1];
    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
    v.setOnTouchListener((u, e) -> {
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
          dn[0] = e.getRawX(); dn[1] = e.getRawY(); dragging[0] = lifted[0] = false;
          // Stops parents such as the ScrollView from taking the gesture as a scroll, so a move
          // can become a drag.
          if (u.getParent() != null) u.getParent().requestDisallowInterceptTouchEvent(true);
          u.setPressed(true);
          // The hold runs after 420ms unless a drag or a lift has cancelled it first.
          if (hold != null) u.postDelayed(moved[0] = new ArgsTask(dragging, lifted, u, hold, 2), 420);
          break;
        }
        case MotionEvent.ACTION_MOVE:
          // Distance is measured in raw screen coordinates from the down point, so it doesn't
          // depend on the view moving.
          if (!dragging[0] && !lifted[0] && Math.hypot(e.getRawX() - dn[0], e.getRawY() - dn[1]) > slop) {
            dragging[0] = true;
            if (moved[0] != null) u.removeCallbacks(moved[0]);
            u.setPressed(false);
            // Tells the row's listener a drag is under way and clears any order left from an
            // earlier drop.
            dragOver = false; dropTo = null;
            // The local state {kind, key} is what the row's drag listener reads to tell bar from
            // tray.
            u.startDragAndDrop(ClipData.newPlainText("bar", key), new View.DragShadowBuilder(u),
                new String[] { kind, key }, 0);
            // The dimmed source is only restored when the page is repainted at the end of the
            // drag.
            u.setAlpha(0.3f);
            buzz(u);
          }
          break;
        case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
          if (moved[0] != null) u.removeCallbacks(moved[0]);
          u.setPressed(false);
          // A tap only on UP, never on CANCEL, and only when neither a drag nor the hold has
          // happened.
          if (!dragging[0] && !lifted[0] && tap != null && e.getActionMasked() == MotionEvent.ACTION_UP) {
            buzz(u); tap.run();
          }
          break;
      }
      // Every event is consumed, so the view's own click and long-click listeners never run; taps
      // go only through tap.
      return true;
    });
  }
}
