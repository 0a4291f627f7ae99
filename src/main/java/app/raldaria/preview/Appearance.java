/*
 * Builds the appearance settings page into a given root layout and turns each choice into a write
 * to the "app" SharedPreferences followed by a recreate of the activity, so the new look is
 * applied by rebuilding the screen. paint clears the root and adds sections in a fixed order:
 * theme and bottom bar summaries with rows that open their own pages, a size slider, Account.look,
 * card style, the pick rows, AppFeel.buzzRow and a reset button. Size changes go through setSize
 * and pick rows through savePick. Every write, reset included, also sets reopen_look to true
 * before recreate.
 */
package app.raldaria.preview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

final class Appearance {

        // Size level: 1 smallest through 10 biggest, 5 is the normal size.
        static final int MIN = 1, MAX = 10, DEF = 5;

        private Appearance() {}

        /**
         * Only hands the "appearance" key to the activity; the page content itself is built by
         * paint.
         */
        public static void open(MainActivity a) { a.openSettings("appearance"); }

        // A tappable row that opens another page.
        private static LinearLayout openRow(MainActivity a, String label, Runnable go) {
            LinearLayout row = new LinearLayout(a);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(a.dp(14), 0, a.dp(12), 0);
            row.setBackground(Ui.box(a, 0, 0xFF2B2B2B, 12));
            // The label gets weight 1 and zero width, so it takes all leftover space and pushes
            // the "Open ›" hint to the right edge; the whole row is the click target.
            row.addView(Ui.medium(a, label, 15, 0xFFB8B8B8),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(Ui.medium(a, "Open \u203a", 14, 0xFFBDBDBD));
            row.setOnClickListener(new RunnableClick(1, go));
            // Fixed 48dp height, with 10dp above and 6dp below to separate the row from the texts
            // around it.
            ViewGroup.MarginLayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, a.dp(48));
            rlp.setMargins(0, a.dp(10), 0, a.dp(6));
            row.setLayoutParams(rlp);
            return row;
        }

