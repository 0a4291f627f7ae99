/*
 * Builds two pager-style share sheets, one for recorded sells and one for closed positions, and
 * renders their cards as still images, short animations or a saved video. Each page draws the card
 * at full progress at once, then fetches a price line in the background and repaints only if the
 * same entry is still on screen. Price lines go into the shared LINES cache, keyed per trade or
 * per closed position, so paging back reuses them. Saving runs the MP4 encoder on a worker thread
 * and copies the result into the device video collection.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShareMore {

    /**
     * Price lines already fetched, as lists of {time in ms, close price} pairs. Trade keys are
     * "pool:sellTime" and closed-position keys are "c:" plus the position key, so the two sheets
     * never share an entry.
     */
    static final Map<String, List<double[]>> LINES = Collections.synchronizedMap(new HashMap<>());
    /**
     * Only non-empty pool ids are stored, so a failed lookup is tried again next time.
     */
    static final Map<String, String> POOLS = new HashMap<>(); // mint -> main pool, looked up once

    private ShareMore() {}

    /** Builds the share sheet out of recorded sells across the whole portfolio. */
    public static void open(MainActivity a, Book.Trade focus, String image) {
        // Keeps every entry whose side does not end in "buy", so only sells become pages.
        ArrayList<Book.Trade> trades = new ArrayList<>();
        for (Book.Trade t : a.book.trades) if (!t.side.endsWith("buy")) trades.add(t);
        // The index is read before the fallback add below. If focus is a buy or is missing,
        // indexOf gives -1 and the pager starts at 0.
        int[] at = {Math.max(0, trades.indexOf(focus))};
        // With no sells at all, the focused trade is the only page, and at[0] is already 0 for it.
        if (trades.isEmpty()) trades.add(focus);

        // Square card, capped both by screen width less the side margins and by half the screen
        // height.
        ViewGroup sheet = a.openSheet();
        ImageView card = new ImageView(a);
        card.setAdjustViewBounds(true);
        int cardSize = Math.min(a.getResources().getDisplayMetrics().widthPixels - a.dp(28),
                (int) (a.getResources().getDisplayMetrics().heightPixels * 0.50f));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(cardSize, cardSize);
        cardLp.gravity = Gravity.CENTER_HORIZONTAL;
        sheet.addView(card, cardLp);

        // Same row whether there's one trade or twelve — it just stays faint when you're at an end.
        LinearLayout nav = new LinearLayout(a);
        // Paging is reversed: back raises the index and forward lowers it, and the label shows
        // index plus one, such as "3 of 12 · SYM".
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(0, a.dp(10), 0, a.dp(10));
        TextView back = Ui.medium(a, "‹", 26, Ui.TEXT);
        TextView forward = Ui.medium(a, "›", 26, Ui.TEXT);
        back.setPadding(a.dp(16), 0, a.dp(16), 0);
        forward.setPadding(a.dp(16), 0, a.dp(16), 0);
        TextView label = Ui.text(a, "", 13, Ui.DIM, false);
        label.setGravity(Gravity.CENTER);
        nav.addView(back);
        nav.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(forward);
        sheet.addView(nav);

        // —— controls ——
        LinearLayout buttons = new LinearLayout(a);
        TextView replay = Ui.hollowButton(a, "▶  Replay", Ui.PURPLE);
        TextView share = Ui.hollowButton(a, "Share", Ui.GREEN);
        replay.setTextColor(0xFFB8B8B8);
        share.setTextColor(0xFFB8B8B8);
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(0, -2, 1);
        hl.rightMargin = a.dp(8);
        buttons.addView(replay, hl);
        buttons.addView(share, new LinearLayout.LayoutParams(0, -2, 1));
        sheet.addView(buttons);

        TextView save = Ui.hollowButton(a, "Save video", Ui.TEXT);
        save.setTextColor(0xFFB8B8B8);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-1, -2);
        sl.topMargin = a.dp(8);
        sheet.addView(save, sl);

        // Holds the save action for the trade on screen; rebuilt on every page.
        Runnable[] refreshSlot = new Runnable[1];
        // Holds the running replay, so paging to another trade can stop it cleanly.
        final ValueAnimator[] anim = {null};

        Runnable[] showTrade = {null};
        showTrade[0] = new LiveWatchTask(anim, trades, at, a, focus, image, label, back, forward, card, replay, share,
                refreshSlot, save);

        // Each handler moves one step and rebuilds the page. Out-of-range taps do nothing.
        back.setOnClickListener(new ClickRouter3(at, trades, showTrade, 20));
        forward.setOnClickListener(v -> {
            if (at[0] > 0) {
                at[0]--;
                showTrade[0].run();
            }
        });
        showTrade[0].run();
    }

    /**
     * LiveWatchTask 1: redraws the whole page for trades.get(at[0]) and rebinds every button, so
     * each listener captures only the trade now on screen.
     */
    static void bindTradePage(ValueAnimator[] anim, ArrayList<Book.Trade> trades, int[] at, MainActivity a,
                              Book.Trade focus, String image, TextView label, TextView older, TextView forward,
                              ImageView card, TextView replay, TextView share, Runnable[] refreshSlot, TextView save) {
        if (anim[0] != null) anim[0].cancel(); // a half-played animation must not repaint this page
        Book.Trade trade = trades.get(at[0]);
        Book.Trade buy = Discipline.buyOf(a.book, trade);
        // What went in is what came back minus the profit.
        double cost = trade.usd - trade.pnl;
        // For example usd 120 and pnl 20 give a cost of 100 and 20%. A cost of zero or
        // less shows 0% instead of dividing by it.
        double pct = cost > 0 ? trade.pnl / cost * 100 : 0;
        // Only the trade Share was tapped on uses the passed image.
        String img = trade == focus ? image : "";
        label.setText((at[0] + 1) + " of " + trades.size() + " · " + trade.symbol);
        // Arrows dim to 0.3 alpha at the ends but stay clickable. The click handlers below
        // ignore taps past either end.
        older.setAlpha(at[0] < trades.size() - 1 ? 1f : 0.3f);
        forward.setAlpha(at[0] > 0 ? 1f : 0.3f);

        // The cache key uses the pool and sell time, so two sells in one pool get separate
        // lines.
        String lineKey = trade.pool + ":" + trade.at;
        List<double[]> why = LINES.get(lineKey);
        // Zero means no matching buy was found, and that zero is passed on to Share.card
        // as the buy time.
        long buyAt = buy != null ? buy.at : 0;
        final Book.Trade ft = trade;
        final String fimg = img, fkey = lineKey;
        final long fbuy = buyAt;

        // Replay draws frames; share bakes the finished one.
        Consumer<Float> frame = f -> card.setImageBitmap(Share.card(a, ft.symbol, fimg, pct, ft.pnl,
                ft.side.startsWith("live-"), a.myHandle(), LINES.get(fkey), fbuy, ft.at, f));

        // Paints the finished card at once. The line argument may still be null until the
        // fetch below completes.
        frame.accept(1f);
        replay.setOnClickListener(new ActionClickListener4(anim, 18, frame));
        share.setOnClickListener(v -> Share.send(a, Share.card(a, ft.symbol, fimg, pct, ft.pnl,
                ft.side.startsWith("live-"), a.myHandle(), LINES.get(fkey), fbuy, ft.at, 1f),
                ft.symbol, pct));
        // The save listener reads refreshSlot at tap time, so setting the slot on the next
        // line still takes effect.
        save.setOnClickListener(new RunnablesClick(0, refreshSlot));
        refreshSlot[0] = new ShareTask(save, a, ft, fimg, pct, fkey, fbuy);

        // The market line around the buy and the sell, fetched once per trade.
        if (why == null && trade.pool != null) {
            // The window starts at the buy. Without a buy it starts one hour before the
            // sell.
            long from = buy != null ? buy.at : trade.at - 3_600_000L;
            long back = Math.max(1_200_000L, trade.at - from);
            // The window is padded by a quarter of the hold before the buy and half of it
            // after the sell, capped at now. Example: a 3 h hold gives buy-45 min to
            // sell+90 min.
            final long fl = from - back / 4, fhr = Math.min(System.currentTimeMillis(), trade.at + back / 2);
            // Continuing the example: 5.25 h is 18900 s, which is at most 6 h, so minute
            // candles are used. It is over 2 h, so they are aggregated in 5s.
            final long span = (fhr - fl) / 1000;
            // The span decides the candle size.
            String tf = span <= 6 * 3600L ? "minute" : span <= 72 * 3600L ? "hour" : "day";
            int limit = 1000, agg = "minute".equals(tf) && span > 2 * 3600L ? 5 : 1;
            String base = "https://api.geckoterminal.com/api/v2/networks/solana/pools/"
                    + trade.pool + "/ohlcv/" + tf;
            // before_timestamp is the window end in seconds plus 60, so the last minute is
            // still returned.
            String url = base + "?aggregate=" + agg + "&limit=" + limit
                    + "&currency=usd&before_timestamp=" + (fhr / 1000 + 60);
            Net.get(url, null, (json, err) -> {
                try {
                    // Any missing field, or a null body on error, throws here and is
                    // swallowed, so the card keeps its line-less drawing.
                    JSONArray bars = new JSONObject(json).getJSONObject("data")
                            .getJSONObject("attributes").getJSONArray("ohlcv_list");
                    List<double[]> rows = new ArrayList<>();
                    // Walks the response from its last element to its first, keeping only
                    // bars inside the window. Index 4 of each OHLCV row is the close.
                    for (int i = bars.length() - 1; i >= 0; i--) {
                        JSONArray b = bars.getJSONArray(i);
                        long t = b.getLong(0) * 1000;
                        if (t < fl || t > fhr) continue;
                        rows.add(new double[]{t, b.getDouble(4)});
                    }
                    // Fewer than two points cannot make a line, so nothing is cached and a
                    // later visit fetches again.
                    if (rows.size() >= 2) {
                        LINES.put(fkey, rows);
                        // Only paint it if this is still the trade on screen.
                        if (trades.get(at[0]) == ft)
                            card.setImageBitmap(Share.card(a, ft.symbol, fimg,
                                    pct, ft.pnl, ft.side.startsWith("live-"), a.myHandle(),
                                    rows, fbuy, ft.at, 1f));
                    }
                } catch (Exception ignored) {}
            });
        }
    }

    /** ClickRouter3 20: one step back through the sells. */
    static void stepNextTrade(int[] at, ArrayList trades, Runnable[] showTrade, View v) {
        if (at[0] < trades.size() - 1) {
            at[0]++;
            showTrade[0].run();
        }
    }

    /** ActionClickListener4 18: the trade card's replay; cancelling first means two quick taps never
     *  leave two animators painting the same ImageView. */
    static void startTradeReplay(ValueAnimator[] anim, Consumer frame, View v) {
        if (anim[0] != null) anim[0].cancel();
        anim[0] = ValueAnimator.ofFloat(0f, 1f);
        anim[0].setDuration(2200);
        anim[0].addUpdateListener(new AnimationBridge(frame, 1));
        anim[0].start();
    }

    /** AnimationBridge 1: one replay frame of the trade card. */
    static void forwardTradeProgress(Consumer frame, ValueAnimator u) { frame.accept((Float) u.getAnimatedValue()); }

    /** RunnablesClick 0: Save video runs the action of the page on screen. */
    static void runSlot(Runnable[] slot, View v) { slot[0].run(); }

    /** ShareTask 0: renders the trade's card video off the UI thread and reports the result on the main thread. */
    static void i(TextView save, MainActivity a, Book.Trade ft, String fimg,
                                              double pct, String fkey, long fbuy) {
        // Disabling the button blocks a second render of this sheet while the first is still
        // writing the cache file.
        save.setEnabled(false);
        save.setText("Making the video…");
        // Encoding blocks for the whole video, so it runs on its own thread.
        new Thread(new ShareTask(a, ft, fimg, pct, fkey, fbuy, save)).start();
    }

    /** ShareTask 1 (its own thread): the trade's video; any exception only leaves uri null. */
    static void d(TextView save, MainActivity a, Book.Trade ft, String fimg, double pct, String fkey, long fbuy) {
        Uri uri = null;
        try {
            // Each frame is redrawn with the current cached line, so a line fetched before
            // saving appears in the video.
            uri = video(a, (f, vf) -> Share.card(a, ft.symbol, fimg, pct, ft.pnl,
                    ft.side.startsWith("live-"), a.myHandle(), LINES.get(fkey), fbuy, ft.at, f, vf),
                    ft.symbol);
        } catch (Exception ignored) {}
        Net.MAIN.post(new UriTask(save, a, uri, 1));
    }

    /**
     * Restores the button, then reports success or failure depending only on whether a Uri came
     * back.
     */
    static void showTradeSaveResult(TextView save, MainActivity a, Uri uri) {
        save.setEnabled(true);
        save.setText("Save video");
        Picks.Note.make(a, uri != null ? "Saved to Movies/Raldaria." : "Couldn't make the video on this phone.",
                1).show();
    }

    // ────────── closed-positions share sheet ──────────

    /** One card frame at progress p, drawn over a background video frame or null. */
    public interface Frame { Bitmap at(float p, Bitmap video); }

    /** Opens the share sheet on the given closed positions, starting at index start. */
    public static void openClosed(MainActivity a, List<Closed> all, int start) {
        // A null or empty list opens nothing.
        List<Closed> showing = all;
        if (showing == null || showing.isEmpty()) return;

        // The start index is clamped into range, for example 7 with five positions gives 4, and -1
        // gives 0.
        int[] at = {Math.max(0, Math.min(showing.size() - 1, start))};
        ViewGroup sheet = a.openSheet();

        ImageView card = new ImageView(a);
        card.setAdjustViewBounds(true);
        int side = Math.min(a.getResources().getDisplayMetrics().widthPixels - a.dp(28),
                (int) (a.getResources().getDisplayMetrics().heightPixels * 0.50f));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(side, side);
        cardLp.gravity = Gravity.CENTER_HORIZONTAL;
        sheet.addView(card, cardLp);

        LinearLayout nav = new LinearLayout(a);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        nav.setPadding(0, a.dp(10), 0, a.dp(10));
        TextView back = Ui.medium(a, "‹", 26, Ui.TEXT);
        TextView forward = Ui.medium(a, "›", 26, Ui.TEXT);
        back.setPadding(a.dp(16), 0, a.dp(16), 0);
        forward.setPadding(a.dp(16), 0, a.dp(16), 0);
        TextView label = Ui.text(a, "", 13, Ui.DIM, false);
        label.setGravity(Gravity.CENTER);
        nav.addView(back);
        nav.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        nav.addView(forward);
        sheet.addView(nav);

        LinearLayout buttons = new LinearLayout(a);
        TextView replay = Ui.hollowButton(a, "▶  Replay", Ui.PURPLE);
        TextView share = Ui.hollowButton(a, "Share", Ui.GREEN);
        replay.setTextColor(0xFFB8B8B8);
        share.setTextColor(0xFFB8B8B8);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, -2, 1);
        bl.rightMargin = a.dp(8);
        buttons.addView(replay, bl);
        buttons.addView(share, new LinearLayout.LayoutParams(0, -2, 1));
        sheet.addView(buttons);

        TextView save = Ui.hollowButton(a, "Save video", Ui.TEXT);
        save.setTextColor(0xFFB8B8B8);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-1, -2);
        sl.topMargin = a.dp(8);
        sheet.addView(save, sl);

        // Column under the buttons that lists every buy and sell making up the position. It is
        // rebuilt on each page.
        LinearLayout parts = a.column();
        parts.setPadding(a.dp(4), a.dp(14), a.dp(4), a.dp(6));
        sheet.addView(parts);

        final ValueAnimator[] anim = {null};
        final Runnable[] page = {null};
        page[0] = new ViewsRunnable(anim, showing, at, a, label, back, forward, card, replay, share, save, parts);

        back.setOnClickListener(new ClickRouter3(at, showing, page, 19));
        forward.setOnClickListener(v -> {
            if (at[0] > 0) {
                at[0]--;
                page[0].run();
            }
        });
        page[0].run();
    }

    /**
     * ViewsRunnable 0: the page for showing.get(at[0]), the same paging scheme as the trade sheet.
     * Buy and sell times are passed as arrays so the card can mark each fill.
     */
    static void showClosedPage(ValueAnimator[] anim, List<Closed> showing, int[] at, MainActivity a, TextView label,
                               TextView back, TextView forward, ImageView card, TextView replay, TextView share,
                               TextView save, LinearLayout parts) {
        if (anim[0] != null) anim[0].cancel();
        Closed c = showing.get(at[0]);
        String img = imageOf(a, c);
        double pct = c.pct();
        // Lists of boxed times are unboxed into arrays for Share.card.
        long[] buyAt = times(c.buyAt);
        long[] sellAt = times(c.sellAt);

        label.setText((at[0] + 1) + " of " + showing.size() + " · " + c.symbol);
        back.setAlpha(at[0] < showing.size() - 1 ? 1f : 0.3f);
        forward.setAlpha(at[0] > 0 ? 1f : 0.3f);

        String lineKey = "c:" + c.key();
        // Replay draws frames; share bakes the finished one.
        final Closed fc = c;
        final String fimg = img, fkey = lineKey;
        final long[] fbuy = buyAt, fsell = sellAt;
        FloatConsumer frame = new FloatConsumer(card, a, fc, fimg, pct, fkey, fbuy, fsell);

        // Draws the finished card before any line fetch starts.
        frame.accept(1f);
        replay.setOnClickListener(new ActionClickListener4(anim, 17, frame));
        share.setOnClickListener(v -> Share.send(a, Share.card(a, fc.symbol, fimg, pct, fc.pnl,
                fc.real, a.myHandle(), LINES.get(fkey), fbuy, fsell, 1f, null), fc.symbol, pct));
        save.setOnClickListener(new ExitsClickListener(a, fc, fimg, pct, fkey, fbuy, fsell, save));

        // Clears the rows left over from the previous page before adding this one's.
        parts.removeAllViews();
        TextView psum = Ui.text(a, c.parts(), 13, Ui.DIM, false);
        psum.setPadding(0, 0, 0, a.dp(6));
        parts.addView(psum);
        for (int i = 0; i < c.buyAt.size(); i++)
            parts.addView(piece(a, true, c.buyAt.get(i), c.buyUsd.get(i), 0, 0));
        for (int i = 0; i < c.sellAt.size(); i++) {
            // What this sell put in is what came back minus its profit. For example 150
            // back with 50 pnl gives 100 put in, or 50%.
            double put = c.sellBack.get(i) - c.sellPnl.get(i);
            parts.addView(piece(a, false, c.sellAt.get(i), c.sellBack.get(i),
                    c.sellPnl.get(i), put > 0 ? c.sellPnl.get(i) / put * 100 : 0));
        }

        // Lines are fetched once per position. Later visits use the cached line drawn just
        // above.
        if (LINES.get(lineKey) != null) return;
        // From before the first buy to a while after the close.
        long first = c.buyAt.isEmpty() ? c.closed - 3_600_000L : c.opened;
        // The hold is at least 20 minutes. With no buys, the window starts one hour before
        // the close.
        long spanMs = Math.max(20 * 60_000L, c.closed - first);
        long fromMs = first - spanMs / 4;
        long toMs = Math.min(System.currentTimeMillis(), c.closed + spanMs / 2);
        // Window length in seconds, never under 60, which picks the candle step below.
        long sec = Math.max(60, (toMs - fromMs) / 1000);
        // Caches the line, then repaints only if the user has not paged away from c.
        ListConsumer onLine = new ListConsumer(lineKey, showing, at, c, frame);
        // GeckoTerminal is the fallback when the Jupiter chart has too little.
        Runnable gecko = new ShareRunnable(fromMs, toMs, sec, onLine, c);
        // Without a mint the first chart cannot be asked, so the pool-based source is
        // tried directly.
        if (c.mint.isEmpty()) {
            gecko.run();
            return;
        }
        // Picks the step from the window length. 2 h or less uses 60 s, 8 h or less 300 s,
        // one day or less 900 s, 20 days or less one hour, and anything longer one day.
        long step;
        if (sec <= 7200) step = 60;
        else if (sec <= 28800) step = 300;
        else if (sec <= 86400) step = 900;
        else if (sec <= 1728000) step = 3600;
        else step = 86400;
        String interval = step == 60 ? "1_MINUTE" : step == 300 ? "5_MINUTE"
                : step == 900 ? "15_MINUTE" : step == 3600 ? "1_HOUR" : "1_DAY";
        // For example an 18900 s window gives step 300 and 63 + 3 = 66 candles, never more
        // than 1000.
        int candles = (int) Math.min(1000, sec / step + 3);
        String url = "https://datapi.jup.ag/v2/charts/" + c.mint + "?interval=" + interval + "&to=" + toMs
                + "&candles=" + candles + "&type=price&quote=usd";
        // The "to" parameter is sent in milliseconds, while candle times come back in
        // seconds and are scaled by 1000 below.
        Net.get(url, null, (json, err) -> {
            List<double[]> rows = new ArrayList<>();
            try {
                JSONArray bars = new JSONObject(json).getJSONArray("candles");
                for (int i = 0; i < bars.length(); i++) {
                    JSONObject b = bars.getJSONObject(i);
                    long t = b.getLong("time") * 1000;
                    // Keeps one extra step before the window start, so the candle that
                    // covers the start is not dropped.
                    if (t >= fromMs - 1000 * step && t <= toMs) rows.add(new double[]{t, b.getDouble("close")});
                }
            } catch (Exception ignored) {}
            // A parse failure or a short answer both fall back to the other source.
            if (rows.size() >= 2) onLine.accept(rows);
            else gecko.run();
        });
    }

    /** ClickRouter3 19: one step back through the positions. */
    static void stepNextClosed(int[] at, List showing, Runnable[] page, View v) {
        if (at[0] < showing.size() - 1) {
            at[0]++;
            page[0].run();
        }
    }

    /** FloatConsumer: the closed position's card at progress p. */
    static void drawClosedCard(ImageView card, MainActivity a, Closed fc, String fimg, double pct, String fkey,
                               long[] fbuy, long[] fsell, Float p) {
        card.setImageBitmap(Share.card(a, fc.symbol, fimg, pct, fc.pnl,
                fc.real, a.myHandle(), LINES.get(fkey), fbuy, fsell, p, null));
    }

    /** ActionClickListener4 17: the position card's replay. */
    static void startClosedReplay(ValueAnimator[] anim, FloatConsumer frame, View v) {
        if (anim[0] != null) anim[0].cancel();
        anim[0] = ValueAnimator.ofFloat(0f, 1f);
        anim[0].setDuration(2200);
        anim[0].addUpdateListener(new AnimationBridge(frame, 0));
        anim[0].start();
    }

    /** AnimationBridge 0: one replay frame of the position card. */
    static void forwardClosedProgress(Consumer frame, ValueAnimator u) { frame.accept((Float) u.getAnimatedValue()); }

    /** ListConsumer 1: a price line for the position, cached; repainted only if it is still on screen. */
    static void onShareList(String lineKey, List showing, int[] at, Closed c, FloatConsumer frame, List pts) {
        LINES.put(lineKey, pts);
        if (showing.get(at[0]) == c) frame.accept(1f);
    }

    /** ExitsClickListener 1: renders the closed position's card video off the UI thread and reports the result on the main thread. */
    static void startClosedVideoRender(TextView save, MainActivity a, Closed fc, String fimg,
                                               double pct, String fkey, long[] fbuy, long[] fsell, View v) {
        // Same flow as the trade render, but it passes buy and sell time arrays.
        save.setEnabled(false);
        save.setText("Making the video…");
        new Thread(new ArgRunner(a, fc, fimg, pct, fkey, fbuy, fsell, save)).start();
    }

    /** ArgRunner 0 (its own thread): the position's video. */
    static void exportClosedVideo(MainActivity a, Closed fc, String fimg, double pct, String fkey,
                                  long[] fbuy, long[] fsell, TextView save) {
        Uri uri = null;
        try {
            uri = video(a, (f, vf) -> Share.card(a, fc.symbol, fimg, pct, fc.pnl, fc.real,
                    a.myHandle(), LINES.get(fkey), fbuy, fsell, f, vf), fc.symbol);
        } catch (Exception ignored) {}
        Net.MAIN.post(new UriTask(save, a, uri, 2));
    }

    /** UriTask 2: the position's video is saved, reported as the trade's is. */
    static void showClosedSaveResult(TextView save, MainActivity a, Uri uri) { showTradeSaveResult(save, a, uri); }

    /** GeckoTerminal candles for the position's pool, looking the pool up from the mint if needed. */
    static void fetchClosedCandles(long fromMs, long toMs, long sec,
                                           Consumer<List<double[]>> onLine, Closed c) {
        // Shared by both pool paths below.
        ShareConsumer go = new ShareConsumer(fromMs, toMs, sec, onLine);
        // A stored pool equal to the mint is not a usable pool id, so that case, like a missing
        // pool, goes through the mint lookup.
        if (c.pool != null && !c.pool.isEmpty() && !c.pool.equals(c.mint)) go.accept(c.pool);
        else poolOf(c.mint, go);
    }

    /** ShareConsumer: candles for one pool; a null or empty pool ends quietly, so no line is
     *  drawn and nothing is cached. */
    static void fetchPoolCandles(long fromMs, long toMs, long sec, Consumer onLine, String pool) {
        if (pool == null || pool.isEmpty()) return;
        // Uses the same thresholds as the trade sheet: minute candles up to 6 h, in 5-minute
        // groups past 2 h, hourly up to 72 h, daily beyond.
        String tf = sec <= 6 * 3600 ? "minute" : sec <= 72 * 3600 ? "hour" : "day";
        int limit = 1000, agg = "minute".equals(tf) && sec > 2 * 3600 ? 5 : 1;
        String base = "https://api.geckoterminal.com/api/v2/networks/solana/pools/" + pool + "/ohlcv/" + tf;
        String url = base + "?aggregate=" + agg + "&limit=" + limit + "&currency=usd&before_timestamp="
                + (toMs / 1000 + 60);
        Net.get(url, null, (json, err) -> {
            try {
                JSONArray bars = new JSONObject(json).getJSONObject("data")
                        .getJSONObject("attributes").getJSONArray("ohlcv_list");
                List<double[]> rows = new ArrayList<>();
                for (int i = bars.length() - 1; i >= 0; i--) {
                    JSONArray b = bars.getJSONArray(i);
                    long t = b.getLong(0) * 1000;
                    if (t < fromMs || t > toMs) continue;
                    rows.add(new double[]{t, b.getDouble(4)});
                }
                // Only calls back with at least two points, so onLine never caches a line that
                // cannot be drawn.
                if (rows.size() >= 2) onLine.accept(rows);
            } catch (Exception ignored) {}
        });
    }

    /**
     * An empty list gives an empty array.
     */
    public static long[] times(List<Long> l) {
        long[] out = new long[l.size()];
        for (int i = 0; i < out.length; i++) out[i] = l.get(i);
        return out;
    }

    /**
     * Prefers the image of a still-open position in that pool, then the image saved for the pool,
     * then the picture looked up by mint.
     */
    public static String imageOf(MainActivity a, Closed c) {
        Book.Pos live = c.pool == null ? null : a.book.pos.get(c.pool);
        if (live != null && live.image != null && !live.image.isEmpty()) return live.image;
        JSONObject saved = c.pool == null ? null : a.book.saved.get(c.pool);
        if (saved != null && !saved.optString("image").isEmpty()) return saved.optString("image");
        return Img.mintPic(a, c.mint);
    }

    /** One finished buy or sell, as a row: a badge, when it happened, how much
     *  moved, and — for sells — whether it paid. */
    public static LinearLayout piece(MainActivity a, boolean buy, long at, double usd, double pnl, double pct) {
        // One row holds the badge, then a weighted time column that takes the spare width, then a
        // right-aligned money column.
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, a.dp(5), 0, a.dp(5));

        TextView badge = Ui.medium(a, buy ? "Bought" : "Sold", 12,
                buy ? Ui.GREEN : Ui.RED);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(a.dp(10), a.dp(3), a.dp(10), a.dp(3));
        // The outline is the badge color at 0.55 alpha over a transparent fill. The 999 radius
        // gives a pill shape.
        badge.setBackground(Ui.box(a, Color.TRANSPARENT, Ui.alpha(buy ? Ui.GREEN : Ui.RED, 0.55f), 999));
        badge.setMinWidth(a.dp(70));
        badge.setSingleLine(true);
        row.addView(badge, new LinearLayout.LayoutParams(-2, -2));

        TextView when = Ui.text(a, MainActivity.ago(at), 12.5f, Ui.DIM, false);
        when.setPadding(a.dp(10), 0, 0, 0);
        row.addView(when, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout right = a.column();
        right.setGravity(Gravity.END);
        // The amount is always green. Only the profit line below is colored by sign.
        TextView money = Ui.medium(a, Ui.money(usd) + (buy ? " put in" : " back"),
                13.5f, Ui.GREEN);
        money.setGravity(Gravity.END);
        right.addView(money);
        if (!buy) {
            // Profit under half a cent is shown dimmed rather than red or green, so rounding noise
            // does not read as a loss.
            TextView profit = Ui.text(a, Ui.signedMoney(pnl) + " · " + Ui.pct(pct), 12,
                    Math.abs(pnl) < 0.005 ? Ui.DIM : (pnl < 0 ? Ui.RED : Ui.GREEN), false);
            profit.setGravity(Gravity.END);
            right.addView(profit);
        }
        row.addView(right);
        return row;
    }

    /** The top pool a token trades in, from GeckoTerminal, cached per mint. */
    public static void poolOf(String mint, Consumer<String> onPool) {
        // A missing mint reports null at once, without a request.
        if (mint == null || mint.isEmpty()) { onPool.accept(null); return; }
        // A cache hit answers synchronously on the caller's thread.
        if (POOLS.containsKey(mint)) { onPool.accept(POOLS.get(mint)); return; }
        String url = "https://api.geckoterminal.com/api/v2/networks/solana/tokens/multi/" + mint + "?include=top_pools";
        Net.get(url, null, new ConsumerDoneHandler(mint, 1, onPool));
    }

    /** ConsumerDoneHandler 1: the top pool's id, kept for the mint; null when it couldn't be read. */
    static void onPoolLookup(String mint, Consumer onPool, String json, Exception err) {
        String pool = null;
        try {
            JSONArray data = new JSONObject(json).getJSONArray("data");
            if (data.length() > 0) {
                // Takes the first top pool's id and strips the "solana_" prefix to get the
                // bare pool address.
                JSONObject top = data.getJSONObject(0).getJSONObject("relationships")
                        .getJSONObject("top_pools");
                JSONArray pools = top.optJSONArray("data");
                if (pools != null && pools.length() > 0)
                    pool = pools.getJSONObject(0).optString("id").replace("solana_", "");
            }
        } catch (Exception ignored) {}
        // Every outcome calls onPool, with null on failure, so callers must accept null.
        if (pool != null && !pool.isEmpty()) POOLS.put(mint, pool);
        onPool.accept(pool);
    }

    /** Encodes five seconds of the card at 30 fps over the chosen background clip, if any,
     *  and copies it into Movies/Raldaria. Returns null when nothing usable was written. */
    public static Uri video(MainActivity a, Frame frame, String symbol) throws IOException {
        // Always writes to the same cache file, which is overwritten on each render and copied out
        // at the end.
        File out = new File(a.getCacheDir(), "card.mp4");
        // Square 1080×1080 H.264 at 30 fps and 6 Mbit/s, with a keyframe every second and input
        // taken from a Surface rather than byte buffers.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1080, 1080);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 6000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        Surface input = null;
        MediaMuxer muxer;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be created after configure and before start.
            input = codec.createInputSurface();
            codec.start();
            // The muxer is not started here. It can only start once the encoder reports its output
            // format.
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            codec.release();
            if (input != null) input.release();
            throw e;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // The chosen background clip, looped under the card when it can be read.
        File clip = CardStyle.vidFile(a);
        // When the clip is missing or unreadable, the reader stays null and frames are drawn
        // without a background.
        MediaMetadataRetriever clipReader = null;
        long clipMs = 0;
        if (clip.exists()) {
            clipReader = new MediaMetadataRetriever();
            try {
                clipReader.setDataSource(clip.getAbsolutePath());
                // A missing or non-numeric duration throws here and disables the clip.
                clipMs = Long.parseLong(clipReader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                clipReader.release();
                clipReader = null;
                clipMs = 0;
            }
        }

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int index = 0;
        boolean muxing = false;
        long written = 0;
        int track = -1;
        try {
            // 150 frames at 30 fps; one more pass signals the end and drains the encoder.
            frames:
            while (index <= 150) {
                // Frames 0 to 149 are drawn. Pass 150 only signals end of input.
                if (index < 150) {
                    float t = (float) index / 30;
                    // Progress reaches 1 at 2.4 s, which is frame 72. The remaining 2.6 s hold the
                    // finished card.
                    float p = Math.min(1f, t / 2.4f);
                    Bitmap bg = null;
                    if (clipReader != null && clipMs > 0) {
                        // Loops the clip by wrapping the time, given in microseconds. For example
                        // t = 3.5 s on a 2000 ms clip reads 1500 ms.
                        Bitmap raw = clipReader.getScaledFrameAtTime((long) (t * 1000f % clipMs) * 1000L,
                                MediaMetadataRetriever.OPTION_CLOSEST, 1080, 1080);
                        if (raw != null) bg = CardStyle.cover(raw, 1080);
                    }
                    // The card is drawn over the background frame, or over nothing when bg is
                    // null.
                    Bitmap still = frame.at(p, bg);
                    Canvas canvas = input.lockHardwareCanvas();
                    try {
                        canvas.drawBitmap(still, 0f, 0f, paint);
                    } finally {
                        // Posting the canvas queues this frame for the encoder, and the finally
                        // block posts it even if drawing fails.
                        input.unlockCanvasAndPost(canvas);
                    }
                } else {
                    codec.signalEndOfInputStream();
                }
                // Take what the encoder has ready; after the last frame, wait for end of stream.
                while (true) {
                    // While frames remain, polling does not wait. After end of input it waits 10
                    // ms per try.
                    int idx = codec.dequeueOutputBuffer(info, index < 150 ? 0 : 10_000);
                    // While frames remain, an empty poll breaks out to draw the next frame. After
                    // end of input it keeps polling until end of stream arrives.
                    if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        if (index >= 150) continue;
                    } else {
                        if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // The track and muxer start here because the output format is only
                            // known once the encoder reports it.
                            track = muxer.addTrack(codec.getOutputFormat());
                            muxer.start();
                            muxing = true;
                            continue;
                        }
                        // Other negative status codes carry no data and are skipped.
                        if (idx < 0) continue;
                        ByteBuffer buf = codec.getOutputBuffer(idx);
                        // Codec setup data is not written as a sample.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                        if (info.size > 0 && muxing && buf != null) {
                            // Times are rebuilt from the count of written samples, so sample 45
                            // gets 1,500,000 µs. Data arriving before the muxer starts is dropped.
                            info.presentationTimeUs = written * 1_000_000L / 30;
                            ((Buffer) buf).position(info.offset);
                            ((Buffer) buf).limit(info.offset + info.size);
                            muxer.writeSampleData(track, buf, info);
                            written++;
                        }
                        codec.releaseOutputBuffer(idx, false);
                        // Without end of stream, the loop keeps draining. With it, index jumps to
                        // 151 and the increment below makes 152, which ends the outer loop.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) continue;
                        index = 151;
                    }
                    index++;
                    continue frames;
                }
            }
        } finally {
            // Release runs on every path. The muxer is stopped only if it was started, because
            // stopping an unstarted muxer throws.
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();
            input.release();
            if (muxing) {
                try { muxer.stop(); } catch (Exception ignored) {}
            }
            muxer.release();
            if (clipReader != null) {
                try { clipReader.release(); } catch (Exception ignored) {}
            }
        }

        // No started muxer, or a file under 1000 bytes, counts as nothing usable.
        if (!muxing || out.length() < 1000) return null;
        ContentValues values = new ContentValues();
        // The name is built from the symbol lowercased and stripped to letters and digits, plus
        // Unix seconds. For example "BONK!" gives raldaria-bonk-<seconds>.mp4.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "raldaria-"
                + (symbol == null ? "trade" : symbol.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", ""))
                + "-" + System.currentTimeMillis() / 1000 + ".mp4");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // The Movies/Raldaria subfolder is only requested on Android 10 and later. Earlier versions
        // get the default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Raldaria");
        Uri uri = a.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return null;
        // Copies the cache file into the new entry in 64 KB chunks. An I/O failure here throws out
        // of this method.
        try (OutputStream os = a.getContentResolver().openOutputStream(uri);
             FileInputStream in = new FileInputStream(out)) {
            byte[] chunk = new byte[64 * 1024];
            int n;
            while ((n = in.read(chunk)) > 0) os.write(chunk, 0, n);
        } catch (IOException | RuntimeException e) {
            a.getContentResolver().delete(uri, null, null);
            throw e;
        }
        return uri;
    }

}
