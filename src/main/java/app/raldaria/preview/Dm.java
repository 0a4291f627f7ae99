/*
 * Builds the direct-message screens: the conversation list, the thread with one person, and a
 * sheet for sending a coin as a message card. Each screen draws a placeholder, calls a server
 * procedure through Supa.rest, and rebuilds its views in the callback. The list and the thread
 * poll again on a timer held on their own page view; the timer stops once the page leaves the
 * window. The list passes a row's unread count to the thread through the static unreadNext field,
 * so talk must read it right after a row tap sets it. Sending a message or a coin goes through the
 * same dm_send procedure.
 */
package app.raldaria.preview;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.OffsetDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

final class Dm {
    /** Unread count of the row just tapped; taken once by the next thread that opens. */
    static int unreadNext;

    private Dm() {}

    /** Opens the conversation list and refreshes it every 12 seconds while it is shown. */
    public static void open(final MainActivity a) {
        final LinearLayout page = a.page("Messages");
        final LinearLayout body = a.column();
        body.setPadding(a.dp(6), a.dp(4), a.dp(6), a.dp(24));
        // Pulling down reloads through the same list() call the timer uses. The weight of 1 with
        // zero height lets the scroller fill the space the page leaves.
        page.addView(a.pullable(a.scroller(body), new PullRefresh(a, body, 4)),
                new LinearLayout.LayoutParams(-1, 0, 1));
        a.push(page);
        // When signed out the account prompt replaces the list, and no poll is ever scheduled.
        if (!Supa.signedIn()) {
            a.needAccount(body);
            return;
        }
        body.addView(a.status("Loading…"));
        list(a, body);
        // The one-slot array lets the runnable hand itself to pollList, which posts it again
        // after each run.
        final Runnable[] again = new Runnable[1];
        again[0] = () -> pollList(page, a, body, again);
        page.postDelayed(again[0], 12000);
    }

    /** One message bubble: mine sits on the right, theirs on the left. A coin
        card adds a chip that opens the coin. */
    public static View bubble(final MainActivity a, JSONObject m, boolean mine) {
        FrameLayout fr = new FrameLayout(a);
        fr.setPadding(0, a.dp(4), 0, a.dp(4));

        LinearLayout b = a.column();
        b.setPadding(a.dp(12), a.dp(9), a.dp(12), a.dp(9));
        b.setBackground(Ui.box(a,
                mine ? 0xFF1D132C : 0xFF181818,
                mine ? Ui.alpha(Ui.PURPLE, 0.55f) : Ui.LINE, 14));

        // isNull covers both a missing key and a JSON null, so either gives an empty body rather
        // than the text "null".
        String body = m.isNull("body") ? "" : m.optString("body");
        // A blank message with a card still shows something on the line.
        if (body.isEmpty() && !m.isNull("coin_sym")) {
            body = "sent $" + m.optString("coin_sym");
        }
        TextView t = Ui.text(a, body, 14.5f, 0xFFB8B8B8, false);
        t.setSingleLine(false);
        b.addView(t);

        // Only a non-empty coin_mint adds the chip. A symbol without a mint changes the text line
        // but adds no chip.
        final String mint = m.isNull("coin_mint") ? "" : m.optString("coin_mint");
        if (!mint.isEmpty()) {
            final String sym = m.isNull("coin_sym") ? "" : m.optString("coin_sym");
            final TextView chip = Ui.medium(a,
                    "Open $" + (sym.isEmpty() ? "coin" : sym) + "  ›", 13.5f, Ui.GREEN);
            chip.setPadding(a.dp(10), a.dp(6), a.dp(10), a.dp(6));
            chip.setBackground(Ui.lit(a, Ui.alpha(Ui.GREEN, 0.5f), 999));
            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openMintClick(a, mint, sym, v);
                }
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.topMargin = a.dp(6);
            b.addView(chip, cp);
        }

        long t2 = 0;
        // Expects an ISO-8601 time with an offset. A missing "at" gives "", which fails to parse,
        // so t2 stays 0 and the bubble shows no time.
        try {
            t2 = OffsetDateTime.parse(m.optString("at")).toInstant().toEpochMilli();
        } catch (Exception ignored) {}
        if (t2 > 0) {
            TextView ts = Ui.text(a, MainActivity.ago(t2), 11, Ui.DIM, false);
            ts.setPadding(0, a.dp(4), 0, 0);
            b.addView(ts);
        }

