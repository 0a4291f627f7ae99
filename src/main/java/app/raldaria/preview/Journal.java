/*
 * Keeps a per-trade journal as one JSON string per trade id in the private "jtags" preferences,
 * with keys r (grade 0 to 5), e (emotion), s (setup), m (mistake list), t (tag list) and th
 * (thesis). get parses an entry, and put writes it back or deletes it when every field is blank.
 * editor builds star and chip widgets whose callbacks all change one loaded JSONObject and save it
 * whole after each change. summary, words, export and moodCard only read entries; the last two
 * pair them with trade rows passed as Object[] arrays. The static save and click helpers at the
 * end hold the editor's lambda bodies, with their captured values passed as parameters.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class Journal {
    private Journal() {}

static final String JTAG_PREFS = "jtags";

static final String[] EMOTIONS = {"calm", "fomo", "revenge", "greed", "fear"};
static final String[] SETUPS = {"Pumpfun snipe (<5m)", "Bonding curve scalp", "Post-migration continuation",
        "Dip buy on majors", "Momentum breakout", "KOL call follow", "Copy-trade signal", "Narrative rotation",
        "ATH re-entry", "Overnight bag"};
static final String[] MISTAKES = {"chased entry", "no stop", "oversized", "revenge trade", "ignored plan",
        "held past target", "averaged down", "bought the top", "ignored red flags", "sold too early",
        "no exit plan", "traded tired", "moved my stop", "traded a rug I flagged"};
public static SharedPreferences prefs(Context c) { return c.getSharedPreferences(JTAG_PREFS, Context.MODE_PRIVATE); }
/**
 * A missing key reads as "{}", and a stored string that fails to parse also gives an empty object,
 * so callers never get null. Every call returns a new object, which editor then keeps and changes.
 */
public static JSONObject get(Context c, String sig) {
    try { return new JSONObject(prefs(c).getString(sig, "{}")); } catch (Exception e) { return new JSONObject(); }
}
/**
 * Blank lists are judged through list(), so an array holding only empty strings counts as empty.
 * Removing the key instead of storing an empty object makes get answer the same for a cleared
 * entry as for one never written. apply() saves in the background.
 */
public static void put(Context c, String sig, JSONObject o) {
    // drop the entry once nothing is filled in, thesis included
    if (o.optInt("r", 0) == 0 && o.optString("e").isEmpty() && o.optString("s").isEmpty()
            && list(o, "m").isEmpty() && list(o, "t").isEmpty() && o.optString("th").isEmpty())
        prefs(c).edit().remove(sig).apply();
    else
        prefs(c).edit().putString(sig, o.toString()).apply();
}
/**
 * Missing or non-array keys give an empty list, and empty or null elements are skipped, so
 * ["a","","b"] yields [a, b]. The result is a new list the caller may change.
 */
public static List<String> list(JSONObject o, String k) {
    ArrayList<String> a = new ArrayList<>();
    JSONArray arr = o.optJSONArray(k);
    if (arr != null) for (int i = 0; i < arr.length(); i++) {
        String v = arr.optString(i, ""); if (!v.isEmpty()) a.add(v);
    }
    return a;
}
/**
 * Overwrites key k with the list as a JSON array; if put fails, the failure is ignored and the
 * object is left unchanged.
 */
public static void setList(JSONObject o, String k, List<String> v) {
    try { o.put(k, new JSONArray(v)); } catch (Exception ignored) {}
}
/** Short summary of one trade's journal entry: "★★★★ · calm · 2 mistakes · #late", or "" when empty. */
public static String summary(Context c, String sig) {
    // Parts appear in a fixed order (grade stars, emotion, setup, mistake count, tags), joined by
    // " · ", and the thesis never appears. For r=3, e="fear", one mistake and no tags the result
    // is "★★★ · fear · 1 mistake".
    JSONObject o = get(c, sig);
    ArrayList<String> bits = new ArrayList<>();
    int r = o.optInt("r", 0);
    // A char array of r zero characters, each replaced by a star, repeats the star r times. The r
    // > 0 test keeps a zero or negative grade from adding anything.
    if (r > 0) bits.add(new String(new char[r]).replace("\0", "★"));
    if (!o.optString("e").isEmpty()) bits.add(o.optString("e"));
    if (!o.optString("s").isEmpty()) bits.add(o.optString("s"));
    int mc = list(o, "m").size();
    if (mc > 0) bits.add(mc + (mc == 1 ? " mistake" : " mistakes"));
    for (String t : list(o, "t")) bits.add("#" + t);
    return String.join(" · ", bits);
}
/** All journal text for one trade, lowercased. */
public static String words(Context c, String sig) {
    // Fields are joined with single spaces even when empty, so a blank entry gives a string of
    // spaces. Locale.US keeps lowercasing the same whatever the device locale.
    JSONObject o = get(c, sig);
    return (o.optString("e") + " " + o.optString("s") + " " + String.join(" ", list(o, "m"))
            + " " + String.join(" ", list(o, "t")) + " " + o.optString("th")).toLowerCase(Locale.US);
}
/**
 * Indexed by grade, so stars() needs a stored grade from 0 to 5.
 */
