/*
 * Builds the Pages tab body and routes its taps. build() assembles a sky backdrop, a scrolling
 * column with a filter box, and one prebuilt card per PAGES row. It hands the results column, the
 * field and those cards to an ArgsTask, runs it once, and passes it to the text listener so later
 * edits refill the list. Cards, the Enter key and the coin-search button all end in open() or
 * coinSearch(), which hide the keyboard and close open layers before showing a tab. here() and
 * open() use the same tab-to-key pairs and must be kept in step.
 */
package app.raldaria.preview;

import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.raldaria.preview.ColoredText;

/**
 * The "Pages" tab body: a sky backdrop, a search box that filters the page cards (and runs a
 * coin search on Enter), and the page cards in rows of three with a small label under each.
 * Tapping a card navigates to that surface.
 */
final class PagesGrid {
    /**
     * Each row is {key, label, drawable id, keywords, status}, and code reads them by index (2 is
     * cast to an int resource, 4 is compared to "b" or "s"), so column order must not change.
     * Filtering lowercases the query and the label but not the keywords, so keywords must be
     * written in lower case to match. Keys are also the cases switched on in here() and open().
     */
    static final Object[][] PAGES = {
            // key, label, art, keywords, status (b=beta, s=soon, blank=live)
            {"pulse",      "Trenches",    R.drawable.pc_pulse,
                    "board coins new launches feed pulse pairs", ""},
            {"trending",   "Trending",    R.drawable.pc_trending,
                    "hot movers gainers top", ""},
            {"heatmap",    "Heatmap",     R.drawable.pc_heatmap,
                    "heat map treemap squares movers volume market", ""},
            {"launch",     "Launch a coin", R.drawable.pc_launch,
                    "create mint pump deploy new my coin creator", "b"},
            {"leaderboard","Leaderboard", R.drawable.pc_leaderboard,
                    "board rank traders top people", ""},
            {"follows",    "Copy trading", R.drawable.pc_follows,
                    "copy follow mirror leaders", "b"},
            {"clans",      "Clans",       R.drawable.pc_clans,
                    "team group squad crew", "b"},
            {"calendar",   "Calendar",    R.drawable.pc_calendar,
                    "days month daily pnl journal notes trades", ""},
            {"replay",     "Replay",      R.drawable.pc_replay,
                    "playback review trade watch again", ""},
            {"xray",       "X-ray",       R.drawable.pc_xray,
                    "wallet inspect address holdings look", "s"},
            {"tracked",    "Tracked wallets", R.drawable.pc_tracked,
                    "watch follow addresses wallets", "s"},
            {"xmonitor",   "X-Monitor",   R.drawable.pc_xmonitor,
                    "x twitter posts social chatter mentions", "s"},
            {"store",      "Store",       R.drawable.pc_store,
                    "cosmetics shop skins buy", "s"},
    };

    private PagesGrid() {}

    // Click on an "Account" / "Settings" tile (ClickDispatch 1).
    public static void onTileClick(MainActivity a, String[] opt, View v) { handleAccountTap(a, opt, v); }

    // Click on a page card (ArrayClickListener 1).
    public static void onCellClick(MainActivity a, Object[] p, View v) { handleCardTap(a, p, v); }

    // Click on the search box's clear X (ClickDispatcher2 5).
    public static void onFieldClick(EditText box, View x) { clearText(box, x); }

    // Click on the "Search coins for …" button (ActionClickListener4 14).
    public static void submitField(MainActivity a, EditText box, View back) { searchForText(a, box, back); }

    // Text change in the search box (ConsumerDispatch 3): toggle the clear X and refill the results.
    public static void onPick(FrameLayout x, ArgsTask refill, String q) { showClearAndRefill(x, refill, q); }

    // Repopulates the results list for the box's current text (ArgsTask 28).
    public static void fill(LinearLayout list, EditText box, ArrayList cards, MainActivity a) { fillResults(list, box, cards, a); }

