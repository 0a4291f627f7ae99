/*
 * Keeps a watch list of wallet addresses in the app's shared preferences as one JSON array, and
 * builds the page that adds, lists and checks them. checkAll walks the list one wallet at a time:
 * Xray.look fetches balances, diffAndPrice compares them with the stored snapshot, and
 * onPricesLoaded values the holdings, records the changes and stores the new snapshot. Each step
 * hands control back through a posted Runnable, and the whole list is saved and repainted only
 * after the last wallet. The static busy flag keeps two checks from running at once, and paint
 * always redraws from the stored list.
 */
package app.raldaria.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A watch list of wallets (up to 12), with change reporting: each check compares the wallet's
 * balances with the previous look and records what was bought, added to, trimmed or sold.
 */
final class Tracked {
    private Tracked() {}

    /**
     * Cap enforced by add and shown in the header count and the empty-list hint.
     */
    static final int MAX = 12;
    static final double MOVE = 0.02;

    private static final String KEY = "tracked";

    /** The stored watch list, skipping entries without a valid address. Everything here lives on the phone. */
    public static List<JSONObject> list(Context c) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // If the stored string won't parse as an array, the catch returns an empty list.
            // Entries whose addr fails Xray.valid are dropped here, so the next save removes them
            // from storage too.
            JSONArray a = new JSONArray(c.getSharedPreferences("app", Context.MODE_PRIVATE)
                .getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && Xray.valid(o.optString("addr"))) out.add(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Replaces the whole stored array, so callers must pass the full list. apply() updates the
     * in-memory preferences at once, so a following list() already sees the change.
     */
    public static void save(Context c, List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) a.put(o);
        c.getSharedPreferences("app", Context.MODE_PRIVATE)
            .edit().putString(KEY, a.toString()).apply();
    }

    public static boolean has(Context c, String addr) {
        // Re-reads and parses storage on every call.
        for (JSONObject o : list(c)) if (addr.equals(o.optString("addr"))) return true;
        return false;
    }

    /** Null on success; otherwise the reason to show. */
    public static String add(Context c, String addr, String name, Xray.Snap snap) {
        // Checks run in order: address format, then duplicate, then the cap, so a duplicate is
        // reported even when the list is full.
        if (!Xray.valid(addr)) return "That isn't a Solana address.";
        List<JSONObject> list = list(c);
        for (JSONObject o : list) if (addr.equals(o.optString("addr"))) return "You're already tracking that wallet.";
        if (list.size() >= MAX) return "You can track " + MAX + " wallets. Remove one first (press and hold it).";
        try {
            JSONObject o = new JSONObject()
                .put("addr", addr)
                .put("name", name == null ? "" : name.trim())
                .put("added", System.currentTimeMillis());
            if (snap != null && snap.tokens != null) {
                // Baseline now, so the NEXT check can say what moved.
                o.put("snap", snapJson(snap)).put("at", System.currentTimeMillis())
                    .put("coins", snap.tokens.size() - (snap.tokens.containsKey("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v") ? 1 : 0));
                if (!Double.isNaN(snap.worth)) o.put("worth", snap.worth);
            }
            // Index 0 puts the newest wallet at the top of the page.
            list.add(0, o);
            save(c, list);
            return null;
        } catch (Exception e) {
            return "Couldn't save that.";
        }
    }

    public static void remove(Context c, String addr) {
        List<JSONObject> list = list(c);
        // Walking backwards keeps indexes valid after a removal, and any duplicate entries for the
        // address all go.
        for (int i = list.size() - 1; i >= 0; i--)
            if (addr.equals(list.get(i).optString("addr"))) list.remove(i);
        save(c, list);
    }

