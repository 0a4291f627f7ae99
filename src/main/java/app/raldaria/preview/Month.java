/*
 * Builds a monthly review of closed trades from a Book. `of` folds one calendar month into a Data
 * value holding per-day P&L and counts, win and loss tallies, the best day and the in-scope
 * trades. `card` lays out the navigation header, the Grid, weekly totals and a per-coin section,
 * and they share mutable `ym` and Runnable holders so one refresh updates them all. Tapping a day
 * opens a sheet with its trades, a note kept in "daynotes" and journal fields kept in
 * "dayjournal". `draw` paints the calendar, and `frame` composes one 1080x1920 replay image at
 * time t; Player, the PNG export and the MP4 encoder all reuse `frame`.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Monthly review: day journal, calendar, animated replay, shareable picture. */
final class Month {
    /** Monthly grid inside the card — draws the month's day tiles and answers taps on a day. */
    public static final class Grid extends View {
        /**
         * Paint and RectF are reused on every draw instead of allocated in onDraw; draw() changes
         * their style, size and alignment each time.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();
        /**
         * Null until refreshMonth assigns it; while null nothing is drawn and taps are ignored.
         */
        Data data;
        Month.OnDay onDay;

        public Grid(Context c) { super(c); }

        @Override public void onDraw(Canvas canvas) {
            if (data != null)
                Month.draw(canvas, data, getWidth(), getHeight(), data.days,
                        getResources().getDisplayMetrics().density, p, r);
        }

        /**
         * ACTION_DOWN must return true, or the view would not receive the ACTION_UP that carries
         * the tap; every other action returns false.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) return true;
            if (e.getAction() == MotionEvent.ACTION_UP && data != null) {
                // Must match the geometry in draw(): the header takes 11% of the height, then 7
                // columns by 6 rows. Example: 700x250 gives head 27.5, cellW 100, cellH about
                // 37.1.
                float head = getHeight() * 0.11f, cellW = (float) getWidth() / 7f,
                        cellH = (getHeight() - head) / 6f;
                int c = (int) (e.getX() / cellW), row = (int) ((e.getY() - head) / cellH);
                // The grid position minus the firstDow offset gives the day. Example: firstDow 3,
                // tap at row 0, column 3 gives 0 + 3 - 3 + 1 = 1. Leading blank cells give 0 or
                // less, and trailing cells exceed days; the check below drops both.
                int day = row * 7 + c - data.firstDow + 1;
                // The y test is needed because the int cast truncates toward zero, so a tap
                // slightly inside the header would otherwise land in row 0.
                if (e.getY() > head && day >= 1 && day <= data.days && onDay != null) onDay.day(day);
                return true;
            }
            return false;
        }
    }

    /** Receives the day of the month that was tapped. */
    public interface OnDay {
        /**
         * Receives a 1-based day within Data.days.
         */
        void day(int day);
    }

    /** Animation surface — draws the frame for the current time {@code t}, choreography in {@link Month#frame}. */
    public static final class Player extends View {
        /**
         * Data and handle are fixed at construction; only t changes, set by the replay's animator.
         */
        final Data d; final String handle;
        /**
         * Seconds into the replay, from 0 to LEN.
         */
        float t;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();

        public Player(Context c, Month.Data d, String h) { super(c); this.d = d; handle = h; }

        @Override public void onDraw(Canvas canvas) {
            // 9:16 renderer fit-centered in the view — picture and video match pixel for pixel.
            float s = Math.min(getWidth() / Month.W, getHeight() / Month.H);
            // save/restore keeps the translate and scale from leaking into later drawing on this
            // canvas.
            canvas.save();
            canvas.translate((getWidth() - Month.W * s) / 2f, (getHeight() - Month.H * s) / 2f);
            canvas.scale(s, s);
            Month.frame(canvas, d, t, handle, p, r);
            canvas.restore();
        }
    }

    /** Replay length in seconds. */
    static final float LEN = 12f;
    /**
     * Floats so Player's divisions stay floating point; they are cast to int for bitmap and
     * encoder sizes.
     */
    static final float W = 1080f, H = 1920f;                 // vertical 9:16
    private Month() {}

    /** A month's numbers as one value. */
    public static final class Data {
        /**
         * month is the 0-based Calendar month, firstDow counts from Sunday = 0, and bestDay stays
         * 0 when no day has trades.
         */
        int year, month, days, firstDow, wins, losses, bestDay;
        boolean real;
        /**
         * Starts at negative infinity so the first traded day becomes best even when it lost
         * money.
         */
        double total, bestPnl = Double.NEGATIVE_INFINITY;
        String who;   // whose book this is, or null for your own — drives the title.
        /** Days carrying the small note marker — loaded with the month, toggled in place when a note changes. */
        Set<Integer> notes;
        /**
         * Indexed by day of month 1..31; index 0 is never written.
         */
        final double[] day = new double[32];
        final int[] count = new int[32];
        /**
         * Filled by `of` walking the book from its last entry to its first, so the order is the
         * reverse of book order.
         */
        final List<Book.Trade> trades = new ArrayList<>();
    }

    /** Aggregate one (year,month) view of the book: by-day P&L + count, counters, best day, each in-scope close (live or practice, newest-first). */
    public static Data of(Book book, int year, int month, boolean liveFilter) {
        // A cleared Calendar zeroes the time fields, so lo is midnight on day 1 in the default
        // time zone.
        Data d = new Data();
        d.year = year; d.month = month; d.real = liveFilter;
        Calendar c = Calendar.getInstance(); c.clear(); c.set(year, month, 1);
        d.days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs 1 (Sunday) to 7, hence the minus one.
        d.firstDow = c.get(Calendar.DAY_OF_WEEK) - 1;                // Sunday = 0
        // hi is midnight on the first of the next month, making the range half-open [lo, hi); for
        // December, adding a month rolls into the next year's January.
        long lo = c.getTimeInMillis(); c.add(Calendar.MONTH, 1); long hi = c.getTimeInMillis();
        Calendar t = Calendar.getInstance();
        // Walking backwards makes d.trades the reverse of book order.
        for (int i = book.trades.size() - 1; i >= 0; i--) {
            Book.Trade x = book.trades.get(i);
            // Skips trades outside the month, buys (sides ending in "buy"), and trades whose
            // "live-" prefix does not match the requested scope.
            if (x.at < lo || x.at >= hi || x.side.endsWith("buy") || x.side.startsWith("live-") != liveFilter) continue;
            t.setTimeInMillis(x.at); int day = t.get(Calendar.DAY_OF_MONTH);
            d.day[day] += x.pnl; d.count[day]++; d.total += x.pnl;
            // Half a cent is the win/loss threshold; trades within ±0.005 count as neither but
            // still add to the day's count and total.
            if (x.pnl > 0.005) d.wins++; else if (x.pnl < -0.005) d.losses++;
            d.trades.add(x);
        }
        // Only days with trades compete, and the strict > keeps the earliest day on a tie; a month
        // with no closes leaves bestDay 0.
        for (int i = 1; i <= d.days; i++) if (d.count[i] > 0 && d.day[i] > d.bestPnl) { d.bestPnl = d.day[i]; d.bestDay = i; }
        return d;
    }

