/*
 * Keeps up to five user colour themes alongside a fixed built-in palette, and builds the Themes
 * page for choosing, copying, editing and deleting them. Saved themes are a JSON array in the
 * "themes" preferences under "list", and the chosen slot is stored under "using". colours()
 * resolves a slot to ten role colours and apply() copies them into Ui's colour globals. Each
 * change (setPart, copyTheme, deleteTheme) edits the parsed array, saves it, then goes through
 * use(), which stores the slot and recreates the activity so every view is rebuilt in the new
 * colours.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Colour themes: ten roles, the built-in original plus up to five of your own. The saved themes
 * live in a SharedPreferences string and the chosen one is applied to the Ui colour globals.
 */
final class Themes {

    // role order — these index into each theme's colour array
    static final String[] PARTS = {
        "Background", "Cards", "Accent", "Up (gains)", "Down (losses)",
        "Raised panels", "Lines", "Text", "Labels", "Faint text"
    };
    // what each role is for, shown while painting
    static final String[] HINTS = {
        "behind everything", "every card and sheet", "rings, glows, the selected tab",
        "profits and buys", "losses and sells", "buttons and boxes in cards",
        "borders and dividers", "most words", "small titles", "notes and hints"
    };

    // The built-in theme (slot -1), kept out of the saved list. It's also the fallback if
    // a saved slot can't be read back.
    static final int[] ORIGINAL = {
        0xFF000000, 0xFF0F0F0F, 0xFF6D28D9, 0xFF2EE6A8, 0xFFF2554A,
        0xFF141414, 0xFF232323, 0xFFA8A8A8, 0xFF8C8C8C, 0xFF727272
    };

    // a handful of colours per role for the quick-swatch row while painting
    static final int[][] SWATCHES = {
        {0xFF000000, 0xFF0B0B10, 0xFF0A070F, 0xFF060A0A, 0xFF0A0A06, 0xFF101114}, // background
        {0xFF0F0F0F, 0xFF0E0A15, 0xFF081010, 0xFF100E08, 0xFF121318, 0xFF16171C}, // cards
        {0xFF6D28D9, 0xFF4D9BFF, 0xFFE6B45E, 0xFFFF5FA2, 0xFF2EC4E6, 0xFF8B909C}, // accent
        {0xFF2EE6A8, 0xFF4DD964, 0xFF4D9BFF, 0xFF2EC4E6, 0xFFE6E8EF, 0xFFA0E64D}, // up
        {0xFFF2554A, 0xFFFF8A3D, 0xFFE64D9B, 0xFF9360E3, 0xFFE6B45E, 0xFFFF4D6A}, // down
        {0xFF141414, 0xFF130D1D, 0xFF0E1414, 0xFF16140E, 0xFF18191F, 0xFF1C1D24}, // raised
        {0xFF232323, 0xFF211633, 0xFF16262A, 0xFF2A2416, 0xFF2A2C34, 0xFF33353D}, // lines
        {0xFFA8A8A8, 0xFFB4B9C9, 0xFFC3C7D6, 0xFF9AA0B0, 0xFFB8B0C8, 0xFFA8C0B8}, // text
        {0xFF8C8C8C, 0xFF8A8E98, 0xFFA4A8B2, 0xFF9890A8, 0xFF8FA39A, 0xFF7E828C}, // labels
        {0xFF727272, 0xFF7A7E87, 0xFF6E727B, 0xFF948CA4, 0xFF86968F, 0xFF5F636B}, // faint
    };

    private Themes() {}

