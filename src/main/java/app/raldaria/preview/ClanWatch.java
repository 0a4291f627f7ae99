/*
 * Lets a signed-in member add a coin to their clan's shared watchlist, and shows that list with
 * live market data. add checks sign-in and the coin's mint, then fetches the user's clans through
 * clan_mine; openAddSheet offers the sheet for the first clan, and postWatch inserts the
 * clan_watch row. tab fetches clan_watch_list, fillTab pulls quotes and icons for up to 30 mints
 * in one DexScreener request, and row draws each entry. An entry's × calls deleteWatch, which
 * removes the entry and reloads the tab.
 */
package app.raldaria.preview;

import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// ClanWatch — a clan's shared watchlist. A member adds a coin once, with an optional note; the
// clan's Watchlist tab then shows each coin with its market cap and 24h change from DexScreener.
// Your own entries (or every entry, for an admin) carry an × to take them off the list.
final class ClanWatch {
    private ClanWatch() {
    }

    /** "Add to clan list" from a coin page: looks up your clans, then opens the add sheet. */
    public static void add(final MainActivity a, final Coin coin) {
        // Both guards stop before any network call; the inserted row and the later delete are both
        // keyed on the mint.
        if (!Supa.signedIn()) {
            Picks.Note.make(a, "Sign in and join a clan first.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (coin.mint == null || coin.mint.isEmpty()) {
            Picks.Note.make(a, "This coin's address isn't known here.", Toast.LENGTH_SHORT).show();
            return;
        }
        Supa.rpcCoded("clan_mine", new JSONObject(), (code, body) -> openAddSheet(a, coin, code, body));
    }

    /** These public one-line methods forward to the private workers below. */
    public static void onCoded(MainActivity a, Coin coin, int code, String body) { openAddSheet(a, coin, code, body); }
    public static void submitAdd(TextView go, String clanId, Coin coin, EditText note, MainActivity a, String clanName, View clicked) { postWatch(go, clanId, coin, note, a, clanName, clicked); }
    public static void onTabLoaded(LinearLayout box, MainActivity a, String clanId, boolean admin, int code, String body) { fillTab(box, a, clanId, admin, code, body); }
    public static void takeOff(String clanId, String mint, MainActivity a, LinearLayout box, boolean admin, View clicked) { deleteWatch(clanId, mint, a, box, admin, clicked); }
    public static void openCoinFeed(MainActivity a, String mint, String label, View clicked) { Feed.openMint(a, mint, label); }

    /** The add sheet for your first clan: a note for the list, then add. */
    private static void openAddSheet(final MainActivity a, final Coin coin, int code, String body) {
        // A non-2xx code and an empty list both end in the join-a-clan note. When the user has
        // several clans, only the first row returned is offered, with no choice of clan.
        JSONArray own = code >= 200 && code < 300 ? Clans.rows(body) : null;
        final JSONObject clan = own == null || own.length() == 0 ? null : own.optJSONObject(0);
        if (clan == null) {
            Picks.Note.make(a, "Join a clan first: Clans, then find one or make one.", Toast.LENGTH_LONG).show();
            return;
        }
        final String clanId = clan.optString("id");
        final String clanName = clan.optString("name", "your clan");
        ViewGroup sheet = a.openSheet();
        // A null symbol reads as "it" in the heading, which may wrap because single-line mode is
        // turned off.
        TextView head = Ui.text(a, "Add " + (coin.symbol == null ? "it" : coin.symbol) + " to "
                + clanName + "'s list", 18, 0xFFB8B8B8, true);
        head.setSingleLine(false);
        head.setPadding(a.dp(6), 0, 0, a.dp(6));
        sheet.addView(head);

        TextView hint = Ui.text(a, "Everyone in the clan sees it on the clan's Watchlist.", 13.5f, Ui.DIM, false);
        hint.setSingleLine(false);
        hint.setPadding(a.dp(6), 0, 0, a.dp(12));
        sheet.addView(hint);

        final EditText note = a.field("A note for the clan (optional)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The note is capped at 140 characters while typing.
        note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(-1, -2);
        noteLp.bottomMargin = a.dp(10);
        sheet.addView(note, noteLp);

        final TextView go = Ui.hollowButton(a, "Add to the list", Ui.PURPLE);
        go.setTextColor(0xFFB8B8B8);
        sheet.addView(go);
        go.setOnClickListener(v -> postWatch(go, clanId, coin, note, a, clanName, v));
    }

    /** POST the clan_watch row: clan, mint, symbol (at most 24 characters) and the optional note. */
    private static void postWatch(final TextView go, String clanId, Coin coin, EditText note,
            final MainActivity a, final String clanName, final View clicked) {
        // The button is disabled before sending so a second tap can't post again. It is never
        // re-enabled here, because the callback calls a.pop() on every outcome.
        go.setEnabled(false);
        org.json.JSONObject row = new org.json.JSONObject();
        try {
            row.put("clan_id", clanId).put("mint", coin.mint);
            // A symbol longer than 24 characters is cut to its first 24. A null symbol, and a note
            // that is blank after trimming, are sent as JSON null rather than left out or sent
            // empty.
            row.put("symbol", coin.symbol == null ? org.json.JSONObject.NULL
                    : coin.symbol.substring(0, Math.min(24, coin.symbol.length())));
            String memo = note.getText().toString().trim();
            row.put("note", memo.isEmpty() ? org.json.JSONObject.NULL : memo);
        } catch (Exception ignore) {
        }
        java.util.HashMap<String, String> headers = new java.util.HashMap<>();
        // return=minimal asks the server not to send back the inserted row; the body is a
        // one-element array.
        headers.put("Prefer", "return=minimal");
        Supa.rest("POST", "clan_watch", "[" + row + "]", headers, (body, err) -> onClanResult(a, clanName, body, err));
    }

    /** postWatch's reply: a note on how it went, and the sheet closes. */
    public static void onClanResult(MainActivity a, String clanName, String body, Exception err) {
        // A duplicate is recognised either from "duplicate" anywhere in the body, in any case,
        // or from "409" in the error message. Any other error gets the generic failure text.
        boolean dup = body != null && body.toLowerCase(java.util.Locale.US).contains("duplicate")
                || err != null && String.valueOf(err.getMessage()).contains("409");
        Picks.Note.make(a, err == null ? "Added to " + clanName + "'s watchlist." :
                dup ? "That coin is already on your clan's list." : "Couldn't add it right now.",
                Toast.LENGTH_LONG).show();
        a.pop();
    }

    /** The clan page's Watchlist tab: rows from clan_watch_list, DexScreener for live price/24h. */
    public static void tab(final MainActivity a, final LinearLayout box, final String clanId, final boolean admin) {
        // The clan id goes in as p_clan, and admin is passed through to fillTab so each row knows
        // whether to offer removal.
        Supa.rpcCoded("clan_watch_list", Clans.arg("p_clan", clanId),
                (code, body) -> fillTab(box, a, clanId, admin, code, body));
    }

    private static void fillTab(final LinearLayout box, final MainActivity a, final String clanId,
                                final boolean admin, int code, String body) {
        box.removeAllViews();
        // A non-2xx code is handled the same as an unreadable body and shows the error text in
        // place of the list.
        final JSONArray rows = code >= 200 && code < 300 ? Clans.rows(body) : null;
        if (rows == null) {
            box.addView(Account.sub(a, "Couldn't read the clan's watchlist right now."));
            return;
        }
        if (rows.length() == 0) {
            box.addView(Account.sub(a, "Nothing on the clan's list yet. Add a coin from its page: Add to clan list."));
            return;
        }
        StringBuilder mints = new StringBuilder();
        // Only the first 30 mints go into the comma-separated request. Rows past the 30th render
        // with no quote: a dim cap and a dash for 24h.
        for (int i = 0; i < rows.length() && i < 30; i++) {
            if (i > 0) mints.append(',');
            mints.append(rows.optJSONObject(i).optString("mint"));
        }
        final java.util.HashMap<String, double[]> quotes = new java.util.HashMap<>(); // mint → {mcap, h24}
        final java.util.HashMap<String, String> icons = new java.util.HashMap<>();
        // Live quotes + token images from one DexScreener call.
        Net.get("https://api.dexscreener.com/tokens/v1/solana/" + mints, null, (text, err) -> {
            try {
                JSONArray pairs = new JSONArray(text);
                for (int i = 0; i < pairs.length(); i++) {
                    JSONObject pair = pairs.optJSONObject(i);
                    JSONObject base = pair == null ? null : pair.optJSONObject("baseToken");
                    // A mint can come back in several pairs; the first pair seen for it wins and
                    // later ones are skipped.
                    if (base == null || quotes.containsKey(base.optString("address"))) continue;
                    JSONObject pc = pair.optJSONObject("priceChange");
                    // Market cap falls back to fdv and then to 0. A missing or null h24 is stored
                    // as NaN so the row can show a dash instead of 0%.
                    quotes.put(base.optString("address"), new double[]{
                            pair.optDouble("marketCap", pair.optDouble("fdv", 0)),
                            pc == null || pc.isNull("h24") ? Double.NaN : pc.optDouble("h24", Double.NaN)});
                    JSONObject info = pair.optJSONObject("info");
                    String img = info == null ? "" : info.optString("imageUrl", "");
                    // Only https image links are kept; any other value leaves the mint without an
                    // icon.
                    if (img.startsWith("https://")) icons.put(base.optString("address"), img);
                }
            } catch (Exception ignore) {
            }
            // If the quote call fails or returns something unparseable, the maps stay partly or
            // wholly empty. Every row is still drawn, just without quotes or icons.
            box.removeAllViews();
            for (int i = 0; i < rows.length(); i++) {
                box.addView(row(a, box, clanId, admin, rows.optJSONObject(i), quotes, icons));
            }
        });
    }

    /** One tracked coin: avatar · symbol · member note + who added · live mcap · 24h · remove. */
    public static View row(final MainActivity a, final LinearLayout box, final String clanId,
                    final boolean admin, final JSONObject r, Map<String, double[]> quotes,
                    Map<String, String> icons) {
        final String mint = r.optString("mint");
        String symbol = r.isNull("symbol") ? "" : r.optString("symbol", "");
        // When the stored symbol is empty and the mint is longer than four characters, the mint's
        // first four characters become the label; a mint "AbCdEf" shows "AbCd". The same label is
        // used when the row opens the coin page.
        if (symbol.isEmpty() && mint.length() > 4) symbol = mint.substring(0, 4); // raw-mint floor
        final String label = symbol;
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, a.dp(9), 0, a.dp(9));
        ImageView icon = Views.circle(a);
        int size = a.dp(30);
        if (icons.containsKey(mint)) Img.into(icon, icons.get(mint), size, mint, symbol);
        row.addView(icon, new LinearLayout.LayoutParams(size, size));
        LinearLayout names = a.column();
        names.setPadding(a.dp(10), 0, a.dp(8), 0);
        names.addView(Ui.medium(a, symbol, 14.5f, 0xFFB8B8B8));
        String memo = r.optString("note", "");
        // optString on a JSON null gives the text "null", so that text is filtered out along with
        // empty notes; the handle check below guards the same way.
        if (!memo.isEmpty() && !"null".equals(memo)) {
            TextView noteView = Ui.text(a, memo, 12.5f, Ui.TEXT, false);
            noteView.setPadding(0, a.dp(2), 0, 0);
            names.addView(noteView);
        }
        String handle = r.optString("handle", "");
        // The author line prefers "@handle", then a non-blank display_name, then "a member",
        // followed by how long ago the coin was added.
        TextView meta = Ui.text(a, (!handle.isEmpty() && !"null".equals(handle) ? "@" + handle
                : !r.isNull("display_name") && !r.optString("display_name").trim().isEmpty()
                ? r.optString("display_name") : "a member")
                + "  ·  " + ago(r.optString("added_at")), 11.5f, Ui.DIM, false);
        meta.setPadding(0, a.dp(2), 0, 0);
        names.addView(meta);
        row.addView(names, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout prices = a.column();
        prices.setGravity(Gravity.END);
        double[] quote = quotes.get(mint);
        double cap = quote == null ? 0 : quote[0];
        double h24 = quote == null ? Double.NaN : quote[1];
        // A missing quote gives a cap of 0, which shortUsd formats and which is colored dim; only
        // a positive cap is green.
        TextView cap$ = Ui.medium(a, shortUsd(cap), 14, cap > 0 ? Ui.GREEN : Ui.DIM);
        cap$.setGravity(Gravity.END);
        prices.addView(cap$);
        TextView h24v = Ui.text(a, Double.isNaN(h24) ? "—" : Ui.pct(h24), 12,
                Double.isNaN(h24) ? Ui.DIM : Ui.moveColor(h24), false);
        h24v.setGravity(Gravity.END);
        prices.addView(h24v);
        row.addView(prices);
        // Remove: offered on your own entries, or on every entry when admin.
        if (r.optBoolean("mine", false) || admin) {
            final TextView x = Ui.medium(a, "×", 20, Ui.DIM);
            x.setGravity(Gravity.CENTER);
            x.setContentDescription("Take it off the list");
            x.setOnClickListener(v -> deleteWatch(clanId, mint, a, box, admin, v));
            row.addView(x, new LinearLayout.LayoutParams(a.dp(36), a.dp(36)));
        }
        row.setOnClickListener(v -> Feed.openMint(a, mint, label));
        return row;
    }

    private static void deleteWatch(final String clanId, final String mint, final MainActivity a,
            final LinearLayout box, final boolean admin, View clicked) {
        // The filter matches clan and mint together, so the request targets every clan_watch row
        // with this clan and mint. The tab is reloaded after success or failure so the list shows
        // what the server now holds.
        Supa.rest("DELETE", "clan_watch?clan_id=eq." + clanId + "&mint=eq." + mint, null, null,
                (body, err) -> {
                    Picks.Note.make(a, err == null ? "Taken off the clan's list." :
                            "That didn't work.", Toast.LENGTH_SHORT).show();
                    tab(a, box, clanId, admin);
                });
    }

    /** How long ago a timestamp was, terse ("3h ago"). */
    public static String ago(String iso) {
        long ms = Sync.at(iso);
        // When Sync.at gives zero or less, the result is an empty string, and the author line then
        // ends in the separator.
        if (ms <= 0) return "";
        // A future timestamp clamps to 0 seconds, and anything under an hour shows at least "1m
        // ago". With integer division, 5400 s gives "1h ago" and 90000 s gives "1d ago".
        long s = Math.max(0, (System.currentTimeMillis() - ms) / 1000);
        if (s < 3600) return Math.max(1, s / 60) + "m ago";
        if (s < 86400) return (s / 3600) + "h ago";
        return (s / 86400) + "d ago";
    }

    public static String shortUsd(double usd) {
        // Delegates to Creators.shortUsd so that both screens format dollar amounts the same way.
        return Creators.shortUsd(usd);
    }
}
