/*
 * Builds several trader-facing screens from static helpers that take the MainActivity as A: a bug
 * report page that posts a JSON embed to a webhook, a mute/block sheet, title badges, coin rows, a
 * coin's thesis list, a month replay and a profile's positions card. Most flows follow the same
 * path: build views in a "Loading…" or default state, send a request through Net, Supa or Social,
 * and rebuild the views inside the callback. Mutable state shared with lambdas lives in
 * one-element arrays or sets captured at build time. Only the founders list is static and outlives
 * a screen. Badges are drawn from LADDER, SIZE and GLOW together, and every placement helper
 * scales them by the same factor k.
 */
package app.raldaria.preview;

import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Titles and trader books. */
final class Trader {
  // The report bug button posts straight to this webhook.
  static final String BUG_HOOK =
    "https://discordapp.com/api/webhooks/WEBHOOK_ID/WEBHOOK_TOKEN";

  /** Transparent glow around every badge's art, in dp at scale 1. */
  static final int GLOW = 30;
  static final float INLINE_F = 0.5F;
  static final float PROFILE_F = 0.72F;

  /**
   * No instances: every member is static, and the only shared state is the static founders cache
   * below.
   */
  private Trader() {}

  /** One line naming the fee a title pays. */
  public static String feeLine(String title) {
    // Live.titleBps gives the fee in basis points, so 100 bps is 1%. Zero or a negative value
    // counts as no fee.
    int bps = Live.titleBps(title);
    if (bps <= 0) return "No trading fee (normally 1%)";
    // Whole tenths are trimmed: 100 gives "1.0", which loses the trailing zero and then the dot to
    // become "1%". 150 gives "1.5%". Other values print as they are, so 25 gives "0.25%".
    return bps % 10 == 0
        ? (bps / 100.0 + "").replaceAll("0+$", "").replaceAll("\\.$", "") + "% trading fee (normally 1%)"
        : (bps / 100.0) + "% trading fee (normally 1%)";
  }

  /**
   * Shared tap handler for badges. It shows the title's name and its fee line in a short note.
   */
  static void showBadgeNote(MainActivity A, String key, View v) {
    Picks.Note.make(A, titleName(key) + " · " + feeLine(key), Toast.LENGTH_SHORT).show();
  }

  /** Report kinds: key and label. */
  static final String[][] KINDS = {
    {"broken", "Something is broken"},
    {"wrong", "A number looks wrong"},
    {"ugly", "It looks wrong / out of place"},
    {"slow", "It's slow or freezes"},
    {"idea", "Idea / request"}
  };

