/*
 * Builds parts of a coin page: two header tiles that are repainted and tinted by the sign of a
 * change, a segmented control, a bottom bar with Sell, Buy and quick-buy buttons, and the
 * quick-buy popover. The bar's buttons route to MainActivity's sheets depending on live mode,
 * holdings and sign-in. The quick-buy button opens flashBox, which places an overlay with
 * a.pushOver; every action inside it calls a.pop before it buys or navigates. The popover's
 * presets, unit control and "Last amount" label share the app preferences from Extras.app: the
 * flash amount, its unit and the slippage cap.
 */
package app.raldaria.preview;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.Consumer;

/** A coin page's header tiles, the quick-buy popover and the buy/sell foot bar. */
final class CoinTop {

    /** A foot bar and its buttons. */
    public static final class Foot {
        /**
         * The bar is a horizontal row holding sell, buy and flash in that order; flash is a fixed
         * square, and the other two share the remaining width.
         */
        LinearLayout bar;
        TextView sell;
        TextView buy;
        FrameLayout flash;
        /** Whether the coin is held; the Sell button shows only then. */
        boolean holds;
        /** Repaints the Sell and Buy buttons from holds. */
        Runnable paint;
    }

    /**
     * Every member is static, so no instance is ever made.
     */
    private CoinTop() {}

    /** Two side-by-side value tiles, each with a key, a value and a sub line. */
    public static final class Tiles {
        /**
         * row holds a on the left and b on the right; each tile's K, V and S views are added to it
         * in that order, from top to bottom.
         */
        LinearLayout row;
        LinearLayout a;
        LinearLayout b;
        TextView aK;
        TextView aV;
        TextView aS;
        TextView bK;
        TextView bV;
        TextView bS;
    }

    /** The quick-fill amounts, in dollars. */
    static final double[] QUICK = { 10, 25, 100, 250 };

    /** Header tiles for two values, built once and only repainted. */
    public static Tiles tiles(MainActivity a) {
        // The row and its views are created once here; later updates only go through paint, so
        // callers keep the returned Tiles.
        Tiles t = new Tiles();
        t.row = new LinearLayout(a);
        t.row.setPadding(a.dp(14), a.dp(4), a.dp(14), a.dp(10));
        // The tiles carry shadows, so let them draw outside the row's padding.
        t.row.setClipToPadding(false);
        t.row.setClipChildren(false);
        t.a = tile(a);
        t.b = tile(a);
        t.aK = Ui.text(a, "", 12.5f, Ui.DIM, false);
        // Both value views start as a grey dash, and the neutral paint at the end keeps that first
        // frame untinted.
        t.aV = Ui.medium(a, "—", 21, 0xFFB8B8B8);
        t.aS = Ui.medium(a, "", 13, Ui.DIM);
        t.bK = Ui.text(a, "", 12.5f, Ui.DIM, false);
        t.bV = Ui.medium(a, "—", 21, 0xFFB8B8B8);
        t.bS = Ui.medium(a, "", 13, Ui.DIM);
        // A top inset so the number does not sit tight against the key label.
        for (TextView v : new TextView[] { t.aV, t.bV }) {
            v.setPadding(0, a.dp(4), 0, a.dp(2));
        }
        // Each text fits one line and ellipsises rather than wrap to a second row.
        for (TextView v : new TextView[] { t.aK, t.aV, t.aS, t.bK, t.bV, t.bS }) {
            v.setSingleLine(true);
            v.setEllipsize(TextUtils.TruncateAt.END);
        }
        t.a.addView(t.aK);
        t.a.addView(t.aV);
        t.a.addView(t.aS);
        t.b.addView(t.bK);
        t.b.addView(t.bV);
        t.b.addView(t.bS);
        // A gap keeps the two tiles from running together.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1.0f);
        lp.rightMargin = a.dp(10);
        t.row.addView(t.a, lp);
        t.row.addView(t.b, new LinearLayout.LayoutParams(0, -2, 1.0f));
        // This neutral paint gives the tiles their first background and hides both empty sub
        // lines; without it the tiles would have no background until a caller painted them.
        paint(a, t, 0, "", "—", "", "", "—", "");
        return t;
    }

    /** A padded column for one value tile. */
    private static LinearLayout tile(MainActivity a) {
        LinearLayout t = a.column();
        t.setPadding(a.dp(14), a.dp(11), a.dp(14), a.dp(12));
        return t;
    }