    /**
     * Every read and write in this class goes through this private preferences file named
     * "themes", so "list" and "using" always sit side by side.
     */
    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("themes", Context.MODE_PRIVATE);
    }

    /** Mine: a JSON array of {name, c:[10 colours]}. Up to 5. */
    public static JSONArray mine(Context c) {
        // Missing or malformed JSON yields an empty array, so callers see no saved themes instead
        // of an exception.
        try { return new JSONArray(prefs(c).getString("list", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }
    /**
     * Stores the whole array at once and writes asynchronously through apply(), so callers must
     * pass the complete list and not just the changed entry.
     */
    public static void save(Context c, JSONArray a) {
        prefs(c).edit().putString("list", a.toString()).apply();
    }

    /** Which slot is in use: -1 for ORIGINAL, otherwise an index into mine(). */
    public static int current(Context c) {
        // With nothing stored this returns -1, so a fresh install starts on ORIGINAL.
        return prefs(c).getInt("using", -1);
    }

    /** ORIGINAL for slot -1 or a slot that can't be read; otherwise the slot's colours, any
     *  missing roles falling back to ORIGINAL's. */
    public static int[] colours(Context c, int slot) {
        // The returned array is always a clone, so callers may change it without altering
        // ORIGINAL.
        if (slot < 0) return ORIGINAL.clone();
        JSONArray m = mine(c);
        JSONObject t = m.optJSONObject(slot);
        JSONArray a = t == null ? null : t.optJSONArray("c");
        // A slot that is missing, has no "c" array, or has fewer than five colours falls back
        // wholly to ORIGINAL.
        if (a == null || a.length() < 5) return ORIGINAL.clone();
        int[] r = ORIGINAL.clone();
        // Copies at most ten entries and keeps ORIGINAL's values for the rest. For example, a
        // seven-entry array gives seven saved colours plus ORIGINAL's last three. A non-numeric
        // entry reads as 0 through optInt.
        for (int p = 0; p < Math.min(a.length(), r.length); p++) r[p] = a.optInt(p);
        // these two accent values are replaced by the original accent
        if (r[2] == 0xFF9A1FFF || r[2] == 0xFFA56DE2) r[2] = ORIGINAL[2];
        return r;
    }

    /** Apply the chosen palette to the Ui colour globals. */
    public static void apply(Context c) {
        // Always reads the stored slot, so callers that want a new palette must store it first
        // with use().
        int[] p = colours(c, current(c));
        Ui.GROUND = p[0]; Ui.PANEL = p[1]; Ui.PURPLE = p[2];
        // The deep accent is derived from the accent, then forced fully opaque by OR-ing in
        // 0xFF000000, so it follows any accent change.
        Ui.GREEN = p[3]; Ui.RED = p[4]; Ui.PURPLE_DEEP = Ui.alpha(Ui.PURPLE, 0.85f) | 0xFF000000;
        Ui.RAISE = p[5]; Ui.LINE = p[6]; Ui.TEXT = p[7]; Ui.MUTED = p[8]; Ui.DIM = p[9];
    }

    /** Store the slot, flag the themes page to reopen, and recreate the activity so every
     *  view is built in the new colours. */
    public static void use(MainActivity a, int slot) {
        // Stores the slot before recreate() so the rebuilt activity reads the new value.
        prefs(a).edit().putInt("using", slot).apply();
        // Sets a flag in the separate "app" preferences so the activity can tell, after
        // recreating, that the Themes page was open.
        a.getSharedPreferences("app", Context.MODE_PRIVATE)
            .edit().putBoolean("reopen_themes", true).apply();
        a.recreate();
    }

    /**
     * Builds the Themes page with a scrolling column and pushes it, then fills the column through
     * paint().
     */
    public static void open(final MainActivity a) {
        LinearLayout root = a.page("Themes");
        LinearLayout col = a.column();
        col.setPadding(a.dp(16), a.dp(4), a.dp(16), a.dp(24));
        Layouts.ColoredText.addWeighted(1f, -1, 0, root, a.scroller(col));
        a.push(root);
        paint(a, col);
    }

    public static void paint(final MainActivity a, final LinearLayout col) {
        // Clears the column first, so calling paint() again rebuilds the page rather than adding
        // to it.
        col.removeAllViews();
        int cur = current(a);
        JSONArray m = mine(a);

        TextView hint = Ui.text(a, "Tap a theme to use it. Up to 5 of your own.",
            13, Ui.DIM, false);
        hint.setPadding(0, a.dp(6), 0, a.dp(10));
        col.addView(hint);

        // Starts at -1 so the Original row always comes first, followed by each saved theme in
        // array order.
        for (int slot = -1; slot < m.length(); slot++) {
            // A saved theme with no name shows as "My theme" plus its one-based position, so slot
            // 0 shows as "My theme 1".
            final String name = slot < 0 ? "Original"
                : m.optJSONObject(slot).optString("name", "My theme " + (slot + 1));
            final int cSlot = slot;
            // Each row is drawn in its own colours, and the active one is marked.
            col.addView(themeRow(a, name, colours(a, slot), cSlot == cur, new Runnable() {
                // Tapping the active row does nothing. Any other row switches to it and recreates
                // the activity.
                public void run() { if (cSlot != cur) use(a, cSlot); }
            }));
        }

        // copy the theme in use into a new slot
        LinearLayout acts = new LinearLayout(a);
        acts.setPadding(0, a.dp(8), 0, 0);
        // The copy button appears only while fewer than five themes are saved, which is what holds
        // the list to five.
        if (m.length() < 5) {
            TextView copy = Ui.hollowButton(a, "Make a copy of this one", Ui.PURPLE);
            copy.setTextColor(0xFFB8B8B8);
            acts.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            // Copies whatever is in use, the Original included, so this is also how a first theme
            // of your own is made.
            copy.setOnClickListener(new JsonClickListener(a, cur, m));
        }
        col.addView(acts);

        // only your own themes can be edited
        if (cur >= 0) {
            // Editing controls appear only when a saved slot is in use, since slot -1 has no entry
            // in the list to change.
            TextView ep = Ui.text(a, "Edit \"" + m.optJSONObject(cur).optString("name") + "\"",
                15, 0xFFB8B8B8, true);
            ep.setPadding(0, a.dp(18), 0, a.dp(4));
            col.addView(ep);
            EditText nm = a.field("Theme name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            nm.setText(m.optJSONObject(cur).optString("name"));
            // Saves the trimmed name on each change without recreating. A blank or all-space entry
            // is never stored, so the last non-blank name stays.
            Journal.onText(nm, new ImageConsumer(m, cur, a));
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
            nlp.bottomMargin = a.dp(12);
            col.addView(nm, nlp);

            // Reads the resolved colours once, so the swatch rings, the "Yours" chip and the
            // picker's starting value all agree.
            int[] cols = colours(a, cur);
            for (int p = 0; p < PARTS.length; p++) {
                final int part = p;
                LinearLayout head = Layouts.ColoredText.row(a, 16);
                Layouts.ColoredText.addWeighted(1f, 0, -2, head,
                    Ui.text(a, PARTS[p] + "  ·  " + HINTS[p], 12.5f, Ui.DIM, false));
                // The "Original" reset link shows only for roles that differ from the built-in
                // colour.
                if (cols[p] != ORIGINAL[p]) {
                    TextView rst = Ui.medium(a, "Original", 12, Ui.TEXT);
                    rst.setPadding(a.dp(8), a.dp(4), 0, a.dp(4));
                    rst.setOnClickListener(new ItemClickListener(a, m, cur, part));
                    head.addView(rst);
                }
                col.addView(head);

                // swatches, then one more: "any colour" opens the picker with the current value
                LinearLayout row = new LinearLayout(a);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, a.dp(6), 0, a.dp(12));
                for (int sw : SWATCHES[p]) {
                    final int col2 = sw;
                    View chip = new View(a);
                    // The swatch that equals the role's current colour gets the lighter ring, so
                    // the active choice stands out.
                    chip.setBackground(Ui.box(a, sw, sw == cols[p] ? 0xFFB8B8B8 : 0xFF2A2C34, 999));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(34), a.dp(34));
                    lp.rightMargin = a.dp(10);
                    row.addView(chip, lp);
                    // Each swatch tap saves the colour and recreates the activity right away, with
                    // no confirm step.
                    chip.setOnClickListener(v -> setPart(a, m, cur, part, col2));
                }
                // "any colour" — shows itself as "Yours" in the current colour when cols[p] isn't
                // one of the swatches above
                boolean custom = true;
                // The chip counts as custom only when the current colour matches none of that
                // role's six swatches.
                for (int w : SWATCHES[p]) if (w == cols[p]) custom = false;
                TextView any = Ui.medium(a, custom ? "Yours" : "Any colour", 12.5f, Ui.TEXT);
                any.setPadding(a.dp(10), a.dp(6), a.dp(10), a.dp(6));
                any.setBackground(Ui.box(a, custom ? cols[p] : 0xFF0B0711, custom ? 0xFFB8B8B8 : 0xFF2B2B2B, 999));
                // Chooses dark text on light fills and light text on dark fills. For example,
                // white has luma 1.0 and gets dark text, while black has luma 0 and gets light
                // text.
                if (custom) any.setTextColor(luma(cols[p]) > 0.5 ? 0xFF050507 : 0xFFB8B8B8);
                // Opens the picker seeded with the role's current colour. The chosen colour then
                // goes through setPart like a swatch tap does.
                any.setOnClickListener(v -> picker(a, PARTS[part], cols[part], c -> setPart(a, m, cur, part, c)));
                row.addView(any);
                HorizontalScrollView hs = new HorizontalScrollView(a);
                hs.setHorizontalScrollBarEnabled(false);
                hs.addView(row);
                col.addView(hs);
            }

            TextView del = Ui.medium(a, "Delete this theme", 14, Ui.MUTED);
            del.setGravity(Gravity.CENTER);
            del.setPadding(0, a.dp(12), 0, a.dp(12));
            col.addView(del, new LinearLayout.LayoutParams(-1, -2));
            del.setOnClickListener(new JsonClickListener(m, cur, a));
        }
    }

    /** ImageConsumer 2: the theme's name as typed, saved without recreating. */
    static void onFetched(JSONArray m, int cur, MainActivity a, String s) {
        try {
            if (!s.trim().isEmpty()) {
                m.optJSONObject(cur).put("name", s.trim());
                save(a, m);
            }
        } catch (Exception ignored) {}
    }

    /** JsonClickListener 0: copy the theme in use. */
    static void onThemePathClick(MainActivity a, int cur, JSONArray m, View v) { copyTheme(a, cur, m, v); }

    /** JsonClickListener 1: delete the theme in use. */
    static void onThemeChainClick(MainActivity a, int cur, JSONArray m, View v) { deleteTheme(m, cur, a, v); }

    /** ItemClickListener 1: one role back to the Original's colour. */
    static void onThemeItemClick(MainActivity a, JSONArray m, int cur, int part, View v) { setPart(a, m, cur, part, ORIGINAL[part]); }

    /**
     * Weights red, green and blue by 0.299, 0.587 and 0.114 and ignores alpha. The result runs
     * from 0 to 1; pure red gives 0.299.
     */
    public static double luma(int c) {
        return (0.299 * ((c >> 16) & 255) + 0.587 * ((c >> 8) & 255) + 0.114 * (c & 255)) / 255.0;
    }

    /**
     * Blends each channel linearly and truncates to an int. t of 0 gives a's channels, t of 1
     * gives b's, and the result is always opaque whatever alpha the inputs had.
     */
    public static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int g = (int) (((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = (int) ((a & 255) * (1 - t) + (b & 255) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    public static View themeRow(MainActivity a, String name, int[] cols, boolean on, final Runnable onTap) {
        LinearLayout r = Layouts.ColoredText.row(a, 16);
        r.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12));
        // The row's fill is the theme's card colour. Its border is the theme's own accent only
        // when the theme is active.
        r.setBackground(Ui.box(a, cols[1], on ? cols[2] : 0xFF24262D, 12));
        // the first five colours as chips
        for (int k = 0; k < 5; k++) {
            View chip = new View(a);
            chip.setBackground(Ui.box(a, cols[k], 0xFF2A2C34, 999));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(18), a.dp(18));
            lp.rightMargin = a.dp(4);
            r.addView(chip, lp);
        }
        TextView t = Ui.medium(a, "  " + name + (on ? "  ✓" : ""), 14.5f, 0xFFB8B8B8);
        r.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        r.setOnClickListener(new RunnableClick(4, onTap));
        LinearLayout wrap = a.column();
        wrap.setPadding(0, 0, 0, a.dp(8));
        wrap.addView(r);
        return wrap;
    }

    /** RunnableClick 4: a theme row tapped. */
    static void tapAction(View v, Runnable onTap) { onTap.run(); }

    /**
     * Rebuilds the array without the deleted slot, so later themes move down one index. It then
     * switches to Original, since the stored index may no longer point at the same theme.
     */
    private static void deleteTheme(JSONArray a, int slot, MainActivity m, View v) {
        JSONArray b = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (i != slot) b.put(a.opt(i));
        save(m, b);
        use(m, -1);                        // back to the original
    }

    /**
     * Writes a full ten-colour array built from colours(), so any roles the slot was missing are
     * filled in from ORIGINAL as a side effect.
     */
    public static void setPart(MainActivity a, JSONArray m, int slot, int part, int color) {
        try {
            JSONObject t = m.optJSONObject(slot);
            int[] cols = colours(a, slot);
            JSONArray nc = new JSONArray();
            for (int i = 0; i < cols.length; i++) nc.put(i == part ? color : cols[i]);
            t.put("c", nc);
            save(a, m);
            // Reapplies the same slot so the recreated activity shows the new colour.
            use(a, slot);                  // apply + recreate
        } catch (Exception ignored) {}
    }

    /**
     * Shows a hue, strength and brightness picker with a live preview and a hex field. The colour
     * is passed to the callback only when "Use this colour" is tapped.
     */
    public static void picker(final MainActivity a, String title, int initial,
                               final IntConsumer use) {
        ViewGroup sheet = a.openSheet();

        TextView t = Ui.text(a, title, 18, 0xFFB8B8B8, true);
        t.setPadding(a.dp(6), 0, 0, a.dp(8));
        sheet.addView(t);

        final View preview = new View(a);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, a.dp(56));
        plp.setMargins(a.dp(6), 0, a.dp(6), a.dp(8));
        sheet.addView(preview, plp);

        final float[] hsv = new float[3];
        // Seeds the sliders from the initial colour. For example, 0xFFFF0000 gives hue 0, strength
        // 1 and brightness 1.
        Color.colorToHSV(initial, hsv);
        // Alpha is forced to full, so the picker only ever returns opaque colours.
        final int[] cur = { initial | 0xFF000000 };
        final EditText hex = a.field("#RRGGBB", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        // set while the hex field drives the sliders, so the field isn't rewritten mid-edit
        final boolean[] editing = { false };

        final DispatchRunnable show = new DispatchRunnable(preview, a, cur, editing, hex, 15);

        // This is the same array as cur, so slider and hex edits change both what show draws and
        // what the done button returns.
        final int[] living = cur;
        String[] labels = { "Colour", "Strength", "Brightness" };
        final SeekBar[] bars = new SeekBar[3];
        for (int i = 0; i < 3; i++) {
            TextView l = Ui.text(a, labels[i], 12.5f, Ui.DIM, false);
            l.setPadding(a.dp(6), a.dp(6), 0, 0);
            sheet.addView(l);
            SeekBar sb = new SeekBar(a);
            // Hue spans 0 to 360 degrees. Strength and brightness span 0 to 1 and are scaled to 0
            // to 100 on the bars.
            sb.setMax(i == 0 ? 360 : 100);
            sb.setProgress(Math.round(i == 0 ? hsv[0] : hsv[i] * 100));
            final int axis = i;
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int v, boolean user) {
                    // setProgress calls from the hex handler report user as false and are skipped,
                    // so setting the bars from hex does not feed back into hsv.
                    if (!user) return;
                    hsv[axis] = axis == 0 ? v : v / 100f;
                    living[0] = Color.HSVToColor(hsv);
                    show.run();
                }
                public void onStartTrackingTouch(SeekBar s) {}
                public void onStopTrackingTouch(SeekBar s) {}
            });
            bars[i] = sb;
            sheet.addView(sb);
        }
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
        hlp.setMargins(a.dp(6), a.dp(8), a.dp(6), 0);
        sheet.addView(hex, hlp);
        // hex → sliders and preview; anything that isn't six hex digits is ignored
        Journal.onText(hex, new ListConsumer(2, living, editing, hsv, bars, show));

        // Draws the initial preview and fills the hex field before the user touches anything.
        show.run();
        View done = Ui.hollowButton(a, "Use this colour", Ui.GREEN);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, -2);
        dlp.setMargins(a.dp(6), a.dp(12), a.dp(6), 0);
        sheet.addView(done, dlp);
        // close the sheet, then hand over the colour
        done.setOnClickListener(new ClickRouter3(21, a, use, living));
    }

    /** DispatchRunnable 15: the preview, and the hex field unless it is being typed in. */
    static void applyTheme(View preview, MainActivity a, int[] cur, boolean[] editing, EditText hex) {
        preview.setBackground(Ui.box(a, cur[0], Ui.LINE, 12));
        if (!editing[0]) hex.setText(String.format(Locale.US, "#%06X", cur[0] & 0xFFFFFF));
    }

    /** ListConsumer 2: hex → sliders and preview; anything that isn't six hex digits is ignored. */
    static void onThemeValue(boolean[] editing, int[] living, float[] hsv, SeekBar[] bars, DispatchRunnable show, String s) {
        // Accepts the digits with or without a '#'. parseInt with radix 16 takes either case, so
        // "#2ee6a8" and "2EE6A8" both work.
        String h = s.trim().replace("#", "");
        if (h.length() == 6 && !editing[0]) {
            int v;
            try {
                v = Integer.parseInt(h, 16);
            } catch (Exception e) {
                // Six characters that are not all hex digits, such as "GGGGGG", make parseInt
                // throw and are ignored.
                return;
            }
            // The colour already shown keeps the sliders' hue and strength as they are.
            if ((v | 0xFF000000) == living[0]) return;
            // Kept raised through show.run() so the preview updates while the text being typed is
            // left alone.
            editing[0] = true;
            living[0] = v | 0xFF000000;
            Color.colorToHSV(living[0], hsv);
            bars[0].setProgress(Math.round(hsv[0]));
            bars[1].setProgress(Math.round(hsv[1] * 100));
            bars[2].setProgress(Math.round(hsv[2] * 100));
            show.run();
            editing[0] = false;
        }
    }

    /** ClickRouter3 21: the sheet is closed before the colour is handed over, because setPart recreates the activity. */
    static void onChoiceClick(MainActivity a, IntConsumer use, int[] living, View v) {
        a.closeAll();
        use.accept(living[0]);
    }

    /**
     * Appends a copy of the given slot's resolved colours, so the new theme has all ten roles
     * filled in.
     */
    private static void copyTheme(MainActivity a, int slot, JSONArray m, View v) {
        try {
            JSONArray nc = new JSONArray();
            int[] cols = colours(a, slot);
            for (int c : cols) nc.put(c);
            JSONObject nt = new JSONObject()
                .put("name", "My theme " + (m.length() + 1)).put("c", nc);
            m.put(nt);
            save(a, m);
            // After the append, the copy is the last index, so switching to it makes it the theme
            // being edited.
            use(a, m.length() - 1);   // move onto the copy, recreate
        } catch (Exception ignored) {}
    }
}