    /** Builds the whole Pages body. */
    public static View build(MainActivity a) {
        FrameLayout root = new FrameLayout(a);
        // A clickable root consumes taps that land on empty space, so they do not reach the views
        // beneath this body.
        root.setClickable(true);
        root.setBackgroundColor(0xFF05030A);
        ImageView sky = new ImageView(a);
        sky.setScaleType(ImageView.ScaleType.CENTER_CROP);
        sky.setImageResource(R.drawable.pc_sky);
        root.addView(sky, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout col = a.column();
        col.setPadding(Ui.rdp(a, 14), Ui.rdp(a, 12), Ui.rdp(a, 14), a.barSpace() + Ui.rdp(a, 16));
        ScrollView sc = new ScrollView(a);
        sc.setVerticalScrollBarEnabled(false);
        sc.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sc.addView(col);
        root.addView(sc, new FrameLayout.LayoutParams(-1, -1));

        // ---- the card-area filter box -----------------------------------------------------
        final LinearLayout box = new LinearLayout(a);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(Ui.rdp(a, 14), 0, Ui.rdp(a, 8), 0);
        box.setBackground(Ui.box(a, 0x9E000000, Ui.alpha(Ui.PURPLE, 0.45f), 12));
        box.addView(new Views.Icon(a, "search", Ui.MUTED), new LinearLayout.LayoutParams(Ui.rdp(a, 16), Ui.rdp(a, 16)));
        final EditText field = new EditText(a);
        field.setHint("Search pages and coins");
        field.setHintTextColor(Ui.MUTED);
        field.setTextColor(0xFFB8B8B8);
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, Ui.spPx(a, 14));
        field.setBackground(null);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setPadding(Ui.rdp(a, 10), 0, 0, 0);
        box.addView(field, new LinearLayout.LayoutParams(0, -1, 1));
        // close (X) — only shown once there's text; tapping it clears the box.
        final Views.Icon close = new Views.Icon(a, "close", Ui.MUTED);
        FrameLayout x = new FrameLayout(a);
        x.addView(close, new FrameLayout.LayoutParams(Ui.rdp(a, 14), Ui.rdp(a, 14), Gravity.CENTER));
        x.setVisibility(View.GONE);
        x.setOnClickListener(new ClickDispatcher2(5, field));
        box.addView(x, new LinearLayout.LayoutParams(Ui.rdp(a, 36), -1));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, Ui.rdp(a, 44));
        bp.bottomMargin = Ui.rdp(a, 16);
        col.addView(box, bp);

        final LinearLayout results = a.column();
        col.addView(results);

        // Pre-build every card view once (kept so re-filtering just re-shows/hides them).
        final ArrayList<View> allCards = new ArrayList<>();
        String here = here(a); // the card that's already open gets a contrasting border
        // Each card keeps its PAGES row as its tag, and fillResults() reads the label and keywords
        // back from that tag. The same view instances are reused on every refill rather than
        // rebuilt.
        for (Object[] p : PAGES) {
            View c = card(a, p, p[0].equals(here));
            c.setTag(p);
            allCards.add(c);
        }

        final ArgsTask refill = new ArgsTask(results, field, allCards, a);
        // This first run shows every card, because the query is still empty.
        refill.run();

        Journal.onText(field, new ConsumerDispatch(x, 3, refill));