        // The 48dp margin on the far side keeps a bubble from spanning the full width, which keeps
        // the two senders apart by side.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2,
                mine ? Gravity.END : Gravity.START);
        lp.leftMargin = mine ? a.dp(48) : 0;
        lp.rightMargin = mine ? 0 : a.dp(48);
        fr.addView(b, lp);
        return fr;
    }

    static void openMintClick(MainActivity a, String mint, String sym, View v) {
        Feed.openMint(a, mint, sym);
    }

    /** Reloads the list while the page is shown and reschedules itself until
        the page leaves the window. */
    static void pollList(final LinearLayout n, final MainActivity a,
                                    final LinearLayout list, final Runnable[] again) {
        // A detached page returns without posting again, which ends the loop. A page that is
        // attached but covered skips the reload and keeps polling.
        if (!n.isAttachedToWindow()) return;
        if (n.isShown()) list(a, list);
        n.postDelayed(again[0], 12000);
    }

    /**
     * The exception from the request is not read here. A failed call shows up as a body that does
     * not parse as an array.
     */
    static void fillList(final LinearLayout list, final MainActivity a, String body, Exception e) {
        JSONArray rows;
        try { rows = new JSONArray(body); }
        catch (Exception x) {
            // Keep a list that is already on screen; only replace the placeholder.
            if (list.getChildCount() == 0 || !"dm_row".equals(list.getChildAt(0).getTag())) {
                list.removeAllViews();
                list.addView(a.status("Couldn't load your messages right now."));
            }
            return;
        }
        // Old rows are only cleared once a new array has parsed, so a full reload never flashes an
        // empty list.
        list.removeAllViews();
        if (rows.length() == 0) {
            list.addView(a.status("Follow someone to message them. Everyone you follow shows here, "
                    + "and so does anyone who writes to you."));
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            list.addView(friendRow(a, r, list));
        }
    }

    /** One row in the conversation list. Tap opens the thread, long press
        changes the relation (mute or block). */
    public static View friendRow(final MainActivity a, final JSONObject r, final LinearLayout list) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(12), a.dp(11), a.dp(12), a.dp(11));
        row.setBackground(a.pressable());
        row.setTag("dm_row");

        ImageView av = Views.circle(a);
        row.addView(av, new LinearLayout.LayoutParams(a.dp(44), a.dp(44)));
        Img.person(av, r.isNull("avatar_url") ? "" : r.optString("avatar_url"),
                a.dp(44), MainActivity.shownName(r, "uid"));

        LinearLayout col = a.column();
        col.setPadding(a.dp(12), 0, a.dp(8), 0);
        final String name = MainActivity.shownName(r, "uid");
        final String who = MainActivity.atName(r, "uid");
        final String handle = MainActivity.text(r, "handle");
        // A missing "unread" reads as 0, so no badge is drawn and the name takes the false flag.
        int unread = r.optInt("unread");
        TextView n = Ui.text(a, name, 15.5f, 0xFFB8B8B8, unread > 0);
        col.addView(n);

        String last = r.isNull("last_body") ? "" : r.optString("last_body");
        if (last.isEmpty() && !r.isNull("last_sym")) {
            last = "sent " + r.optString("last_sym");
        }
        TextView line = Ui.text(a,
                last.isEmpty() ? who
                        : (r.optBoolean("last_mine") ? "You: " : "") + last,
                13, unread > 0 ? Ui.TEXT : Ui.DIM, false);
        line.setPadding(0, a.dp(4), 0, 0);
        col.addView(line);
        row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));

        if (unread > 0) {
            TextView dot = Ui.medium(a, String.valueOf(unread), 12, 0xFF0C0C0C);
            dot.setGravity(Gravity.CENTER);
            dot.setPadding(a.dp(7), a.dp(2), a.dp(7), a.dp(2));
            dot.setBackground(Ui.box(a, Ui.GREEN, Ui.GREEN, 999));
            row.addView(dot);
        }

        row.setOnClickListener(new RowClick(list, a, r, handle, unread, name));
        // The relation dialog gets the handle, or the shown name when there is no handle. Its
        // callback reloads the whole list so the Muted or Blocked label follows the change.
        row.setOnLongClickListener(v -> {
            Trader.relation(a, r.optString("uid"),
                    handle.isEmpty() ? name : handle, MainActivity.text(r, "relation"),
                    new LayoutRunnable2(a, list, 3));
            return true;
        });
        String rel = MainActivity.text(r, "relation");
        // The prefix goes on after the line is built, so a muted person with no messages reads
        // "Muted · @name".
        if ("mute".equals(rel) || "block".equals(rel)) {
            line.setText(("block".equals(rel) ? "Blocked · " : "Muted · ") + line.getText());
        }
        return row;
    }

    /** Opens the thread of a tapped row, handing its unread count to the thread
        for the "new" line; the list reloads when the thread closes. */
    static void talkFromRow(int unread, MainActivity a, JSONObject r,
                                          String handle, String name,
                                          LinearLayout list, View v) {
        unreadNext = unread;
        // The callback passed to talk reloads this list when the thread's page is gone, so unread
        // badges update after reading.
        talk(a, r.optString("uid"), handle, name, new LayoutRunnable2(a, list, 2));
    }

    /** PullRefresh 4: the list pulled down. */
    static void openList(LinearLayout body, MainActivity a) { list(a, body); }

    /** LayoutRunnable2 2: a thread closed; its unread badge goes. */
    static void refreshList(LinearLayout list, MainActivity a) { list(a, list); }

    /** LayoutRunnable2 3: a relation changed; the Muted or Blocked label follows. */
    static void reloadList(LinearLayout list, MainActivity a) { list(a, list); }

    /** Loads the conversation list into {@code body}. */
    public static void list(MainActivity a, LinearLayout body) {
        // The request body is an empty JSON object. The same procedure also feeds the coin sheet
        // in sendCoin.
        Supa.rest("POST", "rpc/dm_friends", "{}", null, (res, e) -> fillList(body, a, res, e));
    }

    static void onCoinSent(MainActivity a, Coin c, String toName, String body, Exception e) {
        JSONObject row = null;
        // The reply may be an array of rows or a single object. The array form is tried first, and
        // the object form only if it fails.
        try {
            row = new JSONArray(body).optJSONObject(0);
        } catch (Exception x) {
            try {
                row = new JSONObject(body);
            } catch (Exception ignored) {}
        }
        // Success needs no transport error, a parsed row and "ok" true. Otherwise the server's
        // "why" text is shown, or a default when it is absent.
        boolean ok = e == null && row != null && row.optBoolean("ok");
        Picks.Note.make(a,
                ok ? "Sent $" + c.symbol + " to " + toName + "."
                   : (row == null || row.isNull("why") ? "Couldn't send it." : row.optString("why")),
                0).show();
        // goBack runs only after a successful send. After a failure the sheet stays open for
        // another try.
        if (ok) a.goBack();
    }

    /** Opens a sheet listing the people you follow; tapping one sends them the
        coin as a card. */
    public static void sendCoin(final MainActivity a, final Coin c) {
        if (!Supa.signedIn()) {
            Picks.Note.make(a, "Sign in first.", 0).show();
            return;
        }
        final ViewGroup box = a.openSheet();

        TextView title = Ui.text(a, "Send $" + c.symbol + " to", 18, 0xFFB8B8B8, true);
        title.setPadding(a.dp(6), 0, 0, a.dp(8));
        box.addView(title);

        final LinearLayout list = a.column();
        list.setPadding(a.dp(6), 0, a.dp(6), 0);
        box.addView(list);
        TextView wait = Ui.text(a, "Loading…", 13, Ui.DIM, false);
        list.addView(wait);

        Supa.rest("POST", "rpc/dm_friends", "{}", null, (body, e) -> fillCoinFriends(list, a, c, body, e));
    }

    static void fillCoinFriends(LinearLayout list, final MainActivity a,
                                     final Coin c, String body, Exception e) {
        // Removes the "Loading…" line before anything else, so each outcome below leaves exactly
        // one kind of content.
        list.removeAllViews();
        JSONArray rows;
        try {
            rows = new JSONArray(body);
        } catch (Exception x) {
            list.addView(Ui.text(a, "Couldn't load who you follow.", 13, Ui.DIM, false));
            return;
        }
        if (rows.length() == 0) {
            TextView tip = Ui.text(a,
                    "Follow someone to send them coins. You aren't following anyone yet.",
                    13, Ui.DIM, false);
            tip.setSingleLine(false);
            list.addView(tip);
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            final JSONObject r = rows.optJSONObject(i);
            // Blocked people can't be sent anything.
            if (r == null || "block".equals(r.optString("relation"))) continue;
            final String name = MainActivity.shownName(r, "uid");
            TextView t = Ui.medium(a, name, 15, 0xFFB8B8B8);
            t.setPadding(0, a.dp(12), 0, a.dp(12));
            t.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { sendCoinMessage(r, c, a, name, v); }
            });
            list.addView(t);
        }
    }

    /** Sends the coin as a card with an empty body. */
    static void sendCoinMessage(final JSONObject r, final Coin c, MainActivity a,
                                        String toName, View v) {
        JSONObject b = new JSONObject();
        try {
            // The body is empty on purpose, so the thread and the list fall back to "sent $SYM"
            // text for this card.
            b.put("p_to", r.optString("uid"))
             .put("p_body", "")
             .put("p_mint", c.mint)
             .put("p_sym", c.symbol);
        } catch (Exception ignored) {}
        final MainActivity fa = a;
        final Coin fc = c;
        final String fn = toName;
        Supa.rest("POST", "rpc/dm_send", b.toString(), null, (body, e) -> onCoinSent(fa, fc, fn, body, e));
    }

    /** Opens a conversation with someone from outside the list, e.g. a profile. */
    public static void with(MainActivity a, String uid, String handle, String name) {
        // The checks run in order. Signed-out comes first, then a uid not loaded yet, then your
        // own uid, so you can't open a thread with yourself.
        if (!Supa.signedIn() || Supa.userId() == null) {
            Picks.Note.make(a, "Messages need your Raldaria account. Sign in on Account.",
                    1).show();
            return;
        }
        if (uid == null || uid.isEmpty()) {
            Picks.Note.make(a, "One moment, their profile is still loading.", 0).show();
            return;
        }
        if (uid.equals(Supa.userId())) {
            Picks.Note.make(a, "That's you.", 0).show();
            return;
        }
        unreadNext = 0;
        talk(a, uid, handle,
                name == null || name.isEmpty() ? "@" + handle : name, null);
    }

    /** The thread with one person. Polls every 6 seconds while shown; once the
        page is gone, {@code fresh} (if any) runs. */
    public static void talk(final MainActivity a, String uid, String handle, String name,
                            final Runnable fresh) {
        final LinearLayout page = a.page(name);
        final LinearLayout wrap = a.column();
        wrap.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(12));
        final ScrollView scroll = a.scroller(wrap);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        wrap.addView(a.status("Loading…"));

        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(10));
        final EditText msg = a.field("Message " +
                (handle == null || handle.isEmpty() ? name : "@" + handle),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Limits the field to 500 characters as typed. sendMessage trims the text before sending.
        msg.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        msg.setImeOptions(EditorInfo.IME_ACTION_SEND);
        bar.addView(msg, new LinearLayout.LayoutParams(0, -2, 1));

        // The fire button types a fire emoji and sends it through the same path as Send.
        final Runnable[] sendFire = new Runnable[1];
        final TextView fire = Picks.fireButton(a, () -> sendFire(msg, sendFire));
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(a.dp(44), a.dp(44));
        flp.leftMargin = a.dp(8);
        bar.addView(fire, flp);

        TextView send = Ui.medium(a, "Send", 14.5f, 0xFFB8B8B8);
        send.setGravity(Gravity.CENTER);
        send.setPadding(a.dp(16), a.dp(13), a.dp(16), a.dp(13));
        send.setBackground(Ui.lit(a, Ui.alpha(Ui.PURPLE, 0.7f), 12));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
        slp.leftMargin = a.dp(8);
        bar.addView(send, slp);

        page.addView(a.hairline());
        page.addView(bar);
        a.push(page);

        // Message count at the last redraw; -1 until the first load.
        final int[] prevCount = {-1};
        // Unread count handed over by the list, for the "new" line. Taken once.
        final int unread = unreadNext;
        unreadNext = 0;
        // Id of the newest message at the last redraw.
        final String[] prevTop = {""};

        // The typing topic is built from both handles. The listener only draws the typing
        // indicator while the thread is on screen.
        final String typingTopic = Picks.Typing.dm(handle, a.myHandle());
        Picks.Typing.listen(typingTopic, who -> {
            if (wrap.isShown()) Picks.typingIn(wrap, scroll);
        });
        msg.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count > 0 means characters were inserted. Deleting text sends no typing ping.
                if (count > 0) Picks.Typing.ping(typingTopic, a.myHandle());
            }
            public void afterTextChanged(Editable s) {}
        });

        final ListRunnable load = new ListRunnable(uid, prevCount, prevTop, wrap, a, unread, scroll);
        // The first load runs at once. The timer below starts six seconds later.
        load.run();

        final Runnable[] again = new Runnable[1];
        again[0] = new ArgsTask(page, fresh, load, again, 10);
        page.postDelayed(again[0], 6000);

        final DispatchRunnable sendNow = new DispatchRunnable(msg, send, uid, a, load);
        // Filled only now because sendNow exists only after the fire button was built. sendFire
        // checks for null in case it is tapped before this point.
        sendFire[0] = sendNow;
        send.setOnClickListener(new ClickDispatcher2(2, sendNow));
        msg.setOnEditorActionListener(new EditorActionDispatcher(1, sendNow));
    }

    /** ListRunnable 0: reads the thread and redraws it when something changed. */
    static void loadThread(String uid, int[] prevCount, String[] prevTop, LinearLayout wrap, MainActivity a,
                           int unread, ScrollView scroll) {
        JSONObject body = new JSONObject();
        // Asks for at most 200 messages. At that cap the count no longer changes, so the
        // newest-id check below is what notices new messages.
        try { body.put("p_who", uid).put("p_lim", 200); } catch (Exception ignored) {}
        Supa.rest("POST", "rpc/dm_with", body.toString(), null, (res, e) -> {
            JSONArray rows;
            // A reply that doesn't parse is dropped silently. The last drawn thread stays,
            // and the next poll tries again.
            try { rows = new JSONArray(res); }
            catch (Exception x) { return; }
            JSONObject newest = rows.optJSONObject(0);
            // The id identifies the newest message. created_at is used only when a row has
            // no id.
            String top = newest == null ? "" :
                    newest.optString("id", newest.optString("created_at"));
            // Same count and same newest message: nothing to redraw.
            int[] cnt = prevCount;
            String[] top2 = prevTop;
            // Returning here also skips dm_read, so read marks go out only when the thread
            // is redrawn.
            if (rows.length() == cnt[0] && top.equals(top2[0])) return;
            int before = cnt[0];
            boolean first = before < 0;
            // Messages above the previous newest one are new.
            int fresh = 0;
            // Counts rows until the previous newest id turns up. Example: if last time the
            // top was x and now the rows are [y, z, x, …], fresh ends at 2. On the first
            // load top2[0] is "" and nothing matches, so every row counts until the reset
            // below.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                if (r != null && top2[0].equals(
                        r.optString("id", r.optString("created_at")))) break;
                fresh++;
            }
            cnt[0] = rows.length();
            top2[0] = top;
            wrap.removeAllViews();
            if (rows.length() == 0) {
                wrap.addView(a.status("Nothing yet. Say hi."));
                return;
            }
            // The server sends newest first; draw from the bottom of the array.
            String me2 = Supa.userId();
            // Nothing animates on the first load.
            if (first) fresh = 0;
            else if (fresh >= rows.length() && before > 0) {
                // The previous newest message wasn't found: fall back to the count change.
                fresh = Math.max(0, rows.length() - before);
            }
            for (int i = rows.length() - 1; i >= 0; i--) {
                JSONObject m = rows.optJSONObject(i);
                if (m == null) continue;
                boolean mine = me2 != null && me2.equals(m.optString("from_id"));
                // The "new" line goes above the oldest unread message.
                if (first && unread > 0 && i == unread - 1) wrap.addView(Picks.newLine(a));
                View bub = bubble(a, m, mine);
                wrap.addView(bub);
                // Only the fresh rows at the top of the array get the pop animation.
                // Because drawing runs backward, these are the last bubbles added.
                if (i < fresh) {
                    Picks.pop(bub, mine);
                    // A message of only fire/rocket emoji from them floats up.
                    if (!mine && m.optString("body").trim().matches("^[\ud83d\udd25\ud83d\ude80\\s]+$"))
                        Picks.floatUp(bub);
                }
            }
            // Posting waits until the new bubbles have been laid out, so scrolling reaches
            // the real bottom.
            scroll.post(() -> scrollToEnd(scroll));
            // Reuses the same p_who/p_lim body to mark the thread read after each redraw.
            // The reply is ignored.
            Supa.rest("POST", "rpc/dm_read", body.toString(), null, new DoneRouter2(3));
        });
    }

    /** ArgsTask 10: the thread's poll; once the page is gone, fresh (if any) runs and the poll ends. */
    static void pollTalk(LinearLayout page, Runnable fresh, ListRunnable load, Runnable[] again) {
        if (!page.isAttachedToWindow()) {
            // The callback runs once, when the page has left the window, and no further
            // poll is posted after it.
            if (fresh != null) fresh.run();
            return;
        }
        if (page.isShown()) load.run();
        page.postDelayed(again[0], 6000);
    }

    /** ClickDispatcher2 2: Send tapped. */
    static void runOnClick(DispatchRunnable sendNow, View v) { sendNow.run(); }

    /** EditorActionDispatcher 1: the keyboard's send key. */
    static boolean onEditorKey(DispatchRunnable sendNow, TextView v, int id, KeyEvent e) {
        sendNow.run();
        return true;
    }

    /** DoneRouter2 3: dm_read's reply, which nothing reads. */
    static void ignoreError(String body, Exception err) {}

    static void sendFire(EditText msg, Runnable[] sendFire) {
        // Replaces whatever is in the field, so a half-typed draft is lost when the fire button is
        // used.
        msg.setText("\uD83D\uDD25");
        if (sendFire[0] != null) sendFire[0].run();
    }

    static void scrollToEnd(ScrollView scroll) {
        scroll.fullScroll(View.FOCUS_DOWN);
    }

    static void sendMessage(final EditText msg, final TextView send, String uid, final MainActivity a, final Runnable load) {
        String text = msg.getText().toString().trim();
        // Whitespace-only text sends nothing and leaves the button enabled.
        if (text.isEmpty()) return;
        // Disabled until onSendResult runs, so repeated taps can't send the same text twice while
        // a request is pending.
        send.setEnabled(false);
        JSONObject body = new JSONObject();
        try {
            body.put("p_to", uid).put("p_body", text)
                    .put("p_mint", JSONObject.NULL).put("p_sym", JSONObject.NULL);
        } catch (Exception ignored) {}
        Supa.rest("POST", "rpc/dm_send", body.toString(), null,
                (out, e) -> onSendResult(send, a, msg, load, out, e));
    }

    static void onSendResult(TextView send, MainActivity a, EditText msg,
                                    final Runnable load, String out, Exception e) {
        // Re-enabled on every outcome, including failure, so the user can retry.
        send.setEnabled(true);
        JSONObject row = null;
        try { row = new JSONArray(out).optJSONObject(0); }
        catch (Exception x) {
            try { row = new JSONObject(out); } catch (Exception ignored) {}
        }
        // On success the field is cleared and load runs at once, rather than waiting up to six
        // seconds for the next poll to show the message.
        if (e == null && row != null && row.optBoolean("ok")) {
            msg.setText("");
            Picks.sent(send);
            load.run();
        } else {
            Picks.Note.make(a, row == null || row.isNull("why") ? "Couldn't send it. Try again."
                    : row.optString("why"), 1).show();
        }
    }

}
