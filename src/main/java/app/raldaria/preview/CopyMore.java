/*
 * The copy rules and what hangs off them. open builds the rules sheet for one trader you copy: the
 * copiers' rating and your own stars, how each copy is sized (a fixed amount, a share of your own
 * money, or a mirror of their size), the cap, the take-profit and stop set on a copied buy, the
 * smallest buy of theirs worth copying, the thinnest pool, skip-unsafe, what to do when they sell
 * or add, how long to copy them, saved presets and what they hold now. Every change saves at once
 * through a saveAndRun task; the size picks redraw through a fillSizePicks task when the mode
 * changes. Rules missing a value fall back to the copy defaults (the "copy" preferences, set on the
 * copy tab). amount and skip turn rules into a copy's size or a reason not to copy; MainActivity
 * asks them when a signal is copied. showList groups the top traders (rpc smart_money) into rows for
 * the copy tab's Find list. Ratings live in the trader_ratings table and who copies whom in copies.
 */
package app.raldaria.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CopyMore {
    private CopyMore() {}

    /** A pick's label for a value. */
    public interface Fmt { String f(double v); }

    /** A picked value. */
    public interface Set { void set(double v); }

    /** Sizing modes: key and label. */
    static final String[][] MODES = {{"fixed", "Fixed amount"}, {"mine", "Share of my money"}, {"theirs", "Mirror their size"}};
    /** When they sell: key and label. */
    static final String[][] SELLS = {{"sell", "Sell mine too"}, {"keep", "Keep mine"}};
    /** Whether a buy that adds to a coin they already hold is copied. */
    static final String[][] ADDS = {{"new", "New coins only"}, {"add", "New coins and adds"}};
    /** How long to copy, from now; 0 is for good. */
    static final String[] DAYS = {"A day", "A week", "A month", "Until I stop"};
    static final long[] DAYS_MS = {86400000L, 7 * 86400000L, 30 * 86400000L, 0};

    // -- defaults and rules ------------------------------------------------------------------------

    /** The copy defaults (size, cap, stop, target, slip), set on the copy tab. */
    static SharedPreferences defaults(Context c) { return c.getSharedPreferences("copy", Context.MODE_PRIVATE); }

    /** A rule's value, or its default when the rules don't set it. */
    static double rule(Context c, JSONObject rules, String key) {
        SharedPreferences p = defaults(c);
        double d;
        switch (key) {
            case "usd": d = p.getFloat("size", 25); break;
            case "max": d = p.getFloat("cap", 100); break;
            case "tp": d = p.getFloat("target", 0); break;
            case "sl": d = p.getFloat("stop", 0); break;
            case "pctMine": d = 5; break;
            case "mirror": d = 50; break;
            default: d = 0;
        }
        return rules.optDouble(key, d);
    }

    /** Dollars for one copy of s under rules; NaN when it can't be known (your cash, their size). */
    static double amount(MainActivity a, JSONObject rules, Copy.Signal s) {
        String mode = rules.optString("size", "fixed");
        double usd;
        if ("mine".equals(mode)) {
            double cash = a.live() ? a.walletCash : a.book.cash;
            usd = cash * rule(a, rules, "pctMine") / 100;
        } else if ("theirs".equals(mode)) {
            usd = s == null ? Double.NaN : s.usd * rule(a, rules, "mirror") / 100;
        } else {
            return rule(a, rules, "usd");
        }
        double max = rule(a, rules, "max");
        return max > 0 && usd > max ? max : usd;
    }

    /** Why s should not be copied into coin c under rules, or null to copy it. */
    static String skip(MainActivity a, JSONObject rules, Coin c, Copy.Signal s) {
        long until = rules.optLong("until", 0);
        if (until > 0 && System.currentTimeMillis() > until)
            return "Your copy of @" + s.handle + " ended " + day(until) + ". Set a new time in their rules.";
        if (!"buy".equals(s.kind)) {
            return "keep".equals(rules.optString("sells", "sell")) ? "Your rules keep your bag when @" + s.handle + " sells." : null;
        }
        if (s.add && "new".equals(rules.optString("adds", "add")))
            return "Your rules copy only new coins from @" + s.handle + ", and this adds to one they held.";
        double minUsd = rule(a, rules, "minUsd");
        if (minUsd > 0 && !Double.isNaN(s.usd) && s.usd < minUsd)
            return "@" + s.handle + " spent " + Ui.money(s.usd) + ", under the " + Ui.money(minUsd) + " your rules copy.";
        double minLiq = rule(a, rules, "minLiq");
        if (minLiq > 0 && !(c.liquidity >= minLiq))
            return c.symbol + " has " + Ui.usd(c.liquidity) + " in its pool, under your " + Ui.usd(minLiq) + " minimum.";
        if (rules.optBoolean("skipUnsafe", true) && Rug.now(c).alarm())
            return c.symbol + " is flagged unsafe, and your rules skip those.";
        double slip = defaults(a).getFloat("slip", 10);
        if (slip > 0 && s.px > 0 && c.price > s.px * (1 + slip / 100))
            return c.symbol + " is up " + Ui.pct((c.price / s.px - 1) * 100) + " since @" + s.handle
                    + " bought, more than the " + (int) slip + "% you allow.";
        return null;
    }

    /** The rules in a line: "$25 a copy · target +50% · stop -20% · until 3 Mar". */
    static String describe(MainActivity a, JSONObject rules) {
        String mode = rules.optString("size", "fixed");
        StringBuilder sb = new StringBuilder();
        if ("mine".equals(mode)) sb.append(formatPctOfMine(rule(a, rules, "pctMine"))).append(" of your money a copy");
        else if ("theirs".equals(mode)) sb.append(formatPctOfTheirs(rule(a, rules, "mirror"))).append(" of their size");
        else sb.append(formatDefaultAmount(rule(a, rules, "usd"))).append(" a copy");
        double max = rule(a, rules, "max");
        if (!"fixed".equals(mode) && max > 0) sb.append(", up to ").append(formatMaxBuy(max));
        double tp = rule(a, rules, "tp"), sl = rule(a, rules, "sl");
        if (tp > 0) sb.append(" \u00b7 target ").append(formatTakeProfit(tp));
        if (sl > 0) sb.append(" \u00b7 stop ").append(formatStopLoss(sl));
        long until = rules.optLong("until", 0);
        if (until > 0) sb.append(System.currentTimeMillis() > until ? " \u00b7 ended " : " \u00b7 until ").append(day(until));
        return sb.toString();
    }

    static String day(long at) { return new SimpleDateFormat("d MMM", Locale.US).format(new Date(at)); }

    // -- the labels of the picks (DispatchFmt 0 to 7) ----------------------------------------------

    static String formatTakeProfit(double v) { return v == 0 ? "Off" : "+" + (int) v + "%"; }

    static String formatStopLoss(double v) { return v == 0 ? "Off" : "-" + (int) v + "%"; }

    static String formatMinUsd(double v) { return v == 0 ? "Any" : "$" + Look.shortK(v) + "+"; }

    static String formatMaxBuy(double v) { return v == 0 ? "No cap" : "$" + Look.shortK(v); }

    static String formatDefaultAmount(double v) { return "$" + Look.shortK(v); }

    static String formatMinLiq(double v) { return v == 0 ? "Any" : "$" + Look.shortK(v); }

    static String formatPctOfMine(double v) { return Look.shortK(v) + "%"; }

    static String formatPctOfTheirs(double v) { return (int) v + "%"; }

    /** A row of value chips; on is the value shown as picked. */
    static View pick(MainActivity a, double[] values, double on, Fmt fmt, Set set) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ArrayList<TextView> chips = new ArrayList<>();
        for (double v : values) {
            TextView c = Journal.chip(a, fmt.f(v), v == on);
            chips.add(c);
            row.addView(c, Journal.gap(a));
        }
        for (int i = 0; i < values.length; i++) {
            final double v = values[i];
            final TextView c = chips.get(i);
            c.setOnClickListener(x -> {
                for (TextView t : chips) Journal.paint(a, t, t == c);
                set.set(v);
            });
        }
        return Journal.strip(a, row);
    }

    /** A pick that writes key in rules, then saves. */
    private static Set put(JSONObject rules, String key, Runnable save) {
        return v -> {
            try { rules.put(key, v); } catch (Exception ignored) {}
            save.run();
        };
    }

    // -- the rules sheet ---------------------------------------------------------------------------

    /** The rules sheet for a trader you copy; after runs whenever a change is saved. */
    static void open(MainActivity a, String handle, Runnable after) {
        if (Copy.find(handle) == null) return;
        final JSONObject rules = Copy.rulesOf(handle);
        LinearLayout sheet = a.openSheet();
        LinearLayout col = a.column();
        ScrollView scroll = new ScrollView(a);
        scroll.addView(col);
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, (int) (a.getResources().getDisplayMetrics().heightPixels * 0.75f)));

        TextView title = Ui.text(a, "Copying @" + handle, 18, 0xFFB8B8B8, true);
        title.setPadding(a.dp(6), 0, 0, a.dp(2));
        col.addView(title);
        TextView rated = Ui.text(a, "Reading ratings\u2026", 12.5f, Ui.DIM, false);
        rated.setPadding(a.dp(6), 0, 0, a.dp(8));
        col.addView(rated);
        final TextView line = Ui.text(a, describe(a, rules), 13.5f, Ui.TEXT, false);
        line.setSingleLine(false);
        line.setPadding(a.dp(6), 0, a.dp(6), a.dp(4));
        col.addView(line);
        // Each change is saved at once; the line above follows, then whoever opened the sheet.
        Runnable then = () -> { line.setText(describe(a, rules)); if (after != null) after.run(); };
        final ArgsTask save = new ArgsTask(a, handle, rules, then, 8);

        // The copiers' rating, and yours.
        Runnable[] reload = {new ActionRunner2(handle, 12, rated)};
        reload[0].run();
        col.addView(Journal.label(a, "Your rating of @" + handle));
        LinearLayout starRow = new LinearLayout(a);
        ArrayList<TextView> stars = new ArrayList<>();
        int[] mine = {0};
        for (int i = 0; i < 5; i++) {
            TextView s = Ui.text(a, "\u2605", 22, 0xFF3F3F3F, false);
            s.setPadding(0, 0, a.dp(8), 0);
            stars.add(s);
            starRow.addView(s);
        }
        for (int i = 0; i < 5; i++)
            stars.get(i).setOnClickListener(new ListClickListener2(mine, i, stars, handle, Supa.userId(), reload, a));
        col.addView(starRow);
        if (Supa.signedIn()) Supa.rest("GET", "trader_ratings?handle=eq." + Uri.encode(handle.toLowerCase(Locale.US))
                + "&rater_id=eq." + Supa.userId() + "&select=stars", null, null, new DoneDispatch2(mine, 8, stars));

        // Size: the mode, then its picks.
        col.addView(Journal.label(a, "Size each copy"));
        LinearLayout modeRow = new LinearLayout(a);
        ArrayList<TextView> modes = new ArrayList<>();
        LinearLayout sizeBox = a.column();
        ArgsTask render = new ArgsTask(a, rules, sizeBox, save, 7);
        String mode = rules.optString("size", "fixed");
        for (String[] m : MODES) {
            TextView c = Journal.chip(a, m[1], m[0].equals(mode));
            c.setOnClickListener(new ActionClickListener3(rules, m, modes, a, MODES, render, new Runnable[]{save}));
            modes.add(c);
            modeRow.addView(c, Journal.gap(a));
        }
        col.addView(Journal.strip(a, modeRow));
        col.addView(sizeBox);
        render.run();

        col.addView(Journal.label(a, "Take profit on a copied buy"));
        col.addView(pick(a, new double[]{0, 25, 50, 100, 200}, rule(a, rules, "tp"), new DispatchFmt(0), put(rules, "tp", save)));
        col.addView(Journal.label(a, "Stop loss on a copied buy"));
        col.addView(pick(a, new double[]{0, 10, 20, 30, 50}, rule(a, rules, "sl"), new DispatchFmt(1), put(rules, "sl", save)));
        col.addView(Journal.label(a, "Copy their buys of at least"));
        col.addView(pick(a, new double[]{0, 50, 100, 500, 1000}, rule(a, rules, "minUsd"), new DispatchFmt(2), put(rules, "minUsd", save)));
        col.addView(Journal.label(a, "Skip coins with a pool under"));
        col.addView(pick(a, new double[]{0, 10000, 25000, 50000, 100000}, rule(a, rules, "minLiq"), new DispatchFmt(5), put(rules, "minLiq", save)));
        CompoundButton unsafe = a.toggle("Skip coins flagged unsafe", rules.optBoolean("skipUnsafe", true));
        unsafe.setOnCheckedChangeListener(new CheckedChangeDispatcher(rules, 0, save));
        col.addView(unsafe);

        col.addView(Journal.label(a, "When they sell"));
        col.addView(choices(a, rules, SELLS, rules.optString("sells", "sell"), save, 0));
        col.addView(Journal.label(a, "When they buy"));
        col.addView(choices(a, rules, ADDS, rules.optString("adds", "add"), save, 1));

        col.addView(Journal.label(a, "Copy them for"));
        TextView until = Ui.text(a, untilText(rules), 12.5f, Ui.DIM, false);
        LinearLayout dayRow = new LinearLayout(a);
        ArrayList<Long> times = new ArrayList<>();
        for (long t : DAYS_MS) times.add(t);
        for (int i = 0; i < DAYS.length; i++) {
            TextView c = Journal.chip(a, DAYS[i], false);
            c.setOnClickListener(new RowClick(times, i, a, until, rules, save));
            dayRow.addView(c, Journal.gap(a));
        }
        col.addView(Journal.strip(a, dayRow));
        until.setPadding(0, a.dp(6), 0, 0);
        col.addView(until);

        // Presets: tap to use, hold to rename or delete.
        col.addView(Journal.label(a, "Presets"));
        LinearLayout presetRow = new LinearLayout(a);
        JSONObject presets = presets(a);
        for (Iterator<String> it = presets.keys(); it.hasNext();) {
            String name = it.next();
            TextView c = Journal.chip(a, name, false);
            c.setOnClickListener(new ClickRouter(a, rules, name, handle, after, 1));
            c.setOnLongClickListener(new LongClickAction(a, name, handle, after, 2));
            presetRow.addView(c, Journal.gap(a));
        }
        TextView saveAs = Journal.chip(a, "+ Save as preset", false);
        saveAs.setOnClickListener(new ClickRunner(a, rules, handle, after));
        presetRow.addView(saveAs, Journal.gap(a));
        col.addView(Journal.strip(a, presetRow));
        if (Copy.leaders.size() > 1) {
            View give = Account.button(a, "Use these rules for everyone I copy", Ui.TEXT);
            give.setOnClickListener(new ClickRunner(handle, a, rules, after));
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
            gp.topMargin = a.dp(14);
            col.addView(give, gp);
        }

        // What they hold now.
        col.addView(Journal.label(a, "What @" + handle + " holds now"));
        TextView status = Ui.text(a, "Reading\u2026", 13, Ui.DIM, false);
        col.addView(status);
        LinearLayout held = a.column();
        col.addView(held);
        Supa.rpc("profile_holdings", Clans.arg("p_handle", handle.toLowerCase(Locale.US), "lim", 20), new DoneCallback(status, held, a));
    }

    /** A row of chips for a two-way rule; which picks the handler (0 sells, 1 adds). */
    private static View choices(MainActivity a, JSONObject rules, String[][] opts, String on, Runnable save, int which) {
        LinearLayout row = new LinearLayout(a);
        ArrayList<TextView> chips = new ArrayList<>();
        for (String[] o : opts) {
            TextView c = Journal.chip(a, o[1], o[0].equals(on));
            c.setOnClickListener(new CopyClickListener(rules, o, chips, a, opts, save, which));
            chips.add(c);
            row.addView(c, Journal.gap(a));
        }
        return Journal.strip(a, row);
    }

    private static String untilText(JSONObject rules) {
        long until = rules.optLong("until", 0);
        if (until <= 0) return "Until you stop copying them.";
        return (System.currentTimeMillis() > until ? "Ended " : "Until ") + day(until) + ".";
    }

    /** TaskRunnable 5: the sheet again, after a preset changed what it shows. */
    static void reopenRulesSheet(MainActivity a, String handle, Runnable after) {
        a.pop();
        open(a, handle, after);
    }

    /** ArgsTask 7: the picks of the sizing mode chosen. */
    static void fillSizePicks(LinearLayout box, JSONObject rules, MainActivity a, ArgsTask save) {
        box.removeAllViews();
        String mode = rules.optString("size", "fixed");
        if ("mine".equals(mode)) {
            box.addView(Journal.label(a, "Share of your money per copy"));
            box.addView(pick(a, new double[]{1, 2, 5, 10, 20}, rule(a, rules, "pctMine"), new DispatchFmt(6), new SetterBridge(rules, save, 0)));
        } else if ("theirs".equals(mode)) {
            box.addView(Journal.label(a, "Share of what they spend"));
            box.addView(pick(a, new double[]{10, 25, 50, 100, 200}, rule(a, rules, "mirror"), new DispatchFmt(7), new SetterBridge(rules, save, 1)));
        } else {
            box.addView(Journal.label(a, "Amount per copy"));
            box.addView(pick(a, new double[]{10, 25, 50, 100, 250}, rule(a, rules, "usd"), new DispatchFmt(4), put(rules, "usd", save)));
            return;
        }
        // A share can grow large; the cap holds it.
        box.addView(Journal.label(a, "Never more than"));
        box.addView(pick(a, new double[]{0, 50, 100, 250, 500, 1000}, rule(a, rules, "max"), new DispatchFmt(3), put(rules, "max", save)));
    }

    /** ArgsTask 8: keeps the rules, tells the backend who you copy and how, then runs then. */
    static void saveAndRun(MainActivity a, String handle, JSONObject rules, Runnable then) {
        Copy.setRules(handle, rules);
        if (Supa.signedIn()) {
            try {
                JSONArray row = new JSONArray().put(new JSONObject().put("copier_id", Supa.userId())
                        .put("handle", handle.toLowerCase(Locale.US)).put("rules", rules));
                HashMap<String, String> h = new HashMap<>();
                h.put("Prefer", "resolution=merge-duplicates,return=minimal");
                Supa.rest("POST", "copies?on_conflict=copier_id,handle", row.toString(), h, new DoneRouter2(1));
            } catch (Exception ignored) {}
        }
        if (then != null) then.run();
    }

    /** ActionClickListener3 0: a sizing mode tapped. */
    static void onModeClick(JSONObject rules, String[] opt, ArrayList chips, MainActivity a, String[][] opts, ArgsTask render, Runnable[] then, View v) {
        try { rules.put("size", opt[0]); } catch (Exception ignored) {}
        for (Object c : chips) Journal.paint(a, (TextView) c, c == v);
        render.run();
        for (Runnable r : then) if (r != null) r.run();
    }

    /** CopyClickListener 0: what to do when they sell. */
    static void onPrimaryClick(JSONObject rules, String[] opt, ArrayList chips, MainActivity a, String[][] opts, Runnable save, View v) {
        try { rules.put("sells", opt[0]); } catch (Exception ignored) {}
        for (Object c : chips) Journal.paint(a, (TextView) c, c == v);
        save.run();
    }

    /** CopyClickListener 1: whether adds to a coin they hold are copied. */
    static void onSecondaryClick(JSONObject rules, String[] opt, ArrayList chips, MainActivity a, String[][] opts, Runnable save, View v) {
        try { rules.put("adds", opt[0]); } catch (Exception ignored) {}
        for (Object c : chips) Journal.paint(a, (TextView) c, c == v);
        save.run();
    }

    /** RowClick 1: how long to copy them, from now. */
    static void onDayClick(ArrayList<Long> times, int row, MainActivity a, TextView bar, JSONObject rules, ArgsTask save, View v) {
        long t = times.get(row);
        try { rules.put("until", t == 0 ? 0 : System.currentTimeMillis() + t); } catch (Exception ignored) {}
        bar.setText(untilText(rules));
        save.run();
    }

    /** CheckedChangeDispatcher 0: skip-unsafe switched. */
    static void onSkipUnsafeChanged(JSONObject rules, ArgsTask save, CompoundButton b, boolean checked) {
        try { rules.put("skipUnsafe", checked); } catch (Exception ignored) {}
        save.run();
    }

    /** SetterBridge 0. */
    static void putPctOfMine(JSONObject rules, Runnable save, double v) {
        try { rules.put("pctMine", v); } catch (Exception ignored) {}
        save.run();
    }

    /** SetterBridge 1. */
    static void putMirror(JSONObject rules, Runnable save, double v) {
        try { rules.put("mirror", v); } catch (Exception ignored) {}
        save.run();
    }

    // -- presets -----------------------------------------------------------------------------------

    /** Saved rule sets by name. */
    static JSONObject presets(Context c) {
        try { return new JSONObject(defaults(c).getString("presets", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    private static void keepPresets(Context c, JSONObject p) { defaults(c).edit().putString("presets", p.toString()).apply(); }

    /** A preset's rules without the end time, which belongs to one trader. */
    private static JSONObject plain(JSONObject rules) {
        try {
            JSONObject o = new JSONObject(rules.toString());
            o.remove("until");
            return o;
        } catch (Exception e) { return new JSONObject(); }
    }

    /** ClickRouter 1: a preset tapped; its rules replace these, and the sheet shows them. */
    static void loadPreset(JSONObject rules, String name, MainActivity a, String handle, Runnable after, View v) {
        JSONObject p = presets(a).optJSONObject(name);
        if (p == null) return;
        try {
            for (Iterator<String> it = p.keys(); it.hasNext();) { String k = it.next(); rules.put(k, p.get(k)); }
        } catch (Exception ignored) {}
        saveAndRun(a, handle, rules, after);
        new TaskRunnable(a, handle, after, 5).run();
    }

    /** LongClickAction 2: rename or delete a preset. */
    static boolean onPresetLongClick(MainActivity a, String name, String handle, Runnable after, View v) {
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(name)
                .setItems(new String[]{"Rename", "Delete"}, new DialogClick(0, a, new TaskRunnable(a, handle, after, 5), name))
                .show();
        return true;
    }

    /** DialogClick 0: the preset menu's choice; reopen shows the sheet again. */
    static void onPresetMenuClick(MainActivity a, String name, Runnable reopen, DialogInterface d, int which) {
        JSONObject all = presets(a);
        JSONObject p = all.optJSONObject(name);
        if (p == null) return;
        if (which == 0) { input(a, "Rename preset", name, new JsonConsumer2(p, name, a, reopen)); return; }
        all.remove(name);
        keepPresets(a, all);
        reopen.run();
    }

    /** ClickRunner 0: asks a name for these rules. */
    static void promptSaveAs(MainActivity a, JSONObject rules, String handle, Runnable after, View v) {
        input(a, "Save these rules as", "", new JsonConsumer2(a, rules, handle, new TaskRunnable(a, handle, after, 5)));
    }

    /** JsonConsumer2 0: the rules kept under the name typed. */
    static void savePreset(MainActivity a, JSONObject rules, String handle, Runnable reopen, String name) {
        JSONObject all = presets(a);
        try { all.put(name, plain(rules)); } catch (Exception ignored) {}
        keepPresets(a, all);
        Picks.Note.make(a, "Saved @" + handle + "'s rules as \u201c" + name + "\u201d.", Toast.LENGTH_SHORT).show();
        reopen.run();
    }

    /** JsonConsumer2 1: a preset under a new name, in the same place. */
    static void renamePreset(MainActivity a, JSONObject preset, String old, Runnable reopen, String name) {
        if (name.equals(old)) return;
        JSONObject all = presets(a), out = new JSONObject();
        try {
            for (Iterator<String> it = all.keys(); it.hasNext();) {
                String k = it.next();
                if (k.equals(old)) out.put(name, preset);
                else if (!k.equals(name)) out.put(k, all.get(k));
            }
        } catch (Exception ignored) {}
        keepPresets(a, out);
        reopen.run();
    }

    /** ClickRunner 1: these rules for every trader you copy (each keeps its own end time). */
    static void giveRules(MainActivity a, JSONObject rules, String handle, Runnable after, View v) {
        int n = 0;
        for (Copy.Leader l : new ArrayList<>(Copy.leaders)) {
            if (l.handle.equalsIgnoreCase(handle)) continue;
            JSONObject r = plain(rules);
            try { if (l.rules.has("until")) r.put("until", l.rules.optLong("until")); } catch (Exception ignored) {}
            saveAndRun(a, l.handle, r, null);
            n++;
        }
        Picks.Note.make(a, n == 1 ? "1 more trader now copies with these rules." : n + " more traders now copy with these rules.", Toast.LENGTH_SHORT).show();
        if (after != null) after.run();
    }

    /** A one-line text prompt; got receives the trimmed text when it isn't empty. */
    static void input(MainActivity a, String title, String start, Consumer<String> got) {
        EditText e = a.field("Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        e.setText(start);
        e.setSelection(e.getText().length());
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setView(e)
                .setPositiveButton("Save", new ClickDispatcher4(1, e, got))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** ClickDispatcher4 1. */
    static void onInputDialogClick(EditText e, Consumer<String> got, DialogInterface d, int which) {
        String s = e.getText().toString().trim();
        if (which == DialogInterface.BUTTON_POSITIVE && !s.isEmpty()) got.accept(s);
    }

    // -- ratings -----------------------------------------------------------------------------------

    /** ActionRunner2 12: the copiers' rating of a trader into label. */
    static void loadRating(TextView label, String handle) {
        Supa.rest("GET", "trader_ratings?handle=eq." + Uri.encode(handle.toLowerCase(Locale.US)) + "&select=stars",
                null, null, new LabelDone(label, 0, handle));
    }

    /** LabelDone 0. */
    static void showRating(String handle, TextView label, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        if (rows == null) { label.setText("Ratings couldn't be read right now."); return; }
        double sum = 0;
        int n = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            int s = r == null ? 0 : r.optInt("stars");
            if (s >= 1 && s <= 5) { sum += s; n++; }
        }
        label.setText(n == 0 ? "No ratings of @" + handle + " yet."
                : "\u2605 " + String.format(Locale.US, "%.1f", sum / n) + " from " + n + (n == 1 ? " copier" : " copiers"));
    }

    private static void paintStars(ArrayList stars, int n) {
        for (int k = 0; k < stars.size(); k++) ((TextView) stars.get(k)).setTextColor(k < n ? Ui.GREEN : 0xFF3F3F3F);
    }

    /** DoneDispatch2 8: your earlier rating, if any. */
    static void applyExistingRating(int[] mine, ArrayList stars, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        JSONObject r = rows == null ? null : rows.optJSONObject(0);
        if (r == null) return;
        mine[0] = Math.max(0, Math.min(5, r.optInt("stars")));
        paintStars(stars, mine[0]);
    }

    /** ListClickListener2 0: a star tapped; the same star again clears your rating. */
    static void rateClick(int[] mine, int index, ArrayList stars, String handle, String me, Runnable[] reload, MainActivity a, View v) {
        if (me == null || !Supa.signedIn()) {
            Picks.Note.make(a, "Sign in to rate a trader.", Toast.LENGTH_SHORT).show();
            return;
        }
        int was = mine[0];
        mine[0] = was == index + 1 ? 0 : index + 1;
        paintStars(stars, mine[0]);
        String h = handle.toLowerCase(Locale.US);
        if (mine[0] == 0) {
            Supa.rest("DELETE", "trader_ratings?handle=eq." + Uri.encode(h) + "&rater_id=eq." + me, null, null, new NetDoneHandler(a, mine, was, stars, reload));
            return;
        }
        try {
            JSONArray row = new JSONArray().put(new JSONObject().put("rater_id", me).put("handle", h).put("stars", mine[0]));
            HashMap<String, String> hd = new HashMap<>();
            hd.put("Prefer", "resolution=merge-duplicates,return=minimal");
            Supa.rest("POST", "trader_ratings?on_conflict=rater_id,handle", row.toString(), hd, new NetDoneHandler(a, mine, was, stars, reload));
        } catch (Exception ignored) {}
    }

    /** NetDoneHandler 0: a saved rating reloads the average; a refused one puts your stars back. */
    static void onRatingSaveFailed(MainActivity a, int[] mine, int was, List stars, Runnable[] reload, String body, Exception err) {
        if (err == null) { reload[0].run(); return; }
        mine[0] = was;
        for (int k = 0; k < stars.size(); k++) ((TextView) stars.get(k)).setTextColor(k < was ? Ui.GREEN : 0xFF3F3F3F);
        Picks.Note.make(a, Supa.why(body, "Your rating couldn't be saved. Try again."), Toast.LENGTH_SHORT).show();
    }

    /** DoneDispatch 8: a cleared rating; the average is read again. */
    static void runFirst(Runnable[] reload, String body, Exception err) {
        if (err != null) Log.i("Raldaria", "rating: " + err.getMessage());
        if (reload[0] != null) reload[0].run();
    }

    // -- the backend's copy rows -------------------------------------------------------------------

    /** DoneRouter2 0: a copies row removed; only a failure is logged. */
    static void ignoreError(String body, Exception err) {
        if (err != null) Log.i("Raldaria", "copies delete: " + err.getMessage());
    }

    /** DoneRouter2 1: a copies row written; only a failure is logged. */
    static void ignoreResult(String body, Exception err) {
        if (err != null) Log.i("Raldaria", "copies write: " + err.getMessage());
    }

    // -- lists -------------------------------------------------------------------------------------

    /** DoneCallback 0: what a trader holds now (rpc profile_holdings), as tappable rows. */
    static void l(LinearLayout list, MainActivity a, TextView status, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        list.removeAllViews();
        if (rows == null) { status.setText("What they hold couldn't be read right now."); return; }
        ArrayList<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i) != null) all.add(rows.optJSONObject(i));
        all.sort((x, y) -> Double.compare(y.optDouble("usd", 0), x.optDouble("usd", 0)));
        status.setText(all.isEmpty() ? "Nothing shared right now." : "Tap a coin to open it.");
        for (JSONObject r : all) {
            String mint = r.optString("mint"), sym = r.optString("symbol");
            if (mint.isEmpty()) continue;
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, a.dp(8), 0, a.dp(8));
            TextView name = Ui.medium(a, sym.isEmpty() ? mint.substring(0, Math.min(4, mint.length())) : sym, 14, 0xFFB8B8B8);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
            double usd = r.optDouble("usd", Double.NaN), cost = r.isNull("cost_usd") ? Double.NaN : r.optDouble("cost_usd", Double.NaN);
            String right = Ui.money(usd) + (cost > 0 && usd > 0 ? "  " + Ui.pct((usd / cost - 1) * 100) : "");
            row.addView(Ui.text(a, right, 13, cost > 0 && usd > 0 ? Ui.moveColor((usd / cost - 1) * 100) : Ui.TEXT, false));
            row.setOnClickListener(new PairClickListener(a, mint, 3, sym));
            list.addView(row);
        }
    }

    /** PairClickListener 3. */
    static void openFeedMint(MainActivity a, String mint, String sym, View v) { Feed.openMint(a, mint, sym); }

    /** ClickDispatcher3 11. */
    static void openTrader(MainActivity a, String handle, View v) { a.openTrader(handle); }

    /**
     * ResultDispatcher2 3: the top traders (rpc smart_money rows, one per trader and coin) as one
     * row per trader: {user_id, handle, display_name, rank, usd (held), coins}, kept as the
     * list's tag; then the list is drawn (LayoutRunnable2 6).
     */
    static void showList(LinearLayout list, MainActivity a, String body, Exception err) {
        JSONArray rows = Clans.rows(body);
        if (rows == null) {
            list.removeAllViews();
            list.addView(a.status("The top traders couldn't be read right now. Pull to try again."));
            return;
        }
        LinkedHashMap<String, JSONObject> by = new LinkedHashMap<>();
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject o = rows.optJSONObject(i);
                if (o == null || MainActivity.traderKey(o, "user_id").isEmpty()) continue;
                String key = MainActivity.traderKey(o, "user_id");
                JSONObject t = by.get(key);
                if (t == null) {
                    t = new JSONObject().put("user_id", o.optString("user_id")).put("handle", MainActivity.text(o, "handle"))
                            .put("display_name", MainActivity.text(o, "display_name")).put("rank", o.optInt("rank", 999))
                            .put("usd", 0).put("coins", 0);
                    by.put(key, t);
                }
                t.put("usd", t.optDouble("usd") + o.optDouble("usd", 0)).put("coins", t.optInt("coins") + 1);
            }
        } catch (Exception ignored) {}
        JSONArray out = new JSONArray();
        for (JSONObject t : by.values()) out.put(t);
        list.setTag(out);
        new LayoutRunnable2(a, list, 6).run();
    }
}