    public static String name(int month) {
        // Locale.US keeps English month names whatever the device language; month must be a 0..11
        // index.
        return new DateFormatSymbols(Locale.US).getMonths()[month];
    }

    /** The month card: month navigation, calendar grid, weekly totals, your coins and the Play month button. */
    public static View card(MainActivity a) {
        LinearLayout col = a.column();
        col.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12));
        col.setBackground(Ui.box(a, 0xFF0C0C0C, Ui.LINE, 12f));

        Calendar now = Calendar.getInstance();
        // A two-slot array {year, month} so the lambdas can change it; navigation, refresh and the
        // coin sheet all read this same array.
        int[] ym = new int[]{now.get(Calendar.YEAR), now.get(Calendar.MONTH)};
        LinearLayout head = row(a, Gravity.CENTER_VERTICAL);
        TextView prev = Ui.medium(a, "\u2039", 22f, Ui.TEXT);
        TextView next = Ui.medium(a, "\u203a", 22f, Ui.TEXT);
        prev.setPadding(a.dp(4), 0, a.dp(14), 0); next.setPadding(a.dp(14), 0, a.dp(4), 0);
        TextView mn = Ui.medium(a, "", 15.5f, 0xFFB8B8B8);
        TextView total = Ui.medium(a, "", 15f, Ui.GREEN); total.setGravity(Gravity.END);
        head.addView(prev); head.addView(mn); head.addView(next);
        head.addView(total, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        col.addView(head);

        Month.Grid grid = new Month.Grid(a);
        // The grid has a fixed height of 250dp, and draw() divides that height into the header
        // plus six rows.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(250));
        gp.topMargin = a.dp(10); col.addView(grid, gp);
        LinearLayout weeks = new LinearLayout(a);
        weeks.setPadding(0, a.dp(8), 0, 0);
        col.addView(weeks);
        // A one-slot mutable flag captured by lambdas: false is "This month", true is "All time".
        final boolean[] allCoins = {false};
        LinearLayout coinsBox = a.column();
        coinsBox.setPadding(0, a.dp(12), 0, 0);
        col.addView(coinsBox);
        TextView play = Ui.hollowButton(a, "Play month", Ui.PURPLE);
        play.setTextColor(0xFFB8B8B8);
        LinearLayout.LayoutParams srp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        srp.topMargin = a.dp(10);
        col.addView(play, srp);
        // The coins section is rebuilt on its own when its scope changes, and after every month refresh.
        final Runnable[] refreshCoins = new Runnable[1];
        Runnable refresh = () -> refreshMonth(a, ym, grid, mn, total, play, weeks, refreshCoins);
        refreshCoins[0] = () -> renderGrid(coinsBox, grid, a, allCoins, refreshCoins, ym);

        prev.setOnClickListener(v -> previousMonth(ym, refresh, v));

        next.setOnClickListener(v -> nextMonth(ym, refresh, v));
        // One tap opens one day's trades and its journal.
        grid.onDay = new CallbackForwarder(a, 0, grid);
        col.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {}
        });
        play.setOnClickListener(v -> playMonth(grid, a, v));
        // The first refresh loads the current month before the card is returned.
        refresh.run();
        return col;
    }

    private static LinearLayout row(MainActivity a, int gravity) {
        LinearLayout l = new LinearLayout(a); l.setGravity(gravity); return l;
    }

    /** Load the shown month into the grid, header and weekly totals, then rebuild the coins section. */
    static void refreshMonth(MainActivity a, int[] ym, Month.Grid grid, TextView mn, TextView total,
            TextView play, LinearLayout weeks, Runnable[] refreshCoins) {
        // a.live() is read on every refresh, so a scope change shows after the next refresh.
        Month.Data d = of(a.book, ym[0], ym[1], a.live());
        // The note set is rebuilt from preferences by reading each day's note, so the grid markers
        // match what is stored.
        d.notes = new HashSet<>();
        for (int i = 1; i <= d.days; i++) if (!note(a, d, i).isEmpty()) d.notes.add(i);
        grid.data = d;
        grid.invalidate();
        // The header shows the month name and year, plus a practice marker when the scope is not
        // live.
        mn.setText(name(ym[1]) + " " + ym[0] + (d.real ? "" : "  \u00b7 practice"));
        // The total is blank for months without closes; it turns red only below -0.005.
        total.setText(d.trades.isEmpty() ? "" : Ui.signedMoney(d.total));
        total.setTextColor(d.total < -0.005 ? Ui.RED : Ui.GREEN);
        // Play is dimmed but still clickable; playMonth reports the empty case.
        play.setAlpha(d.trades.isEmpty() ? 0.45f : 1f);
        weeks.removeAllViews();
        // Ceiling of (firstDow + days) / 7. Example: firstDow 6 and 31 days give 43 / 7 = 6 rows;
        // firstDow 0 and 28 days give 34 / 7 = 4.
        int rows = (d.firstDow + d.days + 6) / 7;
        for (int w = 0; w < rows; w++) {
            double sum = 0; int n = 0;
            for (int i = 1; i <= d.days; i++) {
                // Day i belongs to week w when its grid index lands in row w, the same row draw()
                // puts it in.
                if ((d.firstDow + i - 1) / 7 == w) { sum += d.day[i]; n += d.count[i]; }
            }
            LinearLayout cell = a.column();
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(a.dp(2), a.dp(5), a.dp(2), a.dp(5));
            cell.setBackground(Ui.box(a, 0xFF0D0D0D,
                    n == 0 ? Ui.LINE : Ui.alpha(sum < -0.005 ? Ui.RED : Ui.GREEN, 0.45f), 8f));
            TextView label = Ui.text(a, "Week " + (w + 1), 10.5f, Ui.DIM, false);
            label.setGravity(Gravity.CENTER);
            cell.addView(label);
            // Drops any ".00" from the formatted amount to keep the cell narrow. Color: dim
            // without trades, red below -0.005, grey near zero, green otherwise.
            TextView value = Ui.medium(a, n == 0 ? "\u2014" : Ui.signedMoney(sum).replace(".00", ""), 11.5f,
                    n == 0 ? Ui.DIM : sum < -0.005 ? Ui.RED : Math.abs(sum) < 0.005 ? 0xFFB8B8B8 : Ui.GREEN);
            value.setGravity(Gravity.CENTER);
            value.setSingleLine(true);
            cell.addView(value);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Every cell but the last gets a gap on its right.
            if (w < rows - 1) lp.rightMargin = a.dp(4);
            weeks.addView(cell, lp);
        }
        // Runs last because refreshCoins reads grid.data, which was just replaced.
        refreshCoins[0].run();
    }

    /** Per-coin rows {@code {symbol, pnl, trades, mint}}, biggest absolute P&L first — from the month's trades, or from every close of the chosen book when {@code allTime}. */
    public static List<Object[]> coinStats(Book book, Month.Data month, boolean allTime, boolean liveScope) {
        // LinkedHashMap keeps first-seen order, and List.sort is stable, so rows with equal
        // absolute P&L keep that order.
        LinkedHashMap<String, Object[]> byKey = new LinkedHashMap<>();
        final List<Book.Trade> trades = new ArrayList<>();
        // All-time or no month: scan the whole book with the same close-and-scope filter as `of`.
        // Otherwise reuse the month's already filtered trades.
        if (allTime || month == null) {
            for (Book.Trade x : book.trades)
                if (!x.side.endsWith("buy") && x.side.startsWith("live-") == liveScope) trades.add(x);
        } else trades.addAll(month.trades);
        for (Book.Trade x : trades) {
            // Rows are keyed by mint, else pool, else symbol.
            String key = x.mint != null && !x.mint.isEmpty() ? x.mint
                    : (x.pool != null ? x.pool : x.symbol);
            Object[] row = byKey.get(key);
            // Row layout is {symbol, pnl Double, count Integer, mint}; symbol and mint come from
            // the first trade seen for that key.
            if (row == null) byKey.put(key, row = new Object[]{x.symbol, 0d, 0, x.mint});
            // The boxed sum and count are replaced with new values on every trade.
            row[1] = (double) row[1] + x.pnl; row[2] = (int) row[2] + 1;
        }
        List<Object[]> all = new ArrayList<>(byKey.values());
        // Absolute value ranks big losses next to big wins. Example: +5, -20, +8 sorts to -20, +8,
        // +5.
        all.sort(Month::compareByPnl);
        return all;
    }

    /** Open the row's coin by its mint. */
    static void openCoinMint(MainActivity a, Object[] r, View sheet) { Feed.openMint(a, (String) r[3], String.valueOf(r[0])); }

    /** One coin row: symbol, its trade count, net pnl. */
    public static View coinRow(MainActivity a, Object[] s) {
        LinearLayout row = row(a, Gravity.CENTER_VERTICAL);
        row.setPadding(0, a.dp(7), 0, a.dp(7));
        // The casts assume the row layout built by coinStats.
        double t = (double) s[1]; int n = (int) s[2];
        String sym = String.valueOf(s[0]).toUpperCase(Locale.US);
        row.addView(Ui.text(a, sym, 13.5f, 0xFFB8B8B8, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(Ui.text(a, n + (n == 1 ? " trade   " : " trades   "), 12f, Ui.DIM, false));
        // Red below -0.005, grey within half a cent of zero, green otherwise.
        row.addView(Ui.medium(a, Ui.signedMoney(t),  13.5f, t < -0.005 ? Ui.RED : Math.abs(t) < 0.005 ? 0xFFB8B8B8 : Ui.GREEN));
        // Rows with a mint open that coin on tap.
        if (s[3] != null)
            row.setOnClickListener(v -> openCoinMint(a, s, v));
        return row;
    }

    /** Orders coin rows by absolute P&L, largest first. */
    static int compareByPnl(Object[] a, Object[] b) {
        // Comparing b before a gives descending order.
        return Double.compare(Math.abs((double) b[1]), Math.abs((double) a[1]));
    }

    static void nextMonth(int[] ym, Runnable refresh, View v) {
        // Wraps December (11) to January (0) of the next year.
        if (++ym[1] > 11) { ym[1] = 0; ym[0]++; }
        refresh.run();
    }

    static void previousMonth(int[] ym, Runnable refresh, View v) {
        // Wraps January (0) to December (11) of the previous year.
        if (--ym[1] < 0) { ym[1] = 11; ym[0]--; }
        refresh.run();
    }

    /** Headline + stars + satisfaction + tags for one day, read from {@code dayjournal} and written straight through on every change. */
    public static void dayFields(MainActivity a, LinearLayout into, String key) {
        // The key has the same format as the note key but lives in a different preferences file,
        // so the note and the journal are stored apart.
        SharedPreferences p = a.getSharedPreferences("dayjournal", 0);
        // Missing or malformed JSON becomes an empty object, so every field shows its default.
        JSONObject j; try { j = new JSONObject(p.getString(key, "{}")); } catch (Exception e) { j = new JSONObject(); }
        // obj and jd are the same object as j. Every edit mutates this one object, and save writes
        // it whole.
        final JSONObject obj = j;
        Runnable save = () -> saveDayFields(obj, p, key);
        LinearLayout box = a.column();
        box.setPadding(a.dp(6), 0, a.dp(6), a.dp(8));
        into.addView(box);
        // Headline: the day in a few words.
        box.addView(Journal.label(a, "Headline for the day"));
        EditText title = a.field("e.g. Patient, took one clean trade", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        title.setText(j.optString("title"));
        // Each text change trims the text, stores it as the title and saves.
        Journal.onText(title, s -> setTitle(obj, save, s));
        box.addView(title);
        // Stars: the day overall, 0 = unscored.
        box.addView(Journal.label(a, "How the day went"));
        final JSONObject jd = j;
        // Stored stars are clamped to 0..5 before display.
        box.addView(Journal.stars(a, Math.max(0, Math.min(5, j.optInt("stars", 0))), s -> {
            try { jd.put("stars", s); } catch (Exception ignored) {}
            save.run();
        }));
        // Satisfaction, 0..100, saved when the slider is released.
        int sat0 = Math.max(0, Math.min(100, j.optInt("sat", 50)));
        TextView satLabel = Journal.label(a, "How satisfied you are: " + sat0);
        box.addView(satLabel);
        SeekBar satBar = new SeekBar(a);
        satBar.setMax(100); satBar.setProgress(sat0);
        satBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The label follows the drag live, but the value is only saved on release, so a drag
            // costs one write.
            @Override public void onProgressChanged(SeekBar b, int v, boolean user) {
                satLabel.setText("How satisfied you are: " + v);
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {
                try { jd.put("sat", b.getProgress()); } catch (Exception ignored) {}
                save.run();
            }
        });
        box.addView(satBar);
        // Tags: comma-separated.
        box.addView(Journal.label(a, "Tags (commas between them)"));
        EditText tags = a.field("e.g. tired, news day", InputType.TYPE_CLASS_TEXT);
        tags.setText(j.optString("tags"));
        Journal.onText(tags, s -> setTags(obj, save, s));
        box.addView(tags);
    }

    /** Set the headline of a day's journal object and save. */
    static void setTitle(JSONObject obj, Runnable save, String s) {
        // The stored headline is trimmed, so whitespace-only input counts as empty in
        // saveDayFields.
        try { obj.put("title", s.trim()); } catch (Exception ignored) {}
        save.run();
    }

    /** Set the tags line of a day's journal object and save. */
    static void setTags(JSONObject obj, Runnable save, String s) {
        try { obj.put("tags", s.trim()); } catch (Exception ignored) {}
        save.run();
    }

    /** Write a day entry, or erase it outright when every field is back at its default. */
    static void saveDayFields(JSONObject j, SharedPreferences p, String key) {
        // The defaults are an empty title, 0 stars, satisfaction 50 and empty tags. An entry equal
        // to all of them is removed, so an untouched day leaves no key.
        boolean empty = j.optString("title").isEmpty() && j.optInt("stars", 0) == 0
                && j.optInt("sat", 50) == 50 && j.optString("tags").isEmpty();
        (empty ? p.edit().remove(key) : p.edit().putString(key, j.toString())).apply();
    }

    /** Paint a month — the same drawing in the grid, the replay and the exported video.
     * Each day is its own tile; days up to {@code upTo} with trades get a green/red plate whose strength follows the day's P&L, and days with a note get a dot. */
    public static void draw(Canvas canvas, Month.Data d, float w, float h, int upTo, float den, Paint paint, RectF rect) {
        // Same layout as Grid.onTouchEvent; the gap g is 8% of the smaller cell side. Example: the
        // replay's 900x860 gives head 94.6, cellW 128.6, cellH 127.6, g about 10.2.
        float head = h * 0.11f, cellW = w / 7f, cellH = (h - head) / 6f, g = Math.min(cellW, cellH) * 0.08f;
        paint.setTextAlign(Paint.Align.CENTER);
        // The paint is shared, so alignment is put back to LEFT at the end.
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(head * 0.55f); paint.setColor(0xFF929292);
        String[] dn = {"S", "M", "T", "W", "T", "F", "S"};
        for (int i = 0; i < 7; i++) canvas.drawText(dn[i], i * cellW + cellW / 2f, head * 0.7f, paint);

        // Starting at 0.01 keeps the division below finite when every day is zero.
        double maxAbs = 0.01;
        for (int i = 1; i <= d.days; i++) maxAbs = Math.max(maxAbs, Math.abs(d.day[i]));
        for (int i = 1; i <= d.days; i++) {
            int idx = d.firstDow + i - 1;
            int row = idx / 7, col = idx % 7;
            // The tile is inset by g on every side of its cell.
            rect.set(g + col * cellW, head + g + row * cellH, (col + 1) * cellW - g, head + (row + 1) * cellH - g);
            // Only days up to upTo that have trades are colored. The grid passes data.days; the
            // replay passes the day it has reached.
            boolean reached = i <= upTo && d.count[i] > 0;
            int plate, edge;
            if (reached) {
                // Tint carries the sign; intensity is the day's size relative to the month's biggest day.
                float k = (float) (0.25 + 0.75 * Math.min(1, Math.abs(d.day[i]) / maxAbs));
                // Days between -0.005 and 0 take the green tone.
                int tone = d.day[i] < -0.005 ? Ui.RED : Ui.GREEN;
                plate = Ui.alpha(tone, 0.12f + 0.38f * k);
                edge = Ui.alpha(tone, 0.5f + 0.4f * k);
            } else { plate = 0xFF141414; edge = 0xFF202020; }

            paint.setStyle(Paint.Style.FILL); paint.setColor(plate);
            canvas.drawRoundRect(rect, g * 1.6f, g * 1.6f, paint);
            // The stroke is at least one pixel; den is the display density, and the replay passes
            // a fixed 2.6.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1, den)); paint.setColor(edge);
            canvas.drawRoundRect(rect, g * 1.6f, g * 1.6f, paint);
            paint.setStyle(Paint.Style.FILL);

            paint.setTextSize(rect.height() * 0.30f);
            paint.setColor(reached ? 0xFFEAEAEA : 0xFF626262);
            // The baseline sits slightly below the tile's center.
            canvas.drawText(String.valueOf(i), rect.centerX(), rect.centerY() + rect.height() * 0.10f, paint);
            // The dot is drawn only when the note set exists and contains the day.
            if (d.notes != null && d.notes.contains(i)) {
                paint.setColor(0xFF7E41DD);
                canvas.drawCircle(rect.centerX(), rect.bottom - rect.height() * 0.16f, Math.max(2, rect.height() * 0.06f), paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Returns an empty string when the day has no note.
     */
    public static String note(Context c, Month.Data d, int day) { return c.getSharedPreferences("daynotes", 0).getString(noteKey(d, day), ""); }

    /** Preferences key of a day: year-month-day, month counted from 1. */
    public static String noteKey(Month.Data d, int day) {
        // Not zero-padded; the dashes keep keys distinct. Example: month index 0, day 12 gives
        // "year-1-12", and month index 10, day 2 gives "year-11-2".
        return d.year + "-" + (d.month + 1) + "-" + day;
    }

    /**
     * The same sheet without a callback after note edits.
     */
    public static void dayTrades(MainActivity a, Month.Data d, int day) { dayTrades(a, d, day, null); }

    /** One day's closed trades with amount and percentage, then the day's note and journal fields. {@code noted} runs after every note edit. */
    public static void dayTrades(MainActivity a, Month.Data d, int day, Runnable noted) {
        // Without loaded data there is no sheet.
        if (d == null) return;
        LinearLayout sheet = a.openSheet();
        // The amount appears only when the day has closes. The title is grey when the day has no
        // closes or is within half a cent of zero.
        TextView title = Ui.text(a, name(d.month) + " " + day
                + (d.count[day] > 0 ? "  " + Ui.signedMoney(d.day[day]) : ""), 18f,
                d.count[day] == 0 || Math.abs(d.day[day]) < 0.005 ? 0xFFB8B8B8 : d.day[day] < 0 ? Ui.RED : Ui.GREEN,
                true);
        title.setPadding(a.dp(6), 0, 0, a.dp(10));
        sheet.addView(title);
        Calendar c = Calendar.getInstance();
        // Picks this day's entries out of the month's trades by day of month.
        for (Book.Trade x : d.trades) {
            c.setTimeInMillis(x.at);
            if (c.get(Calendar.DAY_OF_MONTH) != day) continue;
            // Cost is taken as usd minus pnl. Example: usd 120 and pnl 20 give cost 100 and 20%; a
            // cost of 0 or less shows 0%.
            double cost = x.usd - x.pnl;
            double pct = cost > 0 ? x.pnl / cost * 100 : 0;
            LinearLayout row = new LinearLayout(a);
            row.setPadding(a.dp(6), a.dp(8), a.dp(6), a.dp(8));
            row.addView(Ui.text(a, x.symbol, 15f, 0xFFB8B8B8, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(Ui.medium(a, Ui.signedMoney(x.pnl) + "  " + Ui.pctBeside(pct, x.pnl), 14f,
                    Math.abs(x.pnl) < 0.005 ? Ui.DIM : x.pnl < 0 ? Ui.RED : Ui.GREEN));
            sheet.addView(row);
        }
        // The empty message is shown when the day has no counted closes.
        if (d.count[day] == 0) {
            TextView none = Ui.text(a, "No closed trades this day.", 13f, Ui.DIM, false);
            none.setPadding(a.dp(6), 0, 0, a.dp(8));
            sheet.addView(none);
        }
        TextView label = Ui.text(a, "Your note for the day", 12.5f, Ui.DIM, false);
        label.setPadding(a.dp(6), a.dp(10), 0, a.dp(6));
        sheet.addView(label);
        EditText noteField = a.field("How did it go? What did you learn?", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        noteField.setSingleLine(false);
        noteField.setMinLines(3);
        // The stored note is loaded before the watcher is attached, so loading it does not trigger
        // a write.
        noteField.setText(note(a, d, day));
        sheet.addView(noteField, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        noteField.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable editable) {
                // An emptied note removes the key so the day loses its marker.
                String s = editable.toString().trim();
                SharedPreferences.Editor editor = a.getSharedPreferences("daynotes", 0).edit();
                if (s.isEmpty()) editor.remove(noteKey(d, day));
                else editor.putString(noteKey(d, day), s);
                editor.apply();
                // Runs after every change, whether the note was written or removed.
                if (noted != null) noted.run();
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // The journal fields are appended below the note under the same day key.
        dayFields(a, sheet, noteKey(d, day));
    }

    /** Open a tapped day (CallbackForwarder 0); its note marker follows edits to the note. */
    static void openDayTrades(MainActivity a, Month.Grid grid, int day) {
        // The callback lets the grid's note marker follow edits made in the sheet.
        dayTrades(a, grid.data, day, new DeferredRunner(grid, a, day, 3));
    }

    /** DeferredRunner 3: the day's note marker follows what was saved. */
    static void toggleNoteMarker(MainActivity a, Month.Grid grid, int day) {
        Month.Data d = grid.data;
        if (d != null && d.notes != null) {
            // Re-reads the stored note, so the marker matches what was actually saved.
            if (note(a, d, day).isEmpty()) d.notes.remove(day);
            else d.notes.add(day);
            grid.invalidate();
        }
    }

    /** The Play month button: replays the month, or says there is nothing to play. */
    static void playMonth(Month.Grid grid, MainActivity a, View v) {
        // Nothing to animate without closes, so the user gets a note instead.
        if (grid.data == null || grid.data.trades.isEmpty()) {
            Picks.Note.make(a, "No closed trades this month to play.", 0).show();
            return;
        }
        Month.replay(a, grid.data);
    }

    /** Save the replay as a video on a background thread; practice months only get a picture. */
    static void startVideoSave(Month.Data data, MainActivity a, TextView button, String handle, View root) {
        // Practice months get an explanation and no encoding.
        if (!Month.videoAllowed(data)) {
            Picks.Note.make(a, "Videos are for real-money months. A practice total isn't a real result, so it stays a picture.", 1).show();
            return;
        }
        // The button is disabled while encoding and re-enabled by onVideoSaved on the main thread.
        button.setEnabled(false); button.setText("Saving\u2026");
        // Encoding is slow, so it runs on Net.POOL off the main thread.
        Net.POOL.execute(() -> exportVideo(a, data, handle, button));
    }

    /** Save the finished month as a picture. */
    static void savePictureAction(Month.Data data, String handle, MainActivity a, View button) {
        // The bitmap is the full frame size; rendering at t = LEN shows the final summary.
        Bitmap bmp = Bitmap.createBitmap((int) Month.W, (int) Month.H, Bitmap.Config.ARGB_8888);
        Month.frame(new Canvas(bmp), data, Month.LEN, handle, new Paint(Paint.ANTI_ALIAS_FLAG), new RectF());
        // The file name is the lowercase month name and the year.
        Uri u = Month.savePicture(a, bmp, "raldaria-" + Month.name(data.month).toLowerCase(Locale.US)
                + "-" + data.year + ".png");
        Picks.Note.make(a, u != null ? "Saved to your photos." : "Couldn't save the picture.",
                0).show();
    }

    /** Only real-money months may be saved as a video. */
    public static boolean videoAllowed(Month.Data d) {
        return d.real;
    }

    /** One 1080x1920 frame of the month replay at {@code t} seconds: P&L builds trade by trade while the days fill in, then the month's summary. */
    public static void frame(Canvas canvas, Month.Data data, float t, String handle, Paint paint, RectF rect) {
        // A dark vertical gradient fills the background; the shader is cleared so later fills are
        // solid.
        paint.setShader(new LinearGradient(0, 0, 0, Month.H, 0xFF0F0A17, 0xFF050505, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, Month.W, Month.H, paint);
        paint.setShader(null);

        // The accent is green for a total of zero or more.
        int accent = data.total >= 0 ? Ui.GREEN : Ui.RED;
        Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
        Typeface med = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        paint.setTextAlign(Paint.Align.CENTER);

        // The title fades in over the first 0.8 seconds.
        float brand = Month.ease(t / 0.8f);
        paint.setTypeface(bold); paint.setTextSize(44f); paint.setLetterSpacing(0.22f);
        paint.setColor(Ui.alpha(0xFF7E41DD, brand));
        canvas.drawText("RALDARIA", Month.W / 2f, 150f, paint);
        paint.setLetterSpacing(0f);
        paint.setTextSize(78f);
        paint.setColor(Ui.alpha(0xFFEAEAEA, brand));
        // A null who means your own book.
        String who = data.who == null ? "Your " : data.who + "'s ";
        canvas.drawText(who + Month.name(data.month), Month.W / 2f, 260f, paint);
        if (!data.real) {
            paint.setTypeface(med); paint.setTextSize(34f);
            paint.setColor(Ui.alpha(0xFF929292, brand));
            canvas.drawText("PRACTICE", Month.W / 2f, 320f, paint);
        }

        // At most 40 trades are animated.
        int n = Math.min(data.trades.size(), 40);

        if (t < 9.2f) {
            // The last n trades are revealed over six seconds starting at 1.2s.
            float per = 6f / Math.max(1, n);
            int shown = t < 1.2f ? 0 : Math.min(n, 1 + (int) ((t - 1.2f) / per));
            double runPnl = 0; int day = 0;
            Calendar c = Calendar.getInstance();
            for (int i = 0; i < shown; i++) {
                // Reveals the last n entries of trades, in list order.
                Book.Trade x = data.trades.get(data.trades.size() - n + i);
                runPnl += x.pnl;
                c.setTimeInMillis(x.at); day = c.get(Calendar.DAY_OF_MONTH);
            }
            // From 7.2s the figure snaps to the whole month's total, which includes trades beyond
            // the 40, and every day is colored.
            if (t >= 7.2f) { runPnl = data.total; day = data.days; }

            paint.setTypeface(bold); paint.setTextSize(120f);
            paint.setColor(runPnl < -0.005 ? Ui.RED : Ui.GREEN);
            canvas.drawText(shown == 0 ? "$0.00" : Ui.signedMoney(runPnl), Month.W / 2f, 470f, paint);

            // The card for the latest revealed trade stays until 7.6s.
            if (shown > 0 && t < 7.6f) {
                Book.Trade x = data.trades.get(data.trades.size() - n + shown - 1);
                // pop is the time inside the current trade's slot, scaled over min(per, 0.25)s and
                // eased. Example: per 2 at t = 1.3 gives 0.4, then 1 - 0.6^3 = 0.784, and lift
                // slides the card up as pop grows.
                float pop = Month.ease((t - 1.2f) % per / Math.min(per, 0.25f));
                int c2 = x.pnl < -0.005 ? Ui.RED : Ui.GREEN;
                float lift = (1 - pop) * 20f;
                rect.set(140f, 560f - lift, 940f, 760f - lift);
                paint.setColor(Ui.alpha(c2, 0.14f * pop));
                canvas.drawRoundRect(rect, 36f, 36f, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4f);
                paint.setColor(Ui.alpha(c2, 0.8f * pop));
                canvas.drawRoundRect(rect, 36f, 36f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(64f); paint.setColor(Ui.alpha(0xFFEAEAEA, pop));
                canvas.drawText("$" + (x.symbol == null ? "?" : x.symbol.toUpperCase(Locale.US)), 190f, 685f, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                paint.setColor(Ui.alpha(c2, pop));
                canvas.drawText(Ui.signedMoney(x.pnl), 890f, 685f, paint);
                // Center alignment is restored for the text that follows.
                paint.setTextAlign(Paint.Align.CENTER);
            }

            canvas.save();
            canvas.translate(90f, 860f);
            // The calendar is placed at (90, 860), 900x860, colored up to the last revealed
            // trade's day.
            Month.draw(canvas, data, 900f, 860f, day, 2.6f, paint, rect);
            canvas.restore();
            paint.setShader(null);
        }

        // The win/loss bars run from 7.4s to 9.4s, overlapping the end of the trade phase.
        if (t >= 7.4f && t < 9.4f) {
            float w = Month.ease((t - 7.4f) / 0.9f);
            // At least 1, so a month with no wins or losses does not divide by zero.
            int graded = Math.max(1, data.wins + data.losses);
            float barW = 840f;
            paint.setColor(Ui.GREEN);
            // Green grows from the left and red from the right, each sized by its share. Example:
            // 3 wins and 1 loss fill 630 and 210, meeting exactly; half-cent trades count in
            // neither.
            rect.set(120f, 1760f, 120f + barW * (float) data.wins / graded * w, 1800f);
            canvas.drawRoundRect(rect, 20f, 20f, paint);
            paint.setColor(Ui.RED);
            rect.set(960f - barW * (float) data.losses / graded * w, 1760f, 960f, 1800f);
            canvas.drawRoundRect(rect, 20f, 20f, paint);
            paint.setTypeface(med); paint.setTextSize(42f); paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Ui.alpha(0xFFEAEAEA, w));
            canvas.drawText(data.wins + (data.wins == 1 ? " win" : " wins") + "  \u00b7  "
                    + data.losses + (data.losses == 1 ? " loss" : " losses"), Month.W / 2f, 1730f, paint);
        }

        // The summary runs from 9.2s to the end.
        if (t >= 9.2f) {
            float out = Month.ease((t - 9.2f) / 0.8f);
            paint.setShader(new RadialGradient(Month.W / 2f, Month.H / 2f, 640f,
                    Ui.alpha(accent, 0.22f * out), 0x0, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, Month.W, Month.H, paint);
            paint.setShader(null);

            paint.setTypeface(med); paint.setTextSize(48f);
            paint.setColor(Ui.alpha(0xFFBDBDBD, out));
            canvas.drawText(Month.name(data.month) + " " + data.year, Month.W / 2f, 820f, paint);

            paint.setTypeface(bold); paint.setTextSize(180f);
            String hero = Ui.signedMoney(data.total);
            while (paint.measureText(hero) > Month.W - 140f && paint.getTextSize() > 80f) paint.setTextSize(paint.getTextSize() - 8f);
            paint.setColor(Ui.alpha(accent, out));
            // The total slides up 30 pixels as it fades in.
            canvas.drawText(hero, Month.W / 2f, 1010f + 30f * (1 - out), paint);

            paint.setTypeface(med); paint.setTextSize(44f);
            paint.setColor(Ui.alpha(0xFFEAEAEA, out));
            String out4 = data.trades.size() + (data.trades.size() == 1 ? " trade" : " trades") + "  \u00b7  "
                    + data.wins + "W / " + data.losses + "L";
            canvas.drawText(out4, Month.W / 2f, 1110f, paint);
            // Skipped when no day had trades.
            if (data.bestDay > 0) {
                paint.setColor(Ui.alpha(0xFF929292, out));
                // The month name is cut to its first three letters.
                canvas.drawText("Best day: " + Month.name(data.month).substring(0, 3) + " " + data.bestDay
                        + "  " + Ui.signedMoney(data.bestPnl), Month.W / 2f, 1180f, paint);
            }

            paint.setTextSize(42f);
            paint.setColor(Ui.alpha(0xFF929292, out));
            if (handle != null && !handle.isEmpty()) canvas.drawText("@" + handle, Month.W / 2f, 1700f, paint);
            paint.setColor(Ui.alpha(0xFFBDBDBD, out));
            canvas.drawText("tradecards.example", Month.W / 2f, 1770f, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** Save the bitmap as a PNG to the Pictures collection. */
    public static Uri savePicture(Context ctx, Bitmap bmp, String name) {
        try {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH is only set on API 29 and up; earlier versions use the collection's
            // default place.
            if (Build.VERSION.SDK_INT >= 29) v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Raldaria");
            Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            if (uri == null) return null;
            try (OutputStream o = ctx.getContentResolver().openOutputStream(uri)) {
                // PNG is lossless, so the quality argument has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            return uri;
        } catch (Exception e) { return null; }
    }

    /** Render the replay to an H.264 MP4 (30 fps, no audio) and save it to Movies/Raldaria; null when nothing usable was written. */
    public static Uri saveVideo(Context ctx, Month.Data data, String handle) throws IOException {
        final int fps = 30;
        // 12 seconds at 30 fps is 360 frames.
        int frames = (int) (Month.LEN * fps);
        // A single cache file that each save overwrites.
        File tmp = new File(ctx.getCacheDir(), "replay.mp4");
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, (int) Month.W, (int) Month.H);
        // Surface input: frames are drawn on the encoder's input Surface rather than passed as
        // byte buffers.
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        f.setInteger(MediaFormat.KEY_BIT_RATE, 8_000_000);
        f.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // One keyframe every second.
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        enc.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be made after configure and before start.
        Surface surface = enc.createInputSurface();
        enc.start();
        MediaMuxer mux = new MediaMuxer(tmp.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF();
        int track = -1; boolean muxering = false; long pts = 0;
        try {
            // Runs frames + 1 passes; the last one signals end of input instead of drawing.
            for (int i = 0; i <= frames; i++) {
                if (i < frames) {
                    // lockHardwareCanvas gives a hardware Canvas, so frame() draws the same way as
                    // on screen.
                    Canvas c = surface.lockHardwareCanvas();
                    try { Month.frame(c, data, i / (float) fps, handle, paint, rect); }
                    finally { surface.unlockCanvasAndPost(c); }
                } else enc.signalEndOfInputStream();
                while (true) {
                    // While frames remain, drain without waiting; after end of input, wait up to 10 ms per try until end of stream.
                    int idx = enc.dequeueOutputBuffer(info, i < frames ? 0 : 10000);
                    // While frames remain, an empty queue means go draw the next one; after end of
                    // input the loop keeps polling.
                    if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) { if (i < frames) break; else continue; }
                    // The track is added and the muxer started only once the encoder reports its
                    // format; output before that is dropped because muxering is false.
                    if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { track = mux.addTrack(enc.getOutputFormat()); mux.start(); muxering = true; }
                    else if (idx >= 0) {
                        ByteBuffer buf = enc.getOutputBuffer(idx);
                        // Codec config buffers are not written as samples; that data reaches the
                        // muxer through the output format.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                        if (info.size > 0 && muxering && buf != null) {
                            // Sample k is stamped k × 1,000,000 / 30 µs; sample 30 is exactly
                            // 1,000,000.
                            info.presentationTimeUs = pts * 1_000_000 / fps;   // the frame count's time, never the wall clock's
                            buf.position(info.offset); buf.limit(info.offset + info.size);
                            mux.writeSampleData(track, buf, info); pts++;
                        }
                        enc.releaseOutputBuffer(idx, false);
                        // Setting i past frames also ends the outer loop.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { i = frames + 1; break; }
                    }
                }
            }
        } finally {
            // Stop errors are ignored so both objects still get released.
            try { enc.stop(); } catch (Exception ignored) {}
            enc.release(); surface.release();
            if (muxering) try { mux.stop(); } catch (Exception ignored) {}
            mux.release();
        }

        Uri uri;
        // Requires a started muxer and a file of at least 1000 bytes.
        if (!muxering || tmp.length() < 1000) return null;
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DISPLAY_NAME, "raldaria-" + Month.name(data.month).toLowerCase(Locale.US) + "-" + data.year + ".mp4");
        v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        if (Build.VERSION.SDK_INT >= 29) v.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Raldaria");
        uri = ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        if (uri == null) return null;
        // Copies the temporary file into the MediaStore entry in 64 KB chunks.
        try (OutputStream o = ctx.getContentResolver().openOutputStream(uri); FileInputStream fi = new FileInputStream(tmp)) {
            byte[] b = new byte[65536]; int n;
            while ((n = fi.read(b)) > 0) o.write(b, 0, n);
        }
        return uri;
    }

    /**
     * Cubic ease-out: clamps t to 0..1, then 1 - (1 - t)^3. For example, ease(0.5) = 0.875.
     */
    public static float ease(float t) { t = Math.max(0, Math.min(1, t)); return 1 - (1 - t) * (1 - t) * (1 - t); }

    static void renderGrid(LinearLayout sectionHost, Month.Grid grid, MainActivity a, boolean[] all, Runnable[] self, int[] ym) {
        sectionHost.removeAllViews();
        Month.Data d = grid.data;
        // Passing null data makes coinStats scan the whole book.
        List<Object[]> stats = coinStats(a.book, d == null ? null : d, all[0], a.live());
        LinearLayout controls = row(a, Gravity.CENTER_VERTICAL);
        controls.addView(Ui.text(a, "Your coins", 13.5f, 0xFFB8B8B8, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Builds the two scope pills, "This month" and "All time".
        boolean[] modes = {false, true};
        for (boolean allMode : modes) {
            TextView scope = Ui.medium(a, allMode ? "All time" : "This month", 12f,
                    all[0] == allMode ? 0xFFB8B8B8 : Ui.DIM);
            scope.setPadding(a.dp(9), a.dp(4), a.dp(9), a.dp(4));
            // The active pill gets the purple fill.
            scope.setBackground(Ui.lit(a, all[0] == allMode ? Ui.alpha(Ui.PURPLE, 0.7f)
                    : 0xFF2B2B2B, 999));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = a.dp(6);
            controls.addView(scope, lp);
            // Changing scope re-runs only this section, not the month refresh.
            scope.setOnClickListener(v -> setCoinScope(all, allMode, self, v));
        }
        sectionHost.addView(controls);

        if (stats.isEmpty()) {
            // Say which scope is empty.
            TextView empty = Ui.text(a, "No closed trades " + (all[0] ? "yet." : "this month."), 12.5f,
                    Ui.DIM, false);
            empty.setPadding(0, a.dp(6), 0, 0);
            sectionHost.addView(empty);
            return;
        }
        int visible = Math.min(5, stats.size());
        for (int i = 0; i < visible; i++) sectionHost.addView(coinRow(a, stats.get(i)));
        // The card shows the first five; the link opens the full list in a sheet.
        if (stats.size() > visible) {
            TextView more = Ui.medium(a, "View all " + stats.size() + " coins", 12.5f, Ui.TEXT);
            more.setPadding(0, a.dp(8), 0, 0);
            // The sheet lists the stats captured when this section was built.
            more.setOnClickListener(v -> showAllCoins(a, all, ym, stats, v));
            sectionHost.addView(more);
        }
    }

    static void setCoinScope(boolean[] all, boolean allMode, Runnable[] self, View v) {
        all[0] = allMode;
        self[0].run();
    }

    static void showAllCoins(MainActivity a, boolean[] all, int[] ym, List<Object[]> stats, View v) {
        LinearLayout sheet = a.openSheet();
        sheet.addView(Ui.text(a, "Your coins \u00b7 "
                + (all[0] ? "all time" : Month.name(ym[1]) + " " + ym[0]), 17f, 0xFFB8B8B8, true));
        LinearLayout rows = a.column();
        ScrollView scroll = new ScrollView(a);
        scroll.addView(rows);
        for (Object[] s : stats) rows.addView(coinRow(a, s));
        // The list scrolls inside a height of 60% of the screen.
        sheet.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (a.getResources()
                .getDisplayMetrics().heightPixels * 0.60f)));
    }

    static void exportVideo(MainActivity a, Month.Data data, String handle, TextView btn) {
        Uri uri = null;
        // Encoder failures are logged and reported as a failed save.
        try { uri = Month.saveVideo(a, data, handle); }
        catch (Exception e) { Alerts.log("video failed: " + e); }
        final Uri r = uri;
        // Button and note updates must happen on the main thread.
        Net.MAIN.post(new UriTask(btn, a, r, 0));
    }

    /** UriTask 0: the video is saved, or it couldn't be made. */
    static void onVideoSaved(TextView btn, MainActivity a, Uri uri) {
        btn.setEnabled(true);
        btn.setText("Save video");
        Picks.Note.make(a, uri != null ? "Saved to your videos." : "Couldn't make the video on this phone.", 1)
                .show();
    }

    /** Replay the month as a 12-second animation with close, replay and save buttons. */
    public static void replay(MainActivity a, Month.Data data) { replay(a, data, a.myHandle()); }

    /** {@code handle} is drawn on the replay's closing frames. */
    public static void replay(MainActivity a, Month.Data data, String handle) {
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(0xFF050505);
        root.setClickable(true);  // opaque: nothing behind the stage receives a tap
        Month.Player player = new Month.Player(a, data, handle);
        root.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bar = new LinearLayout(a);
        bar.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(14));
        // The video button is dimmed for practice months.
        final boolean canVideo = Month.videoAllowed(data);
        TextView close = Ui.medium(a, "Close", 14f, Ui.MUTED);
        TextView play = Ui.medium(a, "Replay", 14f, 0xFFB8B8B8);
        TextView photo = Ui.medium(a, "Save picture", 14f, 0xFFB8B8B8);
        TextView video = Ui.medium(a, "Save video", 14f, canVideo ? 0xFFB8B8B8 : Ui.DIM);
        // All four buttons share equal width through weight 1.
        for (TextView b : new TextView[]{close, play, photo, video}) {
            b.setGravity(Gravity.CENTER); b.setPadding(0, a.dp(10), 0, a.dp(10));
            b.setBackground(Ui.box(a, 0xE60C0C0C, Ui.alpha(Ui.PURPLE, 0.5f), 12f));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.rightMargin = b == video ? 0 : a.dp(6);
            bar.addView(b, lp);
        }
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        a.pushOver(root);

        // Runs from 0 to 12 over 12000 ms.
        ValueAnimator anim = ValueAnimator.ofFloat(0, Month.LEN);
        anim.setDuration((long) (Month.LEN * 1000));
        anim.setInterpolator(null);                 // linear time; frame() does its own easing
        anim.addUpdateListener(v -> {
            // Each update sets t and redraws the player.
            player.t = (Float) v.getAnimatedValue();
            player.invalidate();
        });
        anim.start();

        close.setOnClickListener(new ActionClickListener4(anim, 12, a));
        play.setOnClickListener(new ClickDispatcher2(4, anim));
        photo.setOnClickListener(v -> savePictureAction(data, handle, a, v));
        video.setOnClickListener(v -> startVideoSave(data, a, video, handle, v));
    }

    /** ActionClickListener4 12: Close. */
    static void closeReplay(ValueAnimator anim, MainActivity a, View v) {
        // Cancelling first stops updates to a player that is being removed.
        anim.cancel();
        a.pop();
    }

    /** ClickDispatcher2 4: Replay. */
    static void restartAnimation(ValueAnimator anim, View v) {
        // Cancel then start restarts the replay from 0.
        anim.cancel();
        anim.start();
    }

}
