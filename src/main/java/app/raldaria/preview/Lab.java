/*
 * Builds trading-journal views from the shared trade book: a year-by-month grid of sell results, a
 * searchable list of written days, and a replay of recent sells under stop, target and trail
 * rules. The replay runs through next, which handles one sell at a time and calls itself for the
 * following one, either directly or after candles arrive from the pool's OHLCV endpoint. Fetched
 * candles are kept in the static candles map, so replaying the same sells again with other rules
 * costs no network calls. coinsOn, pretty and sortKey take day keys of the form year-month-day,
 * with months counted from 1.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor keeps it from being created.
 */
final class Lab {
  // pool + sell time -> candles of {time ms, high, low, close}
  static final Map<String, List<double[]>> candles = new HashMap<>();

  private Lab() {}

  /**
   * Groups sells from the current live or paper mode by local calendar year and month, then draws
   * a grid whose cells show P&L, win rate or trade count according to the chosen chip. Nothing is
   * added to dest when there are no such sells.
   */
  public static void yearTable(MainActivity a, LinearLayout dest) {
    Book bk = Book.shared(a);
    // sorted newest year first: year -> 12 month cells of {pnl, wins, losses, trades}
    TreeMap<Integer, double[][]> years = new TreeMap<>(Collections.reverseOrder());
    Calendar cal = Calendar.getInstance();
    boolean live = a.live();
    for (Book.Trade t : bk.trades) {
      // Buys are skipped, and so are sells whose live- prefix doesn't match the mode the activity
      // is in now.
      if (t.side.endsWith("buy") || t.side.startsWith("live-") != live) continue;
      cal.setTimeInMillis(t.at);
      double[][] m = years.get(cal.get(Calendar.YEAR));
      if (m == null) { m = new double[12][4]; years.put(cal.get(Calendar.YEAR), m); }
      double[] cell = m[cal.get(Calendar.MONTH)];
      cell[0] += t.pnl;
      cell[3]++;
      // Results within half a cent either way count as trades but as neither wins nor losses, so
      // they drop out of the win rate.
      if (t.pnl > 0.005) cell[1]++;
      else if (t.pnl < -0.005) cell[2]++;
    }
    if (years.isEmpty()) return;
    ViewGroup box = a.card();
    box.addView(Ui.text(a, "Year by month", 15, 0xFFB8B8B8, true));

    // the chip row picks what every month cell shows
    String[] metric = {"pnl"};
    LinearLayout cells = a.column();
    // One-element array so the chip listeners can call a renderer that is only assigned further
    // down; clicks can only come after that assignment.
    Runnable[] paintCells = new Runnable[1];
    LinearLayout picker = new LinearLayout(a);
    picker.setPadding(0, a.dp(8), 0, a.dp(6));
    String[][] metrics = {{"pnl", "P&L"}, {"win", "Win rate"}, {"n", "Trades"}};
    ArrayList<View> chips = new ArrayList<>();
    for (int m = 0; m < 3; m++) {
      final String[] mm = metrics[m];
      View chip = Journal.chip(a, mm[1], mm[0].equals(metric[0]));
      chips.add(chip);
      chip.setOnClickListener(new ClickHandler2(metric, mm, chips, a, metrics, paintCells, 4));
      picker.addView(chip, Journal.gap(a));
    }
    box.addView(picker);
    box.addView(cells);

    final String[] months = {"J", "F", "M", "A", "M", "J", "J", "A", "S", "O", "N", "D"};
    paintCells[0] = new DispatchRunnable(a, cells, metric, years, months, 4);
    paintCells[0].run();

    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
    p.bottomMargin = a.dp(8);
    dest.addView(box, p);
  }

  /** ClickHandler2 4: a metric chip tapped; every chip is repainted and the cells follow. */
  static void onSelectMetric(String[] metric, String[] mm, ArrayList chips, MainActivity a, String[][] metrics, Runnable[] paintCells, View v) {
    metric[0] = mm[0];
    // Repaints every chip, so exactly one is highlighted, the one matching the new metric.
    for (int i = 0; i < chips.size(); i++) Journal.paint(a, (TextView) chips.get(i), metrics[i][0].equals(metric[0]));
    paintCells[0].run();
  }

