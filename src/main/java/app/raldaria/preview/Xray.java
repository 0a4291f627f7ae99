/*
 * Wallet X-ray: looks into any Solana wallet and shows what it holds and what that is worth. look
 * reads the balances from Jupiter's account-wide read (Chain.holdings) and falls back to RPC: the
 * SOL balance and the token accounts of both token programs, three reads that finishChainReads
 * joins through a countdown. price values mints on DexScreener in batches of 30, then asks
 * GeckoTerminal for the ones DexScreener did not know; a mint neither knows is left out of the
 * map. Tracked uses look, price and solPrice for its watch list; open builds the page, whose rows
 * are sorted by dollar value and open the coin when it has a market. Nothing is stored here.
 */
package app.raldaria.preview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Any wallet's holdings, read from the chain and priced. */
final class Xray {
    private Xray() {}

    static final String SOL = "So11111111111111111111111111111111111111112";
    static final String TOKEN = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA";
    static final String TOKEN_2022 = "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb";

    /** One look at a wallet: SOL, token balances by mint (null when they couldn't be read), and the worth once priced. */
    public static final class Snap {
        String addr;
        double sol = Double.NaN;
        Map<String, Double> tokens;
        double worth = Double.NaN;
    }

    /** A finished look. */
    public interface Looked { void got(Snap s); }

    /** Coins by mint, for the mints that have a price. */
    public interface Priced { void got(Map<String, Coin> priced); }

    /** The wallet's last transaction time in ms, 0 when it has none. */
    public interface When { void at(long millis); }

    /** A Solana address: base58 that decodes to 32 bytes. */
    static boolean valid(String s) { return Tx.validAddress(s); }

    /** The first and last four characters: 7xKX…9fTq. */
    static String shortAddr(String s) {
        if (s == null) return "";
        return s.length() > 10 ? s.substring(0, 4) + "\u2026" + s.substring(s.length() - 4) : s;
    }

    // ---- reading a wallet ------------------------------------------------------------------------

    /** Reads the wallet's balances; done always gets a Snap, with null tokens when nothing could be read. */
    static void look(String addr, Looked done) {
        Chain.holdings(addr, new CallbackForwarder(done, 7, addr));
    }

    /** CallbackForwarder (default): Jupiter's balances, or the RPC reads when Jupiter had none. */
    static void onHoldings(Looked done, String addr, JSONObject u) {
        if (u == null) { lookByRpc(addr, done); return; }
        Snap s = new Snap();
        s.addr = addr;
        s.tokens = new HashMap<>();
        for (Iterator<String> it = u.keys(); it.hasNext();) {
            String k = it.next();
            JSONObject b = u.optJSONObject(k);
            if (b == null) continue;
            double amt = b.optDouble("uiAmount", 0);
            if ("SOL".equals(k)) s.sol = amt;
            else if (amt > 0) s.tokens.put(k, amt);
        }
        if (Double.isNaN(s.sol)) s.sol = 0;
        done.got(s);
    }

