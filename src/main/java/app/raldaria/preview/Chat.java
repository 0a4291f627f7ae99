/*
 * Builds a chat card for one coin and keeps it in step with the server. The card holds a header
 * with a message count, a body that lists the room, and, for signed-in users, an input row with
 * fire and send buttons plus a thesis toggle. While the card is attached it polls `load`, which
 * posts to `rpc/room` and hands the reply to `onRoomLoaded`. That method diffs message ids against
 * the ids the card last painted, repaints only on change, and publishes thesis rows into `THESES`
 * before running the coin's `ON_THESES` callback. Posting and deleting go through `Supa.rest` and
 * reload the room afterwards; all three static maps are keyed by `coin.pool` and shared by every
 * card for that coin.
 */
package app.raldaria.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A chat room for each coin. Anyone can read the room; signed-in users can post,
 * and a post can be marked as a thesis, which is pinned on the chart.
 */
final class Chat {

    // Theses per coin, read by the chart. A coin's ON_THESES runnable is run each
    // time that coin's room is repainted.
    static final Map<String, List<Look.AxisChart.Thesis>> THESES = new HashMap<>();
    /**
     * Keyed by `coin.pool`, like `THESES`; it is looked up only after the new thesis list has been
     * stored, so the callback always reads the fresh list.
     */
    static final Map<String, Runnable> ON_THESES = new HashMap<>();
    /**
     * Character cap on the box while thesis mode is on; it is swapped in by replacing the box's
     * `LengthFilter`.
     */
    static final int THESIS_MAX = 600;

    /**
     * Last set of message ids painted per `coin.pool`, shared by all cards for the same coin;
     * `onRoomLoaded` stores each reply's ids here, while each card diffs against its own body's tag.
     */
    private static final Map<String, Set<String>> SEEN = new HashMap<>();

    /**
     * Cap for an ordinary message and the box's starting filter.
     */
    static final int MAX = 240;

    private Chat() {}