    public static void open(MainActivity a) {
        ViewGroup page = a.page("Tracked wallets");

        // Add a wallet, above the scroller so it stays put.
        LinearLayout add = a.column();
        add.setPadding(0, 0, 0, a.dp(28));
        LinearLayout controls = a.column();
        controls.setPadding(a.dp(16), a.dp(2), a.dp(16), a.dp(8));
        final EditText address = a.field("Solana wallet address", InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        address.setSingleLine(true);
        controls.addView(address);
        // A nickname, optional.
        LinearLayout nameRow = Layouts.ColoredText.row(a, 16);
        nameRow.setPadding(0, a.dp(8), 0, 0);
        final EditText wname = a.field("Name it (optional)", InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        wname.setSingleLine(true);
        wname.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        nameRow.addView(wname, new LinearLayout.LayoutParams(0, -2, 1));
        TextView track = Ui.hollowButton(a, "Track", Ui.GREEN);
        track.setPadding(0, track.getPaddingTop(), 0, track.getPaddingBottom());
        track.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(a.dp(80), -2);
        tp.leftMargin = a.dp(8);
        nameRow.addView(track, tp);
        controls.addView(nameRow);
        page.addView(controls);
        LinearLayout list = a.column();
        add.addView(list);
        // A one-slot array lets the pull callback, created before the refresh Runnable exists, run
        // whatever is stored there later.
        Runnable[] refreshRef = new Runnable[1];
        // Only the list scrolls; the inputs stay put. Pulling it checks every wallet again.
        View scroller = a.pullable(a.scroller(add), new RefreshCallback(1, refreshRef));
        page.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        refreshRef[0] = new LayoutRunnable2(a, list, 5);

        track.setOnClickListener(new ViewClickListener(address, a, wname, list));

        a.push(page);
        paint(a, list, null);
        // Check all again without asking when the newest check is over ten minutes old.
        long oldest = 0;
        // Despite its name, oldest ends up as the most recent "at" of any wallet. Wallets never
        // checked give 0, so a list where none was checked always triggers a check.
        for (JSONObject o : list(a)) oldest = Math.max(oldest, o.optLong("at", 0));
        if (!list(a).isEmpty() && System.currentTimeMillis() - oldest > 10 * 60_000)
            checkAll(a, list);
    }

    /** RefreshCallback 1: a pull runs whatever refresh is stored. */
    static void runNext(Runnable[] refreshRef) { refreshRef[0].run(); }

    /** LayoutRunnable2 5: the pull's refresh checks every wallet again. */
    static void refreshAll(LinearLayout list, MainActivity a) { checkAll(a, list); }

    /** ViewClickListener 25: Track. */
    static void onTrackClick(EditText address, MainActivity a, EditText wname, LinearLayout list, View v) {
        // Passing a null snap stores no baseline, so the checkAll that follows sets the first
        // snapshot and shows no changes yet.
        String err = add(a, Layouts.ColoredText.textOf(address), wname.getText().toString(), null);
        if (err != null) {
            Picks.Note.make(a, err, 1).show();
        } else {
            address.setText("");
            wname.setText("");
            a.hideKeyboard();
            checkAll(a, list);
        }
    }

    /**
     * Set for the whole sequential run and cleared only when the last wallet is done. A tap or
     * pull during a run does nothing.
     */
    private static boolean busy;

    /** Check every watched wallet and record what changed since the last look. */
    public static void checkAll(MainActivity a, LinearLayout list) {
        // An empty list never sets busy; it only repaints the empty state.
        if (busy) return;
        List<JSONObject> all = list(a);
        if (all.isEmpty()) { paint(a, list, null); return; }
        busy = true;
        int[] done = {0};
        Runnable[] next = new Runnable[1];
        // Each run handles one wallet, and the look's callback posts this same Runnable again, so
        // wallets are checked strictly one after another. The objects in all are changed in place
        // and saved together at the end. Until then, paint still shows what was stored before.
        next[0] = new DispatchRunnable(done, all, a, list, next);
        next[0].run();
    }

    /** DispatchRunnable 16: one wallet, or the save and repaint after the last. */
    static void fillTracked(int[] done, List all, MainActivity a, LinearLayout list, Runnable[] next) {
        if (done[0] >= all.size()) {
            busy = false;
            // Merge into the list as stored now, so wallets added or removed during the run stay so.
            List<JSONObject> now = list(a);
            for (int i = 0; i < now.size(); i++)
                for (Object o : all)
                    if (now.get(i).optString("addr").equals(((JSONObject) o).optString("addr"))) now.set(i, (JSONObject) o);
            save(a, now);
            paint(a, list, null);
            return;
        }
        // done is raised before the status text, so the first wallet reads "Checking 1 of 3…".
        JSONObject w = (JSONObject) all.get(done[0]++);
        paint(a, list, "Checking " + done[0] + " of " + all.size() + "\u2026");
        Xray.look(w.optString("addr"), new CallbackForwarder(w, 0, next));
    }

    /** CallbackForwarder (Xray.Looked): one wallet's look. */
    static void onSnapLoaded(JSONObject w, Runnable[] next, Xray.Snap snap) {
        // A null token map counts as a failed read. The old snapshot stays untouched, so the next
        // good read still compares against it.
        if (snap.tokens == null) {
            try { w.put("failed", System.currentTimeMillis()); } catch (Exception ignored) {}
            Net.MAIN.post(next[0]);
            return;
        }
        // Posting to Net.MAIN keeps the next step and its painting on the main looper, whatever
        // thread the price callbacks use.
        diffAndPrice(w, snap, new RunnableArrayTask(0, next));
    }

    /** RunnableArrayTask 0: the next wallet, on the main looper. */
    static void postNext(Runnable[] next) { Net.MAIN.post(next[0]); }

    private static void diffAndPrice(JSONObject w, Xray.Snap snap, Runnable done) {
        // Without a stored snapshot (first look), all four lists stay empty and no change record
        // is written.
        JSONObject oldJ = w.optJSONObject("snap");
        ArrayList<String> fresh = new ArrayList<>(), gone = new ArrayList<>(), up = new ArrayList<>(), down = new ArrayList<>();
        if (oldJ != null) {
            for (Map.Entry<String, Double> e : snap.tokens.entrySet()) {
                // A mint missing from the old snapshot reads as 0 and counts as new. Otherwise a
                // move counts only beyond 2%: with 100 before, 101.5 is unchanged, 103 is up and
                // 97 is down.
                double before = oldJ.optDouble(e.getKey(), 0);
                if (before <= 0) fresh.add(e.getKey());
                else if (e.getValue() > before * 1.02) up.add(e.getKey());
                else if (e.getValue() < before * 0.98) down.add(e.getKey());
            }
            // Gone means the mint was in the old snapshot but not in the new balances. A mint
            // whose balance only dropped to zero but still appears lands in down instead.
            for (java.util.Iterator<String> it = oldJ.keys(); it.hasNext();) {
                String k = it.next();
                if (!snap.tokens.containsKey(k)) gone.add(k);
            }
        }
        // Value it, then store the baseline for next time.
        ArrayList<String> mints = new ArrayList<>(snap.tokens.keySet());
        // This mint is valued at one dollar per unit in onPricesLoaded, so it isn't priced.
        mints.remove("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v");
        // Gone mints are priced too, only so their symbols land in the names cache for the change
        // lines.
        for (String m : gone) if (!mints.contains(m)) mints.add(m);
        // The token prices are fetched first, then the SOL price. Both answers reach
        // onPricesLoaded together.
        Xray.price(mints, prices -> Xray.solPrice(new RequestDone(snap, w, oldJ, fresh, gone, up, down, done, prices)));
    }

    /** RequestDone 1: the prices and the SOL price, then the record. */
    static void onPricesLoaded(Xray.Snap snap, Map<String, Coin> prices, JSONObject w, JSONObject oldJ, List<String> fresh, List<String> gone, List<String> up, List<String> down, Runnable done, String solBody, Exception err) {
        // Any failure reading the SOL price body leaves NaN, and the SOL balance is then left out
        // of the total.
        double solUsd = Double.NaN;
        try { solUsd = new JSONObject(solBody).getJSONObject("So11111111111111111111111111111111111111112").getDouble("usdPrice"); }
        catch (Exception ignored) {}
        // Worked example: 50 units of this mint, 10 tokens at 0.5 and 2 SOL at 150 give 50 + 5 +
        // 300 = 355.
        double total = snap.tokens.containsKey("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v") ? snap.tokens.get("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v") : 0;
        int unpriced = 0;
        for (Map.Entry<String, Double> e2 : snap.tokens.entrySet()) {
            if ("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v".equals(e2.getKey())) continue;
            Coin c = prices.get(e2.getKey());
            // Tokens without a price add nothing to the total; unpriced counts them for the stored
            // record.
            if (c == null || Double.isNaN(c.price)) unpriced++;
            else total += e2.getValue() * c.price;
        }
        if (!Double.isNaN(snap.sol) && !Double.isNaN(solUsd)) total += snap.sol * solUsd;

        try {
            // Remember the symbols from the prices just fetched, so the change feed can say
            // "Bought into: BONK, PENGU" instead of bare mints.
            JSONObject names = w.optJSONObject("names") == null ? new JSONObject() : w.getJSONObject("names");
            for (Map.Entry<String, Coin> e2 : prices.entrySet())
                names.put(e2.getKey(), e2.getValue().symbol);
            w.put("names", names);
            if (oldJ != null) {
                JSONObject change = new JSONObject()
                    .put("new", new JSONArray(fresh))
                    .put("gone", new JSONArray(gone))
                    .put("up", new JSONArray(up))
                    .put("down", new JSONArray(down))
                    // When the previous look was taken, so the card can say how far back this goes.
                    .put("since", w.optLong("at", 0));
                w.put("changes", change);
            }
            w.put("snap", snapJson(snap)).put("at", System.currentTimeMillis())
                .put("worth", total).put("unpriced", unpriced)
                .put("coins", snap.tokens.size() - (snap.tokens.containsKey("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v") ? 1 : 0));
            // A successful look clears an earlier failure, so the card shows the check time again.
            w.remove("failed");
        } catch (Exception ignored) {}
        done.run();
    }

    private static void paint(MainActivity a, LinearLayout list, String status) {
        // Rebuilds the list from storage each time rather than patching rows.
        list.removeAllViews();
        List<JSONObject> all = list(a);

        // A header: a status line and an action on the right.
        LinearLayout head = Layouts.ColoredText.row(a, 16);
        head.setPadding(a.dp(18), a.dp(6), a.dp(12), a.dp(4));
        // A status string replaces the count and hides "Check all", so no second run can start
        // from this header mid-check.
        TextView count = Ui.text(a, status != null ? status
            : all.size() + " of " + MAX + " wallets", 13, Ui.DIM, false);
        Layouts.ColoredText.addWeighted(1, 0, -2, head, count);
        if (!all.isEmpty() && status == null) {
            TextView re = Ui.medium(a, "Check all", 14, Ui.GREEN);
            re.setPadding(a.dp(10), a.dp(8), a.dp(6), a.dp(8));
            re.setOnClickListener(new LayoutClick(a, list, 6));
            head.addView(re);
        }
        list.addView(head);

        if (all.isEmpty()) {
            list.addView(a.status("No wallets tracked yet. Paste an address above, or open any "
                + "wallet in Wallet X-ray and press Track. You can keep " + MAX + "."));
            return;
        }
        for (JSONObject w : all) list.addView(row(a, list, w));
        TextView why = Ui.text(a, "Changes are what moved between your two checks, "
            + "not a trade history: a coin bought and sold in between leaves no trace, "
            + "and coins sent in or out count too. Press and hold a wallet to stop tracking it.",
            12.5f, Ui.DIM, false);
        why.setSingleLine(false);
        why.setPadding(a.dp(18), a.dp(14), a.dp(18), 0);
        list.addView(why);
    }

    /** LayoutClick 6: Check all. */
    static void onCheckAllClick(MainActivity a, LinearLayout list, View v) { checkAll(a, list); }

    private static View row(MainActivity a, LinearLayout list, JSONObject w) {
        String addr = w.optString("addr");
        LinearLayout card = a.card();
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.leftMargin = cp.rightMargin = a.dp(14);
        cp.topMargin = a.dp(8);
        card.setLayoutParams(cp);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout col = a.column();
        String nick = w.optString("name");
        // A nickname wins over the short address, which then moves into the subtitle.
        col.addView(Ui.text(a, nick.isEmpty() ? Xray.shortAddr(addr) : nick, 16, -4671304, true));
        long at = w.optLong("at", 0);
        // The failed mark takes precedence, so a wallet that was read before but failed this time
        // shows the failure, not its old check time.
        String stamp = w.has("failed") ? "Couldn't read it this time"
            : at > 0 ? "Checked " + MainActivity.ago(at)
            : "Not checked yet";
        TextView sub = Ui.text(a, (nick.isEmpty() ? "" : Xray.shortAddr(addr) + "  \u00b7  ") + stamp, 12.5f, Ui.DIM, false);
        sub.setPadding(0, a.dp(4), 0, 0);
        head.addView(col, Layouts.ColoredText.addThenWeight(1, 0, -2, col, sub));
        LinearLayout money = a.column();
        money.setGravity(Gravity.END);
        // A dash until a baseline or check has stored a worth.
        TextView worth = Ui.medium(a, w.has("worth") ? Ui.money(w.optDouble("worth")) : "\u2014", 16, Ui.GREEN);
        worth.setGravity(Gravity.END);
        money.addView(worth);
        if (w.has("coins")) {
            int n = w.optInt("coins");
            // Locale.US grouping gives "1,234 coins"; exactly one gives "1 coin".
            TextView c2 = Ui.text(a, String.format(Locale.US, "%,d", n) + (n == 1 ? " coin" : " coins"),
                12.5f, Ui.DIM, false);
            c2.setGravity(Gravity.END);
            c2.setPadding(0, a.dp(4), 0, 0);
            money.addView(c2);
        }
        head.addView(money);
        card.addView(head);

        // What changed since the previous check.
        JSONObject ch = w.optJSONObject("changes");
        JSONObject names = w.optJSONObject("names");
        if (ch != null) {
            // The order here fixes the order of lines on the card, whatever order the change
            // record stores.
            String[][] parts = {{"new", "Bought into"}, {"up", "Added to"}, {"down", "Trimmed"}, {"gone", "Sold out of"}};
            boolean any = false;
            for (String[] p : parts) {
                JSONArray arr = ch.optJSONArray(p[0]);
                if (arr == null || arr.length() == 0) continue;
                any = true;
                StringBuilder names2 = new StringBuilder();
                // At most six names per line: nine mints show six names and "and 3 more".
                for (int i = 0; i < arr.length() && i < 6; i++) {
                    if (i > 0) names2.append(", ");
                    // Resolve the mint through the symbols cached from the last look, falling back to
                    // the short mint.
                    String mint = arr.optString(i);
                    names2.append(names != null && names.has(mint) ? names.optString(mint) : Xray.shortAddr(mint));
                }
                if (arr.length() > 6) names2.append(" and ").append(arr.length() - 6).append(" more");
                int colour = "new".equals(p[0]) || "up".equals(p[0]) ? Ui.GREEN : Ui.RED;
                TextView line = Ui.text(a, p[1] + ": " + names2, 13.5f, colour, false);
                line.setSingleLine(false);
                line.setPadding(0, a.dp(8), 0, 0);
                card.addView(line);
            }
            // A change record exists but every list is empty, which is only written from the
            // second successful look onward.
            if (!any) {
                long since = ch.optLong("since", 0);
                TextView calm = Ui.text(a, "Nothing changed" + (since > 0 ? " since " + MainActivity.ago(since) : "") + ".",
                    13.5f, Ui.DIM, false);
                calm.setPadding(0, a.dp(8), 0, 0);
                card.addView(calm);
            }
        } else if (at > 0) {
            TextView wait = Ui.text(a, "First look taken. The next check shows what it bought or sold since.",
                13, Ui.DIM, false);
            wait.setSingleLine(false);
            wait.setPadding(0, a.dp(8), 0, 0);
            card.addView(wait);
        }
        card.setOnClickListener(new ClickDispatcher3(a, addr, 18));
        card.setOnLongClickListener(new LongClickAction(a, addr, nick, list, 3));
        return card;
    }

    /** ClickDispatcher3 18: a wallet opens in Wallet X-ray. */
    static void openWallet(MainActivity a, String addr, View v) { Xray.open(a, addr); }

    /** LongClickAction 3: asks before it stops tracking the wallet. */
    static boolean onRowLongClick(MainActivity a, String addr, String nick, LinearLayout list, View v) {
        new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage("Stop tracking " + (nick.isEmpty() ? Xray.shortAddr(addr) : nick) + "?")
            .setPositiveButton("Stop tracking", new DialogClick(1, a, list, addr))
            .setNegativeButton("Cancel", null).show();
        return true;
    }

    /** DialogClick 1: removes from storage, then repaints from it, so the card disappears at once. */
    static void confirmRemove(MainActivity a, String addr, LinearLayout list, android.content.DialogInterface d, int which) {
        remove(a, addr);
        paint(a, list, null);
    }

    private static JSONObject snapJson(Xray.Snap snap) throws JSONException {
        // Mint to amount. The next diffAndPrice reads it back with optDouble, where a missing mint
        // reads as 0.
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Double> e : snap.tokens.entrySet()) o.put(e.getKey(), e.getValue());
        return o;
    }
}