  /** DispatchRunnable 4: the month cells of every year in the chosen metric. */
  static void fillYearRows(LinearLayout cells, MainActivity a, String[] metric, TreeMap<Integer, double[][]> years, String[] months) {
    cells.removeAllViews();
    LinearLayout head = new LinearLayout(a);
    // Empty 40dp cell so the month letters line up above the cells, past the year column.
    head.addView(Ui.text(a, "", 11, Ui.DIM, false), new LinearLayout.LayoutParams(a.dp(40), -2));
    for (String mo : months) {
      TextView h = Ui.text(a, mo, 11, Ui.DIM, false);
      h.setGravity(Gravity.CENTER);
      head.addView(h, new LinearLayout.LayoutParams(0, -2, 1f));
    }
    cells.addView(head);
    for (Map.Entry<Integer, double[][]> e : years.entrySet()) {
      LinearLayout row = new LinearLayout(a);
      row.setPadding(0, a.dp(6), 0, a.dp(6));
      row.addView(Ui.medium(a, String.valueOf(e.getKey()), 11.5f, Ui.TEXT),
          new LinearLayout.LayoutParams(a.dp(40), -2));
      for (double[] c : e.getValue()) {
        int col;
        String s;
        if (c[3] == 0) {
          col = Ui.DIM;
          // A month with no sells shows a dot in every metric.
          s = "\u00b7";
        } else if ("n".equals(metric[0])) {
          s = String.valueOf((int) c[3]);
          col = 0xFFB8B8B8;
        } else if ("win".equals(metric[0])) {
          double rate = 0;
          // Example: 3 wins, 1 loss and 1 flat trade give 3 / 4 = 75%, shown green because it is
          // at least 50.
          if (c[1] + c[2] != 0) rate = 100.0 * c[1] / (c[1] + c[2]);
          s = (int) rate + "%";
          col = rate >= 50 ? Ui.GREEN : Ui.RED;
        } else {
          // Totals from 10 up to just under 1000 in size are shown rounded to whole units;
          // smaller and larger ones go through Look.shortK.
          if (Math.abs(c[0]) >= 10 && Math.abs(c[0]) < 1000) s = String.valueOf(Math.round(c[0]));
          else s = Look.shortK(c[0]);
          col = Clans.moneyCol(c[0]);
        }
        // Text longer than four characters gets a smaller font so it still fits the narrow cell.
        TextView v = Ui.text(a, s, s.length() > 4 ? 9f : 10.5f, col, false);
        v.setEllipsize(null);
        v.setGravity(Gravity.CENTER);
        row.addView(v, new LinearLayout.LayoutParams(0, -2, 1f));
      }
      cells.addView(row);
    }
  }
  /**
   * Rebuilds the day list under the current search text, matching without regard to case against
   * the formatted and raw date, the note, and the journal title, tags and coins.
   */
  static void renderDayEntries(LinearLayout box, EditText search, TreeMap<String,String> days, final Map<String,?> journal, final MainActivity a) {
    box.removeAllViews();
    String q = search.getText().toString().trim().toLowerCase(Locale.US);
    int shown = 0;
    for (Map.Entry<String,String> e : days.entrySet()) {
      String day = e.getKey();
      JSONObject data;
      // A day with no journal entry, or with stored text that won't parse as JSON, is shown with
      // an empty object, so only the note and coins can appear.
      try { data = new JSONObject(String.valueOf(journal.containsKey(day) ? journal.get(day) : "{}")); }
      catch (Exception x) { data = new JSONObject(); }
      String coins = coinsOn(a, day);
      if (!q.isEmpty() && !(
          (pretty(day) + " " + day + " " + e.getValue() + " "
            + data.optString("title") + " " + data.optString("tags") + " " + coins)
            .toLowerCase(Locale.US).contains(q))) continue;
      shown++;
      LinearLayout row = a.column();
      row.setPadding(0, a.dp(10), 0, a.dp(10));
      int stars = data.optInt("stars", 0);
      row.addView(Ui.medium(a, pretty(day)
        + (stars > 0 ? "  " + new String(new char[stars]).replace(new String(new char[] {0}), "\u2605") : ""), 14.5f, 0xFFB8B8B8));
      if (!data.optString("title").isEmpty()) row.addView(Ui.text(a, data.optString("title"), 13.5f, Ui.TEXT, true));
      if (!e.getValue().isEmpty()) {
        TextView n = Ui.text(a, e.getValue(), 13, Ui.TEXT, false);
        n.setSingleLine(false); row.addView(n);
      }
      String tg = data.optString("tags");
      if (!tg.isEmpty() || !coins.isEmpty()) row.addView(Ui.text(a,
        (tg.isEmpty() ? "" : "#" + tg.replace(", ", " #").replace(",", " #"))
          + (coins.isEmpty() ? "" : (tg.isEmpty() ? "" : " \u00b7 ") + coins), 12, 0xFFBDBDBD, false));
      box.addView(row);
    }
    // The message tells apart having no days at all from having days that none match.
    if (shown == 0) box.addView(Account.sub(a, days.isEmpty()
      ? "Nothing written yet. Tap a day on the calendar to write about it." : "Nothing matches that."));
  }
  // the coins traded on a yyyy-m-d day, as "$SYM $SYM"
  public static String coinsOn(Context ctx, String day) {
    // A day string that can't be parsed, for example one with fewer than three parts, gives an
    // empty string.
    try {
      String[] p = day.split("-");
      int y = Integer.parseInt(p[0]);
      int mo = Integer.parseInt(p[1]) - 1;
      int da = Integer.parseInt(p[2]);
      // Keeps each symbol once, in the order first met. Every trade in the book counts, buys and
      // sells, live or not, matched against local calendar fields.
      Set<String> syms = new LinkedHashSet<>();
      Calendar c = Calendar.getInstance();
      for (Book.Trade t : Book.shared(ctx).trades) {
        c.setTimeInMillis(t.at);
        if (c.get(Calendar.YEAR) == y && c.get(Calendar.MONTH) == mo && c.get(Calendar.DAY_OF_MONTH) == da)
          syms.add("$" + t.symbol);
      }
      return String.join(" ", syms);
    } catch (Exception x) { return ""; }
  }
  /**
   * Zero reads as Off. Other values are cut to whole percents, so 25.0 becomes "+25%".
   */
  static String gainLabel(double v) { return v == 0 ? "Off" : "+" + (int) v + "%"; }
  static String valueLabel(double v) { return v == 0 ? "Off" : (int) v + "%"; }
  static String lossLabel(double v) { return v == 0 ? "Off" : "-" + (int) v + "%"; }
  /** SetterRelay 0, 1 and 2: the stop, target and trail picks. */
  static void c(double[] stop, double v) { stop[0] = v; }
  static void f(double[] target, double v) { target[0] = v; }
  static void h(double[] trail, double v) { trail[0] = v; }
  // replays the last 15 sells candle by candle from the first buy,
  // selling on whichever picked rule hits first
  public static void exitRules(MainActivity a, LinearLayout out) {
    ViewGroup box = a.card();
    TextView head = Ui.text(a, "Replay your sells with exit rules", 15, 0xFFB8B8B8, true);
    box.addView(head);
    TextView note = Ui.text(a, "Your last 15 sells, played again candle by candle while you held, with the rules you pick.", 12.5f, Ui.DIM, false);
    note.setSingleLine(false);
    note.setPadding(0, a.dp(4), 0, a.dp(6));
    box.addView(note);
    // One-element arrays let the picker callbacks set the rules that the Replay click reads later.
    final double[] stop = {0}; // percent below entry, 0 = off
    final double[] target = {0}; // percent above entry, 0 = off
    final double[] trail = {0}; // percent below the peak it reached, 0 = off
    box.addView(Journal.label(a, "Stop: sell if it drops"));
    box.addView(CopyMore.pick(a, new double[]{0, 10, 20, 30, 50}, 0,
        new DispatchFmt(9), new SetterRelay(stop, 0)));
    box.addView(Journal.label(a, "Target: sell if it rises"));
    box.addView(CopyMore.pick(a, new double[]{0, 25, 50, 100, 200}, 0,
        new DispatchFmt(10), new SetterRelay(target, 1)));
    box.addView(Journal.label(a, "Trail: sell if it falls from its high by"));
    box.addView(CopyMore.pick(a, new double[]{0, 10, 20, 30, 50}, 0,
        new DispatchFmt(11), new SetterRelay(trail, 2)));
    View go = Account.button(a, "Replay", Ui.GREEN);
    TextView msg = Clans.msg(a);
    LinearLayout results = a.column();
    go.setOnClickListener(new ClickHandler2(stop, target, trail, msg, results, a));
    box.addView(go);
    box.addView(msg);
    box.addView(results);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
    p.topMargin = a.dp(10);
    out.addView(box, p);
  }