    /**
     * The views created here (`body`, `status`, `count`) are captured by the listeners and the
     * poll, so every later load and repaint writes into these same instances.
     */
    public static View card(MainActivity a, Coin coin) {
        LinearLayout card = a.card();

        LinearLayout head = ColoredText.row(a, Gravity.CENTER_VERTICAL);
        ColoredText.addWeighted(1, 0, -2, head, Ui.text(a, "Chat", 14, Ui.TEXT, false));
        TextView count = Ui.text(a, "", 12.5f, Ui.DIM, false);
        head.addView(count);
        card.addView(head);

        LinearLayout body = a.column();
        body.setPadding(0, a.dp(6), 0, 0);
        TextView status = Ui.text(a, "Loading the room…", 13.5f, Ui.DIM, false);
        status.setSingleLine(false);
        status.setPadding(0, a.dp(8), 0, a.dp(8));
        body.addView(status);
        card.addView(body);

        // One-element array so the anonymous listeners can flip the flag; the post reads it both
        // when building the row and again when the reply arrives.
        final boolean[] deepTyping = {false};
        if (Supa.signedIn()) {
            // The "Thesis" toggle switches the box to a longer post that is pinned on the chart.
            final TextView thesisToggle = Ui.medium(a, "Write a thesis", 12.5f, 0xFFBDBDBD);
            thesisToggle.setPadding(a.dp(10), a.dp(5), a.dp(10), a.dp(5));
            thesisToggle.setBackground(Ui.lit(a, Ui.alpha(0xFF7E41DD, 0.45f), 999));
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
            tlp.leftMargin = a.dp(8);
            head.addView(thesisToggle, tlp);
            // The toggle is parked in the card's tag so the next signed-in block can fetch it as
            // `tt`.
            card.setTag(thesisToggle);
        }
        if (Supa.signedIn()) {
            LinearLayout row = ColoredText.row(a, Gravity.CENTER_VERTICAL);
            row.setPadding(0, a.dp(10), 0, 0);
            final EditText box = a.field("Say something about " + coin.symbol, InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // `setFilters` replaces the whole filter array, so the thesis toggle later swaps this
            // cap rather than stacking a second one.
            box.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX)});
            box.setImeOptions(EditorInfo.IME_ACTION_SEND);
            row.addView(box, new LinearLayout.LayoutParams(0, -2, 1));
            // The little fire button: one tap drops 🔥 into the box and sends it.
            final Runnable[] fireSend = new Runnable[1];
            // `fireSend` is an empty holder here because the post runnable is built further down;
            // it is filled once `postTask` exists, and `sendFire` checks it for null.
            TextView fire = Picks.fireButton(a, new TextRunnable(box, fireSend, 0));
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(a.dp(44), a.dp(44));
            flp.leftMargin = a.dp(8);
            row.addView(fire, flp);
            final TextView send = Ui.medium(a, "Send", 14.5f, 0xFFB8B8B8);
            send.setGravity(Gravity.CENTER);
            send.setPadding(a.dp(16), a.dp(13), a.dp(16), a.dp(13));
            send.setBackground(Ui.lit(a, Ui.alpha(Ui.PURPLE, 0.70f), 12));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.leftMargin = a.dp(8);
            row.addView(send, sp);
            card.addView(row);
            // Broadcast a typing ping for this coin as the user types
            final String topic = Picks.Typing.coin(coin);
            box.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int i, int c, int a2) {}
                public void onTextChanged(CharSequence s, int i, int b, int c) {
                    // `c` is the count of inserted characters, so deletions send no ping; the ping
                    // carries the user's own handle.
                    if (c > 0) Picks.Typing.ping(topic, a.myHandle());
                }
                public void afterTextChanged(Editable s) {}
            });
            // Thesis tap: flip the flag and restyle the toggle, the limit, and the prompt.
            final TextView tt = (TextView) card.getTag();
            tt.setOnClickListener(new ClickHandler2(deepTyping, tt, a, box, coin, send));
            // Post the box's text as a chat message (or a thesis).
            final ActionRunnable[] postTask = {new ActionRunnable(box, send, coin, deepTyping, a, tt, body, status, count)};
            fireSend[0] = postTask[0];
            send.setOnClickListener(new ClickDispatcher2(1, postTask[0]));
            // `onEditorKey` posts on any editor action and returns true to consume it.
            box.setOnEditorActionListener(new EditorActionDispatcher(0, postTask[0]));
        } else {
            TextView signin = Ui.text(a,
                    "Sign in on Account to post. Anyone can read the room.",
                    12.5f, Ui.DIM, false);
            signin.setSingleLine(false);
            signin.setPadding(0, a.dp(8), 0, 0);
            card.addView(signin);
        }
        // Refresh the typing line in the room when this coin's typing pings arrive.
        String typingTopic = Picks.Typing.coin(coin);
        // Each ping for this coin triggers `g`, which ignores who sent it.
        Picks.Typing.listen(typingTopic, new TypingRelay(0, body));

        // Keep the room live: poll while the card is attached, loading only while it's shown.
        final Runnable[] pollRef = new Runnable[1];
        final Runnable poll = new BundleTask(card, a, coin, body, status, count, pollRef);
        pollRef[0] = poll;
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                // Clearing pending callbacks first keeps a reattach from running two poll loops;
                // the first load starts on the next posted pass.
                card.removeCallbacks(poll); card.post(poll);
            }
            public void onViewDetachedFromWindow(View v) {
                card.removeCallbacks(poll);
            }
        });
        return card;
    }

    /** ClickHandler2 0, the Thesis tap: flip the flag and restyle the toggle, the limit, and the prompt. */
    static void toggleThesis(boolean[] deepTyping, TextView tt, MainActivity a, EditText box, Coin coin, TextView send, View v) {
        deepTyping[0] = !deepTyping[0];
        tt.setText(deepTyping[0] ? "Thesis ✓" : "Write a thesis");
        tt.setBackground(Ui.box(a,
                deepTyping[0] ? Ui.alpha(0xFF7E41DD, 0.14f) : 0xFF0C0C0C,
                Ui.alpha(0xFF7E41DD, deepTyping[0] ? 0.9f : 0.45f), 999));
        // The thesis cap replaces the ordinary one; toggling back restores `MAX`.
        box.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(deepTyping[0] ? THESIS_MAX : MAX)});
        box.setHint(deepTyping[0] ? ColoredText.appendAll(new StringBuilder("Why "),
                coin.symbol, " goes up (or doesn't). It's pinned on the chart.")
                : "Say something about " + coin.symbol);
        // Multi-line while writing a thesis.
        box.setSingleLine(!deepTyping[0]);
        send.setText(deepTyping[0] ? "Post" : "Send");
        // Focus is requested only on entering thesis mode, not on leaving it.
        if (deepTyping[0]) box.requestFocus();
    }

    /** ActionRunnable 0: posts the box's text as a chat message (or a thesis). */
    static void submitMessage(EditText box, TextView send, Coin coin, boolean[] deepTyping, MainActivity a,
                              TextView tt, LinearLayout body, TextView status, TextView count) {
        String msg = ColoredText.textOf(box);
        // Empty text sends nothing and leaves Send enabled.
        if (msg.isEmpty() || !send.isEnabled()) return;
        // Send stays disabled until the reply callback or the catch below re-enables it, so a
        // second tap cannot start another POST while one is in flight.
        send.setEnabled(false);
        try {
            final String symbol = coin.symbol;
            JSONArray rows = new JSONArray().put(
                    new JSONObject().put("user_id", Supa.userId())
                            .put("coin_key", coin.pool)
                            .put("symbol", symbol == null ? JSONObject.NULL : symbol)
                            .put("body", msg)
                            .put("is_thesis", deepTyping[0]));
            Map<String, String> h = new HashMap<String, String>();
            // PostgREST-style header asking the server to return the inserted row.
            h.put("Prefer", "return=representation");
            Supa.rest("POST", "messages", rows.toString(), h,
                    new RequestDone(box, send, coin, deepTyping, a, tt, body, status, count));
        } catch (Exception e) { send.setEnabled(true); }
    }

    /** RequestDone 0: the post's answer. */
    static void onPosted(TextView send, MainActivity a, boolean[] deepTyping, EditText box, TextView tt, Coin coin,
                         LinearLayout body, TextView status, TextView count, String b, Exception error) {
        send.setEnabled(true);
        if (error != null) {
            // `String.valueOf` turns a null message into "null". Any error whose text contains
            // "403" counts as a refusal, and the wording then depends on whether thesis mode is
            // still on.
            boolean limited = String.valueOf(error.getMessage()).contains("403");
            Picks.Note.make(a, limited
                    ? (deepTyping[0] ? "One thesis per coin an hour. Try again later."
                            : "That post was refused.")
                    : "Couldn't post right now. Try again.", 0).show();
            return;
        }
        box.setText("");
        Picks.sent(send); // a message landed
        // `performClick` runs the toggle listener, which restores the `MAX` filter, hint,
        // single-line box and "Send" label.
        if (deepTyping[0]) tt.performClick(); // a thesis is a one-off; back to a normal message
        // Reloads at once instead of waiting up to `POLL_MS` for the next poll.
        load(a, coin, body, status, count);
    }

    /** BundleTask 0: the room's poll: once the card is detached the loop ends, because it does not reschedule itself. */
    static void h(LinearLayout card, MainActivity a, Coin coin, LinearLayout body, TextView status, TextView count, Runnable[] poll) {
        if (!card.isAttachedToWindow()) return;
        // An attached but hidden card keeps ticking every `POLL_MS` without making network calls.
        if (card.isShown()) load(a, coin, body, status, count);
        card.postDelayed(poll[0], POLL_MS);
    }

    /**
     * `error` is never read here; failure is detected only when `b` doesn't parse as a JSON array.
     */
    static void onRoomLoaded(LinearLayout body, TextView status, final Coin coin,
                                     TextView count, MainActivity a, String b,
                                     Exception error) {
        JSONArray rows;
        try {
            rows = new JSONArray(b);
        } catch (Exception e) {
            // The error text is shown only when the body holds at most the status line; otherwise
            // the last painted messages stay on screen.
            if (body.getChildCount() <= 1)
                status.setText("Couldn't load the room right now.");
            return;
        }
        // Repaint only when something actually changed, diffing by message id.
        @SuppressWarnings("unchecked") Set<String> before = (Set<String>) body.getTag();
        Set<String> now = new HashSet<String>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            // Rows without an id add "", since `optString` returns an empty string for a missing
            // key.
            if (r != null) now.add(r.optString("id"));
        }
        SEEN.put(coin.pool, now);
        // `body`'s tag holds the ids this card last painted. Example: the first reply for a card
        // always paints; a later poll with the same ids returns here without touching the views.
        if (before != null && before.equals(now)) return;
        body.setTag(now);

        body.removeAllViews();
        // `load` asks for at most 40 rows, so exactly 40 may hide more and shows "40+ messages";
        // 12 rows go through `Ui.many(12, "message")`.
        count.setText(rows.length() == 0 ? ""
                : rows.length() >= 40 ? "40+ messages" : Ui.many(rows.length(), "message"));

        // Pull the thesis messages out for the chart.
        List<Look.AxisChart.Thesis> theses = new ArrayList<Look.AxisChart.Thesis>();
        for (int t = 0; t < rows.length(); t++) {
            JSONObject r = rows.optJSONObject(t);
            if (r == null || !r.optBoolean("is_thesis")) continue;
            Look.AxisChart.Thesis th = new Look.AxisChart.Thesis();
            try {
                // A missing or unparsable `created_at` leaves `at` unset and the thesis is still
                // added.
                th.at = OffsetDateTime.parse(r.optString("created_at"))
                        .toInstant().toEpochMilli();
            } catch (Exception ignored) {}
            // The display name is kept without its "@".
            th.who = MainActivity.atName(r, "user_id").replace("@", "");
            th.text = r.optString("body");
            theses.add(th);
        }
        THESES.put(coin.pool, theses);
        // Poke the chart to re-read the theses.
        Runnable onT = ON_THESES.get(coin.pool);
        if (onT != null) onT.run();

        if (rows.length() == 0) {
            status.setText("Nobody has said anything about " + coin.symbol + " yet.");
            // `removeAllViews` took the status line out, so it is re-added here with the
            // empty-room text.
            body.addView(status);
            return;
        }

        // Walk the room backwards so the last row ends up at the top and the first
        // at the bottom. Your own messages run green to set them off from the room.
        String myId = Supa.userId();
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject m = rows.optJSONObject(i);
            if (m == null) continue;
            // When signed out `myId` is null, so no row counts as the user's own.
            final boolean mine = myId != null && myId.equals(m.optString("user_id"));
            LinearLayout line = a.column();
            line.setPadding(0, a.dp(7), 0, a.dp(7));

            LinearLayout head = new LinearLayout(a);
            TextView name = Ui.text(a, MainActivity.atName(m, "user_id"), 13, mine ? Ui.GREEN : 0xFFB8B8B8, true);
            head.addView(name);
            Faces.decorate(name, MainActivity.atName(m, "user_id"),
                    m.optString("user_id"), MainActivity.text(m, "handle"));
            // Thesis messages wear a THESIS badge.
            if (m.optBoolean("is_thesis")) {
                TextView badge = Ui.text(a, "THESIS", 10, 0xFFBDBDBD, true);
                badge.setLetterSpacing(0.07f);
                badge.setPadding(a.dp(6), a.dp(1), a.dp(6), a.dp(1));
                badge.setBackground(Ui.box(a, Ui.alpha(0xFF7E41DD, 0.12f),
                        Ui.alpha(0xFF7E41DD, 0.5f), 6));
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
                bp.leftMargin = a.dp(6);
                head.addView(badge, bp);
            }
            // Stays 0 when the timestamp fails to parse, and then no age text is shown.
            long when = 0;
            try {
                when = OffsetDateTime.parse(m.optString("created_at")).toInstant().toEpochMilli();
            } catch (Exception ignored) {}
            head.addView(Ui.text(a, when > 0 ? "  " + MainActivity.ago(when) : "", 12,
                    Ui.DIM, false));
            line.addView(head);

            TextView text = Ui.text(a, m.optString("body"), 14, Ui.TEXT, false);
            text.setSingleLine(false); text.setPadding(0, a.dp(3), 0, 0);
            line.addView(text);
            // A long press on your own message offers to delete it.
            if (mine) {
                final String mid = m.optString("id");
                line.setOnLongClickListener(new LongPressListener(body, status, count, coin, a, mid));
            }
            body.addView(line);
            // A brand-new message pops in, only on a repaint (`before` is set), never the first load.
            if (before != null && !before.contains(m.optString("id"))) {
                Picks.pop(line, mine);
                // Someone else's fire/rocket-only message floats up.
                String said = m.optString("body").trim();
                // Matches bodies made only of fire, rocket and whitespace characters, so "🔥🔥"
                // floats but "🔥 hi" does not.
                if (said.matches("^[🔥🚀\\s]+$") && !mine) Picks.floatUp(line);
            }
        }
    }

    static void reloadRoom(LinearLayout body, TextView status, final Coin coin,
                                   TextView count, MainActivity a, String b, Exception error) {
        // Response and error are ignored; the room reloads whether or not the delete succeeded.
        load(a, coin, body, status, count);
    }

    // Confirm, then delete the given message and reload the room.
    static boolean showDeleteDialog(MainActivity a, final String mid, final Coin coin,
                                            final LinearLayout body, final TextView status,
                                            final TextView count, View v) {
        // Returning true consumes the long press so no other click handling follows it.
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setMessage("Delete your message?")
                .setPositiveButton("Delete", new ChatDialogClick(body, status, count, coin, a, mid))
                .setNegativeButton("Cancel", null).show();
        return true;
    }

    /** ChatDialogClick: deletes the single row whose id equals `mid` (a PostgREST filter in the path), then reloads. */
    static void deleteMessage(String mid, MainActivity a, Coin coin, LinearLayout body, TextView status, TextView count,
                              DialogInterface d, int w) {
        Supa.rest("DELETE",
                ColoredText.concat("messages?id=eq.", mid),
                null, null, (r, e) -> reloadRoom(body, status, coin, count, a, r, e));
    }

    // Fire button (TextRunnable 0): put 🔥 in the box and send it.
    static void sendFire(final EditText box, final Runnable[] fireSend) {
        // The text must be in the box before the post runs, because `postTask` reads it from the
        // box.
        box.setText("\uD83D\uDD25");
        // If the holder is still empty, the text stays in the box unsent.
        if (fireSend[0] != null) fireSend[0].run();
    }

    /** ClickDispatcher2 1: Send. */
    static void runAction(ActionRunnable r, View ignored) {
        r.run();
    }

    /** EditorActionDispatcher 0: the keyboard's send. */
    static boolean onEditorKey(ActionRunnable sendAction, TextView ignored1, int ignored2,
                                           KeyEvent ignored3) {
        sendAction.run();
        return true;
    }

    /** TypingRelay 0: a typing ping for this coin. */
    static void g(LinearLayout body, String ignoredWho) {
        // Typing pings for a card that isn't visible are dropped rather than queued.
        if (body.isShown()) Picks.typingIn(body, null);
    }

    // Focus the chat box and raise the keyboard. Without a box, a signed-out user is
    // pointed at Account.
    public static void focus(final MainActivity a, final View card) {
        // Depth-first search; the card holds at most one `EditText`, the chat box.
        EditText box = findBox(card);
        if (box == null) {
            // A signed-in user whose card was built while signed out has no box and gets no note.
            if (!Supa.signedIn()) {
                Picks.Note.make(a, "Sign in on Account to chat.", 0).show();
            }
            return;
        }
        box.requestFocus();
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        // `SHOW_IMPLICIT` asks for the keyboard without forcing it.
        if (imm != null) imm.showSoftInput(box, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns the first `EditText` in depth-first child order, or null if none is found.
     */
    private static EditText findBox(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText found = findBox(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void load(final MainActivity a, final Coin coin, final LinearLayout body,
                             final TextView status, final TextView count) {
        // With no pool nothing is fetched, so the status keeps showing "Loading the room…".
        if (coin.pool == null) return;
        JSONObject p = new JSONObject();
        // The 40-row limit matches the "40+" cap in the message count; a failed `put` is ignored
        // and the request still goes out.
        try { p.put("coin", coin.pool).put("lim", 40); } catch (Exception ignored) {}
        Supa.rest("POST", "rpc/room", p.toString(), null,
                (b, error) -> onRoomLoaded(body, status, coin, count, a, b, error));
    }

    /**
     * Delay between polls in milliseconds: 8000 ms, about one load every eight seconds while the
     * card is shown.
     */
    static final long POLL_MS = 8000;
}