        // Enter: if exactly one page matches, open it; otherwise jump straight to a coin search
        // for what was typed. A coming-soon card never opens.
        field.setOnEditorActionListener((tv, id, ev) -> {
            String q = ColoredText.textOf(field);
            // An empty query consumes the action and does nothing else.
            if (q.isEmpty()) return true;
            String ql = q.toLowerCase(Locale.US);
            Object[] hit = null; int hits = 0;
            // Matching mirrors fillResults(): the case-folded label or the keywords contain the
            // query, and hit keeps the last match. Example: "heat" matches only Heatmap, so
            // Heatmap opens. "board" matches Trenches by keyword and Leaderboard by label, so hits
            // is 2 and the text goes to coin search. "store" matches only Store, but its status is
            // "s", so it also goes to coin search.
            for (Object[] p : PAGES)
                if (((String) p[1]).toLowerCase(Locale.US).contains(ql) || ((String) p[3]).contains(ql))
                    { hits++; hit = p; }
            // Exactly one matching page that actually opens wins (a coming-soon stub falls through).
            if (hits == 1 && !"s".equals(hit[4])) { open(a, hit); return true; }
            // Otherwise take the typed text to a coin search.
            coinSearch(a, q);
            // Every branch returns true, which marks the editor action as handled so the
            // keyboard's default action does not also run.
            return true;
        });
        return root;
    }

    // The clear X empties the search box.
    private static void clearText(EditText box, View x) { box.setText(""); }

    private static void searchForText(MainActivity a, EditText box, View back) {
        coinSearch(a, ColoredText.textOf(box));
    }

    /** Re-shows the cards matching the current query in rows of three, then the coin-search
     *  button for a non-empty query and, with no query, the Account/Settings tiles. */
    private static void fillResults(LinearLayout results, EditText box, List<View> allCards, MainActivity a) {
        // Rows from the previous pass are dropped. The card views themselves survive in allCards
        // and are re-added below.
        results.removeAllViews();
        // Both the query and the labels are lowercased with Locale.US, so matching does not shift
        // with the device locale (for example, the Turkish dotted I).
        String q = box.getText().toString().trim().toLowerCase(Locale.US);
        ArrayList<View> shown = new ArrayList<>();
        for (View c : allCards) {
            Object[] p = (Object[]) c.getTag();
            if (q.isEmpty() || ((String) p[1]).toLowerCase(Locale.US).contains(q) || ((String) p[3]).contains(q))
                shown.add(c);
        }
        // Rows of three for the filtered set; the last row is padded with empty cells.
        for (int i = 0; i < shown.size(); i += 3) {
            // Example: five matches give i = 0 and 3, so two rows, and the second holds cards 3
            // and 4 plus one empty View. With no query all thirteen cards show as five rows, and
            // the last row holds one card.
            LinearLayout row = new LinearLayout(a);
            for (int j = i; j < i + 3; j++) {
                // Zero width with weight 1 splits the row into equal thirds. That is why empty
                // cells are added: a lone card still keeps a third of the width instead of
                // stretching across the row.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                if (j > i) lp.leftMargin = Ui.rdp(a, 9);
                if (j < shown.size()) {
                    View c = shown.get(j);
                    // A cached card is still attached to the row built by the previous pass.
                    // Android throws if a view that already has a parent is added again, so the
                    // card is detached first.
                    if (c.getParent() instanceof ViewGroup) ((ViewGroup) c.getParent()).removeView(c);
                    row.addView(c, lp);
                } else {
                    row.addView(new View(a), lp);
                }
            }
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) rp.topMargin = Ui.rdp(a, 14);
            results.addView(row, rp);
        }
        // Anything typed also offers a coin search for it.
        if (!q.isEmpty()) {
            LinearLayout btn = ColoredText.row(a, Gravity.CENTER_VERTICAL);
            btn.setPadding(Ui.rdp(a, 14), Ui.rdp(a, 12), Ui.rdp(a, 12), Ui.rdp(a, 12));
            btn.setBackground(Ui.box(a, 0x9E000000, 0xFF2B2B2B, 12));
            btn.addView(new Views.Icon(a, "search", Ui.TEXT), new LinearLayout.LayoutParams(Ui.rdp(a, 16), Ui.rdp(a, 16)));
            TextView label = Ui.medium(a, "Search coins for “" + box.getText().toString().trim() + "”", 14, 0xFFB8B8B8);
            label.setPadding(Ui.rdp(a, 10), 0, 0, 0);
            btn.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            btn.addView(new Views.Icon(a, "chev", Ui.DIM), new LinearLayout.LayoutParams(Ui.rdp(a, 14), Ui.rdp(a, 14)));
            btn.setOnClickListener(new ActionClickListener4(a, 14, box));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
            // When no cards match, the button sits directly under the box with no gap.
            bp.topMargin = Ui.rdp(a, shown.isEmpty() ? 0 : 18);
            results.addView(btn, bp);
        }

        // No query and no Profile entry in the bar → "Account" + "Settings" tiles in a row of two.
        if (q.isEmpty() && !BarStyle.items(BarStyle.cfg(a)).contains("profile")) {
            // Each tile has weight 1 and a fixed 42dp height, so the two tiles share the row
            // equally. The click listener carries the tile's {label, icon} pair, and the label is
            // what handleAccountTap() checks.
            LinearLayout tiles = new LinearLayout(a);
            String[][] both = {{"Account", "user"}, {"Settings", "gear"}};
            for (int i2 = 0; i2 < 2; i2++) {
                String[] pair = both[i2];
                LinearLayout t = ColoredText.row(a, Gravity.CENTER);
                t.setBackground(Ui.box(a, 0x9E000000, 0xFF2B2B2B, 12));
                t.addView(new Views.Icon(a, pair[1], 0xFFB8B8B8), new LinearLayout.LayoutParams(Ui.rdp(a, 16), Ui.rdp(a, 16)));
                TextView label = Ui.medium(a, pair[0], 13.5f, 0xFFB8B8B8);
                label.setPadding(Ui.rdp(a, 7), 0, 0, 0);
                t.addView(label);
                t.setOnClickListener(new ClickDispatch(a, pair, 1));
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, Ui.rdp(a, 42), 1);
                if (i2 > 0) tp.leftMargin = Ui.rdp(a, 9);
                tiles.addView(t, tp);
            }
            LinearLayout.LayoutParams tp2 = new LinearLayout.LayoutParams(-1, -2);
            tp2.topMargin = Ui.rdp(a, 20);
            results.addView(tiles, tp2);
        }
    }

    // Shows the clear X only while there is text, then refills the results.
    private static void showClearAndRefill(FrameLayout x, Runnable refill, String q) {
        // q is the new text, so the X hides as soon as the box is empty, whether the text was
        // deleted by typing or by clearText().
        x.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
        refill.run();
    }

    /** Pops the current level, then opens [opt] ("Account" → Profile page, else Settings). */
    private static void handleAccountTap(MainActivity a, String[] opt, View v) {
        a.pop();
        if ("Account".equals(opt[0])) a.show("profile"); else a.openSettings();
    }

    /**
     * Builds one card column: a frame holding the art, an optional badge and a border, then a
     * centred label beneath it. here selects the highlighted look. The returned view has no parent
     * yet, and its click listener carries the PAGES row p.
     */
    public static View card(MainActivity a, Object[] p, boolean here) {
        LinearLayout c = a.column();
        // Height follows the width at a 394:219 ratio. The "coming soon" band is widened to 130%
        // of the card width and pulled 15% to the left so it spans the card once rotated.
        FrameLayout frame = new FrameLayout(a) {
            @Override public void onMeasure(int w, int h) {
                // Only the width spec's size is used. The parent's height spec is ignored and
                // replaced below.
                int size = MeasureSpec.getSize(w);
                View soon = findViewWithTag("soon");
                // The band's params are changed before super.onMeasure() so that this same pass
                // measures the band at its new width. Example: a 300px card gives a 390px band
                // shifted 45px left, overhanging 45px on each side. A size of 0 skips this step so
                // the band is never given zero width.
                if (soon != null && size > 0) {
                    FrameLayout.LayoutParams slp = (FrameLayout.LayoutParams) soon.getLayoutParams();
                    slp.width = Math.round(size * 1.30f);
                    slp.leftMargin = -Math.round(size * 0.15f);
                }
                // This is integer arithmetic: width 394 gives 219, and width 300 gives 65700 /
                // 394, truncated to 166. EXACTLY forces that height on the children.
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(size * 219 / 394, MeasureSpec.EXACTLY));
            }
        };
        float cr = Ui.rdp(a, 10);
        // Rounded dark card mask.
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFF08060F);
        cardBg.setCornerRadius(cr);
        frame.setBackground(cardBg);
        // Clipping to the outline taken from the rounded background trims the image and the
        // overhanging band to the card's rounded corners.
        frame.setClipToOutline(true);

        ImageView img = new ImageView(a);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageResource((int) p[2]);
        frame.addView(img, new FrameLayout.LayoutParams(-1, -1));

        // Status badge: BETA is a corner tag; coming-soon is a tilted band across the card.
        if ("b".equals(p[4])) {
            TextView tag = Ui.text(a, "BETA", 9.5f, 0xFFB8B8B8, true);
            tag.setLetterSpacing(0.06f);
            tag.setPadding(Ui.rdp(a, 4), Ui.rdp(a, 2), Ui.rdp(a, 4), Ui.rdp(a, 2));
            tag.setBackground(Ui.box(a, 0xB80A0A0E, Ui.alpha(Ui.PURPLE, 0.6f), 4));
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
            tlp.topMargin = Ui.rdp(a, 5); tlp.rightMargin = Ui.rdp(a, 5);
            frame.addView(tag, tlp);
        }
        if ("s".equals(p[4])) {
            // "Coming soon!" band — sized in onMeasure().
            TextView band = Ui.text(a, "Coming soon!", 9.5f, 0xFFFFD9D4, true);
            band.setTag("soon");
            band.setGravity(Gravity.CENTER);
            band.setLetterSpacing(0.06f);
            band.setPadding(0, Ui.rdp(a, 4), 0, Ui.rdp(a, 4));
            band.setBackgroundColor(0xF260130E);
            // Tilted so it sits crooked, like a stamp on the card.
            band.setRotation(-9f);
            frame.addView(band, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
        }

        // Faded-purple outline border. The currently-open card shows a brighter, thicker border instead.
        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(cr);
        border.setColor(0);
        // Math.max keeps the stroke at least 1px if the converted value comes out as 0.
        border.setStroke(Math.max(1, Ui.rdp(a, here ? 1.5f : 1)),
                Ui.alpha(Ui.PURPLE, here ? 0.95f : 0.3f));
        // As a foreground, the border draws over the image and the badge rather than under them.
        frame.setForeground(border);
        // The open card "pops": a raised purple glow so it reads as floating above the grid.
        if (here) {
            frame.setElevation(Ui.rdp(a, 5));
            frame.setOutlineSpotShadowColor(Ui.PURPLE);
            frame.setOutlineAmbientShadowColor(Ui.PURPLE);
        }
        c.addView(frame, new LinearLayout.LayoutParams(-1, -2));

        // label underneath
        TextView lab = Ui.medium(a, p[1].toString(), 11.5f, here ? 0xFFB8B8B8 : Ui.TEXT);
        lab.setGravity(Gravity.CENTER);
        lab.setPadding(0, Ui.rdp(a, 5), 0, 0);
        c.addView(lab, new LinearLayout.LayoutParams(-1, -2));

        // The label text doubles as the content description, so accessibility services announce
        // the whole card as one item.
        c.setContentDescription(p[1].toString());
        c.setOnClickListener(new ArrayClickListener(a, p, 1));
        return c;
    }

    private static void handleCardTap(MainActivity a, Object[] p, View v) { open(a, p); }

    /** The page key matching the current tab, or "" if none. */
    public static String here(MainActivity a) {
        // Maps a.tab back to the PAGES key whose open() case shows that tab, so it must mirror the
        // show() calls in open(). Tabs not listed here, and pages that open something other than a
        // tab (heatmap, clans, replay), never count as current.
        switch (a.tab) {
            case "trenches": return "pulse";
            case "home":     return "trending";      // Trending is the home feed
            case "ranks":    return "leaderboard";
            case "launch":   return "launch";
            case "journal":  return "calendar";      // the calendar/journal
            case "copy":     return "follows";       // copy trading
            default:         return "";
        }
    }

    /** Opens the surface for a page card; a coming-soon page only shows a note. Opening the
     *  current page again while the fan is bare just scrolls it to the top. */
    public static void open(MainActivity a, Object[] p) {
        String key = (String) p[0];
        if ("s".equals(p[4])) {                            // coming-soon stub
            Picks.Note.make(a, p[1] + " is coming soon!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both values are read before hideKeyboard() and closeAll(), so the decision uses the
        // state at tap time.
        boolean fanBare = a.fanBare;
        boolean same = key.equals(here(a));
        a.hideKeyboard();
        a.closeAll();                                     // drop the Pages body
        if (fanBare && same) { a.toTop(); return; }        // already bare fan on it → just top
        // Every live or beta key has a case here. The remaining keys are all coming-soon rows,
        // which returned above, so default is reached only by a key added without a case.
        switch (key) {
            case "pulse": a.show("trenches"); break;
            case "launch": a.show("launch"); break;
            case "trending": a.show("home"); break;
            case "heatmap": Heatmap.open(a); break;
            case "leaderboard": a.show("ranks"); break;
            case "follows": a.show("copy"); break;
            case "clans": a.openClan(); break;
            case "calendar": a.show("journal"); break;
            case "replay": Replay.picker(a); break;
            default: break;
        }
    }

    /** Coin search: hides the keyboard, closes the open layers, shows the search tab and puts
     *  [q] into its search box with the cursor at the end. */
    public static void coinSearch(MainActivity a, String q) {
        a.hideKeyboard();
        a.closeAll();
        a.show("search");
        // When searchBox is null, the search tab is still shown but the query is not filled in.
        if (a.searchBox != null) {
            a.searchBox.setText(q);
            // setSelection(q.length()) after setText puts the cursor after the last character. The
            // callers in this class pass text that is already trimmed.
            a.searchBox.setSelection(q.length());
        }
    }
}
