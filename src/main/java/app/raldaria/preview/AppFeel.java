/*
 * How the app feels under the finger, and the small coin actions that ride along. tick, trade and
 * hold are the three haptics (a step, a fill, a long press), all switched by the "uiBuzz" pref that
 * buzzRow puts on the Appearance page. The coin actions are the targets of CoinActionTask kinds 0
 * to 11 and MenuClickListener kinds 0 and 1: open, buy, sell, save, folder, alert, copy the
 * address, copy or share a link, the trade card, send to a friend and add to the clan list, each
 * reaching the class that does the work (Book, Alerts through MainActivity's alert sheet, Dm,
 * ClanWatch, CardWeb). A mint is turned into a coin through Found: GeckoTerminal first
 * (onGeckoResult), then DexScreener (deliverPick). A found coin can be offered in a banner
 * (offerCoin, closed by dismissOffer) or opened (openResolved). A recently viewed coin (the
 * "recent" pref) is priced again through MainActivity.multi before it opens (openViewedGroup,
 * fetchViewedMulti, deliverViewedCoins, w), and clearViewed forgets the list. holdingNote keeps an
 * ongoing notification with what you hold, when setLiveNote has turned it on.
 */
package app.raldaria.preview;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppFeel {

    /** A mint looked up: ok is true with the coin found, false with a null coin when no source knew it. */
    public interface Found { void got(Coin coin, boolean ok); }

    /** The ongoing holdings notification; outside the 101..900 range Alerts hands out. */
    static final int NOTE_ID = 4109;

    /** The haptics switch, read once from the "app" prefs and kept in step by buzzToggled. */
    private static Boolean buzz;

    private AppFeel() {}

    // ---- haptics ---------------------------------------------------------------------------------

    private static boolean buzzOn(Context c) {
        if (buzz == null) buzz = c.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("uiBuzz", true);
        return buzz;
    }

    /** A light step: a slider mark, a pull past its trigger, a tap. */
    static void tick(View v) {
        if (v == null || !buzzOn(v.getContext())) return;
        v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    /** A fill: a trade landed or a swipe committed. */
    static void trade(View v) {
        if (v == null || !buzzOn(v.getContext())) return;
        v.performHapticFeedback(Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM
                : HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** A long press that took. */
    static void hold(View v) {
        if (v == null || !buzzOn(v.getContext())) return;
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /** StringRunnable 1: plays the named feel ("trade", "hold", anything else a tick) on the window. */
    static void applyFeel(MainActivity a, String m) {
        View v = a.getWindow().getDecorView();
        if ("trade".equals(m)) trade(v);
        else if ("hold".equals(m)) hold(v);
        else tick(v);
    }

    /** The Appearance page's haptics switch; a flip goes through SwitchConsumer 0 to buzzToggled. */
    static void buzzRow(MainActivity a, LinearLayout root) {
        root.addView(Account.head(a, "Haptics"));
        root.addView(Account.sub(a, "A light tap you can feel on sliders, swipes, pulls and fills."));
        CompoundButton sw = a.toggle("Haptics", buzzOn(a));
        SwitchConsumer flip = new SwitchConsumer(0, root);
        sw.setOnCheckedChangeListener((b, on) -> flip.accept(on));
        root.addView(sw);
    }

    /** Saves the switch; turning it on gives a first tap to feel. No recreate is needed. */
    static void buzzToggled(LinearLayout row, Boolean on) {
        row.getContext().getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("uiBuzz", on).apply();
        buzz = on;
        if (on) trade(row);
    }

    /** RunnableClick 0: a tap that is felt, then its action. */
    static void runTapped(View v, Runnable action) {
        tick(v);
        action.run();
    }

    /** ActionClickListener2 0: a sheet row closes the sheet, then runs its action. */
    static void popThen(MainActivity a, Runnable action, View v) {
        tick(v);
        a.pop();
        action.run();
    }

    // ---- coin actions (CoinActionTask 0 to 11) ----------------------------------------------------

    static void openCoinNow(MainActivity a, Coin coin) {
        a.openCoin(coin);
    }

    /** The real sheet when live, the practice trade sheet otherwise, as the coin page's Buy does. */
    static void buyCoin(MainActivity a, Coin coin) {
        if (a.live()) a.realSheet(coin, true, () -> {});
        else a.tradeSheet(coin, true, () -> {});
    }

    /** As the coin page's Sell: a practice sheet only for a coin held in practice. */
    static void sellCoin(MainActivity a, Coin coin) {
        if (a.live()) {
            a.realSheet(coin, false, () -> {});
        } else if (a.book.held(coin.pool) <= 0) {
            // Nothing held in practice: a signed-in wallet can still sell what it holds for real.
            if (Wallet.signedIn() && coin.mint != null && !coin.mint.isEmpty()) a.realSheet(coin, false, () -> {});
            else Picks.Note.make(a, "You don't hold any " + coin.symbol + " yet.", Toast.LENGTH_SHORT).show();
        } else {
            a.tradeSheet(coin, false, () -> {});
        }
    }

    static void toggleSaved(MainActivity a, Coin coin) {
        boolean was = a.book.isSaved(coin.pool);
        a.book.toggleSave(coin);
        Picks.Note.make(a, was ? "Took " + coin.symbol + " off your saved coins." : "Saved " + coin.symbol + ".",
                Toast.LENGTH_SHORT).show();
        a.repaintBoards();
    }

    /** The folder sheet: one row per folder and "No folder"; a row goes to MainActivity.folderSheetClick. */
    static void putInFolder(MainActivity a, Coin coin) {
        // setFolder ignores a coin that isn't saved, so putting it in a folder saves it first.
        if (!a.book.isSaved(coin.pool)) a.book.toggleSave(coin);
        JSONObject entry = a.book.saved.get(coin.pool);
        String now = entry == null ? "" : entry.optString("folder", "");
        LinearLayout sheet = a.openSheet();
        TextView title = Ui.text(a, "Put " + coin.symbol + " in", 18, 0xFFB8B8B8, true);
        title.setPadding(a.dp(6), 0, 0, a.dp(8));
        sheet.addView(title);
        for (String f : Book.FOLDERS) sheet.addView(folderRow(a, coin, f, f.equals(now)));
        // A null folder takes the coin out of its folder and keeps it saved.
        sheet.addView(folderRow(a, coin, null, now.isEmpty()));
    }

    private static TextView folderRow(MainActivity a, Coin coin, String folder, boolean current) {
        TextView t = Ui.medium(a, (folder == null ? "No folder" : folder) + (current ? "  \u2713" : ""), 15,
                current ? Ui.GREEN : 0xFFB8B8B8);
        t.setPadding(a.dp(6), a.dp(12), a.dp(6), a.dp(12));
        t.setBackground(a.pressable());
        t.setOnClickListener(new CoinClick2(a, coin, 1, folder));
        return t;
    }

    /** The alert sheet; MainActivity.alertSheetFill draws its body and redraws it through fill. */
    static void alertAtPrice(MainActivity a, Coin coin) {
        LinearLayout sheet = a.openSheet();
        LinearLayout body = a.column();
        sheet.addView(body);
        Runnable[] fill = new Runnable[1];
        fill[0] = new ArgsTask(body, a, coin, fill, 22);
        fill[0].run();
    }

    static void copyAddressOf(MainActivity a, Coin coin) {
        if (coin.mint == null || coin.mint.isEmpty()) {
            Picks.Note.make(a, "This coin's address isn't known here.", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("address", coin.mint));
        Picks.Note.make(a, coin.symbol + " address copied", Toast.LENGTH_SHORT).show();
    }

    /** The coin's page on DexScreener, by mint when known, else by pool. */
    private static String link(Coin coin) {
        return "https://dexscreener.com/solana/" + (coin.mint != null && !coin.mint.isEmpty() ? coin.mint : coin.pool);
    }

    /** Copies the coin's link. */
    static void shareLinkTap(MainActivity a, Coin coin) {
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("link", link(coin)));
        Picks.Note.make(a, "Link copied", Toast.LENGTH_SHORT).show();
    }

    /** Hands the coin's link to the system share sheet. */
    static void shareLinkFromSheet(MainActivity a, Coin coin) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "$" + coin.symbol + " on Solana: " + link(coin));
        try {
            a.startActivity(Intent.createChooser(send, "Share " + coin.symbol));
        } catch (Exception ignored) {}
    }

    /** The trade card of your latest closed round trip in this coin, in the current mode. */
    static void openShareCard(MainActivity a, Coin coin) {
        List<Closed> all = Closed.fromBook(a.book, a.live());
        for (int i = 0; i < all.size(); i++) {
            Closed c = all.get(i);
            boolean same = coin.mint != null && !coin.mint.isEmpty() ? coin.mint.equals(c.mint) : c.pool.equals(coin.pool);
            // fromBook lists the newest close first, so the first match is the latest.
            if (same) { CardWeb.open(a, all, i); return; }
        }
        Picks.Note.make(a, "Sell some " + coin.symbol + " first, then share how it went.", Toast.LENGTH_SHORT).show();
    }

    static void sendToFriend(MainActivity a, Coin coin) {
        Dm.sendCoin(a, coin);
    }

    static void addToClan(MainActivity a, Coin coin) {
        ClanWatch.add(a, coin);
    }

    // ---- coin page taps (MenuClickListener 0 and 1) -----------------------------------------------

    static void copyOnTap(MainActivity a, Coin coin, View v) {
        tick(v);
        copyAddressOf(a, coin);
    }

    /** The share sheet: copy or share the link, the trade card, or send it to a friend. */
    static void shareSheetOnTap(MainActivity a, Coin coin, View v) {
        tick(v);
        LinearLayout sheet = a.openSheet();
        TextView title = Ui.text(a, "Share " + coin.symbol, 18, 0xFFB8B8B8, true);
        title.setPadding(a.dp(6), 0, 0, a.dp(8));
        sheet.addView(title);
        String[] labels = {"Copy link", "Share link", "Share your trade card", "Send to a friend"};
        for (int i = 0; i < labels.length; i++) {
            TextView row = Ui.medium(a, labels[i], 15, 0xFFB8B8B8);
            row.setPadding(a.dp(6), a.dp(12), a.dp(6), a.dp(12));
            row.setBackground(a.pressable());
            // CoinActionTask kinds 7 to 10, each after the sheet closes.
            row.setOnClickListener(new ActionClickListener2(a, new CoinActionTask(a, coin, 7 + i), 0));
            sheet.addView(row);
        }
    }

    // ---- a mint to a coin (Found) ------------------------------------------------------------------

    /** Looks the mint up on GeckoTerminal (onGeckoResult), then DexScreener (deliverPick). */
    static void find(String mint, Found found) {
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/tokens/multi/" + mint + "?include=top_pools", null,
                new DoneDispatch2(found, 2, mint));
    }

    /** DoneDispatch2 2: the token with its top pool, or on to DexScreener. */
    static void onGeckoResult(String mint, Found found, String body, Exception err) {
        Coin c = null;
        Exception why = err;
        try {
            JSONObject d = new JSONObject(body).getJSONArray("data").getJSONObject(0);
            JSONObject f = d.getJSONObject("attributes");
            c = new Coin();
            c.mint = mint;
            c.symbol = Coin.plain(f.optString("symbol", ""));
            c.name = Coin.plain(f.optString("name", c.symbol));
            c.image = f.isNull("image_url") ? "" : f.optString("image_url", "");
            if (c.image.endsWith("missing.png")) c.image = "";
            c.price = Coin.num(f, "price_usd");
            c.mcap = Coin.num(f, "market_cap_usd");
            if (Double.isNaN(c.mcap)) c.mcap = Coin.num(f, "fdv_usd");
            c.pool = d.getJSONObject("relationships").getJSONObject("top_pools").getJSONArray("data")
                    .getJSONObject(0).optString("id").replace("solana_", "");
        } catch (Exception e) {
            c = null;
            if (why == null) why = e;
        }
        if (c != null) { found.got(c, true); return; }
        Net.get("https://api.dexscreener.com/latest/dex/tokens/" + mint, null, new DoneDispatcher(found, mint, why, 2));
    }

    /** DoneDispatcher 2: DexScreener's pair for the mint, or no coin at all. */
    static void deliverPick(Found found, String mint, Exception geckoErr, String body, Exception err) {
        Coin pick = null;
        try {
            for (Coin c : Coin.parseDex(body)) if (mint.equals(c.mint)) { pick = c; break; }
        } catch (Exception e) {
            if (err == null) err = e;
        }
        if (pick != null) { found.got(pick, true); return; }
        Log.i("Raldaria", "no coin for " + mint + ": " + geckoErr + " / " + err);
        found.got(null, false);
    }

    /** ActivityBridge's Found for any kind but 0: opens the coin, or says it wasn't found. */
    static void openResolved(MainActivity a, Coin coin, boolean ok) {
        if (ok && coin != null) a.openCoin(coin);
        else Picks.Note.make(a, "Couldn't find that coin right now.", Toast.LENGTH_SHORT).show();
    }

    // ---- the offer banner --------------------------------------------------------------------------

    /** ActivityBridge 0: a banner at the top offering to open the coin; it leaves by itself after 10 s. */
    static void offerCoin(MainActivity a, Coin coin, boolean ok) {
        // Nothing found means nothing to offer.
        if (!ok || coin == null || a.root == null) return;
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setClickable(true);
        bar.setPadding(a.dp(12), a.dp(10), a.dp(6), a.dp(10));
        bar.setBackground(Ui.box(a, Ui.PANEL, Ui.alpha(Ui.PURPLE, 0.55f), 14));
        bar.setElevation(a.dp(8));
        ImageView logo = Views.circle(a);
        bar.addView(logo, new LinearLayout.LayoutParams(a.dp(32), a.dp(32)));
        Img.into(logo, coin.image, a.dp(32), coin.mint, coin.symbol);
        LinearLayout words = a.column();
        words.setPadding(a.dp(10), 0, a.dp(6), 0);
        words.addView(Ui.text(a, "Open " + coin.symbol + "?", 15, 0xFFB8B8B8, true));
        words.addView(Ui.text(a, (coin.name == null ? "" : coin.name)
                + (Double.isNaN(coin.mcap) ? "" : " \u00b7 " + Ui.usd(coin.mcap) + " cap"), 12, Ui.DIM, false));
        bar.addView(words, new LinearLayout.LayoutParams(0, -2, 1f));
        LayoutRunnable2 dismiss = new LayoutRunnable2(bar, a);
        TextView open = Ui.medium(a, "Open", 14, 0xFFB8B8B8);
        open.setPadding(a.dp(14), a.dp(8), a.dp(14), a.dp(8));
        open.setBackground(Ui.lit(a, Ui.alpha(Ui.PURPLE, 0.7f), 10));
        open.setOnClickListener(new ClickRouter3(1, a, dismiss, coin));
        bar.addView(open);
        TextView close = Ui.medium(a, "\u00d7", 20, Ui.DIM);
        close.setPadding(a.dp(12), a.dp(4), a.dp(8), a.dp(4));
        close.setOnClickListener(new ClickDispatcher2(0, dismiss));
        bar.addView(close);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        lp.leftMargin = lp.rightMargin = lp.topMargin = a.dp(10);
        a.root.addView(bar, lp);
        if (Picks.on()) {
            bar.setAlpha(0f);
            bar.setTranslationY(-a.dp(16));
            bar.animate().alpha(1f).translationY(0f).setDuration(220).setInterpolator(Motion.OUT).start();
        }
        bar.postDelayed(dismiss, 10_000);
    }

    /** ClickRouter3 1: the banner's Open. */
    static void openOfferCoin(LayoutRunnable2 dismiss, MainActivity a, Coin coin, View v) {
        dismiss.run();
        a.openCoin(coin);
    }

    /** ClickDispatcher2 0: the banner's close. */
    static void runOfferAction(LayoutRunnable2 dismiss, View v) {
        tick(v);
        dismiss.run();
    }

    /** LayoutRunnable2 0: the banner fades up and out; a banner already gone is left alone. */
    static void dismissOffer(LinearLayout bar, MainActivity a) {
        if (bar.getParent() == null) return;
        if (!Picks.on()) { removeFromParent(bar); return; }
        bar.animate().alpha(0f).translationY(-a.dp(16)).setDuration(180).setInterpolator(Motion.IN)
                .withEndAction(new PanelRun(0, bar)).start();
    }

    /** PanelRun 0. */
    static void removeFromParent(LinearLayout v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    // ---- recently viewed (the "recent" pref: [{pool, symbol, image}], newest first) ------------------

    private static JSONArray viewed(Context c) {
        try {
            return new JSONArray(c.getSharedPreferences("app", Context.MODE_PRIVATE).getString("recent", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** ClickRouter3 0: a recently viewed coin tapped; open (a CodedCallback kind 0) gets it priced afresh. */
    static void openViewedGroup(MainActivity a, String pool, CodedCallback open, View v) {
        tick(v);
        fetchViewedMulti(open, a, pool);
    }

    /** ActivityRun 0: prices the viewed pool through MainActivity.multi. */
    static void fetchViewedMulti(MainActivity.Coins cb, MainActivity a, String pool) {
        a.multi(Collections.singletonList(pool), new CoinsCallback(cb, a, pool));
    }

    /** CoinsCallback 0: keeps the coin asked for and writes its fresh name and picture back to the list. */
    static void deliverViewedCoins(MainActivity.Coins cb, MainActivity a, String pool, List list) {
        List<Coin> mine = new ArrayList<>();
        for (Object o : list) if (pool.equals(((Coin) o).pool)) mine.add((Coin) o);
        if (!mine.isEmpty()) {
            Coin c = mine.get(0);
            JSONArray r = viewed(a);
            try {
                for (int i = 0; i < r.length(); i++) {
                    JSONObject e = r.optJSONObject(i);
                    if (e == null || !pool.equals(e.optString("pool"))) continue;
                    if (c.symbol != null && !c.symbol.isEmpty()) e.put("symbol", c.symbol);
                    if (c.image != null && !c.image.isEmpty()) e.put("image", c.image);
                }
            } catch (Exception ignored) {}
            a.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("recent", r.toString()).apply();
        }
        cb.got(mine);
    }

    /** CodedCallback 0: the viewed coin came back priced and opens; entry is its saved row. */
    static void w(String pool, JSONObject entry, MainActivity a, List list) {
        if (!list.isEmpty()) { a.openCoin((Coin) list.get(0)); return; }
        String sym = entry == null ? "" : entry.optString("symbol", "");
        Picks.Note.make(a, "Couldn't load " + (sym.isEmpty() ? "that coin" : sym) + " right now.", Toast.LENGTH_SHORT).show();
    }

    /** LayoutClick 0: forgets every viewed coin and takes the row away. */
    static void clearViewed(MainActivity a, LinearLayout row, View v) {
        tick(v);
        a.getSharedPreferences("app", Context.MODE_PRIVATE).edit().remove("recent").apply();
        row.removeAllViews();
        row.setVisibility(View.GONE);
    }

    // ---- the holdings note -------------------------------------------------------------------------

    /** ComparatorDispatcher 1: the biggest profit or loss first. */
    static int comparePnlMagnitude(Book.Pos a, Book.Pos b) {
        return Double.compare(Math.abs(b.pnl()), Math.abs(a.pnl()));
    }

    /** ResultConsumer 0: the switch for the ongoing holdings note ("live_note" in the alerts prefs). */
    static void setLiveNote(MainActivity a, Boolean on) {
        Alerts.prefs(a).edit().putBoolean("live_note", on).apply();
        if (on) {
            holdingNote(a, a.book);
        } else {
            NotificationManager nm = a.getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(NOTE_ID);
        }
    }

    /**
     * Run by each alert pass: worth, open P&L and the three biggest movers among the practice
     * positions, in one quiet ongoing notification that each pass updates. Nothing held clears it.
     */
    static void holdingNote(Context c, Book book) {
        if (!Alerts.prefs(c).getBoolean("live_note", false) || !Alerts.allowed(c)) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        List<Book.Pos> held = new ArrayList<>(book.pos.values());
        if (held.isEmpty()) { nm.cancel(NOTE_ID); return; }
        held.sort(new ComparatorDispatcher(1));
        double open = 0;
        for (Book.Pos p : held) open += p.pnl();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < Math.min(3, held.size()); i++) {
            Book.Pos p = held.get(i);
            if (i > 0) body.append("  \u00b7  ");
            body.append(p.symbol).append(' ').append(Ui.pct(p.cost > 0 ? p.pnl() / p.cost * 100 : 0));
        }
        Intent go = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(c, NOTE_ID, go,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The recap channel is the quiet one; setOnlyAlertOnce keeps updates silent too.
        Notification n = new Notification.Builder(c, Alerts.RECAP)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(Ui.PURPLE)
                .setContentTitle("Worth " + Ui.money(book.worth()) + "  \u00b7  " + Ui.signedMoney(open) + " open")
                .setContentText(body.toString())
                .setContentIntent(tap)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_STATUS)
                .build();
        try {
            nm.notify(NOTE_ID, n);
        } catch (Exception ignored) {}
    }
}
