/*
 * Gathers screen helpers for the main activity: the quick-buy amount and its settings sheet, an
 * image framer for pictures and banners, a local scoreboard for the rug check, a card for coins
 * the connected wallet launched, and a lookup of a started Coinbase cash-out. The scoreboard runs
 * in steps across calls. note stores a coin's first sighting in the rugtest preferences. scorePage
 * later picks notes at least six hours old and asks for their pools' prices in one batch.
 * onPoolsFetched then writes a fate into each note before showScore counts them. The quick-buy
 * amount lives in the app preferences as a unit plus a number, and only the flash sheet's Save
 * button writes it.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers, and the private constructor keeps it from being instantiated.
 */
final class Extras {
  private Extras() {}

  /** Marks each due coin rugged or alive from the batch price lookup, then shows the score. */
  static void onPoolsFetched(Runnable f, SharedPreferences prefs, List<String> keys, String body, Exception err) {
    // Maps each pool address in the reply to its base token price in dollars, read through
    // Coin.num.
    HashMap<String, Double> priceOf = new HashMap<>();
    try {
      JSONArray ds = new JSONObject(body).getJSONArray("data");
      for (int i = 0; i < ds.length(); i++) {
        JSONObject a = ds.getJSONObject(i).getJSONObject("attributes");
        priceOf.put(a.optString("address"), Coin.num(a, "base_token_price_usd"));
      }
    } catch (Exception e) {
      // If the body does not parse, for example when the request failed and the body is null, no
      // note is changed and the score is shown as it stands.
      f.run();
      return;
    }
    SharedPreferences.Editor ed = prefs.edit();
    // keys holds mints, not pools, and each mint's stored note supplies the pool used for the
    // lookup.
    for (String mint : keys) {
      try {
        JSONObject e = new JSONObject(prefs.getString(mint, "{}"));
        Double now = priceOf.get(e.optString("pool"));
        double px = e.optDouble("px");
        // Alive needs a real current price above a tenth of the noted price. With px 0.002, a
        // price of 0.0002 or lower counts as rugged. A pool missing from the reply also counts as
        // rugged.
        boolean alive = now != null && !Double.isNaN(now) && !(now <= px * 0.1);
        e.put("fate", alive ? "alive" : "rugged");
        ed.putString(mint, e.toString());
      } catch (Exception ignored) {}
    }
    // All fates are written in one apply, and the score is shown only after that.
    ed.apply();
    f.run();
  }

  /** Counts the scored notes and shows how often warned and unwarned coins rugged. */
  static void showScore(SharedPreferences p, TextView status, int waiting) {
    // Notes that have no fate yet are skipped, so only scored coins are counted.
    int warned = 0, quiet = 0, warnedRugged = 0, quietRugged = 0;
    for (Map.Entry<String, ?> en : p.getAll().entrySet()) {
      try {
        JSONObject e = new JSONObject(String.valueOf(en.getValue()));
        if (!e.has("fate")) continue;
        // Warned means the detector's noted level was danger or warn. Any other level, including
        // the empty string, counts as not warned.
        boolean warn = "danger".equals(e.optString("level")) || "warn".equals(e.optString("level"));
        boolean rugged = "rugged".equals(e.optString("fate"));
        if (warn) {
          warned++;
          if (rugged) warnedRugged++;
        } else {
          quiet++;
          if (rugged) quietRugged++;
        }
      } catch (Exception ignored) {}
    }
    // With no scored notes, only the waiting count is shown, which avoids dividing by zero below.
    if (warned + quiet == 0) {
      status.setText("Nothing to score yet. Coins are checked 6 hours after the board first shows them"
          + (waiting > 0 ? " (" + waiting + " waiting)." : "."));
      return;
    }
    // Rates are rounded to whole percents: 4 warned with 3 rugged gives 75%.
    status.setText("Warned about " + warned + (warned == 1 ? " coin: " : " coins: ") + warnedRugged
        + " rugged (" + (warned == 0 ? 0L : Math.round(warnedRugged * 100.0 / warned))
        + "%).\nDidn't warn about " + quiet + ": " + quietRugged + " rugged anyway ("
        + (quiet != 0 ? Math.round(quietRugged * 100.0 / quiet) : 0L) + "%).\n"
        + (waiting > 0 ? waiting + " more are waiting for their 6 hours." : ""));
  }

  /** SharedPreferences feeding the quick-buy button: unit ("usd"/"pct"/"sol") + raw amount. */
  public static SharedPreferences app(Context c) { return c.getSharedPreferences("app", 0); }