  /** ClickHandler2 5: Replay, with the rules picked. */
  static void onReplay(double[] stop, double[] target, double[] trail, TextView msg, LinearLayout results, MainActivity a, View v) {
    // With every rule off, the replay would only give back the real results.
    if (stop[0] == 0 && target[0] == 0 && trail[0] == 0) {
      msg.setText("Pick at least one rule.");
      return;
    }
    msg.setText("Reading the candles\u2026");
    results.removeAllViews();
    List<Book.Trade> sells = new ArrayList<>();
    Book bk = Book.shared(a);
    // Walks the book from its end and keeps at most 15 sells that have a pool id, live and paper
    // alike, because candles can only be fetched by pool.
    for (int i = bk.trades.size() - 1; i >= 0 && sells.size() < 15; i--) {
      Book.Trade t = bk.trades.get(i);
      if (!t.side.endsWith("buy") && t.pool != null && !t.pool.isEmpty()) sells.add(t);
    }
    if (sells.isEmpty()) {
      msg.setText("Sell a coin first.");
      return;
    }
    // total holds the real P&L first and the ruled P&L second. nRead holds the sells replayed
    // first and the ones skipped second.
    double[] total = {0, 0};
    int[] nRead = {0, 0};
    // The results list remembers which chain owns it, so an earlier chain stops on its next step.
    results.setTag(total);
    next(a, bk, sells, 0, stop[0], target[0], trail[0], total, nRead, results, msg);
  }