    /** The SOL balance and both token programs' accounts; the third answer delivers. */
    private static void lookByRpc(String addr, Looked done) {
        Snap s = new Snap();
        s.addr = addr;
        s.tokens = new HashMap<>();
        int[] pending = {3};
        boolean[] failed = new boolean[1];
        DeferredCall finish = new DeferredCall(pending, failed, s, done, 0);
        Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getBalance\",\"params\":[" + JSONObject.quote(addr) + "]}",
                0, new DoneDispatch2(s, 21, finish));
        String[] programs = {TOKEN, TOKEN_2022};
        for (int i = 0; i < programs.length; i++) {
            Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getTokenAccountsByOwner\",\"params\":["
                    + JSONObject.quote(addr) + ",{\"programId\":\"" + programs[i] + "\"},{\"encoding\":\"jsonParsed\"}]}",
                    0, new AccountDone(s, failed, i, finish, 2));
        }
    }

    /** DoneDispatch2 (default): lamports to SOL; a failed read leaves it NaN. */
    static void onSolBalance(Snap s, DeferredCall finish, String body, Exception err) {
        try { s.sol = new JSONObject(body).getJSONObject("result").getLong("value") / 1e9; }
        catch (Exception ignored) {}
        finish.run();
    }

    /** AccountDone (default): one token program's accounts, added up by mint. */
    static void onTokenAccounts(Snap s, boolean[] failed, int program, DeferredCall finish, String body, Exception err) {
        try {
            JSONArray accts = new JSONObject(body).getJSONObject("result").getJSONArray("value");
            for (int i = 0; i < accts.length(); i++) {
                JSONObject info = accts.getJSONObject(i).getJSONObject("account").getJSONObject("data")
                        .getJSONObject("parsed").getJSONObject("info");
                double amt = info.getJSONObject("tokenAmount").optDouble("uiAmount", 0);
                if (!(amt > 0)) continue;
                String mint = info.optString("mint");
                Double had = s.tokens.get(mint);
                s.tokens.put(mint, had == null ? amt : had + amt);
            }
        } catch (Exception e) {
            failed[0] = true;
        }
        finish.run();
    }

    /** DeferredCall 0: counts the reads down; the last one delivers. Token reads that failed make the look a failure. */
    static void finishChainReads(int[] pending, boolean[] failed, Snap s, Looked done) {
        if (--pending[0] > 0) return;
        if (failed[0]) s.tokens = null;
        done.got(s);
    }

    /** The wallet's newest transaction, for "last active". */
    static void lastActive(String addr, When when) {
        Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getSignaturesForAddress\",\"params\":["
                + JSONObject.quote(addr) + ",{\"limit\":1}]}", 0, new DoneDispatch(18, when));
    }

    /** DoneDispatch (default): the block time in ms, 0 when there is none, -1 when it couldn't be read. */
    static void onLastActive(When when, String body, Exception err) {
        long at = -1;
        try {
            JSONArray r = new JSONObject(body).getJSONArray("result");
            at = r.length() == 0 ? 0 : r.getJSONObject(0).optLong("blockTime", 0) * 1000L;
        } catch (Exception ignored) {}
        when.at(at);
    }

    // ---- prices --------------------------------------------------------------------------------

    /** Prices the mints: DexScreener first, GeckoTerminal for the rest. */
    static void price(ArrayList<String> mints, Priced cb) {
        HashMap<String, Coin> found = new HashMap<>();
        askDex(new ArrayList<>(mints), found, cb);
    }

    /** The next DexScreener batch of up to 30 mints; each asked mint is marked with a null until priced. */
    private static void askDex(ArrayList<String> left, Map<String, Coin> found, Priced cb) {
        if (left.isEmpty()) { askGecko((HashMap<String, Coin>) found, cb); return; }
        List<String> batch = new ArrayList<>(left.subList(0, Math.min(30, left.size())));
        left.subList(0, batch.size()).clear();
        for (String m : batch) found.put(m, null);
        Net.get("https://api.dexscreener.com/tokens/v1/solana/" + TextUtils.join(",", batch), null,
                new DoneDispatcher(left, found, cb, 19));
    }

    /** DoneDispatcher (default): a DexScreener batch (a bare array of pairs), then the next one. */
    static void priceFromDexscreener(ArrayList left, Map found, Priced cb, String body, Exception err) {
        try {
            for (Coin c : Coin.parseDex("{\"pairs\":" + body + "}")) if (found.containsKey(c.mint)) found.put(c.mint, c);
        } catch (Exception ignored) {}
        askDex(left, found, cb);
    }

    /** The mints DexScreener did not know go to GeckoTerminal, 30 at a time. */
    private static void askGecko(HashMap<String, Coin> found, Priced cb) {
        List<String> rest = new ArrayList<>();
        for (Map.Entry<String, Coin> e : found.entrySet()) if (e.getValue() == null) rest.add(e.getKey());
        geckoNext(found, rest, cb);
    }

    private static void geckoNext(HashMap<String, Coin> found, List<String> rest, Priced cb) {
        if (rest.isEmpty()) {
            // Mints no source priced leave the map, so every value is a coin.
            found.values().removeIf(c -> c == null);
            cb.got(found);
            return;
        }
        List<String> batch = new ArrayList<>(rest.subList(0, Math.min(30, rest.size())));
        rest.subList(0, batch.size()).clear();
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/tokens/multi/" + TextUtils.join(",", batch)
                + "?include=top_pools", null, new DoneDispatcher(found, rest, cb, 18));
    }

    /** DoneDispatcher 18: a GeckoTerminal batch, then the next one. */
    static void priceFromGecko(HashMap found, List rest, Priced cb, String body, Exception err) {
        try {
            JSONArray data = new JSONObject(body).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject t = data.getJSONObject(i);
                JSONObject at = t.getJSONObject("attributes");
                Coin c = new Coin();
                c.mint = at.optString("address");
                c.symbol = Coin.plain(at.optString("symbol", "?"));
                c.name = Coin.plain(at.optString("name", c.symbol));
                String img = at.optString("image_url", "");
                c.image = img.contains("missing.png") || "null".equals(img) ? "" : img;
                c.price = Coin.num(at, "price_usd");
                c.mcap = Coin.num(at, "market_cap_usd");
                if (Double.isNaN(c.mcap)) c.mcap = Coin.num(at, "fdv_usd");
                JSONObject rel = t.optJSONObject("relationships");
                JSONObject tp = rel == null ? null : rel.optJSONObject("top_pools");
                JSONArray pools = tp == null ? null : tp.optJSONArray("data");
                if (pools != null && pools.length() > 0) c.pool = pools.getJSONObject(0).optString("id").replaceFirst("^solana_", "");
                if (found.containsKey(c.mint) && !Double.isNaN(c.price)) found.put(c.mint, c);
            }
        } catch (Exception ignored) {}
        geckoNext(found, rest, cb);
    }

    /** SOL in dollars from Jupiter; the body reads {So111…: {usdPrice}}. */
    static void solPrice(Net.Done done) {
        Net.get("https://lite-api.jup.ag/price/v3?ids=" + SOL, null, done);
    }

    // ---- the page --------------------------------------------------------------------------------

    /** The X-ray page, looking into addr at once when one is given. */
    static void open(MainActivity a, String addr) {
        LinearLayout page = a.page("Wallet X-ray");
        LinearLayout controls = a.column();
        controls.setPadding(a.dp(16), a.dp(2), a.dp(16), a.dp(8));
        EditText field = a.field("Any Solana wallet address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        if (addr != null) field.setText(addr);
        controls.addView(field, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout buttons = Layouts.ColoredText.row(a, Gravity.CENTER_VERTICAL);
        buttons.setPadding(0, a.dp(8), 0, 0);
        TextView paste = Ui.hollowButton(a, "Paste", Ui.PURPLE);
        paste.setGravity(Gravity.CENTER);
        TextView look = Ui.hollowButton(a, "Look inside", Ui.GREEN);
        look.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(0, -2, 1f);
        pl.rightMargin = a.dp(8);
        buttons.addView(paste, pl);
        buttons.addView(look, new LinearLayout.LayoutParams(0, -2, 1f));
        controls.addView(buttons);
        page.addView(controls);

        LinearLayout out = a.column();
        out.setPadding(0, 0, 0, a.dp(28) + a.barSpace());
        // One slot holds the look, so the field, both buttons and the pull all run the same one.
        Runnable[] go = {new MultiRunnable(field, a, out)};
        field.setOnEditorActionListener(new EditorActionDispatcher(2, go));
        paste.setOnClickListener(new ClickRouter3(23, a, field, go));
        look.setOnClickListener(new RunnablesClick(1, go));
        page.addView(a.pullable(a.scroller(out), new RefreshCallback(0, go)), new LinearLayout.LayoutParams(-1, 0, 1f));
        a.push(page);
        if (addr != null && valid(addr)) show(a, out, addr);
        else intro(a, out);
    }

    /** Before any look: what the page does, and the wallets one tap away (yours and the tracked ones). */
    private static void intro(MainActivity a, LinearLayout out) {
        out.removeAllViews();
        TextView t = Ui.text(a, "Paste any wallet to see what it holds, what that is worth and when it last moved. "
                + "Everything is read from the chain; nothing is sent anywhere.", 13.5f, Ui.DIM, false);
        t.setSingleLine(false);
        t.setPadding(a.dp(18), a.dp(10), a.dp(18), a.dp(10));
        out.addView(t);
        List<String[]> quick = new ArrayList<>();
        if (Wallet.signedIn() && Wallet.address() != null) quick.add(new String[]{Wallet.address(), "Your wallet"});
        for (JSONObject w : Tracked.list(a)) {
            String nick = w.optString("name");
            quick.add(new String[]{w.optString("addr"), nick.isEmpty() ? "Tracked" : nick});
        }
        for (String[] q : quick) {
            LinearLayout row = Layouts.ColoredText.row(a, Gravity.CENTER_VERTICAL);
            row.setPadding(a.dp(18), a.dp(12), a.dp(18), a.dp(12));
            row.setBackground(a.pressable());
            Layouts.ColoredText.addWeighted(1, 0, -2, row, Ui.medium(a, q[1], 14.5f, 0xFFB8B8B8));
            row.addView(Ui.text(a, shortAddr(q[0]), 13, Ui.DIM, false));
            row.setOnClickListener(new ClickDispatcher3(a, q[0], 21));
            out.addView(row);
        }
    }

    /** ClickDispatcher3 21: a wallet from the intro opens in a fresh page. */
    static void openFromIntro(MainActivity a, String addr, View v) {
        a.pop();
        open(a, addr);
    }

    /** ClickRouter3 23: the clipboard's text into the field, then the look. */
    static void pasteAddress(MainActivity a, EditText field, Runnable[] go, View v) {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        CharSequence s = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        if (s == null || s.toString().trim().isEmpty()) {
            Picks.Note.make(a, "There's nothing to paste.", Toast.LENGTH_SHORT).show();
            return;
        }
        field.setText(s.toString().trim());
        go[0].run();
    }

    /** RunnablesClick 1: Look inside. */
    static void runOnClick(Runnable[] go, View v) { go[0].run(); }

    /** RefreshCallback (default): a pull looks again. */
    static void runFirstTask(Runnable[] go) { go[0].run(); }

    /** EditorActionDispatcher 2: the keyboard's search key looks. */
    static boolean onEditorAction(Runnable[] go, TextView v, int actionId, KeyEvent event) {
        go[0].run();
        return true;
    }

    /** MultiRunnable 1: the field's address, checked, then looked into. */
    static void submitAddress(EditText field, MainActivity a, LinearLayout out) {
        String addr = Layouts.ColoredText.textOf(field);
        if (!valid(addr)) {
            Picks.Note.make(a, "That isn't a Solana address.", Toast.LENGTH_SHORT).show();
            return;
        }
        a.hideKeyboard();
        show(a, out, addr);
    }

    /** Looks into the wallet and fills out: a head line, then the holdings once priced. */
    private static void show(MainActivity a, LinearLayout out, String addr) {
        out.removeAllViews();
        LinearLayout head = Layouts.ColoredText.row(a, Gravity.CENTER_VERTICAL);
        head.setPadding(a.dp(18), a.dp(8), a.dp(12), a.dp(4));
        LinearLayout col = a.column();
        col.addView(Ui.text(a, shortAddr(addr), 17, 0xFFB8B8B8, true));
        TextView active = Ui.text(a, "Reading when it last moved\u2026", 12.5f, Ui.DIM, false);
        active.setPadding(0, a.dp(3), 0, 0);
        col.addView(active);
        Layouts.ColoredText.addWeighted(1, 0, -2, head, col);
        TextView copy = Ui.medium(a, "Copy", 14, Ui.PURPLE);
        copy.setPadding(a.dp(10), a.dp(8), a.dp(6), a.dp(8));
        copy.setOnClickListener(new ClickDispatcher3(a, addr, 22));
        head.addView(copy);
        out.addView(head);
        LinearLayout body = a.column();
        body.addView(a.status("Looking inside\u2026"));
        out.addView(body);
        lastActive(addr, new Forwarder(0, col));
        look(addr, s -> {
            if (s.tokens == null) {
                body.removeAllViews();
                body.addView(a.status("The chain didn't answer for this wallet. Pull down to try again."));
                return;
            }
            ArrayList<String> mints = new ArrayList<>(s.tokens.keySet());
            price(mints, new MultiCallback(a, body, addr, s, 13));
        });
    }

    /** Forwarder (Xray.When): the last-active line under the address. */
    static void setAgoText(LinearLayout col, long at) {
        if (col.getChildCount() < 2) return;
        TextView t = (TextView) col.getChildAt(1);
        t.setText(at < 0 ? "Couldn't read when it last moved" : at == 0 ? "No transactions yet" : "Last active " + MainActivity.ago(at));
    }

    /** MultiCallback (Xray.Priced): the holdings are priced; the SOL price comes next. */
    static void rowsBuilt(MainActivity a, LinearLayout body, String addr, Snap s, Map priced) {
        solPrice(new DoneDispatcher5(a, body, addr, s, priced));
    }

    /** DoneDispatcher5 (default): everything is known; the worth, the Track button and the rows. */
    static void onSnapResult(MainActivity a, LinearLayout body, String addr, Snap s, Map priced, String solBody, Exception err) {
        double solUsd = Double.NaN;
        try { solUsd = new JSONObject(solBody).getJSONObject(SOL).getDouble("usdPrice"); } catch (Exception ignored) {}
        // Rows are {mint, amount, dollars (NaN when unpriced), coin or null}.
        List<Object[]> rows = new ArrayList<>();
        double worth = 0;
        if (!Double.isNaN(s.sol) && s.sol > 0) {
            Coin sol = new Coin();
            sol.mint = SOL; sol.symbol = "SOL"; sol.name = "Solana"; sol.price = solUsd;
            double usd = s.sol * solUsd;
            rows.add(new Object[]{SOL, s.sol, usd, sol});
            if (!Double.isNaN(usd)) worth += usd;
        }
        for (Map.Entry<String, Double> e : s.tokens.entrySet()) {
            Coin c = (Coin) priced.get(e.getKey());
            double usd = Chain.USDC.equals(e.getKey()) ? e.getValue() : c == null ? Double.NaN : e.getValue() * c.price;
            rows.add(new Object[]{e.getKey(), e.getValue(), usd, c});
            if (!Double.isNaN(usd)) worth += usd;
        }
        s.worth = worth;
        rows.sort(new SortComparator(5));

        body.removeAllViews();
        LinearLayout sum = Layouts.ColoredText.row(a, Gravity.CENTER_VERTICAL);
        sum.setPadding(a.dp(18), a.dp(10), a.dp(12), a.dp(8));
        LinearLayout col = a.column();
        col.addView(Ui.text(a, "Worth", 12.5f, Ui.DIM, false));
        col.addView(Ui.medium(a, Ui.money(worth), 24, Ui.GREEN));
        col.addView(Ui.text(a, rows.size() + (rows.size() == 1 ? " holding" : " holdings"), 12.5f, Ui.DIM, false));
        Layouts.ColoredText.addWeighted(1, 0, -2, sum, col);
        boolean tracked = Tracked.has(a, addr);
        TextView track = Ui.hollowButton(a, tracked ? "Tracking" : "Track", tracked ? Ui.DIM : Ui.GREEN);
        if (!tracked) track.setOnClickListener(new ViewClickListener(a, s, addr, track, 28));
        sum.addView(track);
        body.addView(sum);
        if (rows.isEmpty()) {
            body.addView(a.status("This wallet holds nothing right now."));
            return;
        }
        for (Object[] r : rows) body.addView(row(a, r));
        TextView note = Ui.text(a, "Tokens with no market show without a price and don't count in the worth.", 12, Ui.DIM, false);
        note.setSingleLine(false);
        note.setPadding(a.dp(18), a.dp(12), a.dp(18), 0);
        body.addView(note);
    }

    /** SortComparator 5: the biggest dollar value first; unpriced rows last, by amount. */
    static int compareRows(Object[] x, Object[] y) {
        double ux = (double) x[2], uy = (double) y[2];
        boolean nx = Double.isNaN(ux), ny = Double.isNaN(uy);
        if (nx != ny) return nx ? 1 : -1;
        if (nx) return Double.compare((double) y[1], (double) x[1]);
        return Double.compare(uy, ux);
    }

    /** One holding: picture, symbol and amount, and its dollar value. */
    private static View row(MainActivity a, Object[] r) {
        String mint = (String) r[0];
        double amt = (double) r[1], usd = (double) r[2];
        Coin c = (Coin) r[3];
        LinearLayout row = Layouts.ColoredText.row(a, Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(18), a.dp(9), a.dp(18), a.dp(9));
        row.setBackground(a.pressable());
        ImageView ic = Views.circle(a);
        String sym = c != null && c.symbol != null ? c.symbol : Chain.USDC.equals(mint) ? "USDC" : shortAddr(mint);
        Img.into(ic, c == null ? null : c.image, a.dp(36), mint, sym);
        row.addView(ic, new LinearLayout.LayoutParams(a.dp(36), a.dp(36)));
        LinearLayout mid = a.column();
        mid.setPadding(a.dp(12), 0, a.dp(8), 0);
        mid.addView(Ui.medium(a, sym, 15, 0xFFB8B8B8));
        TextView sub = Ui.text(a, Positions.units(amt) + (c != null && !Double.isNaN(c.price) ? " at " + Ui.price(c.price) : ""), 12.5f, Ui.DIM, false);
        sub.setPadding(0, a.dp(2), 0, 0);
        mid.addView(sub);
        Layouts.ColoredText.addWeighted(1, 0, -2, row, mid);
        row.addView(Ui.medium(a, Double.isNaN(usd) ? "\u2014" : Ui.money(usd), 15, Double.isNaN(usd) ? Ui.DIM : 0xFFB8B8B8));
        // A coin with a pool opens its page; SOL and unknown tokens only say why they can't.
        if (c != null && c.pool != null && !c.pool.isEmpty()) row.setOnClickListener(new MenuClickListener(a, c, 14));
        else row.setOnClickListener(new ButtonRouter(a, -1));
        return row;
    }

    /** ButtonRouter (default): a holding with no market to open. */
    static void showNoMarket(MainActivity a, View v) {
        Picks.Note.make(a, "No market was found for this one, so there's no page to open.", Toast.LENGTH_SHORT).show();
    }

    /** ClickDispatcher3 22: copies the wallet's address. */
    static void copyAddress(MainActivity a, String addr, View v) {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("address", addr));
        Picks.Note.make(a, "Address copied", Toast.LENGTH_SHORT).show();
    }

    /** ViewClickListener 28: Track, with this look as the first snapshot. */
    static void onTrackClick(MainActivity a, String addr, Snap s, TextView btn, View v) {
        String err = Tracked.add(a, addr, "", s);
        Picks.Note.make(a, err != null ? err : "Tracking it. See More, Tracked wallets.", Toast.LENGTH_SHORT).show();
        if (err != null) return;
        btn.setText("Tracking");
        btn.setTextColor(Ui.DIM);
        btn.setOnClickListener(null);
    }
}
