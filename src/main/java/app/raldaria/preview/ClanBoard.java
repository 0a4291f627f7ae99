/*
 * Shows a ranked board of clans for a chosen window of days, sorted by percent return or net P&L.
 * open builds the page with its sort and window controls and calls load. load clears the box and
 * posts the window to the clan_leaderboard RPC, and draw parses, sorts and renders the reply with
 * row. A timer calls quiet every ten seconds; quiet fetches again and redraws only when the
 * window, sort or response text differ from what SEEN recorded for that box.
 */
package app.raldaria.preview;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// ClanBoard — the clan leaderboard: clans ranked by % return or P&L over a chosen window.
// Signed-in only, refreshed quietly in the background while it is the top page.
final class ClanBoard {
    // The last drawn state per board ("days|sort|body"), so a quiet refresh redraws only on change.
    private static final WeakHashMap<LinearLayout, String> SEEN = new WeakHashMap<>();

    private ClanBoard() {
    }

    /**
     * Every call wipes the box first, so switching sort or window shows the loading status instead
     * of stale rows. Signed-out users get the account prompt with its own padding, and no request
     * is made. The callback ignores err and hands body straight to draw, which treats a body that
     * won't parse as an array as a load failure.
     */
    public static void load(final MainActivity a, final LinearLayout box, final int days, final String sort) {
        box.removeAllViews();
        if (!Supa.signedIn()) {
            box.setPadding(a.dp(18), a.dp(12), a.dp(18), 0);
            a.needAccount(box);
            return;
        }
        box.addView(a.status("Loading the clans…"));
        JSONObject req = new JSONObject();
        try {
            // With a literal key and an int value this put cannot fail; the catch only satisfies
            // the checked JSONException.
            req.put("days", days);
        } catch (Exception ignore) {
        }
        Supa.rest("POST", "rpc/clan_leaderboard", req.toString(), null, (body, err) -> onLoadResult(days, sort, box, a, body, err));
    }

    /** load's reply: err is not read; draw treats an unreadable body as the failure. */
    public static void onLoadResult(int days, String sort, LinearLayout box, MainActivity a, String body, Exception err) {
        draw(a, box, body, days, sort);
    }

