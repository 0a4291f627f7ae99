/*
 * Drives the app's alert features end to end under Robolectric: exit rules on positions, away-mode
 * stops, on-chain orders, price and market-cap alerts, the periodic alert job, notification taps
 * and both home-screen widgets. Each test shapes the app's static state through `up`, `signIn` and
 * the `set` reflection helper, answers network calls through `TestNet`, then acts either on
 * screen, using `find` and `tap`, or by calling the feature's static methods directly. Results are
 * read back from stored rules and preferences, from posted notifications through `titles`, and
 * from widget views. Because many features keep static state, `down` puts each one back so later
 * tests start from the same place.
 */
package app.raldaria.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 43-48 and 97-99: exits, away mode, on-chain orders, price alerts, the alert pass and the widgets. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Path prefix of the pools/multi lookup; tests append a pool address to route one pool's
     * answer, as in MULTI + "PQ1".
     */
    private static final String MULTI = "/api.geckoterminal.com/api/v2/networks/solana/pools/multi/";
    private TestNet net;
    private Context ctx;

    /**
     * A fresh `TestNet` per test, so routes and recorded requests never carry over from another
     * test.
     */
    @Before public void up() throws Exception {
        net = new TestNet();
        ctx = RuntimeEnvironment.getApplication();
        set(Book.class, "shared", null); // the practice book of an earlier test's app
        Book.realistic = false;          // no random drops
    }

    /**
     * Undoes what `up` and `signIn` changed: the realistic flag goes back on, and both sessions
     * are signed out so the next test starts signed out.
     */
    @After public void down() throws Exception {
        Book.realistic = true;
        Supa.signOut();
        Wallet.signOut();
        net.close();
    }

    /**
     * Writes a static field through reflection, which also reaches private fields; `f.set(null,
     * v)` works only on static fields, so `k` must declare `field` as static.
     */
    private static void set(Class<?> k, String field, Object v) throws Exception {
        java.lang.reflect.Field f = k.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, v);
    }

    /** A signed-in account and wallet, as a kept session leaves them. */
    private static void signIn() throws Exception {
        set(Supa.class, "token", "tok");
        set(Supa.class, "refresh", "ref");
        set(Supa.class, "uid", "u1");
        set(Supa.class, "expiresAt", Long.MAX_VALUE / 2);
        set(Wallet.class, "token", "wt");
        set(Wallet.class, "id", "w1");
        set(Wallet.class, "address", "Addr1");
    }

    /**
     * A minimal coin whose mint is "M" plus the pool, matching the mints that `pool` and `rule`
     * build, so all three agree on one coin.
     */
    private static Coin coin(String pool, String sym, double price) {
        Coin c = new Coin();
        c.pool = pool;
        c.mint = "M" + pool;
        c.symbol = sym;
        c.price = price;
        return c;
    }

    /** A pools/multi answer with one pool. */
    private static String pool(String sym, String pool, double price, double mcap) {
        // The body holds one pool row pointing at its base token, plus an included token entry
        // that carries the symbol; price and market cap are sent as strings, as the tests' routes
        // expect.
        return "{\"data\":[{\"id\":\"solana_" + pool + "\",\"attributes\":{\"address\":\"" + pool + "\",\"name\":\"" + sym
                + " / SOL\",\"base_token_price_usd\":\"" + price + "\",\"market_cap_usd\":\"" + mcap + "\"},"
                + "\"relationships\":{\"base_token\":{\"data\":{\"id\":\"solana_M" + pool + "\"}}}}],"
                + "\"included\":[{\"id\":\"solana_M" + pool + "\",\"attributes\":{\"address\":\"M" + pool
                + "\",\"symbol\":\"" + sym + "\",\"name\":\"" + sym + "\"}}]}";
    }

    /**
     * Titles of every notification posted so far, read through Robolectric's notification manager
     * shadow; `String.valueOf` turns a missing title into "null" rather than throwing.
     */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications())
            out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return out;
    }

    /**
     * A depth-first search that returns the first visible view showing `text`; a hidden view stops
     * the search of its whole subtree.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // A TextView matches on its text, and an EditText also matches on its hint, so empty input
        // fields can be found by their placeholder.
        if (v instanceof TextView && (((TextView) v).getText().toString().equals(text)
                || (v instanceof EditText && text.equals(String.valueOf(((EditText) v).getHint()))))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Clicks v, or the nearest parent that answers clicks. */
    private static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The loop above only ends when it reaches a view with a click listener, so some ancestor
        // of the view passed in must have one.
        v.performClick();
    }

    /**
     * An exit rule for coin "CAT" bought at `base`, with take-profit and stop-loss percentages; 0
     * turns a side off, as the ladder tests show.
     */
    private static Exits.Rule rule(String pool, double base, int tp, int sl, boolean live) {
        Exits.Rule r = new Exits.Rule();
        r.pool = pool;
        r.mint = "M" + pool;
        r.symbol = "CAT";
        r.base = base;
        r.tpPct = tp;
        r.slPct = sl;
        r.live = live;
        return r;
    }

    // ---- exits on a position ----

    @Test public void exitsSheetSavesTakeProfitAndStop() {
        MainActivity a = TestNet.open();
        // Opens the exits sheet for a coin that isn't held (null); the fields are then found by
        // their hints.
        a.editExits(coin("PX1", "CAT", 0.002), null);
        ((EditText) find(a.root, "Take profit, % up")).setText("50");
        ((EditText) find(a.root, "Stop loss, % down")).setText("20");
        find(a.root, "Save").performClick();
        Exits.Rule r = Exits.get(a, "PX1");
        assertEquals(50, r.tpPct);
        assertEquals(20, r.slPct);
        // Worked numbers from the 0.002 entry: 50% up gives 0.002 × 1.5 = 0.003, and 20% down
        // gives 0.002 × 0.8 = 0.0016.
        assertEquals(0.003, r.tpPrice(), 1e-12);
        assertEquals(0.0016, r.slPrice(), 1e-12);
        assertTrue(r.pending); // nothing held yet: it starts with the buy
    }

    @Test public void ladderRulesAndMenus() {
        // A 0 on the last step takes what the earlier steps leave: 100 − 40 − 30 = 30, so the
        // ladder reads [[3,40],[6,30],[10,30]].
        assertEquals("[[3,40],[6,30],[10,30]]", Exits.ladder(new double[]{3, 6, 10}, new int[]{40, 30, 0}).toString());
        assertNull(Exits.ladder(new double[]{2, 1.5}, new int[]{50, 0}));      // not rising
        // Here 60 + 40 leaves 0% for the last step, so the ladder is refused.
        assertNull(Exits.ladder(new double[]{2, 3, 4}, new int[]{60, 40, 0})); // nothing left for the last
        assertNull(Exits.ladder(new double[]{2}, new int[]{100}));              // one step is no ladder
        // Stepping the take-profit menu past 500 wraps to 0, and stepping the stop-loss menu from
        // 7 gives 15.
        assertEquals(0, Exits.next(Exits.TP, 500));
        assertEquals(15, Exits.next(Exits.SL, 7));
        Exits.Rule r = rule("PL", 1.0, 25, 30, false);
        r.steps = Exits.ladder(new double[]{2, 5}, new int[]{50, 0});
        // The stored rule still has its 25% take-profit, so the expected result is that the ladder
        // is dropped on save.
        Exits.put(ctx, r); // a take-profit replaces the ladder
        assertFalse(Exits.get(ctx, "PL").hasLadder());
        r.tpPct = 0;
        r.steps = Exits.ladder(new double[]{2, 5}, new int[]{50, 0});
        Exits.put(ctx, r);
        // With base 1.0 and a 30% stop, 2.0 reaches the first rung, 0.69 is under 1.0 × 0.7 = 0.7
        // and hits the stop, and 1.5 is between the two, so nothing fires.
        assertEquals("step", Exits.hit(Exits.get(ctx, "PL"), 2.0));
        assertEquals("sl", Exits.hit(Exits.get(ctx, "PL"), 0.69));
        assertNull(Exits.hit(Exits.get(ctx, "PL"), 1.5));
    }

    // ---- an exit fires ----

    @Test public void practiceLadderSellsInStepsThenClears() {
        Book book = Book.shared(ctx);
        Coin c = coin("PS1", "CAT", 1.0);
        // `buy` returns null on success; $100 at $1.0 fills the position whose units the steps are
        // measured against.
        assertNull(book.buy(c, 100));
        double units = book.pos.get("PS1").units;
        Exits.Rule r = rule("PS1", 1.0, 0, 0, false);
        r.steps = Exits.ladder(new double[]{3, 6, 10}, new int[]{40, 30, 0});
        Exits.put(ctx, r);
        c.price = 3.5;
        // At 3.5 only the 3x rung is passed, so 40% is sold and 60% of the units stay.
        Exits.check(ctx, c, null);
        assertEquals(units * 0.6, book.pos.get("PS1").units, units * 1e-9);
        assertEquals(1, Exits.get(ctx, "PS1").done);
        c.price = 12; // a fast move takes both steps left in one check
        Exits.check(ctx, c, null);
        // At 12 both the 6x and 10x rungs are passed, so the rest is sold, and the position and
        // the rule are both gone.
        assertNull(book.pos.get("PS1"));
        assertNull(Exits.get(ctx, "PS1"));
        // One notification per step sold, three in all, posted asynchronously, so the test waits
        // for them.
        TestNet.until(() -> titles().size() == 3);
        assertTrue(titles().contains("Step 1 of 3 (3x): sold 40% of your CAT"));
    }

    @Test public void liveTakeProfitAsksForTheSwipeOnce() {
        MainActivity a = TestNet.open();
        // A live take-profit at 50% over base 1.0 triggers at 1.5, and the coin is given at 1.6.
        Exits.put(a, rule("PL1", 1.0, 50, 0, true));
        Coin c = coin("PL1", "CAT", 1.6);
        Exits.check(a, c, new ActivityBridge(a, 0));
        TestNet.until(() -> TestNet.shows(a.root, "Your take profit on CAT was hit"));
        // The rule is removed as soon as it fires, so a later check won't ask again; that is the
        // "once" in the test's name.
        assertNull(Exits.get(a, "PL1"));
        assertNotNull(find(a.root, "Sell CAT"));
        find(a.root, "Sell CAT").performClick(); // the sheet closes and the sell opens
        assertFalse(TestNet.shows(a.root, "Your take profit on CAT was hit"));
        // Clears the activity's static asking flag so no later test starts with the exit prompt
        // still marked open.
        MainActivity.exitAsking = false;
    }

    // ---- away mode ----

    @Test public void awayStopsWaitForTheServerAndItsSaleIsTold() throws Exception {
        signIn();
        // Away mode for wallet Addr1; the test expects it to be active right after saving.
        Away.save(ctx, "Addr1", "w1", 100);
        assertTrue(Away.active(ctx));
        Exits.Rule r = rule("PA1", 1.0, 0, 30, true);
        r.away = true;
        Exits.put(ctx, r);
        // 0.5 is a 50% drop, past the 30% stop, yet the rule is expected to stay, because it is
        // marked away.
        Exits.check(ctx, coin("PA1", "CAT", 0.5), null); // the server runs this stop, not the phone
        assertNotNull(Exits.get(ctx, "PA1"));
        // The last seen time for away results is set in advance, so the reply's fired row counts
        // as new.
        Alerts.prefs(ctx).edit().putLong("away_seen", 1000).apply();
        net.on("/db.example/rest/v1/exit_rails", "[{\"mint\":\"MPA1\",\"symbol\":\"CAT\",\"fired_at\":\"2030-01-01T00:00:00Z\","
                + "\"fired_why\":\"stop: -30%\",\"fired_sig\":\"sig1\",\"tried_at\":null,\"tried_why\":null}]");
        boolean[] done = {false};
        // Reads the server's away results; the callback marks that the whole pass has finished.
        Alerts.awayResults(ctx, () -> done[0] = true);
        TestNet.until(() -> done[0] && titles().contains("Your stop sold CAT"));
        assertNull(Exits.get(ctx, "PA1"));
        // The server query is expected to be scoped to the signed-in user id set by `signIn`.
        assertTrue(net.requests("/db.example/rest/v1/exit_rails").get(0).getPath().contains("user_id=eq.u1"));
    }

    // ---- on-chain take-profit orders ----

    @Test public void onChainOrdersAreListedForTheCoin() {
        // The orders endpoint answers with two orders for different input mints.
        net.on("/lite-api.jup.ag/trigger/v1/getTriggerOrders", "{\"orders\":[{\"inputMint\":\"MA\",\"orderKey\":\"K1\"},"
                + "{\"inputMint\":\"MB\",\"orderKey\":\"K2\"}]}");
        JSONArray[] got = {null};
        OnChain.listFor("Addr1", "MA", o -> got[0] = o);
        TestNet.until(() -> got[0] != null);
        // Only the order whose input mint is MA is expected to reach the callback.
        assertEquals(1, got[0].length());
        assertEquals("K1", got[0].optJSONObject(0).optString("orderKey"));
        String[] msg = {null};
        // Nobody is signed in to a wallet here, so placing an order is expected to fail straight
        // away with a sign-in message.
        OnChain.place(TestNet.open(), coin("PO", "CAT", 1), rule("PO", 1, 0, 30, true), new TextView(ctx), (ok, m) -> msg[0] = m);
        assertEquals("Sign in to your wallet first.", msg[0]);
    }

    // ---- price and market cap alerts ----

    @Test public void priceAlertFiresOnceWhenReached() {
        MainActivity a = TestNet.open();
        // Alerts are let through here, whatever quiet-hours state an earlier test left behind.
        Alerts.prefs(a).edit().putBoolean("quiet", false).apply();
        Coin c = coin("PT1", "CAT", 0.002);
        // 0.5 of 0.002 sets a target at 0.001; 0.0009 is below it, so the target is reached.
        MainActivity.alertSheetCheck(a, c, 0.5, new Runnable[]{() -> {}}, null); // the sheet's "−50%"
        assertTrue(Alerts.hasTarget(a, "PT1"));
        c.price = 0.0009;
        Alerts.checkTargets(a, c);
        // The second check finds no target left, so no second card appears; the frequency
        // assertion confirms there is exactly one.
        Alerts.checkTargets(a, c);
        assertFalse(Alerts.hasTarget(a, "PT1"));
        TestNet.until(() -> TestNet.shows(a.root, "CAT is down to $0.0009"));
        assertEquals(1, Collections.frequency(TestNet.texts(a.root), "CAT is down to $0.0009"));
    }

    @Test public void capAlertsRefuseDuplicatesAndWaitOutQuietHours() {
        Coin c = coin("PT2", "CAT", 0.002);
        c.mcap = 2_000_000;
        // At a $2M cap, "$3M" parses and is added; null means it was accepted.
        assertNull(Alerts.addMcTarget(ctx, c, Alerts.parseCap("$3M")));
        // $3,004,000 is expected to count as the same alert as $3M and is refused.
        assertEquals("You already have an alert at " + Ui.usd(3_004_000) + ".", Alerts.addMcTarget(ctx, c, 3_004_000));
        // $2,005,000 is expected to count as the current $2M cap and is refused.
        assertEquals("That's where it is now.", Alerts.addMcTarget(ctx, c, 2_005_000));
        int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // From this hour to the hour before it covers the current hour across midnight; at hour 5,
        // for example, the window runs 5 through 4.
        Alerts.prefs(ctx).edit().putInt("qfrom", hr).putInt("qto", (hr + 23) % 24).apply(); // wraps midnight
        c.mcap = 3_100_000;
        // A $3.1M cap passes the $3M target, but during quiet hours the alert is held back.
        Alerts.checkTargets(ctx, c);
        assertTrue(Alerts.hasTarget(ctx, "PT2")); // quiet: kept for later
        // With from and to both the current hour, nothing is quiet, so the held target fires on
        // the next check.
        Alerts.prefs(ctx).edit().putInt("qto", hr).apply(); // from == to: never quiet
        Alerts.checkTargets(ctx, c);
        assertFalse(Alerts.hasTarget(ctx, "PT2"));
    }

    @Test public void quietHoursTurnedOffOnThePageLetTheAlertPassThrough() {
        net.on(MULTI + "PQ1", pool("HUSH", "PQ1", 0.5, 3_100_000));
        MainActivity a = TestNet.open();
        int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The same wrapping window as in the cap test, so the alert would be held if nothing
        // changed.
        Alerts.prefs(a).edit().putInt("qfrom", hr).putInt("qto", (hr + 23) % 24).apply(); // now is quiet
        Coin c = coin("PQ1", "HUSH", 0.5);
        c.mcap = 2_000_000;
        assertNull(Alerts.addMcTarget(a, c, 3_000_000));
        a.openAlerts();
        // Turning the quiet-hours switch off on the alerts page is what lets the job's alert
        // through.
        tap(find(a.root, "Quiet at night"));
        Alerts.Job service = Robolectric.buildService(Alerts.Job.class).create().get();
        // `true` from `onStartJob` means the work goes on in the background; the test then waits
        // for the shadow to record that the job finished.
        assertTrue(service.onStartJob(null));
        TestNet.until(() -> shadowOf(service).getIsJobFinished());
        assertFalse(Alerts.hasTarget(a, "PQ1"));
        // The pool route answers with a $3.1M cap, which passes the $3M target set above.
        TestNet.until(() -> titles().contains("HUSH is up to " + Ui.usd(3_100_000) + " market cap"));
    }

    // ---- opening from a notification ----

    @Test public void alertTapOpensTheCoin() {
        net.on(MULTI + "PN1", pool("NOTIF", "PN1", 0.004, 4_000_000));
        MainActivity a = TestNet.open();
        // Acts as a tap on a posted alert; only the pool address travels in the intent.
        a.fromAlert(new Intent(a, MainActivity.class).setAction(AlertCard.ALERT).putExtra("pool", "PN1"));
        TestNet.until(() -> TestNet.shows(a.root, "NOTIF"));
        // Exactly one lookup for the tapped pool is expected.
        assertEquals(1, net.requests(MULTI + "PN1").size());
        AlertCard.Card card = new AlertCard.Card();
        card.kind = Alerts.MOVES;
        card.label = "PRICE ALERT";
        card.t1 = "In-app card";
        card.t2 = "line";
        card.pool = "PN1";
        AlertCard.show(a, card);
        // Tapping the in-app card is expected to dismiss it.
        tap(find(a.root, "In-app card"));
        assertFalse(TestNet.shows(a.root, "In-app card"));
    }

    // ---- the periodic alert pass ----

    @Test public void jobPassPricesHeldCoinsAndFinishes() throws Exception {
        MainActivity a = TestNet.open();
        // Schedules the job and creates the notification channels, as app start-up does.
        Alerts.setup(a); // as the app's start does
        JobInfo job = a.getSystemService(JobScheduler.class).getPendingJob(Alerts.JOB);
        // The pass is expected to repeat every 15 minutes (900,000 ms) and to persist across
        // reboots.
        assertEquals(15 * 60_000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(10, a.getSystemService(NotificationManager.class).getNotificationChannels().size());
        net.on(MULTI + "PJ1", pool("JOBCAT", "PJ1", 0.5, 500_000));
        Alerts.prefs(a).edit().putBoolean("quiet", false).apply();
        Book.shared(a).buy(coin("PJ1", "JOBCAT", 0.5), 100);
        // A target of 0.45 on a coin recorded at 0.4; the job prices the pool at 0.5, which
        // reaches it.
        Alerts.addTarget(a, coin("PJ1", "JOBCAT", 0.4), 0.45);
        Alerts.Job service = Robolectric.buildService(Alerts.Job.class).create().get();
        assertTrue(service.onStartJob(null));
        TestNet.until(() -> shadowOf(service).getIsJobFinished());
        assertFalse(Alerts.hasTarget(a, "PJ1"));
        // The job is expected to store the price it saw for the held coin under "b:" plus the
        // pool, with 0.5 first.
        assertTrue(Alerts.prefs(a).getString("b:PJ1", "").startsWith("0.5,"));
    }

    @Test public void alertsPostedAtOnceEachKeepTheirNotification() {
        // The cards go out from several pool threads at once; each must get its own id.
        for (int i = 0; i < 30; i++) Alerts.post(ctx, Alerts.MOVES, "Alert " + i, "body", null);
        // Thirty posts must produce thirty notifications; if any two shared an id, one would
        // replace the other and the count would fall short.
        TestNet.until(() -> titles().size() == 30);
    }

    @Test public void liveWalletReadIsWatchedByThePassAndCountedOnTheWidget() throws Exception {
        String me = TradingTest.addr(9), mint = TradingTest.MINT;
        // The wallet holds 5 USDC and 10 of the test mint, and the search prices that mint at $2.
        net.on("/lite-api.jup.ag/ultra/v1/balances/" + me, "{\"" + Chain.USDC + "\":{\"uiAmount\":5},\"" + mint + "\":{\"uiAmount\":10}}");
        net.on("/datapi.jup.ag/v1/assets/search", "[{\"id\":\"" + mint + "\",\"symbol\":\"CAT\",\"usdPrice\":2}]");
        // The token lookup maps the mint to its top pool, PoolCat1, so the job can watch the coin
        // by pool.
        net.on("/api.geckoterminal.com/api/v2/networks/solana/tokens/multi/" + mint,
                "{\"data\":[{\"relationships\":{\"top_pools\":{\"data\":[{\"id\":\"solana_PoolCat1\"}]}}}]}");
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(ctx));
        // The widget is created before the read, so its later update is visible through
        // `getViewFor`.
        int id = w.createWidget(Widget.class, R.layout.widget);
        MainActivity a = TestNet.open();
        signIn();
        set(Wallet.class, "address", me);
        a.getSharedPreferences("app", 0).edit().putString("mode", "live").commit();
        a.walletPage(); // the wallet read: $5 and 10 CAT at $2
        TestNet.until(() -> a.walletCoinsUsd() == 20);
        Alerts.Job service = Robolectric.buildService(Alerts.Job.class).create().get();
        assertTrue(service.onStartJob(null));
        TestNet.until(() -> shadowOf(service).getIsJobFinished());
        // The job is expected to record the real wallet's coins by pool: just PoolCat1.
        assertEquals(Collections.singletonList("PoolCat1"), Alerts.realPoolsSeen(a));
        // $5 in USDC plus 10 × $2 = $20 in coins gives $25.00 on the widget.
        TestNet.until(() -> TestNet.shows(w.getViewFor(id), "$25.00")); // $5 and the coins' $20
        tap(find(a.root, "Sign out of this wallet"));
        tap(find(a.root, "Sign out"));
        // Signing out is expected to clear the address the alert pass had stored.
        assertNull(Alerts.prefs(a).getString("addr", null));
    }

    // ---- the portfolio widget ----

    @Test public void portfolioWidgetShowsThePracticeBook() {
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = w.createWidget(Widget.class, R.layout.widget);
        Book book = Book.shared(ctx);
        book.buy(coin("PW1", "WIDG", 1.0), 100);
        // Updates the widgets from a background caller with the book passed in, and the test
        // expects this to happen without an activity.
        Widget.fromBackground(ctx, book);
        View v = w.getViewFor(id);
        assertTrue(TestNet.shows(v, "Practice"));
        assertTrue(TestNet.shows(v, "WIDG"));
        // The widget's total must match the book's worth as formatted by `Ui.money`.
        assertTrue(TestNet.shows(v, Ui.money(book.worth())));
    }

    // ---- the coin widget ----

    @Test public void coinWidgetTakesThePinnedCoinAndNewPrices() {
        MainActivity a = TestNet.open();
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(a));
        // Pinning is reported as supported, so the sheet's "Home screen" action can ask to pin the
        // coin.
        w.setRequestPinAppWidgetSupported(true);
        Coin c = coin("PC1", "pinme", 0.25);
        a.moreCoin = c;
        // Opens the coin's ⋯ sheet for the coin set in `moreCoin` just above.
        MainActivity.moreSheetNow(a);
        tap(find(a.root, "Home screen")); // the coin's ⋯ sheet pins it
        // Creating the widget stands in for the launcher placing it; the widget is expected to
        // show the pinned coin.
        int id = w.createWidget(CoinWidget.class, R.layout.widget_coin);
        assertTrue(TestNet.shows(w.getViewFor(id), "$PINME"));
        assertEquals(Collections.singletonList("PC1"), CoinWidget.pools(a));
        c.price = 0.5;
        // New prices pushed for the pinned pool are expected to redraw the widget with the new
        // price.
        CoinWidget.prices(a, Collections.singletonList(c));
        assertTrue(TestNet.shows(w.getViewFor(id), Ui.price(0.5)));
        // Deleting the widget is expected to drop its pool from the watched list.
        new CoinWidget().onDeleted(a, new int[]{id});
        assertTrue(CoinWidget.pools(a).isEmpty());
    }
}