static final String[] GRADES = {"Not graded", "Terrible", "Poor", "Fine", "Good", "Textbook"};

/**
 * Chips are pill shaped (radius 999). paint sets the same colour again and adds the background, so
 * creation and later toggles share one look.
 */
public static TextView chip(MainActivity a, String text, boolean on) {
    TextView t = Ui.medium(a, text, 12.5f, on ? 0xFFB8B8B8 : Ui.TEXT);
    t.setPadding(a.dp(11), a.dp(6), a.dp(11), a.dp(6));
    paint(a, t, on);
    return t;
}

public static void paint(MainActivity a, TextView t, boolean on) {
    t.setTextColor(on ? 0xFFB8B8B8 : Ui.TEXT);
    t.setBackground(on ? Ui.selected(a, 999) : Ui.lit(a, 0xFF2B2B2B, 999));
}

/** Quote for CSV: only when it has a comma/quote/newline — raw text otherwise.
 *  Formula-leading cells get a leading ' — when CSV opens in Excel/Sheets a cell starting
 *  with = + - @ EXECUTES as a formula; thesis/note are user-typed free text. */
public static String csv(String s) {
    // Null becomes an empty cell.
    if (s == null) return "";
    // A cell such as "-5% on open" is written as "'-5% on open", so the spreadsheet shows it as
    // text.
    if (!s.isEmpty() && "=+-@".indexOf(s.charAt(0)) >= 0) s = "'" + s;
    // Quoting doubles any inner quotes, so a,"b" is written as "a,""b""" and stays one cell.
    if (s.contains(",") || s.contains("\"") || s.contains("\n"))
        return "\"" + s.replace("\"", "\"\"") + "\"";
    return s;
}