  public static void bug(MainActivity A) {
    // A one-element array lets the chip listeners change the selected kind. It starts at the first
    // KINDS entry and is read when the report is sent.
    final String[] kind = {KINDS[0][0]};
    LinearLayout p = A.page("Report a bug");
    LinearLayout c = A.column();
    c.setPadding(A.dp(18), A.dp(4), A.dp(18), A.dp(28));
    p.addView(A.scroller(c), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    A.push(p);

    c.addView(Account.sub(A,
        "Goes straight to Raldaria's bug channel. Nothing that identifies you is"
            + " sent: no name, wallet or account."));

    ArrayList<View> kinds = new ArrayList<>();
    LinearLayout ks = A.column();
    // Chips are added in KINDS order, and selectKind relies on that order: chip i is repainted
    // against KINDS[i].
    for (String[] k : KINDS) {
      View chip = Journal.chip(A, k[1], k[0].equals(kind[0]));
      kinds.add(chip);
      final String[] K = k;
      chip.setOnClickListener(v -> selectKind(kind, K, kinds, A, v));
      LinearLayout.LayoutParams pm =
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      pm.bottomMargin = A.dp(6);
      ks.addView(chip, pm);
    }
    c.addView(ks);

    // The multi-line flag, together with setSingleLine(false) and four minimum lines, lets the
    // report span several lines. The first line later becomes the title.
    EditText detail = A.field("What happened? What did you expect?", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    detail.setSingleLine(false);
    detail.setMinLines(4);
    LinearLayout.LayoutParams dp2 =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    dp2.topMargin = A.dp(10);
    c.addView(detail, dp2);

    TextView send = Account.button(A, "Send report", Ui.GREEN);
    TextView msg = Clans.msg(A);
    // The field, button, message view and kind array are captured here and shared with
    // sendReport.
    send.setOnClickListener(v -> sendReport(detail, send, msg, kind, A, v));
    c.addView(send);
    c.addView(msg);
  }

  static void selectKind(
      String[] kind, String[] k, List<View> kinds, MainActivity A, View v) {
    // Stores the picked key, then repaints every chip so that only the one whose KINDS key matches
    // is shown as selected.
    kind[0] = k[0];
    for (int i = 0; i < kinds.size(); i++) {
      Journal.paint(A, (TextView) kinds.get(i), KINDS[i][0].equals(kind[0]));
    }
  }

  static void sendReport(EditText detail, TextView send, TextView msg, String[] kind,
      MainActivity A, View v) {
    // Whitespace-only text counts as empty and stops here with a prompt, before the button is
    // touched.
    String body = detail.getText().toString().trim();
    if (body.isEmpty()) {
      msg.setText("Tell us what happened first.");
      return;
    }
    // Disabling the button until the callback returns stops a second tap from sending the same
    // report twice.
    send.setEnabled(false);
    send.setText("Sending…");
    // The first line becomes the embed title, cut to 239 characters plus an ellipsis when it is
    // longer than 240. The rest, trimmed, becomes the description. For example, "App froze\non the
    // chart" gives the title "App froze" and the description "on the chart".
    String first = body.split("\n")[0];
    String title = first.length() > 240 ? first.substring(0, 239) + "…" : first;
    String desc = body.length() > first.length() ? body.substring(first.length()).trim() : "";
    String kindName = kind[0];
    // Turns the stored key into its label, so "slow" becomes "It's slow or freezes". A key not
    // found in KINDS would stay as the raw key.
    for (String[] k : KINDS) if (k[0].equals(kind[0])) kindName = k[1];

    JSONObject e = new JSONObject();
    JSONObject hook = new JSONObject();
    try {
      e.put("title", title).put("color", 0x4A1699).put("timestamp", Inbox.isoNow());
      // The description is capped at 3500 characters and left out entirely when the body was a
      // single line.
      if (!desc.isEmpty()) e.put("description",
          desc.length() > 3500 ? desc.substring(0, 3500) : desc);
      e.put(
          "fields",
          new JSONArray()
              .put(new JSONObject().put("name", "Kind").put("value", kindName).put("inline", true))
              .put(new JSONObject().put("name", "Where")
                  .put("value", "Phone app " + vname(A)).put("inline", true))
              .put(new JSONObject().put("name", "Phone")
                  .put("value", "Android " + Build.VERSION.RELEASE).put("inline", true)));
      // An empty "parse" list in allowed_mentions asks the receiving service not to turn any @
      // text in the report into pings. Besides the text, the post carries only the kind, the app
      // version and the Android release.
      hook
          .put("username", "Raldaria")
          .put("allowed_mentions", new JSONObject().put("parse", new JSONArray()))
          .put("embeds", new JSONArray().put(e));
    } catch (Exception ignored) {}
    // The post goes out with no extra headers.
    HashMap<String, String> h = new HashMap<>();
    Net.call("POST", BUG_HOOK, hook.toString(), h,
        (code, resp) -> reportSent(send, detail, msg, code, resp));
  }

  static void reportSent(TextView send, EditText detail, TextView msg, int code, String resp) {
    // The button is restored on every outcome. The typed text is cleared only on a 2xx
    // reply, so a failed report can be resent unchanged.
    send.setEnabled(true);
    send.setText("Send report");
    if (code >= 200 && code < 300) {
      detail.setText("");
      msg.setText("Sent. Thank you.");
    } else msg.setText("Couldn't send it right now. Try again in a minute.");
  }

  /**
   * Returns the installed version name from the package manager, or an empty string on any
   * failure, in which case the report reads just "Phone app ".
   */
  public static String vname(MainActivity A) {
    try {
      return A.getPackageManager().getPackageInfo(A.getPackageName(), 0).versionName;
    } catch (Exception e) {
      return "";
    }
  }

  /** Mute / block sheet for a trader. */
  public static void relation(MainActivity A, String who, String handle, String cur,
      Runnable changed) {
    ViewGroup box = A.openSheet();
    TextView docs = Ui.text(A, "@" + handle, 18, 0xFFB8B8B8, true);
    docs.setPadding(A.dp(6), 0, 0, A.dp(8));
    box.addView(docs);
    // cur is the current relation. Each row toggles it: the row sends "none" to undo a relation
    // already in place, and its own kind otherwise.
    boolean mutedNow = "mute".equals(cur);
    boolean blockedNow = "block".equals(cur);
    for (String[] act : new String[][] {
        {mutedNow ? "none" : "mute", mutedNow ? "Unmute" : "Mute", "No alerts from their messages. They don't know."},
        {blockedNow ? "none" : "block", blockedNow ? "Unblock" : "Block", "They can't message you, and you won't see what they send."},
    }) {
      // The block row is drawn in red and the mute row in normal text colour.
      View row = Account.button(A, act[1],
          "block".equals(act[0]) ? Ui.RED : Ui.TEXT);
      box.addView(row);
      TextView sub = Ui.text(A, act[2], 12, Ui.DIM, false);
      sub.setPadding(A.dp(6), A.dp(4), 0, A.dp(8));
      box.addView(sub);
      // act is captured per row, so each listener sends its own kind.
      row.setOnClickListener(v -> setRelation(who, act, A, changed, v));
    }
  }

  static void setRelation(String who, String[] act, MainActivity A, Runnable changed, View v) {
    // Saves the choice through the dm_set_relation RPC, using p_who for the trader and p_kind for
    // the chosen kind.
    Supa.rpcCoded(
        "dm_set_relation",
        Clans.arg("p_who", who, "p_kind", act[0]),
        (code, body) -> relationSaved(A, act, changed, code, body));
  }

  static void relationSaved(MainActivity A, String[] act, Runnable changed, int code, String body) {
    // Success needs a 2xx status. In addition, when the reply is an array whose first element is
    // an object, that object's ok flag must not be false. A missing flag counts as true, and an
    // unparsable body leaves the status result alone.
    int ok = code >= 200 && code < 300 ? 1 : 0;
    try {
      Object r = new JSONArray(body).opt(0);
      if (r instanceof JSONObject && !((JSONObject) r).optBoolean("ok", true)) ok = 0;
    } catch (Exception ignored) {}
    // Builds the past tense from the label: "Mute" ends in e and gives "Muted.", while "Block"
    // gives "Blocked.". On failure, Supa.why supplies the server's reason or the fallback text.
    Picks.Note.make(A, ok != 0 ? (act[1] + (act[1].endsWith("e") ? "d" : "ed") + ".")
            : Supa.why(body, "That didn't work."), Toast.LENGTH_SHORT).show();
    A.goBack(); // close the sheet on either outcome
    // The caller's refresh runs only after a success, and only if one was passed.
    if (ok != 0 && changed != null) changed.run();
  }

/** Drawable for a title key; anything unknown draws as famous. */
public static int pic(String t) {
  switch (t) {
    case "owner":   return R.drawable.title_owner;
    case "top1":    return R.drawable.title_top1;
    case "top2":    return R.drawable.title_top2;
    case "top3":    return R.drawable.title_top3;
    case "founder": return R.drawable.title_founder;
    case "creator": return R.drawable.title_creator;
    default:        return R.drawable.title_famous;
  }
}

/** Order in which badges stack. */
static final String[] LADDER = {"owner", "founder", "top1", "top2", "top3", "famous", "creator"};

/** Art size per LADDER entry, before the glow padding. */
static final int[][] SIZE = {
  {100, 31},
  {139, 30},
  {114, 56},
  {101, 38},
  {99, 36},
  {109, 24},
  {119, 38}
};

/** Every title badge this holder has, in LADDER order; they stack rather than replace
 * one another (an absent leaderboard rank is null). */
public static List<String> held(String famous, Integer top, int founder) {
  // The output follows LADDER order, whatever order the inputs arrive in.
  List<String> out = new ArrayList<>();
  // The title comparison ignores case, and a null title reads as no title.
  String f = famous == null ? "" : famous.toLowerCase(Locale.US);
  if ("owner".equals(f)) founder = 0;   // owner is shown without the founder badge
  for (String key : LADDER) {
    // There are three ways in: the title itself for owner, famous or creator; founder when the
    // rank is positive; and topN when top equals N. For example, title "Famous", top 2 and founder
    // 4 give [founder, top2, famous]. A title of "founder" or "top1" never matches through the
    // first clause.
    if (key.equals(f)
            && ("owner".equals(key) || "famous".equals(key) || "creator".equals(key))
        || "founder".equals(key) && founder > 0
        || key.startsWith("top") && top != null && ("top" + top).equals(key)) {
      out.add(key);
    }
  }
  return out;
}

public static ImageView badge(MainActivity A, String key, float k) {
  // An unknown key has index -1, which is clamped to 0. It therefore gets the owner's art size,
  // while pic draws famous art for it.
  int[] s = SIZE[Math.max(0, Arrays.asList(LADDER).indexOf(key))];
  ImageView v = new ImageView(A);
  v.setImageResource(pic(key));
  v.setScaleType(ImageView.ScaleType.FIT_XY);
  // Adds 60, twice GLOW, so the glow fits on both sides of the art. For example, top1 at k = 0.5
  // is (114 + 60) × 0.5 = 87 dp wide by (56 + 60) × 0.5 = 58 dp tall. FIT_XY stretches the
  // drawable to exactly that box.
  v.setLayoutParams(new LinearLayout.LayoutParams(
      A.dp((s[0] + 60) * k), A.dp((s[1] + 60) * k)));
  v.setContentDescription(titleName(key));
  // Tapping a badge names it and its fee.
  v.setOnClickListener(w -> showBadgeNote(A, key, w));
  return v;
}

public static LinearLayout.LayoutParams badgeRowParams(MainActivity A) {
  LinearLayout.LayoutParams lp =
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
  // Negative margins eat the transparent glow around the art.
  lp.leftMargin = -A.dp(27);
  // These margins are fixed values and do not follow k.
  lp.topMargin = -A.dp(22.14f);
  lp.bottomMargin = -A.dp(22.14f);
  return lp;
}

/** Layout params for a badge strip placed inline beside text. */
public static LinearLayout.LayoutParams inlineParams(MainActivity A, float k) {
  LinearLayout.LayoutParams lp =
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
  // The margins scale with k. At k = 0.5 the glow is 15 dp, so the left margin is 5 − 15 = −10 dp
  // and the top and bottom margins are −12.9 dp, which pulls the strip into the text's line.
  float glow = k * GLOW;
  lp.leftMargin = A.dp(5) - A.dp(glow);
  lp.topMargin = -A.dp(glow * 0.86f);
  lp.bottomMargin = -A.dp(glow * 0.86f);
  lp.gravity = Gravity.CENTER_VERTICAL;
  return lp;
}

/** Fills a row with a trader's title badges. Async and tag-checked, so a recycled
 * row never wears a stranger's badge. */
public static void titlesInto(MainActivity A, LinearLayout row, String id, String handle, float k) {
  // Clears and hides the row first, so a recycled row shows nothing while loading. An empty id
  // leaves it that way.
  row.removeAllViews();
  row.setVisibility(View.GONE);
  if (id == null || id.isEmpty()) { row.setTag(null); return; }
  // The tag records which trader the row now belongs to. Callbacks compare against it before
  // painting.
  row.setTag(id);
  Social.profile(id, p -> titleProfileLoaded(id, row, handle, A, k, p));
}

static void titleProfileLoaded(String id, LinearLayout row, String handle, MainActivity A, float k, JSONObject p) {
  // A callback that arrives after the row was re-bound to another id finds a different tag and
  // draws nothing.
  if (id.equals(row.getTag())) {
    String title = p == null || p.isNull("title") ? "" : p.optString("title", "");
    // The profile's id is the founder lookup key, since founders rows are keyed by user id.
    String pid = p == null ? id : p.optString("id", id);
    // The leaderboard spot comes from the activity, not from the profile reply.
    Integer top = A.topSpot(id);
    // Paint what is known now; the founder lookup repaints when it arrives.
    badgeRow(A, row, title, top, 0, k);
    // A second tag check is needed because the founder lookup is another async step, and the row
    // can be re-bound during it.
    if (!pid.isEmpty()) founderRank(pid, rank -> { if (id.equals(row.getTag())) badgeRow(A, row, title, top, rank, k); });
  }
}

public static void badgeRow(MainActivity A, LinearLayout row, String title, Integer top,
                              int founder, float k) {
  // Rebuilding from scratch lets the later founder repaint replace the first paint without
  // duplicating badges.
  row.removeAllViews();
  List<String> keys = held(title, top, founder);
  // A vertical row overlaps badges top to bottom, a horizontal one side by side.
  boolean stacked = row.getOrientation() == LinearLayout.VERTICAL;
  // Each badge after the first is pulled back by a negative margin. At k = 0.72 that is 30 × 0.72
  // × 1.7 ≈ 36.7 dp upward in a vertical row, or 30 × 0.72 × 1.6 ≈ 34.6 dp leftward in a
  // horizontal one.
  for (int i = 0; i < keys.size(); i++) {
    ImageView bv = badge(A, keys.get(i), k);
    if (i == 0) {
      // the first badge overlaps nothing
    } else if (stacked) {
      ((LinearLayout.LayoutParams) bv.getLayoutParams()).topMargin =
          -A.dp(GLOW * k * 1.7f);
    } else {
      ((LinearLayout.LayoutParams) bv.getLayoutParams()).leftMargin =
          -A.dp(GLOW * k * 1.6f);
    }
    row.addView(bv);
  }
  // The row stays hidden when no titles apply.
  row.setVisibility(keys.isEmpty() ? View.GONE : View.VISIBLE);
}

/** The titles as one line of text. */
public static String badges(String title, Integer top, int founder) {
  // For example, ("famous", 2, 7) gives "Famous  ·  Top 2  ·  Founder #7". Ranks outside 1 to 3
  // and a founder value of 0 or less are left out, and no titles at all gives an empty string.
  ArrayList<String> parts = new ArrayList<>();
  if (title != null && !title.isEmpty()) {
    parts.add(Character.toUpperCase(title.charAt(0)) + title.substring(1));
  }
  if (top != null && top >= 1 && top <= 3) parts.add("Top " + top);
  if (founder > 0) parts.add("Founder #" + founder);
  return String.join("  ·  ", parts);
}

/** This trader's Founder rank, 0 if not a founder. The founders list is fetched
 * once and kept after it loads. */
static JSONArray founders;
static boolean foundersAsked;
public static void founderRank(String id, IntConsumer done) {
  // Every path ends in this same lookup, run against whatever list is cached at that moment.
  Runnable again = () -> deliverFounderRank(id, done);
  // Once a list has loaded, it is reused for all later calls and never refreshed.
  if (founders != null) { again.run(); return; }
  // Until a load succeeds, each call posts its own request, so calls made close together can fetch
  // the list more than once.
  Net.request("POST", "https://db.example/rest/v1/rpc/founders", "{}", Net.supabase(),
      (body, err) -> storeFounders(again, body, err));
}

static void storeFounders(Runnable again, String body, Exception err) {
  JSONArray rows = Clans.rows(body);
  // A failed or unreadable reply leaves the cache null. The caller still gets rank 0, and the next
  // call tries the fetch again.
  if (rows != null) founders = rows;
  again.run();
}

static void deliverFounderRank(String id, IntConsumer done) {
  int rank = 0;
  if (founders != null) {
    for (int i = 0; i < founders.length(); i++) {
      JSONObject r = founders.optJSONObject(i);
      // The rank is the row's founder_rank, or its 1-based position in the list when that field is
      // absent. The loop keeps running after a match, so a later row with the same id would win.
      if (r != null && id.equals(r.optString("user_id"))) rank = r.optInt("founder_rank", i + 1);
    }
  }
  // Always answers, with 0 when the id is not found or no list is cached.
  done.accept(rank);
}

public static String titleName(String t) {
  switch (t) {
    case "famous": return "Famous";
    case "founder": return "Founder";
    case "owner": return "Owner";
    case "creator": return "Creator";
    // Any other key is read as a top rank: "top2" becomes "Top 2" by dropping its first three
    // characters.
    default: return "Top " + t.substring(3);
  }
}

/** One coin row: optional logo, symbol over a subline, a coloured figure on the right.
 * Tapping opens the mint. */
public static View line(MainActivity A, String symbol, String sub, String right, int rightColor, String mint,
    List<ImageView> logos, List<String> logoMints) {
  LinearLayout row = new LinearLayout(A);
  row.setGravity(Gravity.CENTER_VERTICAL);
  row.setPadding(0, A.dp(8), 0, A.dp(8));
  // Logos are optional. When the lists are passed, the circle gets a letter placeholder and is
  // recorded with its mint at matching indexes, so a later Img.coins call can load the real art.
  if (logos != null) {
    int size = Ui.rdp(A, Rules.pic());
    ImageView logo = Views.circle(A);
    Img.letter(logo, symbol);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
    lp.rightMargin = A.dp(12);
    row.addView(logo, lp);
    logos.add(logo);
    logoMints.add(mint);
  }
  LinearLayout text = A.column();
  text.addView(Ui.medium(A, symbol, 14.5f, 0xFFB8B8B8));
  TextView subView = Ui.text(A, sub, 12, Ui.DIM, false);
  subView.setPadding(0, A.dp(2), 0, 0);
  text.addView(subView);
  // The text column takes all free width with weight 1, which pushes the right-hand figure to the
  // edge.
  row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
  // An empty right string adds no figure at all, as in the launches list.
  if (!right.isEmpty()) {
    row.addView(Ui.medium(A, right, 13.5f, rightColor));
  }
  // Rows without a mint are not tappable.
  if (mint != null && !mint.isEmpty()) {
    row.setOnClickListener(v -> openMintClick(A, mint, symbol, v));
  }
  return row;
}

/**
 * Convenience form for a row without logos.
 */
public static View line(MainActivity A, String symbol, String sub, String right, int rightColor, String mint) {
  return line(A, symbol, sub, right, rightColor, mint, null, null);
}

static void openTraderClick(MainActivity A, String who, View v) {
  A.openTrader(who);
}

static void openMintTap(MainActivity A, String mint, String symbol, View v) {
  Feed.openMint(A, mint, symbol);
}

static void openMintClick(MainActivity A, String mint, String symbol, View v) {
  Feed.openMint(A, mint, symbol);
}

/** Why people traded it: public theses on the coin, newest first. The list is
 * rebuilt on every fill, so switching the filter never doubles it. The
 * "People I follow" chip is hidden unless signed in. */
public static View theses(MainActivity A, Coin coin) {
  LinearLayout outer = A.card();
  outer.addView(Ui.text(A, "Why people traded it", 14, Ui.TEXT, false));
  LinearLayout head = new LinearLayout(A);
  head.setPadding(0, A.dp(8), 0, A.dp(4));
  LinearLayout body = A.column();

  // which[0] holds the chosen filter index, all[0] the fetched rows, and followed the ids the user
  // follows. fill redraws body from these three.
  final String[] FILTERS = {"Everyone", "People I follow"};
  ArrayList<View> chips = new ArrayList<>();
  final JSONArray[] all = new JSONArray[1];
  final HashSet<String> followed = new HashSet<>();
  final int[] which = {0};
  final Runnable fill = () -> fillTheses(body, all, A, which, followed, coin);
  for (int i = 0; i < FILTERS.length; i++) {
    View c = Journal.chip(A, FILTERS[i], i == 0);
    chips.add(c);
    final int idx = i;
    // Switching the filter redraws from data already fetched and sends no new request.
    c.setOnClickListener(v -> selectThesisFilter(which, idx, chips, A, fill, v));
    head.addView(c, Journal.gap(A));
  }
  outer.addView(head);
  outer.addView(body);
  body.addView(Ui.text(A, "Loading…", 13, Ui.DIM, false));

  // Without a mint there is nothing to query, so the placeholder is replaced and no request is
  // sent.
  if (coin.mint == null || coin.mint.isEmpty()) {
    body.removeAllViews();
    body.addView(Account.sub(A, "This coin's address isn't known here."));
    return outer;
  }

  // One fetch, shared by both filters: the mint's rows that carry a thesis.
  HashMap<String, String> tenv = Net.supabase();
  // The PostgREST filters ask for this mint's rows whose thesis is not null, newest close first,
  // at most 20.
  Net.request("GET",
      "https://db.example/rest/v1/trades?mint=eq."
          + coin.mint
          + "&thesis=not.is.null&order=closed_at.desc&limit=20"
          + "&select=user_id,closed_at,pnl_usd,thesis",
      null, tenv, (rowsBody, err) -> thesesRowsLoaded(all, fill, tenv, rowsBody, err));
  // The follow set for the second chip — only ask when signed in.
  String me = Supa.userId();
  // The follow set is filled in place when it arrives and nothing redraws then. The second filter
  // therefore uses whatever has loaded by the time fill runs.
  if (me != null && Supa.signedIn()) {
    Supa.rest(
        "GET",
        "follows?follower_id=eq." + me + "&select=followee_id",
        null,
        null,
        (bodyb, errb) -> followsLoaded(followed, bodyb, errb));
  } else {
    // No follows to filter by when signed out.
    chips.get(1).setVisibility(View.GONE);
  }
  return outer;
}

static void followsLoaded(Set<String> followed, String body, Exception err) {
  JSONArray rows = Clans.rows(body);
  if (rows != null) {
    for (int i = 0; i < rows.length(); i++) {
      followed.add(rows.optJSONObject(i).optString("followee_id"));
    }
  }
}

static void thesesRowsLoaded(JSONArray[] all, Runnable fill, HashMap<String, String> tenv, String body, Exception err) {
  // A null result means the read failed, and fill shows an error. An empty array skips the handle
  // lookup and shows the "nobody" text.
  all[0] = Clans.rows(body);
  if (all[0] == null || all[0].length() == 0) {
    fill.run();
    return;
  }
  // Look up the handles of everyone who wrote one.
  StringBuilder ids = new StringBuilder();
  for (int i = 0; i < all[0].length(); i++) {
    String id = all[0].optJSONObject(i).optString("user_id");
    // An id is appended only if it is not already found, by substring search, in the list built so
    // far.
    if (ids.indexOf(id) < 0) ids.append(ids.length() == 0 ? "" : ",").append(id);
  }
  // One request fetches all the handles at once with an in.(...) filter.
  Net.request("GET",
      "https://db.example/rest/v1/profiles?id=in.(" + ids + ")&select=id,handle",
      null, tenv, (b2, e2) -> applyHandles(all, fill, b2, e2));
}

static void applyHandles(JSONArray[] all, Runnable fill, String b2, Exception e2) {
  JSONArray profs = Clans.rows(b2);
  if (profs != null)
    for (int i = 0; i < profs.length(); i++) {
      JSONObject p = profs.optJSONObject(i);
      for (int j = 0; j < all[0].length(); j++) {
        JSONObject r = all[0].optJSONObject(j);
        if (p.optString("id").equals(r.optString("user_id")))
          try {
            // Writes each profile's handle onto every row by that user, as "" when the handle is
            // null. Rows with no matching profile keep no handle and show as "A trader".
            r.put("handle", p.isNull("handle") ? "" : p.optString("handle"));
          } catch (Exception ignored) {
          }
      }
    }
  // fill runs even when the profile read failed, so theses still appear without names.
  fill.run();
}

static void fillTheses(LinearLayout body, JSONArray[] all, MainActivity A, int[] which, Set<String> followed, Coin coin) {
  // Clearing first is what keeps a refill from doubling the rows.
  body.removeAllViews();
  if (all[0] == null) {
    body.addView(Account.sub(A, "Couldn't read them right now."));
    return;
  }
  int shown = 0;
  for (int i = 0; i < all[0].length(); i++) {
    JSONObject t = all[0].optJSONObject(i);
    // Blank theses are skipped too, not just null ones.
    String th = t == null || t.isNull("thesis") ? "" : t.optString("thesis").trim();
    if (th.isEmpty()) continue;
    // Filter 1 keeps only rows written by followed ids.
    if (which[0] == 1 && !followed.contains(t.optString("user_id"))) continue;
    shown++;
    LinearLayout line = A.column();
    line.setPadding(0, A.dp(8), 0, A.dp(8));
    double pn = Clans.num(t, "pnl_usd");
    String h = t.optString("handle", "");
    line.addView(
        Ui.text(
            A,
            (h.isEmpty() ? "A trader" : "@" + h)
                + " · "
                + Account.ago(t.optString("closed_at"))
                + " · "
                + Clans.signed(pn),
            12,
            Ui.DIM,
            false));
    TextView th2 = Ui.text(A, th, 14, Ui.TEXT, false);
    th2.setSingleLine(false);
    th2.setPadding(0, A.dp(3), 0, 0);
    line.addView(th2);
    // Only rows with a known handle open the trader's page.
    if (!h.isEmpty()) line.setOnClickListener(v -> openTraderClick(A, h, v));
    body.addView(line);
  }
  // The empty-list text depends on which filter is active.
  if (shown == 0) {
    body.addView(
        Account.sub(
            A,
            which[0] == 1
                ? "Nobody you follow has written why they traded " + coin.symbol + "."
                : "Nobody has written why they traded "
                    + coin.symbol
                    + " yet. Your journal's thesis is where yours goes."));
  }
}

static void selectThesisFilter(int[] which, int idx, List<View> chips, MainActivity A, Runnable fill, View v) {
  which[0] = idx;
  // Repaints every chip so only the tapped one shows as selected, then redraws the list.
  for (int i = 0; i < chips.size(); i++) Journal.paint(A, (TextView) chips.get(i), i == idx);
  fill.run();
}

/** Loads a trader's trades and replays this month of them. */
public static void playMonth(MainActivity A, String id, String handle) {
  // The note appears at once. The fetch returns at most 50 trades, so a busy month replays only
  // those among the latest 50.
  Picks.Note.make(A, "Loading @" + handle + "'s month…", Toast.LENGTH_SHORT).show();
  Net.request("POST", "https://db.example/rest/v1/rpc/trader_trades",
      Clans.arg("target", id, "lim", 50, "book_filter", "all").toString(), Net.supabase(),
      (b, e) -> onTraderResult(A, handle, b, e));
}

static void onTraderResult(MainActivity A, String handle, String body, Exception err) {
  JSONArray rows = Clans.rows(body);
  if (rows == null) {
    Picks.Note.make(A, "Couldn't read their trades.", Toast.LENGTH_SHORT).show();
    return;
  }
  // The current month in the device's calendar and time zone.
  Calendar now = Calendar.getInstance();
  Month.Data data = new Month.Data();
  data.year = now.get(Calendar.YEAR);
  data.month = now.get(Calendar.MONTH);
  data.real = true;
  data.who = "@" + handle;
  Calendar first = Calendar.getInstance();
  // clear() drops the time of day, so the start is midnight on the 1st. A month starting on a
  // Wednesday gives DAY_OF_WEEK 4 and so firstDow 3, counting Sunday as 0.
  first.clear();
  first.set(data.year, data.month, 1);
  data.days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
  data.firstDow = first.get(Calendar.DAY_OF_WEEK) - 1;
  long monthStart = first.getTimeInMillis();
  Calendar at = Calendar.getInstance();
  // Oldest first: the rows arrive newest first.
  for (int i = rows.length() - 1; i >= 0; i--) {
    JSONObject r = rows.optJSONObject(i);
    // closed_at is read as UTC. An unreadable value parses to 0 and drops out at the month check.
    long closed = parse(r.optString("closed_at"));
    // There is only a lower bound: everything closed since the 1st counts.
    if (closed < monthStart) continue;
    Book.Trade t = new Book.Trade();
    t.at = closed;
    t.symbol = r.optString("symbol");
    t.mint = r.optString("mint");
    // Every row is replayed as a live sell.
    t.side = "live-sell";
    t.pnl = Clans.num(r, "pnl_usd");
    if (Double.isNaN(t.pnl)) t.pnl = 0.0;
    double size = Clans.num(r, "size_usd");
    // usd is size plus pnl, the value at exit: a size of 100 and a pnl of −20 give 80. A missing
    // size counts as 0.
    t.usd = (Double.isNaN(size) ? 0.0 : size) + t.pnl;
    t.pool = t.mint;
    at.setTimeInMillis(closed);
    // The day of the month, in local time, indexes the per-day sums and counts.
    int day = at.get(Calendar.DAY_OF_MONTH);
    double pnl = t.pnl;
    data.day[day] += pnl;
    data.count[day]++;
    data.total += pnl;
    // A pnl beyond half a cent either way counts as a win or a loss. Anything in between is
    // neither.
    if (pnl > 0.005) {
      data.wins++;
    } else if (pnl < -0.005) {
      data.losses++;
    }
    data.trades.add(t);
  }
  // With nothing closed this month, no replay is shown.
  if (data.trades.isEmpty()) {
    Picks.Note.make(A, "@" + handle + " has no closed trades this month to play.", Toast.LENGTH_LONG).show();
    return;
  }
  for (int d = 1; d <= data.days; d++) {
    // Picks the highest-summing day among days that have trades. The strict > keeps the earliest
    // day on ties.
    if (data.count[d] > 0 && data.day[d] > data.bestPnl) {
      data.bestPnl = data.day[d];
      data.bestDay = d;
    }
  }
  Month.replay(A, data, handle);
}

/** Parses the first 19 characters of an ISO timestamp as UTC; 0 if unreadable. */
public static long parse(String s) {
  try {
    // Keeps the first 19 characters, dropping fractional seconds and any offset, so a time with a
    // non-UTC offset is still read as UTC. A null or unreadable string gives 0.
    String head = s.length() > 19 ? s.substring(0, 19) : s;
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.parse(head).getTime();
  } catch (Exception e) {
    return 0L;
  }
}

// ---- Positions ------------------------------------------------------------

public static void panels(MainActivity A, LinearLayout into, String who, String id) {
  ViewGroup card = A.column();
  LinearLayout head = new LinearLayout(A);
  head.setGravity(Gravity.CENTER_VERTICAL);
  head.setPadding(A.dp(16), A.dp(14), A.dp(16), A.dp(6));
  head.addView(Ui.text(A, "Positions", 16, 0xFFEAEAEA, false),
      new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
  LinearLayout box = A.column();
  box.setPadding(A.dp(16), A.dp(4), A.dp(16), 0);
  // show matches the first labels "Open positions" and "Theses". "History" falls through to the
  // closed-trades default.
  String[][] tabs = {{"Open positions", "Open"}, {"History", "Closed"}, {"Theses", "Theses"}};
  head.addView(A.segment(tabs, tabs[0][0], name -> applyPick(A, box, who, id, name)));
  card.addView(head);
  card.addView(box);
  ViewGroup.MarginLayoutParams mp =
      new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  mp.setMargins(0, 0, 0, A.dp(16));
  into.addView(card, mp);
  // Loads the first tab right away, since the segment starts on it.
  show(A, box, tabs[0][0], who, id);
}

static void applyPick(MainActivity A, LinearLayout box, String who, String id, String name) {
  show(A, box, name, who, id);
}

public static void show(MainActivity A, LinearLayout box, String tab, String who, String id) {
  // Each pick clears the box and shows a placeholder until its own reply arrives. The tag marks
  // the latest pick, so an older reply draws nothing.
  final Object token = new Object();
  box.setTag(token);
  box.removeAllViews();
  box.addView(Ui.text(A, "Loading…", 13.5f, Ui.DIM, false));
  HashMap<String, String> env = Net.supabase();
  switch (tab) {
    case "Open positions":
      Net.request("POST", "https://db.example/rest/v1/rpc/profile_holdings",
          Clans.arg("p_handle", who, "lim", 40).toString(),
          env, (b, e) -> { if (box.getTag() == token) showHoldings(box, A, b, e); });
      break;
    // Theses and the default both call trader_trades with the same arguments. The flag passed to
    // tradesLoadedBody decides whether rows without a thesis are dropped and how each row is
    // drawn.
    case "Theses":
      // Only the trades they wrote a thesis on.
      Net.request("POST", "https://db.example/rest/v1/rpc/trader_trades",
          Clans.arg("target", id, "lim", 50, "book_filter", "all").toString(),
          env, (b, e) -> { if (box.getTag() == token) tradesLoadedBody(box, A, true, b, e); });
      break;
    // Fetches the coins this id launched, newest first, at most 40.
    case "Owned":
      Net.request("GET", "https://db.example/rest/v1/launches?user_id=eq." + id
              + "&select=mint,symbol,name,at&order=at.desc&limit=40", null, env,
          (b, e) -> { if (box.getTag() == token) showCoins(box, A, b, e); });
      break;
    default: // closed
      Net.request("POST", "https://db.example/rest/v1/rpc/trader_trades",
          Clans.arg("target", id, "lim", 50, "book_filter", "all").toString(),
          env, (b, e) -> { if (box.getTag() == token) tradesLoadedBody(box, A, false, b, e); });
      break;
  }
}

/** Current holdings with their value now and profit against known cost. */
static void showHoldings(LinearLayout box, MainActivity A, String body, Exception e) {
  box.removeAllViews();
  JSONArray rows = Clans.rows(body);
  if (rows == null) { box.addView(Account.sub(A, "Couldn't read what they hold.")); return; }
  if (rows.length() == 0) { box.addView(Account.sub(A, "Nothing open they're sharing.")); return; }
  ArrayList<ImageView> logos = new ArrayList<>();
  ArrayList<String> logoMints = new ArrayList<>();
  for (int i = 0; i < rows.length(); i++) {
    JSONObject r = rows.optJSONObject(i);
    double usd = Clans.num(r, "usd");
    double cost = Clans.num(r, "cost_usd");
    // Profit is shown only when both value and cost are known: a value of 150 and a cost of 100
    // give +50 in profit colour. Otherwise the row reads "no cost known" in dim text.
    double p = Double.isNaN(cost) || Double.isNaN(usd) ? Double.NaN : usd - cost;
    String sym = r.optString("symbol", "?");
    String worth = Double.isNaN(usd) ? "—" : Ui.money(usd) + " now";
    String net = Double.isNaN(p) ? "no cost known" : Clans.signed(p);
    box.addView(line(A, sym, worth, net, Double.isNaN(p) ? Ui.DIM : Clans.moneyCol(p),
        r.optString("mint"), logos, logoMints));
  }
  // Loads all logos in one call after every row exists.
  Img.coins(A, logos, logoMints, Ui.rdp(A, Rules.pic()));
}

/** Coins they have launched. */
static void showCoins(LinearLayout box, MainActivity A, String body, Exception e) {
  box.removeAllViews();
  JSONArray rows = Clans.rows(body);
  if (rows == null) { box.addView(Account.sub(A, "Couldn't read their coins.")); return; }
  if (rows.length() == 0) { box.addView(Account.sub(A, "They haven't launched a coin.")); return; }
  ArrayList<ImageView> logos = new ArrayList<>();
  ArrayList<String> logoMints = new ArrayList<>();
  for (int i = 0; i < rows.length(); i++) {
    JSONObject r = rows.optJSONObject(i);
    String sym = r.optString("symbol", "?");
    // The subline joins the coin's name with how long ago it launched.
    String sub = r.optString("name") + " · launched " + Account.ago(r.optString("at"));
    box.addView(line(A, sym, sub, "", Ui.DIM, r.optString("mint"), logos, logoMints));
  }
  Img.coins(A, logos, logoMints, Ui.rdp(A, Rules.pic()));
}

private static void tradesLoadedBody(LinearLayout box, MainActivity A, boolean theses, String body, Exception e) {
  box.removeAllViews();
  JSONArray rows = Clans.rows(body);
  if (rows == null) { box.addView(Account.sub(A, "Couldn't read their trades.")); return; }
  ArrayList<ImageView> logos = new ArrayList<>();
  ArrayList<String> logoMints = new ArrayList<>();
  int shown = 0;
  for (int i = 0; i < rows.length(); i++) {
    JSONObject r = rows.optJSONObject(i);
    // A null thesis counts as empty.
    String th = r.isNull("thesis") ? "" : r.optString("thesis");
    if (theses && th.isEmpty()) continue; // the Theses tab shows only rows with a thesis
    shown++;
    double usd = Clans.num(r, "pnl_usd");
    double pct = Clans.num(r, "pnl_pct");
    if (theses) {
      LinearLayout line = A.column();
      line.setPadding(0, A.dp(8), 0, A.dp(8));
      line.addView(Ui.text(A, r.optString("symbol") + " · " + Account.ago(r.optString("closed_at"))
                                     + " · " + Clans.signed(usd),
                            12, Ui.DIM, false));
      TextView th2 = Ui.text(A, th, 14, Ui.TEXT, false);
      th2.setSingleLine(false);
      th2.setPadding(0, A.dp(3), 0, 0);
      line.addView(th2);
      String mint = r.optString("mint");
      String sym = r.optString("symbol");
      // Tapping opens the coin only when its mint is known.
      if (!mint.isEmpty()) line.setOnClickListener(v -> openMintTap(A, mint, sym, v));
      box.addView(line);
    } else {
      // Closed rows show age, hold time and size when known. The right side pairs signed money
      // with percent, coloured by the money value.
      String sub = Account.ago(r.optString("closed_at")) + " · held "
          + MainActivity.holdText(r.optLong("hold_ms"))
          + (Double.isNaN(Clans.num(r, "size_usd")) ? "" : " · " + Ui.money(Clans.num(r, "size_usd")));
      // Money and percent together.
      box.addView(line(A, r.optString("symbol", "?"), sub, Clans.signed(usd) + "  "
              + Clans.pct(pct), Clans.moneyCol(usd), r.optString("mint"), logos, logoMints));
    }
  }
  // Theses mode adds no logos, so the logo load is skipped there.
  if (!logos.isEmpty()) Img.coins(A, logos, logoMints, Ui.rdp(A, Rules.pic()));
  if (shown == 0)
    box.addView(Account.sub(A, theses
        ? "They haven't written a thesis on a trade yet."
        : "No closed trades they're sharing."));
}

}
