/*
 * Stores the user's trading rules as a JSON array in SharedPreferences, checks a proposed buy
 * against them, and builds the "Mistake finder" page. ok calls broken, which tests each rule
 * against the Book's trades and the current clock; if any rule is broken, warn opens a sheet, and
 * choosing to buy anyway sets the static pass flag so the next ok call lets the buy through once.
 * The page (open, then paint) shows tilt signs, the worst-losing groups of closed trades found by
 * leaks, and each rule with a score replayed through breaks at the moment of every past buy. Taps
 * that add or remove rules write preferences, then repaint the page.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Discipline {
    private Discipline() { }

    /**
     * Indexed by Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday 7; slot 0 is empty so a
     * weekday rule's a value can index this directly.
     */
    static final String[] DAYS = {"", "Sundays", "Mondays", "Tuesdays", "Wednesdays",
            "Thursdays", "Fridays", "Saturdays"};

    /**
     * Set only by the "anyway" tap in warn; the next ok call returns true at once and clears it,
     * so a confirmed buy that comes back through ok is not warned a second time.
     */
    private static boolean pass;

    /**
     * All rules live under the key "list" in this "rules" file as one JSON array string.
     */
    public static SharedPreferences prefs(Context c) { return c.getSharedPreferences("rules", Context.MODE_PRIVATE); }

    public static JSONArray rules(Context c) {
        // A missing or unparsable value yields an empty array, so callers never see an exception
        // and treat it as "no rules".
        try { return new JSONArray(prefs(c).getString("list", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    public static void saveRules(Context c, JSONArray a) { prefs(c).edit().putString("list", a.toString()).apply(); }

    /**
     * Each rule is an object {kind, a, b}; what a and b mean depends on kind (hours: from and to
     * hour; size: dollar limit; count and losses: threshold; young and afterLoss: minutes;
     * weekday: DAYS index).
     */
    public static void addRule(Context c, String kind, double a, double b) {
        try {
            JSONArray list = rules(c);
            // An exact duplicate of kind, a and b is skipped, so tapping the same choice twice
            // stores it once.
            for (int i = 0; i < list.length(); i++) {
                JSONObject r = list.optJSONObject(i);
                if (r != null && kind.equals(r.optString("kind"))
                        && r.optDouble("a") == a && r.optDouble("b") == b) return;
            }
            list.put(new JSONObject().put("kind", kind).put("a", a).put("b", b));
            saveRules(c, list);
        } catch (Exception ignored) { }
    }

    /**
     * Removes by position; an index outside the list keeps every entry, and the rewritten list
     * shifts later rules down by one.
     */
    public static void removeRule(Context c, int index) {
        JSONArray old = rules(c);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < old.length(); i++) if (i != index) kept.put(old.opt(i));
        saveRules(c, kept);
    }

    // ----- Checking a buy before it goes through -----

    /** True if the buy may go ahead. Otherwise it shows the warning and buys it if they insist. */
    public static boolean ok(MainActivity a, Coin coin, double usd, boolean live, Runnable then) {
        // One-shot bypass: consuming pass here means only the very next check is skipped.
        if (pass) { pass = false; return true; }
        // A zero or negative amount skips the rule check entirely.
        if (usd > 0) {
            // A null coin passes a creation time of 0, which makes "young" rules never fire.
            List<String> hit = broken(a, a.book, usd, coin == null ? 0 : coin.createdAt);
            if (!hit.isEmpty()) { warn(a, hit, coin, usd, then); return false; }
        }
        return true;
    }

    /**
     * Overload for callers without a coin age; created 0 means the age is unknown.
     */
    public static List<String> broken(Context c, Book book, double usd) {
        return broken(c, book, usd, 0);
    }

    /** Which of your rules this buy would break, in plain words. */
    public static List<String> broken(Context c, Book book, double usd, long created) {
        // Messages come in two passes: the first covers weekday, young and afterLoss through
        // breaks; the second covers hours, size, count and losses with counts taken here from
        // today's trades.
        List<String> out = new ArrayList<>();
        JSONArray list = rules(c);
        long now = System.currentTimeMillis();

        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            if (r == null) continue;
            String kind = r.optString("kind");
            if (!"weekday".equals(kind) && !"young".equals(kind) && !"afterLoss".equals(kind)) continue;
            if (!breaks(r, book, now, usd, created)) continue;
            String note = "young".equals(kind) && created > 0
                    ? " (this one is " + Math.max(1, (now - created) / 60000) + " min old)" : "";
            out.add(describe(r) + note);
        }

        JSONArray list2 = rules(c);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        int today = 0, lossesNow = 0;
        // Counts every buy (paper or live, since side only has to end in "buy") stamped on today's
        // calendar date.
        for (Book.Trade tr : book.trades) if (tr.side.endsWith("buy") && today(tr.at)) today++;
        // Counts losing sells from the head of book.trades: buys are skipped, and the run stops at
        // the first sell that is not from today or lost no more than half a cent.
        for (Book.Trade tr : book.trades) {
            if (tr.side.endsWith("buy")) continue;
            if (!today(tr.at) || tr.pnl >= -0.005) break;
            lossesNow++;
        }

        for (int i = 0; i < list2.length(); i++) {
            JSONObject r = list2.optJSONObject(i);
            if (r == null) continue;
            double a = r.optDouble("a"), b = r.optDouble("b");
            switch (r.optString("kind")) {
                case "hours":
                    int from = (int) a, to = (int) b;
                    // When from is after to the window wraps midnight: from 22 to 6, hour 23
                    // passes through hour >= from and hour 3 through hour < to; equal ends match
                    // no hour.
                    boolean in = from <= to ? (hour >= from && hour < to) : (hour >= from || hour < to);
                    if (in) out.add(describe(r));
                    break;
                case "size":
                    // The 1e-9 margin keeps a buy of exactly the limit from counting as over it.
                    if (usd > a + 1e-9) out.add(describe(r) + " (this is " + Ui.money(usd) + ")");
                    break;
                case "count":
                    // With a limit of 10, ten buys already made today mean the next one breaks the
                    // rule.
                    if (today >= a) out.add(describe(r) + " (" + today + " today)");
                    break;
                case "losses":
                    if (lossesNow >= a) out.add(describe(r) + " (" + lossesNow + " in a row)");
                    break;
            }
        }
        return out;
    }

    /**
     * Tests one rule as if checked at time now for a buy of usd on a coin created at created;
     * score and paint call it with a past buy's values to replay history.
     */
    public static boolean breaks(JSONObject r, Book book, long now, double usd, long created) {
        double a = r.optDouble("a"), b = r.optDouble("b");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        switch (r.optString("kind")) {
            case "afterLoss":
                for (Book.Trade tr : book.trades) {
                    // Any sell that lost more than half a cent strictly before now and less than a
                    // minutes earlier triggers; with a = 60, a loss 59 minutes ago breaks the rule
                    // and one 61 minutes ago does not.
                    if (!tr.side.endsWith("buy") && tr.pnl < -0.005 && tr.at < now
                            && now - tr.at < a * 60000.0) return true;
                }
                return false;
            case "young":
                // An unknown creation time of 0 never counts as young.
                return created > 0 && (now - created) < a * 60000.0;
            case "weekday":
                // Compared in the default time zone, so the day is the user's local weekday at
                // now.
                return c.get(Calendar.DAY_OF_WEEK) == (int) a;
            case "hours": {
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int from = (int) a, to = (int) b;
                // Same window logic as in broken, but for the hour of now rather than the current
                // clock.
                return from <= to ? hour >= from && hour < to : hour >= from || hour < to;
            }
            case "size":
                return usd > a + 1e-9;
            case "count": {
                int today = 0;
                for (Book.Trade tr : book.trades) {
                    // Only buys strictly before now on the same local day count, so a replayed buy
                    // never counts itself.
                    if (tr.side.endsWith("buy") && tr.at < now && sameDay(tr.at, now)) today++;
                }
                return today >= a;
            }
            case "losses": {
                List<Book.Trade> day = new ArrayList<>();
                for (Book.Trade tr : book.trades) {
                    if (!tr.side.endsWith("buy") && tr.at < now && sameDay(tr.at, now)) day.add(tr);
                }
                // Newest first, so the run counts back from the latest sell.
                day.sort(new ComparatorDispatcher(13));
                int run = 0;
                for (Book.Trade tr : day) {
                    // The run ends at the first sell today that did not lose; a = 3 with the three
                    // latest sells all losing breaks the rule.
                    if (tr.pnl < -0.005) run++; else break;
                }
                return run >= a;
            }
            default:
                return false;
        }
    }

    /**
     * Compares local year and day of year, so two times on either side of midnight are different
     * days even a minute apart.
     */
    public static boolean sameDay(long at, long now) {
        Calendar x = Calendar.getInstance(), y = Calendar.getInstance();
        x.setTimeInMillis(at);
        y.setTimeInMillis(now);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR)
                && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Same test as sameDay with now taken from the device clock.
     */
    public static boolean today(long at) {
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        b.setTimeInMillis(at);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static String hour(int h) {
        // Wraps any int into 0 to 23 first, so 24 becomes 0 and -1 becomes 23.
        h = (h % 24 + 24) % 24;
        // 0 shows as 12 am, 12 as 12 pm, 13 as 1 pm, matching a 12-hour clock.
        int show = h == 0 ? 12 : h > 12 ? h - 12 : h;
        return show + (h < 12 ? " am" : " pm");
    }

    /**
     * Turns a stored rule into the sentence shown in lists and warnings; unknown kinds fall back
     * to "A rule".
     */
    public static String describe(JSONObject r) {
        double a = r.optDouble("a"), b = r.optDouble("b");
        switch (r.optString("kind")) {
            case "hours": return "No trading between " + hour((int) a) + " and " + hour((int) b);
            case "size": return "No buy bigger than " + Ui.money(a);
            case "count": return "At most " + Ui.many((long) a, "trade") + " a day";
            case "losses": return "Stop after " + (int) a + " losses in a row today";
            case "young": return "No coins under " + (int) a + " minutes old";
            case "afterLoss": return "Wait " + (int) a + " minutes after a loss";
            case "weekday": return "Take " + DAYS[(int) a] + " off";
            default: return "A rule";
        }
    }

    // ----- Your record against your rules -----

    /** breaks, kept and their combined P/L for one rule across every closed trade. */
    public static double[] score(Book book, JSONObject r, List<Book.Trade> closed) {
        // Each closed sell is judged by the buy that opened it: the rule is replayed at that buy's
        // time, size and coin age, and only broken trades add their P/L, so pnl is what breaking
        // the rule made or lost.
        int breaks = 0, kept = 0; double pnl = 0;
        for (Book.Trade t : closed) {
            Book.Trade buy = buyOf(book, t);
            // Sells with no matching buy count as neither kept nor broken.
            if (buy == null) continue;
            if (breaks(r, book, buy.at, buy.usd, buy.born)) { breaks++; pnl += t.pnl; }
            else kept++;
        }
        return new double[]{breaks, kept, pnl};
    }

    /**
     * Builds the warning sheet: a red heading that depends on how many rules were hit, a bulleted
     * list of messages, a "Don't buy" button that just closes the sheet, and a muted "anyway"
     * link.
     */
    private static void warn(MainActivity a, List<String> hit, Coin coin, double usd, Runnable then) {
        LinearLayout box = a.openSheet();
        TextView head = Ui.text(a, hit.isEmpty() ? "You might be on tilt"
                : hit.size() == 1 ? "This breaks your rule" : "This breaks " + hit.size() + " of your rules", 18, 0xFFF2554A, true);
        head.setPadding(a.dp(6), 0, 0, a.dp(8));
        box.addView(head);

        StringBuilder sb = new StringBuilder();
        // One bullet per message; the trailing newline is trimmed away below.
        for (String m : hit) sb.append("·  ").append(m).append('\n');
        TextView body = Ui.text(a, sb.toString().trim(), 14, Ui.TEXT, false);
        body.setSingleLine(false);
        body.setLineSpacing(a.dp(3), 1f);
        body.setPadding(a.dp(6), 0, a.dp(6), a.dp(14));
        box.addView(body);

        TextView stop = Ui.hollowButton(a, "Don't buy", Ui.GREEN);
        box.addView(stop, new LinearLayout.LayoutParams(-1, -2));

        TextView go = Ui.medium(a, "Buy " + Ui.money(usd) + " of " + (coin == null ? "this coin" : coin.symbol) + " anyway", 14, Ui.MUTED);
        go.setGravity(Gravity.CENTER);
        go.setPadding(0, a.dp(14), 0, a.dp(4));
        box.addView(go, new LinearLayout.LayoutParams(-1, -2));

        stop.setOnClickListener(new ButtonRouter(a, 17));
        go.setOnClickListener(new ActionClickListener2(a, then, 1));
    }

    /** ButtonRouter 17: "Don't buy" just closes the sheet. */
    static void closeSheet(MainActivity a, View v) { a.pop(); }

    /** ActionClickListener2 1: "anyway". */
    static void confirmAnyway(MainActivity a, Runnable then, View v) {
        // Closing the sheet before setting pass and running then lets the retried buy reach ok
        // with the bypass armed.
        a.pop(); pass = true; then.run();
    }

    /** ComparatorDispatcher 13: trades newest first. */
    static int compareByTime(Book.Trade x, Book.Trade y) { return Long.compare(y.at, x.at); }

    /**
     * Returns plain-words tilt signs from the whole book; paint passes usd 0, so the size-up check
     * only fires when a real amount is given.
     */
    public static List<String> tilt(Book book, double usd) {
        List<String> out = new ArrayList<>();

        // 1. Three or more losses in a row, newest first.
        List<Book.Trade> sells = new ArrayList<>(book.trades);
        int run = 0;
        // The run counts losing sells from the start of the list and stops at the first sell that
        // did not lose more than half a cent.
        for (Book.Trade t : sells) {
            if (t.side.endsWith("buy")) continue;
            if (t.pnl < -0.005) run++; else break;
        }
        if (run >= 3) out.add(run + " losses in a row");

        // 2. About to size up. Trades are newest first, so buys[0] is the last one.
        List<Double> buys = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        for (Book.Trade t : sells) {
            if (!t.side.endsWith("buy")) continue;
            buys.add(t.usd);
            times.add(t.at);
        }
        // Needs at least six buys; with six sorted sizes the element at index 3, the upper middle
        // one, is taken as the median.
        if (buys.size() >= 6) {
            List<Double> d = new ArrayList<>(buys);
            Collections.sort(d);
            double median = d.get(d.size() / 2);
            if (median > 0 && usd >= median * 2) out.add("double your usual size (" + Ui.money(median) + ")");
        }

        // 3. In and out four times faster than usual: the gaps say so.
        if (times.size() >= 6) {
            List<Long> gaps = new ArrayList<>();
            // Each gap is one buy time minus the next buy's time in list order.
            for (int i = 0; i + 1 < times.size(); i++) gaps.add(times.get(i) - times.get(i + 1));
            List<Long> g = new ArrayList<>(gaps);
            Collections.sort(g);
            long typical = g.get(g.size() / 2);
            long nextGap = gaps.get(0), waited = System.currentTimeMillis() - times.get(0);
            // The current pace is the shorter of the latest gap and the time since the latest buy;
            // with a typical gap of 20 minutes, a pace of 4 minutes gives 16, at most 20, so it is
            // flagged.
            long now = Math.min(nextGap, waited);
            if (typical > 0 && now * 4 <= typical) out.add("trading four times faster than usual");
        }
        return out;
    }

    // ----- Mistake finder -----

    public static void add(Map<String, double[]> grouped, String label, Book.Trade t, int kind, double a, double b) {
        double[] g = grouped.get(label);
        if (g == null) { g = new double[]{0, 0, 0, kind, a, b}; grouped.put(label, g); }
        g[0] += t.pnl; g[1]++; if (t.pnl > 0.005) g[2]++;
    }

    public static String fix(String label) {
        // Matching is by lowercase substring in table order and the first hit wins, so earlier
        // keys take priority over later ones.
        String y = label.toLowerCase(Locale.US);
        String[][] map = {
                {"trading between", "Don't open anything in these hours."},
                {"trading on ", "Take that day off."},
                {"biggest buys", "Size every position the same, every time."},
                {"under an hour", "Let a coin live an hour before you touch it."},
                {"within 30 minutes of a loss", "After a loss, stop for the session."},
                {"no setup", "If it's not the setup you planned, it's not a trade."},
                {"tagged \"revenge", "After a loss, walk away from the screen."},
                {"tagged \"fomo", "When you notice fomo, close the app."},
                {"tagged \"greed", "When you notice greed, close the app."},
                {"tagged \"fear", "When you notice fear, close the app."},
                {"revenge trade", "After a loss, walk away from the screen."},
                {"traded tired", "Tired is a reason to close the app, not to size down."},
                {"oversized", "Size every position the same, every time."},
                {"chased entry", "If you missed the entry, you missed the trade."},
                {"no stop", "Decide where you get out before you get in."},
                {"held past target", "When the target prints, take it."},
                {"ignored red flags", "If you flagged it, you don't buy it."},
                {"averaged down", "Never add to a loser."},
                {"moved my stop", "The stop doesn't move once you're in."},
                {"no exit plan", "No exit plan, no entry."},
                {"bought the top", "If it has already run, let it go."},
                {"ignored plan", "Trade the plan you wrote, or don't trade."},
                {"traded a rug", "You flagged it. That was the decision."},
                {"sold too early", "Let the plan decide when you sell."},
        };
        for (String[] pair : map) if (y.contains(pair[0])) return pair[1];
        // No match returns null, and leakRow then shows no "Fix:" line.
        return null;
    }

    /**
     * Ascending by total P/L, so the largest loss sorts first.
     */
    static int compareLeaks(Object[] x, Object[] y) { return Double.compare((double) x[1], (double) y[1]); }

    /**
     * Finds the buy behind a sell: the latest buy on the same pool, in the same live or paper
     * mode, at or before the sell's time; null when there is none or the buy's pool is null.
     */
    public static Book.Trade buyOf(Book book, Book.Trade sell) {
        Book.Trade best = null;
        for (Book.Trade t : book.trades) {
            if (!t.side.endsWith("buy") || t.pool == null || !t.pool.equals(sell.pool)) continue;
            if (t.side.startsWith("live-") != sell.side.startsWith("live-")) continue;
            if (t.at <= sell.at && (best == null || t.at > best.at)) best = t;
        }
        return best;
    }

    /**
     * Removes by position, then repaints so every row's index matches the freshly stored list.
     */
    static void fillLayout(LinearLayout box, MainActivity activity, int it) {
        removeRule(activity, it); paint(activity, box);
    }

    static void openAddRule(MainActivity activity, LinearLayout box, View view) {
        addSheet(activity, box);
    }

    /**
     * choice holds {label, kind, a, b} from addSheet's table; the sheet is closed before the page
     * repaints.
     */
    static void pickRule(MainActivity activity, Object[] choice, LinearLayout box, View view) {
        addRule(activity, (String) choice[1], (double) choice[2], (double) choice[3]); activity.pop();
        paint(activity, box);
    }

    /**
     * kind follows the leak group: 1 adds an hours rule from leak[5] to leak[6], 2 a size rule at
     * leak[5], 3 a weekday rule for leak[5], anything else a 60-minute young rule.
     */
    static void addLeakRule(int kind, MainActivity activity, Object[] leak, LinearLayout box, View view) {
        if (kind == 1) addRule(activity, "hours", (double) leak[5], (double) leak[6]);
        else if (kind == 2) addRule(activity, "size", (double) leak[5], 0);
        else if (kind == 3) addRule(activity, "weekday", (double) leak[5], 0);
        else addRule(activity, "young", 60, 0);
        Picks.Note.make(activity, "Rule added. It's checked before every buy.", 0).show();
        paint(activity, box);
    }

    /**
     * leak is a row from leaks: {label, P/L, count, wins, kind, a, b, fix, monthly P/L, percent of
     * trades}.
     */
    public static View leakRow(MainActivity activity, Object[] leak, LinearLayout box) {
        LinearLayout card = activity.column();
        card.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        card.setBackground(Ui.box(activity, 0xFF0C0C0C, Ui.alpha(Ui.RED, 0.35f), 10));

        LinearLayout top = new LinearLayout(activity);
        top.addView(Ui.text(activity, (String) leak[0], 14, 0xFFB8B8B8, true), new LinearLayout.LayoutParams(0, -2, 1f));
        top.addView(Ui.medium(activity, Ui.signedMoney((Double) leak[1]), 14, Ui.RED));
        card.addView(top);

        int n = (Integer) leak[2], wins = (Integer) leak[3];
        // With 50 lost over 15 days this reads about 101 a month (50 / 15 × 30.44).
        String month = leak.length > 9 ? " · " + Ui.money(Math.abs((Double) leak[8])) + " a month"
                + " · " + Math.round((Double) leak[9]) + "% of your trades" : "";
        TextView line = Ui.text(activity,
                Ui.many(n, "trade") + ", " + wins + " won (" + Math.round(100.0 * wins / n) + "%)" + month,
                12, Ui.DIM, false);
        line.setSingleLine(false);
        line.setPadding(0, activity.dp(4), 0, 0);
        card.addView(line);

        if (leak.length > 7 && leak[7] != null) {
            TextView tip = Ui.text(activity, "Fix: " + leak[7], 12.5f, Ui.TEXT, false);
            tip.setSingleLine(false);
            tip.setPadding(0, activity.dp(4), 0, 0);
            card.addView(tip);
        }

        int kind = (Integer) leak[4];
        // Only groups tied to a checkable rule offer the one-tap rule; journal tags and size
        // groups of kind 0 do not.
        if (kind >= 1 && kind <= 4) {
            String what = kind == 1 ? "Make it a rule: no trading in these hours"
                    : kind == 2 ? "Make it a rule: no buys over " + Ui.money((Double) leak[5])
                    : kind == 3 ? "Make it a rule: take " + DAYS[(int) ((Double) leak[5]).doubleValue()] + " off"
                    : "Make it a rule: no coins under an hour old";
            TextView act = Ui.medium(activity, what, 12.5f, 0xFFB8B8B8);
            act.setPadding(0, activity.dp(8), 0, 0);
            act.setOnClickListener(new ClickAction(activity, kind, box, leak, 3));
            card.addView(act);
        }

        LinearLayout pad = activity.column();
        pad.setPadding(0, 0, 0, activity.dp(8));
        pad.addView(card);
        return pad;
    }

    /**
     * Shows fixed rule presets; each tap stores its {kind, a, b} and repaints box.
     */
    public static void addSheet(MainActivity a, LinearLayout box) {
        LinearLayout sheet = a.openSheet();
        TextView head = Ui.text(a, "Add a rule", 18, 0xFFB8B8B8, true);
        head.setPadding(a.dp(6), 0, 0, a.dp(10));
        sheet.addView(head);

        Object[][] choices = {
                {"No trading after midnight (12 am to 6 am)", "hours", 0.0, 6.0},
                {"No trading late at night (10 pm to 6 am)", "hours", 22.0, 6.0},
                {"No buy bigger than $100", "size", 100.0, 0.0},
                {"No buy bigger than $1,000", "size", 1000.0, 0.0},
                {"At most 10 trades a day", "count", 10.0, 0.0},
                {"At most 25 trades a day", "count", 25.0, 0.0},
                {"Stop after 3 losses in a row today", "losses", 3.0, 0.0},
                {"Stop after 5 losses in a row today", "losses", 5.0, 0.0},
                {"No coins under an hour old", "young", 60.0, 0.0},
                {"Wait an hour after a loss", "afterLoss", 60.0, 0.0},
                {"Take Saturdays off", "weekday", 7.0, 0.0},
                {"Take Sundays off", "weekday", 1.0, 0.0},
        };

        for (Object[] choice : choices) {
            TextView item = Ui.medium(a, (String) choice[0], 14, 0xFFB8B8B8);
            item.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(12));
            item.setBackground(Ui.box(a, 0xFF060606, 0xFF2B2B2B, 12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = a.dp(6);
            sheet.addView(item, lp);
            item.setOnClickListener(new ClickRouter3(3, a, choice, box));
        }
    }

    /**
     * Rebuilds the whole page from scratch; every add, remove and pull-to-refresh calls it again,
     * so it must clear box first.
     */
    public static void paint(MainActivity a, LinearLayout box) {
        box.removeAllViews();

        List<String> tilt = tilt(a.book, 0);

        box.addView(head(a, "Right now"));
        box.addView(line(a,
                tilt.isEmpty() ? "No signs of tilt. Keep it that way."
                        : "Watch out: " + String.join(", ", tilt) + ".",
                tilt.isEmpty() ? Ui.GREEN : 0xFFF2554A));

        box.addView(head(a, "Where you lose money"));
        List<Book.Trade> closed = closed(a.book, a.live());
        // Fewer than 10 closed trades skips leaks, which also keeps it from running on an empty
        // list.
        if (closed.size() < 10) {
            box.addView(line(a, "Close at least 10 trades and this finds the patterns that cost you: the hours, the days, the sizes and the hold times. You have "
                            + closed.size() + ".", Ui.DIM));
        } else {
            List<Object[]> leaks = leaks(a, closed);
            if (leaks.isEmpty()) box.addView(line(a, "Nothing stands out. No group of 5 or more trades lost money overall.", Ui.GREEN));
            for (Object[] lk : leaks) box.addView(leakRow(a, lk, box));
        }

        box.addView(head(a, "Your rules"));
        box.addView(line(a, "Checked before every buy. Breaking one asks you first; it never locks you out.", Ui.DIM));

        JSONArray rules = rules(a);
        double rule$ = 0; int rule$n = 0, rule$all = 0;
        // Each closed trade counts once toward the summary, at the first rule its buy breaks, even
        // if it breaks several.
        if (rules.length() > 0 && closed.size() > 0) {
            for (Book.Trade t : closed) {
                Book.Trade b = buyOf(a.book, t);
                if (b == null) continue; rule$all++;
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject r = rules.optJSONObject(i);
                    if (r != null && breaks(r, a.book, b.at, b.usd, b.born)) { rule$n++; rule$ += t.pnl; break; }
                }
            }
            if (rule$all > 0) {
                String money = rule$ < -0.005 ? "Your rules have cost you " + Ui.money(-rule$) + " when broken. "
                        : rule$ > 0.005 ? "Breaking your rules made " + Ui.money(rule$) + ". " : "";
                TextView summary = Ui.text(a, money + rule$n + " of " + rule$all + " trades broke a rule.", 13.5f,
                        rule$ < -0.005 ? Ui.RED : Ui.TEXT, true);
                summary.setSingleLine(false);
                summary.setPadding(0, a.dp(8), 0, a.dp(4));
                box.addView(summary);
            }
        }
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.optJSONObject(i);
            if (r == null) continue;
            // Copied into a final so the remove callback keeps this row's position.
            final int index = i;
            box.addView(a.xRow(describe(r), 0xFFB8B8B8, new ActivityRunnable(a, index, box, 0)));
            double[] s = score(a.book, r, closed);
            int total = (int) (s[0] + s[1]);
            if (total > 0) {
                double pnl = s[2];
                String cost = pnl < -0.005 ? "cost " + Ui.money(-pnl)
                        : pnl > 0.005 ? "made " + Ui.money(pnl) : "made nothing";
                String word = (int) s[0] == 1 ? " trade" : " trades";
                String what = s[0] > 0 ? " · breaking it " + cost + " over " + (int) s[0] + word : "";
                // Kept share is kept over kept plus broken: 3 broken and 9 kept reads "Kept 75% of
                // the time".
                TextView sc = Ui.text(a, "Kept " + Math.round(100 * s[1] / total) + "% of the time" + what, 12,
                        pnl < -0.005 ? Ui.RED : Ui.DIM, false);
                sc.setSingleLine(false);
                sc.setPadding(a.dp(4), 0, 0, a.dp(6));
                box.addView(sc);
            }
        }
        TextView add = Ui.hollowButton(a, "Add a rule", Ui.PURPLE);
        add.setTextColor(0xFFB8B8B8);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = a.dp(10);
        box.addView(add, lp);
        add.setOnClickListener(new LayoutClick(a, box, 4));
    }

    public static void open(MainActivity a) {
        LinearLayout page = a.page("Mistake finder");

        LinearLayout box = a.column();
        box.setPadding(a.dp(16), a.dp(4), a.dp(16), a.dp(24));
        // The scroller takes the remaining height, and pulling it down repaints the same box.
        page.addView(a.pullable(a.scroller(box), new PullRefresh(box, a, 3)), new LinearLayout.LayoutParams(-1, 0, 1f));
        a.push(page);
        paint(a, box);
    }

    /** PullRefresh 3. */
    static void repaintPage(LinearLayout box, MainActivity a) { paint(a, box); }

    public static TextView head(MainActivity a, String text) {
        TextView t = Ui.text(a, text, 16, 0xFFB8B8B8, true);
        t.setPadding(0, a.dp(16), 0, a.dp(6));
        return t;
    }

    public static TextView line(MainActivity a, String text, int color) {
        TextView t = Ui.text(a, text, 13, color, false);
        t.setSingleLine(false);
        t.setLineSpacing(a.dp(2), 1f);
        return t;
    }

    /**
     * Keeps only sells from the mode the page shows (names starting "live-" when live) and
     * reverses book order; leaks measures the span as last minus first.
     */
    public static List<Book.Trade> closed(Book book, boolean live) {
        List<Book.Trade> out = new ArrayList<>();
        for (Book.Trade t : book.trades) {
            if (t.side.endsWith("buy")) continue;
            if (t.side.startsWith("live-") != live) continue;
            out.add(t);
        }
        Collections.reverse(out);
        return out;
    }

    public static List<Object[]> leaks(List<Book.Trade> trades) {
        return leaks(null, trades);
    }

    /**
     * Groups closed trades by hour window, weekday, journal tags, coin age and buy size, plus
     * extra groups from Lab.moreLeaks, and returns up to six groups of at least 5 trades that lost
     * money overall, biggest loss first. It expects a non-empty list; with a null context only
     * hours, weekdays and sizes are grouped.
     */
    public static List<Object[]> leaks(Context c, List<Book.Trade> trades) {
        List<Object[]> out = new ArrayList<>();
        Map<String, double[]> groups = new LinkedHashMap<>();

        // Buy sizes at one third and two thirds of the way up.
        List<Double> capitals = new ArrayList<>();
        // The stake of each trade is taken as usd minus pnl.
        for (Book.Trade t : trades) { capitals.add(t.usd - t.pnl); }
        List<Double> cs = new ArrayList<>(capitals);
        Collections.sort(cs);
        double smallN = cs.get(cs.size() / 3);
        // With 9 trades the cuts are sorted stakes at index 3 and index 6.
        double bigN = cs.get(cs.size() * 2 / 3);

        Calendar cal = Calendar.getInstance();
        Book book = c == null ? null : Book.shared(c);

        // Hour of each trade's buy, or of the trade itself when its buy is unknown.
        int[] hours = new int[trades.size()];
        for (int i = 0; i < trades.size(); i++) {
            Book.Trade buy = book == null ? null : buyOf(book, trades.get(i));
            // Without a context there is no book, so the sell's own time is used.
            cal.setTimeInMillis(buy != null ? buy.at : trades.get(i).at);
            hours[i] = cal.get(Calendar.HOUR_OF_DAY);
        }

        // The 3 to 7 hour window that lost the most over at least 5 trades.
        final int worstHourStart;
        final int worstHourLen;
        {
            int bestHour = -1, bestLen = 0;
            double bestSum = 0;
            // Tries every start hour and every length from 3 to 7; with a start of 22 and length
            // 3, hours 22, 23 and 0 fall in, while hour 1 gives offset 3 and falls out.
            for (int s = 0; s < 24; s++) {
                for (int len = 3; len <= 7; len++) {
                    double sum = 0; int count = 0;
                    for (int i = 0; i < trades.size(); i++) {
                        int off = ((hours[i] - s) % 24 + 24) % 24;
                        if (off < len) { sum += trades.get(i).pnl; count++; }
                    }
                    // bestSum starts at 0, so only losing windows qualify, and a tie keeps the
                    // earlier start and shorter length.
                    if (count >= 5 && sum < bestSum) { bestSum = sum; bestHour = s; bestLen = len; }
                }
            }
            worstHourStart = bestHour;
            worstHourLen = bestLen;
        }

        for (int i = 0; i < trades.size(); i++) {
            Book.Trade t = trades.get(i);
            if (worstHourStart >= 0) {
                int off = ((hours[i] - worstHourStart) % 24 + 24) % 24;
                if (off < worstHourLen)
                    add(groups, "Trading between " + hour(worstHourStart) + " and " + hour((worstHourStart + worstHourLen) % 24), t, 1, worstHourStart, (worstHourStart + worstHourLen) % 24);
            }

            cal.setTimeInMillis(t.at);
            add(groups, "Trading on " + DAYS[cal.get(Calendar.DAY_OF_WEEK)], t, 3, cal.get(Calendar.DAY_OF_WEEK), 0);
            if (c != null) {
                // Falls back to the time and symbol joined as the journal key when the trade has
                // no sig.
                String sig = t.sig != null ? t.sig : t.at + t.symbol;
                for (String m : Journal.list(Journal.get(c, sig), "m")) {
                    add(groups, m.substring(0, 1).toUpperCase(Locale.US) + m.substring(1), t, 0, 0, 0);
                }
                Book.Trade buy = buyOf(book, t);
                // Counts trades whose buy came less than an hour after the coin was created; an
                // unknown creation time of 0 is skipped.
                if (buy != null && buy.born > 0 && buy.at - buy.born < 3600000L) {
                    add(groups, "Coins under an hour old", t, 4, 60, 0);
                }
            }

            double stake = t.usd - t.pnl;
            // Stakes above the upper cut are "biggest", at or below the lower cut "smallest"; the
            // middle third joins neither group.
            if (stake > bigN) {
                add(groups, "Your biggest buys (over " + Ui.money(bigN) + ")", t, 2, bigN, 0);
            } else if (stake <= smallN) {
                add(groups, "Your smallest buys (up to " + Ui.money(smallN) + ")", t, 0, 0, 0);
            }
        }
        if (c != null) {
            Lab.moreLeaks(c, trades, groups);
        }

        for (Map.Entry<String, double[]> g : groups.entrySet()) {
            double[] m = g.getValue();
            if (m[1] >= 5 && m[0] < -0.005) {
                // The span in days from the first to the last trade, floored at 1, turns the
                // group's total into a 30.44-day monthly rate.
                double days = trades.isEmpty() ? 1 : Math.max(1, (trades.get(trades.size() - 1).at - trades.get(0).at) / 86400000.0);
                // The last value is the share of all trades in this group, as a percent.
                out.add(new Object[]{g.getKey(), m[0], (int) m[1], (int) m[2], (int) m[3], m[4], m[5], fix(g.getKey()), m[0] / days * 30.44, m[1] * 100 / trades.size()});
            }
        }

        out.sort(new ComparatorDispatcher(12));

        // Keeps only the six biggest losses.
        while (out.size() > 6) {
            out.remove(out.size() - 1);
        }
        return out;
    }

}