/** Write the journal to a CSV file and open the system share sheet. */
public static void export(MainActivity a, List<Object[]> all) {
    // With no trades a note is shown and no file is written.
    if (all.isEmpty()) { Picks.Note.make(a, "No trades to download yet.", 0).show(); return; }
    // Free-form notes live in a separate "journal" preferences file, keyed by the same trade id,
    // and fill the note column.
    android.content.SharedPreferences note = a.getSharedPreferences("journal",
            android.content.Context.MODE_PRIVATE);
    StringBuilder csv = new StringBuilder("date,coin,outcome,invested_usd,entry_price,"
            + "exit_price,held_minutes,pnl_usd,pnl_pct,grade,emotion,setup,mistakes,"
            + "tags,thesis,note,signature\n");
    // SimpleDateFormat uses the device time zone, so dates follow the clock where the file was
    // made.
    java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    for (Object[] e : all) {
        // Row indexes used: 0 time in ms, 1 coin, 3 P&L in USD, 4 P&L percent, 5 open flag, 6
        // journal id, 7 signature column, 8 invested, 9 entry price, 10 exit price, 11 time held
        // in ms.
        JSONObject o = get(a, (String) e[6]);
        double pnl = (Double) e[3];
        // Open trades read "open" whatever their P&L. Closed ones within half a cent of zero count
        // as breakeven, so 0.004 is breakeven and 0.01 is a win.
        String outcome = (Boolean) e[5] ? "open" : pnl > 0.005 ? "win" : pnl < -0.005 ? "loss" : "breakeven";
        // Held time is cut to whole minutes, so 150000 ms becomes 2, and zero or less leaves the
        // cell empty. A grade of 0 is also blank, and mistakes and tags are joined with semicolons
        // so each list stays in one cell.
        csv.append(df.format(new java.util.Date(((Long) e[0]))))
                .append(',').append(csv((String) e[1])).append(',')
                .append(outcome).append(',')
                .append(num(((Double) e[8]), 2)).append(',')
                .append(num(((Double) e[9]), 10)).append(',')
                .append(num(((Double) e[10]), 10)).append(',')
                .append(((Long) e[11]) > 0 ? String.valueOf(((Long) e[11]) / 60000) : "").append(',')
                .append(num(pnl, 2)).append(',')
                .append(num(((Double) e[4]), 2)).append(',')
                .append(o.optInt("r", 0) == 0 ? "" : String.valueOf(o.optInt("r"))).append(',')
                .append(csv(o.optString("e"))).append(',')
                .append(csv(o.optString("s"))).append(',')
                .append(csv(String.join("; ", list(o, "m")))).append(',')
                .append(csv(String.join("; ", list(o, "t")))).append(',')
                .append(csv(o.optString("th"))).append(',')
                .append(csv(note.getString((String) e[6], ""))).append(',')
                .append(e[7] != null ? e[7] : "").append('\n');
    }
    try {
        // The file goes in a share folder under the app cache, and the content URI names it only
        // by its file name under the app.raldaria.preview.share authority.
        java.io.File dir = new java.io.File(a.getCacheDir(), "share");
        dir.mkdirs();
        // The name holds only today's date and FileOutputStream truncates, so a second export on
        // the same day replaces the first file.
        java.io.File file = new java.io.File(dir, "raldaria-journal-"
                + new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date()) + ".csv");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // UTF-8 keeps stars and other non-ASCII text intact.
            out.write(csv.toString().getBytes("UTF-8"));
        }
        android.net.Uri uri = android.net.Uri.parse("content://app.raldaria.preview.share/" + file.getName());
        // The read-permission flag lets the chosen app open the content URI. The chooser asks
        // every time instead of reusing a default app.
        a.startActivity(android.content.Intent.createChooser(new android.content.Intent("android.intent.action.SEND")
                .setType("text/csv").putExtra("android.intent.extra.STREAM", uri)
                .putExtra("android.intent.extra.SUBJECT", "Raldaria journal")
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION), "Save or send your journal"));
    } catch (Exception e) {
        // Any failure, whether writing the file or starting the chooser, ends here with a short
        // note.
        Picks.Note.make(a, "Couldn't make the file.", 0).show();
    }
}

/** Number as plain decimal text (no scientific notation). */
public static String num(double v, int places) {
    // new BigDecimal(double) throws on NaN or infinity, so those values print as an empty cell.
    if (Double.isNaN(v) || Double.isInfinite(v)) return "";
    // BigDecimal takes the exact binary value, so 1.005 (stored just under it) rounds to 1.00 at 2
    // places, not 1.01.
    java.math.BigDecimal d = new java.math.BigDecimal(v)
            .setScale(places, java.math.RoundingMode.HALF_UP);
    // Any zero is swapped for the plain ZERO constant, because some Java versions'
    // stripTrailingZeros leave a scaled zero such as 0.00 unchanged.
    if (d.signum() == 0) d = java.math.BigDecimal.ZERO;
    // toPlainString avoids exponent form: 1000 at 2 places strips to 1E+3, which is printed here
    // as "1000".
    return d.stripTrailingZeros().toPlainString();
}

/**
 * Only afterTextChanged is used, so onChange gets the whole text after each edit, including any
 * setText call made after the watcher is attached.
 */
public static void onText(EditText e, Consumer<String> onChange) {
    e.addTextChangedListener(new android.text.TextWatcher() {
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        public void afterTextChanged(android.text.Editable s) { onChange.accept(s.toString()); }
    });
}

/**
 * Returns new params on each call because one LayoutParams instance belongs to one child. The 6dp
 * right margin spaces the chips apart.
 */
public static LinearLayout.LayoutParams gap(MainActivity a) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.rightMargin = a.dp(6);
    return lp;
}

/** Wraps a chip row so it scrolls sideways without a scroll bar. */
public static HorizontalScrollView strip(MainActivity a, LinearLayout row) {
    // The row becomes the scroll view's only child, since HorizontalScrollView holds just one.
    HorizontalScrollView scroll = new HorizontalScrollView(a);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.addView(row);
    return scroll;
}