  // flags sells tagged with an emotion, with no setup, or bought back soon after a loss
  public static void moreLeaks(Context ctx, List<Book.Trade> sells, Map<String, double[]> ruin) {
    List<Book.Trade> all = Book.shared(ctx).trades;
    for (Book.Trade t : sells) {
      // Sells without a sig fall back to time joined to symbol as the journal key, which must
      // match how the notes were saved.
      String sig = t.sig != null ? t.sig : t.at + t.symbol;
      JSONObject note = Journal.get(ctx, sig);
      String emo = note.optString("e");
      if (!emo.isEmpty() && !"calm".equals(emo))
        Discipline.add(ruin, "Trades you tagged \"" + emo + "\"", t, 0, 0, 0);
      if (note.optString("s").isEmpty())
        Discipline.add(ruin, "Trades with no setup tagged (off plan)", t, 0, 0, 0);
      // Entry is the latest buy of the same pool, in the same live or paper mode, at or before the
      // sell. It stays 0 when there is none, and then no loss can come before it.
      long entry = 0;
      for (Book.Trade b : all)
        if (Objects.equals(t.pool, b.pool) && b.side.endsWith("buy")
            && b.side.startsWith("live-") == t.side.startsWith("live-") && b.at <= t.at)
          entry = Math.max(entry, b.at);
      for (Book.Trade b : all)
        if (b != t && !b.side.endsWith("buy") && b.pnl < -0.005 && entry > b.at && entry - b.at <= 30 * 60_000L) {
          Discipline.add(ruin, "Buying again within 30 minutes of a loss", t, 0, 0, 0);
          break;
        }
    }
  }