    // Build the board from the clan_leaderboard rows (sorted by the chosen metric, client-side too)
    // and settle/climb. Shared by the first paint and the quiet background refresh.
    public static void draw(final MainActivity a, final LinearLayout box, String body, int days, String sort) {
        box.removeAllViews();
        // The signature is recorded before parsing so that a quiet refresh with identical text
        // skips the redraw. On a parse failure it is removed again, so the next quiet refresh
        // redraws even if the server repeats the same text.
        SEEN.put(box, days + "|" + sort + "|" + body);
        JSONArray rowsIn;
        try {
            rowsIn = new JSONArray(body);
        } catch (Exception e) {
            SEEN.remove(box);
            box.addView(a.status("Couldn't load the clans right now. Pull down to try again."));
            return;
        }
        List<JSONObject> rows = new ArrayList<>();
        // Entries that are not objects are dropped, so rank numbers count only the object rows
        // that survive.
        for (int i = 0; i < rowsIn.length(); i++) if (rowsIn.optJSONObject(i) != null) rows.add(rowsIn.optJSONObject(i));
        // Rank by the chosen metric, highest first; a missing value sorts last.
        final String key = "pnl".equals(sort) ? "net_pnl" : "pct_return";
        rows.sort(new java.util.Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return compareEntries(key, x, y);
            }
        });
        // An empty array still leaves SEEN set, so an unchanged empty reply keeps the quiet
        // refresh from redrawing.
        if (rows.isEmpty()) {
            box.addView(a.status("No clan has traded in this window yet."));
            return;
        }
        int rank = 0;
        for (JSONObject row : rows) {
            rank++;
            box.addView(row(a, rank, row, sort));
        }
        // Both calls get the same key, built from the window, the literal "clans" and the sort, so
        // each window-and-sort pair is tracked on its own. climb also gets the row ids in rank
        // order, using the handle when a row has no id.
        Motion.settle(box, days + "|" + "clans" + "|" + sort);
        List<String> ids = new ArrayList<>();
        for (JSONObject r : rows) ids.add(r.optString("id", r.optString("handle")));
        Picks.climb(box, ids, days + "|" + "clans" + "|" + sort);
    }

    public static int compareEntries(String key, JSONObject x, JSONObject y) {
        // The arguments are swapped to give descending order, and a row lacking the key
        // gets -1e18. For example, rows with 12.5, no value and -3.0 sort as 12.5, -3.0,
        // then the row with no value.
        return Double.compare(y.optDouble(key, -1e18), x.optDouble(key, -1e18));
    }

    public static void open(final MainActivity a) {
        LinearLayout page = a.page("Clan leaderboard");
        // One-element arrays hold the current window and sort so the control callbacks and the
        // timer can read and change them. The starting values match the preselected "pct" segment
        // and "30" chip.
        final int[] days = new int[]{30};
        final String[] sort = new String[]{"pct"};

        final LinearLayout box = a.column();
        box.setPadding(0, 0, 0, a.dp(24));

        LinearLayout controls = new LinearLayout(a);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(a.dp(18), 0, a.dp(12), a.dp(4));
        controls.addView(a.segment(new String[][]{{"pct", "% Return"}, {"pnl", "P&L"}}, "pct",
                picked -> onMetricChanged(days, a, box, sort, picked)));
        // A zero-width spacer with weight 1 pushes the chips to the right edge, away from the
        // segment.
        controls.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1f));
        controls.addView(a.chips(new String[][]{{"1", "1D"}, {"7", "1W"}, {"30", "1M"}, {"365", "1Y"}, {"3650", "All"}}, "30",
                picked -> onDaysChanged(days, a, box, sort, picked)));
        page.addView(controls);

        // Pulling down reloads with whatever window and sort are current at that moment. The
        // weighted zero-height params let the scroller fill the rest of the page below the
        // controls.
        page.addView(a.pullable(a.scroller(box), () -> refresh(a, box, days, sort)),
                new LinearLayout.LayoutParams(-1, 0, 1f));
        a.push(page);
        load(a, box, days[0], sort[0]);

        // Quiet background refresh (no flash) — re-fetch the clan board periodically while visible.
        final Runnable[] auto = new Runnable[1];
        auto[0] = new Runnable() {
            public void run() {
                autoRefresh(page, a, box, days, sort, auto);
            }
        };
        Net.MAIN.postDelayed(auto[0], 10000);
    }

    public static void onMetricChanged(int[] days, MainActivity a, LinearLayout box, String[] sort, String picked) {
        sort[0] = picked;
        load(a, box, days[0], picked);
    }

    public static void onDaysChanged(int[] days, MainActivity a, LinearLayout box, String[] sort, String picked) {
        days[0] = Integer.parseInt(picked);
        load(a, box, days[0], sort[0]);
    }

    public static void refresh(MainActivity a, LinearLayout box, int[] days, String[] sort) {
        load(a, box, days[0], sort[0]);
    }

    /** One tick of the quiet refresh loop. */
    public static void autoRefresh(LinearLayout page, MainActivity a, LinearLayout box, int[] days, String[] sort, Runnable[] auto) {
        // Once the page leaves the window, the runnable returns without rescheduling,
        // which ends the loop. While attached, it reschedules every 10000 ms but fetches
        // only when this page is the top of a.stack, a.onScreen() holds and the user is
        // signed in.
        if (!page.isAttachedToWindow()) return;
        if (!a.stack.isEmpty() && a.stack.get(a.stack.size() - 1) == page && a.onScreen() && Supa.signedIn()) {
            quiet(a, box, days[0], sort[0]);
        }
        Net.MAIN.postDelayed(auto[0], 10000);
    }

    // Quiet background refresh, swap-in-place only when the board actually changed (no flash).
    public static void quiet(final MainActivity a, final LinearLayout box, final int days, final String sort) {
        JSONObject req = new JSONObject();
        try { req.put("days", days); } catch (Exception ignore) {}
        Supa.rest("POST", "rpc/clan_leaderboard", req.toString(), null, (body, err) -> onQuietResult(days, sort, box, a, body, err));
    }

    public static void onQuietResult(int days, String sort, LinearLayout box, MainActivity a, String body, Exception err) {
        // Unlike load, a failure here leaves the current rows in place instead of showing the
        // error status.
        if (body == null || err != null) return; // keep the board you're seeing on a hiccup
        if ((days + "|" + sort + "|" + body).equals(SEEN.get(box))) return;   // unchanged → do nothing (no flash)
        draw(a, box, body, days, sort);
    }

    // One clan row: rank · avatar · name · members/traders/trades, with the metric on the right.
    public static View row(MainActivity a, int rank, JSONObject r, String sort) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(18), a.dp(10), a.dp(18), a.dp(10));
        // The top three ranks get their own colors and a size-17 number; all other ranks use
        // Ui.DIM at size 14.
        int rankColor = rank == 1 ? 0xFFC9A53D : rank == 2 ? 0xFFDBDBDB : rank == 3 ? 0xFFC98A55 : Ui.DIM;
        TextView rankView = Ui.medium(a, String.valueOf(rank), rank <= 3 ? 17 : 14, rankColor);
        rankView.setGravity(Gravity.CENTER);
        row.addView(rankView, new LinearLayout.LayoutParams(a.dp(28), -2));

        ImageView icon = Views.circle(a);
        row.addView(icon, new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
        // A JSON null avatar becomes an empty string, and a null name falls back to the handle.
        Img.person(icon, r.isNull("avatar_url") ? "" : r.optString("avatar_url"), a.dp(40), r.isNull("name") ? r.optString("handle") : r.optString("name"));

        LinearLayout clanText = a.column();
        clanText.setPadding(a.dp(12), 0, a.dp(8), 0);
        clanText.addView(Ui.text(a, r.isNull("name") ? r.optString("handle") : r.optString("name"), 15, 0xFFB8B8B8, true));
        StringBuilder sub = new StringBuilder()
                .append(Ui.many(r.optLong("members"), "member")).append(" · ")
                .append(r.optLong("traders")).append(" trading · ")
                .append(Ui.many(r.optLong("trades"), "trade"));
        TextView subView = Ui.text(a, sub.toString(), 12, Ui.DIM, false);
        subView.setPadding(0, a.dp(4), 0, 0);
        clanText.addView(subView); row.addView(clanText, new LinearLayout.LayoutParams(0, -2, 1f));

        LinearLayout right = a.column();
        right.setGravity(Gravity.END);
        // Missing metrics read as 0. The main figure is red only when below zero, so a zero shows
        // in green; the other metric is shown smaller and dim underneath.
        double pct = r.optDouble("pct_return", 0), pnl = r.optDouble("net_pnl", 0);
        boolean byPnl = "pnl".equals(sort);
        String mainVal = byPnl ? Ui.signedMoney(pnl) : Ui.pct(pct);
        double sortVal = byPnl ? pnl : pct;
        TextView metric = Ui.medium(a, mainVal, 15, sortVal < 0 ? Ui.RED : Ui.GREEN);
        metric.setGravity(Gravity.END);
        right.addView(metric);
        TextView other = Ui.medium(a, byPnl ? Ui.pct(pct) : Ui.signedMoney(pnl), 12, Ui.DIM);
        other.setGravity(Gravity.END); other.setPadding(0, a.dp(4), 0, 0); right.addView(other);
        row.addView(right);
        return row;
    }
}