/** The star row as tappable stars; saves the grade and shows it on tap. */
public static View stars(MainActivity a, int grade, IntConsumer save) {
    // Stars run from 1 to 5: green up to the grade, grey after it. The grade's name sits at the
    // end of the row.
    ViewGroup row = Layouts.ColoredText.row(a, 16);
    ArrayList<TextView> stars = new ArrayList<>();
    TextView label = Ui.text(a, GRADES[grade], 13, Ui.TEXT, false);
    // A one-element array lets every star's click lambda read and update the same grade.
    int[] current = {grade};
    for (int i = 1; i <= 5; i++) {
        int n = i;
        TextView s = Ui.text(a, "★", 22, n <= grade ? 0xFF2EE6A8 : 0xFF3F3F3F, false);
        s.setPadding(0, 0, a.dp(6), 0);
        stars.add(s);
        s.setOnClickListener(v -> {
            current[0] = current[0] == n ? 0 : n;   // tap the same star again to clear
            // Repaints all five stars from the new value. With grade 3, tapping star 3 clears it
            // to 0 (all grey, "Not graded"), while tapping star 5 lights all five.
            for (int k = 0; k < 5; k++)
                stars.get(k).setTextColor(k < current[0] ? 0xFF2EE6A8 : 0xFF3F3F3F);
            label.setText(GRADES[current[0]]);
            save.accept(current[0]);
        });
        row.addView(s);
    }
    label.setPadding(a.dp(8), 0, 0, 0);
    row.addView(label);
    return row;
}

public static View pickMany(MainActivity a, String[] items, List<String> picked,
                      Consumer<List<String>> save) {
    // sel is a copy, so the caller's list is never changed. save gets a fresh copy each time, so
    // later toggles don't alter a list already handed out.
    ViewGroup col = a.column();
    ArrayList<String> sel = new ArrayList<>(picked);
    LinearLayout row = null;
    for (int i = 0; i < items.length; i++) {   // wrap to rows of 3
        // Each group of three chips gets its own side-scrolling row; the 14 mistakes make five
        // rows, the last holding two.
        if (i % 3 == 0) {
            row = new LinearLayout(a);
            row.setPadding(0, 0, 0, a.dp(6));
            col.addView(strip(a, row));
        }
        String item = items[i];
        TextView c = chip(a, item, sel.contains(item));
        c.setOnClickListener(v -> {
            if (sel.contains(item)) sel.remove(item); else sel.add(item);
            paint(a, c, sel.contains(item));
            save.accept(new ArrayList<>(sel));
        });
        // row is never null here, because index 0 always opens a first row.
        row.addView(c, gap(a));
    }
    return col;
}

public static View pickOne(MainActivity a, String[] items, String current,
                     Consumer<String> save) {
    LinearLayout row = new LinearLayout(a);
    ArrayList<TextView> chips = new ArrayList<>();
    // A null current is read as nothing chosen. The one-element array is shared by all the chip
    // lambdas.
    String[] cur = {current == null ? "" : current};
    for (String item : items) {
        TextView c = chip(a, item, item.equals(cur[0]));
        chips.add(c);
        c.setOnClickListener(v -> {
            // Tapping the chosen chip clears the pick to "", which put treats as unset; tapping
            // any other chip moves the pick there.
            cur[0] = item.equals(cur[0]) ? "" : item;
            for (int k = 0; k < chips.size(); k++)
                paint(a, chips.get(k), items[k].equals(cur[0]));
            save.accept(cur[0]);
        });
        row.addView(c, gap(a));
    }
    return strip(a, row);
}