  public static void dayHistory(MainActivity a) {
    LinearLayout page = a.page("Your days");
    LinearLayout box = a.column();
    box.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(28));
    page.addView(a.scroller(box), new LinearLayout.LayoutParams(-1, 0, 1f));
    a.push(page);
    EditText search = a.field("Search your journal: date, word, coin or tag", InputType.TYPE_CLASS_TEXT);
    box.addView(search);
    LinearLayout entries = a.column();
    box.addView(entries);
    // Plain notes live in daynotes, and per-day JSON with title, tags and stars lives in
    // dayjournal. A day may have one, the other or both.
    SharedPreferences sp = a.getSharedPreferences("daynotes", Context.MODE_PRIVATE);
    SharedPreferences jn = a.getSharedPreferences("dayjournal", Context.MODE_PRIVATE);
    // newest day first
    TreeMap<String,String> days = new TreeMap<String,String>(new ComparatorDispatcher(18));
    for (Map.Entry<String,?> e : sp.getAll().entrySet()) days.put(e.getKey(), String.valueOf(e.getValue()));
    final Map<String, ?> journal = jn.getAll();
    // Days that only have a journal entry still get listed, with an empty note.
    for (String day : journal.keySet()) if (!days.containsKey(day)) days.put(day, "");
    // The journal map is read once here, so every keystroke filters the same snapshot.
    DispatchRunnable render = new DispatchRunnable(entries, search, days, journal, a);
    Journal.onText(search, new SwitchConsumer(2, render));
    render.run();
  }

  /** ComparatorDispatcher 18: day keys, the newest day first. */
  static int compareDayKeysDesc(String x, String y) { return sortKey(y).compareTo(sortKey(x)); }

  /** SwitchConsumer 2: the search text changed; the list is drawn again. */
  static void runTask(DispatchRunnable render, String text) { render.run(); }

  /**
   * Example: "2024-3-9" becomes "Sat, Mar 9 2024". Text that doesn't parse is returned unchanged.
   */
  public static String pretty(String day) {
    try {
      String[] p = day.split("-");
      Calendar c = Calendar.getInstance();
      c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
      day = new SimpleDateFormat("EEE, MMM d yyyy", Locale.US).format(c.getTime());
    } catch (Exception x) {}
    return day;
  }

  // zero-padded yyyy-mm-dd so day keys sort as text
  public static String sortKey(String day) {
    try {
      String[] p = day.split("-");
      day = String.format(Locale.US, "%04d-%02d-%02d",
          Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    } catch (Exception x) {}
    return day;
  }

  /**
   * Handles sells[idx], then moves on with idx + 1, sharing total and nRead across the chain.
   * Sells are handled in list order, and the summary is written once idx runs past the end.
   */
  public static void next(MainActivity a, Book bk, List<Book.Trade> sells, int idx, double stop, double target, double trail, double[] total, int[] nRead, LinearLayout out, TextView msg) {
    if (out.getTag() != total) return;
    if (idx >= sells.size()) {
      if (nRead[0] == 0) { msg.setText("Couldn't read candles for any of these coins right now."); return; }
      // Positive delta means the rules would have made more. A gap under half a cent is reported
      // as the same.
      double delta = total[1] - total[0];
      msg.setText("Across " + nRead[0] + (nRead[0] == 1 ? " sell" : " sells") + ": you made " + Ui.signedMoney(total[0])
        + "; with these rules " + Ui.signedMoney(total[1]) + " ("
        + (Math.abs(delta) < 0.005 ? "the same"
          : delta > 0 ? Ui.money(delta) + " better" : Ui.money(-delta) + " worse") + ")."
        + (nRead[1] > 0 ? " " + nRead[1] + " couldn't be read." : ""));
      return;
    }
    Book.Trade t = sells.get(idx);
    // the last sell of this pool before this one marks where this position began
    long lastSell = 0;
    for (Book.Trade b : bk.trades)
      if (b != t && t.pool.equals(b.pool) && b.at < t.at && !b.side.endsWith("buy"))
        lastSell = Math.max(lastSell, b.at);
    long firstBuy = 0;
    // The position's entry is the earliest buy of this pool that is not after the sell and not
    // before the previous sell, so buys from an earlier round trip are left out.
    for (Book.Trade b : bk.trades)
      if (t.pool.equals(b.pool) && b.side.endsWith("buy") && b.at <= t.at && b.at >= lastSell)
        firstBuy = firstBuy != 0 ? Math.min(firstBuy, b.at) : b.at;
    // Cost is the sale value minus its profit. Example: usd 150 with pnl 50 gives cost 100.
    double cost = t.usd - t.pnl;
    // Sells with no entry buy or no positive cost are counted as unreadable and skipped.
    if (firstBuy == 0 || cost <= 0) {
      nRead[1]++;
      next(a, bk, sells, idx + 1, stop, target, trail, total, nRead, out, msg);
      return;
    }
    String key = t.pool + t.at;
    final long entryAt = firstBuy;
    Runnable replay = new LabTask(key, nRead, a, bk, sells, idx, stop, target, trail, total, out, msg, entryAt, t, cost);
    // A cached window replays at once, with no fetch.
    if (candles.containsKey(key)) {
      replay.run();
      return;
    }
    long at = t.at;
    // The held time in seconds, at least 60. Up to 6 hours uses minute candles, up to 3 days uses
    // hourly ones, and anything longer uses daily ones.
    long span = Math.max(60L, (at - entryAt) / 1000L);
    String frame;
    if (span <= 21600L) frame = "minute";
    else if (span <= 259200L) frame = "hour";
    else frame = "day";
    // Minute windows over 2 hours use 5-minute candles. Example: 4 hours is 14400 seconds, which
    // gives 48 candles.
    int aggregate = "minute".equals(frame) && span > 7200L ? 5 : 1;
    final long back = "day".equals(frame) ? 86400000L : 3600000L;
    Net.get("https://api.geckoterminal.com/api/v2/networks/solana/pools/" + t.pool + "/ohlcv/" + frame
        + "?aggregate=" + aggregate + "&limit=1000&currency=usd&before_timestamp=" + (at / 1000L + 60L), null,
        (body, err) -> {
          try {
            JSONArray rows = new JSONObject(body).getJSONObject("data").getJSONObject("attributes")
                .getJSONArray("ohlcv_list");
            List<double[]> got = new ArrayList<>();
            // Reads the rows from last to first, so got comes out in the opposite order to the
            // response. The replay needs candles oldest first.
            for (int k = rows.length() - 1; k >= 0; k--) {
              JSONArray r = rows.getJSONArray(k);
              long ms = r.getLong(0) * 1000L;
              // Keeps candles from one hour (one day for daily candles) before the entry through the
              // sell. Row fields are read as seconds at index 0, then high, low and close at indexes
              // 2, 3 and 4.
              if (ms >= entryAt - back && ms <= at)
                got.add(new double[]{ms, r.getDouble(2), r.getDouble(3), r.getDouble(4)});
            }
            if (!got.isEmpty()) candles.put(key, got);
          } catch (Exception x) {}
          // Runs the replay on the main thread even when the fetch or parse failed; it then finds
          // no candles and counts the sell as unreadable. The 400 ms wait spaces out the requests.
          Net.MAIN.postDelayed(replay, 400L);
        });
  }

  /** LabTask: one sell replayed under the rules from its cached candles, then on to the next. */
  static void simulateTrade(String key, int[] nRead, MainActivity a, Book bk, List<Book.Trade> sells, int idx,
      double stop, double target, double trail, double[] total, LinearLayout out, TextView msg,
      long entryAt, Book.Trade t, double cost) {
    if (out.getTag() != total) return;
    List<double[]> cs = candles.get(key);
    if (cs == null || cs.size() < 1) {
      nRead[1]++;
      next(a, bk, sells, idx + 1, stop, target, trail, total, nRead, out, msg);
      return;
    }
    double entryPx = cs.get(0)[3];
    // Entry price is the close of the last candle at or before the entry. If every candle starts
    // later, the first candle's close is used.
    for (double[] c : cs) if (c[0] <= entryAt) entryPx = c[3];
    double peak = entryPx;
    double mult = Double.NaN;
    String why = "held to your sell";
    for (double[] c : cs) {
      if (c[0] < entryAt) continue;
      double hi = c[1];
      double lo = c[2];
      // Within one candle, the stop is checked before the trail and the target, so a candle that
      // touches both the stop and the target counts as stopped. Example: a stop of 20 gives mult
      // 0.8, and with cost 100 the ruled result is -20.
      if (stop > 0 && lo <= entryPx * (1 - stop / 100)) {
        mult = 1 - stop / 100;
        why = "stop";
        break;
      }
      // The trail only starts once the price has gone above entry. peak is raised after the
      // checks, so a candle's own high never lifts its own trail line.
      if (trail > 0 && peak > entryPx) {
        double line = (1 - trail / 100) * peak;
        if (lo <= line) {
          // Example: entry 1.0, peak 2.0 and trail 20 give a line of 1.6, so mult is 1.6 and
          // cost 100 becomes +60.
          mult = line / entryPx;
          why = "trail";
          break;
        }
      }
      if (target > 0 && hi >= entryPx * (target / 100 + 1)) {
        mult = target / 100 + 1;
        why = "target";
        break;
      }
      peak = Math.max(peak, hi);
    }
    double pnl = t.pnl;
    // When no rule fires, mult stays NaN and the real result is used.
    double ruled = Double.isNaN(mult) ? pnl : mult * cost - cost;
    total[0] += pnl;
    total[1] += ruled;
    nRead[0]++;
    LinearLayout row = new LinearLayout(a);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(0, a.dp(6), 0, a.dp(6));
    LinearLayout left = a.column();
    left.addView(Ui.medium(a, t.symbol, 14, 0xFFB8B8B8));
    left.addView(Ui.text(a, "You: " + Clans.signed(pnl) + " \u00b7 rules: " + why, 12, Ui.DIM, false));
    row.addView(left, new LinearLayout.LayoutParams(0, -2, 1f));
    row.addView(Ui.medium(a, Clans.signed(ruled), 13.5f, Clans.moneyCol(ruled)));
    out.addView(row);
    next(a, bk, sells, idx + 1, stop, target, trail, total, nRead, out, msg);
  }
}
