/*
 * Builds the notifications page: open pushes a scrolling page and requests the newest 50
 * notifications, with each sender's profile joined in. fill turns every JSON row into a view
 * through row, which returns null for kinds it cannot show, then sends a single PATCH that stamps
 * read_at on every unread row it showed. Payment rows start a chain check whose verdict goes to a
 * callback along with its own line, and clan invites get Accept and Decline buttons that call an
 * RPC.
 */
package app.raldaria.preview;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notifications inbox: lists each notification, marks unread ones as read, and lets a clan
 * invite be answered in place.
 */
final class Inbox {
    private Inbox() {}

    /** Colour + set a line of text in one step: dim unless flagged. */
    public static void styleText(TextView t, boolean money, String s) {
        t.setText(s); t.setTextColor(money ? Ui.GREEN : Ui.DIM);
    }

    /**
     * The tapped view is unused; only the handle decides which trader page opens.
     */
    public static void openTraderOnTap(MainActivity a, String handle, View v) { a.openTrader(handle); }

    /** Nothing to do once the read stamp has been sent. */
    public static void onLoadError(String body, Exception err) { /* ignore */ }

    /**
     * err is not checked here; fill depends on the body failing to parse as a JSON array to show
     * its error line.
     */
    public static void fillNotifications(LinearLayout feed, MainActivity a, String body, Exception err) {
        fill(a, feed, body);
    }

    public static void onInviteResponse(LinearLayout row, TextView yesB, TextView noB, TextView msg,
                                 boolean yes, int code, String body) {
        // Any 2xx status counts as success, and both buttons are removed so the invite cannot be
        // answered twice.
        if (code >= 200 && code < 300) {
            row.removeView(yesB); row.removeView(noB);
            msg.setText(yes ? "You joined." : "Declined.");
        } else {
            // On failure the buttons, which were disabled at click time, are enabled again so the
            // user can retry; the server body goes to Supa.why along with a fixed fallback text.
            yesB.setEnabled(true); noB.setEnabled(true);
            msg.setText(Supa.why(body, "That didn't work."));
        }
    }

    /**
     * Builds a UTC timestamp with a literal Z and no milliseconds for the read_at stamp; a fresh
     * formatter on every call avoids sharing a SimpleDateFormat, which is not thread-safe.
     */
    public static String isoNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    public static void open(MainActivity a) {
        LinearLayout s = a.page("Notifications");
        LinearLayout col = a.column();
        col.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(28));
        s.addView(a.scroller(col), new LinearLayout.LayoutParams(-1, 0, 1));
        a.push(s);