  /**
   * The unit defaults to usd when nothing is saved.
   */
  public static String unit(Context c) { return app(c).getString("flashUnit", "usd"); }

  /**
   * The amount defaults to 20 when nothing is saved.
   */
  public static double raw(Context c) { return app(c).getFloat("flash", 20f); }

  /** The saved amount in dollars: a percent of the cash on hand, or SOL at the current price. */
  public static double dollars(MainActivity a) {
    String u = unit(a);
    double n = raw(a);
    if ("pct".equals(u)) {
      // In percent mode the base is the live wallet's spendable amount when live() is true,
      // otherwise the practice book's cash.
      double cash = a.live() ? a.walletSpend() : a.book.cash;
      // Rounds to cents: 10% of 250 gives 25.0. A NaN base gives 0 instead of NaN.
      return Double.isNaN(cash) ? 0 : Math.round(cash * n / 100.0 * 100) / 100.0;
    }
    if ("sol".equals(u)) {
      // Example: 0.5 SOL at a SOL price of 150 gives 75.0. An unknown SOL price gives 0.
      return Double.isNaN(a.solUsd) ? 0 : Math.round(n * a.solUsd * 100) / 100.0;
    }
    // A dollar amount is returned as saved, without rounding.
    return n;
  }

  /** The saved amount as text, with its unit. */
  public static String label(Context c) {
    String u = unit(c);
    double n = raw(c);
    if ("pct".equals(u)) return MainActivity.fmtAmt(n) + "%";
    if ("sol".equals(u)) return MainActivity.fmtAmt(n) + " SOL";
    return "$" + MainActivity.fmtAmt(n);
  }

