/*
 * Runs the weekly practice challenge. It computes the current UTC week, counts the user's closed
 * practice trades since that week began, and upserts a row of start worth, current worth and trade
 * count for the signed-in user. open() builds the page and calls report() before load(). load()
 * fetches the ranked board and the user's podium count in two concurrent requests and fills a
 * column of views. Report dedup and throttle state, each week's starting worth and the last podium
 * count all live in the "challenge" preferences file.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Weekly Challenge: everyone's practice return for the calendar week (UTC,
 * from Monday), ranked on a shared board.
 */
final class Challenge {
    private Challenge() {}

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("challenge", Context.MODE_PRIVATE); }

    /** Monday of the current week (UTC). */
    static java.time.LocalDate week() {
        // previousOrSame returns today when today is Monday, so a Monday counts as the start of
        // its own week.
        return java.time.LocalDate.now(java.time.ZoneOffset.UTC)
            .with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY));
    }

    /**
     * Epoch millis of that Monday's midnight UTC, the cut-off that trades() compares trade times
     * against.
     */
    static long weekStartMs() {
        return week().atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /** Capture this week's starting value the first time we touch the book this week. */
    static double startWorth(Context ctx, Book b) {
        // Keyed by week, so a new week gets a new start. The first call this week wins, and later
        // calls return the stored value, held as a float.
        String key = "start:" + week();
        SharedPreferences p = prefs(ctx);
        if (!p.contains(key)) p.edit().putFloat(key, (float) b.worth()).apply();
        return p.getFloat(key, (float) b.worth());
    }

    /** Practice trades closed so far this week. */
    static int trades(Book b) {
        long ws = weekStartMs(); int n = 0;
        for (Book.Trade t : b.trades) {
            if (t.at < ws) break;                    // trades are newest-first
            // Sides prefixed live- are left out. With sides sell, buy and live-sell inside the
            // week, the count is 1.
            if (t.side.startsWith("live-")) continue;
            if (t.side.endsWith("buy")) continue;    // opening a trade isn't a trade yet
            n++;
        }
        return n;
    }

    /** Report this week's standing, best effort and throttled. */
    static void report(Context ctx, Book b) {
        Supa.init(ctx);
        if (!Supa.signedIn() || Supa.userId() == null) return;
        double start = startWorth(ctx, b);
        SharedPreferences p = prefs(ctx);
        long now = System.currentTimeMillis();
        // Retry the same standing at most every two minutes until a write lands.
        String key = week() + "|" + Math.round(b.worth() * 100) + "|" + trades(b);
        // A standing already acknowledged is never resent. Worth enters the key in cents, so
        // 1234.567 becomes 123457, and changes below a cent send nothing.
        if (key.equals(p.getString("sent", ""))) return;
        if (now - p.getLong("sentAt", 0) < 120_000) return;
        // The time is stamped before the request, so a failed write is retried only after two
        // minutes.
        p.edit().putLong("sentAt", now).apply();
        try {
            // A non-positive start falls back to 100000, and worth is clamped at zero before
            // sending.
            org.json.JSONObject row = new org.json.JSONObject()
                .put("user_id", Supa.userId())
                .put("week", week().toString())
                .put("start_worth", start > 0 ? start : 100_000)
                .put("worth", Math.max(0, b.worth()))
                .put("trades", trades(b))
                .put("updated_at", Away.iso(now));
            java.util.HashMap<String, String> h = new java.util.HashMap<>();
            // With on_conflict on user_id and week, merge-duplicates makes this POST an upsert:
            // one row per user per week, updated in place.
            h.put("Prefer", "resolution=merge-duplicates,return=minimal");
            Supa.rest("POST", "practice_weeks?on_conflict=user_id,week", new org.json.JSONArray().put(row).toString(), h,
                (r, e) -> onReportSent(p, key, r, e));
        } catch (Exception ignored) {}
    }

    public static void onReportSent(SharedPreferences p, String key, String r, Exception e) {
        // Only a successful write records the key, which lets report() send the same standing
        // again once the throttle passes.
        if (e == null) p.edit().putString("sent", key).apply();
        else Alerts.log("challenge report failed: " + e.getMessage());
    }

    /** Opens the weekly challenge page, starting on this week. */
    static void open(MainActivity a) {
        android.widget.LinearLayout page = a.page("Weekly challenge");
        android.widget.LinearLayout col = a.column();
        col.setPadding(0, 0, 0, a.dp(24));
        // Holds the selected tab so that pull-to-refresh reloads the same week.
        final String[] range = {"this"};
        page.addView(a.wordTabs(
            new String[][]{{"this", "This week"}, {"last", "Last week"}},
            "this", new PickRefreshHandler(range, a, col, 0)));
        page.addView(a.hairline());
        page.addView(a.pullable(a.scroller(col), new PickRefreshHandler(range, a, col, 1)),
            new android.widget.LinearLayout.LayoutParams(-1, 0, 1f));
        a.push(page);
        // The page is pushed before the sign-in check, so a signed-out user still sees it with the
        // account prompt.
        if (!Supa.signedIn()) { col.setPadding(a.dp(18), a.dp(12), a.dp(18), 0); a.needAccount(col); return; }
        // report() is asynchronous, so the board loaded next may not include this figure yet; the
        // not-on-board text allows for that.
        report(a, a.book);
        load(a, col, "this");
    }

    /** PickRefreshHandler 0: a week picked. */
    static void a(String[] range, MainActivity a, android.widget.LinearLayout col, String key) {
        range[0] = key;
        load(a, col, key);
    }

    /** PickRefreshHandler 1: pulled down; the week shown loads again. */
    static void b(MainActivity a, android.widget.LinearLayout col, String[] range) { load(a, col, range[0]); }

    /** Builds the board for this week or last week, plus the podium count. */
    static void load(MainActivity a, android.widget.LinearLayout col, String key) {
        col.removeAllViews();
        boolean lastWeek = "last".equals(key);
        java.time.LocalDate week = week();
        if (lastWeek) week = week.minusWeeks(1);
        final java.time.LocalDate shown = week;

        android.widget.LinearLayout hero = a.column();
        hero.setPadding(a.dp(18), a.dp(12), a.dp(18), a.dp(6));
        // The deadline is the following Monday 00:00 UTC, shown in the device's zone; in UTC-5,
        // for example, it reads as Sunday 7 PM.
        java.time.ZonedDateTime end = shown.plusWeeks(1).atStartOfDay(java.time.ZoneOffset.UTC)
            .withZoneSameInstant(java.time.ZoneId.systemDefault());
        String when = end.format(java.time.format.DateTimeFormatter.ofPattern("EEEE h a", java.util.Locale.US));
        TextView intro = Ui.text(a, lastWeek
            ? "Week of " + shown.format(java.time.format.DateTimeFormatter.ofPattern("MMM d", java.util.Locale.US)) + ". Final."
            : "Ends " + when + ". Everyone's practice return this week; the top 3 earn the Weekly Podium badge.",
            13.5f, Ui.TEXT, false);
        intro.setSingleLine(false); intro.setLineSpacing(a.dp(2), 1f);
        hero.addView(intro);
        TextView note = Ui.text(a,
            "Practice money can't be checked, so each person's app reports its own figure. It's for fun, not prizes. One closed trade puts you on the board.",
            11.5f, Ui.DIM, false);
        note.setSingleLine(false); note.setPadding(0, a.dp(6), 0, 0);
        hero.addView(note);
        col.addView(hero);

        // Left blank here and filled in once the board reply shows where the user stands.
        TextView mine = Ui.medium(a, "", 14f, 0xFFB8B8B8);
        mine.setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(8));
        col.addView(mine);

        android.widget.LinearLayout box = a.column();
        col.addView(box);
        box.addView(a.status("Loading the board…"));
        org.json.JSONObject b = new org.json.JSONObject();
        try { b.put("p_week", shown.toString()); } catch (Exception ignored) {}
        Supa.rest("POST", "rpc/practice_week_board", b.toString(), null, (r, e) -> {
            box.removeAllViews();
            org.json.JSONArray rows;
            // A null or unparseable reply, including one after a network failure, replaces the
            // loading text with a retry hint.
            try { rows = new org.json.JSONArray(r); }
            catch (Exception x) { box.addView(a.status("Couldn't load the board right now. Pull down to try again.")); return; }
            // An empty board still runs the code below, so the standing line gets its not-on-board
            // text.
            if (rows.length() == 0)
                box.addView(a.status(lastWeek ? "Nobody finished a trade that week."
                    : "Nobody is on the board yet this week. Close a practice trade and you're on it."));
            String me = Supa.userId();
            boolean onBoard = false;
            for (int i = 0; i < rows.length(); i++) {
                org.json.JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                boolean isMine = me != null && me.equals(row.optString("user_id"));
                if (isMine) {
                    onBoard = true;
                    mine.setText("You're #" + row.optInt("rank") + " with "
                        + Ui.pct(row.optDouble("return_pct")) + ".");
                    // Ranks 1 to 3 show in green, matching the podium badge.
                    mine.setTextColor(row.optInt("rank") <= 3 ? Ui.GREEN : 0xFFB8B8B8);
                }
                box.addView(row(a, row, isMine));
            }
            if (!onBoard) {
                // Being off the board with a closed trade this week means the report hasn't shown
                // up yet, hence the couple-of-minutes message.
                int t = trades(a.book);
                mine.setText(lastWeek ? "You weren't on the board that week."
                    : t == 0 ? "Close a practice trade this week to join."
                    : "You're in; the board updates within a couple of minutes.");
                mine.setTextColor(Ui.DIM);
            }
            Motion.settle(box, "challenge" + key + rows.length());
        });

        org.json.JSONObject b2 = new org.json.JSONObject();
        try { b2.put("p_user", Supa.userId()); } catch (Exception ignored) {}
        Supa.rest("POST", "rpc/practice_podiums", b2.toString(), null, new ResultDispatcher2(col, a, 1));
    }

    /** ResultDispatcher2 1: the podium count, kept for podiums() and shown under the standing line. */
    static void onPodiumsLoaded(android.widget.LinearLayout col, MainActivity a, String r, Exception e) {
        try {
            // The podium rpc returns one row per top-3 finish. The count is cached for
            // podiums(), so it is 0 until a load succeeds.
            int n = new org.json.JSONArray(r).length();
            prefs(a).edit().putInt("podiums", n).apply();
            View old = col.findViewWithTag("podium");
            if (old != null) col.removeView(old);
            if (n > 0) {
                // Inserted under the intro and the standing line.
                TextView bar = Ui.medium(a,
                    "♛  You've finished top 3 " + n + (n == 1 ? " time." : " times."),
                    13.5f, 0xFF2EE6A8);
                bar.setPadding(a.dp(18), 0, a.dp(18), a.dp(8));
                // Index 2 puts the bar after the intro block and the standing line and
                // before the board box, whichever reply arrives first.
                bar.setTag("podium");
                col.addView(bar, 2);
            }
        } catch (Exception ignored) {}
    }

    /** One ranked row. Tapping it opens that trader. */
    static View row(MainActivity a, org.json.JSONObject r, boolean mine) {
        android.widget.LinearLayout line = new android.widget.LinearLayout(a);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(a.dp(18), a.dp(10), a.dp(18), a.dp(10));
        if (mine) line.setBackgroundColor(0x14B28EEB);

        // Ranks 1 to 3 get larger type and their own colours; every other rank uses the dim
        // colour.
        int rank = r.optInt("rank");
        TextView num = Ui.medium(a, String.valueOf(rank), rank <= 3 ? 17f : 14f,
            rank == 1 ? 0xFFC9A53D : rank == 2 ? 0xFFDBDBDB : rank == 3 ? 0xFFC98A55 : Ui.DIM);
        num.setGravity(Gravity.CENTER);
        line.addView(num, new android.widget.LinearLayout.LayoutParams(a.dp(28), -2));

        android.widget.ImageView av = Views.circle(a);
        line.addView(av, new android.widget.LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
        // isNull is checked first, so a JSON null avatar is passed on as an empty string.
        Img.person(av, r.isNull("avatar_url") ? "" : r.optString("avatar_url"), a.dp(40), MainActivity.shownName(r, "user_id"));

        android.widget.LinearLayout who = a.column();
        who.setPadding(a.dp(12), 0, a.dp(8), 0);
        String uid = MainActivity.traderKey(r, "user_id"), shown = MainActivity.shownName(r, "user_id"), handle = MainActivity.text(r, "handle");
        who.addView(Ui.text(a, shown + (mine ? "  (you)" : ""), 15f, 0xFFB8B8B8, true));
        TextView name = Ui.text(a,
            (handle.isEmpty() ? "" : "@" + handle + " · ")
            + r.optInt("trades") + (r.optInt("trades") == 1 ? " trade" : " trades"),
            12f, Ui.DIM, false);
        name.setPadding(0, a.dp(4), 0, 0);
        who.addView(name);
        line.addView(who, new android.widget.LinearLayout.LayoutParams(0, -2, 1f));

        // A missing return_pct shows as 0 and takes the colour for no move.
        double ret = r.optDouble("return_pct", 0);
        line.addView(Ui.medium(a, Ui.pct(ret), 15f, Ui.moveColor(ret)));

        // Tapping the row passes the key from traderKey, not the raw user_id field, to openTrader.
        line.setOnClickListener(new ClickDispatcher3(a, uid, 4));
        return line;
    }

    /** ClickDispatcher3 4: a row opens that trader. */
    static void onRowClick(MainActivity a, String key, View v) { a.openTrader(key); }

    /** Podium count saved by the last board load. */
    static int podiums(Context c) { return prefs(c).getInt("podiums", 0); }
}
