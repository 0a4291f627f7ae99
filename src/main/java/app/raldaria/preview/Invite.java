/*
 * Builds the Invite friends page and handles its server responses. paint lays out the reward text,
 * a share button, referral lists and a claim form, and for signed-in users starts REST calls whose
 * results arrive as a raw string plus an exception. Handlers with that shape, such as c (who
 * joined through you), showEarnings, onResult (the claim) and sendAfterLookup, clear and rebuild
 * their own container. Sharing goes through share, then optionally a profile lookup, then send, which opens
 * the system chooser. A saved claim sets Live.inviteUntil, which the next paint reads to show how
 * many discount days remain.
 */
package app.raldaria.preview;

import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invite friends: the share sheet and who joined through your link.
 */
final class Invite {

    /**
     * Only static helpers live here, so the constructor is private and no instances are made.
     */
    private Invite() {}

    public static void onShareClicked(MainActivity a, View unused) {
        share(a);
    }

    public static void repaintPage(LinearLayout page, MainActivity a) {
        paint(a, page);
    }

    /**
     * The exception argument is never read: the error line appears only when r fails to parse as a
     * JSON array. Each element is expected to carry handle, display_name, avatar_url and traded.
     */
    public static void c(LinearLayout refList, MainActivity a, TextView headText,
                                      String r, Exception e) {
        // Clearing first drops any earlier content, such as a loading line, so a repeat call
        // doesn't stack rows.
        refList.removeAllViews();
        JSONArray rows;
        try {
            rows = new JSONArray(r);
        } catch (Exception bad) {
            refList.addView(Ui.text(a, "Couldn't load them right now.", 13.5f, Ui.DIM, false));
            return;
        }
        // Null elements are skipped here but still count in rows.length(). Example: three
        // elements, one traded and one null, give the header "Who joined through you  ·  3 (1
        // trading)".
        int active = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            if (row.optBoolean("traded")) active++;
        }
        headText.setText("Who joined through you  ·  " + rows.length()
            + (rows.length() > 0 ? " (" + active + " trading)" : ""));
        if (rows.length() == 0) {
            TextView none = Ui.text(a, "Nobody yet. Share your invite to get started.",
                13.5f, Ui.DIM, false);
            none.setSingleLine(false);
            refList.addView(none);
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            LinearLayout item = Layouts.ColoredText.row(a, 16);
            item.setPadding(0, a.dp(8), 0, a.dp(8));
            // Avatar circle on the left.
            ImageView av = Views.circle(a);
            item.addView(av, new LinearLayout.LayoutParams(a.dp(36), a.dp(36)));
            // The avatar's fallback name prefers display_name, then handle, then an empty string;
            // JSON nulls are checked with isNull so they never become the text "null".
            Img.person(av,
                    row.isNull("avatar_url") ? "" : row.optString("avatar_url"),
                    a.dp(36),
                    row.isNull("display_name") ? (row.isNull("handle") ? "" : row.optString("handle")) : row.optString("display_name"));
            // Name, then status.
            String referredHandle = row.isNull("handle") ? "" : row.optString("handle");
            String displayName = row.isNull("display_name") ? "" : row.optString("display_name");
            // The label order differs from the avatar's: a handle wins as "@ana", otherwise
            // display_name such as "Ana", otherwise "A trader".
            String label = referredHandle.isEmpty() ? (displayName.isEmpty() ? "A trader" : displayName) : "@" + referredHandle;
            TextView lbl = Ui.text(a, "  " + label, 14.5f, 0xffb8b8b8, true);
            Layouts.ColoredText.addWeighted(1, 0, -2, item, lbl);
            item.addView(Ui.medium(a, row.optBoolean("traded") ? "trading" : "joined", 12.5f,
                row.optBoolean("traded") ? Ui.GREEN : Ui.DIM));
            // Only rows with a handle get a click listener, since the handle is the only value
            // passed on.
            if (!referredHandle.isEmpty())
                item.setOnClickListener(new ClickDispatcher3(a, referredHandle, 15));
            refList.addView(item);
        }
    }

    public static void openTraderProfile(MainActivity a, String handle, View x) {
        a.openTrader(handle);
    }

    /**
     * An empty field does nothing. Otherwise the text from textOf is sent as p_handle as it is,
     * with no @ stripping or Trader-number parsing here.
     */
    public static void claimInvite(EditText claimInput, TextView claimMsg, MainActivity a, View unused) {
        String typed = Layouts.ColoredText.textOf(claimInput);
        if (typed.isEmpty()) return;
        a.hideKeyboard();
        JSONObject body = new JSONObject();
        // put declares a checked JSONException, hence the try. If it did throw, the request would
        // go out with an empty body.
        try {
            body.put("p_handle", typed);
        } catch (Exception e) {
        }
        Supa.rest("POST", "rpc/claim_invite", body.toString(), null,
            new DoneDispatch2(claimMsg, 10, claimInput));
    }

    /**
     * Success needs the first array element to have ok set to true. Any other shape, including an
     * unparsable r, takes the error branch and shows the server's "why" text when present.
     */
    public static void onResult(TextView claimMsg, EditText claimInput, String r, Exception e) {
        JSONObject ok = null;
        try { JSONArray a = new JSONArray(r); ok = a.optJSONObject(0); } catch (Exception x) {}
        if (ok != null && ok.optBoolean("ok")) {
            claimMsg.setText("Saved. You get 10% off Mintora's fee for your first 3 months.");
            claimMsg.setTextColor(Ui.GREEN);
            claimInput.setText("");
            // 90L keeps the product in long: 90 × 86,400,000 ms is 7,776,000,000, more than an int
            // can hold.
            Live.inviteUntil = System.currentTimeMillis() + 90L * 86400000L;
        } else {
            claimMsg.setText(ok != null && !ok.isNull("why") ? ok.optString("why")
                : "Couldn't save that right now.");
            claimMsg.setTextColor(Ui.RED);
        }
    }

    /**
     * A non-empty handle is lowercased. Otherwise a positive member_no is zero-padded, so 6
     * becomes "trader-006". Any parse failure leaves the handle empty, and send then shares the
     * plain site link.
     */
    public static void sendAfterLookup(MainActivity a, String r, Exception e) {
        String handle = "";
        try {
            JSONObject p = new JSONArray(r).optJSONObject(0);
            if (p != null) {
                if (!p.isNull("handle") && !p.optString("handle").isEmpty())
                    handle = p.optString("handle").toLowerCase(java.util.Locale.US);
                else if (p.optInt("member_no") > 0)
                    handle = String.format(java.util.Locale.US, "trader-%03d", p.optInt("member_no"));
            }
        } catch (Exception ignored) {}
        send(a, handle);
    }

    /**
     * A missing or unparsable first element leaves the box empty. Present fields fill two rows of
     * three equal-weight figures.
     */
    public static void showEarnings(LinearLayout refBox, MainActivity a, String r, Exception e) {
        JSONObject stats = null;
        try { stats = new JSONArray(r).optJSONObject(0); } catch (Exception x) {}
        refBox.removeAllViews();
        if (stats == null) return;
        refBox.setPadding(0, a.dp(16), 0, 0);
        LinearLayout top = new LinearLayout(a), bot = new LinearLayout(a);
        top.addView(fig(a, "Friends", String.valueOf(stats.optLong("friends")), 0xffb8b8b8), new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(Invite.fig(a, "Trading", String.valueOf(stats.optLong("active")), 0xffb8b8b8), new LinearLayout.LayoutParams(0, -2, 1));
        // A missing rate defaults to 0.20, which rounds to "20%"; a rate of 0.3 shows "30%".
        top.addView(Invite.fig(a, "Your share", Math.round(stats.optDouble("rate", 0.20) * 100) + "%", 0xffb8b8b8), new LinearLayout.LayoutParams(0, -2, 1));
        bot.addView(fig(a, "Earned", Ui.money(stats.optDouble("earned", 0)), Ui.GREEN), new LinearLayout.LayoutParams(0, -2, 1));
        bot.addView(fig(a, "This week", Ui.money(stats.optDouble("earned_week", 0)), Ui.GREEN), new LinearLayout.LayoutParams(0, -2, 1));
        bot.addView(fig(a, "Owed to you", Ui.money(stats.optDouble("owed", 0)), Ui.GREEN), new LinearLayout.LayoutParams(0, -2, 1));
        refBox.addView(top);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = a.dp(12);
        refBox.addView(bot, bp);
        // The owed amount picks the note: 5.00 or more reads "Paid this week.", while 4.99 gives
        // the weekly $5 threshold text.
        TextView note = Ui.text(a, (stats.optDouble("owed", 0) >= 5 ? "Paid this week."
            : "Paid weekly once you're owed $5 or more.").concat(" A friend's fees count when they sell."),
            12.5f, Ui.DIM, false);
        note.setSingleLine(false);
        note.setPadding(0, a.dp(10), 0, 0);
        refBox.addView(note);
    }

    /**
     * Stacks a small dim label above a larger value in the given colour, for the earnings grid.
     */
    public static View fig(MainActivity a, String t, String v, int c) {
        LinearLayout col = a.column();
        col.addView(Ui.text(a, t, 11.5f, Ui.DIM, false));
        TextView val = Ui.medium(a, v, 17, c);
        val.setPadding(0, a.dp(4), 0, 0);
        col.addView(val);
        return col;
    }

    public static String nameOf(String handle) {
        if (handle.startsWith("trader-"))
            return "Trader " + handle.substring(7);
        return "@" + handle;
    }

    /** The Invite friends page: share your link, enter one you were given, see who joined. */
    public static void open(MainActivity a) {
        // The column sits in a scroller wrapped by pullable, and the page is pushed before paint
        // fills the column.
        LinearLayout p = a.page("Invite friends");
        final LinearLayout col = a.column();
        col.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(24));
        Layouts.ColoredText.addWeighted(1, -1, 0, p, a.pullable(a.scroller(col), new PullRefresh(a, col, 6)));
        a.push(p);
        paint(a, col);
    }

    public static void paint(MainActivity a, LinearLayout col) {
        // Clearing first lets repaintPage call this again without duplicating sections.
        col.removeAllViews();

        // Comparing with the literal first keeps a null Live.myTitle on the non-creator text.
        TextView body = Ui.text(a,
            "creator".equals(Live.myTitle)
                ? "Your friend gets 10% off Mintora's fee for their first 3 months. As a Creator you get 30%"
                    + " of the fee they pay on real trades for their first 12 months. Paid every week once you're owed $5."
                : "Your friend gets 10% off Mintora's fee for their first 3 months. You get 20% of the fee"
                    + " they pay on real trades for their first 6 months — 30% once you've brought 25 active"
                    + " traders. Paid every week once you're owed $5.",
            14, Ui.TEXT, false);
        body.setSingleLine(false);
        body.setLineSpacing(a.dp(2), 1f);
        body.setPadding(0, a.dp(6), 0, a.dp(12));
        col.addView(body);

        TextView shareBtn = Ui.hollowButton(a, "Share my invite", Ui.PURPLE);
        shareBtn.setTextColor(0xffb8b8b8);
        shareBtn.setOnClickListener(new ButtonRouter(a, 19));
        col.addView(shareBtn, new LinearLayout.LayoutParams(-1, -2));

        // Signed-out users get only the text, the share button and this note, and no requests are
        // sent.
        if (!Supa.signedIn()) {
            TextView note = Ui.text(a, "Sign in on Account to see who joined through you.",
                13, Ui.DIM, false);
            note.setSingleLine(false);
            note.setPadding(0, a.dp(14), 0, 0);
            col.addView(note);
            return;
        }

        // Referral earnings, loaded fresh.
        LinearLayout refList = a.column();
        col.addView(refList);
        Supa.rest("POST", "rpc/my_referrals", "{}", null,
            new ResultDispatcher2(refList, a, 7));

        if (Live.inviteUntil > System.currentTimeMillis()) {
            // Whole days are floored and then 1 is added: 12 hours left shows "1 more day", 36
            // hours shows "2 more days".
            long days = (Live.inviteUntil - System.currentTimeMillis()) / 86_400_000L + 1;
            TextView wd = Ui.text(a,
                "You joined through a friend: 10% off Mintora's fee for " + days
                    + " more day" + (days == 1 ? "." : "s."), 13, Ui.GREEN, false);
            wd.setSingleLine(false);
            wd.setPadding(0, a.dp(12), 0, 0);
            col.addView(wd);
        }

        // Who joined through you.
        TextView refHead = Ui.text(a, "Who joined through you", 15, 0xffb8b8b8, true);
        refHead.setPadding(0, a.dp(20), 0, a.dp(6));
        col.addView(refHead);

        LinearLayout refListContainer = a.column();
        col.addView(refListContainer);
        // This placeholder stays until the container's response handler clears it.
        refListContainer.addView(Ui.text(a, "Loading…", 13.5f, Ui.DIM, false));
        Supa.rest("POST", "rpc/my_invites", "{}", null,
            new DoneCallback(refListContainer, a, refHead));


        // Claim an invite: a handle or Trader number of whoever invited you.
        TextView claimHead = Ui.text(a, "Did someone invite you?", 15f, 0xffb8b8b8, true);
        claimHead.setPadding(0, a.dp(22), 0, a.dp(4));
        col.addView(claimHead);

        TextView claimNote = Ui.text(a,
            "Type their @, or their Trader number (like Trader 006). It counts once, in your first 14 days on Mintora.",
            12.5f, Ui.DIM, false);
        claimNote.setSingleLine(false);
        claimNote.setPadding(0, 0, 0, a.dp(8));
        col.addView(claimNote);

        LinearLayout claimRow = new LinearLayout(a);
        claimRow.setGravity(Gravity.CENTER_VERTICAL);
        EditText claimInput = a.field("@handle or Trader 006", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        claimRow.addView(claimInput, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams sbp = new LinearLayout.LayoutParams(-2, -2);
        sbp.leftMargin = a.dp(8);
        TextView saveBtn = Ui.medium(a, "Save", 15, 0xffb8b8b8);
        saveBtn.setGravity(Gravity.CENTER);
        saveBtn.setPadding(a.dp(18), a.dp(13), a.dp(18), a.dp(13));
        saveBtn.setBackground(Ui.lit(a, Ui.alpha(Ui.PURPLE, 0.7f), 12));
        claimRow.addView(saveBtn, sbp);
        col.addView(claimRow);

        TextView claimMsg = Ui.text(a, "", 13, Ui.TEXT, false);
        claimMsg.setSingleLine(false);
        claimMsg.setPadding(0, a.dp(8), 0, 0);
        col.addView(claimMsg);

        // The listener is attached last because it needs claimMsg, which is created just above.
        saveBtn.setOnClickListener(new InputClickListener(claimInput, a, claimMsg, 2));
    }

    /**
     * An empty handle gives a message with only the site link and no ref parameter. Otherwise the
     * link carries the handle and nameOf adds a readable name.
     */
    public static void send(MainActivity a, String handle) {
        String message = "I trade Solana coins on Mintora. You start with $100,000 of practice money,"
            + " so you can learn free before using real money. "
            + (handle.isEmpty() ? "https://mintora.example"
                : "Join through my link and get 10% off trading fees for 3 months: https://mintora.example/?ref="
                    + handle + " (or say " + nameOf(handle) + " invited you).");
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, message);
        try {
            // A failure to start the chooser is swallowed, so the tap silently does nothing.
            a.startActivity(Intent.createChooser(send, "Invite a friend"));
        } catch (Exception ignored) {}
    }

    /**
     * A cached handle is used at once. A signed-in user with no cached handle gets a profile
     * lookup instead, and the message is sent from that response. A signed-out user with no handle
     * goes straight to send with an empty handle.
     */
    public static void share(MainActivity a) {
        String handle = a.myHandle();
        if (handle.isEmpty() && Supa.signedIn()) {
            // No handle cached yet: look it up, falling back to the member number.
            Supa.rest("GET", "profiles?id=eq." + Supa.userId() + "&select=handle,member_no", null, null,
                new ActivityDoneRouter(a, 1));
            return;
        }
        send(a, handle);
    }
}