/** One trade's journal editor. onChange runs after each saved grade, pick or tag edit. */
public static void editor(MainActivity a, LinearLayout box, String journalId, Runnable onChange) {
    // j is the one object every callback below changes, so each save writes the whole entry with
    // all fields edited so far. put deletes the entry once every field is blank.
    JSONObject j = get(a, journalId);
    box.addView(label(a, "Grade"));
    box.addView(stars(a, j.optInt("r", 0), n -> {
        try { j.put("r", n); } catch (Exception ignored) {}
        put(a, journalId, j);
        onChange.run();
    }));
    box.addView(label(a, "How you felt"));
    box.addView(pickOne(a, EMOTIONS, j.optString("e"), v -> {
        try { j.put("e", v); } catch (Exception ignored) {}
        put(a, journalId, j);
        onChange.run();
    }));
    box.addView(label(a, "Setup"));
    box.addView(pickOne(a, SETUPS, j.optString("s"), v -> {
        try { j.put("s", v); } catch (Exception ignored) {}
        put(a, journalId, j);
        onChange.run();
    }));
    box.addView(label(a, "Mistakes"));
    box.addView(pickMany(a, MISTAKES, list(j, "m"), v -> {
        setList(j, "m", v);
        put(a, journalId, j);
        onChange.run();
    }));
    box.addView(label(a, "Tags (commas between them)"));
    EditText tag = a.field("e.g. news, late night", InputType.TYPE_CLASS_TEXT);
    // The text is filled before onText attaches its watcher, so loading the saved tags doesn't
    // trigger a save.
    tag.setText(String.join(", ", list(j, "t")));
    onText(tag, v -> {
        ArrayList<String> tags = new ArrayList<>();
        // Splitting " news, late night,news ,," keeps [news, late night]: pieces are trimmed,
        // empty ones dropped and exact repeats removed, case sensitive.
        for (String p : v.split(",")) {
            String t = p.trim();
            if (!t.isEmpty() && !tags.contains(t)) tags.add(t);
        }
        setList(j, "t", tags);
        put(a, journalId, j);
        onChange.run();
    });
    box.addView(tag);
    box.addView(label(a, "Why you took it (your thesis)"));
    EditText thesis = a.field("What did you expect to happen?",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    thesis.setSingleLine(false);
    thesis.setText(j.optString("th"));
    // Thesis edits save the trimmed text and pass it to Sync.thesis on every change. Unlike the
    // other fields, they don't run onChange.
    onText(thesis, v -> {
        try { j.put("th", v.trim()); } catch (Exception ignored) {}
        put(a, journalId, j);
        Sync.thesis(journalId, v.trim());
    });
    box.addView(thesis);
}

/** Section label inside the journal editor. */
public static TextView label(MainActivity a, String s) {
    TextView t = Ui.text(a, s, 12.5f, Ui.DIM, false);
    t.setPadding(0, a.dp(12), 0, a.dp(6));
    return t;
}

/** "What each mood cost you" — realized P&amp;L grouped by the mood tagged on each closed trade.
 *  Returns null when no closed trade has a mood. */
public static View moodCard(MainActivity a, List<Object[]> trades) {
    // Seeded in EMOTIONS order, so rows appear in that order. Emotions not in the array are never
    // counted.
    LinkedHashMap<String, double[]> by = new LinkedHashMap<>();   // emotion → {count, pnl}
    for (String e : EMOTIONS) by.put(e, new double[]{0, 0});
    int closed = 0;
    for (Object[] t : trades) {
        if ((Boolean) t[5]) continue;   // open trades have no realized outcome yet
        String e = get(a, (String) t[6]).optString("e");
        if (e.isEmpty() || !by.containsKey(e)) continue;
        closed++;
        double[] b = by.get(e);
        b[0]++;
        // Each counted trade adds its P&L from index 3 to its emotion's running total.
        b[1] += ((Double) t[3]);
    }
    // Returns null when no closed trade carries one of the known emotions.
    if (closed == 0) return null;
    ViewGroup card = a.card();
    card.addView(Ui.text(a, "What each mood cost you", 14, Ui.TEXT, false));
    for (Map.Entry<String, double[]> en : by.entrySet()) {
        double[] b = en.getValue();
        if (b[0] == 0) continue;   // moods you never tagged stay off the card
        LinearLayout r = new LinearLayout(a);
        r.setPadding(0, a.dp(8), 0, 0);
        r.addView(Ui.text(a, en.getKey(), 13.5f, 0xFFB8B8B8, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A count of exactly 1 reads "1 trade"; any other count uses the plural.
        r.addView(Ui.text(a, (int) b[0] + (b[0] == 1 ? " trade   " : " trades   "), 12.5f, Ui.DIM, false));
        // Totals within half a cent of zero are dimmed; otherwise a loss shows red and a gain
        // green.
        r.addView(Ui.medium(a, Ui.signedMoney(b[1]), 13.5f, Math.abs(b[1]) < 0.005 ? Ui.DIM : b[1] < 0 ? Ui.RED : Ui.GREEN));
        card.addView(r);
    }
    TextView hint = Ui.text(a, "From the trades you tagged with a mood. Tag more and this gets truer.", 11.5f, Ui.DIM, false);
    hint.setSingleLine(false);
    hint.setPadding(0, a.dp(8), 0, 0);
    card.addView(hint);
    return card;
}
/**
 * Does the same as a star tap in stars(): it toggles the grade, repaints the first five starViews,
 * updates the label and passes the grade on. The view argument is not read.
 */
public static void onStar(int[] selected, int star, ArrayList starViews, TextView label, IntConsumer onGrade, android.view.View ignoredView) {
selected[0] = selected[0] == star ? 0 : star;
for (int starIndex = 0; starIndex < 5; ++starIndex) {
((TextView)starViews.get(starIndex)).setTextColor(starIndex < selected[0] ? 0xFF2EE6A8 : 0xFF3F3F3F);
}
label.setText(GRADES[selected[0]]);
onGrade.accept(selected[0]);
}
/**
 * Grade callback from editor: stores r, writes the entry and runs onChange.
 */
public static void saveGrade(JSONObject notes, MainActivity activity, String journalId, Runnable onChange, int grade) {
try {
notes.put("r", grade);
}
catch (Exception exception) {
}
Journal.put(activity, journalId, notes);
onChange.run();
}
/**
 * Does the same as a chip tap in pickOne: tapping the current item clears it to "", chips are
 * repainted by matching index, and the pick is passed on. The view argument is not read.
 */
public static void onPickOne(String[] selected, String item, ArrayList chips, MainActivity activity, String[] items, Consumer onChoose, android.view.View ignoredView) {
selected[0] = item.equals(selected[0]) ? "" : item;
for (int chipIndex = 0; chipIndex < chips.size(); ++chipIndex) {
Journal.paint(activity, (TextView)chips.get(chipIndex), items[chipIndex].equals(selected[0]));
}
onChoose.accept(selected[0]);
}
/**
 * Emotion callback from editor: stores e, writes the entry and runs onChange.
 */
public static void saveEmotion(MainActivity activity, JSONObject notes, String journalId, Runnable onChange, String emotion) {
try {
notes.put("e", emotion);
}
catch (Exception exception) {
}
Journal.put(activity, journalId, notes);
onChange.run();
}
/**
 * Setup callback from editor: stores s, writes the entry and runs onChange.
 */
public static void saveSetup(MainActivity activity, JSONObject notes, String journalId, Runnable onChange, String setup) {
try {
notes.put("s", setup);
}
catch (Exception exception) {
}
Journal.put(activity, journalId, notes);
onChange.run();
}
/**
 * Mistakes callback from editor: replaces the m list, writes the entry and runs onChange.
 */
public static void saveMistakes(JSONObject notes, MainActivity activity, String journalId, Runnable onChange, List mistakes) {
Journal.setList(notes, "m", mistakes);
Journal.put(activity, journalId, notes);
onChange.run();
}
/**
 * Parses comma-separated tags as editor does (trimmed, with blank and repeated entries dropped),
 * then saves and runs onChange.
 */
public static void saveTags(MainActivity activity, JSONObject notes, String journalId, Runnable onChange, String value) {
ArrayList tagList = new ArrayList();
String[] stringArray = value.split(",");
int stringArrayLength = stringArray.length;
int tagIndex = 0;
while (tagIndex < stringArrayLength) {
String tag = stringArray[tagIndex].trim();
if (!tag.isEmpty() && !tagList.contains(tag)) {
tagList.add(tag);
}
++tagIndex;
}
Journal.setList(notes, "t", tagList);
Journal.put(activity, journalId, notes);
onChange.run();
}
/**
 * Stores the trimmed thesis and sends it to Sync.thesis, without running onChange.
 */
public static void saveThesis(JSONObject notes, MainActivity activity, String journalId, String value) {
try {
notes.put("th", value.trim());
}
catch (Exception exception) {
}
Journal.put(activity, journalId, notes);
Sync.thesis(journalId, value.trim());
}
/**
 * Does the same as a chip tap in pickMany: toggles the item, repaints that chip and passes on a
 * copy of the selection.
 */
public static void onPickMany(ArrayList selected, String item, MainActivity activity, TextView chip, Consumer onChange, android.view.View ignoredView) {
if (selected.contains(item)) {
selected.remove(item);
} else {
selected.add(item);
}
Journal.paint(activity, chip, selected.contains(item));
onChange.accept(new ArrayList(selected));
}
}