    /** Repaints the tiles; a positive sign tints them green, a negative one red. */
    public static void paint(MainActivity a, Tiles t, int sign, String pk, String pv, String ps, String ck, String cv, String cs) {
        // pk, pv and ps go to the left tile, and ck, cv and cs go to the right one.
        t.aK.setText(pk);
        t.aV.setText(pv);
        t.aS.setText(ps);
        t.bK.setText(ck);
        t.bV.setText(cv);
        t.bS.setText(cs);
        // An empty sub line is removed from layout rather than left blank, so the tile shrinks. ps
        // and cs must not be null, because isEmpty is called on them.
        t.aS.setVisibility(ps.isEmpty() ? View.GONE : View.VISIBLE);
        t.bS.setVisibility(cs.isEmpty() ? View.GONE : View.VISIBLE);

        // Only the sign of the value matters: 5 and 1 both give GREEN, -3 gives RED, and 0 leaves
        // tint at 0, which the loop below reads as "neutral".
        int tint = sign > 0 ? Ui.GREEN : sign < 0 ? Ui.RED : 0;
        LinearLayout[] tiles = { t.a, t.b };
        for (LinearLayout L : tiles) {
            if (tint == 0) {
                // The neutral branch also resets elevation to 0, so a shadow left by an earlier
                // tinted paint does not linger.
                L.setBackground(Ui.box(a, 0xFF060606, 0xFF1D1D1D, 16));
                L.setElevation(0);
            } else {
                // Tint the panel itself, not just the border.
                GradientDrawable v = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                                mix(0xFF101010, tint, 0.10f), mix(0xFF101010, tint, 0.04f) });
                v.setCornerRadius(a.dp(16));
                v.setStroke(a.dp(1), Ui.alpha(tint, 0.55f));
                L.setBackground(v);
                // A soft shadow in the tint colour.
                L.setElevation(a.dp(8));
                L.setOutlineAmbientShadowColor(tint);
                L.setOutlineSpotShadowColor(tint);
            }
        }
        // Only the right tile's value and sub line take the tint colour; the left tile's text
        // keeps its colours in every case.
        t.bV.setTextColor(tint == 0 ? 0xFFB8B8B8 : tint);
        t.bS.setTextColor(tint == 0 ? Ui.DIM : tint);
    }

    /** Blends two colours, so a tile can take on the tint of the change. */
    public static int mix(int from, int to, float t) {
        // Each channel is interpolated as from + (to - from) * t and rounded. For example, with
        // from 0x10 (16), to 255 and t 0.10, the result is 16 + 23.9 = 39.9, which rounds to 40.
        // The alpha of both inputs is ignored, and the result is always opaque.
        int r = Math.round((((to >> 16) & 255) - ((from >> 16) & 255)) * t + ((from >> 16) & 255));
        int g = Math.round((((to >> 8) & 255) - ((from >> 8) & 255)) * t + ((from >> 8) & 255));
        int bl = Math.round(((to & 255) - (from & 255)) * t + (from & 255));
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /** A faint divider. */
    private static View rule(MainActivity a) {
        View r = new View(a);
        r.setBackgroundColor(Ui.LINE);
        // The height is at least one pixel, even where the 1dp conversion rounds down to 0.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Math.max(1, Ui.rdp(a, 1)));
        lp.topMargin = Ui.rdp(a, 14);
        r.setLayoutParams(lp);
        return r;
    }

    /** A small section label, with an optional hint under it. */
    private static View label(MainActivity a, String name, String hint, boolean first) {
        LinearLayout L = a.column();
        // The first label has no top padding, so it sits flush; later labels get 14dp to separate
        // the sections.
        L.setPadding(Ui.rdp(a, 2), Ui.rdp(a, first ? 0 : 14), 0, Ui.rdp(a, 8));
        L.addView(Ui.text(a, name, 14, 0xFFB8B8B8, false));
        if (hint != null) {
            TextView h = Ui.text(a, hint, 12, Ui.DIM, false);
            // Unlike most text here, a hint may wrap onto several lines.
            h.setSingleLine(false);
            L.addView(h);
        }
        return L;
    }

    /** A segmented control. Compact controls share their width equally. */
    public static LinearLayout seg(MainActivity a, String[] keys, String[] labels, String on, Consumer<String> pick, boolean compact) {
        LinearLayout s = new LinearLayout(a);
        s.setPadding(Ui.rdp(a, 2), Ui.rdp(a, 2), Ui.rdp(a, 2), Ui.rdp(a, 2));
        s.setBackground(Ui.box(a, 0xFF060606, 0xFF2B2B2B, 10));
        // Each option is tagged with its key, so the click handler and paintChosen work with keys
        // rather than labels.
        s.setTag("seg");
        final ArrayList<TextView> opts = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            TextView o = Ui.medium(a, labels[i], 13.5f, Ui.DIM);
            o.setTag(keys[i]);
            o.setGravity(Gravity.CENTER);
            o.setSingleLine(true);
            o.setPadding(Ui.rdp(a, compact ? 4 : 12), Ui.rdp(a, 6), Ui.rdp(a, compact ? 4 : 12), Ui.rdp(a, 6));
            // Compact options use weight 1 to split the width equally; otherwise each option wraps
            // its text.
            s.addView(o, compact ? new LinearLayout.LayoutParams(0, -1, 1.0f) : new LinearLayout.LayoutParams(-2, -2));
            opts.add(o);
        }
        for (TextView px : opts) {
            // A tap first repaints the selection and then passes the key to pick. Tapping the
            // option that is already chosen still calls pick.
            px.setOnClickListener(new ViewClickListener(a, opts, px, pick, 4));
        }
        // The initial selection is marked by key with the same paintChosen used on clicks; on is
        // passed exactly as the caller gave it.
        a.paintChosen(opts, on);
        return s;
    }

    /** ViewClickListener 4: a segment option tapped. */
    static void onSegmentClick(MainActivity a, ArrayList opts, TextView px, Consumer pick, View v) {
        a.paintChosen(opts, (String) px.getTag());
        pick.accept(px.getTag());
    }

    /** The bottom buy/sell bar with the quick-buy button. */
    public static Foot foot(MainActivity a, Coin c, Runnable done) {
        Foot f = new Foot();
        f.bar = new LinearLayout(a);
        f.bar.setBackgroundColor(Ui.GROUND);
        f.bar.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(12));

        f.sell = button(a, "Sell", Ui.RED); // shown only while it holds
        f.buy = button(a, "Buy", Ui.GREEN);

        f.flash = new FrameLayout(a); // opens the quick-buy box
        f.flash.setBackground(Ui.lit(a, Ui.GREEN, 15));
        f.flash.addView(new Views.Icon(a, "flash", 0xFF2EE6A8),
                new FrameLayout.LayoutParams(a.dp(20), a.dp(20), Gravity.CENTER));

        // Sell and Buy both take weight 1 with a 10dp right margin. When paint hides Sell with
        // GONE, it drops out of layout, and Buy takes the whole remaining width.
        LinearLayout.LayoutParams sw = new LinearLayout.LayoutParams(0, Ui.rdp(a, 44), 1.0f);
        sw.rightMargin = a.dp(10);
        f.bar.addView(f.sell, sw);
        LinearLayout.LayoutParams sw2 = new LinearLayout.LayoutParams(0, Ui.rdp(a, 44), 1.0f);
        sw2.rightMargin = a.dp(10);
        f.bar.addView(f.buy, sw2);
        f.bar.addView(f.flash, new LinearLayout.LayoutParams(Ui.rdp(a, 44), Ui.rdp(a, 44)));

        // Shows the Sell button only while the coin is held.
        f.paint = new ActionRunner2(f, 11, c);
        // The first run uses the default holds of false: Sell is hidden, and Buy shows the symbol.
        f.paint.run();

        // done is passed unchanged into every sheet and into the popover, so each one runs it
        // after its action.
        f.buy.setOnClickListener(v -> openBuySheet(a, c, done, v));
        f.sell.setOnClickListener(v -> openSellSheet(a, c, done, v));
        f.flash.setOnClickListener(v -> openFlashFromFoot(a, c, f, done, v));

        return f;
    }

    /** ActionRunner2 11: the foot's paint. */
    static void updateFootButtons(Foot f, Coin c) {
        f.sell.setVisibility(f.holds ? View.VISIBLE : View.GONE);
        f.buy.setText(f.holds ? "Buy" : "Buy " + c.symbol);
    }

    /** A full-width action button. */
    private static TextView button(MainActivity a, String text, int color) {
        // Red buttons get a lighter text colour; any other colour is used as given for the text.
        TextView b = Ui.medium(a, text, 18, color == Ui.RED ? 0xFFF59A92 : color);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.lit(a, color, 15));
        return b;
    }

    /** Opens the quick-buy box above the foot's flash button. */
    static void openFlashFromFoot(MainActivity a, Coin c, Foot foot, Runnable done, View v) {
        // The box is anchored to foot.flash, which is the button that was tapped.
        flashBox(a, c, foot.flash, done);
    }

    /** Buy (the green button). The real sheet when live, the trade sheet otherwise. */
    static void openBuySheet(MainActivity a, Coin c, Runnable done, View v) {
        // In live mode, Buy always goes to the real sheet, whatever is held.
        if (a.live()) {
            a.realSheet(c, true, done);
        } else {
            a.tradeSheet(c, true, done);
        }
    }

    /** Sell (the red button). Opens a sheet when something can be sold; says so otherwise. */
    static void openSellSheet(MainActivity a, Coin c, Runnable done, View v) {
        // The order of checks matters: live mode wins first. Otherwise, with nothing held (zero or
        // less), a signed-in wallet and a coin with a non-empty mint still reach the real sheet;
        // anything else only shows a note. With a positive holding, the trade sheet opens.
        if (a.live()) {
            a.realSheet(c, false, done);
        } else if (a.book.held(c.pool) <= 0) {
            if (Wallet.signedIn() && c.mint != null && !c.mint.isEmpty()) {
                a.realSheet(c, false, done);
            } else {
                Picks.Note.make(a, "You don't hold any " + c.symbol + " yet.", 0).show();
            }
        } else {
            a.tradeSheet(c, false, done);
        }
    }

    /** Buys a fixed dollar amount now and keeps it as the flash amount. */
    static void buyFixedAmount(MainActivity a, double amt, Coin c, Runnable done, View anchor) {
        // The amount is saved with unit "usd" before buying, so tapping $25 stores flashUnit "usd"
        // and flash 25.0, and "Last amount" reflects it. The popover is then closed, the boards
        // are repainted, the amount is bought, and done runs.
        SharedPreferences p = Extras.app(a);
        p.edit().putString("flashUnit", "usd").putFloat("flash", (float) amt).apply();
        a.pop();
        a.repaintBoards();
        a.flashBuy(c, amt);
        done.run();
    }

    /** Buys now and drops the panel. */
    static void flashBuyAndClose(MainActivity a, Coin c, Runnable done, View anchor) {
        // This uses the flashBuy overload without an amount, unlike the preset path, and nothing
        // is saved first.
        a.pop();
        a.flashBuy(c);
        done.run();
    }

    /** Swaps the two panels of the flash box in place, so the amounts and the settings share one card. */
    static void showSegment(LinearLayout nums, LinearLayout settings, String tag) {
        // tag must be "amt" or "set"; any other value hides both panels.
        nums.setVisibility("amt".equals(tag) ? View.VISIBLE : View.GONE);
        settings.setVisibility("set".equals(tag) ? View.VISIBLE : View.GONE);
    }

    /** Saves the buy unit and refreshes the last-amount label and the boards. */
    static void setFlashUnit(SharedPreferences p, TextView rate, MainActivity a, String u) {
        p.edit().putString("flashUnit", u).apply();
        // The label is rebuilt right after the unit is saved, so the open popover shows the new
        // unit.
        rate.setText(Extras.label(a));
        a.repaintBoards();
    }

    /** Saves the slippage cap and reloads the live settings (ConsumerDispatch 2). */
    static void applyOption(SharedPreferences p, MainActivity a, String bps) {
        // The slippage control's keys are all digit strings, so "500", for example, is stored as
        // the int 500. The value is saved before Live.load is called.
        p.edit().putInt("slipBps", Integer.parseInt(bps)).apply();
        Live.load(a);
    }

    /** ButtonRouter 15: the popover is closed before the settings screen opens. */
    static void openTradingSettings(MainActivity a, View v) {
        a.pop();
        a.tradingSettings();
    }

    /** ButtonRouter 16: a tap on the scrim outside the box closes the popover. */
    static void closePopup(MainActivity a, View v) { a.pop(); }

    /** Shows the quick-buy popover over the page, anchored to the given view. */
    public static void flashBox(MainActivity a, Coin c, View anchored, Runnable done) {
        // The dark scrim covers the page, and a tap on it outside the box closes the popover.
        FrameLayout ov = new FrameLayout(a);
        ov.setBackgroundColor(0xB3000000);
        ov.setClickable(true);
        ov.setOnClickListener(new ButtonRouter(a, 16));

        LinearLayout box = a.column();
        // Making the box clickable keeps taps inside it from reaching the scrim's close listener.
        box.setClickable(true);
        box.setPadding(Ui.rdp(a, 16), Ui.rdp(a, 14), Ui.rdp(a, 16), Ui.rdp(a, 16));
        // A top-to-bottom gradient rather than one flat colour.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF0E0B14, Ui.PANEL });
        bg.setCornerRadius(Ui.cornerPx(a, 12));
        bg.setStroke(Math.max(1, Ui.rdp(a, 1)), Ui.alpha(Ui.PURPLE, 0.45f));
        box.setBackground(bg);
        box.setElevation(Ui.rdp(a, 16));

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // A bolt icon before the title.
        Views.Icon bolt = new Views.Icon(a, "flash", Ui.GREEN);
        head.addView(bolt, new LinearLayout.LayoutParams(Ui.rdp(a, 16), Ui.rdp(a, 16)));
        TextView title = Ui.medium(a, "Quick buy", 15, 0xFFB8B8B8);
        title.setPadding(Ui.rdp(a, 6), 0, 0, 0);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0f));

        // The amounts and the settings swap in place.
        final LinearLayout body = a.column();
        // settings starts hidden, further down, to match "amt" being the option first selected in
        // the control.
        final LinearLayout settings = a.column();
        head.addView(seg(a, new String[] { "amt", "set" }, new String[] { "Amounts", "Settings" }, "amt", segTag ->
                showSegment(body, settings, segTag), false));
        box.addView(head);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = Ui.rdp(a, 14);
        box.addView(body, bp);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = Ui.rdp(a, 14);
        box.addView(settings, sp);
        settings.setVisibility(View.GONE);

        // The last amount, with a button to buy it again.
        LinearLayout amount = new LinearLayout(a);
        amount.setGravity(Gravity.CENTER_VERTICAL);
        amount.setPadding(Ui.rdp(a, 14), Ui.rdp(a, 10), Ui.rdp(a, 10), Ui.rdp(a, 10));
        amount.setBackground(Ui.box(a, 0xFF060606, 0xFF2B2B2B, 12));
        LinearLayout amt = a.column();
        amt.addView(Ui.text(a, "Last amount", 12, Ui.DIM, false));
        // amtText is also handed to setFlashUnit, so a unit change updates it while the box is
        // open.
        TextView amtText = Ui.medium(a, Extras.label(a), 20, 0xFFB8B8B8);
        amtText.setSingleLine(true);
        amt.addView(amtText);
        amount.addView(amt, new LinearLayout.LayoutParams(0, -2, 1.0f));
        LinearLayout go = new LinearLayout(a);
        go.setGravity(Gravity.CENTER);
        go.setPadding(Ui.rdp(a, 14), 0, Ui.rdp(a, 14), 0);
        go.setBackground(Ui.lit(a, Ui.alpha(Ui.GREEN, 0.70f), 12));
        go.addView(new Views.Icon(a, "flash", Ui.GREEN), new LinearLayout.LayoutParams(Ui.rdp(a, 14), Ui.rdp(a, 14)));
        TextView goText = Ui.medium(a, "Buy again", 14, Ui.GREEN);
        goText.setPadding(Ui.rdp(a, 6), 0, 0, 0);
        go.addView(goText);
        amount.addView(go, new LinearLayout.LayoutParams(-2, Ui.rdp(a, 40)));
        go.setOnClickListener(v -> flashBuyAndClose(a, c, done, v));
        body.addView(amount, new LinearLayout.LayoutParams(-1, -2));

        // Fixed dollar presets buy straight away.
        LinearLayout r = new LinearLayout(a);
        r.setPadding(0, Ui.rdp(a, 10), 0, 0);
        for (int i = 0; i < QUICK.length; i++) {
            // The amount is copied into a per-iteration local so each button's lambda captures its
            // own value.
            double usd = QUICK[i];
            TextView b = Ui.medium(a, "$" + MainActivity.fmtAmt(usd), 15, 0xFFB8B8B8);
            b.setGravity(Gravity.CENTER);
            b.setSingleLine(true);
            b.setBackground(Ui.lit(a, 0xFF2B2B2B, 12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.rdp(a, 44), 1.0f);
            // Only buttons after the first get a left margin, so there are gaps between buttons
            // but none at the row's edge.
            if (i > 0) lp.leftMargin = Ui.rdp(a, 8);
            r.addView(b, lp);
            b.setOnClickListener(v -> buyFixedAmount(a, usd, c, done, v));
        }
        body.addView(r);

        TextView hint = Ui.text(a, "Tap an amount to buy " + c.symbol + " now.", 12, Ui.DIM, false);
        hint.setPadding(Ui.rdp(a, 2), Ui.rdp(a, 10), 0, 0);
        body.addView(hint);

        SharedPreferences prefs = Extras.app(a);

        // The slippage cap in basis points; only a listed value is marked as chosen.
        settings.addView(label(a, "Slippage", "How far the price may move before a buy stops", true));
        // steps must stay in step with the control's keys. curBps stays empty when
        // Live.SLIPPAGE_BPS is not listed: 500 marks "500", but 200 marks nothing.
        int[] steps = { 100, 300, 500, 1000, 2500 };
        String curBps = "";
        for (int bps : steps) {
            if (bps == Live.SLIPPAGE_BPS) {
                curBps = String.valueOf(bps);
            }
        }
        settings.addView(seg(a, new String[] { "100", "300", "500", "1000", "2500" },
                new String[] { "1%", "3%", "5%", "10%", "25%" }, curBps, v -> applyOption(prefs, a, v), true),
                new LinearLayout.LayoutParams(-1, Ui.rdp(a, 40)));

        settings.addView(label(a, "Buy amounts in", null, false));
        String unit = Extras.unit(a);
        // The unit that buy amounts are given in.
        settings.addView(seg(a, new String[] { "usd", "pct", "sol" },
                new String[] { "Dollars", "% of cash", "SOL" }, "pct".equals(unit) ? "pct" : ("sol".equals(unit) ? "sol" : "usd"), v ->
                setFlashUnit(prefs, amtText, a, v), true), new LinearLayout.LayoutParams(-1, Ui.rdp(a, 40)));

        // The spending limit and other settings live on the trading settings screen.
        settings.addView(rule(a));
        LinearLayout more = new LinearLayout(a);
        more.setGravity(Gravity.CENTER_VERTICAL);
        more.setPadding(Ui.rdp(a, 2), Ui.rdp(a, 12), 0, Ui.rdp(a, 2));
        more.addView(Ui.text(a, "Spending limit and more", 14, 0xFFB8B8B8, false),
                new LinearLayout.LayoutParams(0, -2, 1.0f));
        more.addView(Ui.medium(a, "›", 18, Ui.MUTED));
        more.setOnClickListener(new ButtonRouter(a, 15));
        settings.addView(more);

        // Anchored above the given view and right-aligned to it.
        int[] at = new int[2];
        int[] rootAt = new int[2];
        anchored.getLocationInWindow(at);
        a.root.getLocationInWindow(rootAt);
        int margin = Ui.rdp(a, 12);
        // The width is capped at 420dp and also at the root width minus a margin on each side.
        int width = Math.min(a.root.getWidth() - margin * 2, Ui.rdp(a, 420));
        FrameLayout.LayoutParams padLp = new FrameLayout.LayoutParams(width, -2, Gravity.END | Gravity.BOTTOM);
        padLp.bottomMargin = a.root.getHeight() - (at[1] - rootAt[1]) + Ui.rdp(a, 10);
        padLp.rightMargin = Math.max(margin, a.root.getWidth() - (at[0] - rootAt[0] + anchored.getWidth()));

        ov.addView(box, padLp);
        // The overlay is handed to pushOver; the a.pop calls in this class are what close it.
        a.pushOver(ov);

        // The box starts transparent and 10dp low, then fades in and slides up over 180ms.
        box.setAlpha(0f);
        box.setTranslationY(Ui.rdp(a, 10));
        box.animate().alpha(1f).translationY(0).setDuration(180).start();
    }
}