  /**
   * Opens a sheet to pick the quick-buy unit and amount. Nothing is stored until Save passes its
   * check.
   */
  public static void flashSheet(MainActivity a) {
    ViewGroup box = a.openSheet();
    TextView t = Ui.text(a, "Flash Buy", 18, 0xFFB8B8B8, true);
    t.setPadding(a.dp(6), 0, 0, a.dp(4)); box.addView(t);
    TextView why = Ui.text(a, "One tap on a coin's quick buy button buys this much.", 13, Ui.DIM, false);
    why.setPadding(a.dp(6), 0, 0, a.dp(6)); box.addView(why);
    // The picked unit sits in a one-slot array so the chip listeners can change it. It starts at
    // the saved unit.
    String[] unit = { unit(a) };
    EditText amt = a.field("Amount", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // Commas are removed from the formatted amount so the saved text parses back with
    // Double.parseDouble.
    amt.setText(MainActivity.fmtAmt(raw(a)).replace(",", ""));
    String[][] opts = { { "usd", "Dollars" }, { "pct", "% of my money" }, { "sol", "SOL" } };
    LinearLayout row = new LinearLayout(a);
    row.setPadding(a.dp(6), 0, 0, a.dp(8));
    ArrayList<View> chips = new ArrayList<>();
    for (String[] o : opts) {
      View ch = Journal.chip(a, o[1], o[0].equals(unit[0]));
      chips.add(ch);
      ch.setOnClickListener(new ClickRouter(a, unit, o, chips, opts, 2));
      row.addView(ch, Journal.gap(a));
    }
    box.addView(row);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.setMargins(a.dp(6), 0, a.dp(6), 0); box.addView(amt, lp);
    View save = Ui.hollowButton(a, "Save", Ui.GREEN);
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
    bp.setMargins(a.dp(6), a.dp(12), a.dp(6), 0); box.addView(save, bp);
    save.setOnClickListener(new ClickRouter3(amt, unit, a, 5));
  }

  /** ClickRouter 2: a unit chip picked. */
  static void pickUnit(String[] unit, String[] opt, ArrayList chips, MainActivity a, String[][] opts, View w) {
    unit[0] = opt[0];
    // Every chip is repainted so that only the one matching the new unit shows as picked,
    // pairing chips and opts by index.
    for (int i = 0; i < chips.size(); i++) Journal.paint(a, (TextView) chips.get(i), opts[i][0].equals(unit[0]));
  }

  /** ClickRouter3 5: Save, once the amount passes its check. */
  static void saveFlash(EditText amt, String[] unit, MainActivity a, View w) {
    double n;
    try { n = Double.parseDouble(amt.getText().toString().trim()); } catch (Exception x) { n = 0; }
    // Rejects zero, negatives, unparsable text (read as 0) and NaN. In percent mode it also
    // rejects anything above 100.
    if (!(n > 0) || ("pct".equals(unit[0]) && n > 100)) {
      Picks.Note.make(a, "pct".equals(unit[0]) ? "Type a percent from 0.1 to 100." : "Type an amount.", Toast.LENGTH_SHORT).show();
      return;
    }
    // Unit and amount are saved together. The amount is narrowed to a float, matching how raw
    // reads it.
    app(a).edit().putString("flashUnit", unit[0]).putFloat("flash", (float) n).apply();
    a.goBack();
    // label reads the preferences just written, so the toast shows the new amount.
    Picks.Note.make(a, "Flash Buy is now " + label(a) + " a tap.", Toast.LENGTH_SHORT).show();
    a.repaintBoards();
  }

  /** Draws src scaled to cover W x H, zoomed, and shifted by transX/transY (0..1) across the overflow. */
  public static Bitmap render(Bitmap src, int W, int H, float zoom, float transX, float transY) {
    Bitmap out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(out);
    canvas.drawColor(0xFF000000);
    // Uses the larger of the two scales so the source covers the whole output. A 400x200 source in
    // a 100x100 output gets scale 0.5 and becomes 200x100.
    float fit = Math.max((float) W / src.getWidth(), (float) H / src.getHeight());
    float sc = fit * zoom;
    float w = src.getWidth() * sc, h = src.getHeight() * sc;
    // The offset spreads the overflow by the 0..1 fraction. For 200 wide in 100, transX 0.5 gives
    // x = -50 (centered), 0 aligns the left edges and 1 aligns the right edges.
    float x = (W - w) * transX;
    float y = (H - h) * transY;
    canvas.drawBitmap(src, null, new RectF(x, y, x + w, y + h), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    return out;
  }

  /**
   * Receives the framed bitmap when the user saves.
   */
  public interface Cropped { void got(Bitmap b); }

  /** Lets the user frame a square picture or a banner with zoom and position sliders. */
  public static void crop(MainActivity a, Bitmap src, int W, int H, Cropped done) {
    ViewGroup box = a.openSheet();
    TextView head = Ui.text(a, W == H ? "Your picture" : "Your banner", 18, 0xFFB8B8B8, true);
    head.setPadding(a.dp(6), 0, 0, a.dp(8));
    box.addView(head);
    ImageView preview = new ImageView(a);
    int pw = a.getResources().getDisplayMetrics().widthPixels - a.dp(48);
    // The preview box keeps the output's aspect ratio at nearly the screen's width.
    int ph = pw * H / W;
    if (W == H) { pw = a.dp(220); ph = pw; } // square pictures get a fixed-size preview
    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(pw, ph);
    pp.gravity = Gravity.CENTER_HORIZONTAL;
    box.addView(preview, pp);
    // Slider state sits in one-slot arrays so the listeners and redraw can share and change it. It
    // starts unzoomed and centered.
    float[] zoom = { 1 };
    float[] tx = { 0.5f }, ty = { 0.5f };
    // the preview renders at half size
    Runnable redraw = new ImageRunner(preview, src, W, H, zoom, tx, ty);
    String[] lbls = { "Zoom", "Left / right", "Up / down" };
    for (int row = 0; row < 3; row++) {
      TextView lab = Ui.text(a, lbls[row], 12.5f, Ui.DIM, false);
      lab.setPadding(a.dp(6), a.dp(8), 0, 0);
      box.addView(lab);
      SeekBar bar = new SeekBar(a);
      bar.setMax(100);
      // The starting positions match the starting state: zoom 0 means 1x, and 50 means centered.
      bar.setProgress(row == 0 ? 0 : 50);
      final int r = row;
      bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
          // Zoom slider 0..100 maps to 1x..3x, so 50 gives 2x. The position sliders map to 0..1.
          if (r == 0) zoom[0] = 1 + p / 50f;
          else if (r == 1) tx[0] = p / 100f;
          else ty[0] = p / 100f;
          redraw.run();
        }
        @Override public void onStartTrackingTouch(SeekBar s) {}
        @Override public void onStopTrackingTouch(SeekBar s) {}
      });
      box.addView(bar);
    }
    // The listeners are added after setProgress, so the first preview is drawn here.
    redraw.run();
    View use = Ui.hollowButton(a, "Save", Ui.GREEN);
    LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(-1, -2);
    up.setMargins(a.dp(6), a.dp(12), a.dp(6), 0); box.addView(use, up);
    use.setOnClickListener(w -> {
      a.goBack();
      // The saved picture is rendered at full W x H with the same settings the half-size preview
      // used.
      done.got(render(src, W, H, zoom[0], tx[0], ty[0]));
    });
  }

  /** Notes kept for scoring the rug detector. */
  public static SharedPreferences rugPrefs(Context c) {
    return c.getSharedPreferences("rugtest", 0);
  }

  /** Record what the detector said about this coin the first time this device
   *  meets it. */
  public static void note(Context c, Coin coin) {
    // Only coins with a mint, a known price and a pool can be noted, because scoring needs all
    // three.
    if (coin.mint == null || coin.mint.isEmpty()
        || Double.isNaN(coin.price) || coin.pool == null) return;
    SharedPreferences p = rugPrefs(c);
    // A coin is noted only once. Once the store holds more than 600 notes, no new coins are added.
    if (p.contains(coin.mint) || p.getAll().size() > 600) return;
    try {
      Rug.Verdict v = Rug.now(coin);
      // The note keeps time, level, price and pool for scorePage and onPoolsFetched, and the
      // symbol as well. Any failure leaves the coin unnoted.
      p.edit().putString(coin.mint, new JSONObject()
          .put("at", System.currentTimeMillis())
          .put("level", v.level == null ? "" : v.level)
          .put("px", coin.price)
          .put("pool", coin.pool)
          .put("sym", coin.symbol).toString()).apply();
    } catch (Exception ignored) {}
  }

  /** Scoreboard: six hours after a coin is noted, one batch price lookup marks it
   *  rugged (down 90% or more) or alive. Coins noted at level danger or warn count
   *  as warned; the rest as not warned. */
  public static void scorePage(MainActivity a) {
    LinearLayout pg = a.page("Rug detector score");
    LinearLayout col = a.column();
    col.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(28));
    pg.addView(a.scroller(col), new LinearLayout.LayoutParams(-1, 0, 1f));
    a.push(pg);
    col.addView(Account.sub(a, "Every coin the board shows is noted the first time "
        + "it appears, with what the rug check said. After 6 hours it's checked "
        + "again: a coin down 90% or more is counted as rugged. This scores how often "
        + "the warning was right."));
    TextView status = Ui.medium(a, "Checking…", 15, Ui.TEXT);
    status.setSingleLine(false);
    col.addView(status);
    col.addView(a.column());
    SharedPreferences p = rugPrefs(a);
    ArrayList<String> due = new ArrayList<>();
    int waiting = 0;
    for (Map.Entry<String, ?> en : p.getAll().entrySet()) {
      try {
        JSONObject e = new JSONObject(String.valueOf(en.getValue()));
        if (e.has("fate")) continue; // already scored
        // A note is due once 6 hours (21,600,000 ms) have passed since it was taken. Younger notes
        // are only counted as waiting.
        if (System.currentTimeMillis() - e.optLong("at") >= 6 * 3600_000L) due.add(en.getKey());
        else waiting++;
      } catch (Exception ignored) {}
    }
    // The count is copied into a final local so the lambda can capture it.
    final int stillWaiting = waiting;
    Runnable done = () -> showScore(p, status, stillWaiting);
    if (due.isEmpty()) { done.run(); return; }
    // Each visit scores at most 30 due coins. The rest stay due for later visits.
    List<String> chunk = due.subList(0, Math.min(30, due.size()));
    StringBuilder qs = new StringBuilder();
    ArrayList<String> keys = new ArrayList<>();
    for (String mint : chunk) {
      try {
        String pool = new JSONObject(p.getString(mint, "{}")).optString("pool");
        // A note with an empty pool is left out of the query but stays in chunk, so onPoolsFetched
        // will find no price for it.
        if (pool.isEmpty()) continue;
        keys.add(pool);
        qs.append(qs.length() == 0 ? "" : ",").append(pool);
      } catch (Exception ignored) {}
    }
    // The GeckoTerminal multi-pool call takes the comma-separated pool addresses in its path. The
    // reply goes to onPoolsFetched along with the chunk's mints.
    Net.get("https://api.geckoterminal.com/api/v2/networks/solana/pools/multi/" + qs, null,
        (body, err) -> onPoolsFetched(done, p, chunk, body, err));
  }

  /** Adds a "Your coin" card on top when the connected wallet launched this coin. */
  public static void yourCoin(MainActivity a, LinearLayout pg, Coin coin, JSONObject ax) {
    if (ax == null) return;
    String dev = ax.optString("dev", "");
    String me = Wallet.address();
    // The card appears only when the coin's dev address equals the connected wallet's address. It
    // is skipped when either one is missing.
    if (dev.isEmpty() || me == null || !dev.equals(me)) return;
    LinearLayout card = a.column();
    card.setPadding(a.dp(10), a.dp(10), a.dp(10), a.dp(10));
    card.setBackground(Ui.box(a, 0x1A2EE6A8, Ui.alpha(Ui.GREEN, 0.5f), 10));
    card.addView(Ui.text(a, "Your coin", 14.5f, 0xFFB8B8B8, true));
    double held = Rug.share(ax.optJSONObject("audit"), "devBalancePercentage");
    StringBuilder line = new StringBuilder("You launched " + coin.symbol + ".");
    if (!Double.isNaN(held))
      line.append(" You hold ").append(String.format(Locale.US, "%.2f%%", held)).append(" of the supply")
          .append(!Double.isNaN(coin.mcap) ? ", about " + Ui.money(coin.mcap * held / 100.0) : "").append(".");
    double curve = ax.optDouble("bondingCurve", Double.NaN);
    // Below 100 shows progress toward graduating. 100 or more reads as graduated, and a missing
    // value adds nothing.
    if (!Double.isNaN(curve) && curve < 100) line.append(" The bonding curve is ").append(Math.round(curve)).append("% of the way to graduating.");
    else if (!Double.isNaN(curve)) line.append(" It has graduated from the bonding curve.");
    TextView t = Ui.text(a, line.toString(), 13, Ui.TEXT, false);
    t.setSingleLine(false);
    t.setPadding(0, a.dp(4), 0, a.dp(6));
    card.addView(t);
    card.addView(MoneyBack.feesCard(a));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
    p.bottomMargin = a.dp(10);
    // Index 0 puts the card above everything else on the page.
    pg.addView(card, 0, p);
  }

  /** ImageRunner: the crop preview at half size, for the current zoom and position. */
  static void redrawCrop(ImageView preview, Bitmap src, int W, int H, float[] zoom, float[] tx, float[] ty) {
    preview.setImageBitmap(render(src, W / 2, H / 2, zoom[0], tx[0], ty[0]));
  }

  /** Asks Coinbase for a started cash-out order from the last 30 minutes and
   *  opens the send sheet for it. */
  public static void findOrder(MainActivity a, TextView t) {
    t.setText("Looking for your order on Coinbase…");
    JSONObject q = new JSONObject();
    try { q.put("kind", "sellStatus"); } catch (Exception ignored) {}
    // Asks the coinbase-session function for sell status. The reply's txs array lists the orders.
    Supa.fn("coinbase-session", q, true, new TextResultHandler(t, a));
  }

  /** TextResultHandler: the started orders; the first one waiting to be paid opens the send sheet. */
  static void showSellStatus(TextView t, MainActivity a, JSONObject o, int code, String err) {
    JSONArray txs = o == null ? null : o.optJSONArray("txs");
    // A missing list means either an unset flag, which gets its own message, or a failed
    // request.
    if (txs == null) {
      t.setText(o != null && o.optBoolean("unset") ? "Cashing out isn't switched on yet."
          : "Couldn't ask Coinbase right now.");
      return;
    }
    for (int i = 0; i < txs.length(); i++) {
      JSONObject tx = txs.optJSONObject(i);
      // Picks the first started order that has a destination and a positive amount and has not
      // yet been sent, shown by an empty hash.
      if (tx != null && "TRANSACTION_STATUS_STARTED".equals(tx.optString("status"))
          && !tx.optString("to").isEmpty() && tx.optDouble("amount", 0) > 0
          && tx.optString("txHash").isEmpty()) {
        long at = Sync.at(tx.optString("createdAt"));
        // An order with a creation time that cannot be read (0 or less) is accepted. Otherwise
        // it must be at most 30 minutes old.
        if (at <= 0 || System.currentTimeMillis() - at <= 30 * 60_000L) {
          a.sendTo = tx.optString("to");
          a.sendAmount = tx.optDouble("amount");
          // Clearing the handle leaves the address and amount as the only send target.
          a.sendHandle = null;
          t.setText("Found it: send " + Ui.money(a.sendAmount) + " to Coinbase. Check the address, then confirm.");
          a.moneySheet(false);
          return;
        }
      }
    }
    t.setText("No waiting order yet. Place it on Coinbase, then try again (orders expire after 30 minutes).");
  }
}