        public static void paint(final MainActivity a, LinearLayout root) {
            // Clearing first means paint can be called again on the same root and rebuild the page
            // instead of appending a second copy.
            root.removeAllViews();
            // Themes
            root.addView(Account.head(a, "Theme"));
            // A negative index keeps the "Original" label; if reading the saved entry throws, the
            // label also stays "Original", and an entry with no name shows "Your theme".
            int using = Themes.current(a);
            String tname = "Original";
            if (using >= 0) {
                try {
                    tname = Themes.mine(a).getJSONObject(using).optString("name", "Your theme");
                } catch (Exception ignored) {}
            }
            root.addView(Account.sub(a, "In use: " + tname + ". Pick the Original or one of your own, or make a new one."));
            root.addView(openRow(a, "Themes", new ActionRunner(a, 4)));
            // Bar
            root.addView(Account.head(a, "Bottom bar"));
            int ubar = BarStyle.using(a);
            String barName = "Default";
            if (ubar >= 0) {
                // optJSONObject gives null for an index past the end of the list, which leaves the
                // "Default" label in place.
                JSONObject cb = BarStyle.mine(a).optJSONObject(ubar);
                if (cb != null) barName = cb.optString("name", "Your bar");
            }
            root.addView(Account.sub(a, "In use: " + barName + ". Change its buttons, where they sit, its colours, its look and what it does, and keep your own."));
            root.addView(openRow(a, "Bottom bar", () -> BarStyle.open(a)));
            // Size
            root.addView(Account.head(a, "Size"));
            root.addView(Account.sub(a, "How big everything is, from 1 (smallest) to 10 (biggest). 5 is the normal size."));
            int cur = Ui.sizeLevel(a);
            LinearLayout srow = new LinearLayout(a);
            srow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            srow.setPadding(0, a.dp(6), 0, 0);
            srow.addView(Ui.medium(a, "A", 12, Ui.DIM));
            SeekBar bar = new SeekBar(a);
            // With ten levels the range is 0 to 9; the normal level 5 puts the thumb at progress
            // 4.
            bar.setMax(MAX - MIN);
            bar.setProgress(cur - MIN);
            bar.setProgressTintList(ColorStateList.valueOf(0xFF7E41DD));
            bar.setThumbTintList(ColorStateList.valueOf(0xFFEAEAEA));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF404040));
            srow.addView(bar, new LinearLayout.LayoutParams(0, a.dp(44), 1f));
            srow.addView(Ui.medium(a, "A", 22, Ui.DIM));
            // The value box has a fixed 44dp width, so the row doesn't shift when the number grows
            // from one digit to "10".
            TextView val = Ui.text(a, String.valueOf(cur), 24, 0xFFB8B8B8, true);
            val.setGravity(android.view.Gravity.END);
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(a.dp(44), LinearLayout.LayoutParams.WRAP_CONTENT);
            vlp.leftMargin = a.dp(8);
            srow.addView(val, vlp);
            root.addView(srow);
            LinearLayout nums = new LinearLayout(a);   // one number under each step of the bar
            // Each of the ten labels has weight 1, so they split the padded width equally; the
            // side paddings keep them under the bar rather than under the two "A" marks and the
            // value box.
            nums.setPadding(a.dp(22), 0, a.dp(78), a.dp(4));
            for (int i = MIN; i <= MAX; i++) {
                TextView nm = Ui.text(a, String.valueOf(i), 11, Ui.DIM, false);
                nm.setGravity(android.view.Gravity.CENTER);
                nums.addView(nm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            root.addView(nums);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // The number updates on every step while dragging, but only releasing the thumb
                // saves, so a drag causes a single recreate. Releasing at progress 7 saves level
                // 8.
                public void onProgressChanged(SeekBar s, int p, boolean user) { val.setText(String.valueOf(p + MIN)); }
                public void onStartTrackingTouch(SeekBar s) {}
                public void onStopTrackingTouch(SeekBar s) { setSize(a, s.getProgress() + MIN); }
            });

            // Account.look adds its own rows to the same root, between the size slider and card
            // style.
            Account.look(a, root);
            // And how the card looks when you share a trade.
            root.addView(Account.head(a, "Card style"));
            root.addView(Account.sub(a, "How the picture looks when you share a trade."));
            root.addView(openRow(a, "Card style", () -> CardStyle.open(a)));
            // Each pick row gets the current value as the same string as its option keys: glow and
            // full numbers become "on" or "off", and the motion int becomes its decimal text.
            picks(a, root, "Font", "The letters across the whole app.", "uiFont", Ui.FONT,
                    new String[][]{{"default", "Default"}, {"clean", "Clean"}, {"classic", "Classic"}, {"mono", "Mono"}});
            picks(a, root, "Background", "What sits behind everything.", "uiBg", Ui.BG,
                    new String[][]{{"plain", "Gray"}, {"black", "Black"}, {"glow", "Purple glow"}, {"fade", "Soft fade"}});
            picks(a, root, "Glow on numbers", "A soft glow on green and red figures.", "uiGlow", Ui.GLOW ? "on" : "off",
                    new String[][]{{"off", "Off"}, {"on", "On"}});
            picks(a, root, "Animations", "Full, less (no extra effects) or none (everything appears at once).",
                    "uiMotion", String.valueOf(Ui.MOTION), new String[][]{{"0", "Full"}, {"1", "Less"}, {"2", "None"}});
            picks(a, root, "Numbers", "Short ($1.2M) or written out in full ($1,200,000).", "uiFull",
                    Ui.FULL ? "on" : "off", new String[][]{{"off", "Short  $1.2M"}, {"on", "Full  $1,200,000"}});
            picks(a, root, "Ticker", "A ribbon of the Trending coins above the board, the biggest risers first.", "ticker",
                    a.getSharedPreferences("app", 0).getBoolean("ticker", false) ? "on" : "off", new String[][]{{"off", "Off"}, {"on", "On"}});
            AppFeel.buzzRow(a, root);
            View line = new View(a);
            line.setBackgroundColor(Ui.LINE);
            ViewGroup.MarginLayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, a.dp(1));
            llp.setMargins(0, a.dp(22), 0, a.dp(4));
            root.addView(line, llp);
            // Reset
            root.addView(Account.head(a, "Reset appearance"));
            root.addView(Account.sub(a,
                    "Everything on this page back to how it started, the bottom bar too. Your saved themes, bars and card style are kept."));
            TextView reset = Ui.medium(a, "Reset", 15, 0xFFB8B8B8);
            reset.setGravity(android.view.Gravity.CENTER);
            reset.setBackground(Ui.box(a, 0, 0xFF2B2B2B, 12));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, a.dp(46));
            rlp.topMargin = a.dp(10);
            root.addView(reset, rlp);
            // Reset writes uiSize as DEF but removes the other keys, so anything reading them
            // falls back to its own default. Setting the theme and bar "using" to -1 is what the
            // summaries above show as Original and Default; the saved theme and bar lists are not
            // touched.
            reset.setOnClickListener(new ButtonRouter(a, 8));
        }

        /** ButtonRouter 8: asks before the whole look goes back. */
        static void onButtonClick(MainActivity a, View v) {
            new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Reset appearance?")
                    .setMessage("Size, theme, bottom bar, line colour, font, background, glow, animations and numbers all go back to how they started.")
                    .setPositiveButton("Reset", new DialogClickListener(a, 0))
                    .setNegativeButton("Cancel", null).show();
        }

        /** DialogClickListener 0: Reset was picked. */
        static void onChoicePicked(MainActivity a, DialogInterface d, int which) { resetTheme(a); }

        /** ActionRunner 3: everything on the page back to how it started, then the app is built again. */
        static void resetTheme(MainActivity a) {
            a.getSharedPreferences("app", 0).edit().putInt("uiSize", DEF).remove("lineColor").remove("uiFont")
                    .remove("uiBg").remove("uiGlow").remove("uiMotion").remove("uiFull").remove("ticker")
                    .putBoolean("reopen_look", true).apply();
            Themes.prefs(a).edit().putInt("using", -1).apply();
            BarStyle.prefs(a).edit().putInt("using", -1).apply();
            a.recreate();
        }

        /** ActionRunner 4: the Themes page, to pick one. */
        static void pickTheme(MainActivity a) { Themes.open(a); }

        /**
         * ActionRunner 5, as the window is made: the saved theme's colours go into Ui. After a change
         * of look rebuilt the app (reopen_look, reopen_themes), the page it was made on opens again,
         * once the window is up.
         */
        static void applyTheme(MainActivity a) {
            Themes.apply(a);
            SharedPreferences p = a.getSharedPreferences("app", 0);
            boolean look = p.getBoolean("reopen_look", false), themes = p.getBoolean("reopen_themes", false);
            if (!look && !themes) return;
            p.edit().remove("reopen_look").remove("reopen_themes").apply();
            Net.MAIN.post(() -> { open(a); if (themes) pickTheme(a); });
        }

        /** RunnableClick 1: an open row tapped. */
        static void tapAction(View v, Runnable go) { go.run(); }

        /** ViewClickListener 0: a pick row's choice tapped. */
        static void onOptionClick(String[] o, String cur, MainActivity a, String key, View v) { savePick(o, cur, a, key); }

        // The look knobs, each a row of tap-to-apply choices.
        private static void picks(final MainActivity a, LinearLayout root, String title, String note,
                                  final String key, String cur, String[][] opts) {
            // A chip is drawn as selected only when its key equals cur exactly, so a stored value
            // that matches no option leaves no chip selected.
            root.addView(Account.head(a, title));
            root.addView(Account.sub(a, note));
            LinearLayout row = new LinearLayout(a);
            for (final String[] o : opts) {
                boolean sel = o[0].equals(cur);
                TextView pill = Journal.chip(a, o[1], sel);
                if ("uiFont".equals(key)) { // each font renders as itself, so you see it before you pick it
                    // The shared Ui.FONT is switched to this option only while its typeface is
                    // created, then put back, so it holds its old value after the loop.
                    String was = Ui.FONT;
                    Ui.FONT = o[0];
                    pill.setTypeface(Typeface.create(Ui.family(true), Typeface.NORMAL));
                    Ui.FONT = was;
                }
                // cur is captured when the page is built, and savePick compares the tapped key
                // with it.
                pill.setOnClickListener(new ViewClickListener(a, o, cur, key, 0));
                row.addView(pill, Journal.gap(a));
            }
            root.addView(Journal.strip(a, row));
        }

        // Saves the tapped choice and rebuilds the activity in the new look.
        private static void savePick(String[] o, String cur, MainActivity a, String key) {
            // Tapping the chip that is already selected returns before any write, so it causes no
            // recreate.
            if (o[0].equals(cur)) return;
            SharedPreferences.Editor e = a.getSharedPreferences("app", 0).edit();
            // Each key is stored with its own type: uiMotion as an int ("2" becomes 2), uiGlow,
            // uiFull and ticker as booleans ("on" becomes true), and the rest as strings such as
            // "mono". Code that reads these keys must use the same types.
            if ("uiMotion".equals(key)) e.putInt(key, Integer.parseInt(o[0]));
            else if ("uiGlow".equals(key) || "uiFull".equals(key) || "ticker".equals(key)) e.putBoolean(key, "on".equals(o[0]));
            else e.putString(key, o[0]);
            // The flag goes into the same apply as the choice, before the activity is rebuilt.
            e.putBoolean("reopen_look", true).apply();
            a.recreate();
        }

        /**
         * Out-of-range levels are clamped first, so 0 saves 1 and 12 saves 10. A level equal to
         * Ui.sizeLevel(a) returns without a write or a recreate.
         */
        public static void setSize(final MainActivity a, int level) {
            level = Math.max(MIN, Math.min(MAX, level));
            if (level == Ui.sizeLevel(a)) return;
            a.getSharedPreferences("app", 0).edit().putInt("uiSize", level)
                    .putBoolean("reopen_look", true).apply();
            a.recreate();
        }

}