        // Signed-out users get only the account prompt and the news, and no request is made.
        if (!Supa.signedIn()) { a.needAccount(col); Pages.news(a, col); return; }
        col.addView(Ui.text(a, "Loading…", 14, Ui.DIM, false));
        // The actor embed joins the sender's profile fields into each row; rows come newest first
        // and are capped at 50, so older notifications never load here.
        String q = "notifications?select=id,kind,data,created_at,read_at,"
                + "actor:actor_id(handle,display_name,avatar_url)&order=created_at.desc&limit=50";
        Supa.rest("GET", q, null, null, new ResultDispatcher2(col, a, 6));
    }

    /**
     * Returns null for any kind outside the four handled below, and fill uses that null to skip
     * the row.
     */
    public static LinearLayout row(MainActivity a, JSONObject n) {
        String kind = n.optString("kind");
        JSONObject data = n.optJSONObject("data");
        // A missing data object becomes empty, so the optString, optLong and has calls below need
        // no null checks.
        if (data == null) data = new JSONObject();
        String who = who(n);
        String line;
        switch (kind) {
            case "follow":
                line = who + " followed you"; break;
            case "payment":
                double amt = Clans.num(data, "amount");
                boolean usd = "usd".equals(data.optString("unit"));
                // Any unit other than usd is treated as SOL; a NaN amount falls back to the word
                // money, and SOL keeps up to six decimals, so 1.5 shows as 1.5 SOL.
                String what = usd ? (Double.isNaN(amt) ? "money" : Ui.money(amt))
                        : (Double.isNaN(amt) ? "money" : Ui.fmt("#,##0.######").format(amt) + " SOL");
                line = who + " says they sent you " + what; break;
            case "clan_invite":
                line = who + " invited you to " + data.optString("name", "their clan"); break;
            case "clan_joined":
                line = who + " accepted your clan invite"; break;
            default:
                return null;
        }

        LinearLayout block = a.column();
        LinearLayout body = new LinearLayout(a);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(0, a.dp(9), 0, a.dp(9));

        JSONObject actor = n.optJSONObject("actor");
        // A JSON null avatar_url is read as empty, because optString would otherwise return the
        // text null.
        String avatar = actor != null && !actor.isNull("avatar_url")
                ? actor.optString("avatar_url") : "";
        body.addView(Clans.face(a, avatar, 38, actor == null ? "" : MainActivity.personName(actor)),
                new LinearLayout.LayoutParams(a.dp(38), a.dp(38)));

        LinearLayout text = a.column();
        text.setPadding(a.dp(12), 0, a.dp(8), 0);
        // The same read_at test picks both the colour and the final flag, so unread rows differ
        // from read ones in both.
        TextView msg = Ui.text(a, line, 14, n.isNull("read_at") ? Ui.TEXT : 0xFFB8B8B8,
                n.isNull("read_at"));
        msg.setSingleLine(false);
        text.addView(msg);
        text.addView(Ui.text(a, Account.ago(n.optString("created_at")), 12, Ui.DIM, false));

        if ("payment".equals(kind)) {
            final TextView verdict = Ui.text(a, "Checking the chain…", 12, Ui.DIM, false);
            verdict.setSingleLine(false);
            text.addView(verdict);
            double amt = Clans.num(data, "amount");
            boolean usd = "usd".equals(data.optString("unit"));
            // Amount and unit are read again with the same rules the message used; the verdict
            // view, still showing Checking the chain…, goes with the callback.
            Sync.verifyPayment(data.optString("sig"), amt, usd ? "usd" : "sol",
                    new ResultCallback(verdict, 2));
        }
        body.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        if (n.isNull("read_at")) {
            View dot = new View(a);
            dot.setBackground(Ui.box(a, Ui.GREEN, 0, 999));
            body.addView(dot, new LinearLayout.LayoutParams(a.dp(8), a.dp(8)));
        }

        String handle = actor != null && !actor.isNull("handle") ? actor.optString("handle") : "";
        if (!handle.isEmpty()) body.setOnClickListener(new ClickDispatcher3(a, handle, 14));
        block.addView(body);

        // Buttons appear only when data carries an invite id; without one the invite shows as text
        // alone.
        if ("clan_invite".equals(kind) && data.has("invite")) {
            final long invite = data.optLong("invite");
            final LinearLayout actions = new LinearLayout(a);
            actions.setPadding(a.dp(50), 0, 0, a.dp(8));
            final TextView yesB = Account.small(a, "Accept", null);
            final TextView noB = Account.small(a, "Decline", null);
            final TextView status = Ui.text(a, "", 12.5f, Ui.TEXT, false);
            status.setPadding(a.dp(8), a.dp(6), 0, 0);
            yesB.setTextColor(Ui.GREEN);
            actions.addView(yesB, Journal.gap(a));
            actions.addView(noB, Journal.gap(a));
            actions.addView(status);
            for (TextView b : new TextView[]{yesB, noB}) {
                final boolean yes = b == yesB;
                b.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        // Both buttons are disabled before the RPC so a double tap cannot send two
                        // answers.
                        yesB.setEnabled(false); noB.setEnabled(false);
                        Supa.rpcCoded("clan_invite_respond",
                                Clans.arg("p_invite", invite, "p_accept", yes),
                                new ResultHandler(actions, yesB, noB, status, yes));
                    }
                });
            }
            block.addView(actions);
        }

        View line2 = new View(a);
        line2.setBackgroundColor(Ui.LINE);
        block.addView(line2, new LinearLayout.LayoutParams(-1, 1));
        return block;
    }

    public static String who(JSONObject n) {
        JSONObject actor = n.optJSONObject("actor");
        if (actor == null) return "Someone";
        String name = actor.isNull("display_name") ? "" : actor.optString("display_name");
        String handle = actor.isNull("handle") ? "" : actor.optString("handle");
        if (!name.isEmpty()) return name;
        if (!handle.isEmpty()) return "@" + handle;
        return "Someone";
    }

    private static void fill(MainActivity a, LinearLayout col, String body) {
        col.removeAllViews();
        JSONArray rows;
        // A body that is not a JSON array shows one error line and skips the read stamp entirely.
        try { rows = new JSONArray(body); } catch (Exception e) {
            col.addView(Account.sub(a, "Couldn't load your notifications.")); return;
        }
        int shown = 0;
        ArrayList<String> unread = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject n = rows.optJSONObject(i);
            if (n == null) continue;
            LinearLayout r = row(a, n);
            if (r == null) continue;  // a kind this inbox doesn't show
            shown++;
            // Only rendered rows are stamped, so unread rows of unknown kinds stay unread.
            if (n.isNull("read_at")) unread.add(n.optString("id"));
            col.addView(r);
        }
        // News follows the notifications, and the empty message comes after the news when no row
        // was shown.
        Pages.news(a, col);
        if (shown == 0) col.addView(Account.sub(a,
                "Nothing yet. When someone follows you, sends you money or invites you to a clan, it shows up here."));
        // Reading the inbox is reading it: stamp everything that was unread.
        StringBuilder ids = new StringBuilder();
        for (String id : unread) {
            // Ids that are not all digits are dropped before they reach the in filter; for
            // example, unread ids 12 and 15 become in.(12,15).
            if (!id.matches("[0-9]+")) continue;
            if (ids.length() > 0) ids.append(",");
            ids.append(id);
        }
        if (ids.length() > 0) {
            JSONObject patch = new JSONObject();
            try { patch.put("read_at", isoNow()); } catch (Exception ignored) {}
            // One PATCH stamps every id with the same timestamp, and its reply goes to
            // DoneRouter2, not back into the page.
            Supa.rest("PATCH", "notifications?id=in.(" + ids + ")", patch.toString(), null,
                    new DoneRouter2(4));
        }
    }
}
