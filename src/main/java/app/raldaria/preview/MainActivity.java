/*
 * The app's one activity. Its window is a root frame holding the shell (the body, then the bottom
 * bar below it; a "float" bar rides over the body instead), and above the shell whatever is laid
 * over everything: the update card, sheets and full-window overlays. The body holds the current tab
 * in tabHost and, on top of it, the pages pushed since. Every page, sheet, overlay and the Pages fan
 * is kept on stack in the order it opened; pop takes the newest off, closeAll takes them all, and
 * show swaps the tab under them. Start-up is split into steps posted one after another through the
 * numbered dispatchers (ActivityActions, ActionRunner, DispatchRunnable2, ResultConsumer), so the
 * first frame shows before the slower work runs. Three loops run for the life of the activity:
 * spot prices (MainActivity$6), the once-a-second row tick (MainActivity$8) and presence
 * (MainActivity$14). Each later area of the app (home, coin page, trading, money, alerts, people,
 * clans, copy, journal, settings) keeps its members in its own marked section at the end.
 */
package app.raldaria.preview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;
import android.window.SplashScreenView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The window: tabs, the page stack, sheets, the bottom bar, and the start-up that fills them. */
public final class MainActivity extends Activity {

    // ---- types the callers name ------------------------------------------------------------

    /** A list of coins, priced or looked up. */
    public interface Coins { void got(List<Coin> coins); }

    /** A choice from a picker: segment, chips, word tabs or a feed picker hand back its key. */
    public interface Pick { void pick(String key); }

    /** Coins found for a set of mints, keyed by mint; ok is false when the lookup failed. */
    public interface Found { void got(Map<String, Coin> coins, boolean ok); }

    /** A number read from the server, such as a follower count. */
    public interface Count { void got(int n); }

    /** A row set read for one screen part: what was asked, what came back, and the rows. */
    public interface ExitsSet { void set(int asked, int got, JSONArray rows); }

    /** The presence loop (MainActivity$14) as DoneDispatch 12 hands it back to updateOnlineCount. */
    public interface CountAtMoneySheet {}

    /** The views of one visible coin row that the row tick (MainActivity$8) repaints. */
    public static final class RowRef {
        Coin coin;
        /** the move, the market cap and the price; px may be null */
        TextView mv, mc, px;
        /** the row's sparkline, tinted by the move; may be null */
        Look.Spark sp;

        RowRef(Coin coin, TextView mv, TextView mc, TextView px, Look.Spark sp) {
            this.coin = coin; this.mv = mv; this.mc = mc; this.px = px; this.sp = sp;
        }
    }

    /** The row tick (MainActivity$8) as KindPredicate 1 asks it about a flash label. */
    public static final class Ticker {
        private Ticker() {}

        static boolean isDetached(TextView label) { return MainActivity$8.isDetached(label); }
    }


    /** A coin chart's settings, the same for every coin (the "app" prefs, chartSettings). */
    public static final class ChartConfig {
        String range = "15m";
        boolean candles = true, ma, vol = true, markers = true;
        int scale;   // 0 linear, 1 log, 2 percent from the first bar
        int colours; // an index in CHART_COLOURS
    }

    /** What a coin chart reads and shows; the chart carries it as its tag. */
    public static final class ChartCursor {
        Coin coin;
        final String[] range = {"15m"}, shown = {""}, source = {""};
        final double[][] series = new double[6][];   // rows BAR_T .. BAR_V
        final double[] live = {Double.NaN, 0, 900_000}; // last live price, its time, ms per bar
        final int[] gen = {0};
        String key;
        String drawn = "";
        Runnable draw;
        TextView caption;
    }

    /** An open coin page and the views its handlers repaint. */
    public static final class SheetHolder {
        Coin coin;
        View page;
        ScrollView scroll;
        LinearLayout col, position, safety, tabs;
        FrameLayout holder;
        Look.AxisChart chart;
        ChartConfig cfg;
        ChartCursor cur;
        CoinTop.Tiles tiles;
        CoinTop.Foot foot;
        TextView price;
        final ArrayList<Runnable> figures = new ArrayList<>();
        boolean mcFirst;
        java.util.function.Supplier now;
        TextView quickSell;
        String tab = "holders";
        Runnable star;
    }

    /** A folding panel's animation state (AnimListener); its members come with the area that folds it. */
    public static final class Fold {
    }

    // ---- the frame ---------------------------------------------------------------------------

    /** The window's content: the shell first, then the update card, sheets and overlays. */
    FrameLayout root;
    /** The body above the bar, or under it for a float bar. */
    private LinearLayout shell;
    /** The tab, with pushed pages and the Pages fan over it. */
    private FrameLayout body;
    /** Holds the current tab's view only. */
    FrameLayout tabHost;
    /** Every page, sheet and overlay open, oldest first. */
    final ArrayList<View> stack = new ArrayList<>();
    /** The tab shown: home, trenches, ranks, profile, copy, journal, search or launch. */
    String tab = "home";
    /** The search tab's box, while that tab is built; null otherwise. */
    EditText searchBox;

    // ---- the bottom bar (BarStyle builds it and reads these) ---------------------------------

    View tabBarView;
    /** Bar buttons by key: {plate or holder, icon or null, label or null}. */
    final Map<String, View[]> barBtns = new LinkedHashMap<>();
    /** The profile button's picture and name, and the name to show there once known. */
    ImageView dockFace;
    TextView dockName;
    CharSequence dockNameNow;
    /** The money button: the mode above, the balance below. */
    TextView dockMode;
    TextView dockBal;
    /** The round +; it shows "close" while the Pages fan is open. */
    Views.Icon plusIcon;
    /** The Pages fan, and whether it was opened over a bare tab. */
    View fanView;
    boolean fanBare;

    // ---- shared state --------------------------------------------------------------------------

    /** The practice account. */
    Book book;
    /** The board's coins by mint, as last loaded. */
    final Map<String, Coin> board = new LinkedHashMap<>();
    /** The signed-in user's profile row (handle, display_name, avatar_url), once read. */
    JSONObject myRow;
    /** Spot prices from the price loop; NaN until the first answer. */
    double solUsd = Double.NaN, ethUsd = Double.NaN, btcUsd = Double.NaN;
    /** An update that may install quietly once the app is off screen. */
    String pendingUpdate;

    // ---- what the row tick (MainActivity$8) and presence loop (MainActivity$14) read ---------

    /** Set by the away check while it runs. */
    boolean awayBusy;
    /** True while a finger is on a list, and the uptime of the last scroll. */
    boolean fingerDown;
    long scrolledAt;
    /** Visible coin rows and their views; a row whose view is gone drops out. */
    final Map<View, RowRef> rowRefs = new WeakHashMap<>();
    /** Labels that flash on a tick; detached ones are pruned. */
    final List<TextView> flashLabels = new ArrayList<>();
    /** Last painted price per pool, to flash a row up or down. */
    final Map<String, Double> seenPrice = new java.util.HashMap<>();
    final Rect liveRect = new Rect();
    /** The "online now" line, while a screen shows it. */
    TextView onlineLine;

    // ---- lifecycle state -----------------------------------------------------------------------

    private UpdateCard updateCard;
    private MainActivity$6 prices;
    private MainActivity$8 ticker;
    private MainActivity$14 presence;
    /** The cover over the app while it waits for an unlock; null when open. */
    private FrameLayout lockCover;
    /** When the app went off screen (elapsed ms), 0 while on screen. */
    private long stoppedAt;
    /** The clipboard text last offered as a coin. */
    private String offeredClip;
    /** Off screen this long and it locks again. */
    private static final long LOCK_AFTER = 60_000;

    // ---- start-up ----------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (Build.VERSION.SDK_INT >= 31) getSplashScreen().setOnExitAnimationListener(new SplashExitListener(this));
        Ui.size(this);
        Appearance.applyTheme(this);
        Book.realistic = getSharedPreferences("app", 0).getBoolean("realistic", true);
        Ui.groundLook();
        Supa.init(this);
        book = Book.shared(this);

        root = new FrameLayout(this);
        Ui.paintGround(root);
        if (Build.VERSION.SDK_INT >= 30) {
            // The window draws behind the system bars and the keyboard; the root keeps clear of them.
            SystemCompat.disableDecorFitting(getWindow());
            root.setOnApplyWindowInsetsListener((v, in) -> {
                Insets s = in.getInsets(WindowInsets.Type.systemBars());
                Insets k = in.getInsets(WindowInsets.Type.ime());
                v.setPadding(s.left, s.top, s.right, Math.max(s.bottom, k.bottom));
                return WindowInsets.CONSUMED;
            });
        }
        shell = column();
        body = new FrameLayout(this);
        tabHost = new FrameLayout(this);
        body.addView(tabHost, new FrameLayout.LayoutParams(-1, -1));
        shell.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(shell, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        rebuildBar();
        show("home");

        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackCallback(this));
        }
        updateCard = new UpdateCard(this);
        // The rest waits for the first frame: start-up, then whatever opened the app.
        Net.MAIN.post(new ActivityActions(this, 3));
        root.post(new ActionRunner(this, 28));
    }

    /** Step 1 (ActivityActions 3): the start-up proper. */
    static void onCreateStep(MainActivity a) { a.startup(); }

    /** Step 2 (ActivityActions 2), a little later: the slower set-up that nothing on screen waits for. */
    static void onCreateStep2(MainActivity a) { a.init(); }

    /** ActionRunner 27: the account's data, once the session is known. */
    static void onCreateInit(MainActivity a) {
        if (!Supa.signedIn()) return;
        a.book.pull();
        a.book.pullShared();
        a.book.findPools();
    }

    /** ActionRunner 28: whatever intent opened the activity. */
    static void onCreateNext(MainActivity a) { a.handle(a.getIntent()); }

    /** ActionRunner (any other kind): starts the three loops. */
    static void onCreateTap(MainActivity a) {
        if (a.isFinishing() || a.prices != null) return;
        a.prices = new MainActivity$6(a);
        a.ticker = new MainActivity$8(a);
        a.presence = new MainActivity$14(a);
        Net.MAIN.post(a.prices);
        Net.MAIN.post(a.ticker);
        Net.MAIN.post(a.presence);
    }

    /** The splash leaves with a short fade, then is taken off the window. */
    static void onCreateSplash(MainActivity a, SplashScreenView splash) {
        if (!Picks.on()) { Moments.removeSplash(splash); return; }
        splash.animate().alpha(0f).setDuration(220).withEndAction(new RunDispatcher(6, splash)).start();
    }

    /** Runs once, right after the first frame. */
    private void startup() {
        // The bar reports when it has hidden or come back.
        Picks.onBarMoved = new ResultConsumer(this, 8);
        lockIfAsked();
        Net.MAIN.post(new ActivityActions(this, 1));
        Net.MAIN.postDelayed(new ActionRunner(this, -1), 400);
        Net.MAIN.postDelayed(new ActivityActions(this, 2), 1500);
        Net.MAIN.postDelayed(new ActivityActions(this, 0), 3000);
    }

    /** Picks.onBarMoved: once the bar is back, its light goes back over the lit button. */
    static void startupStep1(MainActivity a, Boolean hidden) {
        if (hidden == null || !hidden) BarStyle.paint(a);
    }

    /** The first-run walkthrough, once. */
    static void startupStep3(MainActivity a) { Tour.showIfNew(a); }

    /** Alerts (channels, the job, the permission), the background update check and the update card. */
    static void startupStep10(MainActivity a) {
        if (a.isFinishing()) return;
        Alerts.setup(a);
        Updater.schedule(a);
        a.updateCard.start();
    }

    /** The slower set-up: network watch, crash reports from last time, the account's data and the live feed. */
    private void init() {
        if (isFinishing()) return;
        Picks.watchNetwork(this);
        Net.MAIN.post(new ContextRunnable(this, 0));
        Net.MAIN.postDelayed(new ContextRunnable(this, 2), 4000);
        Net.MAIN.post(new ActivityActions(this, 10));
        Net.MAIN.postDelayed(new DispatchRunnable2(19), 800);
    }

    /** ActivityActions 10: the account's data once signed in, and the profile row. */
    static void initStep(MainActivity a) {
        Net.MAIN.post(new ActionRunner(a, 27));
        a.readMe();
    }

    /** DispatchRunnable2 19: the live price socket. */
    static void initRun() { ChainLive.connect(); }

    @Override
    protected void onNewIntent(Intent in) {
        super.onNewIntent(in);
        setIntent(in);
        handle(in);
    }

    /** An intent that opened or reopened the app: a finished update, a link back, an alert, a shortcut. */
    private void handle(Intent in) {
        if (in == null) return;
        if (Updater.DONE.equals(in.getAction())) { updateCard.status(in); return; }
        fromLink(in);
        fromAlert(in);
        String sc = in.getStringExtra("shortcut");
        if (sc != null) {
            in.removeExtra("shortcut");
            BarStyle.go(this, sc);
        }
    }

    /** LinkBack restarted us after a browser link; the pending platform is checked once the app settles. */
    private void fromLink(Intent in) {
        if (!in.getBooleanExtra("linkback", false)) return;
        in.removeExtra("linkback");
        String key = getSharedPreferences("app", MODE_PRIVATE).getString("linking", null);
        String[] pl = key == null ? null : Socials.platform(key);
        boolean failed = in.getBooleanExtra("linkFailed", false);
        root.postDelayed(new MultiRunnable(4, this, pl, failed ? null : key), 300);
    }

    /** MultiRunnable 4: a failed link is dropped with a note; otherwise Socials checks and saves it. */
    static void fromLinkNow(MainActivity a, String[] pl, String key) {
        if (pl == null) return;
        if (key == null) {
            a.getSharedPreferences("app", MODE_PRIVATE).edit().remove("linking").apply();
            Picks.Note.make(a, pl[1] + " didn't link. Nothing changed.", Toast.LENGTH_LONG).show();
            return;
        }
        Socials.finish(a, key, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Updater.onScreen = true;
        if (stoppedAt > 0 && SystemClock.elapsedRealtime() - stoppedAt > LOCK_AFTER) lockIfAsked();
        stoppedAt = 0;
        if (updateCard != null) updateCard.resumed();
        Socials.resumed(this, false);
        // A session about to lapse is renewed; a wallet without a Raldaria session signs in.
        Supa.ensure(new SupaDoneHandler());
        if (Wallet.signedIn() && !Supa.signedIn()) Supa.signInWithWallet(new ResultDispatcher(0, this));
    }

    /** SupaDoneHandler: the session renewal on resume; a refusal is only logged. */
    static void resumeStatus(String msg, boolean ok) {
        if (!ok) Log.i("Raldaria", "session: " + msg);
    }

    /** ResultDispatcher 0: the wallet's Raldaria session; once in, the account's data and profile load. */
    static void runEnsureServer(MainActivity a, String msg, boolean ok) {
        if (!ok) { Log.i("Raldaria", "wallet sign-in: " + msg); return; }
        Net.MAIN.post(new ActionRunner(a, 27));
        a.readMe();
        if ("profile".equals(a.tab)) a.show("profile");
    }

    /** Reads the signed-in user's profile row for the bar and the handle. */
    private void readMe() {
        if (!Supa.signedIn()) return;
        Supa.rest("GET", "profiles?id=eq." + Supa.userId() + "&select=handle,display_name,avatar_url",
                null, null, new ActivityDoneRouter(this, 2));
    }

    /** ActivityDoneRouter 2: the profile row; the bar shows its name and picture. */
    static void resumeError(MainActivity a, String body, Exception err) {
        if (err != null || body == null) return;
        try {
            JSONObject me = new JSONArray(body).optJSONObject(0);
            if (me == null) return;
            a.myRow = me;
            String dn = text(me, "display_name"), h = text(me, "handle");
            a.dockNameNow = !dn.isEmpty() ? dn : !h.isEmpty() ? "@" + h : null;
            if (a.dockName != null && a.dockNameNow != null) a.dockName.setText(a.dockNameNow);
            if (a.dockFace != null) Img.profile(a.dockFace, text(me, "avatar_url"), a.dp(34), a.dockNameNow == null ? "" : a.dockNameNow.toString());
        } catch (Exception ignored) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        Updater.onScreen = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stoppedAt = SystemClock.elapsedRealtime();
        // Off screen, a waiting update may install without asking.
        if (pendingUpdate != null) Updater.install(this, pendingUpdate, true, new DispatchFmt(16));
    }

    /** DispatchFmt 16: the quiet install's progress. */
    static void onStopLog(String text) { Log.i("Raldaria", "update: " + text); }

    @Override
    protected void onDestroy() {
        for (Runnable r : new Runnable[]{prices, ticker, presence}) if (r != null) Net.MAIN.removeCallbacks(r);
        Picks.unwatchNetwork(this);
        if (Picks.onBarMoved instanceof ResultConsumer && ((ResultConsumer) Picks.onBarMoved).activity == this) Picks.onBarMoved = null;
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) root.post(new ActivityActions(this, 4));
    }

    /**
     * ActivityActions 4: back in focus, the clipboard can be read; a coin address copied elsewhere is
     * looked up and offered in a banner (AppFeel.offerCoin), once per copy.
     */
    static void runWindowFocusChanged(MainActivity a) {
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return;
        CharSequence t = clip.getItemAt(0).getText();
        String s = t == null ? "" : t.toString().trim();
        if (s.equals(a.offeredClip) || !Tx.validAddress(s)) return;
        a.offeredClip = s;
        AppFeel.find(s, new ActivityBridge(a, 0));
    }

    // ---- back ------------------------------------------------------------------------------------

    /** Back closes the newest layer, then goes home, then leaves the app running. */
    void goBack() {
        if (!stack.isEmpty()) { pop(); return; }
        if (!"home".equals(tab)) { show("home"); return; }
        moveTaskToBack(true);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() { goBack(); }

    /** ActivityClickListener 17: a page's back arrow. */
    static void backButtonClick(MainActivity a, View v) { a.goBack(); }

    // ---- the app lock ----------------------------------------------------------------------------

    /** In Live mode with the guard on and a screen lock set, the app stays covered until unlocked. */
    private void lockIfAsked() {
        if (lockCover != null || !live() || !Guard.on(this) || !Guard.lockable(this)) return;
        lockCover = new FrameLayout(this);
        Ui.paintGround(lockCover);
        lockCover.setClickable(true);
        LinearLayout c = column();
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.addView(new Views.Icon(this, "shield", Ui.PURPLE), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView t = Ui.text(this, "Raldaria is locked", 18, 0xFFB8B8B8, true);
        t.setPadding(0, dp(14), 0, dp(18));
        c.addView(t);
        TextView go = Ui.medium(this, "Unlock", 15, 0xFFB8B8B8);
        go.setGravity(Gravity.CENTER);
        go.setPadding(dp(28), dp(12), dp(28), dp(12));
        go.setBackground(Ui.lit(this, Ui.PURPLE, 12));
        ActionRunner ask = new ActionRunner(this, 16);
        go.setOnClickListener(new ClickDispatcher2(8, ask));
        c.addView(go);
        lockCover.addView(c, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        root.addView(lockCover, new FrameLayout.LayoutParams(-1, -1));
        Net.MAIN.postDelayed(ask, 300);
    }

    /** ClickDispatcher2 8: the Unlock button runs the ask it holds. */
    static void runLockIfAsked(ActionRunner ask, View v) { ask.run(); }

    /** ActionRunner 16: asks for the fingerprint or screen lock. */
    static void lockIfAskedNow(MainActivity a) {
        if (a.lockCover == null || a.isFinishing()) return;
        Guard.ask(a, "Unlock Raldaria", new ActivityActions(a, 8), true);
    }

    /** ActivityActions 8: unlocked, the cover comes off. */
    static void lockIfAskedStep(MainActivity a) {
        if (a.lockCover == null) return;
        a.root.removeView(a.lockCover);
        a.lockCover = null;
    }

    // ---- the loops' answers ------------------------------------------------------------------

    /** DoneDispatch 12: the presence loop's online count. */
    static void updateOnlineCount(CountAtMoneySheet loop, String body, Exception err) {
        MainActivity$14.onOnlineCount((MainActivity$14) loop, body, err);
    }

    /** DoneRouter2 5: the presence ping's reply, which nothing reads. */
    static void ignoreResponse(String body, Exception err) { MainActivity$14.onPingReply(body, err); }

    // ---- sizes and plain views -------------------------------------------------------------------

    /** Base size to pixels at the user's size setting. */
    int dp(float v) { return Ui.dp(this, v); }

    LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** A full page with a back arrow and its title; the caller adds the rest and pushes it. */
    LinearLayout page(String title) {
        LinearLayout p = column();
        Ui.paintGround(p);
        p.setClickable(true);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(6), dp(8), dp(16), dp(8));
        FrameLayout back = new FrameLayout(this);
        back.addView(new Views.Icon(this, "back", 0xFFB8B8B8), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        back.setBackground(pressable());
        back.setOnClickListener(new ActivityClickListener(this, 17));
        head.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView t = Ui.text(this, title, 19, 0xFFB8B8B8, true);
        t.setPadding(dp(6), 0, 0, 0);
        head.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
        p.addView(head);
        return p;
    }

    /** A column made to scroll. */
    ScrollView scroller(LinearLayout col) {
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.setFillViewport(true);
        sv.addView(col);
        return sv;
    }

    /** Pull-to-refresh around a scrolling view. */
    View pullable(View scroll, Pull.Refresh refresh) { return new Pull(this, scroll, refresh); }

    EditText field(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(Ui.MUTED);
        e.setTextColor(0xFFB8B8B8);
        e.setTextSize(TypedValue.COMPLEX_UNIT_PX, Ui.spPx(this, 15));
        e.setInputType(inputType);
        e.setSingleLine((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        e.setBackground(Ui.box(this, 0xFF060606, 0xFF2B2B2B, 10));
        e.setPadding(dp(12), dp(10), dp(12), dp(10));
        return e;
    }

    /** A one-pixel divider across its parent. */
    View hairline() {
        View v = new View(this);
        v.setBackgroundColor(Ui.LINE);
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
        return v;
    }

    /** A touch ripple for a tappable row; a new one per view. */
    Drawable pressable() {
        return new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), null, new ColorDrawable(0xFFFFFFFF));
    }

    /** A status line: loading, empty, or what went wrong. */
    TextView status(String s) {
        TextView t = Ui.text(this, s, 13.5f, Ui.DIM, false);
        t.setSingleLine(false);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setPadding(dp(18), dp(18), dp(18), dp(18));
        return t;
    }

    /** A rounded panel for a section. */
    LinearLayout card() {
        LinearLayout c = column();
        c.setBackground(Ui.box(this, Ui.PANEL, Ui.LINE, 14));
        c.setPadding(dp(14), dp(12), dp(14), dp(14));
        return c;
    }

    /** A labelled switch. */
    CompoundButton toggle(String label, boolean on) {
        Picks.Spring s = new Picks.Spring(this);
        s.setText(label);
        s.setTextColor(Ui.TEXT);
        s.setTextSize(TypedValue.COMPLEX_UNIT_PX, Ui.spPx(this, 14));
        s.setChecked(on);
        s.setPadding(dp(6), dp(10), dp(6), dp(10));
        return s;
    }

    /** A sheet asking to confirm; the action runs only after the button. */
    void confirm(String title, String message, String ok, Runnable action) {
        LinearLayout s = openSheet();
        TextView t = Ui.text(this, title, 18, 0xFFB8B8B8, true);
        t.setPadding(dp(6), 0, 0, dp(8));
        s.addView(t);
        TextView m = Ui.text(this, message, 14, Ui.TEXT, false);
        m.setSingleLine(false);
        m.setPadding(dp(6), 0, dp(6), dp(16));
        s.addView(m);
        TextView go = Ui.medium(this, ok, 15, 0xFFB8B8B8);
        go.setGravity(Gravity.CENTER);
        go.setPadding(0, dp(12), 0, dp(12));
        go.setBackground(Ui.lit(this, Ui.PURPLE, 12));
        go.setOnClickListener(new ActionClickListener2(this, action, 3));
        s.addView(go, new LinearLayout.LayoutParams(-1, -2));
    }

    /** ActionClickListener2 (default): the sheet closes, then the action runs. */
    static void confirmClick(MainActivity a, Runnable action, View v) {
        a.pop();
        action.run();
    }

    /** Puts a sign-in prompt in col: social pages need an account. */
    void needAccount(LinearLayout col) {
        col.removeAllViews();
        TextView t = Ui.text(this, "Sign in to see this. It takes a minute and your practice money comes with you.", 14, Ui.TEXT, false);
        t.setSingleLine(false);
        t.setPadding(0, dp(6), 0, dp(14));
        col.addView(t);
        TextView go = Ui.medium(this, "Sign in", 15, 0xFFB8B8B8);
        go.setGravity(Gravity.CENTER);
        go.setPadding(dp(22), dp(11), dp(22), dp(11));
        go.setBackground(Ui.lit(this, Ui.PURPLE, 12));
        go.setOnClickListener(v -> { closeAll(); show("profile"); });
        col.addView(go, new LinearLayout.LayoutParams(-2, -2));
    }

    /** A coin's letters in a round plate, where no picture is shown. */
    View initials(String name) {
        String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9]", "");
        TextView t = Ui.medium(this, s.isEmpty() ? "?" : s.substring(0, Math.min(2, s.length())).toUpperCase(Locale.US), 13, 0xFFB8B8B8);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.box(this, Ui.alpha(Ui.PURPLE, 0.35f), Ui.alpha(Ui.PURPLE, 0.6f), 999));
        return t;
    }

    void hideKeyboard() {
        View f = getCurrentFocus();
        InputMethodManager im = getSystemService(InputMethodManager.class);
        if (im != null) im.hideSoftInputFromWindow((f != null ? f : root).getWindowToken(), 0);
        if (f != null) f.clearFocus();
    }

    // ---- pickers -----------------------------------------------------------------------------

    /** A segmented control; the picked key goes to pick. */
    View segment(String[][] opts, String on, Pick pick) {
        LinearLayout s = new LinearLayout(this);
        s.setPadding(Ui.rdp(this, 2), Ui.rdp(this, 2), Ui.rdp(this, 2), Ui.rdp(this, 2));
        s.setBackground(Ui.box(this, 0xFF060606, 0xFF2B2B2B, 10));
        ArrayList<TextView> items = new ArrayList<>();
        for (String[] o : opts) {
            TextView t = Ui.medium(this, o[1], 13.5f, Ui.DIM);
            t.setTag(o[0]);
            t.setGravity(Gravity.CENTER);
            t.setPadding(Ui.rdp(this, 12), Ui.rdp(this, 6), Ui.rdp(this, 12), Ui.rdp(this, 6));
            s.addView(t);
            items.add(t);
        }
        for (TextView t : items) {
            t.setOnClickListener(new PickClick(this, items, t, pick, 1));
            paintSegment(t, t.getTag().equals(on));
        }
        return s;
    }

    private void paintSegment(TextView t, boolean on) {
        t.setTextColor(on ? 0xFFB8B8B8 : Ui.DIM);
        t.setBackground(on ? Ui.selected(this, 8) : null);
    }

    /** PickClick (default): a segment tapped. */
    static void segmentClick(MainActivity a, ArrayList items, TextView label, Pick pick, View v) {
        for (Object t : items) a.paintSegment((TextView) t, t == label);
        pick.pick((String) label.getTag());
    }

    /** A row of chips; the picked key goes to pick. */
    View chips(String[][] opts, String on, Pick pick) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ArrayList<TextView> items = new ArrayList<>();
        for (String[] o : opts) {
            TextView c = Journal.chip(this, o[1], o[0].equals(on));
            c.setTag(o[0]);
            row.addView(c, Journal.gap(this));
            items.add(c);
        }
        for (TextView c : items) c.setOnClickListener(new PickClick(this, items, c, pick, 0));
        return row;
    }

    /** PickClick 0: a chip tapped. */
    static void chipsClick(MainActivity a, ArrayList items, TextView label, Pick pick, View v) {
        for (Object t : items) Journal.paint(a, (TextView) t, t == label);
        pick.pick((String) label.getTag());
    }

    /** Word tabs under a page's head: the picked one is bright and underlined. */
    View wordTabs(String[][] opts, String on, Pick pick) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(dp(10), dp(2), dp(10), 0);
        ArrayList<TextView> tabs = new ArrayList<>();
        for (String[] o : opts) {
            TextView t = Ui.medium(this, o[1], 14.5f, Ui.DIM);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(8), dp(10), dp(8), dp(10));
            t.setTag(o[0]);
            row.addView(t, new LinearLayout.LayoutParams(-2, -2));
            tabs.add(t);
        }
        for (int i = 0; i < opts.length; i++) {
            TextView t = tabs.get(i);
            t.setOnClickListener(new ClickHandler2(this, t, opts[i], row, tabs, pick));
            paintWordTab(t, opts[i][0].equals(on));
        }
        return Journal.strip(this, row);
    }

    private void paintWordTab(TextView t, boolean on) {
        t.setTextColor(on ? 0xFFB8B8B8 : Ui.DIM);
        if (!on) { t.setBackground(null); return; }
        LayerDrawable line = new LayerDrawable(new Drawable[]{new ColorDrawable(Ui.PURPLE)});
        line.setLayerGravity(0, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        line.setLayerHeight(0, Math.max(2, dp(2)));
        line.setLayerInset(0, dp(8), 0, dp(8), 0);
        t.setBackground(line);
    }

    /** ClickHandler2 7: a word tab tapped. */
    static void wordTabsClick(MainActivity a, TextView label, String[] opt, LinearLayout row, ArrayList tabs, Pick pick, View v) {
        for (Object t : tabs) a.paintWordTab((TextView) t, t == label);
        pick.pick(opt[0]);
    }

    // ---- the page stack ------------------------------------------------------------------------

    /** Opens a page over the tab. */
    void push(View page) {
        layer(page);
        Picks.pageIn(page);
    }

    /** Lays v over the tab and the pages before it, under the bar. */
    private void layer(View v) {
        hideKeyboard();
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        body.addView(v, new FrameLayout.LayoutParams(-1, -1));
        stack.add(v);
    }

    /** Lays a full-window overlay over everything, bar included. */
    void pushOver(View over) {
        hideKeyboard();
        if (over.getParent() instanceof ViewGroup) ((ViewGroup) over.getParent()).removeView(over);
        root.addView(over, lockCover != null ? root.indexOfChild(lockCover) : root.getChildCount(),
                new FrameLayout.LayoutParams(-1, -1));
        stack.add(over);
    }

    /** A sheet rising from the bottom over a dim backdrop; a tap on the backdrop closes it. */
    LinearLayout openSheet() {
        FrameLayout scrim = new FrameLayout(this);
        scrim.setBackgroundColor(0x99000000);
        scrim.setOnClickListener(v -> { if (isTop(scrim)) pop(); });
        LinearLayout sheet = column();
        sheet.setClickable(true);
        sheet.setBackground(Ui.box(this, Ui.PANEL, Ui.LINE, 18));
        sheet.setPadding(dp(14), dp(8), dp(14), dp(22));
        View grip = new View(this);
        grip.setBackground(Ui.box(this, 0xFF3A3A3A, 0, 999));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(38), Math.max(2, dp(4)));
        gp.gravity = Gravity.CENTER_HORIZONTAL;
        gp.bottomMargin = dp(12);
        sheet.addView(grip, gp);
        scrim.addView(sheet, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        pushOver(scrim);
        if (Picks.on()) {
            sheet.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            sheet.setTranslationY(getResources().getDisplayMetrics().heightPixels * 0.4f);
            sheet.animate().translationY(0f).setDuration(220).setInterpolator(Motion.OUT)
                    .withEndAction(new PickRunner(sheet, 2)).start();
        }
        return sheet;
    }

    /** True when v is the newest layer. */
    boolean isTop(View v) { return !stack.isEmpty() && stack.get(stack.size() - 1) == v; }

    /** Takes the newest layer off. */
    void pop() {
        if (stack.isEmpty()) return;
        hideKeyboard();
        View v = stack.remove(stack.size() - 1);
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        if (v == fanView && plusIcon != null) plusIcon.setKind("plus");
    }

    /** Takes every layer off, back to the bare tab. */
    void closeAll() {
        while (!stack.isEmpty()) pop();
    }

    // ---- tabs ------------------------------------------------------------------------------------

    /** Shows a tab under whatever is open; its builder puts its view in tabHost. */
    void show(String key) {
        tab = key;
        hideKeyboard();
        tabHost.removeAllViews();
        searchBox = null;
        switch (key) {
            case "trenches": buildTrenchesNow(this); break;
            case "ranks": buildRanksNow(this); break;
            case "profile": buildProfileNow(this); break;
            case "copy": buildCopyAction(this); break;
            case "journal": fillJournal(); break;
            case "search": searchLaunch(this); break;
            case "launch": setTab((launch = new Launch(this)).build()); break;
            default: tab = "home"; buildHomeInit(this); break;
        }
        BarStyle.paint(this);
    }

    /** Puts a tab's view in place of the one shown. */
    void setTab(View v) {
        tabHost.removeAllViews();
        tabHost.addView(v, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Scrolls the newest page, or the tab, back to its top and brings the bar back. */
    void toTop() {
        View top = stack.isEmpty() ? tabHost : stack.get(stack.size() - 1);
        ScrollView sv = firstScroll(top);
        if (sv != null) sv.smoothScrollTo(0, 0);
        if (tabBarView != null) Picks.barShow(tabBarView);
    }

    private static ScrollView firstScroll(View v) {
        if (v instanceof ScrollView) return (ScrollView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ScrollView s = firstScroll(g.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    /** Opens a page by its name, as the Pages cards name them; an unknown name shows the board. */
    void goPage(String name) {
        for (Object[] p : PagesGrid.PAGES) {
            if (((String) p[1]).equalsIgnoreCase(name) || ((String) p[0]).equalsIgnoreCase(name)) {
                PagesGrid.open(this, p);
                return;
            }
        }
        closeAll();
        show("home");
    }

    // ---- the bottom bar --------------------------------------------------------------------------

    /** After a sign-out: the profile row goes, and the bar's cell says You with no picture. */
    void forgetMe() {
        myRow = null;
        dockNameNow = null;
        if (dockName != null) dockName.setText("You");
        if (dockFace != null) dockFace.setImageDrawable(null);
    }

    /** Builds the bar again from its saved style, in place of the old one. */
    void rebuildBar() {
        barBtns.clear();
        if (tabBarView != null && tabBarView.getParent() instanceof ViewGroup) {
            ((ViewGroup) tabBarView.getParent()).removeView(tabBarView);
        }
        tabBarView = BarStyle.build(this);
        Picks.floatBar = "float".equals(BarStyle.built.optString("style"));
        Picks.barHidden = false;
        if (Picks.floatBar) {
            root.addView(tabBarView, root.indexOfChild(shell) + 1, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        } else {
            shell.addView(tabBarView, new LinearLayout.LayoutParams(-1, -2));
        }
        if (dockName != null && dockNameNow != null) dockName.setText(dockNameNow);
        if (dockFace != null && myRow != null) Img.profile(dockFace, text(myRow, "avatar_url"), dp(34), String.valueOf(dockNameNow));
        if (plusIcon != null && fanView != null && stack.contains(fanView)) plusIcon.setKind("close");
        BarStyle.paint(this);
        paintBalance();
    }

    /** How much of the body a bar riding over it covers, for content to keep clear of. */
    int barSpace() {
        if (!Picks.floatBar || tabBarView == null) return 0;
        return tabBarView.getHeight() > 0 ? tabBarView.getHeight() : Ui.rdp(this, 84);
    }

    /** The round +: opens the Pages fan over the tab, or closes it when open. */
    void pagesMenu() {
        if (fanView != null && stack.contains(fanView)) {
            while (stack.contains(fanView)) pop();
            return;
        }
        fanBare = stack.isEmpty();
        fanView = PagesGrid.build(this);
        layer(fanView);
        if (plusIcon != null) plusIcon.setKind("close");
        if (Picks.on() && fanView instanceof ViewGroup) {
            fanView.setAlpha(0f);
            fanView.animate().alpha(1f).setDuration(160).withEndAction(new RunDispatcher(7, fanView)).start();
        }
    }

    /** ActivityClickListener 1: the profile button of a bar made by key; again on a bare profile scrolls up. */
    static void tabBarOldClick(MainActivity a, View v) { barButtonClick(a, "profile", v); }

    /** ActivityClickListener 2: the round + of a bar made by key. */
    static void tabBarOldClick2(MainActivity a, View v) {
        BarStyle.buzz(v);
        a.pagesMenu();
    }

    /** LongClickDispatcher 3: the profile button's tip. */
    static boolean tabBarOldClick(View v) { return barButtonActive("profile", v); }

    /** LongClickDispatcher 4: the +'s tip. */
    static boolean tabBarOldCheck(View v) { return barButtonActive("pages", v); }

    /** ClickDispatcher3 (default): a bar button by key, as BarStyle's own buttons go. */
    static void barButtonClick(MainActivity a, String key, View v) {
        BarStyle.buzz(v);
        if ("profile".equals(key)) {
            boolean atTop = a.stack.isEmpty();
            a.closeAll();
            if (atTop && "profile".equals(a.tab)) a.toTop(); else a.show("profile");
            return;
        }
        if ("pages".equals(key)) { a.pagesMenu(); return; }
        BarStyle.go(a, key);
    }

    /** LongClickHandler 1: a bar button's tip. */
    static boolean barButtonActive(String key, View v) {
        String[] item = BarStyle.item(key);
        Picks.tip(v, "profile".equals(key) ? "Your profile, your trades and your wallet."
                : "pages".equals(key) ? "Every page in Raldaria." : item != null ? item[1] : key);
        return true;
    }

    /** LongClickDispatcher 10: a tab head's tip, named by the tab shown. */
    static boolean tabHeadRowTouch(View v) {
        String[] item = BarStyle.item(((MainActivity) v.getContext()).tab);
        if (item == null) return false;
        Picks.tip(v, item[1]);
        return true;
    }

    /** LongClickDispatcher 11 (default): holding a tab head scrolls its tab back to the top. */
    static boolean tabHeadRowCheck(View v) {
        ((MainActivity) v.getContext()).toTop();
        return true;
    }

    /** True in Live mode (real money), false in Practice. */
    boolean live() { return "live".equals(getSharedPreferences("app", MODE_PRIVATE).getString("mode", "practice")); }

    /** Switches Practice and Live; the bar and the tab follow. */
    void setMode(String mode) {
        if (mode.equals(live() ? "live" : "practice")) return;
        getSharedPreferences("app", MODE_PRIVATE).edit().putString("mode", mode).apply();
        paintBalance();
        show(tab);
        if (live()) refreshWallet();
    }

    /** The app is showing and not closing. */
    boolean onScreen() { return Updater.onScreen && !isFinishing(); }

    /** The signed-in user's handle, or "" while unknown. */
    String myHandle() { return text(myRow, "handle"); }

    /** Prices pools (GeckoTerminal, then DexScreener) for cb. */
    void multi(List<String> pools, Coins cb) { Alerts.priced(pools, new CallbackForwarder(this, 10, cb)); }

    /** CallbackForwarder 10: priced coins update the board's copies, then go to the caller. */
    static void multiApply(MainActivity a, Coins cb, List found) {
        List<Coin> coins = new ArrayList<>();
        for (Object o : found) {
            Coin c = (Coin) o;
            coins.add(c);
            if (c.mint != null && a.board.containsKey(c.mint)) a.board.put(c.mint, c);
        }
        cb.got(coins);
    }

    // ---- words ---------------------------------------------------------------------------------

    /** A row's string, "" when missing or JSON null. */
    static String text(JSONObject o, String key) {
        return o == null || o.isNull(key) ? "" : o.optString(key, "");
    }

    /** How long ago a time in ms was: "5m ago", "3h ago", "2d ago". */
    static String ago(long at) {
        long s = Math.max(0, (System.currentTimeMillis() - at) / 1000);
        if (s < 3600) return Math.max(1, s / 60) + "m ago";
        if (s < 86400) return (s / 3600) + "h ago";
        return (s / 86400) + "d ago";
    }

    /** A holding time: "40s", "12m", "3h 5m", "2d 4h". */
    static String holdText(long ms) {
        long s = Math.max(0, ms / 1000);
        if (s < 60) return s + "s";
        long m = s / 60;
        if (m < 60) return m + "m";
        long h = m / 60;
        if (h < 24) return h + "h" + (m % 60 == 0 ? "" : " " + (m % 60) + "m");
        return (h / 24) + "d" + (h % 24 == 0 ? "" : " " + (h % 24) + "h");
    }

    /** An amount with thousands commas and no trailing zeros: 1,250 or 0.05. */
    static String fmtAmt(double n) { return Ui.df("#,##0.####").format(n); }

    /** The name a person goes by: display name, else @handle, else "A trader". */
    static String shownName(JSONObject o, String idKey) {
        String dn = text(o, "display_name").trim(), h = text(o, "handle");
        return !dn.isEmpty() ? dn : !h.isEmpty() ? "@" + h : "A trader";
    }

    /** "@handle" when there is one, else the shown name. */
    static String atName(JSONObject o, String idKey) {
        String h = text(o, "handle");
        return !h.isEmpty() ? "@" + h : shownName(o, idKey);
    }

    /** The key a trader opens by: the handle, else the id under idKey. */
    static String traderKey(JSONObject o, String idKey) {
        String h = text(o, "handle");
        return !h.isEmpty() ? h : text(o, idKey);
    }

    /** A person's name for a picture's letter: display name, else handle. */
    static String personName(JSONObject o) {
        String dn = text(o, "display_name").trim();
        return !dn.isEmpty() ? dn : text(o, "handle");
    }

    // ---- area: home ----
    // The home tab, the Trenches tab, coin search and the coin rows they share. Home shows one feed,
    // picked on its segment: the trending board (GeckoTerminal's trending pools, two pages, kept in
    // board by mint and in trendingOrder by rank; DexScreener prices the pools it had when
    // GeckoTerminal doesn't answer), the coins you hold, or your saved coins by folder. Above the
    // feed sit the ticker ribbon, the recently viewed row, the board controls (filters, sort,
    // heatmap) and the "Moving right now" strip. Trenches sorts new pools and the board by stage
    // (new, heating, graduated) under your money and the Flash Buy amount. Every list is a column
    // of coin rows; each row is kept in rowRefs so the row tick (MainActivity$8) repaints it, and
    // home's keeper prices the shown coins again every 30 s. The numbered dispatchers carry each
    // step: network answers (NetDoneHandler, DoneRouter4, PriceCallback, ActivityDone2,
    // ActivityDoneRouter), posted steps (ActionRunner 17, 18, 21, 24, ActivityActions 7, 11, 12,
    // DeferredRunner 7, MultiRunner 8) and the taps, holds and touches of rows and controls.

    /** GeckoTerminal's API: trending and new pools, pools by address, and the pool search. */
    static final String GECKO = "https://api.geckoterminal.com/api/v2/";
    /** DexScreener's pairs by pool address, the backup when GeckoTerminal doesn't answer. */
    static final String DEX_PAIRS = "https://api.dexscreener.com/latest/dex/pairs/solana/";
    /** Trending pages read per board load, twenty pools a page. */
    static final int BOARD_PAGES = 2;
    /** A board younger than this (elapsed ms) is used as it is unless a reload is forced. */
    static final long BOARD_FRESH = 60_000;
    /** The board's sorts ({key, name}); "rank" keeps GeckoTerminal's order. */
    static final String[][] BOARD_SORTS = {{"rank", "Trending order"}, {"m5", "Move in 5 minutes"},
            {"h1", "Move in 1 hour"}, {"h6", "Move in 6 hours"}, {"h24", "Move in 24 hours"},
            {"vol", "Volume in 24 hours"}, {"mc", "Market cap"}, {"new", "Newest first"}};
    /** The trenches' sorts. */
    static final String[][] TRENCH_SORTS = {{"new", "Newest first"}, {"mc", "Market cap"},
            {"vol", "Volume in 24 hours"}, {"tx", "Most trades"}, {"move", "Biggest move"}};
    /** The trenches' tabs, by stage (stageOf). */
    static final String[][] TRENCH_TABS = {{"new", "New"}, {"heating", "Heating"}, {"migrated", "Graduated"}};

    /** How the board and the trenches are sorted; compareTrending and stageCoinsCompare read them. */
    static String boardSort = "rank", trenchSort = "new";

    /** The trending board in its order, cleaned; board holds the same coins by mint. */
    final List<Coin> trendingOrder = new ArrayList<>();
    /** Pools read by the board load running now, page after page. */
    final List<Coin> boardIn = new ArrayList<>();
    /** What waits for the board load running now. */
    final List<Runnable> boardWait = new ArrayList<>();
    boolean boardBusy;
    /** When the board was last kept (elapsed ms), and the number of the load wanted now. */
    long boardAt;
    int boardGen;

    /** Home's feed: trending, holding, saved or owned (the coins you launched, listed by Owned). */
    String feed;
    /** The owned feed's list and its note, in the home built now. */
    LinearLayout ownedList;
    TextView ownedNote;
    /** The saved coins as last priced, and the number of the pricing wanted now. */
    final ArrayList<Coin> feedCoins = new ArrayList<>();
    int feedGen;
    /** Lists showing home's feed; one that has left the window drops out at the next paint. */
    final List<LinearLayout> homeLists = new ArrayList<>();
    /** The home built now: its recent row, ribbon, "Moving right now" box, filters label and chip. */
    LinearLayout recentRow, spotBox;
    Picks.Ribbon ribbon;
    TextView filterLabel, filterClear;
    /** Fills the saved list from its folder and search box (DispatchRunnable, default kind). */
    Runnable savedFill;
    /** Home's keeper (DeferredRunner 7) and its number; an older keeper stops at its next step. */
    Runnable homeKeeper;
    int keepGen;

    /** Trenches: the new pools read (two pages), the stage shown, its lists and the money above. */
    final ArrayList<Coin> trenchNew = new ArrayList<>(), trenchMore = new ArrayList<>();
    String trenchTab = "new";
    int trenchGen;
    boolean trenchBusy;
    final List<LinearLayout> trenchLists = new ArrayList<>();
    TextView trenchMode, trenchMoney, trenchFlash;
    /** The Flash Buy buttons on the trenches' rows, relabelled when the amount changes. */
    final List<TextView> flashButtons = new ArrayList<>();
    /** Reads the trenches again every 30 s while they show. */
    final Runnable trenchLoop = new ActivityActions(this, 7);

    /** Search: its results list, the query whose answer is awaited, and the typing pause. */
    LinearLayout searchList;
    String searchQ = "";
    final Runnable searchSoon = () -> { if (searchBox != null) search(searchBox.getText().toString().trim()); };

    // ---- the board -------------------------------------------------------------------------------

    /** The trending board; done runs once it is there (at once when a fresh one is kept). */
    void loadBoard(boolean force, Runnable done) {
        if (!force && !trendingOrder.isEmpty() && SystemClock.elapsedRealtime() - boardAt < BOARD_FRESH) {
            if (done != null) done.run();
            return;
        }
        if (done != null) boardWait.add(done);
        if (boardBusy) return;
        boardBusy = true;
        boardIn.clear();
        boardPage(1, new int[]{++boardGen}, new boolean[]{force}, new boolean[]{false});
    }

    /** Reads one trending page; a forced load skips Net's short cache. */
    private void boardPage(int page, int[] gen, boolean[] force, boolean[] answered) {
        String url = GECKO + "networks/solana/trending_pools?page=" + page + "&include=base_token";
        NetDoneHandler then = new NetDoneHandler(this, page, gen, force, answered);
        if (force[0]) Net.getFresh(url, then); else Net.get(url, null, then);
    }

    /** NetDoneHandler 1: a trending page. The next page follows; after the last, the pools read
     *  are kept as the board, or, when GeckoTerminal never answered, DexScreener prices the pools
     *  the board had. */
    static void loadBoardFailed(MainActivity a, int page, int[] gen, boolean[] force, boolean[] answered, String body, Exception err) {
        if (gen[0] != a.boardGen) return;
        List<Coin> got = null;
        try { got = Coin.parse(body); } catch (Exception ignored) {}
        if (got != null) { answered[0] = true; a.boardIn.addAll(got); }
        if (got != null && !got.isEmpty() && page < BOARD_PAGES) { a.boardPage(page + 1, gen, force, answered); return; }
        ActionRunner arrived = new ActionRunner(a, 17);
        if (!a.boardIn.isEmpty()) { a.keepBoard(a.boardIn); arrived.run(); return; }
        // An empty answer leaves the board as it was.
        if (answered[0]) { arrived.run(); return; }
        List<String> pools = pools(a.trendingOrder);
        if (pools.isEmpty()) { arrived.run(); a.retryBoard(); return; }
        Net.get(DEX_PAIRS + String.join(",", pools), null, new DoneRouter4(a, arrived, 4));
    }

    /** DoneRouter4 (default): DexScreener's pairs for the board's pools stand in for the board. */
    static void backupBoardError(MainActivity a, Runnable done, String body, Exception err) {
        List<Coin> got = null;
        try { got = Coin.parseDex(body); } catch (Exception ignored) {}
        if (got != null && !got.isEmpty()) a.keepBoard(got); else a.retryBoard();
        done.run();
    }

    /** Neither source answered: home asks again in 20 s. */
    private void retryBoard() {
        if ("home".equals(tab)) Net.MAIN.postDelayed(new MultiRunner(this, 8, new boolean[]{true}), 20_000);
    }

    /** MultiRunner 8: the retry, while home still shows an empty board. */
    static void loadBoardNow(MainActivity a, boolean[] force) {
        if (a.isFinishing() || !"home".equals(a.tab) || !a.trendingOrder.isEmpty()) return;
        a.loadBoard(force[0], new ActionRunner(a, 21));
    }

    /** ActionRunner 17: the board load ended; what waited for it runs. */
    static void boardArrivedNow(MainActivity a) {
        a.boardBusy = false;
        List<Runnable> waiting = new ArrayList<>(a.boardWait);
        a.boardWait.clear();
        for (Runnable r : waiting) r.run();
    }

    /** Keeps coins as the board: blocked names and twins out (BoardMore.clean), one per mint, each
     *  noted once for the rug scoreboard. */
    private void keepBoard(List<Coin> got) {
        List<Coin> kept = BoardMore.clean(new ArrayList<>(got));
        board.clear();
        trendingOrder.clear();
        for (Coin c : kept) {
            String k = boardKey(c);
            if (k == null || k.isEmpty() || board.containsKey(k)) continue;
            board.put(k, c);
            trendingOrder.add(c);
            Extras.note(this, c);
        }
        boardAt = SystemClock.elapsedRealtime();
    }

    /** A coin's key in board: its mint, or its pool while the mint is unknown. */
    private static String boardKey(Coin c) { return c.mint != null && !c.mint.isEmpty() ? c.mint : c.pool; }

    /** Up to 30 pools of the coins given, in their order. */
    private static List<String> pools(List<Coin> coins) {
        List<String> out = new ArrayList<>();
        for (Coin c : coins) if (c.pool != null && !c.pool.isEmpty() && !out.contains(c.pool) && out.size() < 30) out.add(c.pool);
        return out;
    }

    /** The board's coins in its order, for pickers (Compare). */
    List<Coin> trendingCoins() { return new ArrayList<>(trendingOrder); }

    /** The board key (the mint) of the board coin trading in this pool; null when none does. */
    String mintOfPool(String pool) {
        for (Coin c : board.values()) if (pool != null && pool.equals(c.pool)) return boardKey(c);
        return null;
    }

    /** A coin's stage on the launchpad: new (still on its bonding curve), heating (past half way to
     *  graduating), migrated (trading on a pool of its own); null for a curve pool it has left. */
    String stageOf(Coin c) {
        if (c == null || c.moved) return null;
        boolean curve = "pump-fun".equals(c.dex) || "pumpfun".equals(c.dex);
        if (!curve) return "migrated";
        return c.mcap >= BoardMore.GRAD_MC / 2 ? "heating" : "new";
    }

    /** ComparatorDispatcher 25: the board by the sort picked; "rank" keeps the order (the sort is stable). */
    static int compareTrending(Coin x, Coin y) {
        switch (boardSort) {
            case "m5": return desc(x.m5, y.m5);
            case "h1": return desc(x.h1, y.h1);
            case "h6": return desc(x.h6, y.h6);
            case "h24": return desc(x.change, y.change);
            case "vol": return desc(x.volume, y.volume);
            case "mc": return desc(x.mcap, y.mcap);
            case "new": return Long.compare(y.createdAt, x.createdAt);
            default: return 0;
        }
    }

    /** ComparatorDispatcher 22: a trenches column by the sort picked. */
    static int stageCoinsCompare(Coin x, Coin y) {
        switch (trenchSort) {
            case "mc": return desc(x.mcap, y.mcap);
            case "vol": return desc(x.volume, y.volume);
            case "tx": return Integer.compare(y.buys + y.sells, x.buys + x.sells);
            case "move": return desc(x.change, y.change);
            default: return Long.compare(y.createdAt, x.createdAt);
        }
    }

    /** Bigger first; an unknown figure last. */
    private static int desc(double x, double y) {
        return Double.compare(Double.isNaN(y) ? Double.NEGATIVE_INFINITY : y, Double.isNaN(x) ? Double.NEGATIVE_INFINITY : x);
    }

    // ---- home ------------------------------------------------------------------------------------

    /** ActivityActions (default) and show("home"): the home tab with the feed last picked. */
    static void buildHomeInit(MainActivity a) {
        android.content.SharedPreferences app = a.getSharedPreferences("app", MODE_PRIVATE);
        if (a.feed == null) a.feed = app.getString("feed", "trending");
        boardSort = app.getString("boardSort", "rank");
        a.setTab(a.buildHome());
        a.loadCoins(false);
        a.keepHome();
    }

    /** Home's feed picker: trending, holding or saved. */
    void pickFeed(String f) {
        if (f == null || f.equals(feed)) return;
        feed = f;
        getSharedPreferences("app", MODE_PRIVATE).edit().putString("feed", f).apply();
        if (!"home".equals(tab)) return;
        setTab(buildHome());
        loadCoins(false);
        keepHome();
    }

    /** ActivityBridge 24 (pick): a feed picked on home's segment. */
    static void buildHomeLabel(MainActivity a, String key) { a.pickFeed(key); }

    /** ActivityBridge 24 (refresh): home pulled down reads its feed afresh. */
    static void buildHomeStep(MainActivity a) { a.loadCoins(true); }

    /** ActivityActions 12: home's feed now. */
    static void loadCoinsNow(MainActivity a) { a.loadCoins(false); }

    /** ActionRunner 21: the feed's coins are in; home paints them. */
    static void loadCoinsStep(MainActivity a) { a.paintHome(); }

    /** LongClickDispatcher 9: holding home's title tells what the feeds are. */
    static boolean runBuildHome(View v) {
        Picks.tip(v, "Trending: the coins trading most on Solana now. Holding: your coins. Saved: the coins you starred. Owned: the coins you launched.");
        return true;
    }

    /** ScrollListener (default): home scrolled; rows wait a moment and the bar hides or comes back. */
    static void runBuildHomeScroll(MainActivity a, ScrollView sv, View v, int x, int y, int oldX, int oldY) {
        buildTrenchesScroll(a, sv, v, x, y, oldX, oldY);
    }

    /** Builds home for the feed picked: head, picker, ribbon, recent row, controls, strip, list. */
    private View buildHome() {
        LinearLayout col = column();
        col.setPadding(0, dp(14), 0, dp(16) + barSpace());
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(16), 0, dp(10), dp(8));
        TextView title = Ui.text(this, "Trending", 24, 0xFFB8B8B8, true);
        title.setOnLongClickListener(new LongClickDispatcher(9));
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        FrameLayout find = new FrameLayout(this);
        find.addView(new Views.Icon(this, "search", Ui.TEXT), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        find.setBackground(pressable());
        find.setOnClickListener(new ActivityClickListener(this, 14));
        head.addView(find, new LinearLayout.LayoutParams(dp(40), dp(40)));
        col.addView(head);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.leftMargin = dp(16);
        sp.bottomMargin = dp(12);
        col.addView(segment(new String[][]{{"trending", "Trending"}, {"holding", "Holding"}, {"saved", "Saved"}, {"owned", "Owned"}},
                feed, new ActivityBridge(this, 24)), sp);
        boolean trending = "trending".equals(feed);
        ribbon = null;
        if (trending) {
            ribbon = new Picks.Ribbon(this, new ActivityBridge(this, 24));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, dp(34));
            rp.leftMargin = rp.rightMargin = dp(16);
            rp.bottomMargin = dp(10);
            col.addView(ribbon, rp);
        }
        recentRow = column();
        col.addView(recentRow);
        paintRecent();
        filterLabel = filterClear = null;
        if (trending) col.addView(boardControls());
        spotBox = column();
        col.addView(spotBox);
        LinearLayout list = column();
        savedFill = null;
        if ("saved".equals(feed)) col.addView(savedHead(list));
        ownedList = list;
        ownedNote = status("");
        if ("owned".equals(feed)) col.addView(ownedNote);
        col.addView(list, new LinearLayout.LayoutParams(-1, -2));
        homeLists.add(list);
        ScrollView sv = scroller(col);
        sv.setOnScrollChangeListener(new ScrollListener(this, sv, 1));
        return pullable(sv, new ActivityBridge(this, 24));
    }

    /** Reads home's feed: the trending board, the saved coins' prices or your launched coins (Owned);
     *  held coins paint as they are. */
    void loadCoins(boolean force) {
        int gen = ++feedGen;
        if ("owned".equals(feed)) { if (ownedList != null) Owned.load(this, ownedList, ownedNote); return; }
        if ("trending".equals(feed)) {
            loadBoard(force, new ActionRunner(this, 21));
            if (boardBusy) paintHome();
            return;
        }
        paintHome();
        List<String> pools = savedPools();
        if (!"saved".equals(feed) || pools.isEmpty()) return;
        Net.get(GECKO + "networks/solana/pools/multi/" + String.join(",", pools) + "?include=base_token", null,
                new PriceCallback(gen, 2, this, (Object) new ActionRunner(this, 21)));
    }

    /** The saved pools, 30 at most. */
    private List<String> savedPools() {
        List<String> out = new ArrayList<>();
        for (String p : book.saved.keySet()) if (p != null && !p.isEmpty() && out.size() < 30) out.add(p);
        return out;
    }

    /** PriceCallback 2: the saved coins priced by GeckoTerminal; without an answer DexScreener prices them. */
    static void boardForFailed(MainActivity a, int gen, Runnable done, String body, Exception err) {
        if (gen != a.feedGen) return;
        List<Coin> got = null;
        try { got = Coin.parse(body); } catch (Exception ignored) {}
        if (got != null && !got.isEmpty()) {
            a.feedCoins.clear();
            a.feedCoins.addAll(got);
            done.run();
            return;
        }
        Net.get(DEX_PAIRS + String.join(",", a.savedPools()), null, new DoneRouter4(a, done, 1));
    }

    /** DoneRouter4 1: DexScreener's prices for the saved coins. */
    static void ensureBoardError(MainActivity a, Runnable done, String body, Exception err) {
        try {
            List<Coin> got = Coin.parseDex(body);
            if (!got.isEmpty()) { a.feedCoins.clear(); a.feedCoins.addAll(got); }
        } catch (Exception ignored) {}
        done.run();
    }

    /** Starts the keeper of the home built now. */
    private void keepHome() {
        if (homeKeeper != null) Net.MAIN.removeCallbacks(homeKeeper);
        homeKeeper = new DeferredRunner(++keepGen, 7, this, feed);
        Net.MAIN.postDelayed(homeKeeper, 30_000);
    }

    /** DeferredRunner 7: every 30 s, while home shows the feed it was started for and nothing is
     *  open over it, the shown coins are priced again. */
    static void keepBoardNow(MainActivity a, int gen, String wantedFeed) {
        if (gen != a.keepGen || a.isFinishing() || !"home".equals(a.tab) || !wantedFeed.equals(a.feed)) return;
        if (a.onScreen() && a.stack.isEmpty()) a.ensureBoard();
        Net.MAIN.postDelayed(a.homeKeeper, 30_000);
    }

    /** Prices the coins home shows again (30 pools at most); ensureBoardFailed folds the figures in. */
    void ensureBoard() {
        List<String> pools = pools("trending".equals(feed) ? trendingOrder : feedCoins);
        if (pools.isEmpty()) return;
        Net.getFresh(GECKO + "networks/solana/pools/multi/" + String.join(",", pools) + "?include=base_token",
                new ActivityDoneRouter(this, 3));
    }

    /** ActivityDoneRouter 3: fresh figures go into the coins shown, and their rows show them. */
    static void ensureBoardFailed(MainActivity a, String body, Exception err) {
        List<Coin> got;
        try { got = Coin.parse(body); } catch (Exception e) { return; }
        Map<String, Coin> byPool = new java.util.HashMap<>();
        for (Coin c : got) byPool.put(c.pool, c);
        for (List<Coin> list : java.util.Arrays.asList(a.trendingOrder, a.feedCoins)) {
            for (Coin c : list) {
                Coin f = byPool.get(c.pool);
                if (f == null) continue;
                if (!Double.isNaN(f.price)) c.price = f.price;
                if (!Double.isNaN(f.mcap)) c.mcap = f.mcap;
                c.change = f.change; c.m5 = f.m5; c.h1 = f.h1; c.h6 = f.h6;
                c.volume = f.volume; c.liquidity = f.liquidity;
                c.buys = f.buys; c.sells = f.sells;
                c.moved = f.moved;
            }
        }
        for (RowRef rr : new ArrayList<>(a.rowRefs.values())) {
            if (rr == null || rr.coin == null) continue;
            rr.mv.setText(Ui.pct(rr.coin.change));
            rr.mv.setTextColor(Ui.moveColor(rr.coin.change));
            rr.mc.setText(a.mcText(rr.coin));
            if (rr.px != null) rr.px.setText(Ui.price(rr.coin.price));
        }
    }

    /** Paints home's feed into its lists, with the ribbon, the strip and the filters label. */
    void paintHome() {
        homeLists.removeIf(new KindPredicate(3));
        for (LinearLayout list : homeLists) {
            if ("saved".equals(feed)) { if (savedFill != null) savedFill.run(); continue; }
            if ("owned".equals(feed)) continue;
            list.removeAllViews();
            if ("holding".equals(feed)) fillHolding(list); else fillTrending(list);
        }
        if (filterLabel != null) refreshLabel(filterLabel, this);
        if (ribbon != null) {
            List<Coin> up = new ArrayList<>(trendingOrder);
            up.sort(new ComparatorDispatcher(2));
            ribbon.set(up);
        }
        if (spotBox != null) {
            spotBox.removeAllViews();
            if ("trending".equals(feed) && !trendingOrder.isEmpty()) spotBox.addView(BoardMore.spot(this, trendingOrder));
        }
    }

    /** KindPredicate 3: a home list that has left the window (one built before the window's first frame is kept). */
    static boolean trendingSettingsCheck(LinearLayout list) {
        return list.getRootView() != ((MainActivity) list.getContext()).getWindow().getDecorView();
    }

    /** The board as filtered and sorted. */
    private void fillTrending(LinearLayout list) {
        if (trendingOrder.isEmpty()) {
            list.addView(status(boardBusy ? "Loading the board…" : "The board didn't load. Pull down to try again."));
            return;
        }
        List<Coin> shown = new ArrayList<>();
        for (Coin c : trendingOrder) if (Filters.pass(this, c)) shown.add(c);
        shown.sort(new ComparatorDispatcher(25));
        if (shown.isEmpty()) { list.addView(status("No coin on the board passes your filters.")); return; }
        for (Coin c : shown) list.addView(coinRow(c, 0));
    }

    /** The coins you hold: the practice book's positions; live holdings are on the wallet page. */
    private void fillHolding(LinearLayout list) {
        if (live()) {
            list.addView(status("Your live coins are on your wallet page."));
            TextView go = Ui.medium(this, "Open your wallet", 15, 0xFFB8B8B8);
            go.setGravity(Gravity.CENTER);
            go.setPadding(dp(22), dp(11), dp(22), dp(11));
            go.setBackground(Ui.lit(this, Ui.PURPLE, 12));
            go.setOnClickListener(v -> walletPage());
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2);
            gp.gravity = Gravity.CENTER_HORIZONTAL;
            list.addView(go, gp);
            return;
        }
        if (book.pos.isEmpty()) { list.addView(status("You don't hold anything yet. Tap a coin on the board, then Buy.")); return; }
        for (Book.Pos p : book.pos.values()) list.addView(Positions.openRow(this, p));
    }

    /** The saved feed's head: a chip per folder and a box to find a coin; savedFill fills list. */
    private View savedHead(LinearLayout list) {
        android.content.SharedPreferences app = getSharedPreferences("app", MODE_PRIVATE);
        String on = app.getString("savedFolder", "");
        LinearLayout head = column();
        LinearLayout chips = new LinearLayout(this);
        chips.setPadding(dp(16), 0, dp(16), 0);
        List<String> folders = new ArrayList<>();
        folders.add("");
        folders.addAll(java.util.Arrays.asList(Book.FOLDERS));
        for (String f : folders) {
            TextView c = Journal.chip(this, f.isEmpty() ? "All" : f, f.equals(on));
            c.setOnClickListener(new ClickDispatcher3(this, f, 27));
            chips.addView(c, Journal.gap(this));
        }
        head.addView(Journal.strip(this, chips));
        EditText find = field("Find a saved coin", InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, -2);
        fp.leftMargin = fp.rightMargin = dp(16);
        fp.topMargin = dp(10);
        fp.bottomMargin = dp(6);
        head.addView(find, fp);
        Runnable fill = new DispatchRunnable(list, this, find, feedCoins, app, -1);
        savedFill = fill;
        Journal.onText(find, q -> fill.run());
        return head;
    }

    /** ClickDispatcher3 27: a folder chip; the saved list shows that folder ("" for all). */
    static void paintFoldersClick(MainActivity a, String folder, View v) {
        AppFeel.tick(v);
        a.getSharedPreferences("app", MODE_PRIVATE).edit().putString("savedFolder", folder).apply();
        if (v.getParent() instanceof ViewGroup) {
            ViewGroup chips = (ViewGroup) v.getParent();
            for (int i = 0; i < chips.getChildCount(); i++) Journal.paint(a, (TextView) chips.getChildAt(i), chips.getChildAt(i) == v);
        }
        if (a.savedFill != null) a.savedFill.run();
    }

    /** DispatchRunnable (default): the saved coins of the folder picked that match the box, priced
     *  where the last pricing had them. */
    static void fillSavedRows(MainActivity a, LinearLayout list, EditText find, ArrayList priced, android.content.SharedPreferences app) {
        list.removeAllViews();
        String folder = app.getString("savedFolder", "");
        String q = find.getText().toString().trim().toLowerCase(Locale.US);
        Map<String, Coin> byPool = new java.util.HashMap<>();
        for (Object o : priced) byPool.put(((Coin) o).pool, (Coin) o);
        int shown = 0;
        for (JSONObject e : a.book.saved.values()) {
            if (!folder.isEmpty() && !folder.equals(e.optString("folder"))) continue;
            Coin c = byPool.get(e.optString("pool"));
            if (c == null) {
                c = new Coin();
                c.pool = e.optString("pool");
                c.mint = e.optString("mint");
                c.symbol = e.optString("symbol");
                c.name = e.optString("name");
                c.image = e.optString("image");
            }
            if (!q.isEmpty() && !(c.symbol + " " + c.name).toLowerCase(Locale.US).contains(q)) continue;
            list.addView(a.coinRow(c, 0));
            shown++;
        }
        if (shown == 0) list.addView(a.status(a.book.saved.isEmpty()
                ? "Nothing saved yet. Tap the star on a coin to keep it here."
                : "No saved coin here matches."));
    }

    /** CoinClick2 (default): a folder picked on the folder sheet; "No folder" comes as null. */
    static void folderSheetClick(MainActivity a, Coin c, String folder, View v) {
        AppFeel.tick(v);
        a.book.setFolder(c.pool, folder);
        a.pop();
        Picks.Note.make(a, folder == null ? c.symbol + " is in no folder now." : c.symbol + " is in " + folder + ".", Toast.LENGTH_SHORT).show();
        a.repaintBoards();
    }

    /** Paints the boards again after a change they show (a coin saved, the Flash Buy amount). */
    void repaintBoards() {
        flashButtons.removeIf(new KindPredicate(4));
        for (TextView t : flashButtons) t.setText(flashText());
        paintTrenchTop();
        paintHome();
    }

    /** KindPredicate 4: a Flash Buy button whose row has left the window. */
    static boolean repaintBoardsCheck(TextView t) { return !t.isAttachedToWindow(); }

    // ---- board controls --------------------------------------------------------------------------

    /** Filters (with their count), the sort, the heatmap, and clearing the filters once any is set. */
    private View boardControls() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), 0, dp(16), dp(8));
        filterLabel = Journal.chip(this, "Filters", false);
        filterLabel.setOnClickListener(new ActionClickListener4(this, 22, new ViewRunnable(this, filterLabel, 1)));
        row.addView(filterLabel, Journal.gap(this));
        String sortName = BOARD_SORTS[0][1];
        for (String[] s : BOARD_SORTS) if (s[0].equals(boardSort)) sortName = s[1];
        TextView sort = Journal.chip(this, "Sort: " + sortName, false);
        sort.setOnClickListener(new ActivityClickListener(this, 26));
        row.addView(sort, Journal.gap(this));
        TextView heat = Journal.chip(this, "Heatmap", false);
        heat.setOnClickListener(new ActivityClickListener(this, 21));
        row.addView(heat, Journal.gap(this));
        filterClear = Journal.chip(this, "Clear filters", false);
        filterClear.setOnClickListener(new ActivityClickListener(this, 20));
        row.addView(filterClear, Journal.gap(this));
        refreshLabel(filterLabel, this);
        return Journal.strip(this, row);
    }

    /** ViewRunnable 1: the Filters chip shows how many filters are on; Clear shows with any. */
    static void refreshLabel(TextView label, MainActivity a) {
        int n = Filters.active(a);
        label.setText(n == 0 ? "Filters" : "Filters · " + n);
        Journal.paint(a, label, n > 0);
        if (a.filterClear != null) a.filterClear.setVisibility(n == 0 ? View.GONE : View.VISIBLE);
    }

    /** ActionClickListener4 22: the Filters chip opens the filter sheet; each change repaints. */
    static void boardControlsClick(MainActivity a, ViewRunnable label, View v) {
        AppFeel.tick(v);
        Filters.sheet(a, new ActivityRunner(a, label, 1));
    }

    /** ActivityRunner 1: a filter changed; the boards follow, then the caller's label. */
    static void boardControlsRun(MainActivity a, Runnable then) {
        a.repaintBoards();
        a.paintTrenches();
        if (then != null) then.run();
    }

    /** ActivityClickListener 20: Clear filters. */
    static void boardControlClick(MainActivity a, View v) {
        AppFeel.tick(v);
        Filters.prefs(a).edit().clear().putBoolean("v2", true).apply();
        boardControlsRun(a, null);
    }

    /** ActivityClickListener 21: the heatmap of the board. */
    static void runBoardControls(MainActivity a, View v) {
        AppFeel.tick(v);
        Heatmap.open(a);
    }

    /** ActivityClickListener 26: how the board is sorted. */
    static void runTrendingSettings(MainActivity a, View v) {
        AppFeel.tick(v);
        a.sortSheet("Sort the board", BOARD_SORTS, boardSort, "boardSort");
    }

    /** ActivityClickListener 0: how the trenches are sorted. */
    static void runTrenchesSettings(MainActivity a, View v) {
        AppFeel.tick(v);
        a.sortSheet("Sort the trenches", TRENCH_SORTS, trenchSort, "trenchSort");
    }

    /** A sheet of sorts; the one picked is kept in the "app" prefs under key and the tab drawn again. */
    private void sortSheet(String title, String[][] opts, String on, String key) {
        LinearLayout s = openSheet();
        TextView t = Ui.text(this, title, 18, 0xFFB8B8B8, true);
        t.setPadding(dp(6), 0, 0, dp(8));
        s.addView(t);
        for (String[] o : opts) {
            boolean now = o[0].equals(on);
            TextView row = Ui.medium(this, o[1] + (now ? "  \u2713" : ""), 15, now ? Ui.GREEN : 0xFFB8B8B8);
            row.setPadding(dp(6), dp(12), dp(6), dp(12));
            row.setBackground(pressable());
            row.setOnClickListener(v -> {
                getSharedPreferences("app", MODE_PRIVATE).edit().putString(key, o[0]).apply();
                if ("boardSort".equals(key)) boardSort = o[0]; else trenchSort = o[0];
                pop();
                show(tab);
            });
            s.addView(row);
        }
    }

    // ---- the recently viewed row -------------------------------------------------------------------

    /** The "recent" pref: [{pool, symbol, image}], newest first. */
    private JSONArray recentList() {
        try {
            return new JSONArray(getSharedPreferences("app", MODE_PRIVATE).getString("recent", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Puts a coin first among the recently viewed (20 at most), and the row follows. */
    void viewed(Coin c) {
        if (c == null || c.pool == null || c.pool.isEmpty()) return;
        JSONArray was = recentList(), now = new JSONArray();
        try {
            now.put(new JSONObject().put("pool", c.pool).put("symbol", c.symbol).put("image", c.image == null ? "" : c.image));
            for (int i = 0; i < was.length() && now.length() < 20; i++) {
                JSONObject e = was.optJSONObject(i);
                if (e != null && !c.pool.equals(e.optString("pool"))) now.put(e);
            }
        } catch (Exception ignored) {}
        getSharedPreferences("app", MODE_PRIVATE).edit().putString("recent", now.toString()).apply();
        Net.MAIN.post(new ActionRunner(this, 24));
    }

    /** ActionRunner 24: home's recent row, a chip per coin (AppFeel prices it again before it opens)
     *  and Clear; hidden while the list is empty. */
    void paintRecent() {
        LinearLayout box = recentRow;
        if (box == null) return;
        box.removeAllViews();
        JSONArray r = recentList();
        box.setVisibility(r.length() == 0 ? View.GONE : View.VISIBLE);
        if (r.length() == 0) return;
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(16), 0, dp(16), dp(6));
        head.addView(Ui.text(this, "Recently viewed", 13, Ui.DIM, false), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView clear = Ui.medium(this, "Clear", 12.5f, Ui.MUTED);
        clear.setPadding(dp(8), dp(4), 0, dp(4));
        clear.setOnClickListener(new LayoutClick(this, box, 0));
        head.addView(clear);
        box.addView(head);
        LinearLayout strip = new LinearLayout(this);
        strip.setPadding(dp(16), 0, dp(10), dp(10));
        for (int i = 0; i < r.length() && i < 12; i++) {
            JSONObject e = r.optJSONObject(i);
            if (e != null) strip.addView(recentChip(e), Journal.gap(this));
        }
        box.addView(Journal.strip(this, strip));
    }

    /** One recently viewed coin: its picture and symbol; a tap prices it again and opens it. */
    private View recentChip(JSONObject e) {
        String pool = e.optString("pool");
        LinearLayout chip = new LinearLayout(this);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(dp(6), dp(5), dp(12), dp(5));
        chip.setBackground(Ui.box(this, 0xFF060606, 0xFF2B2B2B, 999));
        ImageView icon = Views.circle(this);
        Img.letter(icon, e.optString("symbol"));
        Img.into(icon, e.optString("image"), dp(22));
        chip.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView t = Ui.medium(this, e.optString("symbol"), 13, 0xFFB8B8B8);
        t.setPadding(dp(6), 0, 0, 0);
        chip.addView(t);
        chip.setOnClickListener(new ClickRouter3(0, this, pool, new CodedCallback(this, pool, e)));
        return chip;
    }

    /** ActivityClickListener 14: the search button on home's head. */
    static void paintRecentClick(MainActivity a, View v) {
        AppFeel.tick(v);
        a.show("search");
    }

    /** ClickRouter3 24: a recently viewed coin tapped, as AppFeel.openViewedGroup. */
    static void paintRecentTap(MainActivity a, String pool, CodedCallback open, View v) { AppFeel.openViewedGroup(a, pool, open, v); }

    /** ActivityRun (default): a recently viewed pool priced again, as AppFeel.fetchViewedMulti. */
    static void paintRecentUpdate(Coins cb, MainActivity a, String pool) { AppFeel.fetchViewedMulti(cb, a, pool); }

    /** CoinsCallback 1: the pool's fresh coin kept in the list, as AppFeel.deliverViewedCoins. */
    static void runPaintRecent(Coins cb, MainActivity a, String pool, List list) { AppFeel.deliverViewedCoins(cb, a, pool, list); }

    // ---- trenches ----------------------------------------------------------------------------------

    /** show("trenches") and ActivityBridge 12 (pulled down): the Trenches tab, then its coins. */
    static void buildTrenchesNow(MainActivity a) {
        android.content.SharedPreferences app = a.getSharedPreferences("app", MODE_PRIVATE);
        trenchSort = app.getString("trenchSort", "new");
        a.trenchTab = app.getString("trenchTab", "new");
        a.setTab(a.buildTrenches());
        a.paintTrenches();
        loadTrenchesNow(a);
    }

    /** Your money at the top (the mode above it, the Flash Buy amount beside it), the stage tabs
     *  with filters and sort, then the list. */
    private View buildTrenches() {
        LinearLayout col = column();
        col.setPadding(0, dp(14), 0, dp(16) + barSpace());
        LinearLayout top = column();
        top.setPadding(dp(16), 0, dp(16), dp(10));
        trenchMode = Ui.medium(this, "", 12, 0xFFB8B8B8);
        trenchMode.setPadding(dp(10), dp(3), dp(10), dp(3));
        trenchMode.setOnClickListener(new ActivityClickListener(this, 10));
        trenchMode.setOnLongClickListener(new LongClickDispatcher(5));
        top.addView(trenchMode, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        trenchMoney = Ui.text(this, "…", 28, 0xFFB8B8B8, true);
        trenchMoney.setPadding(0, dp(4), 0, 0);
        trenchMoney.setOnClickListener(new ActivityClickListener(this, 11));
        trenchMoney.setOnLongClickListener(new LongClickDispatcher(6));
        line.addView(trenchMoney, new LinearLayout.LayoutParams(0, -2, 1f));
        trenchFlash = Journal.chip(this, "", false);
        trenchFlash.setOnClickListener(new ActivityClickListener(this, 12));
        line.addView(trenchFlash);
        top.addView(line);
        col.addView(top);

        LinearLayout tabs = new LinearLayout(this);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        tabs.setPadding(dp(6), 0, dp(10), dp(4));
        View words = wordTabs(TRENCH_TABS, trenchTab, new ActivityBridge(this, 11));
        if (words instanceof ViewGroup && ((ViewGroup) words).getChildAt(0) instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) ((ViewGroup) words).getChildAt(0);
            for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setOnLongClickListener(new LongClickDispatcher(7));
        }
        tabs.addView(words, new LinearLayout.LayoutParams(0, -2, 1f));
        FrameLayout filters = iconButton("filter");
        filters.setOnClickListener(new ActivityClickListener(this, 99));
        filters.setOnLongClickListener(new LongClickDispatcher(8));
        tabs.addView(filters, new LinearLayout.LayoutParams(dp(38), dp(38)));
        FrameLayout sort = iconButton("sliders");
        sort.setOnClickListener(new ActivityClickListener(this, 0));
        tabs.addView(sort, new LinearLayout.LayoutParams(dp(38), dp(38)));
        col.addView(tabs);

        LinearLayout list = column();
        col.addView(list, new LinearLayout.LayoutParams(-1, -2));
        trenchLists.add(list);
        ScrollView sv = scroller(col);
        sv.setOnScrollChangeListener(new ScrollListener(this, sv, 0));
        return pullable(sv, new ActivityBridge(this, 12));
    }

    private FrameLayout iconButton(String kind) {
        FrameLayout f = new FrameLayout(this);
        f.addView(new Views.Icon(this, kind, Ui.TEXT), new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
        f.setBackground(pressable());
        return f;
    }

    /** ActivityActions 7: reads the trenches (two pages of new pools, and the board) while they show,
     *  and again 30 s later. */
    static void loadTrenchesNow(MainActivity a) {
        Net.MAIN.removeCallbacks(a.trenchLoop);
        if (a.isFinishing() || !"trenches".equals(a.tab)) return;
        Net.MAIN.postDelayed(a.trenchLoop, 30_000);
        if (!a.onScreen() && a.trenchGen > 0) return;
        int gen = ++a.trenchGen;
        a.trenchBusy = true;
        Net.getFresh(GECKO + "networks/solana/new_pools?page=1&include=base_token", new ActivityDone2(gen, 0, a));
        Net.getFresh(GECKO + "networks/solana/new_pools?page=2&include=base_token", new ActivityDone2(gen, 1, a));
        a.loadBoard(false, new ActionRunner(a, 18));
    }

    /** ActivityDone2 0: the first page of new pools. */
    static void boardReadFailed(MainActivity a, int gen, String body, Exception err) {
        if (gen != a.trenchGen) return;
        a.trenchBusy = false;
        try {
            List<Coin> got = Coin.parse(body);
            a.trenchNew.clear();
            a.trenchNew.addAll(got);
        } catch (Exception ignored) {}
        new ActionRunner(a, 18).run();
    }

    /** ActivityDone2 1: the second page of new pools. */
    static void boardForError(MainActivity a, int gen, String body, Exception err) {
        if (gen != a.trenchGen) return;
        try {
            List<Coin> got = Coin.parse(body);
            a.trenchMore.clear();
            a.trenchMore.addAll(got);
        } catch (Exception ignored) {}
        new ActionRunner(a, 18).run();
    }

    /** ActionRunner 18: the trenches paint what they have. */
    static void paintTrenchesRun(MainActivity a) { a.paintTrenches(); }

    /** Paints the money above the trenches and each trenches list. */
    void paintTrenches() {
        trenchLists.removeIf(new KindPredicate(5));
        if (trenchLists.isEmpty()) return;
        paintTrenchTop();
        for (LinearLayout list : trenchLists) fillTrenches(list);
        flashButtons.removeIf(new KindPredicate(4));
    }

    /** KindPredicate (default): a trenches list that has left the window. */
    static boolean trenchesSettingsFilter(LinearLayout list) { return !list.isAttachedToWindow(); }

    /** The mode, the cash you can spend in it and the Flash Buy amount. */
    private void paintTrenchTop() {
        if (trenchMode == null) return;
        boolean live = live();
        trenchMode.setText(live ? "Live" : "Practice");
        trenchMode.setBackground(Ui.lit(this, Ui.alpha(live ? Ui.GREEN : Ui.PURPLE, 0.7f), 999));
        double cash = live ? walletCash : book.cash;
        trenchMoney.setText(Double.isNaN(cash) ? "…" : Ui.money(cash));
        Ui.practiceMoney(trenchMoney, !live);
        trenchFlash.setText("Flash " + Extras.label(this));
    }

    /** The coins of the stage picked: new pools and the board, once each, cleaned, filtered, sorted. */
    private void fillTrenches(LinearLayout list) {
        list.removeAllViews();
        List<Coin> all = new ArrayList<>(trenchNew);
        all.addAll(trenchMore);
        all.addAll(trendingOrder);
        all.removeIf(new FilterPredicate(0, new ArrayList<String>()));
        List<Coin> shown = new ArrayList<>();
        for (Coin c : BoardMore.clean(all)) if (trenchTab.equals(stageOf(c)) && Filters.pass(this, c)) shown.add(c);
        shown.sort(new ComparatorDispatcher(22));
        if (shown.isEmpty()) {
            list.addView(status(trenchBusy ? "Reading the newest coins…" : "No coin in this stage right now. Pull down to look again."));
            return;
        }
        for (int i = 0; i < shown.size() && i < 60; i++) {
            Extras.note(this, shown.get(i));
            list.addView(coinRow(shown.get(i), 1));
        }
    }

    /** FilterPredicate 0: true for a coin whose pool is already in seen (the feeds overlap). */
    static boolean paintTrenchesFilter(List seen, Coin c) {
        String k = c.pool != null && !c.pool.isEmpty() ? c.pool : c.mint;
        if (k == null || seen.contains(k)) return true;
        seen.add(k);
        return false;
    }

    /** ActivityBridge 11: a stage tab picked. */
    static void runTrenchesTabs(MainActivity a, String key) {
        a.trenchTab = key;
        a.getSharedPreferences("app", MODE_PRIVATE).edit().putString("trenchTab", key).apply();
        a.paintTrenches();
    }

    /** ScrollListener 0: a list scrolled; the row tick waits and the bar hides or comes back. */
    static void buildTrenchesScroll(MainActivity a, ScrollView sv, View v, int x, int y, int oldX, int oldY) {
        a.scrolledAt = SystemClock.uptimeMillis();
        if (a.tabBarView != null) Picks.scrolled(a.tabBarView, y - oldY, y);
    }

    /** ActivityClickListener 10: the mode above your money switches Practice and Live. */
    static void trenchesTopTap(MainActivity a, View v) {
        AppFeel.tick(v);
        a.setMode(a.live() ? "practice" : "live");
    }

    /** ActivityClickListener 11: your money opens the money sheet. */
    static void runTrenchesTop(MainActivity a, View v) {
        AppFeel.tick(v);
        TopBar.balance(a);
    }

    /** ActivityClickListener 12: the Flash Buy amount. */
    static void trenchesTopClick(MainActivity a, View v) {
        AppFeel.tick(v);
        Extras.flashSheet(a);
    }

    /** ActivityClickListener (default): the trenches' filters. */
    static void trenchesTabsClick(MainActivity a, View v) {
        AppFeel.tick(v);
        Filters.sheet(a, new ActivityRunner(a, null, 1));
    }

    /** LongClickDispatcher 5: the mode's tip. */
    static boolean trenchesTopFilter(View v) {
        Picks.tip(v, "Practice or Live. Tap to switch.");
        return true;
    }

    /** LongClickDispatcher 6: the money's tip. */
    static boolean trenchesTopCheck(View v) {
        Picks.tip(v, "The cash you can spend in this mode. Tap for your money.");
        return true;
    }

    /** LongClickDispatcher 7: a stage tab's tip, by its key. */
    static boolean trenchesTabsFilter(View v) {
        Object k = v.getTag();
        Picks.tip(v, "heating".equals(k) ? "Past half way to graduating: the final stretch."
                : "migrated".equals(k) ? "Graduated: trading on a pool of their own."
                : "Just launched and still on their launch curve.");
        return true;
    }

    /** LongClickDispatcher 8: the filters' tip. */
    static boolean trenchesTabsCheck(View v) {
        Picks.tip(v, "Filters: market cap, liquidity, age, trades and more.");
        return true;
    }

    // ---- search ------------------------------------------------------------------------------------

    /** ActivityActions 11 and show("search"): the search tab, its box and what it found. */
    static void searchLaunch(MainActivity a) {
        LinearLayout col = a.column();
        col.setPadding(0, a.dp(14), 0, a.dp(16) + a.barSpace());
        TextView title = Ui.text(a, "Search", 24, 0xFFB8B8B8, true);
        title.setPadding(a.dp(16), 0, a.dp(16), 0);
        col.addView(title);
        EditText box = a.field("Name, symbol or address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        box.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        box.setOnEditorActionListener(new EditorActionDispatcher(3, a));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.leftMargin = bp.rightMargin = a.dp(16);
        bp.topMargin = a.dp(10);
        bp.bottomMargin = a.dp(8);
        col.addView(box, bp);
        a.searchBox = box;
        a.searchList = a.column();
        col.addView(a.searchList, new LinearLayout.LayoutParams(-1, -2));
        Journal.onText(box, q -> {
            Net.MAIN.removeCallbacks(a.searchSoon);
            Net.MAIN.postDelayed(a.searchSoon, 450);
        });
        a.setTab(a.scroller(col));
        a.search("");
    }

    /** EditorActionDispatcher (default): search at once on the keyboard's search key. */
    static boolean onSearchKey(MainActivity a, TextView box, int actionId, android.view.KeyEvent ev) {
        Net.MAIN.removeCallbacks(a.searchSoon);
        a.hideKeyboard();
        a.search(box.getText().toString().trim());
        return true;
    }

    /** Searches GeckoTerminal's pools (DexScreener when it finds nothing); under two letters the
     *  recently viewed and trending coins show instead. */
    void search(String q) {
        searchQ = q;
        if (searchList == null) return;
        if (q.length() < 2) { searchSuggestions(); return; }
        searchList.removeAllViews();
        searchList.addView(status("Searching…"));
        String enc = android.net.Uri.encode(q);
        Net.get(GECKO + "search/pools?query=" + enc + "&network=solana&include=base_token", null,
                (body, err) -> searchFound(q, body, false));
    }

    /** One coin a row (the first pool found for each), blocked names and twins out. */
    private void searchFound(String q, String body, boolean backup) {
        if (!q.equals(searchQ) || searchList == null) return;
        List<Coin> got = null;
        try { got = backup ? Coin.parseDex(body) : Coin.parse(body); } catch (Exception ignored) {}
        if (!backup && (got == null || got.isEmpty())) {
            String enc = android.net.Uri.encode(q);
            Net.get("https://api.dexscreener.com/latest/dex/search?q=" + enc, null, (b, e) -> searchFound(q, b, true));
            return;
        }
        searchList.removeAllViews();
        if (got == null || got.isEmpty()) {
            searchList.addView(status(got == null ? "Search isn't answering right now. Try again in a minute." : "No coin found for “" + q + "”."));
            return;
        }
        List<Coin> one = new ArrayList<>();
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        for (Coin c : got) if (seen.add(boardKey(c))) one.add(c);
        for (Coin c : BoardMore.clean(one)) searchList.addView(coinRow(c, 2));
    }

    /** Before a query: the recently viewed coins, then the top of the board. */
    private void searchSuggestions() {
        searchList.removeAllViews();
        JSONArray r = recentList();
        if (r.length() > 0) {
            searchList.addView(sectionHead("Recently viewed"));
            LinearLayout strip = new LinearLayout(this);
            strip.setPadding(dp(16), 0, dp(10), dp(12));
            for (int i = 0; i < r.length() && i < 12; i++) {
                JSONObject e = r.optJSONObject(i);
                if (e != null) strip.addView(recentChip(e), Journal.gap(this));
            }
            searchList.addView(Journal.strip(this, strip));
        }
        if (trendingOrder.isEmpty()) {
            loadBoard(false, () -> { if (searchQ.length() < 2 && searchList != null && searchList.isAttachedToWindow() && !trendingOrder.isEmpty()) searchSuggestions(); });
            return;
        }
        searchList.addView(sectionHead("Trending now"));
        for (int i = 0; i < trendingOrder.size() && i < 8; i++) searchList.addView(coinRow(trendingOrder.get(i), 2));
    }

    private TextView sectionHead(String s) {
        TextView t = Ui.text(this, s, 13, Ui.DIM, false);
        t.setPadding(dp(16), dp(8), dp(16), dp(6));
        return t;
    }

    // ---- coin rows ---------------------------------------------------------------------------------

    /** A board row, for lists outside home (Owned). */
    View boardRow(Coin c) { return coinRow(c, 0); }

    /** A coin row: picture, symbol and age, the sparkline, then the move, market cap and price. Family
     *  0 is the board (a star, and a fold-out with the details), 1 the trenches (a Flash Buy button),
     *  2 a search result; each family has its own tap, hold and touch handlers. The row goes into
     *  rowRefs for the row tick. */
    View coinRow(Coin c, int family) {
        LinearLayout wrap = column();
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(9), dp(family == 2 ? 16 : 8), dp(9));
        row.setBackground(pressable());
        ImageView icon = Views.circle(this);
        Img.into(icon, c.image, dp(38), c.mint, c.symbol);
        row.addView(icon, new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout mid = column();
        mid.setPadding(dp(10), 0, dp(6), 0);
        TextView sym = Ui.text(this, c.symbol == null || c.symbol.isEmpty() ? "?" : c.symbol, 15, 0xFFB8B8B8, true);
        sym.setSingleLine(true);
        sym.setEllipsize(android.text.TextUtils.TruncateAt.END);
        mid.addView(sym);
        String age = c.age();
        String under = "—".equals(age) ? (c.name == null ? "" : c.name) : age + " old";
        if (family == 1 && c.buys + c.sells > 0) under += " · " + BoardMore.compact(c.buys + c.sells) + " trades";
        if (c.copies > 1) under += " · " + c.copies + " copies";
        TextView small = Ui.text(this, under, 12, Ui.DIM, false);
        small.setSingleLine(true);
        small.setEllipsize(android.text.TextUtils.TruncateAt.END);
        mid.addView(small);
        row.addView(mid, new LinearLayout.LayoutParams(0, -2, 1f));
        Look.Spark sp = new Look.Spark(this);
        if (!Double.isNaN(c.change)) sp.force = c.change < 0 ? Ui.RED : Ui.GREEN;
        row.addView(sp, new LinearLayout.LayoutParams(dp(52), dp(26)));
        Look.Sparks.load(c.mint, c.createdAt, sp);
        LinearLayout right = column();
        right.setGravity(Gravity.END);
        right.setPadding(dp(10), 0, 0, 0);
        TextView mv = Ui.medium(this, Ui.pct(c.change), 14, Ui.moveColor(c.change));
        TextView mc = Ui.text(this, mcText(c), 12, Ui.TEXT, false);
        TextView px = family == 2 ? null : Ui.text(this, Ui.price(c.price), 11.5f, Ui.DIM, false);
        right.addView(mv);
        right.addView(mc);
        if (px != null) right.addView(px);
        row.addView(right);
        wrap.addView(row);
        if (family == 0) {
            boolean saved = book.isSaved(c.pool);
            FrameLayout star = iconButton(saved ? "starfill" : "star");
            ((Views.Icon) star.getChildAt(0)).setColor(saved ? Ui.PURPLE : Ui.DIM);
            star.setOnClickListener(new ClickRouter3(9, this, star, c));
            row.addView(star, new LinearLayout.LayoutParams(dp(34), dp(38)));
            FrameLayout more = new FrameLayout(this);
            more.setVisibility(View.GONE);
            Views.Icon chev = new Views.Icon(this, "chev", Ui.DIM);
            FrameLayout fold = new FrameLayout(this);
            fold.addView(chev, new FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER));
            fold.setBackground(pressable());
            fold.setOnClickListener(new ViewClickListener(this, c, chev, more, 11));
            row.addView(fold, new LinearLayout.LayoutParams(dp(30), dp(38)));
            wrap.addView(more);
        } else if (family == 1) {
            TextView flash = Ui.medium(this, flashText(), 12.5f, 0xFFB8B8B8);
            flash.setGravity(Gravity.CENTER);
            flash.setPadding(dp(10), dp(7), dp(10), dp(7));
            flash.setBackground(Ui.lit(this, Ui.alpha(Ui.PURPLE, 0.7f), 999));
            flash.setOnClickListener(new ClickRouter3(14, this, c, flash));
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2, -2);
            fp.leftMargin = dp(8);
            row.addView(flash, fp);
            flashButtons.add(flash);
        }
        row.setOnClickListener(new MenuClickListener(this, c, family == 0 ? 6 : family == 1 ? 7 : 9));
        row.setOnLongClickListener(new LongClickRouter(this, c, family == 0 ? 0 : family == 1 ? 1 : 2));
        row.setOnTouchListener(new CoinTouchListener(this, c, family == 0 ? 1 : family == 1 ? 0 : 2));
        rowRefs.put(row, new RowRef(c, mv, mc, px, sp));
        return wrap;
    }

    /** The Flash Buy button's text: the amount a tap buys. */
    private String flashText() { return "\u26A1 " + Extras.label(this); }

    /** A row's market cap, as the row tick repaints it. */
    String mcText(Coin c) { return "MC " + Ui.usd(c.mcap); }

    /** The row tick's figures outgrew a label: the row is laid out again. */
    void fitRow(View row, RowRef rr) {
        if (narrow(rr.mv) || narrow(rr.mc) || (rr.px != null && narrow(rr.px))) row.requestLayout();
    }

    private static boolean narrow(TextView t) {
        return t.getWidth() > 0 && t.getWidth() < t.getPaint().measureText(t.getText().toString()) + t.getPaddingLeft() + t.getPaddingRight();
    }

    /** MenuClickListener 9: a search result or suggestion opens (and so is kept among the recently viewed). */
    static void searchClick(MainActivity a, Coin c, View v) {
        AppFeel.tick(v);
        a.openCoin(c);
    }

    /** MenuClickListener 6: a board row opens its coin. */
    static void boardRowClick(MainActivity a, Coin c, View v) { searchClick(a, c, v); }

    /** MenuClickListener 7: a trenches row opens its coin. */
    static void coinRowTap(MainActivity a, Coin c, View v) { searchClick(a, c, v); }

    /** LongClickRouter 0: holding a board row opens the coin's actions. */
    static boolean boardRowTouch(MainActivity a, Coin c, View v) {
        AppFeel.hold(v);
        a.coinSheet(c);
        return true;
    }

    /** LongClickRouter 1: holding a trenches row. */
    static boolean boardRowClick2(MainActivity a, Coin c, View v) { return boardRowTouch(a, c, v); }

    /** LongClickRouter (default): holding a search row. */
    static boolean coinRowCheck(MainActivity a, Coin c, View v) { return boardRowTouch(a, c, v); }

    /** CoinTouchListener 1: a finger on a board row holds the row tick off until it lifts. */
    static boolean boardRowTouch(MainActivity a, Coin c, View v, android.view.MotionEvent e) {
        int act = e.getActionMasked();
        a.fingerDown = act == android.view.MotionEvent.ACTION_DOWN || act == android.view.MotionEvent.ACTION_MOVE;
        if (!a.fingerDown) a.scrolledAt = SystemClock.uptimeMillis();
        return false;
    }

    /** CoinTouchListener 0: the same on a trenches row. */
    static boolean boardRowTouch2(MainActivity a, Coin c, View v, android.view.MotionEvent e) { return boardRowTouch(a, c, v, e); }

    /** CoinTouchListener (default): the same on a search row. */
    static boolean coinRowTouch(MainActivity a, Coin c, View v, android.view.MotionEvent e) { return boardRowTouch(a, c, v, e); }

    /** A coin's actions (CoinActionTask 0 to 7), each after the sheet closes. */
    private void coinSheet(Coin c) {
        LinearLayout s = openSheet();
        TextView t = Ui.text(this, c.symbol, 18, 0xFFB8B8B8, true);
        t.setPadding(dp(6), 0, 0, dp(8));
        s.addView(t);
        String[] labels = {"Open", "Buy", "Sell", book.isSaved(c.pool) ? "Take off saved" : "Save", "Put in a folder",
                "Price alert", "Copy address", "Share link"};
        for (int i = 0; i < labels.length; i++) {
            TextView row = Ui.medium(this, labels[i], 15, 0xFFB8B8B8);
            row.setPadding(dp(6), dp(12), dp(6), dp(12));
            row.setBackground(pressable());
            row.setOnClickListener(new ActionClickListener2(this, new CoinActionTask(this, c, i), 0));
            s.addView(row);
        }
    }

    /** ClickRouter3 9: a board row's star saves the coin or takes it off. */
    static void runBoardRow(MainActivity a, FrameLayout star, Coin c, View v) {
        AppFeel.toggleSaved(a, c);
        boolean saved = a.book.isSaved(c.pool);
        Views.Icon icon = (Views.Icon) star.getChildAt(0);
        icon.setKind(saved ? "starfill" : "star");
        icon.setColor(saved ? Ui.PURPLE : Ui.DIM);
    }

    /** ViewClickListener 11: a board row's chevron folds its details out or in. */
    static void boardRowRefresh(MainActivity a, Coin c, Views.Icon chev, FrameLayout more, View v) {
        AppFeel.tick(v);
        boolean open = more.getVisibility() != View.VISIBLE;
        more.removeAllViews();
        more.setVisibility(open ? View.VISIBLE : View.GONE);
        chev.setKind(open ? "up" : "chev");
        if (!open) return;
        LinearLayout box = a.column();
        box.setPadding(a.dp(64), 0, a.dp(16), a.dp(10));
        more.addView(box);
        Runnable[] self = new Runnable[1];
        self[0] = new DispatchRunnable(a, box, c, new long[]{SystemClock.uptimeMillis()}, self, 9);
        self[0].run();
    }

    /** DispatchRunnable 9: a folded-out row's details (BoardMore.extra) and its Open and Share; drawn
     *  again every 15 s for two minutes while the fold stays out, as the live figures move. */
    static void fillCoinRows(MainActivity a, LinearLayout box, Coin c, long[] openedAt, Runnable[] self) {
        View fold = (View) box.getParent();
        if (fold == null || fold.getVisibility() != View.VISIBLE) return;
        box.removeAllViews();
        box.addView(BoardMore.extra(a, c));
        LinearLayout acts = new LinearLayout(a);
        acts.setPadding(0, a.dp(8), 0, 0);
        TextView open = Journal.chip(a, "Open", true);
        open.setOnClickListener(new MenuClickListener(a, c, 2));
        acts.addView(open, Journal.gap(a));
        TextView share = Journal.chip(a, "Share", false);
        share.setOnClickListener(new MenuClickListener(a, c, 1));
        acts.addView(share, Journal.gap(a));
        box.addView(acts);
        if (box.isAttachedToWindow() && SystemClock.uptimeMillis() - openedAt[0] < 120_000) Net.MAIN.postDelayed(self[0], 15_000);
    }
    // ---- end ----

    // ---- area: coin page ----
    // The coin page: a coin opened from any list (openCoin). Its head (picture, name and mint box,
    // the save star, the way to the sections and the more sheet), the two tiles (price or market
    // cap, and the 24 hour move) with the figures under them, the chart (Look.AxisChart: ranges,
    // line or candles, indicators, colours, drawings, your trades and theses on it, exits to drag),
    // the safety line (Rug), your position, and the sections in tabs (holders and About, creator,
    // chat, why people traded it, the trades tape), over the Buy/Sell foot (CoinTop). While the
    // page shows, a once-a-second tick (TileRunnable 0, through RunDispatcher) paints the live price
    // (ChainLive) into the tiles, the figures and the chart's last bar; the chart reads its newest
    // bars every 15 s (DeferredCall2 1) and redraws its bar count-down every second (DeferredRunner
    // 2); the market figures are read again every 30 s (DispatchRunnable 8). Bars come from
    // Jupiter's charts by mint, else GeckoTerminal's candles by pool, else the prices this phone
    // noted (Book.history); older bars load when the chart is panned to its start. Also here: the
    // coin's tools sheet (exits and on-chain orders, your result, alerts, journal), the chart's
    // option sheets, the safety sheet, the mint box, the more sheet, and the scrub read-outs.
    // Types used by their full names: HorizontalScrollView, DialogInterface, AlertDialog, Uri,
    // Supplier, IntSupplier, Collections, HashMap.

    /** Chart ranges: {key, label, Jupiter interval, GeckoTerminal timeframe, aggregate, ms per bar}. */
    static final String[][] CHART_RANGES = {
            {"1m", "1m", "1_MINUTE", "minute", "1", "60000"},
            {"5m", "5m", "5_MINUTE", "minute", "5", "300000"},
            {"15m", "15m", "15_MINUTE", "minute", "15", "900000"},
            {"1h", "1H", "1_HOUR", "hour", "1", "3600000"},
            {"1d", "1D", "1_DAY", "day", "1", "86400000"}};
    /** Bars read for a range; the newest are read again this often (ms). */
    static final int CHART_BARS = 300;
    static final long CHART_EVERY = 15_000;
    /** Rows of a chart's series: bar times (ms), open, high, low, close, volume. */
    static final int BAR_T = 0, BAR_O = 1, BAR_H = 2, BAR_L = 3, BAR_C = 4, BAR_V = 5;
    /** Candle colours: {name, up, down}. */
    static final String[][] CHART_COLOURS = {
            {"Mint and coral", "FF2EE6A8", "FFF2554A"}, {"Green and red", "FF26A69A", "FFEF5350"},
            {"Blue and orange", "FF42A5F5", "FFFFA726"}, {"Purple and gold", "FF9B6BF2", "FFC9A53D"}};
    /** The chart's indicators: {key, name, what it shows}. */
    static final String[][] CHART_INDICATORS = {
            {"ma", "Moving averages", "The 20 and 50 bar averages, purple and grey."},
            {"vol", "Volume", "How much traded in each bar, along the bottom."},
            {"log", "Log scale", "Equal moves in percent look equal, for coins that went up a lot."},
            {"pct", "Percent scale", "The axis counts from the first bar shown, in percent."}};
    /** The chart's more sheet: {key, name}. */
    static final String[][] CHART_MORE = {
            {"kind", "Candles"}, {"touch", "Pan and pinch the chart"}, {"cross", "Reset the zoom"}, {"reload", "Read the chart again"},
            {"full", "Full screen"}, {"hide", "Hide your drawings"}};
    /** The coin's more sheet: {key, name}; save is a switch. */
    static final String[][] COIN_MORE = {
            {"save", "Save"}, {"folder", "Put in a folder"}, {"alert", "Price alert"},
            {"exits", "Take profit and stop loss"}, {"tools", "Your tools for this coin"},
            {"compare", "Compare with another coin"}, {"copy", "Copy the address"}, {"share", "Share"}, {"home", "Home screen"},
            {"card", "Your trade card"}, {"friend", "Send to a friend"}, {"clan", "Add to your clan's watchlist"},
            {"dex", "Open on DexScreener"}};
    /** The sections' tabs: {key, name}. */
    static final String[][] COIN_TABS = {
            {"holders", "Holders"}, {"creator", "Creator"}, {"chat", "Chat"}, {"why", "Why"}, {"trades", "Trades"}};
    /** The figures under the tiles: {key, what it means}. */
    static final String[][] COIN_FIGURES = {
            {"mc", "Market cap: the price times every coin there is."},
            {"liq", "Liquidity: the money in the pool you buy from and sell into."},
            {"vol", "Volume: what traded in the last 24 hours."},
            {"tx", "Buys and sells in the last 24 hours."},
            {"age", "How long ago the pool was made."}};

    /** Coin pages open now, oldest first; a page that has left the stack drops out. */
    final List<SheetHolder> coinPages = new ArrayList<>();
    /** The coin the more sheet was opened for. */
    Coin moreCoin;

    /** The chart's settings as kept in the "app" prefs. */
    static ChartConfig chartSettings(android.content.Context c) {
        android.content.SharedPreferences p = c.getSharedPreferences("app", MODE_PRIVATE);
        ChartConfig k = new ChartConfig();
        k.range = p.getString("chartRange", k.range);
        k.candles = p.getBoolean("chartCandles", k.candles);
        k.ma = p.getBoolean("chartMa", k.ma);
        k.vol = p.getBoolean("chartVol", k.vol);
        k.markers = p.getBoolean("chartMarks", k.markers);
        k.scale = p.getInt("chartScale", 0);
        k.colours = Math.max(0, Math.min(CHART_COLOURS.length - 1, p.getInt("chartColours", 0)));
        if (chartRange(k.range) == null) k.range = "15m";
        return k;
    }

    static void saveChartSettings(android.content.Context c, ChartConfig k) {
        c.getSharedPreferences("app", MODE_PRIVATE).edit().putString("chartRange", k.range)
                .putBoolean("chartCandles", k.candles).putBoolean("chartMa", k.ma).putBoolean("chartVol", k.vol)
                .putBoolean("chartMarks", k.markers).putInt("chartScale", k.scale).putInt("chartColours", k.colours).apply();
    }

    /** Puts the settings on a chart; the caller redraws it. */
    static void applyChartSettings(ChartConfig k, Look.AxisChart ch) {
        ch.candles = k.candles;
        ch.showMa = k.ma;
        ch.showVol = k.vol;
        ch.showSwaps = k.markers;
        ch.scale = k.scale;
        ch.upCol = (int) Long.parseLong(CHART_COLOURS[k.colours][1], 16);
        ch.downCol = (int) Long.parseLong(CHART_COLOURS[k.colours][2], 16);
        ch.color = ch.upCol;
        ch.indKey = (k.ma ? "ma" : "") + (k.vol ? "vol" : "");
    }

    /** A coin chart's cursor: the coin, the range asked for, empty bars. */
    static ChartCursor chartCursor(Coin coin, String range) {
        ChartCursor k = new ChartCursor();
        k.coin = coin;
        k.range[0] = range;
        for (int i = 0; i < k.series.length; i++) k.series[i] = new double[0];
        return k;
    }

    /** The range's row in CHART_RANGES; null when there is none. */
    static String[] chartRange(String key) {
        for (String[] r : CHART_RANGES) if (r[0].equals(key)) return r;
        return null;
    }

    /** The open page that shows this coin, the newest first; null when none does. */
    SheetHolder pageOf(Coin c) {
        for (int i = coinPages.size() - 1; i >= 0; i--) {
            SheetHolder h = coinPages.get(i);
            if (!stack.contains(h.page)) { coinPages.remove(i); continue; }
            if (h.coin == c) return h;
        }
        return null;
    }

    // ---- opening a coin ------------------------------------------------------------------------

    /** Opens a coin's page over whatever shows, and keeps the coin among the recently viewed. */
    void openCoin(Coin c) {
        if (c == null || c.pool == null) return;
        viewed(c);
        SheetHolder h = new SheetHolder();
        h.coin = c;
        h.cfg = chartSettings(this);
        h.cur = chartCursor(c, h.cfg.range);
        h.now = new CoinStepSupplier(c, new CoinSupplier(c));
        h.mcFirst = getSharedPreferences("app", MODE_PRIVATE).getBoolean("coinMcFirst", false);

        LinearLayout page = column();
        Ui.paintGround(page);
        page.setClickable(true);
        h.page = page;
        page.addView(coinHead(h));

        LinearLayout col = column();
        col.setPadding(0, 0, 0, dp(18));
        h.col = col;
        h.scroll = scroller(col);
        page.addView(h.scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        // The tiles: a tap on them swaps price and market cap.
        h.tiles = CoinTop.tiles(this);
        col.addView(h.tiles.row);
        h.tiles.row.setOnClickListener(new ClickRouter3(12, this, c, new TaskRunnable(this, c, h.price, 12)));

        // The figures, each with its meaning a tap away.
        LinearLayout figs = new LinearLayout(this);
        figs.setPadding(dp(14), 0, dp(14), dp(6));
        for (String[] f : COIN_FIGURES) {
            LinearLayout cell = column();
            TextView v = Ui.medium(this, "\u2014", 13.5f, 0xFFB8B8B8);
            v.setSingleLine(true);
            TextView k = Ui.text(this, "", 11, Ui.DIM, false);
            k.setSingleLine(true);
            cell.addView(v);
            cell.addView(k);
            cell.setOnClickListener(new ClickDispatcher2(9, f[1]));
            figs.addView(cell, new LinearLayout.LayoutParams(0, -2, 1f));
            h.figures.add(new ArgsTask(f[0], v, k, c, 20));
        }
        col.addView(figs);
        TextView mean = Ui.text(this, "What do these mean?", 12, Ui.MUTED, false);
        mean.setPadding(dp(16), 0, dp(16), dp(8));
        mean.setOnClickListener(new MenuClickListener(this, c, 10));
        col.addView(mean);

        // Your position, painted by the top's paint (practice) or the wallet's holdings (live).
        h.position = column();
        h.position.setPadding(dp(16), 0, dp(16), dp(8));
        col.addView(h.position);

        // The chart, in a frame that full screen borrows it from.
        Look.AxisChart chart = new Look.AxisChart(this);
        h.chart = chart;
        chart.fmt = new DispatchFmt(14);
        chart.setTag(h.cur);
        chart.draw = Drawings.load(this, "coin:" + c.pool);
        applyChartSettings(h.cfg, chart);
        FrameLayout frame = new FrameLayout(this);
        frame.addView(chart, new FrameLayout.LayoutParams(-1, -1));
        col.addView(frame, new LinearLayout.LayoutParams(-1, dp(300)));
        LinearLayout controls = column();
        col.addView(controls);
        FrameLayout full = new FrameLayout(this);
        full.addView(new Views.Icon(this, "out", Ui.DIM), new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));
        full.setOnClickListener(new ViewClickListener(this, c, chart, frame, 15));
        frame.addView(full, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.TOP | Gravity.START));

        // The safety line: the quick read now, the deep one when it lands; a tap opens the sheet.
        h.safety = new LinearLayout(this);
        h.safety.setGravity(Gravity.CENTER_VERTICAL);
        h.safety.setPadding(dp(14), dp(10), dp(14), dp(10));
        h.safety.setBackground(Ui.box(this, Ui.PANEL, Ui.LINE, 12));
        h.safety.setTag(c);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.setMargins(dp(14), dp(10), dp(14), dp(4));
        col.addView(h.safety, sp);
        openCoinVerdict(this, h.safety, Rug.fast(c));
        h.safety.setOnClickListener(v -> {
            if (c.mint == null || c.mint.isEmpty()) rugSheetShow(this, h.safety, Rug.now(c));
            else Rug.deep(c, new RugDoneDispatcher(this, h.safety, 1), true);
        });
        Rug.deep(c, new RugDoneDispatcher(this, h.safety, 0), true);

        // The sections, in tabs; the first is built once the page is in.
        h.tabs = new LinearLayout(this);
        h.tabs.setPadding(dp(10), dp(14), dp(10), 0);
        h.holder = new FrameLayout(this);
        h.holder.setTag(c);
        TaskRunnable build = new TaskRunnable(this, h.holder, c, 11);
        for (int i = 0; i < COIN_TABS.length; i++) {
            TextView t = Ui.medium(this, COIN_TABS[i][1], 14.5f, Ui.DIM);
            t.setTag(COIN_TABS[i][0]);
            t.setGravity(Gravity.CENTER);
            t.setPadding(dp(8), dp(10), dp(8), dp(10));
            t.setOnClickListener(new ViewClick(this, h.tabs, t, h.holder));
            h.tabs.addView(t, new LinearLayout.LayoutParams(-2, -2));
        }
        col.addView(Journal.strip(this, h.tabs));
        TextView again = Ui.text(this, "\u21BB  Read this again", 12.5f, Ui.MUTED, false);
        again.setPadding(dp(16), dp(6), dp(16), dp(2));
        again.setOnClickListener(new ViewClickListener(this, c, build, h.holder, 14));
        col.addView(again);
        col.addView(h.holder, new LinearLayout.LayoutParams(-1, -2));

        // The foot: Buy, Sell (when held) and the quick buy; after a trade the page paints again.
        CoinTop.Foot[] feet = new CoinTop.Foot[1];
        h.foot = CoinTop.foot(this, c, new ActivityRunner(this, new DispatchRunnable(this, h.tiles, c, feet, h.position, 7), 3));
        feet[0] = h.foot;
        page.addView(h.foot.bar, new LinearLayout.LayoutParams(-1, -2));

        coinPages.add(h);
        push(page);

        // Once the page is in: the top, the chart's controls and first read, the first section,
        // the live tick, the figures' reads and (live) the wallet's holdings.
        Net.MAIN.post(new DeferredTask(this, c, h.price, h.tiles, feet, h.position));
        Net.MAIN.post(new ArgsTask(this, c, controls, chart, 19));
        Net.MAIN.post(build);
        Runnable[] loop = new Runnable[1];
        loop[0] = new RunDispatcher(-1, new TileRunnable(this, c, h.price, new DispatchRunnable(this, h.tiles, c, feet, h.position, 7),
                loop, h.position, h.tiles, feet));
        Net.MAIN.postDelayed(loop[0], 1000);
        Runnable[] reread = new Runnable[1];
        reread[0] = new DispatchRunnable(this, c.pool, c, new int[1], reread, 8);
        Net.MAIN.postDelayed(reread[0], Double.isNaN(c.volume) || c.createdAt <= 0 ? 0 : 30_000);
        if (live()) readHeld(h);
    }

    /** The page's head: back, picture, name (the mint box), the save star, the sections, the more sheet. */
    private View coinHead(SheetHolder h) {
        Coin c = h.coin;
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(6), dp(8), dp(8), dp(8));
        head.setOnClickListener(new ActivityClickListener(this, 13));
        FrameLayout back = new FrameLayout(this);
        back.addView(new Views.Icon(this, "back", 0xFFB8B8B8), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        back.setBackground(pressable());
        back.setOnClickListener(new ActivityClickListener(this, 17));
        head.addView(back, new LinearLayout.LayoutParams(dp(40), dp(44)));
        ImageView pic = Views.circle(this);
        Img.into(pic, c.image, dp(36), c.mint, c.symbol);
        pic.setOnClickListener(new CoinClickListener(this, pic, c, 0));
        head.addView(pic, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout names = column();
        names.setPadding(dp(10), 0, dp(6), 0);
        TextView sym = Ui.text(this, c.symbol == null ? "?" : c.symbol, 17, 0xFFB8B8B8, true);
        sym.setSingleLine(true);
        names.addView(sym);
        h.price = Ui.text(this, c.name == null ? "" : c.name, 12.5f, Ui.DIM, false);
        h.price.setSingleLine(true);
        h.price.setEllipsize(android.text.TextUtils.TruncateAt.END);
        names.addView(h.price);
        names.setOnClickListener(new CoinClickListener(this, pic, c, 1));
        head.addView(names, new LinearLayout.LayoutParams(0, -2, 1f));
        FrameLayout star = new FrameLayout(this);
        Views.Icon starIcon = new Views.Icon(this, "star", Ui.DIM);
        star.addView(starIcon, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        TextView starText = Ui.text(this, "", 10, Ui.DIM, false);
        ChainTask paintStar = new ChainTask(this, c.pool, true, star, starIcon, starText);
        h.star = paintStar;
        paintStar.run();
        star.setOnClickListener(v -> {
            AppFeel.toggleSaved(this, c);
            paintStar.run();
            Net.MAIN.post(new MultiRunner(this, 5, v));
        });
        head.addView(star, new LinearLayout.LayoutParams(dp(40), dp(44)));
        FrameLayout down = new FrameLayout(this);
        down.addView(new Views.Icon(this, "chat", Ui.TEXT), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        down.setOnClickListener(new ClickRouter(this, new long[1], (ScrollView) null, h, (View) null, 9));
        head.addView(down, new LinearLayout.LayoutParams(dp(40), dp(44)));
        FrameLayout more = new FrameLayout(this);
        more.addView(new Views.Icon(this, "dots", Ui.TEXT), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        more.setOnClickListener(v -> { moreCoin = c; moreSheetNow(this); });
        more.setOnLongClickListener(v -> {
            moreCoin = c;
            String[] names2 = new String[COIN_MORE.length];
            for (int i = 0; i < names2.length; i++) names2[i] = COIN_MORE[i][1];
            new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(c.symbol).setItems(names2, new DialogClickListener(this, 1)).show();
            return true;
        });
        head.addView(more, new LinearLayout.LayoutParams(dp(40), dp(44)));
        return head;
    }

    /** ActivityClickListener 13: the head tapped takes the page back to its top. */
    static void openCoinHeader(MainActivity a, View v) {
        SheetHolder h = a.coinPages.isEmpty() ? null : a.coinPages.get(a.coinPages.size() - 1);
        if (h != null) h.scroll.smoothScrollTo(0, 0);
    }

    /** ChainTask 1: the save star, filled while the coin is saved; name is its pool. */
    static void bindIcon(MainActivity a, String name, boolean compact, FrameLayout star, Views.Icon icon, TextView label) {
        boolean saved = a.book.isSaved(name);
        icon.setKind(saved ? "starfill" : "star");
        icon.setColor(saved ? Ui.PURPLE : Ui.DIM);
        label.setText(saved ? "Saved" : "Save");
        label.setVisibility(compact ? View.GONE : View.VISIBLE);
        star.setContentDescription(saved ? "Saved" : "Save");
    }

    /** MultiRunner 5: a tapped button gives a small bounce. */
    static void openCoinTapped(MainActivity a, View v) {
        if (!Picks.on()) return;
        v.animate().scaleX(1.18f).scaleY(1.18f).setDuration(90).withEndAction(
                () -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()).start();
    }

    /** DeferredTask 4: the top's first paint: the head line, the tiles, the figures, the position. */
    static void renderCoinTop(MainActivity a, Coin c, TextView line, CoinTop.Tiles tiles, CoinTop.Foot[] feet, LinearLayout position) {
        openCoinTap(a, c, line);
        fillCoinTop(a, tiles, c, feet, position);
        SheetHolder h = a.pageOf(c);
        if (h != null) runCoinFigures(h.figures);
    }

    /** TaskRunnable 12: the head's line under the symbol: the price and the market cap. */
    static void openCoinTap(MainActivity a, Coin c, TextView line) {
        if (line == null) return;
        String px = Double.isNaN(c.price) ? "" : Ui.price(c.price);
        String mc = Double.isNaN(c.mcap) ? "" : "MC " + Ui.usd(c.mcap);
        String name = c.name == null || c.name.equals(c.symbol) ? "" : c.name;
        line.setText(px.isEmpty() ? name : px + (mc.isEmpty() ? "" : "  \u00b7  " + mc) + (name.isEmpty() ? "" : "  \u00b7  " + name));
    }

    /** ClickRouter3 12: the tiles tapped: price and market cap swap places, and stay so. */
    static void openCoinCoin(MainActivity a, Coin c, TaskRunnable line, View v) {
        AppFeel.tick(v);
        SheetHolder h = a.pageOf(c);
        if (h == null) return;
        h.mcFirst = !h.mcFirst;
        a.getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("coinMcFirst", h.mcFirst).apply();
        fillCoinTop(a, h.tiles, c, new CoinTop.Foot[]{h.foot}, h.position);
        line.run();
    }

    /**
     * DispatchRunnable 7: the tiles from the coin (price or market cap, and the move), the foot's
     * Sell while it is held, and the practice position's line.
     */
    static void fillCoinTop(MainActivity a, CoinTop.Tiles tiles, Coin c, CoinTop.Foot[] feet, LinearLayout position) {
        SheetHolder h = a.pageOf(c);
        boolean mcFirst = h != null && h.mcFirst;
        String pv = Double.isNaN(c.price) ? "\u2014" : Ui.price(c.price), mv = Double.isNaN(c.mcap) ? "\u2014" : Ui.usd(c.mcap);
        String moves = (Double.isNaN(c.h1) ? "" : "1h " + Ui.pct(c.h1)) + (Double.isNaN(c.m5) ? "" : (Double.isNaN(c.h1) ? "" : "  \u00b7  ") + "5m " + Ui.pct(c.m5));
        int sign = Double.isNaN(c.change) ? 0 : (int) Math.signum(c.change);
        CoinTop.paint(a, tiles, sign,
                mcFirst ? "Market cap" : "Price", mcFirst ? mv : pv, mcFirst ? "Price " + pv : "MC " + mv,
                "24 hours", Double.isNaN(c.change) ? "\u2014" : Ui.pct(c.change), moves);
        if (a.live()) return;
        Book.Pos p = a.book.pos.get(c.pool);
        boolean holds = p != null && p.units > 0;
        for (CoinTop.Foot f : feet) {
            if (f == null) continue;
            f.holds = holds;
            f.paint.run();
        }
        if (h != null) paintQuickSell(a, h);
        position.removeAllViews();
        if (!holds) return;
        double worth = Double.isNaN(c.price) ? p.worth() : p.units * c.price, pnl = worth - p.cost;
        TextView t = Ui.text(a, "You hold " + Positions.units(p.units) + " " + c.symbol + "  \u00b7  " + Ui.money(worth), 13.5f, Ui.TEXT, false);
        position.addView(t);
        TextView g = Ui.medium(a, Ui.signedMoney(pnl) + (p.cost > 0 ? "  " + Ui.pct(pnl / p.cost * 100) : "") + " since you bought (practice)",
                12.5f, Math.abs(pnl) < 0.005 ? Ui.DIM : pnl < 0 ? Ui.RED : Ui.GREEN);
        position.addView(g);
    }

    /** ActivityRunner (default): a trade from the foot landed: the top paints again, then the exits. */
    static void openCoinRun(MainActivity a, Runnable paint) {
        paint.run();
        SheetHolder h = a.pageOf((Coin) ((DispatchRunnable) paint).fifth);
        if (h == null) return;
        if (a.live()) a.readHeld(h);
        else chartHolding(a, h.chart, h.coin, Double.NaN);
        a.paintExitLines();
    }

    /** RunDispatcher (default): the page's next tick; off screen it waits and asks again. */
    static void openCoinRun(TileRunnable tick) {
        if (!tick.activity.onScreen()) {
            Net.MAIN.postDelayed(new RunDispatcher(-1, tick), 3000);
            return;
        }
        tick.run();
    }

    /**
     * TileRunnable 0: one live tick. The coin takes the live price; when it moved, the price is
     * noted on the phone and the tiles, the head line, the figures and the chart's last bar follow.
     * The tick ends with its page.
     */
    static void openCoinUpdate(MainActivity a, Coin c, TextView line, DispatchRunnable fill, Runnable[] loop,
                               LinearLayout position, CoinTop.Tiles tiles, CoinTop.Foot[] feet) {
        SheetHolder h = a.pageOf(c);
        if (h == null || a.isFinishing()) return;
        ChainLive.watch(java.util.Collections.singletonList(c));
        double before = c.price;
        Object now = h.now.get();
        double px = now instanceof Double ? (Double) now : c.price;
        if (!Double.isNaN(px) && px != before) {
            c.price = px;
            a.book.note(c.pool, px);
            if (h.chart.touch < 0) fill.run();
            openCoinTap(a, c, line);
            runCoinFigures(h.figures);
            liveBar(h.chart, h.cur, px);
        }
        Net.MAIN.postDelayed(loop[0], 1000);
    }

    /** CoinSupplier: the price now; the live feed's when it has one. */
    static Object loadCoinValue(Coin c) {
        return ChainLive.apply(c) ? (Object) c.price : null;
    }

    /** CoinStepSupplier: the live price, else the last one known. */
    static Object loadCoinStep(Coin c, CoinSupplier live) {
        Object v = live.get();
        return v != null ? v : (Object) c.price;
    }

    /**
     * DispatchRunnable 8: every 30 s while the page shows (at once when it opens without them), the
     * pool's market figures and age are read again (MainActivity.multi) and the top paints with
     * them; slot counts the reads that failed in a row.
     */
    static void loadCoin(Coin c, MainActivity a, String pool, int[] slot, Runnable[] again) {
        SheetHolder h = a.pageOf(c);
        if (h == null) return;
        if (a.onScreen()) a.multi(java.util.Collections.singletonList(pool), coins -> {
            for (Coin f : coins) {
                if (!pool.equals(f.pool)) continue;
                if (!Double.isNaN(f.mcap)) c.mcap = f.mcap;
                if (!Double.isNaN(f.liquidity)) c.liquidity = f.liquidity;
                if (!Double.isNaN(f.volume)) c.volume = f.volume;
                if (!Double.isNaN(f.change)) c.change = f.change;
                if (!Double.isNaN(f.h1)) c.h1 = f.h1;
                if (!Double.isNaN(f.m5)) c.m5 = f.m5;
                if (!Double.isNaN(f.h6)) c.h6 = f.h6;
                if (f.createdAt > 0) c.createdAt = f.createdAt;
                c.buys = f.buys;
                c.sells = f.sells;
                if (!ChainLive.settling(c) && !Double.isNaN(f.price)) c.price = f.price;
                SheetHolder still = a.pageOf(c);
                if (still != null) renderCoinTop(a, c, still.price, still.tiles, new CoinTop.Foot[]{still.foot}, still.position);
            }
            // Reads that bring nothing back space out, up to three minutes apart.
            slot[0] = coins.isEmpty() ? Math.min(5, slot[0] + 1) : 0;
        });
        Net.MAIN.postDelayed(again[0], 30_000L * (1 + slot[0]));
    }

    /** ListTask 2: the figures under the tiles paint again. */
    static void runCoinFigures(ArrayList figures) {
        for (Object r : figures) ((Runnable) r).run();
    }

    /** ArgsTask 20: one figure under the tiles, by its key. */
    static void coinFiguresFill(String key, TextView value, TextView label, Coin c) {
        switch (key) {
            case "mc": value.setText(Double.isNaN(c.mcap) ? "\u2014" : Ui.usd(c.mcap)); label.setText("Market cap"); break;
            case "liq": value.setText(Double.isNaN(c.liquidity) ? "\u2014" : Ui.usd(c.liquidity)); label.setText("Liquidity"); break;
            case "vol": value.setText(Double.isNaN(c.volume) ? "\u2014" : Ui.usd(c.volume)); label.setText("Volume 24h"); break;
            case "tx": value.setText(c.buys + c.sells == 0 ? "\u2014" : c.buys + " / " + c.sells); label.setText("Buys / sells"); break;
            default: value.setText(c.age()); label.setText("Age"); break;
        }
    }

    /** ClickDispatcher2 9: an info dot's words, in a tip by it. */
    static void infoDotStatic(String text, View v) {
        AppFeel.tick(v);
        Picks.tip(v, text);
    }

    /** MenuClickListener 10: what the figures say about this coin, in plain words. */
    static void meanHintTap(MainActivity a, Coin c, View v) {
        LinearLayout s = a.openSheet();
        TextView t = Ui.text(a, "What the numbers say about " + c.symbol, 18, 0xFFB8B8B8, true);
        t.setPadding(a.dp(6), 0, 0, a.dp(8));
        s.addView(t);
        List<String> lines = new ArrayList<>();
        if (!Double.isNaN(c.mcap)) lines.add("Market cap " + Ui.usd(c.mcap) + ": what every " + c.symbol + " there is would cost at today's price.");
        if (!Double.isNaN(c.liquidity)) {
            String depth = !Double.isNaN(c.mcap) && c.mcap > 0 ? " That is " + String.format(Locale.US, "%.1f", c.liquidity / c.mcap * 100) + "% of the market cap." : "";
            lines.add("Liquidity " + Ui.usd(c.liquidity) + ": the money in the pool. A sell much bigger than a few percent of it moves the price against you." + depth);
        }
        if (!Double.isNaN(c.volume)) lines.add("Volume " + Ui.usd(c.volume) + ": what changed hands in the last 24 hours.");
        if (c.buys + c.sells > 0) lines.add(c.buys + " buys and " + c.sells + " sells in 24 hours. Almost no sells can mean nobody is able to sell.");
        if (c.createdAt > 0) lines.add("The pool is " + c.age() + " old. Most coins that fail do so in their first hours.");
        if (lines.isEmpty()) lines.add("The market figures for this coin haven't come in yet.");
        for (String l : lines) {
            TextView m = Ui.text(a, l, 14, Ui.TEXT, false);
            m.setSingleLine(false);
            m.setPadding(a.dp(6), a.dp(6), a.dp(6), a.dp(6));
            s.addView(m);
        }
    }

    // ---- the picture, the mint box, the link -----------------------------------------------------

    /** CoinClickListener 0: the coin's picture, as big as the window allows; a tap closes it. */
    static void coinImageClicked(MainActivity a, ImageView small, Coin c, View v) {
        FrameLayout over = new FrameLayout(a);
        over.setBackgroundColor(0xE6000000);
        over.setOnClickListener(x -> { if (a.isTop(over)) a.pop(); });
        int side = Math.min(a.getResources().getDisplayMetrics().widthPixels, a.getResources().getDisplayMetrics().heightPixels) - a.dp(48);
        ImageView big = Views.circle(a);
        big.setImageDrawable(small.getDrawable());
        Img.into(big, c.image, side, c.mint, c.symbol);
        over.addView(big, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
        TextView name = Ui.text(a, c.name == null ? c.symbol : c.name, 16, 0xFFB8B8B8, true);
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        np.bottomMargin = a.dp(48);
        over.addView(name, np);
        a.pushOver(over);
    }

    /**
     * CoinClickListener 1: the mint box: the coin's name and address to copy, its page on Solscan,
     * and its last 24 hours in a line to scrub (price, time and move read out above it).
     */
    static void mintBox(MainActivity a, ImageView pic, Coin c, View v) {
        LinearLayout s = a.openSheet();
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView p = Views.circle(a);
        Img.into(p, c.image, a.dp(40), c.mint, c.symbol);
        head.addView(p, new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
        LinearLayout names = a.column();
        names.setPadding(a.dp(10), 0, 0, 0);
        names.addView(Ui.text(a, c.symbol, 17, 0xFFB8B8B8, true));
        names.addView(Ui.text(a, c.name == null ? "" : c.name, 12.5f, Ui.DIM, false));
        head.addView(names, new LinearLayout.LayoutParams(0, -2, 1f));
        s.addView(head);
        boolean hasMint = c.mint != null && !c.mint.isEmpty();
        TextView addr = Ui.text(a, hasMint ? c.mint : "This coin's address isn't known here.", 12.5f, Ui.TEXT, false);
        addr.setSingleLine(false);
        addr.setPadding(0, a.dp(12), 0, a.dp(8));
        s.addView(addr);
        if (hasMint) {
            LinearLayout row = new LinearLayout(a);
            TextView copy = Ui.hollowButton(a, "Copy address", Ui.PURPLE);
            copy.setGravity(Gravity.CENTER);
            copy.setOnClickListener(new MenuClickListener(a, c, 0));
            TextView scan = Ui.hollowButton(a, "Solscan", Ui.TEXT);
            scan.setGravity(Gravity.CENTER);
            scan.setOnClickListener(x -> openLink(a, "https://solscan.io/token/" + c.mint));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
            cp.rightMargin = a.dp(8);
            row.addView(copy, cp);
            row.addView(scan, new LinearLayout.LayoutParams(0, -2, 1f));
            s.addView(row);
        }
        // The last day, hour by hour; scrubbing it reads out the price, the time and the move.
        LinearLayout read = new LinearLayout(a);
        read.setPadding(0, a.dp(14), 0, a.dp(4));
        TextView px = Ui.medium(a, "Last 24 hours", 14, 0xFFB8B8B8), at = Ui.text(a, "", 12.5f, Ui.DIM, false),
                mv = Ui.medium(a, "", 13, Ui.DIM);
        read.addView(px, new LinearLayout.LayoutParams(0, -2, 1f));
        read.addView(at, new LinearLayout.LayoutParams(-2, -2));
        read.addView(mv, new LinearLayout.LayoutParams(-2, -2));
        mv.setPadding(a.dp(10), 0, 0, 0);
        s.addView(read);
        Views.Chart mini = new Views.Chart(a);
        ScrubData data = new ScrubData(c);
        mini.scrub = new MultiCallback(data, px, at, mv, 0);
        mini.setTag(data);
        s.addView(mini, new LinearLayout.LayoutParams(-1, a.dp(120)));
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/pools/" + c.pool
                + "/ohlcv/hour?aggregate=1&limit=24&currency=usd", null, new DoneDispatch2(new double[2][], 14, mini));
    }

    /** DoneDispatch2 14: the mint box's last 24 hours; without an answer the line stays empty and says so. */
    static void loadChartError(double[][] rows, Views.Chart mini, String body, Exception err) {
        double[][] r = chartRows(body);
        ScrubData data = (ScrubData) mini.getTag();
        if (r == null || r[BAR_C].length < 2) {
            mini.setContentDescription("The last 24 hours couldn't be read.");
            return;
        }
        rows[0] = r[BAR_T];
        rows[1] = r[BAR_C];
        data.prices = r[BAR_C];
        data.times = new long[r[BAR_T].length];
        for (int i = 0; i < data.times.length; i++) data.times[i] = (long) r[BAR_T][i];
        mini.set(r[BAR_C]);
    }

    /** MultiCallback (Views.Scrub): the mint box's line scrubbed: the price, its hour and the move since the start. */
    static void openCoinFigures(ScrubData data, TextView px, TextView at, TextView mv, int i) {
        if (i < 0 || i >= data.prices.length) {
            px.setText("Last 24 hours");
            at.setText("");
            double first = data.prices.length > 1 ? data.prices[0] : Double.NaN, last = data.prices.length > 1 ? data.prices[data.prices.length - 1] : Double.NaN;
            double m = first > 0 ? (last / first - 1) * 100 : Double.NaN;
            mv.setText(Double.isNaN(m) ? "" : Ui.pct(m));
            mv.setTextColor(Ui.moveColor(m));
            return;
        }
        double first = data.prices[0], p = data.prices[i];
        px.setText(Ui.price(p));
        at.setText(new java.text.SimpleDateFormat("EEE HH:mm", Locale.US).format(new java.util.Date(data.times[i])));
        double m = first > 0 ? (p / first - 1) * 100 : Double.NaN;
        mv.setText(Double.isNaN(m) ? "" : Ui.pct(m));
        mv.setTextColor(Ui.moveColor(m));
    }

    /** MenuClickListener 8: the coin's page on DexScreener, in the browser. */
    static void openCoinView(MainActivity a, Coin c, View v) {
        openLink(a, "https://dexscreener.com/solana/" + (c.mint != null && !c.mint.isEmpty() ? c.mint : c.pool));
    }

    private static void openLink(MainActivity a, String url) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (Exception e) {
            Picks.Note.make(a, "No browser to open it in.", Toast.LENGTH_SHORT).show();
        }
    }

    // ---- the page's sections -------------------------------------------------------------------

    /** ViewClick 1: a section's tab: it lights, and the holder shows that section. */
    static void openCoinTabs(MainActivity a, LinearLayout tabs, TextView tab, FrameLayout holder, View v) {
        AppFeel.tick(v);
        Coin c = (Coin) holder.getTag();
        SheetHolder h = a.pageOf(c);
        if (h != null) h.tab = (String) tab.getTag();
        openCoinLayout(a, holder, c);
    }

    /** TaskRunnable 11: builds the section picked (holders at first) into the holder, and lights its tab. */
    static void openCoinLayout(MainActivity a, FrameLayout holder, Coin c) {
        SheetHolder h = a.pageOf(c);
        String key = h == null ? COIN_TABS[0][0] : h.tab;
        if (h != null) {
            for (int i = 0; i < h.tabs.getChildCount(); i++) {
                TextView t = (TextView) h.tabs.getChildAt(i);
                boolean on = key.equals(t.getTag());
                t.setTextColor(on ? 0xFFB8B8B8 : Ui.DIM);
                t.setBackground(on ? Ui.selected(a, 8) : null);
            }
        }
        holder.removeAllViews();
        LinearLayout box = a.column();
        box.setPadding(a.dp(14), a.dp(8), a.dp(14), 0);
        switch (key) {
            case "creator": box.addView(Creators.card(a, c)); break;
            case "chat": box.addView(Chat.card(a, c)); break;
            case "why": box.addView(Trader.theses(a, c)); break;
            case "trades": loadTape(a, box, h == null ? null : h.chart, c); break;
            default: {
                LinearLayout about = a.column();
                box.addView(Holders.card(a, c, about));
                LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
                ap.topMargin = a.dp(10);
                box.addView(about, ap);
            }
        }
        holder.addView(box, new FrameLayout.LayoutParams(-1, -2));
    }

    /** ViewClickListener 14: "Read this again": the section shown is built afresh. */
    static void openCoinClick(MainActivity a, Coin c, TaskRunnable build, FrameLayout holder, View v) {
        AppFeel.tick(v);
        build.run();
    }

    /**
     * ClickRouter 9: the head's sections button: the page scrolls to the tabs; a second tap within
     * two seconds takes it back to the top.
     */
    static void openCoinLong(MainActivity a, long[] lastTap, ScrollView sv, SheetHolder h, View target, View v) {
        long now = SystemClock.uptimeMillis();
        ScrollView scroll = sv != null ? sv : h.scroll;
        View to = target != null ? target : h.tabs;
        if (now - lastTap[0] < 2000) {
            lastTap[0] = 0;
            scroll.smoothScrollTo(0, 0);
            return;
        }
        lastTap[0] = now;
        Net.MAIN.post(new MultiRunner(scroll, 10, new ScrollOffsetSupplier(a, to, scroll)));
    }

    /** ScrollOffsetSupplier: where a view sits in its page's scroll, a little above it. */
    static int openCoinScroll(MainActivity a, View target, ScrollView sv) {
        int y = 0;
        for (View v = target; v != null && v != sv; v = v.getParent() instanceof View ? (View) v.getParent() : null) y += v.getTop();
        return Math.max(0, y - a.dp(8));
    }

    /** MultiRunner 10: scrolls to where the supplier says. */
    static void openCoinScroll(ScrollView sv, java.util.function.IntSupplier y) {
        sv.smoothScrollTo(0, y.getAsInt());
    }

    /** The trades tab: the pool's trades over $100, newest first; they go on the chart as markers too. */
    static void loadTape(MainActivity a, LinearLayout box, Look.AxisChart chart, Coin c) {
        box.addView(a.status("Reading the trades\u2026"));
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/pools/" + c.pool
                + "/trades?trade_volume_in_usd_greater_than=100", null, new DoneDispatcher(a, box, chart, 8));
    }

    /** DoneDispatcher 8: the trades tape, and the big ones as the chart's markers. */
    static void loadTapeFailed(MainActivity a, LinearLayout box, Look.AxisChart chart, String body, Exception err) {
        box.removeAllViews();
        JSONArray data;
        try { data = new JSONObject(body).getJSONArray("data"); }
        catch (Exception e) { box.addView(a.status("The trades couldn't be read right now.")); return; }
        if (data.length() == 0) { box.addView(a.status("No trades over $100 lately.")); return; }
        List<Look.AxisChart.Swap> swaps = new ArrayList<>();
        for (int i = 0; i < data.length() && i < 60; i++) {
            JSONObject at = data.optJSONObject(i) == null ? null : data.optJSONObject(i).optJSONObject("attributes");
            if (at == null) continue;
            boolean buy = "buy".equals(at.optString("kind"));
            double usd = Coin.num(at, "volume_in_usd");
            long when = 0;
            try { when = java.time.OffsetDateTime.parse(at.optString("block_timestamp")).toInstant().toEpochMilli(); } catch (Exception ignored) {}
            String who = Xray.shortAddr(at.optString("tx_from_address"));
            if (when > 0) {
                Look.AxisChart.Swap s = new Look.AxisChart.Swap();
                s.at = when; s.usd = usd; s.buy = buy; s.who = who;
                swaps.add(s);
            }
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, a.dp(7), 0, a.dp(7));
            row.addView(Ui.medium(a, buy ? "Buy" : "Sell", 13.5f, buy ? Ui.GREEN : Ui.RED), new LinearLayout.LayoutParams(a.dp(48), -2));
            row.addView(Ui.medium(a, Double.isNaN(usd) ? "\u2014" : Ui.money(usd), 13.5f, 0xFFB8B8B8), new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(Ui.text(a, who, 12.5f, Ui.DIM, false));
            TextView ago = Ui.text(a, when > 0 ? ago(when) : "", 12, Ui.DIM, false);
            ago.setPadding(a.dp(10), 0, 0, 0);
            row.addView(ago);
            String wallet = at.optString("tx_from_address");
            if (Xray.valid(wallet)) row.setOnClickListener(x -> Xray.open(a, wallet));
            box.addView(row);
        }
        if (chart != null) {
            chart.swaps = swaps;
            chart.invalidate();
        }
    }

    // ---- safety ----------------------------------------------------------------------------------

    /** RugDoneDispatcher 0: the safety line from a verdict. */
    static void openCoinVerdict(MainActivity a, LinearLayout box, Rug.Verdict v) {
        box.removeAllViews();
        int col = "danger".equals(v.level) ? Ui.RED : "warn".equals(v.level) ? 0xFFE5A13A : "clear".equals(v.level) ? Ui.GREEN : Ui.MUTED;
        View dot = new View(a);
        dot.setBackground(Ui.box(a, col, col, 999));
        box.addView(dot, new LinearLayout.LayoutParams(a.dp(9), a.dp(9)));
        LinearLayout words = a.column();
        words.setPadding(a.dp(10), 0, 0, 0);
        words.addView(Ui.medium(a, Rug.headline(v), 14, v.alarm() ? col : 0xFFB8B8B8));
        Coin c = box.getTag() instanceof Coin ? (Coin) box.getTag() : null;
        boolean canDeep = c != null && c.mint != null && !c.mint.isEmpty();
        words.addView(Ui.text(a, v.deep || !canDeep ? "Safety check  \u00b7  tap for the details"
                : "Quick safety read  \u00b7  the full check is running", 12, Ui.DIM, false));
        box.addView(words, new LinearLayout.LayoutParams(0, -2, 1f));
        box.addView(new Views.Icon(a, "chev", Ui.DIM), new LinearLayout.LayoutParams(a.dp(18), a.dp(18)));
    }

    /** RugDoneDispatcher 1: the safety sheet: every finding, worst first, and what couldn't be checked. */
    static void rugSheetShow(MainActivity a, LinearLayout box, Rug.Verdict v) {
        openCoinVerdict(a, box, v);
        LinearLayout s = a.openSheet();
        TextView t = Ui.text(a, Rug.headline(v), 18, v.alarm() ? Ui.RED : 0xFFB8B8B8, true);
        t.setSingleLine(false);
        t.setPadding(a.dp(6), 0, 0, a.dp(8));
        s.addView(t);
        LinearLayout list = a.column();
        for (Rug.Flag f : v.flags) {
            LinearLayout row = a.column();
            row.setPadding(a.dp(6), a.dp(8), a.dp(6), a.dp(8));
            int col = f.sev == Rug.SEVERE ? Ui.RED : f.sev == Rug.HIGH ? 0xFFE5A13A : Ui.MUTED;
            row.addView(Ui.medium(a, f.label, 15, col));
            TextView why = Ui.text(a, f.why, 13, Ui.TEXT, false);
            why.setSingleLine(false);
            why.setPadding(0, a.dp(3), 0, 0);
            row.addView(why);
            list.addView(row);
        }
        if (v.flags.isEmpty()) list.addView(Ui.text(a, "Nothing checkable looks wrong.", 14, Ui.TEXT, false));
        if (!v.unknown.isEmpty()) {
            TextView u = Ui.text(a, "Couldn't be checked: " + android.text.TextUtils.join(", ", v.unknown) + ". Unknown is not the same as safe.", 12.5f, Ui.DIM, false);
            u.setSingleLine(false);
            u.setPadding(a.dp(6), a.dp(12), a.dp(6), 0);
            list.addView(u);
        }
        ScrollView sv = new ScrollView(a);
        sv.addView(list);
        s.addView(sv, new LinearLayout.LayoutParams(-1, Math.min(a.dp(440), a.getResources().getDisplayMetrics().heightPixels * 2 / 3)));
    }

    // ---- your holdings (live) ------------------------------------------------------------------

    /** Live: the wallet's holdings for the position line and the foot, and for the chart's exits. */
    void readHeld(SheetHolder h) {
        String me = Wallet.address();
        if (me == null || h.coin.mint == null || h.coin.mint.isEmpty()) return;
        Runnable[] again = new Runnable[1];
        again[0] = () -> { if (stack.contains(h.page)) readHeld(h); };
        TextView line = Ui.text(this, "", 13.5f, Ui.TEXT, false);
        Chain.holdings(me, new HoldingsSentHandler(this, line, h.coin, h.foot.paint, again, h.position));
        Chain.holdings(me, new MultiCallback(this, h.chart, h.coin, new Runnable[]{h.chart::invalidate}, 0));
    }

    /** HoldingsSentHandler (holdings): the position line and the foot's Sell from the wallet; no answer asks again in 20 s. */
    static void openCoinRunnable(MainActivity a, TextView line, Coin c, Runnable paintFoot, Runnable[] again, LinearLayout position, JSONObject u) {
        if (u == null) { Net.MAIN.postDelayed(again[0], 20_000); return; }
        JSONObject b = u.optJSONObject(c.mint);
        double units = b == null ? 0 : b.optDouble("uiAmount", 0);
        SheetHolder h = a.pageOf(c);
        if (h != null) { h.foot.holds = units > 0; paintFoot.run(); paintQuickSell(a, h); }
        position.removeAllViews();
        if (!(units > 0)) return;
        double worth = Double.isNaN(c.price) ? Double.NaN : units * c.price, entry = a.book.liveEntry(c.mint);
        line.setText("You hold " + Positions.units(units) + " " + c.symbol + (Double.isNaN(worth) ? "" : "  \u00b7  " + Ui.money(worth)));
        position.addView(line);
        if (!Double.isNaN(entry) && entry > 0 && !Double.isNaN(c.price)) {
            double pnl = (c.price - entry) * units;
            position.addView(Ui.medium(a, Ui.signedMoney(pnl) + "  " + Ui.pct((c.price / entry - 1) * 100) + " from your entry",
                    12.5f, Math.abs(pnl) < 0.005 ? Ui.DIM : pnl < 0 ? Ui.RED : Ui.GREEN));
        }
    }

    /** MultiCallback (holdings): the wallet's amount of this coin on the chart, for the exits' dollar figures. */
    static void openCoinObject(MainActivity a, Look.AxisChart chart, Coin c, Runnable[] paint, JSONObject u) {
        JSONObject b = u == null ? null : u.optJSONObject(c.mint);
        chartHolding(a, chart, c, b == null ? 0 : b.optDouble("uiAmount", 0));
        for (Runnable r : paint) r.run();
    }

    /** The held amount and its cost on a chart: the practice position, or units held live (NaN: practice). */
    static void chartHolding(MainActivity a, Look.AxisChart chart, Coin c, double liveUnits) {
        if (!Double.isNaN(liveUnits)) {
            double entry = a.book.liveEntry(c.mint);
            chart.usdK = liveUnits > 0 ? liveUnits : Double.NaN;
            chart.exAmt = liveUnits > 0 && entry > 0 ? liveUnits * entry : Double.NaN;
        } else {
            Book.Pos p = a.book.pos.get(c.pool);
            chart.usdK = p != null && p.units > 0 ? p.units : Double.NaN;
            chart.exAmt = p != null && p.units > 0 ? p.cost : Double.NaN;
        }
        chart.invalidate();
    }

    // ---- the chart ---------------------------------------------------------------------------

    /**
     * ArgsTask 19: the chart's controls (ranges, the quick buy, indicators, colours, drawing,
     * markers, more), the caption, the scrub read-out in the tiles, then the first read.
     */
    static void openCoinChart(MainActivity a, Coin c, LinearLayout controls, Look.AxisChart chart) {
        SheetHolder h = a.pageOf(c);
        if (h == null) return;
        ChartCursor cur = h.cur;
        ChartConfig cfg = h.cfg;

        android.widget.HorizontalScrollView strip = new android.widget.HorizontalScrollView(a);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(a);
        chips.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(4));
        int at = 0;
        for (int i = 0; i < CHART_RANGES.length; i++) {
            TextView chip = Journal.chip(a, CHART_RANGES[i][1], CHART_RANGES[i][0].equals(cur.range[0]));
            chip.setTag(CHART_RANGES[i][0]);
            chip.setOnClickListener(new ViewClickListener(a, strip, chart, chip, 13));
            chips.addView(chip, Journal.gap(a));
            if (CHART_RANGES[i][0].equals(cur.range[0])) at = i;
        }
        strip.addView(chips);
        controls.addView(strip);

        LinearLayout row = new LinearLayout(a);
        row.setPadding(a.dp(12), a.dp(2), a.dp(12), a.dp(2));
        // The quick buy: the Flash Buy amount, bought at a tap, and marked on the chart; the quick
        // sell beside it while the coin is held.
        String[] words = {"\u26A1 ", ""};
        TextView buy = Drawings.chip(a, "");
        TextView sell = Drawings.chip(a, "");
        TextView ind = Drawings.chip(a, "Indicators");
        TextView colours = Drawings.chip(a, "Colours");
        TextView drawBtn = Drawings.chip(a, "Draw");
        TextView marks = Drawings.chip(a, "On chart");
        TextView more = Drawings.chip(a, "More");
        for (TextView t : new TextView[]{buy, sell, ind, colours, drawBtn, marks, more}) row.addView(t, Drawings.gap(a));
        controls.addView(Journal.strip(a, row));
        cur.caption = Ui.text(a, "", 11.5f, Ui.DIM, false);
        cur.caption.setPadding(a.dp(16), a.dp(2), a.dp(16), a.dp(4));
        BundleTask paint = new BundleTask(a, buy, chart, ind, strip, marks, cur.caption);
        LinearLayout rail = Drawings.rail(a, chart, chart::invalidate);
        rail.setVisibility(View.GONE);
        controls.addView(rail);
        controls.addView(cur.caption);

        MultiRunnable amount = new MultiRunnable(2, a, words, buy);
        amount.run();
        buy.setOnClickListener(new ViewClickListener(a, words, chart, amount, 12));
        sell.setOnClickListener(new MenuClickListener(a, c, 12));
        h.quickSell = sell;
        paintQuickSell(a, h);
        ind.setOnClickListener(new ClickRouter3(11, a, chart, paint));
        colours.setOnClickListener(new ChartActivityClickListener(chart, a));
        drawBtn.setTag(rail);
        drawBtn.setOnClickListener(new ActionClickListener4(drawBtn, 20, paint));
        marks.setOnClickListener(new ClickRouter(a, chart, cfg, cur.range, cur, 5));
        more.setOnClickListener(new ClickRouter(a, cur.range, chart, c, more, 7));
        paint.run();
        Net.MAIN.post(new DeferredRunner(a, strip, at, 6));

        // Scrubbing reads the bar out in the tiles; lifting the finger gives them back.
        chart.scrub = new ScrubCallback(cur.series, new ViewTask(h.tiles.aV, 0), h.tiles.aV, c, h.tiles.bV,
                new PriceFunction(), h.tiles.aS, cur.range, cur.live, chart);
        chart.refreshSwaps = new ActionRunner2(c, 20, chart);
        Chat.ON_THESES.put(c.pool, chart.refreshSwaps);
        a.exitLines(chart, c);
        chartHolding(a, chart, c, Double.NaN);
        cur.draw = new DispatchRunnable(a, c, cur.live, chart, cur.series);
        chart.needOlder = () -> readOlder(chart, cur);
        // The first read: the range's bars.
        new DeferredTask(a, cur.range, c, cur.live, chart, cur.series).run();
    }

    /** DeferredRunner 6: the range strip shows the picked chip. */
    static void openCoinScroll(MainActivity a, android.widget.HorizontalScrollView strip, int at) {
        View chips = strip.getChildCount() > 0 ? strip.getChildAt(0) : null;
        if (!(chips instanceof ViewGroup) || at >= ((ViewGroup) chips).getChildCount()) return;
        View chip = ((ViewGroup) chips).getChildAt(at);
        strip.smoothScrollTo(Math.max(0, chip.getLeft() - a.dp(24)), 0);
    }

    /** ViewClickListener 13: a range picked: it is kept for every coin, and its bars are read. */
    static void openCoinScrollClick(MainActivity a, android.widget.HorizontalScrollView strip, Look.AxisChart chart, TextView chip, View v) {
        AppFeel.tick(v);
        ChartCursor cur = (ChartCursor) chart.getTag();
        String key = (String) chip.getTag();
        if (key.equals(cur.range[0]) && cur.series[BAR_C].length > 1) return;
        cur.range[0] = key;
        ChartConfig cfg = chartSettings(a);
        cfg.range = key;
        saveChartSettings(a, cfg);
        ViewGroup chips = (ViewGroup) strip.getChildAt(0);
        for (int i = 0; i < chips.getChildCount(); i++) Journal.paint(a, (TextView) chips.getChildAt(i), chips.getChildAt(i) == chip);
        new DeferredTask(a, cur.range, cur.coin, cur.live, chart, cur.series).run();
    }

    /**
     * ViewClickListener 12: the chart's quick buy: the Flash Buy amount of its coin, now; the buy
     * shows on the chart, and the button its amount again (MultiRunnable 2, between words).
     */
    static void openCoinTap(MainActivity a, String[] words, Look.AxisChart chart, MultiRunnable amount, View v) {
        AppFeel.tick(v);
        ChartCursor cur = (ChartCursor) chart.getTag();
        a.flashBuy(cur.coin);
        amount.run();
        openCoinSheet(cur.coin, chart);
        SheetHolder h = a.pageOf(cur.coin);
        if (h != null && !a.live()) fillCoinTop(a, h.tiles, h.coin, new CoinTop.Foot[]{h.foot}, h.position);
    }

    /** The chart's quick sell (MenuClickListener 12): the sell share, shown while the coin is held. */
    static void paintQuickSell(MainActivity a, SheetHolder h) {
        if (h.quickSell == null) return;
        h.quickSell.setText("\u26A1 Sell " + a.sellPct() + "%");
        h.quickSell.setVisibility(h.foot.holds ? View.VISIBLE : View.GONE);
    }

    /** ActionClickListener4 20: Draw shows or hides the drawing rail; showing it puts the chart in touch
     *  mode (only there does a tap place the tool's shape), leaving it disarms the tool. */
    static void openCoinSelect(TextView drawBtn, BundleTask paint, View v) {
        View rail = (View) drawBtn.getTag();
        boolean show = rail.getVisibility() != View.VISIBLE;
        rail.setVisibility(show ? View.VISIBLE : View.GONE);
        Look.AxisChart chart = (Look.AxisChart) paint.view;
        if (!show) chart.draw.tool = null;
        else chart.tvTouch = true;
        Drawings.on(paint.activity, drawBtn, show);
        paint.run();
    }

    /**
     * BundleTask 2: the chart's controls paint from its state: the quick buy's amount, how many
     * indicators are on, the markers, the picked range, and the caption.
     */
    static void x3(MainActivity a, TextView buy, Look.AxisChart chart, TextView ind, android.widget.HorizontalScrollView strip,
                   TextView marks, TextView caption) {
        ChartCursor cur = (ChartCursor) chart.getTag();
        buy.setText("\u26A1 " + Extras.label(a));
        int n = (chart.showMa ? 1 : 0) + (chart.showVol ? 1 : 0) + (chart.scale != 0 ? 1 : 0);
        ind.setText(n == 0 ? "Indicators" : "Indicators \u00b7 " + n);
        Drawings.on(a, ind, n > 0);
        Drawings.on(a, marks, chart.showSwaps);
        ViewGroup chips = (ViewGroup) strip.getChildAt(0);
        for (int i = 0; i < chips.getChildCount(); i++) Journal.paint(a, (TextView) chips.getChildAt(i), cur.range[0].equals(chips.getChildAt(i).getTag()));
        openCoinStrings(a, cur.range, caption, chart);
    }

    /** ArgsTask 18: the caption under the chart: the range, the kind, where the bars came from. */
    static void openCoinStrings(MainActivity a, String[] range, TextView caption, Look.AxisChart chart) {
        ChartCursor cur = (ChartCursor) chart.getTag();
        String[] r = chartRange(range[0]);
        String src = "jup".equals(cur.source[0]) ? "Jupiter" : "gecko".equals(cur.source[0]) ? "GeckoTerminal"
                : "phone".equals(cur.source[0]) ? "prices this phone noted" : "";
        if (cur.series[BAR_C].length < 2) {
            caption.setText(src.isEmpty() ? "Reading the chart\u2026" : "No chart for this coin right now.");
            return;
        }
        caption.setText((r == null ? "" : r[1] + " ") + (chart.candles ? "candles" : "line") + "  \u00b7  "
                + cur.series[BAR_C].length + " bars" + (src.isEmpty() ? "" : "  \u00b7  " + src));
    }

    /** ClickRouter 5: your trades, theses and big trades on the chart, or off it. */
    static void openCoinNews(MainActivity a, Look.AxisChart chart, ChartConfig cfg, String[] range, ChartCursor cur, View v) {
        AppFeel.tick(v);
        cfg.markers = !cfg.markers;
        ChartConfig saved = chartSettings(a);
        saved.markers = cfg.markers;
        saveChartSettings(a, saved);
        chart.showSwaps = cfg.markers;
        openCoinSheet(cur.coin, chart);
        Drawings.on(a, (TextView) v, cfg.markers);
        Picks.Note.make(a, cfg.markers ? "Trades and theses show on the chart." : "The chart shows the price only.", Toast.LENGTH_SHORT).show();
    }

    /** ActionRunner2 20: the chart's markers again: your trades in this coin and the coin's theses. */
    static void openCoinSheet(Coin c, Look.AxisChart chart) {
        MainActivity a = (MainActivity) chart.getContext();
        List<Look.AxisChart.Mark> marks = new ArrayList<>();
        List<Look.AxisChart.Thesis> theses = new ArrayList<>();
        if (chart.showSwaps) {
            for (Book.Trade t : a.book.trades) {
                if (!c.pool.equals(t.pool) && (c.mint == null || !c.mint.equals(t.mint))) continue;
                Look.AxisChart.Mark m = new Look.AxisChart.Mark();
                m.at = t.at;
                m.buy = t.side.endsWith("buy");
                m.pnl = t.pnl;
                marks.add(m);
            }
            List<Look.AxisChart.Thesis> said = Chat.THESES.get(c.pool);
            if (said != null) theses.addAll(said);
        }
        chart.marks = marks;
        chart.theses = theses;
        chart.invalidate();
    }

    /** DeferredTask 3: reads the range's bars: Jupiter's chart by mint, else GeckoTerminal's candles by pool. */
    static void loadChart(MainActivity a, String[] range, Coin c, double[] live, Look.AxisChart chart, double[][] series) {
        ChartCursor cur = (ChartCursor) chart.getTag();
        String[] r = chartRange(range[0]);
        if (r == null) r = chartRange("15m");
        cur.key = c.pool + "|" + r[0] + "|" + SystemClock.uptimeMillis();
        cur.gen[0]++;
        live[2] = Double.parseDouble(r[5]);
        chart.barMs = (long) live[2];
        chart.olderBusy = false;
        chart.olderDone = false;
        if (cur.caption != null && cur.series[BAR_C].length < 2) cur.caption.setText("Reading the chart\u2026");
        if (c.mint != null && !c.mint.isEmpty()) {
            Net.get(jupChartUrl(c.mint, r, System.currentTimeMillis(), CHART_BARS), null,
                    new ChartDoneListener(cur.key, chart, (long) live[2], live, series));
        } else {
            Net.get(geckoChartUrl(c.pool, r, 0, CHART_BARS), null,
                    new RuleDoneListener(cur.key, chart, live[2], c, series, cur.draw));
        }
        // The next range's bars are asked for too, so that a switch draws from Net's cache.
        String[] next = null;
        for (int i = 0; i + 1 < CHART_RANGES.length; i++) if (CHART_RANGES[i] == r) next = CHART_RANGES[i + 1];
        if (next != null) Net.get(c.mint != null && !c.mint.isEmpty() ? jupChartUrl(c.mint, next, System.currentTimeMillis(), CHART_BARS)
                : geckoChartUrl(c.pool, next, 0, CHART_BARS), null, new DoneDispatch(11, c.pool + "|" + next[0]));
    }

    /** DoneDispatch 11: the next range read ahead; only a failure is worth a line in the log. */
    static void chartReadFailed(String key, String body, Exception err) {
        if (body == null) Log.i("Raldaria", "chart read ahead failed: " + key + (err == null ? "" : " " + err.getMessage()));
    }

    static String jupChartUrl(String mint, String[] r, long toMs, int bars) {
        return "https://datapi.jup.ag/v2/charts/" + mint + "?interval=" + r[2] + "&to=" + (toMs / 60_000 * 60_000)
                + "&candles=" + bars + "&type=price&quote=usd";
    }

    static String geckoChartUrl(String pool, String[] r, long beforeMs, int bars) {
        return "https://api.geckoterminal.com/api/v2/networks/solana/pools/" + pool + "/ohlcv/" + r[3] + "?aggregate=" + r[4]
                + "&limit=" + bars + "&currency=usd" + (beforeMs > 0 ? "&before_timestamp=" + beforeMs / 1000 : "");
    }

    /**
     * Bars from either source, oldest first: Jupiter's {candles:[{time, open, high, low, close,
     * volume}]} or GeckoTerminal's ohlcv_list rows [seconds, open, high, low, close, volume],
     * newest first. Null when the body holds neither.
     */
    static double[][] chartRows(String body) {
        if (body == null) return null;
        try {
            JSONObject o = new JSONObject(body);
            java.util.TreeMap<Long, double[]> bars = new java.util.TreeMap<>();
            JSONArray candles = o.optJSONArray("candles");
            if (candles != null) {
                for (int i = 0; i < candles.length(); i++) {
                    JSONObject k = candles.getJSONObject(i);
                    double close = k.optDouble("close", Double.NaN);
                    if (Double.isNaN(close)) continue;
                    long t = k.optLong("time") * 1000L;
                    bars.put(t, new double[]{k.optDouble("open", close), k.optDouble("high", close), k.optDouble("low", close), close, k.optDouble("volume", 0)});
                }
            } else {
                JSONArray list = o.getJSONObject("data").getJSONObject("attributes").getJSONArray("ohlcv_list");
                for (int i = 0; i < list.length(); i++) {
                    JSONArray k = list.getJSONArray(i);
                    bars.put(k.getLong(0) * 1000L, new double[]{k.getDouble(1), k.getDouble(2), k.getDouble(3), k.getDouble(4), k.optDouble(5, 0)});
                }
            }
            double[][] out = new double[6][bars.size()];
            int i = 0;
            for (Map.Entry<Long, double[]> e : bars.entrySet()) {
                out[BAR_T][i] = e.getKey();
                for (int j = 0; j < 5; j++) out[j + 1][i] = e.getValue()[j];
                i++;
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** ChartDoneListener 1: Jupiter's bars; without them GeckoTerminal is asked. */
    static void onChartSeriesResult(String key, Look.AxisChart chart, long barMs, double[] live, double[][] series, String body, Exception err) {
        ChartCursor cur = (ChartCursor) chart.getTag();
        if (!key.equals(cur.key)) return;
        double[][] r = chartRows(body);
        if (r == null || r[BAR_C].length < 2) {
            String[] range = chartRange(cur.range[0]);
            Net.get(geckoChartUrl(cur.coin.pool, range, 0, CHART_BARS), null,
                    new RuleDoneListener(key, chart, barMs, cur.coin, series, cur.draw));
            return;
        }
        System.arraycopy(r, 0, series, 0, 6);
        cur.source[0] = "jup";
        chart.jupLive = true;
        chart.jupIv = chartRange(cur.range[0])[2];
        cur.draw.run();
    }

    /** RuleDoneListener 1: GeckoTerminal's bars; without them, the prices this phone noted. */
    static void onChartCoinResult(String key, Look.AxisChart chart, double barMs, Coin c, double[][] series, Runnable draw, String body, Exception err) {
        ChartCursor cur = (ChartCursor) chart.getTag();
        if (!key.equals(cur.key)) return;
        double[][] r = chartRows(body);
        chart.jupLive = false;
        if (r != null && r[BAR_C].length >= 2) {
            System.arraycopy(r, 0, series, 0, 6);
            cur.source[0] = "gecko";
            draw.run();
            return;
        }
        Object[] hist = ((MainActivity) chart.getContext()).book.history(c.pool, 0);
        long[] t = (long[]) hist[0];
        double[] p = (double[]) hist[1];
        cur.source[0] = "phone";
        series[BAR_T] = new double[t.length];
        for (int i = 0; i < t.length; i++) series[BAR_T][i] = t[i];
        series[BAR_O] = p.clone();
        series[BAR_H] = p.clone();
        series[BAR_L] = p.clone();
        series[BAR_C] = p.clone();
        series[BAR_V] = new double[p.length];
        chart.candles = false;
        draw.run();
    }

    /** DispatchRunnable 6: a read is in: the chart draws it; the markers follow, and the loops start for this read. */
    static void drawAxisChart(MainActivity a, Coin c, double[] live, Look.AxisChart chart, double[][] series) {
        ChartCursor cur = (ChartCursor) chart.getTag();
        cur.shown[0] = cur.range[0];
        SheetHolder h = a.pageOf(c);
        new DeferredTask(chart, cur.shown, c, series, live, new Runnable[]{
                h == null || cur.caption == null ? null : new ArgsTask(a, cur.range, cur.caption, chart, 18)}).run();
        openCoinSheet(c, chart);
        a.paintExitLines();
        int gen = cur.gen[0];
        Net.MAIN.postDelayed(new DeferredRunner(gen, cur.gen, chart), 1000);
        if (!"phone".equals(cur.source[0])) Net.MAIN.postDelayed(new DeferredCall2(gen, cur.gen, chart,
                new ActionRunnable(a, cur.range, cur.shown, cur.draw, chart, cur.source, c, live, series)), CHART_EVERY);
    }

    /**
     * DeferredTask 2: the chart takes the bars as they are, with the settings now: a read that
     * only moved the newest bar glides there; a new range is drawn in afresh. after runs then.
     */
    static void renderChart(Look.AxisChart chart, String[] shown, Coin c, double[][] series, double[] live, Runnable[] after) {
        applyChartSettings(chartSettings(chart.getContext()), chart);
        ChartCursor cur = (ChartCursor) chart.getTag();
        if ("phone".equals(cur.source[0])) chart.candles = false;
        double[] close = series[BAR_C].clone();
        long[] t = new long[series[BAR_T].length];
        for (int i = 0; i < t.length; i++) t[i] = (long) series[BAR_T][i];
        chart.o = series[BAR_O];
        chart.hh = series[BAR_H];
        chart.ll = series[BAR_L];
        chart.vol = series[BAR_V];
        chart.timeOfDay = live[2] < 86_400_000;
        boolean newRange = !shown[0].equals(cur.drawn);
        cur.drawn = shown[0];
        boolean grew = chart.v.length >= 2 && Math.abs(chart.v.length - close.length) <= 1
                && chart.t.length > 0 && t.length > 0 && chart.t[0] == t[0];
        if (!newRange && grew) chart.glideTo(close, t);
        else {
            if (newRange) {
                chart.zs = 0f;
                chart.ze = -1f;
            }
            chart.set(close, t);
        }
        for (Runnable r : after) if (r != null) r.run();
    }

    /** The live price into the chart's last bar; past the bar's end a new bar opens. */
    static void liveBar(Look.AxisChart chart, ChartCursor cur, double px) {
        double[][] s = cur.series;
        int n = s[BAR_C].length;
        if (n < 2 || "phone".equals(cur.source[0]) || !cur.range[0].equals(cur.shown[0])) return;
        long now = System.currentTimeMillis(), bar = (long) cur.live[2];
        cur.live[0] = px;
        cur.live[1] = now;
        chart.tickAt = now;
        if (now >= (long) s[BAR_T][n - 1] + bar) {
            for (int k = 0; k < 6; k++) s[k] = java.util.Arrays.copyOf(s[k], n + 1);
            s[BAR_T][n] = now / bar * bar;
            s[BAR_O][n] = s[BAR_C][n - 1];
            s[BAR_H][n] = Math.max(px, s[BAR_O][n]);
            s[BAR_L][n] = Math.min(px, s[BAR_O][n]);
            s[BAR_C][n] = px;
            s[BAR_V][n] = 0;
        } else {
            s[BAR_C][n - 1] = px;
            s[BAR_H][n - 1] = Math.max(s[BAR_H][n - 1], px);
            s[BAR_L][n - 1] = Math.min(s[BAR_L][n - 1], px);
        }
        renderChart(chart, cur.shown, cur.coin, s, cur.live, new Runnable[0]);
    }

    /** DeferredRunner 2: every second the chart redraws its bar count-down, while this read is the newest and it shows. */
    static void runOpenCoin(int gen, int[] now, Look.AxisChart chart) {
        if (now[0] != gen || !chart.isAttachedToWindow()) return;
        chart.invalidate();
        Net.MAIN.postDelayed(new DeferredRunner(gen, now, chart), 1000);
    }

    /** DeferredCall2 1: every 15 s the newest bars are read again, while this read is the newest and the chart shows. */
    static void runOpenCoinChart(int gen, int[] now, Look.AxisChart chart, ActionRunnable update) {
        if (now[0] != gen || !chart.isAttachedToWindow()) return;
        if (((MainActivity) chart.getContext()).onScreen()) update.run();
        Net.MAIN.postDelayed(new DeferredCall2(gen, now, chart, update), CHART_EVERY);
    }

    /** ActionRunnable 1: the newest bars of the range drawn, from the source the chart came from. */
    static void updateChart(MainActivity a, String[] range, String[] shown, Runnable draw, Look.AxisChart chart,
                            String[] source, Coin c, double[] live, double[][] series) {
        if (!range[0].equals(shown[0]) || series[BAR_C].length < 2) return;
        String[] r = chartRange(shown[0]);
        ChartCursor cur = (ChartCursor) chart.getTag();
        String url = "jup".equals(source[0]) ? jupChartUrl(c.mint, r, System.currentTimeMillis() + (long) live[2], 3)
                : geckoChartUrl(c.pool, r, 0, 3);
        Net.getFresh(url, new DoneRouter(cur.key, chart, live[2], series));
    }

    /** DoneRouter 2: the newest bars, merged in (MultiArgTask 2), if the chart still shows that read. */
    static void jupTickStatic(String key, Look.AxisChart chart, double barMs, double[][] series, String body, Exception err) {
        ChartCursor cur = (ChartCursor) chart.getTag();
        if (!key.equals(cur.key)) return;
        double[][] r = chartRows(body);
        if (r == null) return;
        ArrayList<Double> times = new ArrayList<>();
        ArrayList<double[]> bars = new ArrayList<>();
        for (int i = 0; i < r[BAR_T].length; i++) {
            times.add(r[BAR_T][i]);
            bars.add(new double[]{r[BAR_O][i], r[BAR_H][i], r[BAR_L][i], r[BAR_C][i], r[BAR_V][i]});
        }
        new MultiArgTask(chart, series, times, bars, false).run();
    }

    /** Older bars, once the chart is panned to its start. */
    static void readOlder(Look.AxisChart chart, ChartCursor cur) {
        if (cur.series[BAR_C].length < 2 || "phone".equals(cur.source[0])) { chart.olderDone = true; return; }
        chart.olderBusy = true;
        long first = (long) cur.series[BAR_T][0];
        String[] r = chartRange(cur.shown[0]);
        Net.get("jup".equals(cur.source[0]) ? jupChartUrl(cur.coin.mint, r, first - 1, CHART_BARS)
                : geckoChartUrl(cur.coin.pool, r, first, CHART_BARS), null, new MatrixDoneListener(chart, cur.series, first));
    }

    /** MatrixDoneListener: older bars, put before the first one, if the chart still starts there. */
    static void onChartMatrixResult(double first, Look.AxisChart chart, double[][] series, String body, Exception err) {
        chart.olderBusy = false;
        if (series[BAR_T].length == 0 || series[BAR_T][0] != first) return;
        double[][] r = chartRows(body);
        if (r == null) return;
        ArrayList<Double> times = new ArrayList<>();
        ArrayList<double[]> bars = new ArrayList<>();
        for (int i = 0; i < r[BAR_T].length; i++) {
            if (r[BAR_T][i] >= first) continue;
            times.add(r[BAR_T][i]);
            bars.add(new double[]{r[BAR_O][i], r[BAR_H][i], r[BAR_L][i], r[BAR_C][i], r[BAR_V][i]});
        }
        if (times.isEmpty()) { chart.olderDone = true; return; }
        new MultiArgTask(chart, series, times, bars, true).run();
    }

    /**
     * MultiArgTask 2: bars merged into the series: older ones go in front (the view keeps its place),
     * newer ones replace the last bar or follow it. At most 1500 bars are kept.
     */
    static void applyRowsStatic(Look.AxisChart chart, double[][] series, ArrayList times, ArrayList bars, boolean older) {
        int n = series[BAR_T].length;
        java.util.TreeMap<Double, double[]> all = new java.util.TreeMap<>();
        for (int i = 0; i < n; i++) all.put(series[BAR_T][i], new double[]{series[BAR_O][i], series[BAR_H][i], series[BAR_L][i], series[BAR_C][i], series[BAR_V][i]});
        double last = n == 0 ? -1 : series[BAR_T][n - 1];
        int added = 0;
        for (int i = 0; i < times.size(); i++) {
            double t = (Double) times.get(i);
            if (older ? t < (n == 0 ? Double.MAX_VALUE : series[BAR_T][0]) : t >= last) {
                if (!all.containsKey(t)) added++;
                all.put(t, (double[]) bars.get(i));
            }
        }
        while (all.size() > 1500) { if (older) all.pollLastEntry(); else all.pollFirstEntry(); }
        double[][] out = new double[6][all.size()];
        int i = 0;
        for (Map.Entry<Double, double[]> e : all.entrySet()) {
            out[BAR_T][i] = e.getKey();
            for (int j = 0; j < 5; j++) out[j + 1][i] = e.getValue()[j];
            i++;
        }
        System.arraycopy(out, 0, series, 0, 6);
        ChartCursor cur = (ChartCursor) chart.getTag();
        if (older && chart.ze >= 0) {
            chart.zs += added;
            chart.ze += added;
        }
        renderChart(chart, cur.shown, cur.coin, series, cur.live, new Runnable[]{cur.caption == null ? null
                : new ArgsTask((MainActivity) chart.getContext(), cur.range, cur.caption, chart, 18)});
    }

    /**
     * ScrubCallback: the chart scrubbed: the left tile reads the bar's close and its time, the right
     * one the move from the first bar in view; lifting the finger gives the tiles back (marker).
     */
    static void H7(double[][] series, ViewTask marker, TextView price, Coin c, TextView move, PriceFunction fmt,
                   TextView when, String[] range, double[] live, Look.AxisChart chart, int i) {
        if (i < 0 || i >= series[BAR_C].length) { marker.run(); return; }
        double close = series[BAR_C][i];
        price.setText(fmt.apply(close));
        boolean day = live[2] >= 86_400_000;
        when.setVisibility(View.VISIBLE);
        when.setText(new java.text.SimpleDateFormat(day ? "MMM d" : "MMM d, HH:mm", Locale.US).format(new java.util.Date((long) series[BAR_T][i])));
        int from = Math.max(0, Math.min(series[BAR_C].length - 1, (int) Math.floor(chart.vs())));
        double base = series[BAR_C][from];
        double m = base > 0 ? (close / base - 1) * 100 : Double.NaN;
        move.setText(Double.isNaN(m) ? "\u2014" : Ui.pct(m));
        move.setTextColor(Ui.moveColor(m));
    }

    /** ViewTask 0: a scrubbed tile gets the page's live figures back. */
    static void U8(TextView tile) {
        MainActivity a = (MainActivity) tile.getContext();
        for (SheetHolder h : new ArrayList<>(a.coinPages)) {
            if (h.tiles.aV == tile || h.tiles.bV == tile) fillCoinTop(a, h.tiles, h.coin, new CoinTop.Foot[]{h.foot}, h.position);
        }
    }

    /** ViewClickListener 15 (a long press on the chart): full screen; back or the close button gives it back. */
    static void openCoinFrame(MainActivity a, Coin c, Look.AxisChart chart, FrameLayout frame, View v) {
        AppFeel.hold(v);
        FrameLayout over = new FrameLayout(a);
        Ui.paintGround(over);
        over.setClickable(true);
        frame.removeView(chart);
        over.addView(chart, new FrameLayout.LayoutParams(-1, -1));
        TextView close = Ui.medium(a, "\u2715  " + c.symbol, 14, 0xFFB8B8B8);
        close.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(12));
        close.setOnClickListener(x -> { if (a.isTop(over)) a.pop(); });
        over.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        over.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                over.removeView(chart);
                if (chart.getParent() == null) frame.addView(chart, 0, new FrameLayout.LayoutParams(-1, -1));
            }
        });
        a.pushOver(over);
    }

    // ---- the chart's sheets --------------------------------------------------------------------

    /** ClickRouter3 11: the indicators sheet; each switch redraws the chart and its controls. */
    static void openCoinChartClick(MainActivity a, Look.AxisChart chart, BundleTask paint, View v) {
        LinearLayout s = a.openSheet();
        TextView t = Ui.text(a, "Indicators", 18, 0xFFB8B8B8, true);
        t.setPadding(a.dp(6), 0, 0, a.dp(8));
        s.addView(t);
        ChartConfig cfg = chartSettings(a);
        for (String[] ind : CHART_INDICATORS) {
            boolean on = "ma".equals(ind[0]) ? cfg.ma : "vol".equals(ind[0]) ? cfg.vol : "log".equals(ind[0]) ? cfg.scale == 1 : cfg.scale == 2;
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(a.dp(6), a.dp(10), a.dp(6), a.dp(10));
            LinearLayout words = a.column();
            words.addView(Ui.medium(a, ind[1], 15, 0xFFB8B8B8));
            TextView hint = Ui.text(a, ind[2], 12.5f, Ui.DIM, false);
            hint.setSingleLine(false);
            words.addView(hint);
            row.addView(words, new LinearLayout.LayoutParams(0, -2, 1f));
            Look.Toggle tog = new Look.Toggle(a, on);
            row.addView(tog, new LinearLayout.LayoutParams(a.dp(44), a.dp(26)));
            row.setTag(ind[0]);
            row.setOnClickListener(new ClickHandler2(a, ind[0], ind, tog, chart, paint));
            s.addView(row);
        }
    }

    /** ClickHandler2 6: an indicator switched; log and percent scale rule each other out. */
    static void chartIndicatorsClick(MainActivity a, String key, String[] ind, Look.Toggle tog, Look.AxisChart chart, Runnable paint, View v) {
        AppFeel.tick(v);
        ChartConfig cfg = chartSettings(a);
        boolean on = !tog.on;
        switch (key) {
            case "ma": cfg.ma = on; break;
            case "vol": cfg.vol = on; break;
            case "log": cfg.scale = on ? 1 : 0; break;
            default: cfg.scale = on ? 2 : 0; break;
        }
        saveChartSettings(a, cfg);
        tog.set(on);
        // The other scale's switch goes off with this one on.
        String other = "log".equals(key) ? "pct" : "pct".equals(key) ? "log" : null;
        if (on && other != null && v.getParent() instanceof ViewGroup) {
            View row = ((ViewGroup) v.getParent()).findViewWithTag(other);
            if (row instanceof ViewGroup) ((Look.Toggle) ((ViewGroup) row).getChildAt(1)).set(false);
        }
        applyChartSettings(cfg, chart);
        chart.invalidate();
        paint.run();
    }

    /** ChartActivityClickListener 2: the colours sheet. */
    static void chartColoursClick(Look.AxisChart chart, MainActivity a, View v) {
        LinearLayout s = a.openSheet();
        TextView t = Ui.text(a, "Chart colours", 18, 0xFFB8B8B8, true);
        t.setPadding(a.dp(6), 0, 0, a.dp(8));
        s.addView(t);
        int now = chartSettings(a).colours;
        for (int i = 0; i < CHART_COLOURS.length; i++) {
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(a.dp(6), a.dp(12), a.dp(6), a.dp(12));
            row.setBackground(a.pressable());
            for (int k = 1; k <= 2; k++) {
                View dot = new View(a);
                int col = (int) Long.parseLong(CHART_COLOURS[i][k], 16);
                dot.setBackground(Ui.box(a, col, col, 4));
                LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(a.dp(10), a.dp(22));
                dp.rightMargin = a.dp(4);
                row.addView(dot, dp);
            }
            TextView name = Ui.medium(a, CHART_COLOURS[i][0] + (i == now ? "  \u2713" : ""), 15, i == now ? Ui.GREEN : 0xFFB8B8B8);
            name.setPadding(a.dp(10), 0, 0, 0);
            row.addView(name);
            row.setOnClickListener(new ClickAction(a, i, CHART_COLOURS[i], chart, 5));
            s.addView(row);
        }
    }

    /** ClickAction 5: a colour pair picked; the sheet closes and the chart takes it. */
    static void runChartColours(MainActivity a, String[] pair, int i, Look.AxisChart chart, View v) {
        ChartConfig cfg = chartSettings(a);
        cfg.colours = i;
        saveChartSettings(a, cfg);
        applyChartSettings(cfg, chart);
        chart.invalidate();
        a.pop();
        Picks.Note.make(a, pair[0] + " it is.", Toast.LENGTH_SHORT).show();
    }

    /** ClickRouter 7: the chart's more sheet; its rows paint through TaskRunnable 17. */
    static void chartMoreShow(MainActivity a, String[] range, Look.AxisChart chart, Coin c, View anchor, View v) {
        LinearLayout s = a.openSheet();
        TextView t = Ui.text(a, c.symbol + " chart", 18, 0xFFB8B8B8, true);
        t.setPadding(a.dp(6), 0, 0, a.dp(8));
        s.addView(t);
        ArrayList<TextView> rows = new ArrayList<>();
        TaskRunnable paint = new TaskRunnable(a, rows, chart, 17);
        for (int i = 0; i < CHART_MORE.length; i++) {
            TextView row = Ui.medium(a, CHART_MORE[i][1], 15, 0xFFB8B8B8);
            row.setPadding(a.dp(6), a.dp(12), a.dp(6), a.dp(12));
            row.setBackground(a.pressable());
            row.setOnClickListener(new ClickAction(a, i, chart, paint, 6));
            rows.add(row);
            s.addView(row);
        }
        paint.run();
    }

    /** TaskRunnable 17: the more sheet's rows say what is on. */
    static void chartMoreNow(MainActivity a, ArrayList rows, Look.AxisChart chart) {
        for (int i = 0; i < rows.size() && i < CHART_MORE.length; i++) {
            TextView row = (TextView) rows.get(i);
            boolean on = "kind".equals(CHART_MORE[i][0]) ? chart.candles : "touch".equals(CHART_MORE[i][0]) ? chart.tvTouch
                    : "hide".equals(CHART_MORE[i][0]) && chart.draw.hidden;
            row.setText(CHART_MORE[i][1] + (on ? "  \u2713" : ""));
            row.setTextColor(on ? Ui.GREEN : 0xFFB8B8B8);
        }
    }

    /** ClickAction 6: a more-sheet row: candles or line, pan and pinch, the zoom reset, a fresh read, full screen, the drawings hidden. */
    static void chartMoreClick(MainActivity a, Look.AxisChart chart, int i, TaskRunnable paint, View v) {
        AppFeel.tick(v);
        ChartCursor cur = (ChartCursor) chart.getTag();
        switch (CHART_MORE[i][0]) {
            case "kind": {
                ChartConfig cfg = chartSettings(a);
                cfg.candles = !chart.candles;
                saveChartSettings(a, cfg);
                chart.candles = cfg.candles && !"phone".equals(cur.source[0]);
                chart.invalidate();
                if (cur.caption != null) openCoinStrings(a, cur.range, cur.caption, chart);
                break;
            }
            case "touch": chart.tvTouch = !chart.tvTouch; chart.invalidate(); break;
            case "cross": chart.zs = 0f; chart.ze = -1f; chart.manualY = false; chart.invalidate(); a.pop(); return;
            case "reload": a.pop(); new DeferredTask(a, cur.range, cur.coin, cur.live, chart, cur.series).run(); return;
            case "full": {
                a.pop();
                if (chart.getParent() instanceof FrameLayout) openCoinFrame(a, cur.coin, chart, (FrameLayout) chart.getParent(), chart);
                return;
            }
            default: chart.draw.hidden = !chart.draw.hidden; chart.draw.save(a); chart.invalidate(); break;
        }
        paint.run();
    }

    // ---- the coin's tools --------------------------------------------------------------------

    /** MenuClickListener 11: the coin's tools: exits (and on-chain orders, live), your result, alerts, journal. */
    static void runCoinTools(MainActivity a, Coin c, View v) {
        LinearLayout s = a.openSheet();
        TextView t = Ui.text(a, "Your tools for " + c.symbol, 18, 0xFFB8B8B8, true);
        t.setPadding(a.dp(6), 0, 0, a.dp(8));
        s.addView(t);
        LinearLayout body = a.column();
        TextView exitsTitle = toolHead(a, body);
        LinearLayout exitsBox = a.column();
        body.addView(exitsBox);
        TextView dayLabel = toolHead(a, body);
        LinearLayout dayBtns = new LinearLayout(a);
        body.addView(dayBtns);
        TextView chartLabel = toolHead(a, body);
        LinearLayout chartBtns = new LinearLayout(a);
        body.addView(chartBtns);
        TextView alertsTitle = toolHead(a, body);
        alertsTitle.setOnClickListener(new ActionClickListener2(a, new CoinActionTask(a, c, 5), 0));
        TextView journalTitle = toolHead(a, body);
        journalTitle.setOnClickListener(x -> { a.closeAll(); a.show("journal"); });
        ScrollView sv = new ScrollView(a);
        sv.addView(body);
        s.addView(sv, new LinearLayout.LayoutParams(-1, Math.min(a.dp(520), a.getResources().getDisplayMetrics().heightPixels * 3 / 4)));
        Runnable[] loaders = new Runnable[1];
        loaders[0] = new LayoutUpdater(a, loaders, c, exitsBox, exitsTitle, dayBtns, dayLabel, chartBtns, chartLabel, alertsTitle, journalTitle);
        loaders[0].run();
    }

    private static TextView toolHead(MainActivity a, LinearLayout body) {
        TextView t = Ui.medium(a, "", 14.5f, 0xFFB8B8B8);
        t.setPadding(a.dp(6), a.dp(14), a.dp(6), a.dp(6));
        body.addView(t);
        return t;
    }

    /** LayoutUpdater: every part of the tools sheet from what is stored now. */
    static void coinToolsRun(MainActivity a, Runnable[] loaders, Coin c, LinearLayout exitsBox, TextView exitsTitle,
                             LinearLayout dayBtns, TextView dayLabel, LinearLayout chartBtns, TextView chartLabel,
                             TextView alertsTitle, TextView journalTitle) {
        // Exits.
        Exits.Rule r = Exits.get(a, c.pool);
        exitsTitle.setText("Take profit and stop loss");
        exitsBox.removeAllViews();
        TextView words = Ui.text(a, r == null ? "None set. The chart's TP / SL chip sets +100% and \u221230% in one tap."
                : (r.hasLadder() ? "Sells in steps: " + r.ladderText() : (r.tpPct > 0 ? "Take profit +" + r.tpPct + "%" : "No take profit"))
                + (r.slPct > 0 ? "  \u00b7  stop loss \u2212" + r.slPct + "%" : "") + (r.base > 0 ? "  \u00b7  from " + Ui.price(r.base) : ""),
                13, Ui.TEXT, false);
        words.setSingleLine(false);
        words.setPadding(a.dp(6), 0, a.dp(6), a.dp(6));
        exitsBox.addView(words);
        TextView set = Ui.hollowButton(a, r == null ? "Set them" : "Change them", Ui.PURPLE);
        set.setGravity(Gravity.CENTER);
        LayoutUpdater again = (LayoutUpdater) loaders[0];
        set.setOnClickListener(new ViewClickListener(a, c, again, new MultiCallback3(a, c, again, 0), 17));
        exitsBox.addView(set, new LinearLayout.LayoutParams(-1, -2));
        if (a.live() && r != null && r.tpPct > 0 && Wallet.address() != null) onChainRow(a, c, r, exitsBox, loaders);

        // Your result in this coin over a span.
        long[] since = {dayLabel.getTag() instanceof Long ? (Long) dayLabel.getTag() : 0L};
        dayLabel.setText(resultWords(a, c, since[0]));
        dayBtns.removeAllViews();
        String[][] spans = {{"Today", "1"}, {"7 days", "7"}, {"30 days", "30"}, {"All", "0"}};
        for (String[] sp : spans) {
            TextView chip = Journal.chip(a, sp[0], spanStart(sp[1]) == since[0]);
            chip.setTag(sp[1]);
            chip.setOnClickListener(new ActionClickListener3(a, sp[1], dayLabel, sp[0], dayBtns, since, loaders));
            dayBtns.addView(chip, Journal.gap(a));
        }

        // The chart's opening range, for every coin.
        String open = chartSettings(a).range;
        chartLabel.setText("Charts open on " + chartRange(open)[1]);
        chartBtns.removeAllViews();
        for (String[] rg : CHART_RANGES) {
            TextView chip = Journal.chip(a, rg[1], rg[0].equals(open));
            chip.setOnClickListener(x -> {
                ChartConfig cfg = chartSettings(a);
                cfg.range = rg[0];
                saveChartSettings(a, cfg);
                Net.MAIN.post(new MultiRunner(new long[1], 6, loaders));
            });
            chartBtns.addView(chip, Journal.gap(a));
        }

        int alerts = Alerts.targetsFor(a, c.pool).size();
        alertsTitle.setText("Price alerts: " + (alerts == 0 ? "none" : alerts) + "  \u203a");
        int trades = 0;
        for (Book.Trade t : a.book.trades) if (c.pool.equals(t.pool)) trades++;
        journalTitle.setText("In your journal: " + Ui.many(trades, "trade") + "  \u203a");
    }

    /** Live: the take profit as a resting order on chain (Jupiter), or the orders resting now, to cancel. */
    private static void onChainRow(MainActivity a, Coin c, Exits.Rule r, LinearLayout box, Runnable[] loaders) {
        TextView status = Ui.text(a, "Checking for orders on chain\u2026", 12.5f, Ui.DIM, false);
        status.setPadding(a.dp(6), a.dp(10), a.dp(6), a.dp(4));
        box.addView(status);
        MultiCallback done = new MultiCallback(a, box, new long[]{SystemClock.uptimeMillis()}, loaders, 0);
        OnChain.listFor(Wallet.address(), c.mint, orders -> {
            if (orders == null) { status.setText("The orders on chain couldn't be read."); return; }
            if (orders.length() == 0) {
                status.setText("Place the take profit on chain, so it sells even with the app closed.");
                TextView place = Ui.hollowButton(a, "Place on chain", Ui.GREEN);
                place.setGravity(Gravity.CENTER);
                place.setOnClickListener(x -> OnChain.place(a, c, r, status, done));
                box.addView(place, new LinearLayout.LayoutParams(-1, -2));
                return;
            }
            status.setText(Ui.many(orders.length(), "order") + " resting on chain.");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject o = orders.optJSONObject(i);
                if (o == null) continue;
                String account = o.optString("orderKey", o.optString("order"));
                TextView cancel = Ui.hollowButton(a, "Cancel order " + Xray.shortAddr(account), Ui.RED);
                cancel.setGravity(Gravity.CENTER);
                cancel.setOnClickListener(x -> OnChain.cancel(Wallet.address(), account, done));
                box.addView(cancel, new LinearLayout.LayoutParams(-1, -2));
            }
        });
    }

    /** MultiCallback (OnChain.Done): an order placed or cancelled; the sheet reads it all again. */
    static void coinToolsUpdate(MainActivity a, LinearLayout box, long[] at, Runnable[] loaders, boolean ok, String msg) {
        Picks.Note.make(a, ok ? (msg == null || msg.isEmpty() ? "Done on chain." : msg) : (msg == null ? "That didn't go through." : msg),
                Toast.LENGTH_LONG).show();
        if (!box.isAttachedToWindow()) return;
        LayoutUpdater fill = (LayoutUpdater) loaders[0];
        fill.run();
        repaintUnder(a, fill.coin, at);
    }

    /** The coin page under the tools sheet paints again (MultiRunner 9). */
    private static void repaintUnder(MainActivity a, Coin c, long[] at) {
        SheetHolder h = a.pageOf(c);
        if (h != null) Net.MAIN.post(new MultiRunner(at, 9, new DispatchRunnable(a, h.tiles, c, new CoinTop.Foot[]{h.foot}, h.position, 7)));
    }

    /** MultiRunner 9: a change from the tools repaints the page under the sheet, at most once a second. */
    static void coinToolsDispatch(long[] at, DispatchRunnable repaint) {
        long now = SystemClock.uptimeMillis();
        if (now - at[0] < 1000) return;
        at[0] = now;
        repaint.run();
    }

    /** MultiRunner 6: the tools sheet fills again. */
    static void coinToolsRun(long[] since, Runnable[] loaders) {
        if (loaders[0] != null) loaders[0].run();
    }

    /** ActionClickListener3 1: a span for your result picked; the label keeps it, and the sheet fills again. */
    static void coinToolsRun(MainActivity a, String days, TextView label, String name, LinearLayout chips, long[] since, Runnable[] loaders, View v) {
        AppFeel.tick(v);
        since[0] = spanStart(days);
        label.setTag(since[0]);
        Net.MAIN.post(new MultiRunner(since, 6, loaders));
    }

    /** The start of a span of days (0: all time). */
    private static long spanStart(String days) {
        int d = Integer.parseInt(days);
        if (d == 0) return 0;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.add(java.util.Calendar.DAY_OF_MONTH, 1 - d);
        return cal.getTimeInMillis();
    }

    /** Your realised result in the coin since a time, and what is open now, in the mode shown. */
    private static String resultWords(MainActivity a, Coin c, long since) {
        double pnl = 0;
        int sells = 0;
        boolean live = a.live();
        for (Book.Trade t : a.book.trades) {
            if (!c.pool.equals(t.pool) || t.at < since || t.side.startsWith("live-") != live || !t.side.endsWith("sell")) continue;
            pnl += t.pnl;
            sells++;
        }
        String done = sells == 0 ? "Nothing sold" + (since > 0 ? " in this span" : "") : Ui.signedMoney(pnl) + " from " + Ui.many(sells, "sell");
        Book.Pos p = live ? null : a.book.pos.get(c.pool);
        if (p == null || p.units <= 0) return "Your result: " + done;
        double open = (Double.isNaN(c.price) ? p.worth() : p.units * c.price) - p.cost;
        return "Your result: " + done + "  \u00b7  open " + Ui.signedMoney(open);
    }

    /** ViewClickListener 17: the exits editor; saving it tells the sheet (MultiCallback3, an ExitsSet). */
    static void coinToolsClick(MainActivity a, Coin c, LayoutUpdater fill, MultiCallback3 saved, View v) {
        a.editExits(c, saved);
    }

    /** MultiCallback3 (ExitsSet): the exits were saved; the sheet and the page paint again a moment later. */
    static void coinToolsFill(MainActivity a, Coin c, LayoutUpdater fill, int tp, int sl, JSONArray steps) {
        Net.MAIN.post(new ActivityRunner(a, fill, 0));
        repaintUnder(a, c, new long[1]);
    }

    /** ActivityRunner 0: the tools sheet fills again, if the app still shows. */
    static void runCoinToolsPost(MainActivity a, Runnable fill) {
        if (a.onScreen()) fill.run();
    }

    // ---- the coin's more sheet ------------------------------------------------------------------

    /** ActivityActions 6: the more sheet for moreCoin: its 24 hours at the top, then every action. */
    static void moreSheetNow(MainActivity a) {
        Coin c = a.moreCoin;
        if (c == null) return;
        LinearLayout s = a.openSheet();
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(a.dp(6), 0, a.dp(6), a.dp(8));
        LinearLayout words = a.column();
        words.addView(Ui.text(a, c.symbol, 18, 0xFFB8B8B8, true));
        TextView move = Ui.text(a, Double.isNaN(c.price) ? "" : Ui.price(c.price), 12.5f, Ui.DIM, false);
        words.addView(move);
        head.addView(words, new LinearLayout.LayoutParams(0, -2, 1f));
        Look.Spark spark = new Look.Spark(a);
        head.addView(spark, new LinearLayout.LayoutParams(a.dp(96), a.dp(34)));
        s.addView(head);
        LinearLayout rows = a.column();
        for (String[] item : COIN_MORE) {
            TextView row = Ui.medium(a, item[1], 15, 0xFFB8B8B8);
            row.setPadding(a.dp(6), a.dp(11), a.dp(6), a.dp(11));
            row.setBackground(a.pressable());
            if ("save".equals(item[0])) {
                boolean saved = a.book.isSaved(c.pool);
                row.setText(saved ? "Saved  \u2713" : "Save");
                row.setTextColor(saved ? Ui.GREEN : 0xFFB8B8B8);
                row.setOnClickListener(new FlagClickListener(a, item, saved));
            } else {
                row.setOnClickListener(new ClickDispatch(a, item, 6));
            }
            rows.addView(row);
        }
        ScrollView sv = new ScrollView(a);
        sv.addView(rows);
        s.addView(sv, new LinearLayout.LayoutParams(-1, Math.min(a.dp(480), a.getResources().getDisplayMetrics().heightPixels * 2 / 3)));
        line24(c, new ListConsumer(0, c.mint == null ? c.pool : c.mint, a, spark, head, words));
    }

    /** The coin's last 24 hours, hour by hour, as {time, close} pairs; an empty list when they couldn't be read. */
    static void line24(Coin c, java.util.function.Consumer<List<double[]>> got) {
        Net.get("https://api.geckoterminal.com/api/v2/networks/solana/pools/" + c.pool
                + "/ohlcv/hour?aggregate=1&limit=24&currency=usd", null, (body, err) -> {
            List<double[]> out = new ArrayList<>();
            double[][] r = chartRows(body);
            if (r != null) for (int i = 0; i < r[BAR_T].length; i++) out.add(new double[]{r[BAR_T][i], r[BAR_C][i]});
            got.accept(out);
        });
    }

    /** ListConsumer 0: the more sheet's 24 hours: the spark, and the move next to the price. */
    static void onSparkList(MainActivity a, String id, Look.Spark spark, LinearLayout head, LinearLayout words, List points) {
        if (points.size() < 2 || !head.isAttachedToWindow()) return;
        double[] v = new double[points.size()];
        for (int i = 0; i < v.length; i++) v[i] = ((double[]) points.get(i))[1];
        spark.set(v);
        double m = v[0] > 0 ? (v[v.length - 1] / v[0] - 1) * 100 : Double.NaN;
        TextView line = (TextView) words.getChildAt(1);
        if (!Double.isNaN(m)) line.setText(line.getText() + "  \u00b7  " + Ui.pct(m) + " in 24h");
    }

    /** ClickDispatch (default): a more-sheet row: the sheet closes, then the action runs. */
    static void moreSheetClick(MainActivity a, String[] item, View v) {
        AppFeel.tick(v);
        a.pop();
        moreAction(a, a.moreCoin, item[0], v);
    }

    /** FlagClickListener 2: the Save switch: it flips and the sheet shows again with it. */
    static void moreSheetClick(MainActivity a, String[] item, boolean was, View v) {
        AppFeel.tick(v);
        Coin c = a.moreCoin;
        if (c == null) return;
        if (a.book.isSaved(c.pool) == was) AppFeel.toggleSaved(a, c);
        a.pop();
        Net.MAIN.post(new ActivityActions(a, 6));
        for (SheetHolder h : new ArrayList<>(a.coinPages)) if (h.coin == c) h.star.run();
    }

    /** DialogClickListener (any kind but 0): the held more button's list: the action picked. */
    static void moreSheetPick(MainActivity a, android.content.DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which < 0 || which >= COIN_MORE.length) return;
        moreAction(a, a.moreCoin, COIN_MORE[which][0], a.root);
    }

    private static void moreAction(MainActivity a, Coin c, String key, View v) {
        if (c == null) return;
        switch (key) {
            case "save": new CoinActionTask(a, c, 3).run(); break;
            case "folder": new CoinActionTask(a, c, 4).run(); break;
            case "alert": new CoinActionTask(a, c, 5).run(); break;
            case "exits": new CoinActionTask(a, c, 12).run(); break;
            case "tools": runCoinTools(a, c, v); break;
            case "compare": Compare.pick(a, c); break;
            case "copy": new CoinActionTask(a, c, 6).run(); break;
            case "share": AppFeel.shareSheetOnTap(a, c, v); break;
            case "home": CoinWidget.pin(a, c); break;
            case "card": new CoinActionTask(a, c, 9).run(); break;
            case "friend": new CoinActionTask(a, c, 10).run(); break;
            case "clan": new CoinActionTask(a, c, 11).run(); break;
            default: openCoinView(a, c, v); break;
        }
    }
    // ---- end ----

    // ---- area: trading ----
    // Trading: the practice buy and sell sheet (tradeSheet*), quick "flash" buys and sells
    // (flash*, runFlashBuy), buy orders at a price (orderSheet*, orderFired*), and the real-money
    // sheet (realSheet*, showRealSheet, ticket*), which quotes on Jupiter through Live, asks for the
    // fingerprint (Guard) and sends from the signed-in wallet, followed on an Island. Real money
    // stays behind the wallet sign-in: signed out, the real sheet only offers the Wallet page.
    // No imports beyond MainActivity's own: other classes are named in full.

    // ---- shared ------------------------------------------------------------------------------

    /** A send waiting to be made: the address, the dollars and the @handle it is for; the send
     *  sheet (moneySheet(false)) starts from them. */
    String sendTo, sendHandle;
    double sendAmount;

    /** The real-money sheet on screen, null when none is up. */
    RealSheet realOpen;
    /** Dollars the next real buy sheet starts with (a fired order's amount), or the percent the next
     *  sell sheet starts on (the quick sell's); NaN for none. */
    double realPreset = Double.NaN;

    /** A real quote holds this long before it is asked again, in ms. */
    static final long QUOTE_MS = 20_000;

    /** The share of a holding the quick sell and the majors' Sell button sell, in whole percent. */
    int sellPct() {
        return Math.max(1, Math.min(100, getSharedPreferences("app", MODE_PRIVATE).getInt("sellPct", 100)));
    }

    /** Dollars the live wallet can put into a buy: its dollars (USDC); NaN until read. */
    double walletSpend() { return Double.isNaN(walletCash) ? Double.NaN : Math.max(0, walletCash); }

    /** One Flash Buy tap in dollars: the saved amount, a percent of the cash, or SOL at its price. */
    double flashAmount() { return Extras.dollars(this); }

    /** Marks the option whose key is on, in a segmented control made by CoinTop.seg. */
    void paintChosen(ArrayList<TextView> opts, String on) {
        for (TextView t : opts) paintSegment(t, t.getTag() != null && t.getTag().equals(on));
    }

    /** Trading settings: costs, slippage, the sell share, the flash amount and the guard. */
    void tradingSettings() { openSettings("trading"); }

    /** A small caps tag beside a sheet's title: PRACTICE or REAL MONEY. */
    private TextView tradeTag(boolean real) {
        TextView t = Ui.text(this, real ? "REAL MONEY" : "PRACTICE", 10, real ? Ui.GREEN : Ui.MUTED, true);
        t.setPadding(dp(6), dp(2), dp(6), dp(2));
        t.setBackground(Ui.box(this, 0, real ? Ui.alpha(Ui.GREEN, 0.5f) : 0xFF2B2B2B, 6));
        return t;
    }

    /** A sheet's head: the title and its tag. */
    private LinearLayout tradeHead(String title, boolean real) {
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(6), 0, dp(6), dp(4));
        TextView t = Ui.text(this, title, 18, 0xFFB8B8B8, true);
        t.setSingleLine(true);
        head.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
        head.addView(tradeTag(real));
        return head;
    }

    /** A full-width button of the sheets. */
    private TextView tradeButton(String label, int color) {
        TextView b = Ui.medium(this, label, 16, color == Ui.RED ? 0xFFF59A92 : 0xFFB8B8B8);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, dp(13), 0, dp(13));
        b.setBackground(Ui.lit(this, Ui.alpha(color, 0.8f), 14));
        return b;
    }

    /** Enables a button and shows whether it is. */
    private static void tradeEnable(TextView b, boolean on) {
        b.setEnabled(on);
        b.setAlpha(on ? 1f : 0.45f);
    }

    /** The number keys under an amount: each key goes through runKeypad, then after runs. */
    private View keypad(TextView display, StringBuilder typed, Runnable after) {
        LinearLayout pad = column();
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {".", "0", "\u232b"}};
        for (String[] row : rows) {
            LinearLayout r = new LinearLayout(this);
            for (String k : row) {
                TextView key = Ui.medium(this, k, 20, 0xFFB8B8B8);
                key.setGravity(Gravity.CENTER);
                key.setPadding(0, dp(10), 0, dp(10));
                key.setBackground(pressable());
                key.setOnClickListener(new ViewClickListener(display, k, typed, after, 29));
                r.addView(key, new LinearLayout.LayoutParams(0, -2, 1f));
            }
            pad.addView(r);
        }
        return pad;
    }

    /** ViewClickListener (default): a key of the number pad. A display tagged "$" takes cents,
     *  one tagged "%" one decimal; ⌫ takes the last character off. */
    static void runKeypad(TextView display, String key, StringBuilder typed, Runnable after, View v) {
        int places = "$".equals(display.getTag()) ? 2 : 1;
        int dot = typed.indexOf(".");
        if ("\u232b".equals(key)) {
            if (typed.length() > 0) typed.setLength(typed.length() - 1);
        } else if (".".equals(key)) {
            if (dot < 0) typed.append(typed.length() == 0 ? "0." : ".");
        } else if (typed.length() < 10 && (dot < 0 || typed.length() - dot - 1 < places)) {
            if ("0".contentEquals(typed)) typed.setLength(0);
            typed.append(key);
        }
        AppFeel.tick(v);
        after.run();
    }

    /** ArrayClickListener2 0: a tick (a view tagged with its key) picked: the key goes into
     *  ticks[0] and the call paints the sheet again. */
    static void onTicksClick(String[] ticks, DeferredCall call, View v) {
        AppFeel.tick(v);
        ticks[0] = String.valueOf(v.getTag());
        call.run();
    }

    /** ArrayClickListener2 (other kinds): the same, but the picked tick tapped again is let go. */
    static void onTicksClickAlt(String[] ticks, DeferredCall call, View v) {
        AppFeel.tick(v);
        String key = String.valueOf(v.getTag());
        ticks[0] = key.equals(ticks[0]) ? null : key;
        call.run();
    }

    /** The number typed, or 0 when nothing readable is. */
    private static double typedNumber(CharSequence typed) {
        try { return typed.length() == 0 ? 0 : Double.parseDouble(typed.toString()); }
        catch (NumberFormatException e) { return 0; }
    }

    // ---- the practice trade sheet --------------------------------------------------------------

    /** The practice buy or sell sheet: an amount on the keys or a share on the chips, what it
     *  comes to after costs, and the button. done runs after a trade went through. */
    void tradeSheet(Coin c, boolean buy, Runnable done) {
        LinearLayout s = openSheet();
        String sym = c.symbol == null ? "" : c.symbol;
        s.addView(tradeHead((buy ? "Buy " : "Sell ") + sym, false));
        TextView px = Ui.text(this, "", 13, Ui.DIM, false);
        TextView held = Ui.text(this, "", 13, Ui.DIM, false);
        for (TextView t : new TextView[]{px, held}) { t.setPadding(dp(6), dp(2), dp(6), 0); s.addView(t); }
        ArgsTask fill = new ArgsTask(this, c, px, held, 21);
        fill.run();
        // A tap on the price asks for a fresh one.
        px.setOnClickListener(new ClickRouter3(13, this, c, fill));

        TextView amount = Ui.text(this, "", 34, 0xFFB8B8B8, true);
        amount.setTag(buy ? "$" : "%");
        amount.setGravity(Gravity.CENTER_HORIZONTAL);
        amount.setPadding(0, dp(14), 0, dp(2));
        s.addView(amount, new LinearLayout.LayoutParams(-1, -2));
        TextView sub = Ui.text(this, "", 13, Ui.DIM, false);
        sub.setSingleLine(false);
        sub.setGravity(Gravity.CENTER_HORIZONTAL);
        sub.setPadding(dp(6), 0, dp(6), dp(10));
        s.addView(sub, new LinearLayout.LayoutParams(-1, -2));

        StringBuilder typed = new StringBuilder();
        // A picked chip: a share of the cash (buy) or of the holding (sell); 0 while an amount is typed.
        int[] pct = {buy ? 0 : sellPct()};
        // What the button trades: dollars (buy) or the share of the holding (sell).
        double[] got = {0};
        TextView go = tradeButton(buy ? "Buy" : "Sell", buy ? Ui.GREEN : Ui.RED);
        DisplayUpdater paint = new DisplayUpdater(this, buy, new ValueSupplier(this, typed, pct), typed, amount, pct,
                sub, c, px, go, got, book.pos.get(c.pool));

        String[][] opts = buy ? new String[][]{{"10", "10%"}, {"25", "25%"}, {"50", "50%"}, {"100", "Max"}}
                : new String[][]{{"25", "25%"}, {"50", "50%"}, {"75", "75%"}, {"100", "All"}};
        ArrayList<TextView> chips = new ArrayList<>();
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        for (String[] o : opts) {
            TextView ch = Journal.chip(this, o[1], false);
            ch.setTag(o[0]);
            MultiArgTask pick = new MultiArgTask(chips, buy, opts, pct, new String[]{o[0]});
            ch.setOnClickListener(v -> { typed.setLength(0); pick.run(); paint.run(); });
            chips.add(ch);
            row.addView(ch, Journal.gap(this));
        }
        s.addView(row, new LinearLayout.LayoutParams(-1, -2));
        MultiRunnable relight = new MultiRunnable(6, this, chips, pct);
        s.addView(keypad(amount, typed, () -> { if (typed.length() > 0) pct[0] = 0; relight.run(); paint.run(); }));

        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
        gp.topMargin = dp(8);
        s.addView(go, gp);
        go.setOnClickListener(new RunnableClick(3, () -> tradeSheetGo(c, buy, got, sub, done, go)));

        TextView costs = Ui.text(this, Book.realistic ? "Practice pays real costs: fees, price impact and slippage. Trading settings"
                : "Costs are off in practice. Trading settings", 12, Ui.MUTED, false);
        costs.setSingleLine(false);
        costs.setGravity(Gravity.CENTER_HORIZONTAL);
        costs.setPadding(dp(6), dp(10), dp(6), 0);
        costs.setOnClickListener(new ActivityClickListener(this, 25));
        s.addView(costs, new LinearLayout.LayoutParams(-1, -2));
        if (buy) {
            TextView later = Ui.medium(this, "Or buy it later, at a price", 13, Ui.PURPLE);
            later.setGravity(Gravity.CENTER_HORIZONTAL);
            later.setPadding(0, dp(10), 0, 0);
            later.setOnClickListener(v -> { pop(); orderSheet(c); });
            s.addView(later, new LinearLayout.LayoutParams(-1, -2));
        }
        relight.run();
        paint.run();
    }

    /** The practice sheet's button: the rules first (buys), then the book; the result shows on
     *  the sheet when it failed, else the sheet closes and tradeSheetRun follows. */
    private void tradeSheetGo(Coin c, boolean buy, double[] got, TextView sub, Runnable done, TextView go) {
        double n = got[0];
        if (!(n > 0)) { Picks.Note.make(this, "Type an amount first.", Toast.LENGTH_SHORT).show(); return; }
        if (buy && !Discipline.ok(this, c, n, false, go::performClick)) return;
        String err = buy ? book.buyHand(c, n) : book.sellHand(c, n);
        if (err != null) {
            sub.setText(err);
            sub.setTextColor(Ui.RED);
            return;
        }
        AppFeel.trade(go);
        pop();
        Picks.Note.make(this, buy ? "Bought " + Ui.money(n) + " of " + c.symbol + " (practice)."
                : "Sold " + fmtAmt(Math.round(n * 1000) / 10.0) + "% of your " + c.symbol + " (practice).", Toast.LENGTH_SHORT).show();
        Net.MAIN.post(new ActivityRunner(this, done, 2));
    }

    /** ActivityRunner 2: after a practice trade, the money on the bar and the boards, then done. */
    static void tradeSheetRun(MainActivity a, Runnable done) {
        a.paintBalance();
        a.repaintBoards();
        if (done != null) done.run();
    }

    /** ArgsTask 21: the sheet's price line and what there is to trade with. */
    static void tradeSheetFill(MainActivity a, Coin c, TextView px, TextView held) {
        px.setText((Double.isNaN(c.price) ? "No price right now" : "Price " + Ui.price(c.price))
                + (Double.isNaN(c.change) ? "" : "  \u00b7  " + Ui.pct(c.change) + " today"));
        Book.Pos p = a.book.pos.get(c.pool);
        held.setText(p == null || p.units <= 0 ? "Practice cash " + Ui.money(a.book.cash)
                : "You hold " + Positions.units(p.units) + " " + c.symbol + "  \u00b7  worth " + Ui.money(p.worth())
                + "  \u00b7  cash " + Ui.money(a.book.cash));
    }

    /** ClickRouter3 13: the price line tapped: the coin's price is asked again, then the lines fill. */
    static void tradeSheetClick(MainActivity a, Coin c, ArgsTask fill, View v) {
        AppFeel.tick(v);
        if (c.pool == null) return;
        a.multi(java.util.Collections.singletonList(c.pool), coins -> {
            for (Coin f : coins) {
                if (!c.pool.equals(f.pool) || Double.isNaN(f.price)) continue;
                c.price = f.price;
                c.change = f.change;
                c.mcap = f.mcap;
                c.liquidity = f.liquidity;
            }
            fill.run();
        });
    }

    /** ValueSupplier: the dollars on a buy sheet: a picked share of the practice cash, else the
     *  number typed (which on a sell sheet is the share of the holding). */
    static double tradeSheetValue(MainActivity a, StringBuilder typed, int[] pct) {
        if (pct[0] > 0) return Math.floor(a.book.cash * pct[0]) / 100.0;
        return typedNumber(typed);
    }

    /** MultiArgTask 4: a chip picked: its share counts instead of what was typed, and it alone is lit. */
    static void tradeSheetSetup(ArrayList chips, boolean buy, String[][] opts, int[] pct, String[] key) {
        pct[0] = Integer.parseInt(key[0]);
        for (int i = 0; i < chips.size() && i < opts.length; i++) {
            TextView ch = (TextView) chips.get(i);
            boolean on = opts[i][0].equals(key[0]);
            Journal.paint((MainActivity) ch.getContext(), ch, on);
            // The whole-amount chip says what it is a share of.
            if (pct[0] == 100 && on) ch.setText(buy ? "Max: all your cash" : "All of it");
            else ch.setText(opts[i][1]);
        }
    }

    /** MultiRunnable 6: lights the chip of the picked share; none while an amount is typed. */
    static void tradeSheetList(MainActivity a, ArrayList chips, int[] pct) {
        for (Object o : chips) {
            TextView ch = (TextView) o;
            Journal.paint(a, ch, String.valueOf(pct[0]).equals(ch.getTag()));
        }
    }

    /** DisplayUpdater: the sheet's figures: the amount, what it buys or brings back after costs,
     *  and the button, which trades got[0] (dollars, or the share of the holding). */
    static void tradeSheetRun(MainActivity a, boolean buy, ValueSupplier value, StringBuilder typed, TextView amount,
                              int[] pct, TextView sub, Coin c, TextView px, TextView go, double[] got, Book.Pos pos) {
        if (typed.length() > 0) pct[0] = 0;
        sub.setTextColor(Ui.DIM);
        Book.Pos p = pos != null ? pos : a.book.pos.get(c.pool);
        String sym = c.symbol == null ? "" : c.symbol;
        if (buy) {
            double usd = value.getAsDouble();
            got[0] = usd;
            amount.setText(pct[0] > 0 ? Ui.money(usd) : "$" + (typed.length() == 0 ? "0" : typed));
            if (!(usd > 0)) sub.setText("Practice cash " + Ui.money(a.book.cash));
            else if (usd > a.book.cash + 1e-9) {
                sub.setText("You have " + Ui.money(a.book.cash) + " of practice cash.");
                sub.setTextColor(Ui.RED);
            } else if (Double.isNaN(c.price) || c.price <= 0) sub.setText("This coin has no price right now.");
            else {
                double cost = Book.costs(usd), units = (usd - cost) / (c.price * (1 + Book.impact(c, usd)));
                sub.setText("About " + Positions.units(Math.max(0, units)) + " " + sym
                        + (Book.realistic ? "  \u00b7  costs " + Ui.money(cost) : ""));
            }
            go.setText(usd > 0 ? "Buy " + Ui.money(usd) : "Buy");
        } else {
            double share = Math.min(100, pct[0] > 0 ? pct[0] : value.getAsDouble()) / 100.0;
            got[0] = p == null || p.units <= 0 ? 0 : share;
            amount.setText(pct[0] > 0 ? pct[0] + "%" : (typed.length() == 0 ? "0" : typed) + "%");
            if (p == null || p.units <= 0) sub.setText("You don't hold any " + sym + " in practice.");
            else if (share > 0) {
                double price = Double.isNaN(c.price) ? p.price : c.price;
                double worth = p.units * share * (Double.isNaN(price) ? 0 : price);
                sub.setText("About " + Ui.money(Math.max(0, worth - Book.costs(worth))) + " back, of "
                        + Positions.units(p.units * share) + " " + sym);
            } else sub.setText("You hold " + Positions.units(p.units) + " " + sym + ", worth " + Ui.money(p.worth()));
            go.setText(share > 0 ? "Sell " + fmtAmt(Math.round(share * 1000) / 10.0) + "%" : "Sell");
        }
        if (!Double.isNaN(c.price)) px.setText("Price " + Ui.price(c.price)
                + (Double.isNaN(c.change) ? "" : "  \u00b7  " + Ui.pct(c.change) + " today"));
        tradeEnable(go, got[0] > 0);
    }

    /** ActivityClickListener 25: the costs line: Trading settings. */
    static void tradeSheetView(MainActivity a, View v) {
        a.pop();
        a.tradingSettings();
    }

    // ---- flash buys and sells ----------------------------------------------------------------

    /** A Flash Buy of the saved amount. */
    void flashBuy(Coin c) { flashBuy(c, flashAmount()); }

    /** Buys usd dollars of the coin now: the rules first, then the practice book; in Live mode the
     *  wallet buys it at once, after the fingerprint. */
    void flashBuy(Coin c, double usd) {
        if (!(usd > 0)) {
            Picks.Note.make(this, "Set your Flash Buy amount first.", Toast.LENGTH_SHORT).show();
            Extras.flashSheet(this);
            return;
        }
        boolean live = live();
        if (!Discipline.ok(this, c, usd, live, new DeferredRun(this, c, usd))) return;
        if (live) {
            // Signed out, or a coin with no address: the real sheet says what is missing.
            if (!Wallet.signedIn() || c.mint == null || c.mint.isEmpty()) { realSheet(c, true, new DispatchRunnable2(10)); return; }
            Picks.Note.make(this, "Getting a price for " + Ui.money(usd) + " of " + c.symbol + "…", Toast.LENGTH_SHORT).show();
            Live.quote(Live.USDC, c.mint, java.math.BigInteger.valueOf((long) Math.floor(usd * 1e6)), usd, (q, why) -> {
                String no = q == null ? why : Live.check(q, walletSol);
                if (no != null) { Picks.Note.make(this, no + (q == null ? "" : " Nothing was sent."), Toast.LENGTH_LONG).show(); return; }
                Guard.ask(this, "Buy " + Ui.money(usd) + " of " + c.symbol, new MultiArgTask(this, true, q, c, new DispatchRunnable2(10)));
            });
            return;
        }
        String err = book.buyHand(c, usd);
        Picks.Note.make(this, err != null ? err : "Bought " + Ui.money(usd) + " of " + c.symbol + " (practice).", Toast.LENGTH_SHORT).show();
        if (err == null) { AppFeel.trade(root); paintBalance(); }
    }

    /** DeferredRun 0: a Flash Buy let through after "buy anyway" goes again. */
    static void runFlashBuy(MainActivity a, Coin c, double usd) { a.flashBuy(c, usd); }

    /** DispatchRunnable2 10: what a live Flash Buy runs once it landed; the island already said so. */
    static void flashBuyStatic() {}

    /** ClickRouter3 14: a board row's Flash Buy: taps in a row add up to one buy (BoardMore.burst). */
    static void flashButtonTap(MainActivity a, Coin c, TextView count, View v) {
        AppFeel.tick(v);
        BoardMore.burst(a, c, count);
    }

    /** MenuClickListener 12: the quick sell: the sell share of the practice holding, or the real
     *  sheet on the sell share in Live mode. */
    static void flashCloseTap(MainActivity a, Coin c, View v) {
        AppFeel.tick(v);
        if (a.live()) { a.realPreset = a.sellPct(); a.realSheet(c, false, new DispatchRunnable2(16)); return; }
        if (a.book.held(c.pool) <= 0) { Picks.Note.make(a, "You don't hold any " + c.symbol + " in practice.", Toast.LENGTH_SHORT).show(); return; }
        String err = a.book.sellHand(c, a.sellPct() / 100.0);
        Picks.Note.make(a, err != null ? err : "Sold " + a.sellPct() + "% of your " + c.symbol + " (practice).", Toast.LENGTH_SHORT).show();
        if (err == null) { a.paintBalance(); a.repaintBoards(); }
        SheetHolder h = a.pageOf(c);
        if (h != null) fillCoinTop(a, h.tiles, c, new CoinTop.Foot[]{h.foot}, h.position);
    }

    /** DispatchRunnable2 16: what a live quick sell runs once it landed; the island already said so. */
    static void flashSellNow() {}

    // ---- buy orders at a price ---------------------------------------------------------------

    /** A buy order on a coin: where the price must get to, from now, and how much it buys then.
     *  Practice orders buy by themselves; live ones alert, and the buy needs your swipe. */
    void orderSheet(Coin c) {
        if (Double.isNaN(c.price) || c.price <= 0) {
            Picks.Note.make(this, "This coin has no price right now.", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean live = live();
        LinearLayout s = openSheet();
        String sym = c.symbol == null ? "" : c.symbol;
        s.addView(tradeHead("Buy " + sym + " at a price", live));
        TextView now = Ui.text(this, "Now " + Ui.price(c.price), 13, Ui.DIM, false);
        now.setPadding(dp(6), 0, 0, dp(8));
        s.addView(now);

        double[] move = {-20}, usd = {CoinTop.QUICK[1]};
        double[] cash = {live ? walletSpend() : book.cash};
        int waiting = 0;
        JSONArray all = Orders.all(this);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o != null && c.pool != null && c.pool.equals(o.optString("pool"))) waiting++;
        }
        TextView line = Ui.text(this, "", 15, 0xFFB8B8B8, false);
        line.setSingleLine(false);
        TextView note = Ui.text(this, "", 12.5f, Ui.DIM, false);
        note.setSingleLine(false);

        s.addView(Journal.label(this, "When the price gets to"));
        ArrayList<TextView> moves = new ArrayList<>();
        LinearLayout mr = new LinearLayout(this);
        OrderPreviewUpdater preview = new OrderPreviewUpdater(this, line, move, c, note, live, moves, new int[]{waiting});
        for (int m : new int[]{-50, -30, -20, -10, 10, 25, 50}) {
            TextView ch = Journal.chip(this, (m > 0 ? "+" : "\u2212") + Math.abs(m) + "%", false);
            ch.setTag(m);
            ch.setOnClickListener(new ClickAction(move, c, m, preview, 7));
            moves.add(ch);
            mr.addView(ch, Journal.gap(this));
        }
        s.addView(Journal.strip(this, mr));
        line.setPadding(dp(6), dp(10), dp(6), dp(4));
        s.addView(line);

        s.addView(Journal.label(this, "Buy this much"));
        ArrayList<TextView> amts = new ArrayList<>();
        LinearLayout ar = new LinearLayout(this);
        DeferredCall repaint = new DeferredCall(this, amts, usd, cash, 3);
        for (double d : CoinTop.QUICK) {
            TextView ch = Journal.chip(this, Ui.money(d), false);
            ch.setTag(d);
            ch.setOnClickListener(new ClickDispatcher(usd, d, repaint, 1));
            amts.add(ch);
            ar.addView(ch, Journal.gap(this));
        }
        s.addView(Journal.strip(this, ar));
        note.setPadding(dp(6), dp(10), dp(6), dp(10));
        s.addView(note);
        TextView go = tradeButton("Place order", Ui.PURPLE);
        go.setOnClickListener(new ActionClickListener5(this, c, move, usd, live));
        s.addView(go, new LinearLayout.LayoutParams(-1, -2));
        preview.run();
        repaint.run();
    }

    /** ClickAction 7: a price move picked; the preview follows. */
    static void runOrderSheet(double[] move, Coin c, int pct, OrderPreviewUpdater preview, View v) {
        AppFeel.tick(v);
        move[0] = pct;
        preview.run();
    }

    /** OrderPreviewUpdater 2: the picked move lit, the price it means, and what happens there. */
    static void orderSheetUpdate(MainActivity a, TextView line, double[] move, Coin c, TextView note, boolean live,
                                 ArrayList moves, int[] waiting) {
        for (Object o : moves) Journal.paint(a, (TextView) o, ((Integer) ((TextView) o).getTag()) == (int) move[0]);
        double target = c.price * (1 + move[0] / 100.0);
        line.setText("Buys when " + c.symbol + " gets to " + Ui.price(target) + ", "
                + fmtAmt(Math.abs(move[0])) + "% " + (move[0] < 0 ? "below" : "above") + " now.");
        note.setText((live ? "Real money: when it gets there you get an alert, and the buy needs your swipe."
                : "Practice money: it buys by itself when the price gets there, even with the app closed.")
                + (waiting[0] > 0 ? " " + Ui.many(waiting[0], "order") + " already waiting on " + c.symbol + "." : ""));
    }

    /** ClickDispatcher (any mode but 0): an amount picked; the chips follow. */
    static void orderSheetClick(double[] usd, double amount, DeferredCall repaint, View v) {
        AppFeel.tick(v);
        usd[0] = amount;
        repaint.run();
    }

    /** DeferredCall (default): the picked amount lit; amounts over the money there is are dimmed. */
    static void orderSheetRun(MainActivity a, ArrayList amts, double[] usd, double[] cash) {
        for (Object o : amts) {
            TextView ch = (TextView) o;
            double d = (Double) ch.getTag();
            Journal.paint(a, ch, d == usd[0]);
            ch.setAlpha(Double.isNaN(cash[0]) || d <= cash[0] ? 1f : 0.45f);
        }
    }

    /** ActionClickListener5 2: Place order: kept in Orders, checked by every price pass. */
    static void orderSheetClick(MainActivity a, Coin c, double[] move, double[] usd, boolean live, View v) {
        double target = c.price * (1 + move[0] / 100.0);
        if (!(usd[0] > 0) || !(target > 0)) return;
        Orders.add(a, c, target, usd[0], live);
        a.pop();
        Picks.Note.make(a, "Order set: " + Ui.money(usd[0]) + " of " + c.symbol + " at " + Ui.price(target)
                + (live ? ". You'll get an alert to confirm the buy." : ". It buys by itself."), Toast.LENGTH_LONG).show();
    }

    /** Orders.Fired (ActivityBridge): an order hit while the app is open. A practice order already
     *  bought (the balance follows); a live one asks to buy now. */
    void orderFired(JSONObject order, Coin coin) {
        paintBalance();
        if (!order.optBoolean("live") || !onScreen()) return;
        LinearLayout s = openSheet();
        String sym = order.optString("symbol");
        s.addView(tradeHead(sym + " reached your price", true));
        TextView t = Ui.text(this, sym + " is at " + Ui.price(coin.price) + ". Your order was to buy "
                + Ui.money(order.optDouble("usd")) + ". Real money needs your go-ahead.", 14, Ui.TEXT, false);
        t.setSingleLine(false);
        t.setPadding(dp(6), dp(4), dp(6), dp(14));
        s.addView(t);
        TextView buy = tradeButton("Buy " + Ui.money(order.optDouble("usd")) + " now", Ui.GREEN);
        buy.setOnClickListener(new ClickRouter3(10, this, order, coin));
        s.addView(buy, new LinearLayout.LayoutParams(-1, -2));
        TextView no = Ui.medium(this, "Not now", 14, Ui.MUTED);
        no.setGravity(Gravity.CENTER);
        no.setPadding(0, dp(14), 0, dp(4));
        no.setOnClickListener(new ActivityClickListener(this, 8));
        s.addView(no, new LinearLayout.LayoutParams(-1, -2));
    }

    /** ClickRouter3 10: buy the fired order now, on the real sheet, starting at its amount. */
    static void orderFiredTap(MainActivity a, JSONObject order, Coin coin, View v) {
        a.pop();
        a.realPreset = order.optDouble("usd");
        a.realSheet(coin, true, new DispatchRunnable2(15));
    }

    /** ActivityClickListener 8: not now. */
    static void orderFiredView(MainActivity a, View v) { a.pop(); }

    /** DispatchRunnable2 15: what a fired order's buy runs once it landed; the island already said so. */
    static void orderFiredNow() {}

    // ---- the real-money sheet ----------------------------------------------------------------

    /** A real-money buy or sell sheet while it is up: what it trades, the parts its steps repaint,
     *  and its asks for a price (only the newest answer counts). */
    public static final class RealSheet {
        final MainActivity a;
        final Coin coin;
        final boolean buy;
        final Runnable done;
        /** The sheet's layer on the stack. */
        View view;
        /** The quote's lines, how the quote stands, and the button that sends it. */
        LinearLayout box;
        TextView counter, go;
        /** A trade's progress, once it is sent from here. */
        TextView steps;
        /** The amount in words, and the dollars it comes to (NaN for a sell). */
        java.util.function.Supplier label;
        double[] usd;
        /** What the wallet held of what is paid, once read. */
        java.math.BigInteger[] held;
        final int[] asked = {0};
        final String[] lastMark = {""};
        final boolean[] met = {false}, closed = {false};
        /** The ask itself; typing posts it once the keys rest. */
        OrderPreviewUpdater later;

        RealSheet(MainActivity a, Coin coin, boolean buy, Runnable done) {
            this.a = a;
            this.coin = coin;
            this.buy = buy;
            this.done = done;
        }
    }

    /** The real-money sheet: the wallet's balance, an amount, a Jupiter quote that renews itself,
     *  the slippage, and the button; sending takes the fingerprint (Guard). */
    void realSheet(Coin c, boolean buy, Runnable done) {
        double preset = realPreset;
        realPreset = Double.NaN;
        LinearLayout s = openSheet();
        String sym = c.symbol == null ? "this coin" : c.symbol;
        s.addView(tradeHead((buy ? "Buy " : "Sell ") + sym, true));
        if (!Wallet.signedIn()) {
            TextView t = Ui.text(this, "Real money trades from your own wallet. Sign in on Wallet with your email first; it takes a minute.", 14, Ui.TEXT, false);
            t.setSingleLine(false);
            t.setPadding(dp(6), dp(6), dp(6), dp(14));
            s.addView(t);
            TextView go = tradeButton("Open Wallet", Ui.PURPLE);
            go.setOnClickListener(new ActivityClickListener(this, 24));
            s.addView(go, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        if (c.mint == null || c.mint.isEmpty()) {
            s.addView(status("This coin has no address, so it can't be traded with real money."));
            return;
        }
        RealSheet r = new RealSheet(this, c, buy, done);
        r.view = (View) s.getParent();
        realOpen = r;
        boolean inSol = buy && "sol".equals(Extras.app(this).getString("payWith", "usdc"));
        String pay = !buy ? c.mint : inSol ? Live.SOL : Live.USDC;

        if (buy) {
            // Pay with dollars or SOL.
            ArrayList<TextView> rows = new ArrayList<>();
            LinearLayout pr = new LinearLayout(this);
            pr.setPadding(dp(6), dp(4), 0, dp(4));
            for (String[] o : new String[][]{{"usdc", "Pay with dollars"}, {"sol", "Pay with SOL"}}) {
                TextView ch = Journal.chip(this, o[1], o[0].equals(inSol ? "sol" : "usdc"));
                ch.setTag(o[0]);
                ch.setOnClickListener(new ClickRouter3(99, this, o[0], rows));
                rows.add(ch);
                pr.addView(ch, Journal.gap(this));
            }
            s.addView(pr);
        }
        TextView have = Ui.text(this, "Reading your wallet\u2026", 13, Ui.DIM, false);
        have.setTag(pay);
        have.setPadding(dp(6), dp(2), dp(6), 0);
        s.addView(have);

        TextView amount = Ui.text(this, "", 34, 0xFFB8B8B8, true);
        amount.setTag(buy ? "$" : "%");
        amount.setGravity(Gravity.CENTER_HORIZONTAL);
        amount.setPadding(0, dp(12), 0, dp(6));
        s.addView(amount, new LinearLayout.LayoutParams(-1, -2));

        StringBuilder typed = new StringBuilder(preset > 0 ? fmtAmt(Math.floor(preset * 100) / 100.0).replace(",", "") : "");
        double[] spend = {Double.NaN}, usd = {Double.NaN}, share = {Double.NaN};
        double[] solPx = {Double.isNaN(solUsd) ? Live.solPx : solUsd};
        java.math.BigInteger[] held = r.held = new java.math.BigInteger[1];
        Live.Quote[] quote = {null};
        boolean[] opening = {true}, buying = {buy};
        String[] in = {pay};
        r.usd = usd;
        r.label = new LabelSupplier(buy, typed, spend);
        r.box = column();
        r.box.setVisibility(View.GONE);
        r.counter = Ui.text(this, "", 12, Ui.DIM, false);
        r.counter.setSingleLine(false);
        r.go = tradeButton(buy ? "Buy " + sym : "Sell " + sym, buy ? Ui.GREEN : Ui.RED);
        TextView steps = r.steps = Ui.text(this, "", 12.5f, Ui.DIM, false);
        steps.setSingleLine(false);
        java.util.function.Supplier tokens = new ValueSupplier2(buy, typed, inSol, spend, usd, share, held, c, solPx);
        OrderPreviewUpdater ask = new OrderPreviewUpdater(r, opening, buying, tokens, in, quote, steps, false);
        r.later = new OrderPreviewUpdater(r, opening, buying, tokens, in, quote, steps, true);
        MultiArgTask print = new MultiArgTask(buy, amount, typed, spend, ask);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        String[][] opts = buy ? new String[][]{{"25", "25%"}, {"50", "50%"}, {"max", "Max"}}
                : new String[][]{{"25", "25%"}, {"50", "50%"}, {"100", "All"}};
        for (String[] o : opts) {
            TextView ch = Journal.chip(this, o[1], false);
            ch.setOnClickListener(new ActionClick(buy, typed, spend, o[0], print, ch));
            row.addView(ch, Journal.gap(this));
        }
        s.addView(row, new LinearLayout.LayoutParams(-1, -2));
        s.addView(keypad(amount, typed, print));
        s.addView(slippageTicket(c, r));

        r.box.setPadding(dp(10), dp(8), dp(10), dp(8));
        r.box.setBackground(Ui.box(this, 0xFF060606, 0xFF2B2B2B, 12));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = dp(8);
        s.addView(r.box, bp);
        r.counter.setPadding(dp(6), dp(6), dp(6), dp(8));
        s.addView(r.counter);
        tradeEnable(r.go, false);
        r.go.setOnClickListener(v -> {
            Live.Quote q = quote[0];
            if (q == null || !r.met[0]) return;
            String what = (buy ? "Buy " + Ui.money(q.usd) + " of " : "Sell ") + sym;
            Guard.ask(this, what, new MultiArgTask(this, buy, q, c, done));
        });
        s.addView(r.go, new LinearLayout.LayoutParams(-1, -2));
        steps.setPadding(dp(6), dp(8), dp(6), 0);
        s.addView(steps);
        if (buy) {
            TextView later = Ui.medium(this, "Or buy it later, at a price", 13, Ui.PURPLE);
            later.setGravity(Gravity.CENTER);
            later.setPadding(0, dp(12), 0, 0);
            later.setOnClickListener(v -> { r.closed[0] = true; pop(); orderSheet(c); });
            s.addView(later, new LinearLayout.LayoutParams(-1, -2));
        }
        TextView no = Ui.medium(this, "Not now", 14, Ui.MUTED);
        no.setGravity(Gravity.CENTER);
        no.setPadding(0, dp(12), 0, dp(2));
        no.setOnClickListener(new ActivityClickListener2(this, r.closed, 0));
        s.addView(no, new LinearLayout.LayoutParams(-1, -2));

        print.run();
        Live.heldRaw(Wallet.address(), pay, new ResultHandler(held, have, c, buy, r.later));
    }

    /** ActivityClickListener 24: signed out: the Wallet page, to sign in. */
    static void drawRealClick(MainActivity a, View v) {
        a.pop();
        a.walletPage();
    }

    /** ActivityClickListener2 0: not now: the sheet closes and stops asking for prices. */
    static void onRealSheetTap(MainActivity a, boolean[] closed, View v) {
        closed[0] = true;
        a.pop();
    }

    /** ClickRouter3 (default): pay with dollars or SOL: kept for next time, and the sheet opens
     *  again with it. */
    static void venueRowClick(MainActivity a, String key, ArrayList rows, View v) {
        for (Object o : rows) Journal.paint(a, (TextView) o, key.equals(((TextView) o).getTag()));
        if (key.equals(Extras.app(a).getString("payWith", "usdc"))) return;
        Extras.app(a).edit().putString("payWith", key).apply();
        RealSheet r = a.realOpen;
        if (r == null || !a.isTop(r.view)) return;
        r.closed[0] = true;
        a.pop();
        a.realSheet(r.coin, r.buy, r.done);
    }

    /** ActionClickListener5 (above 2): a check chip: the switch it stands for flips, and its icon
     *  and label are bound again. */
    static void checkChipClick(MainActivity a, String key, boolean fallback, ChainTask bind, LinearLayout cols, View v) {
        android.content.SharedPreferences p = Extras.app(a);
        p.edit().putBoolean(key, !p.getBoolean(key, fallback)).apply();
        AppFeel.tick(v);
        bind.run();
        cols.invalidate();
    }

    /** ActionClick 2: a chip: a share of what can be spent (buy) or of the holding (sell). */
    static void realSheetFill(boolean buy, StringBuilder typed, double[] spend, String key, MultiArgTask print, TextView chip, View v) {
        AppFeel.tick(chip);
        typed.setLength(0);
        if (!buy) typed.append(key);
        else if (!Double.isNaN(spend[0])) {
            double pct = "max".equals(key) ? 100 : Double.parseDouble(key);
            typed.append(fmtAmt(Math.floor(spend[0] * pct) / 100.0).replace(",", ""));
        }
        print.run();
    }

    /** MultiArgTask 3: the amount as typed, red past what there is; then the price is asked
     *  again once the keys rest. */
    static void realSheetPrint(boolean buy, TextView amount, StringBuilder typed, double[] spend, OrderPreviewUpdater ask) {
        double n = typedNumber(typed);
        String t = typed.length() == 0 ? "0" : typed.toString();
        amount.setText(buy ? "$" + t : t + "%");
        amount.setTextColor(buy && !Double.isNaN(spend[0]) && n > spend[0] + 1e-9 || !buy && n > 100 ? Ui.RED : 0xFFB8B8B8);
        ask.run();
    }

    /** LabelSupplier: the amount in words, for the quote's "You pay" line. */
    static Object realSheetText(boolean buy, StringBuilder typed, double[] spend) {
        double n = typedNumber(typed);
        if (!buy) return fmtAmt(Math.min(100, n)) + "% of what you hold";
        return Ui.money(n) + (Double.isNaN(spend[0]) ? "" : " of your " + Ui.money(spend[0]));
    }

    /**
     * ValueSupplier2: the amount to quote, in the smallest unit of what is paid: dollars (USDC,
     * six places) or SOL (nine, keeping Live.RESERVE_SOL for fees) for a buy, a share of the
     * holding for a sell. On the way it notes what can be spent, the dollars, and the share.
     * Nothing past what the wallet holds; null until the balance is read.
     */
    static Object realSheetText(boolean buy, StringBuilder typed, boolean inSol, double[] spend, double[] usd,
                                double[] share, java.math.BigInteger[] held, Coin coin, double[] solPx) {
        java.math.BigInteger have = held[0];
        if (have == null) return null;
        double n = typedNumber(typed);
        if (!buy) {
            share[0] = Math.min(100, n);
            usd[0] = Double.NaN;
            if (share[0] >= 100) return have;
            return new java.math.BigDecimal(have).multiply(java.math.BigDecimal.valueOf(share[0] / 100.0))
                    .setScale(0, java.math.RoundingMode.FLOOR).toBigInteger();
        }
        if (inSol && !(solPx[0] > 0)) return null;
        double units = inSol ? Math.max(0, have.doubleValue() / 1e9 - Live.RESERVE_SOL) : have.doubleValue() / 1e6;
        spend[0] = inSol ? units * solPx[0] : units;
        usd[0] = n;
        share[0] = spend[0] > 0 ? n * 100 / spend[0] : Double.NaN;
        // More than there is to spend is not asked about.
        if (n > spend[0] + 1e-9) return java.math.BigInteger.ZERO;
        java.math.BigInteger raw = java.math.BigInteger.valueOf((long) Math.floor(inSol ? n / solPx[0] * 1e9 : n * 1e6));
        return raw.min(inSol ? java.math.BigInteger.valueOf((long) Math.floor(units * 1e9)) : have);
    }

    /** ResultHandler (Live.Raw): the balance of what is paid; then the first ask. */
    static void realSheetUpdate(java.math.BigInteger[] held, TextView have, Coin coin, boolean buy,
                                OrderPreviewUpdater ask, java.math.BigInteger amount, String err) {
        if (amount == null) {
            have.setText(err);
            have.setTextColor(Ui.RED);
            return;
        }
        held[0] = amount;
        if (!buy) have.setText(amount.signum() > 0 ? "Your " + coin.symbol + " is in your wallet. Pick how much to sell."
                : "You don't hold any " + coin.symbol + " in your wallet.");
        else if (Live.SOL.equals(have.getTag())) have.setText(String.format(Locale.US, "You have %.4f SOL; %.2f stays for network fees.",
                amount.doubleValue() / 1e9, Live.RESERVE_SOL));
        else have.setText("You have " + Ui.money(Live.usdcRawToUsd(amount)) + " to spend.");
        ask.run();
    }

    /** OrderPreviewUpdater 1: asks Jupiter for the typed amount. Typing (not posted) waits for
     *  the keys to rest; the same amount as the standing quote is not asked again. */
    static void showRealSheet(RealSheet r, boolean[] opening, boolean[] buying, java.util.function.Supplier tokens,
                              String[] in, Live.Quote[] quote, TextView steps, boolean posted) {
        if (!posted) {
            Net.MAIN.removeCallbacks(r.later);
            Net.MAIN.postDelayed(r.later, 450);
            return;
        }
        if (r.closed[0] || !r.box.isAttachedToWindow()) return;
        java.math.BigInteger amt = (java.math.BigInteger) tokens.get();
        if (amt != null && quote[0] != null && amt.toString().equals(r.lastMark[0])
                && System.currentTimeMillis() - quote[0].at < QUOTE_MS) return;
        int n = ++r.asked[0];
        quote[0] = null;
        r.met[0] = false;
        tradeEnable(r.go, false);
        steps.setText("");
        if (amt == null || amt.signum() <= 0) {
            r.lastMark[0] = "";
            r.box.setVisibility(View.GONE);
            r.counter.setTextColor(Ui.DIM);
            r.counter.setText(amt == null ? "" : !buying[0] ? "Pick how much to sell."
                    : r.usd[0] > 0 ? "That's more than you have to spend." : "Type how much to spend.");
            return;
        }
        if (opening[0]) {
            opening[0] = false;
            r.box.setVisibility(View.VISIBLE);
            if (Picks.on()) { r.box.setAlpha(0f); r.box.animate().alpha(1f).setDuration(180).start(); }
        }
        r.counter.setTextColor(Ui.DIM);
        r.counter.setText("Getting a price\u2026");
        Live.quote(in[0], buying[0] ? r.coin.mint : Live.USDC, amt, buying[0] ? r.usd[0] : Double.NaN,
                new QuotedHandler(r.a, n, r.asked, r.box, r.coin.symbol, r.label, quote, r.lastMark, r.met, r.counter,
                        r.coin, r.go, r.later));
    }

    /** QuotedHandler: a quote came. Only the newest ask counts; its lines show, the checks run
     *  (Live.check), the button opens when they pass, and the price is asked again when old. */
    static void realSheetUpdate(MainActivity a, int index, int[] asked, LinearLayout box, String sym,
                                java.util.function.Supplier label, Live.Quote[] quote, String[] lastMark, boolean[] met,
                                TextView counter, Coin coin, TextView go, Runnable again, Live.Quote fresh, String note) {
        if (index != asked[0] || !box.isAttachedToWindow()) return;
        box.removeAllViews();
        quote[0] = fresh;
        if (fresh == null) {
            met[0] = false;
            lastMark[0] = "";
            counter.setTextColor(Ui.RED);
            counter.setText(note);
            tradeEnable(go, false);
            box.setVisibility(View.GONE);
            return;
        }
        box.setVisibility(View.VISIBLE);
        boolean buy = !Live.USDC.equals(fresh.out);
        lastMark[0] = fresh.inAmount.toString();
        String[][] lines = {
                {"You pay", String.valueOf(label.get())},
                {"You get", buy ? "about " + realUnits(fresh.outAmount, fresh, coin) + " " + sym : "about " + Ui.money(Live.usdcRawToUsd(fresh.outAmount))},
                {"At worst", buy ? realUnits(fresh.minOut, fresh, coin) + " " + sym : Ui.money(Live.usdcRawToUsd(fresh.minOut))},
                {"Price impact", String.format(Locale.US, "%.2f%%", fresh.impact * 100)},
                {"Raldaria fee", fmtAmt(Live.FEE_BPS / 100.0) + "%"},
        };
        for (String[] l : lines) {
            LinearLayout row = new LinearLayout(a);
            row.setPadding(0, a.dp(3), 0, a.dp(3));
            row.addView(Ui.text(a, l[0], 13, Ui.DIM, false), new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(Ui.medium(a, l[1], 13, 0xFFB8B8B8));
            box.addView(row);
        }
        String refused = Live.check(fresh, a.walletSol);
        met[0] = refused == null;
        tradeEnable(go, met[0]);
        counter.setTextColor(met[0] ? Ui.DIM : Ui.RED);
        counter.setText(met[0] ? "A fresh price every " + QUOTE_MS / 1000 + " seconds." : refused);
        box.postDelayed(new ArgsTask(box, met, quote, new RunnableArrayTask(1, new Runnable[]{again}), 17), QUOTE_MS);
    }

    /** A raw coin amount in whole coins, its places read from the quote and the coin's price. */
    private static String realUnits(java.math.BigInteger raw, Live.Quote q, Coin coin) {
        if (raw == null) return "?";
        double usd = q.usd;
        if (Double.isNaN(usd) || Double.isNaN(coin.price) || coin.price <= 0 || q.outAmount.signum() <= 0) return "?";
        long places = Math.round(Math.log10(q.outAmount.doubleValue() * coin.price / usd));
        if (places < 0 || places > 12) return "?";
        return Positions.units(new java.math.BigDecimal(raw).movePointLeft((int) places).doubleValue());
    }

    /** ArgsTask 17: a quote's time is up: while the sheet shows it, it no longer counts and the
     *  price is asked again. */
    static void realSheetShow(LinearLayout box, boolean[] met, Live.Quote[] quote, RunnableArrayTask again) {
        if (!box.isAttachedToWindow() || quote[0] == null || System.currentTimeMillis() - quote[0].at < QUOTE_MS) return;
        met[0] = false;
        again.run();
    }

    /** RunnableArrayTask (default): runs the steps it holds. */
    static void realSheetRun(Runnable[] steps) {
        for (Runnable r : steps) if (r != null) r.run();
    }

    /** MultiArgTask 1, after the fingerprint: the wallet sends the quote. An island follows it,
     *  and so does the sheet while it is up (it asks no more prices); the end goes to the book. */
    static void realSheetQuote(MainActivity a, boolean buy, Live.Quote q, Coin coin, Runnable then) {
        String owner = Wallet.address();
        if (owner == null) { Picks.Note.make(a, "Sign in on Wallet first.", Toast.LENGTH_SHORT).show(); return; }
        RealSheet r = a.realOpen != null && a.isTop(a.realOpen.view) ? a.realOpen : null;
        Live.Step line = r == null ? null : new ResultCallback(r.steps, 4);
        if (r != null) {
            r.closed[0] = true;
            tradeEnable(r.go, false);
        }
        Island island = Island.start(a, coin, buy ? "Buying " + Ui.money(q.usd) + " of " + coin.symbol : "Selling " + coin.symbol);
        long t0 = SystemClock.elapsedRealtime();
        Live.execute(owner, q, s -> { island.step(s); if (line != null) line.step(s); },
                (sig, err) -> a.liveDone(coin, buy, q, island, r, t0, owner, sig, err, then));
    }

    /** ResultCallback 4 (Live.Step): a trade's progress, in a line of its own. */
    static void realSheetLabel(TextView line, String step) {
        line.setTextColor(Ui.DIM);
        line.setText(step);
    }

    /** A real trade's end: the book keeps it; a buy arms the away rails, a sell sweeps the empty
     *  accounts and marks a sell of everything; then what the caller waits for. */
    private void liveDone(Coin c, boolean buy, Live.Quote q, Island island, RealSheet r, long t0, String owner,
                          String sig, String err, Runnable then) {
        boolean shown = r != null && isTop(r.view);
        if (sig == null) {
            MoneyMore.reject(this, c.symbol, buy, buy ? q.usd : Live.usdcRawToUsd(q.outAmount), err);
            island.failed(err, null);
            if (shown) {
                r.steps.setTextColor(Ui.RED);
                r.steps.setText(err + " Type the amount again for a new price.");
                r.closed[0] = false;
                r.lastMark[0] = "";
            }
            return;
        }
        if (shown) pop();
        double usd = buy ? q.usd : Live.usdcRawToUsd(q.outAmount);
        // A sell's share of the holding: the coins it sold over those the sheet read in the wallet.
        java.math.BigInteger had = r == null ? null : r.held[0];
        book.logLive(c, buy ? "buy" : "sell", usd, sig, had == null || had.signum() <= 0 ? 1 : q.inAmount.doubleValue() / had.doubleValue());
        island.landed((buy ? "Bought " : "Sold for ") + Ui.money(usd) + (buy ? " of " : ", ") + c.symbol,
                String.format(Locale.US, "Landed in %.1f s", (SystemClock.elapsedRealtime() - t0) / 1000.0));
        if (buy) {
            Net.MAIN.postDelayed(new ActionRunner(this, 20), 8000);
        } else {
            Live.heldRaw(owner, c.mint, (left, e) -> { if (left != null && left.signum() == 0) book.markAll(sig); });
            MoneyBack.afterSell(this);
        }
        paintBalance();
        if (then != null) then.run();
    }

    /** ActionRunner 20: some seconds after a live buy, away mode's server-run stops take in the
     *  new coins. */
    static void armAfterLiveBuyRun(MainActivity a) {
        if (a.isFinishing() || !Away.active(a)) return;
        Away.publishAll(a, (ok, msg) -> {
            if (!ok) Picks.Note.make(a, msg == null ? "Away mode couldn't take in your new coins. Open it to try again." : msg, Toast.LENGTH_LONG).show();
        });
    }

    // ---- the slippage ticket (on the real sheet) ------------------------------------------------

    /** The slippage line under the amount; tapped, it opens a ticket to type another cap. */
    private View slippageTicket(Coin c, RealSheet r) {
        LinearLayout t = column();
        t.setPadding(dp(6), dp(6), dp(6), 0);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = Ui.text(this, "", 13, Ui.TEXT, false);
        head.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView change = Ui.medium(this, "", 13, Ui.PURPLE);
        head.addView(change);
        t.addView(head);

        LinearLayout panel = column();
        panel.setPadding(0, dp(8), 0, 0);
        EditText input = field("Slippage in %", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(fmtAmt(Live.SLIPPAGE_BPS / 100.0));
        // open, changed, and the help shown
        boolean[] flags = {false, false, false};
        double[] chosen = {Live.SLIPPAGE_BPS}, was = {Live.SLIPPAGE_BPS};
        LinearLayout presets = new LinearLayout(this);
        int[] steps = {100, 300, 500, 1000};
        TextView[] chips = new TextView[steps.length];
        for (int i = 0; i < steps.length; i++) {
            chips[i] = Journal.chip(this, fmtAmt(steps[i] / 100.0) + "%", false);
            chips[i].setTag(steps[i]);
            chips[i].setOnClickListener(new ButtonClickListener(input, flags, chosen, steps[i], was));
            presets.addView(chips[i], Journal.gap(this));
        }
        panel.addView(presets);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
        ip.topMargin = dp(8);
        panel.addView(input, ip);
        TextView help = Ui.text(this, "How far the price may move between the quote and the trade. Past it, the trade stops and only the network fee is spent.", 12, Ui.DIM, false);
        help.setSingleLine(false);
        help.setPadding(0, dp(6), 0, 0);
        panel.addView(help);
        TextView warn = Ui.text(this, "", 12, Ui.RED, false);
        warn.setSingleLine(false);
        panel.addView(warn);
        LinearLayout btns = new LinearLayout(this);
        btns.setPadding(0, dp(8), 0, dp(4));
        TextView reset = Ui.medium(this, "Back to 5%", 13, Ui.MUTED);
        reset.setPadding(0, dp(8), dp(16), dp(8));
        reset.setOnClickListener(new ClickRouter3(27, this, flags, input));
        btns.addView(reset);
        TextView save = Ui.medium(this, "Use it", 13, 0xFFB8B8B8);
        save.setGravity(Gravity.CENTER);
        save.setPadding(dp(18), dp(8), dp(18), dp(8));
        save.setBackground(Ui.lit(this, Ui.alpha(Ui.PURPLE, 0.8f), 10));
        btns.addView(save);
        panel.addView(btns);
        t.addView(panel);

        ActionRunnable paint = new ActionRunnable(this, flags, label, change, panel, chips, help, warn, input);
        head.setOnClickListener(new FlagClick(flags, paint, 0));
        help.setOnClickListener(new FlagClick(flags, paint, 1));
        save.setOnClickListener(new ClickRouter(this, input, flags, c, (Runnable) () -> { paint.run(); r.lastMark[0] = ""; r.later.run(); }, 6));
        input.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int n) {}
            public void onTextChanged(CharSequence s, int a, int b, int n) {}
            public void afterTextChanged(android.text.Editable s) { paint.run(); }
        });
        paint.run();
        return t;
    }

    /** ActionRunnable 2: the ticket's parts: the cap in force (and the typed one, when it
     *  differs), open or shut, the preset of what is typed lit, the help, and a warning for a
     *  wide cap. */
    static void ticketUpdate(MainActivity a, boolean[] flags, TextView label, TextView change, LinearLayout panel,
                             TextView[] chips, TextView help, TextView warn, EditText input) {
        double typed = typedNumber(input.getText());
        flags[1] = Math.round(typed * 100) != Live.SLIPPAGE_BPS;
        label.setText("Slippage " + fmtAmt(Live.SLIPPAGE_BPS / 100.0) + "%"
                + (flags[0] && flags[1] ? "  \u00b7  " + fmtAmt(typed) + "% once you use it" : ""));
        change.setText(flags[0] ? "Close" : "Change");
        panel.setVisibility(flags[0] ? View.VISIBLE : View.GONE);
        for (TextView ch : chips) Journal.paint(a, ch, Math.round(typed * 100) == (Integer) ch.getTag());
        help.setMaxLines(flags[2] ? 6 : 1);
        warn.setText(typed > 25 ? "Over 25%: a trade can fill far from the price you saw."
                : typed > 0 && typed < 0.5 ? "Under 0.5%: small coins often stop before they fill." : "");
        warn.setVisibility(warn.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** FlagClick 0: the ticket opens or shuts. */
    static void ticketTapped(boolean[] flags, ActionRunnable paint, View v) {
        AppFeel.tick(v);
        flags[0] = !flags[0];
        paint.run();
    }

    /** FlagClick 1: the whole help, or one line of it. */
    static void ticketToggle(boolean[] flags, ActionRunnable paint, View v) {
        flags[2] = !flags[2];
        paint.run();
    }

    /** ButtonClickListener 3: a preset cap goes into the box. */
    static void ticketConfirm(EditText input, boolean[] flags, double[] chosen, int bps, double[] was, View v) {
        AppFeel.tick(v);
        chosen[0] = bps;
        flags[1] = bps != was[0];
        input.setText(fmtAmt(bps / 100.0));
        input.setSelection(input.length());
    }

    /** ClickRouter3 27: back to the usual 5%. */
    static void ticketClick(MainActivity a, boolean[] flags, EditText input, View v) {
        flags[1] = Live.SLIPPAGE_BPS != 500;
        input.setText(fmtAmt(5));
        input.setSelection(input.length());
    }

    /** ClickRouter 6: Use it: the typed cap (0.1% to 50%) is kept as the slippage for every trade,
     *  and the coin is quoted again with it. */
    static void ticketClick(MainActivity a, EditText input, boolean[] flags, Coin c, Runnable after, View v) {
        double pct = typedNumber(input.getText());
        if (!(pct >= 0.1 && pct <= 50)) {
            Picks.Note.make(a, "Type a slippage from 0.1% to 50%.", Toast.LENGTH_SHORT).show();
            return;
        }
        a.hideKeyboard();
        Extras.app(a).edit().putInt("slipBps", (int) Math.round(pct * 100)).apply();
        Live.load(a);
        flags[0] = false;
        flags[1] = false;
        Picks.Note.make(a, "Slippage is " + fmtAmt(pct) + "% now; " + c.symbol + " gets a new price.", Toast.LENGTH_SHORT).show();
        after.run();
    }
    // ---- end ----

    // ---- area: money ----
    // Money: the Wallet page with the email sign-in (walletPage, paintWallet*), the live wallet's
    // figures (refreshWallet, potLoaded) and what the bar shows (paintBalance, liveWorth), the
    // money sheet that adds money or sends it (moneySheet*, runMoneySheet*), the strip of majors
    // (paintStrips, activityStrip*) and the desk: the coins held in the mode shown, open or closed
    // (paintDesk*, readLiveHeld*, refreshHeld*, heldTick, holdRestList, dustSwitchClick). Real money
    // stays behind the wallet sign-in: signed out, the page offers only the sign-in, and the money
    // sheet sends there first. No imports beyond MainActivity's own: other classes are named in full.

    // ---- the live wallet's figures -------------------------------------------------------------

    /** The live wallet: its worth, its dollars (USDC), its SOL and SOL's price; NaN until read. */
    double walletUsd = Double.NaN, walletCash = Double.NaN, walletSol = Double.NaN, walletSolUsd = Double.NaN;
    /** The practice desk rows' worth and P&L views by pool, as Positions.openRow registers them. */
    final Map<String, TextView[]> deskFigs = new LinkedHashMap<>();
    /** Held coins looked up in full, by pool, so a held coin opens with its market data. */
    final Map<String, Coin> heldFull = new LinkedHashMap<>();
    /** The live wallet's coins, biggest first: {Coin, units, dollars (NaN while unpriced)}. */
    final List<Object[]> liveHeld = new ArrayList<>();
    /** When the live coins were last asked for and last read, and last priced by the row tick (ms). */
    private long heldAskedAt, heldReadAt, heldPricedAt;
    /** The Wallet page's column, its figures (dollars, SOL) and the strip's chips, while it is up. */
    private LinearLayout walletCol;
    private TextView[] walletFigs, stripFigs;
    /** The desk's box on the Wallet page, and its tab: "open" or "closed". */
    private LinearLayout deskBox;
    private String deskTab = "open";
    /** Where the sign-in code went. */
    private String walletEmail;
    /** The activity the held-prices loop runs for, and the loop's step (DispatchRunnable2 14). */
    private static MainActivity heldHost;
    private static final Runnable HELD_LOOP = new DispatchRunnable2(14);

    /** The bar's money button: the mode, and the figure the bar shows (cash or net worth). */
    void paintBalance() {
        paintStrips();
        boolean live = live(), cash = TopBar.cashOnBar(this);
        if (dockMode != null) dockMode.setText(live ? "Live" : "Practice");
        if (dockBal == null) return;
        double usd = live ? (cash ? walletCash : walletUsd) : (cash ? book.cash : book.worth());
        dockBal.setText(Double.isNaN(usd) ? "…" : Ui.money(usd));
        Ui.practiceMoney(dockBal, !live);
    }

    /** The live worth from its parts: the dollars, the SOL at its price and the coins; the bar follows. */
    void liveWorth() {
        boolean solUnpriced = walletSol > 0 && Double.isNaN(walletSolUsd);
        walletUsd = Double.isNaN(walletCash) || solUnpriced ? Double.NaN
                : walletCash + (walletSol > 0 ? walletSol * walletSolUsd : 0) + walletCoinsUsd();
        paintBalance();
    }

    /** What the live wallet's coins are worth, the unpriced ones left out. */
    double walletCoinsUsd() {
        double sum = 0;
        for (Object[] r : liveHeld) if (!Double.isNaN((double) r[2])) sum += (double) r[2];
        return sum;
    }

    /** Reads the live wallet again: its dollars, SOL and coins, for the bar, the page and the desk.
     *  In Live mode the swaps made elsewhere come into the book, the coins go to the clan and the
     *  empty coin accounts are closed once (Sync, MoneyBack). */
    void refreshWallet() {
        String addr = Wallet.address();
        Alerts.rememberWallet(this, addr);
        if (addr == null) return;
        heldAskedAt = System.currentTimeMillis();
        boolean page = walletFigs != null && walletFigs[0].isAttachedToWindow();
        Chain.balances(addr, page ? new ResultForwarder(this, walletFigs[0], walletFigs[1]) : new ActivityBridge(this, 0));
        Chain.holdings(addr, new ActivityBridge(this, 0));
        if (!live()) return;
        Sync.recover(this);
        Sync.holdings(this);
        MoneyBack.sweepOnce(this);
    }

    /** ActivityBridge (Chain.Got): the wallet's dollars, SOL and SOL's price; the worth follows. */
    static void potLoaded(MainActivity a, double usdc, double sol, double px, String err) {
        if (!Double.isNaN(usdc)) a.walletCash = usdc;
        if (!Double.isNaN(sol)) a.walletSol = sol;
        if (!Double.isNaN(px)) {
            a.walletSolUsd = px;
            if (Double.isNaN(Live.solPx)) Live.solPx = px;
        } else if (Double.isNaN(a.walletSolUsd)) {
            a.fetchSol(new ActionRunner(a, 22));
        }
        a.liveWorth();
    }

    /** ResultForwarder (Chain.Got): the same read, painted on the Wallet page. */
    static void paintWalletFigures(MainActivity a, TextView cash, TextView sol, double usdc, double solHeld, double px, String err) {
        potLoaded(a, usdc, solHeld, px, err);
        cash.setText(Double.isNaN(a.walletCash) ? "…" : Ui.money(a.walletCash));
        sol.setText(Double.isNaN(usdc) && err != null ? err : a.solLine());
    }

    /** The SOL kept for network fees, and its worth when the price is known. */
    private String solLine() {
        if (Double.isNaN(walletSol)) return "Reading your SOL…";
        return String.format(Locale.US, "%.4f SOL for network fees", walletSol)
                + (Double.isNaN(walletSolUsd) ? "" : " · " + Ui.money(walletSol * walletSolUsd));
    }

    /** SOL's price from Jupiter, when the wallet read came without one; then runs once it is known. */
    void fetchSol(Runnable then) {
        Net.get(Live.JUP + "/price/v3?ids=" + Live.SOL, null, new DoneRouter4(this, then, 3));
    }

    /** DoneRouter4 3: SOL's price; when it can't be read nothing changes. */
    static void fetchSolFailed(MainActivity a, Runnable then, String body, Exception err) {
        try {
            double px = new JSONObject(body).getJSONObject(Live.SOL).getDouble("usdPrice");
            if (!(px > 0)) return;
            a.walletSolUsd = px;
            if (Double.isNaN(Live.solPx)) Live.solPx = px;
        } catch (Exception e) {
            return;
        }
        then.run();
    }

    // ---- the live wallet's coins ---------------------------------------------------------------

    /** Reads the live wallet's coins again (Jupiter Ultra) and prices them; then runs after. */
    void readLiveHeld(ActionRunner then) {
        String addr = Wallet.address();
        if (addr == null) { then.run(); return; }
        heldAskedAt = System.currentTimeMillis();
        Chain.holdings(addr, new CallbackForwarder(this, 9, then));
    }

    /** ActionRunner 25: a fresh read of the live coins; the desk follows. */
    static void readLiveHeldNow(MainActivity a) { a.readLiveHeld(new ActionRunner(a, 23)); }

    /** CallbackForwarder 9: the coins as read; then runs once they are priced. */
    static void runReadLiveHeld(MainActivity a, ActionRunner then, JSONObject u) {
        if (!a.takeHoldings(u, then)) then.run();
    }

    /** ActivityBridge (Chain.Holdings): the coins read with the wallet's figures (refreshWallet). */
    static void loadRealHoldingsDone(MainActivity a, JSONObject u) { a.takeHoldings(u, null); }

    /** An Ultra balances answer: every coin but SOL and the dollars goes to jupMany for its price
     *  and name. False when the answer can't be read. */
    private boolean takeHoldings(JSONObject u, Runnable then) {
        if (u == null) return false;
        ArrayList<String> mints = new ArrayList<>();
        Map<String, Double> units = new LinkedHashMap<>();
        for (java.util.Iterator<String> it = u.keys(); it.hasNext(); ) {
            String m = it.next();
            JSONObject h = u.optJSONObject(m);
            if (h == null || "SOL".equals(m) || Chain.USDC.equals(m)) continue;
            double n = h.optDouble("uiAmount", 0);
            if (n > 0) { mints.add(m); units.put(m, n); }
        }
        jupMany(mints, then == null ? new MultiCallback(this, mints, units, liveHeld)
                : new MultiCallback(this, mints, units, liveHeld, then, 0));
        return true;
    }

    /** MultiCallback (Found): the coins priced, from refreshWallet; the worth and the desk follow. */
    static void holdRestList(MainActivity a, ArrayList mints, Map units, List rows, Map coins, boolean ok) {
        a.heldPriced(mints, units, rows, coins);
        a.liveWorth();
        paintDeskNow(a);
    }

    /** MultiCallback (Found): the coins priced, from readLiveHeld; the worth, then what waits. */
    static void readLiveHeldStep(MainActivity a, ArrayList mints, Map units, List rows, Runnable then, Map coins, boolean ok) {
        a.heldPriced(mints, units, rows, coins);
        a.liveWorth();
        then.run();
    }

    /** Rows of {Coin, units, dollars} for the coins read; one jupMany doesn't know stays by its mint. */
    private void heldPriced(ArrayList mints, Map units, List rows, Map coins) {
        rows.clear();
        for (Object o : mints) {
            String m = (String) o;
            Coin c = (Coin) coins.get(m);
            if (c == null) {
                c = new Coin();
                c.mint = m; c.pool = m; c.symbol = m.substring(0, 4); c.name = c.symbol;
            }
            double n = (Double) units.get(m);
            rows.add(new Object[]{c, n, Double.isNaN(c.price) ? Double.NaN : n * c.price});
        }
        rows.sort(new SortComparator(13));
        heldReadAt = System.currentTimeMillis();
        Widget.keepCoins(this, walletCoinsUsd());
    }

    /** SortComparator 13: held rows by their dollars, biggest first; unpriced ones last. */
    static int sortHeldCompare(Object[] a, Object[] b) {
        double x = (double) a[2], y = (double) b[2];
        if (Double.isNaN(x) != Double.isNaN(y)) return Double.isNaN(x) ? 1 : -1;
        return Double.compare(y, x);
    }

    /**
     * Coins for mints from Jupiter's token search, 30 to a call: symbol, name, picture, price,
     * market cap, the 24h move and where it trades (the bonding curve of a pump.fun coin still on
     * it). found gets them by mint once every call has answered; ok is false when one failed.
     */
    static void jupMany(ArrayList<String> mints, Found found) {
        Map<String, Coin> out = new LinkedHashMap<>();
        if (mints.isEmpty()) { found.got(out, true); return; }
        int[] left = {(mints.size() + 29) / 30};
        boolean[] ok = {true};
        for (int i = 0; i < mints.size(); i += 30) {
            List<String> part = new ArrayList<>(mints.subList(i, Math.min(mints.size(), i + 30)));
            Net.get("https://datapi.jup.ag/v1/assets/search?query=" + String.join(",", part), null, (body, err) -> {
                try {
                    JSONArray arr = new JSONArray(body);
                    for (int k = 0; k < arr.length(); k++) {
                        JSONObject t = arr.optJSONObject(k);
                        if (t != null && part.contains(t.optString("id"))) out.put(t.optString("id"), jupCoin(t));
                    }
                } catch (Exception e) {
                    ok[0] = false;
                }
                if (--left[0] == 0) found.got(out, ok[0]);
            });
        }
    }

    /** One Jupiter token as a Coin. */
    private static Coin jupCoin(JSONObject t) {
        Coin c = new Coin();
        c.mint = t.optString("id");
        c.symbol = t.optString("symbol", c.mint.substring(0, 4));
        c.name = t.optString("name", c.symbol);
        c.image = t.optString("icon", "");
        c.price = t.optDouble("usdPrice", Double.NaN);
        c.mcap = t.optDouble("mcap", Double.NaN);
        c.liquidity = t.optDouble("liquidity", Double.NaN);
        JSONObject day = t.optJSONObject("stats24h");
        if (day != null) c.change = day.optDouble("priceChange", Double.NaN);
        JSONObject pool = t.optJSONObject("firstPool");
        String curve = t.optString("bondingCurve", "");
        if (!curve.isEmpty() && t.optString("launchpad").contains("pump")) { c.pool = curve; c.dex = "pump-fun"; }
        else c.pool = pool != null ? pool.optString("id", c.mint) : c.mint;
        return c;
    }

    /**
     * The row tick's pass over held coins (MainActivity$8). It starts the held-prices loop, and in
     * Live mode reads the wallet every two minutes; the coins join the chain watch and take its
     * prices, and every 30 s DexScreener prices them again. True when the worth moved.
     */
    boolean heldTick(List<Coin> watch) {
        if (heldHost != this) {
            heldHost = this;
            Book.onChange = new ActivityActions(this, 5);
            Net.MAIN.removeCallbacks(HELD_LOOP);
            Net.MAIN.postDelayed(HELD_LOOP, 5000);
        }
        if (!live() || !Wallet.signedIn()) return false;
        long now = System.currentTimeMillis();
        if (now - heldAskedAt > 120_000) { refreshWallet(); return false; }
        boolean moved = false;
        for (Object[] r : liveHeld) {
            Coin c = (Coin) r[0];
            watch.add(c);
            if (ChainLive.apply(c)) { r[2] = (double) r[1] * c.price; moved = true; }
        }
        if (!liveHeld.isEmpty() && now - heldPricedAt > 30_000) {
            heldPricedAt = now;
            ArrayList<Object[]> rows = new ArrayList<>(liveHeld);
            StringBuilder mints = new StringBuilder();
            for (int i = 0; i < rows.size() && i < 30; i++) mints.append(i == 0 ? "" : ",").append(((Coin) rows.get(i)[0]).mint);
            Net.get("https://api.dexscreener.com/tokens/v1/solana/" + mints, null, new DoneDispatch2(this, 13, rows));
        }
        return moved;
    }

    /** DoneDispatch2 13: DexScreener's prices for the live coins; the worth and the desk follow. */
    static void heldTickError(MainActivity a, ArrayList rows, String body, Exception err) {
        if (body == null) return;
        Map<String, Coin> fresh = new LinkedHashMap<>();
        try {
            for (Coin c : Coin.parseDex("{\"pairs\":" + body + "}")) fresh.put(c.mint, c);
        } catch (Exception e) {
            return;
        }
        for (Object o : rows) {
            Object[] r = (Object[]) o;
            Coin c = (Coin) r[0], f = fresh.get(c.mint);
            if (f == null || Double.isNaN(f.price)) continue;
            c.price = f.price; c.mcap = f.mcap; c.change = f.change; c.liquidity = f.liquidity;
            if (c.image == null || c.image.isEmpty()) c.image = f.image;
            r[2] = (double) r[1] * c.price;
        }
        a.liveWorth();
        paintDeskNow(a);
    }

    // ---- the practice positions' prices, and the creators you watch -----------------------------

    /** DispatchRunnable2 14: the held-prices loop, every 20 s while the app is on screen. The
     *  creators you watch come first (an armed one's new coin is bought in practice, see
     *  refreshHeldRow), then the practice positions are priced again. */
    static void runRefreshHeld() {
        MainActivity a = heldHost;
        if (a == null || a.isDestroyed()) { heldHost = null; return; }
        if (!a.onScreen()) { Net.MAIN.postDelayed(HELD_LOOP, 20_000); return; }
        DevWatch.check(a, 3, new ActivityBridge(a, 0), new DispatchRunnable2(17));
    }

    /** DispatchRunnable2 17: the practice positions priced again; the loop goes on in 20 s. */
    static void refreshHeldAll() {
        MainActivity a = heldHost;
        if (a == null) return;
        a.refreshHeld();
        Net.MAIN.removeCallbacks(HELD_LOOP);
        Net.MAIN.postDelayed(HELD_LOOP, 20_000);
    }

    /** Prices the practice positions' pools. */
    private void refreshHeld() {
        ArrayList<String> pools = new ArrayList<>();
        for (Book.Pos p : book.pos.values()) if (p.pool != null) pools.add(p.pool);
        if (!pools.isEmpty()) multi(pools, new CallbackForwarder(this, 11, new java.util.HashSet<>(pools)));
    }

    /** CallbackForwarder 11: the positions' coins, priced: kept in full for opening, and the book,
     *  the desk rows and the bar take the prices; their exits and buy orders are checked. */
    static void refreshHeldList(MainActivity a, java.util.HashSet asked, List coins) {
        for (Object o : coins) {
            Coin c = (Coin) o;
            if (c.pool == null || !asked.contains(c.pool)) continue;
            a.heldFull.put(c.pool, c);
            Book.Pos p = a.book.pos.get(c.pool);
            if (p == null || Double.isNaN(c.price)) continue;
            p.price = c.price;
            a.book.note(c.pool, c.price);
            TextView[] f = a.deskFigs.get(c.pool);
            if (f == null) continue;
            double pct = p.cost > 0 ? p.pnl() / p.cost * 100.0 : 0;
            f[0].setText(Ui.money(p.worth()));
            f[1].setText(Ui.pct(pct));
            f[1].setTextColor(Math.abs(p.pnl()) < 0.005 ? Ui.DIM : Ui.moveColor(pct));
        }
        ActivityBridge fired = new ActivityBridge(a, 0);
        for (Object o : coins) { Exits.check(a, (Coin) o, fired); Orders.check(a, (Coin) o, fired); }
        a.paintBalance();
    }

    /** ActivityBridge (DevWatch.Bought): a creator you watch launched, and the armed practice buy ran. */
    static void refreshHeldRow(MainActivity a, String symbol, int usd, String result) {
        Picks.Note.make(a, result == null
                ? "Bought $" + usd + " of " + symbol + " in practice: a creator you watch just launched it."
                : "Couldn't buy " + symbol + " in practice: " + result, Toast.LENGTH_LONG).show();
        paintPracticeOpenNow(a);
    }

    /** ActivityActions 5, run by the book whenever a sync or lookup changes it (Book.onChange). */
    static void paintPracticeOpenNow(MainActivity a) {
        a.paintBalance();
        if (!a.live()) paintDeskNow(a);
    }

    // ---- the Wallet page -----------------------------------------------------------------------

    /** The Wallet page: the email sign-in while signed out; signed in, the money in the mode shown,
     *  the wallet's dollars, SOL and address, what it can do, and the desk. */
    void walletPage() {
        LinearLayout p = page("Wallet");
        walletCol = column();
        walletCol.setPadding(dp(16), dp(4), dp(16), dp(28) + barSpace());
        p.addView(scroller(walletCol), new LinearLayout.LayoutParams(-1, 0, 1f));
        push(p);
        paintWallet();
        refreshWallet();
    }

    /** Fills the Wallet page for the sign-in state. */
    private void paintWallet() {
        LinearLayout col = walletCol;
        if (col == null) return;
        col.removeAllViews();
        walletFigs = null;
        stripFigs = null;
        deskBox = null;
        if (!Wallet.signedIn()) { paintWalletSignIn(col); return; }
        col.addView(activityStrip());

        boolean live = live();
        LinearLayout mode = new LinearLayout(this);
        mode.setGravity(Gravity.CENTER_VERTICAL);
        mode.setPadding(0, 0, 0, dp(8));
        mode.addView(Ui.text(this, live ? "Live: real money" : "Practice: pretend money", 14, live ? Ui.GREEN : Ui.MUTED, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        TextView flip = Ui.medium(this, live ? "Switch to Practice" : "Switch to Live", 13, 0xFFB8B8B8);
        flip.setPadding(dp(12), dp(6), dp(12), dp(6));
        flip.setBackground(Ui.lit(this, 0xFF2B2B2B, 999));
        flip.setOnClickListener(new RunnableClick(5, new ActionRunner(this, 22)));
        mode.addView(flip);
        col.addView(mode);
        LinearLayout money = column();
        Money.paint(this, money);
        col.addView(money);

        LinearLayout wallet = card();
        wallet.addView(Ui.text(this, "Dollars in your wallet", 12.5f, Ui.DIM, false));
        TextView cash = Ui.medium(this, Double.isNaN(walletCash) ? "…" : Ui.money(walletCash), 26, Ui.GREEN);
        TextView sol = Ui.text(this, solLine(), 13, Ui.DIM, false);
        walletFigs = new TextView[]{cash, sol};
        wallet.addView(cash);
        wallet.addView(sol);
        TextView addr = Ui.text(this, DevWatch.shortAddr(Wallet.address()) + "  ·  Copy address", 13, Ui.TEXT, false);
        addr.setPadding(0, dp(8), 0, 0);
        addr.setOnClickListener(new ActivityClickListener(this, 4));
        wallet.addView(addr);
        wallet.setOnClickListener(new ClickDispatcher3(this, "funds", 23));
        LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(-1, -2);
        wl.topMargin = dp(12);
        col.addView(wallet, wl);

        LinearLayout acts = new LinearLayout(this);
        String[][] keys = {{"add", "Add money"}, {"send", "Send"}, {"bank", "Cash out"}};
        for (int i = 0; i < keys.length; i++) {
            TextView b = Ui.hollowButton(this, keys[i][1], i == 0 ? Ui.GREEN : Ui.PURPLE);
            b.setTextColor(0xFFB8B8B8);
            b.setOnClickListener(new ClickDispatcher3(this, keys[i][0], 23));
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, -2, 1f);
            if (i < keys.length - 1) bl.rightMargin = dp(8);
            acts.addView(b, bl);
        }
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(-1, -2);
        al.topMargin = dp(10);
        col.addView(acts, al);
        col.addView(walletAction("Wallet history", 5));
        col.addView(walletAction("Turn SOL into dollars", 6));
        col.addView(walletAction("Get SOL back from empty coin accounts", 7));

        deskBox = column();
        col.addView(deskBox);
        paintDesk();
        col.addView(walletAction("Sign out of this wallet", 3));
    }

    /** A full-width button on the Wallet page; kind picks its ActivityClickListener handler. */
    private TextView walletAction(String label, int kind) {
        TextView b = Account.button(this, label, Ui.TEXT);
        b.setOnClickListener(new ActivityClickListener(this, kind));
        return b;
    }

    /** Signed out: the email, then the six-digit code it gets (Picks.CodeBoxes over a hidden field). */
    private void paintWalletSignIn(LinearLayout col) {
        col.addView(Account.head(this, "Sign in with your email"));
        col.addView(Account.sub(this, "Your wallet is made the first time you sign in, and its keys stay with the wallet "
                + "service. Live trades, deposits and sends need it; practice doesn't."));
        EditText email = field("you@example.com", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (walletEmail != null) email.setText(walletEmail);
        col.addView(email, new LinearLayout.LayoutParams(-1, -2));
        EditText code = new EditText(this);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(6)});
        code.setAlpha(0f);
        code.setCursorVisible(false);
        code.setBackground(null);
        Picks.CodeBoxes boxes = new Picks.CodeBoxes(this, code, 6);
        boxes.setVisibility(View.GONE);
        FrameLayout codeBox = new FrameLayout(this);
        codeBox.addView(code, new FrameLayout.LayoutParams(1, 1));
        codeBox.addView(boxes, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, -2);
        cl.topMargin = dp(14);
        col.addView(codeBox, cl);
        TextView status = Clans.msg(this);
        col.addView(status);
        TextView go = Account.button(this, "Email me a code", 0xFFB8B8B8);
        go.setBackground(Ui.lit(this, Ui.PURPLE, 12));
        go.setOnClickListener(new ActionClick(this, email, status, go, false, boxes));
        col.addView(go);
        TextView again = Ui.medium(this, "No email? Send a new code", 13, Ui.DIM);
        again.setGravity(Gravity.CENTER);
        again.setPadding(0, dp(14), 0, dp(6));
        again.setOnClickListener(new ActionClick(this, email, status, again, true, boxes));
        col.addView(again, new LinearLayout.LayoutParams(-1, -2));
    }

    /** ActionClick 0: the sign-in button. First it emails a code; once the boxes show, it signs in
     *  with the code typed there. With again, a new code goes to the same address. */
    static void paintWalletSave(MainActivity a, EditText email, TextView status, TextView btn, boolean again,
                                Picks.CodeBoxes boxes, View v) {
        String mail = email.getText().toString().trim();
        status.setTextColor(Ui.TEXT);
        if (again) {
            if (a.walletEmail == null) { status.setText("Type your email and tap Email me a code first."); return; }
            status.setText("Sending a new code to " + a.walletEmail + "…");
            Wallet.sendCode(a.walletEmail, new WalletDoneCallback2(a, 1));
            return;
        }
        if (boxes.getVisibility() != View.VISIBLE || !mail.equals(a.walletEmail)) {
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches()) { status.setText("That doesn't look like an email address."); return; }
            a.hideKeyboard();
            a.walletEmail = mail;
            btn.setEnabled(false);
            status.setText("Sending a code to " + mail + "…");
            Wallet.sendCode(mail, new WalletDone(a, btn, status, boxes));
            return;
        }
        String code = boxes.in.getText().toString().replaceAll("[^0-9]", "");
        if (code.length() < boxes.box.length) {
            status.setText("Type the " + boxes.box.length + " digits from the email.");
            boxes.focus();
            return;
        }
        a.hideKeyboard();
        btn.setEnabled(false);
        status.setText("Signing in…");
        Wallet.verifyCode(mail, code, new WalletDone(a, mail, status, btn));
    }

    /** WalletDone 0: the code was emailed, or why not; the boxes take it next. */
    static void paintWalletRow(MainActivity a, TextView btn, TextView status, Picks.CodeBoxes boxes, boolean ok, String msg) {
        btn.setEnabled(true);
        if (!ok) { status.setTextColor(Ui.RED); status.setText(msg); return; }
        status.setText("We emailed a code to " + a.walletEmail + ". Type it here.");
        btn.setText("Sign in");
        boxes.setVisibility(View.VISIBLE);
        Picks.CodeBoxes.clear(boxes);
        boxes.focus();
    }

    /** WalletDone 2: the code's verdict. In, the wallet connects to the Raldaria account
     *  (runEnsureServer) and the page shows the wallet. */
    static void paintWalletUpdate(MainActivity a, TextView status, String mail, TextView btn, boolean ok, String msg) {
        btn.setEnabled(true);
        if (!ok) { status.setTextColor(Ui.RED); status.setText(msg); return; }
        Picks.Note.make(a, "Signed in as " + mail + ".", Toast.LENGTH_SHORT).show();
        if (!Supa.signedIn()) Supa.signInWithWallet(new ResultDispatcher(0, a));
        a.paintWallet();
        a.refreshWallet();
    }

    /** WalletDoneCallback2 1: a new code was asked for. */
    static void paintWalletFlag(MainActivity a, String msg, boolean ok) {
        Picks.Note.make(a, ok ? "A new code is on its way to " + a.walletEmail + "." : msg, Toast.LENGTH_SHORT).show();
    }

    /** ActivityClickListener 4: the wallet's address goes to the clipboard. */
    static void walletTapped(MainActivity a, View v) {
        String addr = Wallet.address();
        if (addr == null) return;
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("Wallet address", addr));
        // Not offered back as a coin when the app comes into focus.
        a.offeredClip = addr;
        Picks.Note.make(a, "Address copied. Send USDC or SOL to it on Solana only.", Toast.LENGTH_SHORT).show();
    }

    /** ClickDispatcher3 23: the wallet's buttons, by key. */
    static void paintWalletSelect(MainActivity a, String key, View v) {
        switch (key) {
            case "add": a.moneySheet(true); break;
            case "send": a.moneySheet(false); break;
            case "bank": MoneyMore.cashOut(a); break;
            default: Funds.menu(a); break;
        }
    }

    /** ActivityClickListener 5: the wallet's own transactions. */
    static void paintWalletClick(MainActivity a, View v) { MoneyMore.history(a); }

    /** ActivityClickListener 6: SOL above the fee reserve into dollars. */
    static void paintWalletTap(MainActivity a, View v) { MoneyMore.convertSol(a); }

    /** ActivityClickListener 7: closes the empty coin accounts for their SOL; MoneyBack notes what came back. */
    static void paintWalletNow(MainActivity a, View v) {
        Picks.Note.make(a, "Looking for empty coin accounts…", Toast.LENGTH_SHORT).show();
        MoneyBack.run(a, (closed, sol, failure) -> {
            if (failure != null) Picks.Note.make(a, failure, Toast.LENGTH_LONG).show();
            else if (closed == 0) Picks.Note.make(a, "No empty coin accounts to close.", Toast.LENGTH_SHORT).show();
        });
    }

    /** ActivityClickListener 3: signs the wallet out, after asking. */
    static void paintWalletTap2(MainActivity a, View v) {
        a.confirm("Sign out of your wallet?", "Your money stays in the wallet. Sign in again with the same email to use it.",
                "Sign out", () -> {
                    Wallet.signOut();
                    Supa.signOut();
                    a.forgetMe();
                    Alerts.rememberWallet(a, null);
                    a.liveHeld.clear();
                    a.walletUsd = a.walletCash = a.walletSol = Double.NaN;
                    a.heldAskedAt = a.heldReadAt = 0;
                    a.paintBalance();
                    a.paintWallet();
                });
    }

    // ---- the strip of majors ---------------------------------------------------------------------

    /** The strip at the top of the Wallet page: the bar's figure, SOL, ETH and BTC at their spot
     *  prices, and what is still on its way to the chain. paintStrips keeps it fresh. */
    private View activityStrip() {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(6), 0, dp(10));
        stripFigs = new TextView[5];
        stripFigs[0] = stripChip(row, new ActivityClickListener(this, 16));
        String[] majors = {"SOL", "ETH", "BTC"};
        for (int i = 0; i < majors.length; i++) stripFigs[i + 1] = stripChip(row, new ClickDispatcher3(this, majors[i], 25));
        stripFigs[4] = stripChip(row, new ClickDispatcher3(this, "history", 26));
        paintStrips();
        return Journal.strip(this, row);
    }

    private TextView stripChip(LinearLayout row, View.OnClickListener tap) {
        TextView t = Ui.medium(this, "", 13, 0xFFB8B8B8);
        t.setPadding(dp(12), dp(7), dp(12), dp(7));
        t.setBackground(Ui.lit(this, 0xFF2B2B2B, 999));
        t.setOnClickListener(tap);
        row.addView(t, Journal.gap(this));
        return t;
    }

    /** The strip's figures again, after the price loop (MainActivity$6) or a new balance. */
    void paintStrips() {
        TextView[] f = stripFigs;
        if (f == null) return;
        boolean live = live();
        double usd = live ? walletUsd : book.worth();
        f[0].setText((live ? "Live " : "Practice ") + (Double.isNaN(usd) ? "…" : Ui.money(usd)));
        double[] px = {solUsd, ethUsd, btcUsd};
        String[] majors = {"SOL", "ETH", "BTC"};
        for (int i = 0; i < majors.length; i++) f[i + 1].setText(majors[i] + " " + (Double.isNaN(px[i]) ? "…" : Ui.money(px[i])));
        int going = Live.inFlight.get();
        f[4].setText(going + " on the way");
        f[4].setVisibility(going > 0 ? View.VISIBLE : View.GONE);
    }

    /** ActivityClickListener 16: the strip's money chip opens Your money (mode, cash or worth). */
    static void activityStripTop(MainActivity a, View v) { TopBar.balance(a); }

    /** ClickDispatcher3 25: a major's panel: price, chart, Buy and Sell. */
    static void activityStripMajor(MainActivity a, String major, View v) { TopBar.major(a, major); }

    /** ClickDispatcher3 26: what is on its way shows in the wallet's history. */
    static void activityStripClick(MainActivity a, String key, View v) { MoneyMore.history(a); }

    // ---- the desk: the coins you hold -----------------------------------------------------------

    /** The desk on the Wallet page: the coins held in the mode shown, open or closed. Live rows
     *  come from the wallet read (liveHeld), practice rows from the book. */
    private void paintDesk() {
        LinearLayout box = deskBox;
        if (box == null) return;
        box.removeAllViews();
        boolean live = live();
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, dp(22), 0, dp(8));
        head.addView(Ui.text(this, live ? "Your coins" : "Your coins · practice", 17, 0xFFB8B8B8, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        TextView again = Ui.medium(this, "Refresh", 13, Ui.DIM);
        again.setPadding(dp(10), dp(6), 0, dp(6));
        again.setOnClickListener(new ActivityClickListener(this, 19));
        head.addView(again);
        box.addView(head);
        box.addView(segment(new String[][]{{"open", "Open"}, {"closed", "Closed"}}, deskTab, new ActivityBridge(this, 7)));
        LinearLayout list = column();
        box.addView(list);
        if ("closed".equals(deskTab)) paintClosed(list, live);
        else if (live) paintLiveOpen(list);
        else paintPracticeOpen(list);
    }

    /** The live wallet's coins; the ones under a dollar hide unless asked for ("hideDust"). */
    private void paintLiveOpen(LinearLayout list) {
        if (liveHeld.isEmpty()) {
            list.addView(status(heldReadAt == 0 ? "Reading your wallet…" : "No coins in this wallet yet. Buy one on its page in Live mode."));
            return;
        }
        boolean hide = getSharedPreferences("app", MODE_PRIVATE).getBoolean("hideDust", true);
        int hidden = 0;
        for (Object[] r : liveHeld) {
            double usd = (double) r[2];
            if (hide && !Double.isNaN(usd) && usd < 1) { hidden++; continue; }
            list.addView(Positions.liveRow(this, (Coin) r[0], (double) r[1], usd));
        }
        if (hide && hidden == 0) return;
        TextView dust = Ui.medium(this, hide ? "Show " + hidden + (hidden == 1 ? " coin" : " coins") + " under $1" : "Hide coins under $1", 13, Ui.DIM);
        dust.setPadding(0, dp(10), 0, dp(6));
        dust.setOnClickListener(new ActivityClickListener(this, 23));
        list.addView(dust);
    }

    /** The practice positions: the open P&L and the biggest moves, then every position by worth. */
    private void paintPracticeOpen(LinearLayout list) {
        if (book.pos.isEmpty()) { list.addView(status("No practice coins open. Buy one on its page and it shows here.")); return; }
        List<Book.Pos> held = new ArrayList<>(book.pos.values());
        held.sort(new ComparatorDispatcher(1));
        double open = 0;
        for (Book.Pos p : held) open += p.pnl();
        TextView sum = Ui.text(this, "Open P&L " + Ui.signedMoney(open) + " · the biggest moves", 13, Ui.TEXT, false);
        sum.setPadding(0, dp(10), 0, dp(6));
        list.addView(sum);
        LinearLayout movers = new LinearLayout(this);
        for (int i = 0; i < Math.min(3, held.size()); i++) {
            Book.Pos p = held.get(i);
            TextView chip = Journal.chip(this, p.symbol + " " + Ui.pct(p.cost > 0 ? p.pnl() / p.cost * 100.0 : 0), false);
            chip.setOnClickListener(new PosClickListener(this, Positions.held(p), p, 0));
            movers.addView(chip, Journal.gap(this));
        }
        list.addView(Journal.strip(this, movers));
        held.sort(new ComparatorDispatcher(26));
        for (Book.Pos p : held) list.addView(Positions.openRow(this, p));
    }

    /** Round trips closed in the mode shown, newest first, under their total, best and worst. */
    private void paintClosed(LinearLayout list, boolean live) {
        List<Closed> trips = Closed.fromBook(book, live);
        if (trips.isEmpty()) { list.addView(status("Nothing closed yet. A coin sold in full shows here.")); return; }
        double total = 0;
        for (Closed c : trips) total += c.pnl;
        Closed best = java.util.Collections.min(trips, new ComparatorDispatcher(23));
        Closed worst = java.util.Collections.min(trips, new ComparatorDispatcher(24));
        TextView sum = Ui.text(this, trips.size() + " closed · " + Ui.signedMoney(total)
                + (best.pnl > 0 ? " · best " + best.symbol + " " + Ui.signedMoney(best.pnl) : "")
                + (worst.pnl < 0 ? " · worst " + worst.symbol + " " + Ui.signedMoney(worst.pnl) : ""), 13, Ui.TEXT, false);
        sum.setSingleLine(false);
        sum.setPadding(0, dp(10), 0, dp(6));
        list.addView(sum);
        for (int i = 0; i < trips.size() && i < 60; i++) {
            Closed c = trips.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(9), 0, dp(9));
            LinearLayout mid = column();
            mid.addView(Ui.medium(this, c.symbol, 15, 0xFFB8B8B8));
            mid.addView(Ui.text(this, ago(c.closed) + " · " + c.parts() + " · put in " + Ui.money(c.cost), 12, Ui.DIM, false));
            row.addView(mid, new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(Ui.medium(this, Ui.signedMoney(c.pnl) + "  " + Ui.pct(c.pct()), 14,
                    Math.abs(c.pnl) < 0.005 ? Ui.DIM : Ui.moveColor(c.pct())));
            if (!c.mint.isEmpty()) {
                row.setBackground(pressable());
                row.setOnClickListener(v -> Feed.openMint(this, c.mint, c.symbol));
            }
            list.addView(row);
        }
    }

    /** ComparatorDispatcher 23: closed trips, the biggest gain first. */
    static int readLiveClosedCompare(Closed a, Closed b) { return Double.compare(b.pnl, a.pnl); }

    /** ComparatorDispatcher 24: closed trips, the biggest loss first. */
    static int keptLiveCompare(Closed a, Closed b) { return Double.compare(a.pnl, b.pnl); }

    /** PosClickListener 0: one of the biggest moves opens its coin. */
    static void onPositionClick(MainActivity a, Coin coin, Book.Pos p, View v) {
        AppFeel.tick(v);
        Positions.openHeld(a, coin, p);
    }

    /** ActivityBridge 7: the desk's tab. */
    static void paintDeskTab(MainActivity a, String tab) {
        a.deskTab = tab;
        a.paintDesk();
    }

    /** ActivityClickListener 19: the desk's Refresh: the wallet read again, or the practice prices. */
    static void paintDeskClick(MainActivity a, View v) {
        AppFeel.tick(v);
        if (a.live()) readLiveHeldNow(a);
        else a.refreshHeld();
    }

    /** ActivityClickListener 23: shows or hides the coins under a dollar. */
    static void dustSwitchClick(MainActivity a, View v) {
        android.content.SharedPreferences app = a.getSharedPreferences("app", MODE_PRIVATE);
        app.edit().putBoolean("hideDust", !app.getBoolean("hideDust", true)).apply();
        a.paintDesk();
    }

    /** ActionRunner 23: the desk again, when it is on screen. */
    static void paintDeskNow(MainActivity a) {
        if (a.deskBox != null && a.deskBox.isAttachedToWindow()) a.paintDesk();
    }

    /** ActionRunner 22: the whole Wallet page again, when it is on screen (a new mode, a fresh read). */
    static void paintDeskRefresh(MainActivity a) {
        a.liveWorth();
        if (a.walletCol != null && a.walletCol.isAttachedToWindow()) a.paintWallet();
    }

    /** RunnableClick 5: the Live / Practice switch on the Wallet page; then repaints what shows the mode. */
    static void modeSwitchClick(View v, Runnable then) {
        MainActivity a = (MainActivity) v.getContext();
        AppFeel.tick(v);
        a.setMode(a.live() ? "practice" : "live");
        then.run();
    }

    // ---- the money sheet: add money, or send it -------------------------------------------------

    /** The money sheet: in adds money (a card through Coinbase, or crypto sent to the wallet's
     *  address); otherwise it sends dollars to a Solana address or to a trader's @handle. */
    void moneySheet(boolean in) { moneySheet(in, null); }

    void moneySheet(boolean in, String how) {
        String owner = Wallet.address();
        if (owner == null) {
            Picks.Note.make(this, "Sign in on Wallet first: real money stays behind your sign-in.", Toast.LENGTH_SHORT).show();
            walletPage();
            return;
        }
        LinearLayout s = openSheet();
        boolean[] busy = {false};
        TextView title = Ui.text(this, in ? "Add money" : "Send money", 18, 0xFFB8B8B8, true);
        title.setPadding(dp(6), 0, 0, dp(4));
        s.addView(title);
        // What the wallet holds now, {dollars, SOL}, and SOL's price.
        double[] have = {walletCash, walletSol}, px = {walletSolUsd};
        TextView holds = Ui.text(this, "Reading your wallet…", 13, Ui.DIM, false);
        holds.setPadding(dp(6), 0, dp(6), dp(8));
        s.addView(holds);
        Chain.balances(owner, new MultiCallback3(have, px, holds, 0));
        LinearLayout body = column();
        body.setPadding(dp(6), 0, dp(6), 0);
        s.addView(body);
        if (in) addMoney(body, owner, how == null ? "card" : how, busy);
        else sendMoney(body, owner, busy, have, px);
        TextView close = Ui.medium(this, "Close", 14, Ui.DIM);
        close.setGravity(Gravity.CENTER);
        close.setPadding(0, dp(14), 0, dp(4));
        close.setOnClickListener(new ActivityClickListener2(this, busy, 1));
        s.addView(close, new LinearLayout.LayoutParams(-1, -2));
    }

    /** MultiCallback3 (Chain.Got): what the wallet holds, at the top of the sheet. */
    static void moneySheetTotals(double[] have, double[] px, TextView holds, double usdc, double sol, double price, String err) {
        if (!Double.isNaN(usdc)) have[0] = usdc;
        if (!Double.isNaN(sol)) have[1] = sol;
        if (!Double.isNaN(price)) px[0] = price;
        if (Double.isNaN(have[0])) { holds.setText(err != null ? err : "Couldn't read your wallet."); return; }
        holds.setText("In your wallet: " + Ui.money(have[0])
                + (Double.isNaN(have[1]) ? "" : String.format(Locale.US, " and %.4f SOL", have[1])));
    }

    /** Adding money: by card through Coinbase, or crypto sent to the wallet's address. */
    private void addMoney(LinearLayout body, String owner, String how, boolean[] busy) {
        LinearLayout tabs = new LinearLayout(this);
        tabs.setPadding(0, 0, 0, dp(10));
        for (String[] t : new String[][]{{"card", "Card"}, {"crypto", "Crypto"}}) {
            TextView c = Journal.chip(this, t[1], t[0].equals(how));
            c.setOnClickListener(new ActivityClickListener3(this, t[0], 2));
            tabs.addView(c, Journal.gap(this));
        }
        body.addView(tabs);
        if ("crypto".equals(how)) {
            body.addView(Account.sub(this, "Send USDC (dollars) or SOL to this address on the Solana network. "
                    + "Only Solana: coins sent from another network are lost."));
            TextView addr = Ui.medium(this, owner, 14, 0xFFB8B8B8);
            addr.setSingleLine(false);
            addr.setPadding(dp(12), dp(10), dp(12), dp(10));
            addr.setBackground(Ui.box(this, 0xFF060606, 0xFF2B2B2B, 10));
            body.addView(addr);
            TextView copy = Account.button(this, "Copy the address", Ui.TEXT);
            copy.setOnClickListener(new ActivityClickListener(this, 4));
            body.addView(copy);
            TextView check = Account.button(this, "I sent it: check my wallet", Ui.TEXT);
            check.setOnClickListener(new ActivityClickListener2(this, busy, 2));
            body.addView(check);
            return;
        }
        body.addView(Account.sub(this, "Buy dollars (USDC) with a card or Apple Pay through Coinbase. They land in this wallet."));
        EditText usd = field("How much, in dollars", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        body.addView(usd, new LinearLayout.LayoutParams(-1, -2));
        body.addView(amountChips(usd, "25", "50", "100"));
        TextView go = Account.button(this, "Continue to Coinbase", 0xFFB8B8B8);
        go.setBackground(Ui.lit(this, Ui.PURPLE, 12));
        TextView msg = Clans.msg(this);
        go.setOnClickListener(new ClickHandler2(this, busy, usd, msg, owner, new String[]{""}));
        body.addView(go);
        body.addView(msg);
    }

    /** Chips that put a dollar amount in the field. */
    private View amountChips(EditText field, String... amounts) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(8), 0, dp(4));
        for (String n : amounts) {
            TextView c = Journal.chip(this, "$" + n, false);
            c.setOnClickListener(new ActionClickListener4(field, n));
            row.addView(c, Journal.gap(this));
        }
        return row;
    }

    /** ActionClickListener4 (default): an amount chip fills the field. */
    static void moneySheetCommit(EditText field, String amount, View v) {
        field.setText(amount);
        field.setSelection(amount.length());
    }

    /** ActivityClickListener3 2: Card or Crypto. */
    static void moneySheetClick(MainActivity a, String how, View v) {
        a.pop();
        a.moneySheet(true, how);
    }

    /** ClickHandler2 12: Continue to Coinbase: a buy session for the dollars typed, into this wallet. */
    static void moneySheetClick(MainActivity a, boolean[] busy, EditText usd, TextView msg, String owner, String[] asked, View v) {
        if (busy[0]) return;
        double d = 0;
        try { d = Double.parseDouble(usd.getText().toString().trim()); } catch (Exception ignored) {}
        msg.setTextColor(Ui.TEXT);
        if (!(d > 0)) { msg.setText("Type how much to add, in dollars."); return; }
        if (!Supa.signedIn()) { msg.setText("Your Raldaria account isn't connected yet. Go to Profile and tap the line under your wallet."); return; }
        busy[0] = true;
        asked[0] = Ui.money(d);
        msg.setText("Opening Coinbase…");
        JSONObject b = new JSONObject();
        try { b.put("kind", "buy").put("address", owner).put("usd", Math.round(d)); } catch (Exception ignored) {}
        Supa.fn("coinbase-session", b, true, new MultiCallback(a, busy, msg, asked, 8));
    }

    /** MultiCallback 8: the buy session opens Coinbase, or the reason it didn't. */
    static void runMoneySheet(MainActivity a, boolean[] busy, TextView msg, String[] asked, JSONObject o, int code, String err) {
        busy[0] = false;
        if (o != null && o.optBoolean("ok") && o.optString("url").startsWith("https://")) {
            a.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(o.optString("url"))));
            msg.setText("Finish buying " + asked[0] + " on Coinbase. The dollars land in your wallet in a few minutes.");
        } else if (o != null && o.optBoolean("unset")) {
            msg.setText("Buying with a card isn't switched on yet.");
        } else if (o != null && o.optBoolean("unproven")) {
            msg.setText("Coinbase needs this wallet linked to your account first. Sign out and in again on Wallet, then try again.");
        } else {
            msg.setText(o != null && !o.optString("why").isEmpty() ? o.optString("why")
                    : err != null ? err : "Coinbase didn't open. Try again in a moment.");
        }
    }

    /** ActivityClickListener2 2: I sent it: the wallet is read again. */
    static void moneySheetRefresh(MainActivity a, boolean[] busy, View v) {
        if (busy[0]) return;
        a.refreshWallet();
        Picks.Note.make(a, "Checking your wallet. New money shows on the bar once the network has it.", Toast.LENGTH_LONG).show();
    }

    /** ActivityClickListener2 1: Close, unless a look-up is still on its way. */
    static void onMoneySheetTap(MainActivity a, boolean[] busy, View v) {
        if (busy[0]) { Picks.Note.make(a, "One moment: still waiting for an answer.", Toast.LENGTH_SHORT).show(); return; }
        a.pop();
    }

    /** Sending dollars: to a Solana address or a trader's @handle; a send set up elsewhere
     *  (sendTo, sendHandle, sendAmount) fills the fields. */
    private void sendMoney(LinearLayout body, String owner, boolean[] busy, double[] have, double[] px) {
        body.addView(Account.sub(this, "Dollars (USDC) go to any Solana address, or to a trader by their @handle. A send can't be undone."));
        EditText to = field("Solana address", InputType.TYPE_CLASS_TEXT);
        EditText handle = field("or a trader's @handle", InputType.TYPE_CLASS_TEXT);
        EditText usd = field("How much, in dollars", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (sendTo != null) to.setText(sendTo);
        if (sendHandle != null && !sendHandle.isEmpty()) handle.setText("@" + sendHandle.replace("@", ""));
        if (sendAmount > 0) usd.setText(String.format(Locale.US, "%.2f", sendAmount));
        for (EditText e : new EditText[]{to, handle, usd}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(8);
            body.addView(e, lp);
        }
        body.addView(amountChips(usd, "10", "25", "50"));
        TextView note = Clans.msg(this);
        TextView send = Account.button(this, "Review", 0xFFB8B8B8);
        send.setBackground(Ui.lit(this, Ui.PURPLE, 12));
        send.setOnClickListener(new FieldClickListener(this, busy, note, to, usd, owner, have, px, handle, send));
        body.addView(send);
        body.addView(note);
    }

    /**
     * FieldClickListener 1: the send button. The first tap checks the send and finds the wallet
     * behind a handle (rpc pay_address); once the fields are reviewed, the next tap asks for the
     * fingerprint (Guard) and sends (runMoneySheetTap).
     */
    static void moneySheetFill(MainActivity a, boolean[] busy, TextView note, EditText toField, EditText usdField, String owner,
                               double[] have, double[] px, EditText handleField, TextView send, View v) {
        if (busy[0]) return;
        String to = toField.getText().toString().trim();
        String h = handleField.getText().toString().trim().replace("@", "").toLowerCase(Locale.US);
        double usd = 0;
        try { usd = Double.parseDouble(usdField.getText().toString().trim()); } catch (Exception ignored) {}
        usd = Math.floor(usd * 100) / 100.0;
        String key = to + "|" + h + "|" + usd;
        if (key.equals(send.getTag()) && a.sendTo != null) {
            String[] job = {a.sendTo, String.valueOf(usd)};
            Guard.ask(a, "Send " + Ui.money(usd), new DeferredCall(a, job, note, send, 2));
            return;
        }
        send.setTag(null);
        send.setText("Review");
        a.sendTo = null;
        note.setTextColor(Ui.TEXT);
        if (!(usd >= 0.01)) { note.setText("Type how much to send, in dollars."); return; }
        if (!Double.isNaN(have[0]) && usd > have[0]) { note.setText("You have " + Ui.money(have[0]) + " in dollars."); return; }
        // The network fee and, for a wallet that never held dollars, its dollar account are paid in SOL.
        if (!Double.isNaN(have[1]) && have[1] < 0.003) {
            note.setText("Keep about 0.003 SOL" + (Double.isNaN(px[0]) ? "" : " (" + Ui.money(0.003 * px[0]) + ")")
                    + " in the wallet for the network fee. Add some SOL first.");
            return;
        }
        if (!h.isEmpty()) {
            busy[0] = true;
            note.setText("Looking up @" + h + "…");
            Supa.rpc("pay_address", Clans.arg("p_handle", h), new DoneCallback3(usd, note, send, a, h, key, busy));
            return;
        }
        if (!Tx.validAddress(to)) { note.setText("That isn't a Solana address. Paste the whole address, or type a trader's @handle."); return; }
        if (to.equals(owner)) { note.setText("That's this wallet."); return; }
        a.reviewSend(note, send, key, to, null, usd);
    }

    /** DoneCallback3: the wallet behind the @handle. */
    static void moneySheetFailed(MainActivity a, String handle, String key, double usd, boolean[] busy, TextView note,
                                 TextView send, String body, Exception err) {
        busy[0] = false;
        JSONArray rows = err == null ? Clans.rows(body) : null;
        JSONObject row = rows == null ? null : rows.optJSONObject(0);
        String to = row == null ? "" : row.optString("address", "");
        if (!Tx.validAddress(to)) {
            note.setText(err != null ? Supa.why(body, "Couldn't reach Raldaria. Try again in a moment.")
                    : "@" + handle + " hasn't linked a wallet, so there's nowhere to send to.");
            return;
        }
        if (to.equals(Wallet.address())) { note.setText("That's you."); return; }
        a.reviewSend(note, send, key, to, handle, usd);
    }

    /** The send, checked: kept as the send waiting to be made; the button now confirms it. */
    private void reviewSend(TextView note, TextView send, String key, String to, String handle, double usd) {
        sendTo = to;
        sendHandle = handle;
        sendAmount = usd;
        send.setTag(key);
        send.setText("Send " + Ui.money(usd) + " to " + (handle != null ? "@" + handle : DevWatch.shortAddr(to)));
        note.setText("To " + to + ". Check it: a send can't be undone.");
    }

    /** DeferredCall 2, after the fingerprint: the send is built on the network's latest blockhash,
     *  signed by the wallet and broadcast; its progress goes to the note (moneySheetLabel) and its
     *  end to moneySheetRun. */
    static void runMoneySheetTap(MainActivity a, String[] job, TextView note, TextView send) {
        String owner = Wallet.address();
        if (owner == null) { note.setText("Sign in on Wallet first."); return; }
        double usd = Double.parseDouble(job[1]);
        send.setEnabled(false);
        note.setTextColor(Ui.TEXT);
        note.setText("Sending " + Ui.money(usd) + "…");
        Chain.rpc("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getLatestBlockhash\",\"params\":[{\"commitment\":\"confirmed\"}]}", 0, (body, err) -> {
            byte[] tx;
            long valid;
            try {
                JSONObject value = new JSONObject(body).getJSONObject("result").getJSONObject("value");
                valid = value.getLong("lastValidBlockHeight");
                tx = Tx.usdcSend(owner, job[0], Math.round(usd * 1e6), value.getString("blockhash"));
            } catch (Exception e) {
                send.setEnabled(true);
                note.setText("Couldn't reach the network. Nothing was sent.");
                return;
            }
            note.setText("Waiting for your wallet to sign…");
            Wallet.signTransaction(tx, (ok, signed) -> {
                byte[] out = ok ? Live.decodeSigned(signed, tx.length) : null;
                if (out == null) { send.setEnabled(true); note.setText("Your wallet didn't sign. Nothing was sent."); return; }
                Live.broadcast(android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP), Live.firstSignature(out), valid,
                        new ResultCallback(note, 3), new SentCallback(a, new boolean[1], send, usd, note));
            });
        });
    }

    /** ResultCallback 3: the send's progress. */
    static void moneySheetLabel(TextView note, String line) {
        note.setTextColor(Ui.TEXT);
        note.setText(line.replace("trade", "send"));
    }

    /** SentCallback: the send's end. Sent to a handle, the server tells them (Sync.paid). */
    static void moneySheetRun(double usd, TextView send, TextView note, MainActivity a, String sig, String err, boolean[] done) {
        done[0] = true;
        if (sig == null) {
            send.setEnabled(true);
            note.setTextColor(Ui.RED);
            note.setText(err == null ? "It didn't go through. Nothing was sent." : err.replace("trade", "send"));
            return;
        }
        String h = a.sendHandle;
        note.setTextColor(Ui.GREEN);
        note.setText("Sent " + Ui.money(usd) + (h != null ? " to @" + h : "") + ". It's on the chain.");
        send.setVisibility(View.GONE);
        Sync.paid(h, usd, sig);
        a.sendTo = null;
        a.sendHandle = null;
        a.sendAmount = 0;
        Net.MAIN.postDelayed(new ActivityActions(a, 9), 3000);
    }
    // ---- end ----

    // ---- area: alerts ----
    // Alerts, exits and away mode. Price alerts on a coin (alertSheet*, from AppFeel.alertAtPrice),
    // the Alerts page (openAlerts, fillAlerts*, paintMyAlertsText), a tapped alert (fromAlert*),
    // take profit / stop loss / ladder on a position (editExits*, exitLines, onExitMoved,
    // exitLinesClick, exitToggleRun, exitsAfterClick, putExits), an exit that fires while the app
    // is open (exitFired*, exitAskConfirm), and away mode (awaySheet*, awayOffRun, awayWatch*).
    // Uses MainActivity's imports: android.content.Intent, android.os.SystemClock, android.text.InputType,
    // android.util.Log, android.view.Gravity, View, ViewGroup, android.widget.CompoundButton, EditText,
    // LinearLayout, TextView, Toast, java.util.ArrayList, List, Locale, org.json.JSONArray, JSONObject;
    // other classes are named in full.

    // ---- price alerts on one coin ---------------------------------------------------------------

    /** Quick levels on the alert sheet, as multiples of where the coin is now. */
    static final double[] ALERT_STEPS = {0.5, 0.75, 0.9, 1.1, 1.25, 1.5, 2, 5, 10};

    /** A quick level's name: "+25%", "−10%", "2x". */
    static String alertLabel(double x) {
        if (x >= 2) return fmtAmt(x) + "x";
        return (x > 1 ? "+" : "\u2212") + Math.round(Math.abs(x - 1) * 100) + "%";
    }

    /** A market cap level, as the alert sheet shows it. */
    static String alertFormat(double cap) { return Ui.usd(cap) + " cap"; }

    /** A waiting alert in words: "up to $1.5M market cap", "down to $0.0021". */
    static String alertText(JSONObject o) {
        String way = o.optBoolean("above") ? "up to " : "down to ";
        return o.has("mc") ? way + Ui.usd(o.optDouble("mc")) + " market cap" : way + Ui.price(o.optDouble("target"));
    }

    /** Alerts go by market cap when the coin has one, else by price. */
    private static boolean alertByCap(Coin coin) { return coin.mcap > 0 && coin.price > 0; }

    /** ArgsTask 22: the alert sheet's body; every change draws it again through fill. */
    static void alertSheetFill(MainActivity a, LinearLayout body, Coin coin, Runnable[] fill) {
        body.removeAllViews();
        String sym = coin.symbol == null ? "this coin" : coin.symbol;
        boolean cap = alertByCap(coin);
        TextView t = Ui.text(a, "Alert on " + sym, 18, 0xFFB8B8B8, true);
        t.setPadding(a.dp(6), 0, 0, a.dp(4));
        body.addView(t);
        TextView now = Ui.text(a, "Now " + Ui.price(coin.price) + (cap ? " \u00b7 market cap " + Ui.usd(coin.mcap) : ""), 13, Ui.DIM, false);
        now.setPadding(a.dp(6), 0, 0, a.dp(10));
        body.addView(now);
        LinearLayout quick = new LinearLayout(a);
        for (double x : ALERT_STEPS) {
            TextView c = Journal.chip(a, alertLabel(x) + "  " + (cap ? alertFormat(coin.mcap * x) : Ui.price(coin.price * x)), false);
            c.setOnClickListener(new ActionClickListener(a, coin, x, fill, 1));
            quick.addView(c, Journal.gap(a));
        }
        body.addView(Journal.strip(a, quick));
        EditText in = a.field(cap ? "Market cap, like 1.5M" : "Price, like 0.0021",
                cap ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
        ip.topMargin = a.dp(12);
        body.addView(in, ip);
        TextView go = alertButton(a, "Set alert", Ui.PURPLE);
        go.setOnClickListener(new ViewClickListener(a, in, coin, fill, 16));
        body.addView(go, alertButtonLp(a));
        List<Object[]> mine = Alerts.targetsFor(a, coin.pool);
        if (!mine.isEmpty()) body.addView(Journal.label(a, "Waiting on " + sym));
        for (Object[] m : mine) {
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(a.dp(6), a.dp(6), 0, a.dp(6));
            row.addView(Ui.text(a, alertText((JSONObject) m[1]), 14, Ui.TEXT, false), new LinearLayout.LayoutParams(0, -2, 1f));
            TextView del = Ui.medium(a, "Delete", 13, Ui.RED);
            del.setPadding(a.dp(10), a.dp(6), a.dp(6), a.dp(6));
            del.setOnClickListener(new ClickAction(a, (Integer) m[0], coin, fill, 4));
            row.addView(del);
            body.addView(row);
        }
    }

    /** ActionClickListener 1: a quick level, x times where the coin is now. */
    static void alertSheetCheck(MainActivity a, Coin coin, double x, Runnable[] fill, View v) {
        String err;
        if (alertByCap(coin)) {
            err = Alerts.addMcTarget(a, coin, coin.mcap * x);
        } else {
            err = coin.price > 0 ? null : "This coin has no price right now.";
            if (err == null) Alerts.addTarget(a, coin, coin.price * x);
        }
        alertSaid(a, coin, err, fill);
    }

    /** ViewClickListener 16: the typed level (a market cap like 1.5M, or a price). */
    static void alertSheetConfirm(MainActivity a, EditText in, Coin coin, Runnable[] fill, View v) {
        String s = in.getText().toString().trim();
        String err;
        if (alertByCap(coin)) {
            err = Alerts.addMcTarget(a, coin, Alerts.parseCap(s));
        } else {
            double p = Double.NaN;
            try { p = Double.parseDouble(s); } catch (Exception ignored) {}
            err = p > 0 && coin.price > 0 ? null : "Type a price, like 0.0021.";
            if (err == null) Alerts.addTarget(a, coin, p);
        }
        if (err == null) in.setText("");
        alertSaid(a, coin, err, fill);
    }

    private static void alertSaid(MainActivity a, Coin coin, String err, Runnable[] fill) {
        Picks.Note.make(a, err != null ? err : "Alert set. You'll hear when " + (coin.symbol == null ? "it" : coin.symbol) + " gets there.",
                Toast.LENGTH_SHORT).show();
        if (err == null) fill[0].run();
    }

    /** ClickAction 4: deletes the waiting alert at idx, then draws the list again. */
    static void alertSheetClick(MainActivity a, int idx, Coin coin, Runnable[] fill, View v) {
        Alerts.removeTarget(a, idx);
        Picks.Note.make(a, "Alert deleted.", Toast.LENGTH_SHORT).show();
        fill[0].run();
    }

    // ---- the Alerts page --------------------------------------------------------------------------

    /** Each kind's switch: the kind (its on_ key) and what it tells you about. */
    static final String[][] ALERT_KINDS = {
            {Alerts.MOVES, "Big moves on coins you hold or saved"}, {Alerts.RUG, "Rug risk and stops"},
            {Alerts.COPY, "Buys by traders you copy"}, {Alerts.COPY_SELLS, "Their sells too"},
            {Alerts.DM, "Messages"}, {Alerts.ACCOUNT, "Your account and Raldaria news"},
            {Alerts.JUMPS, "Big jumps on any coin"}, {Alerts.CROWD, "Crowds of people you follow"},
            {Alerts.WHALES, "Whale trades on coins you hold"}, {Alerts.DEVS, "Creators you watch"},
            {Alerts.RECAP, "End-of-day recap"}};

    /** The Alerts page. */
    void openAlerts() {
        LinearLayout p = page("Alerts");
        LinearLayout body = column();
        body.setPadding(dp(16), dp(4), dp(16), dp(24) + barSpace());
        Runnable[] fill = new Runnable[1];
        fill[0] = new MultiRunnable(5, this, body, fill);
        fill[0].run();
        p.addView(scroller(body), new LinearLayout.LayoutParams(-1, 0, 1f));
        push(p);
    }

    /** MultiRunnable 5: the Alerts page's body. */
    static void fillAlertsLayout(MainActivity a, LinearLayout body, Runnable[] fill) {
        body.removeAllViews();
        android.content.SharedPreferences p = Alerts.prefs(a);
        TextView head = Ui.text(a, "", 13.5f, Ui.TEXT, false);
        head.setSingleLine(false);
        head.setPadding(a.dp(2), a.dp(4), a.dp(2), a.dp(10));
        ViewRunnable paint = new ViewRunnable(a, head, 2);
        paint.run();
        // The quiet hours' switch and chips (Pages.quietHours) only save; the head line follows what they save.
        android.content.SharedPreferences.OnSharedPreferenceChangeListener follow = (sp, key) -> paint.run();
        head.setTag(follow); // the preferences hold their listeners weakly
        p.registerOnSharedPreferenceChangeListener(follow);
        head.setOnClickListener(new ActivityClickListener(a, 22));
        body.addView(head);
        LinearLayout kinds = a.card();
        boolean allOn = true;
        for (String[] k : ALERT_KINDS) {
            CompoundButton b = a.toggle(k[1], Alerts.on(a, k[0]));
            allOn &= b.isChecked();
            b.setOnCheckedChangeListener(new CheckedChangeDispatcher(p, 3, k));
            kinds.addView(b);
        }
        body.addView(kinds);
        TextView all = Ui.medium(a, allOn ? "Turn all off" : "Turn all on", 13.5f, Ui.PURPLE);
        all.setPadding(a.dp(4), a.dp(10), a.dp(4), a.dp(4));
        all.setOnClickListener(new FlagClickListener(a, !allOn, fill, 1));
        body.addView(all);
        body.addView(Journal.label(a, "A move is big from"));
        body.addView(alertChoices(a, p, new String[]{"move_pct", "i"}, new String[][]{
                {"10", fillAlertsText(10)}, {"20", fillAlertsText(20)}, {"30", fillAlertsText(30)}, {"50", fillAlertsText(50)}},
                String.valueOf(Alerts.movePct(a))));
        body.addView(Journal.label(a, "A jump is big from"));
        body.addView(alertChoices(a, p, new String[]{"jump_times", "i"}, new String[][]{
                {"2", fillAlertsLabel(2)}, {"5", fillAlertsLabel(5)}, {"10", fillAlertsLabel(10)}, {"20", fillAlertsLabel(20)}},
                String.valueOf(Alerts.jumpTimes(a))));
        body.addView(alertChoices(a, p, new String[]{"jump_window", "s"}, new String[][]{
                {"m5", "in 5 min"}, {"h1", "in an hour"}, {"h6", "in 6 hours"}, {"h24", "in a day"}}, Alerts.jumpWindow(a)));
        body.addView(alertChoices(a, p, new String[]{"jump_mincap", "f"}, new String[][]{
                {"10000", fillAlertsSummary(10000)}, {"50000", fillAlertsSummary(50000)}, {"250000", fillAlertsSummary(250000)},
                {"1000000", fillAlertsSummary(1000000)}}, String.valueOf((int) Alerts.jumpMinCap(a))));
        body.addView(Journal.label(a, "A crowd is"));
        body.addView(alertChoices(a, p, new String[]{"crowd_people", "i"}, new String[][]{
                {"2", "2 people"}, {"3", "3 people"}, {"5", "5 people"}}, String.valueOf(Alerts.crowdPeople(a))));
        body.addView(alertChoices(a, p, new String[]{"crowd_minutes", "i"}, new String[][]{
                {"5", "in 5 min"}, {"10", "in 10 min"}, {"30", "in 30 min"}}, String.valueOf(Alerts.crowdMinutes(a))));
        body.addView(Journal.label(a, "A whale trade is from"));
        body.addView(alertChoices(a, p, new String[]{"whale_min", "i"}, new String[][]{
                {"0", fillAlertsSummary(0)}, {"1000", fillAlertsSummary(1000)}, {"5000", fillAlertsSummary(5000)},
                {"25000", fillAlertsSummary(25000)}}, String.valueOf(Alerts.whaleMin(a))));
        CompoundButton quiet = a.toggle("Quiet at night", Alerts.quietAtNight(a));
        quiet.setOnClickListener(new ClickRouter3(25, a, p, paint));
        body.addView(quiet);
        Pages.quietHours(a, body);
        TextView test = alertButton(a, "Send a test alert", Ui.PURPLE);
        test.setOnClickListener(new TextClick(a, test, 1));
        body.addView(test, alertButtonLp(a));
        body.addView(Journal.label(a, "Your price alerts"));
        LinearLayout mine = a.column();
        new DeferredLayoutTask(a, null, mine, 3).run();
        body.addView(mine);
    }

    /** A row of choices for one setting: spec is {key, type} with type i (int), f (float) or s (text). */
    private static View alertChoices(MainActivity a, android.content.SharedPreferences p, String[] spec, String[][] opts, String now) {
        LinearLayout row = new LinearLayout(a);
        ArrayList<TextView> chips = new ArrayList<>();
        for (String[] o : opts) {
            TextView c = Journal.chip(a, o[1], o[0].equals(now));
            c.setOnClickListener(new ClickRouter(a, p, spec, chips, opts, 11));
            chips.add(c);
            row.addView(c, Journal.gap(a));
        }
        return Journal.strip(a, row);
    }

    /** ClickRouter 11 (and any kind past 10): a choice tapped; it is saved and lit. */
    static void runFillAlertsRow(MainActivity a, android.content.SharedPreferences p, String[] spec, ArrayList chips, String[][] opts, View v) {
        int i = chips.indexOf(v);
        if (i < 0) return;
        String val = opts[i][0];
        android.content.SharedPreferences.Editor e = p.edit();
        if ("i".equals(spec[1])) e.putInt(spec[0], Integer.parseInt(val));
        else if ("f".equals(spec[1])) e.putFloat(spec[0], Float.parseFloat(val));
        else e.putString(spec[0], val);
        e.apply();
        for (Object c : chips) Journal.paint(a, (TextView) c, c == v);
    }

    /** A move threshold: "±20%". */
    static String fillAlertsText(double pct) { return "\u00b1" + (int) pct + "%"; }

    /** An amount in dollars, 0 meaning the app picks it: "$5K", "Auto". */
    static String fillAlertsSummary(double usd) { return usd <= 0 ? "Auto" : Ui.usd(usd); }

    /** A multiple: "10x". */
    static String fillAlertsLabel(double times) { return (int) times + "x"; }

    private static String quietHour(int h) { return (h % 12 == 0 ? 12 : h % 12) + (h < 12 ? " am" : " pm"); }

    /** ViewRunnable 2: the page's head line, whether Android lets alerts through and when it's quiet. */
    static void fillAlertsTitle(TextView head, MainActivity a) {
        if (!Alerts.allowed(a)) {
            head.setText("Android has Raldaria's notifications turned off, so no alert can reach you. Tap here to turn them on.");
            head.setTextColor(Ui.RED);
            return;
        }
        head.setTextColor(Ui.TEXT);
        boolean quiet = Alerts.quietAtNight(a) && Alerts.quietFrom(a) != Alerts.quietTo(a);
        head.setText("Raldaria checks about every 15 minutes, with the app closed too."
                + (quiet ? " Quiet from " + quietHour(Alerts.quietFrom(a)) + " to " + quietHour(Alerts.quietTo(a)) + "." : ""));
    }

    /** ActivityClickListener 22: the head line opens Android's notification settings for the app. */
    static void fillAlertsHeader(MainActivity a, View v) {
        Intent in = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, a.getPackageName());
        try { a.startActivity(in); } catch (Exception ignored) {}
    }

    /** ClickRouter3 25: the quiet hours' switch, on or off; the head line follows what it saves. */
    static void runFillAlertsSave(MainActivity a, android.content.SharedPreferences p, ViewRunnable paint, View v) {
        p.edit().putBoolean("quiet", ((CompoundButton) v).isChecked()).apply();
    }

    /** FlagClickListener 1: every kind on (or off) at once. */
    static void fillAlertsClick(MainActivity a, boolean on, Runnable[] fill, View v) {
        android.content.SharedPreferences.Editor e = Alerts.prefs(a).edit();
        for (String[] k : ALERT_KINDS) e.putBoolean("on_" + k[0], on);
        e.apply();
        fill[0].run();
    }

    /** CheckedChangeDispatcher 3: one kind's switch. */
    static void fillAlertsStatic(android.content.SharedPreferences p, String[] kind, CompoundButton b, boolean on) {
        p.edit().putBoolean("on_" + kind[0], on).apply();
    }

    /** TextClick 1: a test alert, as a notification even while the app is open. */
    static void fillAlertsTap(MainActivity a, TextView label, View v) {
        Alerts.test(a.getApplicationContext());
        label.setText(Alerts.allowed(a) ? "Sent. Look in your notifications." : "Turn notifications on first (the line at the top).");
    }

    /** DeferredLayoutTask 3: the price alerts waiting, on one pool or (null) on every coin. */
    static void paintMyAlertsText(MainActivity a, LinearLayout list, String pool) {
        list.removeAllViews();
        Runnable[] again = {new DeferredLayoutTask(a, pool, list, 3)};
        JSONArray all = Alerts.targets(a);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null || (pool != null && !pool.equals(o.optString("pool")))) continue;
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(a.dp(2), a.dp(8), 0, a.dp(8));
            TextView what = Ui.text(a, o.optString("symbol", "?") + "  " + alertText(o), 14, Ui.TEXT, false);
            String at = o.optString("pool");
            what.setOnClickListener(v -> a.fromAlert(at, "open"));
            row.addView(what, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView del = Ui.medium(a, "Delete", 13, Ui.RED);
            del.setPadding(a.dp(10), a.dp(4), a.dp(4), a.dp(4));
            del.setOnClickListener(new ClickAction(a, i, null, again, 4));
            row.addView(del);
            list.addView(row);
        }
        if (list.getChildCount() == 0) list.addView(a.status("No price alerts waiting. Set one from a coin's Alert."));
    }

    // ---- an alert tapped -----------------------------------------------------------------------

    /** An intent from an alert (AlertCard's buttons, Alerts.postPlain): its coin opens once. */
    void fromAlert(Intent in) {
        if (in == null || !AlertCard.ALERT.equals(in.getAction())) return;
        in.setAction(null);
        String act = in.getStringExtra("do");
        fromAlert(in.getStringExtra("pool"), act == null ? "open" : act);
    }

    /** Prices the alert's pool, then opens the coin; "buy" and "sell" go on to that sheet. */
    void fromAlert(String pool, String act) {
        if (pool == null || pool.isEmpty()) return;
        multi(java.util.Collections.singletonList(pool), new MultiCallback3(this, pool, act, 2));
    }

    /** MultiCallback3 2: the priced coin, opened once the window is ready. */
    static void fromAlertList(MainActivity a, String pool, String act, List coins) {
        Coin coin = null;
        for (Object o : coins) if (pool.equals(((Coin) o).pool)) coin = (Coin) o;
        if (coin == null) {
            Picks.Note.make(a, "Couldn't load that coin. Try again in a moment.", Toast.LENGTH_SHORT).show();
            return;
        }
        a.root.post(new TaskRunnable(a, coin, act, 14));
    }

    /** TaskRunnable 14: opens the coin, then its Buy or Sell sheet when the alert's button asked. */
    static void fromAlertCoin(MainActivity a, Coin coin, String act) {
        a.closeAll();
        a.openCoin(coin);
        if ("buy".equals(act)) a.root.postDelayed(new CoinActionTask(a, coin, 1), 350);
        else if ("sell".equals(act)) a.root.postDelayed(new CoinActionTask(a, coin, 2), 350);
    }

    // ---- exits on a position: the editor -------------------------------------------------------

    /** Ladder shapes to start from: names, multiples and the share each step sells. */
    static final String[] LADDER_NAMES = {"Careful", "Steady", "Moon"};
    static final double[][] LADDER_X = {{2, 3, 5}, {3, 6, 10}, {5, 10, 25, 50}};
    static final int[][] LADDER_PCT = {{50, 30, 20}, {40, 30, 30}, {25, 25, 25, 25}};

    /** The price exits count from: the practice position's average entry, else the price now. */
    double exitBase(Coin coin) {
        Book.Pos p = book.pos.get(coin.pool);
        return p != null && p.units > 0 && p.cost > 0 ? p.cost / p.units : coin.price;
    }

    /** CoinActionTask 12, the coin's "Exits": the editor. */
    static void exitsAfterClick(MainActivity a, Coin coin) { a.editExits(coin, null); }

    /**
     * The exits sheet for a coin: take profit and stop loss in % (or as prices), or a ladder that
     * sells in steps; on a live coin, the away row. Save stores them (putExits) and tells after.
     */
    void editExits(Coin coin, ExitsSet after) {
        if (coin == null || coin.pool == null) return;
        Exits.Rule r = Exits.get(this, coin.pool);
        double base = r != null && r.base > 0 ? r.base : exitBase(coin);
        LinearLayout s = openSheet();
        TextView t = Ui.text(this, "Take profit and stop loss", 18, 0xFFB8B8B8, true);
        t.setPadding(dp(6), 0, 0, dp(2));
        s.addView(t);
        boolean held = live() || book.pos.containsKey(coin.pool);
        TextView sub = Ui.text(this, (coin.symbol == null ? "" : coin.symbol + " \u00b7 ") + "from " + Ui.price(base)
                + (held ? ", your entry" : ", the price now. It starts when you buy."), 13, Ui.DIM, false);
        sub.setSingleLine(false);
        sub.setPadding(dp(6), 0, 0, dp(10));
        s.addView(sub);
        boolean[] byPrice = {false};
        int[] tpNow = {r == null ? 0 : r.tpPct}, slNow = {r == null ? 0 : r.slPct}, quiet = {0};
        EditText tp = field("Take profit, % up", InputType.TYPE_CLASS_NUMBER);
        EditText sl = field("Stop loss, % down", InputType.TYPE_CLASS_NUMBER);
        if (tpNow[0] > 0) tp.setText(String.valueOf(tpNow[0]));
        if (slNow[0] > 0) sl.setText(String.valueOf(slNow[0]));
        LinearLayout fields = new LinearLayout(this);
        fields.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, -2, 1f);
        half.rightMargin = dp(6);
        fields.addView(tp, half);
        fields.addView(sl, half);
        TextView unit = Journal.chip(this, "%", true);
        unit.setOnClickListener(new ViewClick(byPrice, unit, tp, sl));
        fields.addView(unit, Journal.gap(this));
        s.addView(fields);
        TextView cycle = Ui.medium(this, "Try common levels", 13, Ui.PURPLE);
        cycle.setPadding(dp(6), dp(8), dp(6), dp(4));
        cycle.setOnClickListener(new ClickHandler2(byPrice, unit, tpNow, tp, slNow, sl));
        s.addView(cycle);
        s.addView(Journal.label(this, "Or sell in steps (a ladder takes the take profit's place)"));
        LinearLayout ladder = column();
        s.addView(ladder);
        TextView preview = Ui.text(this, "", 13.5f, Ui.TEXT, false), note = Ui.text(this, "", 12.5f, Ui.RED, false);
        preview.setSingleLine(false);
        note.setSingleLine(false);
        preview.setPadding(dp(6), dp(10), dp(6), 0);
        note.setPadding(dp(6), dp(4), dp(6), 0);
        s.addView(preview);
        s.addView(note);
        ArrayList<EditText[]> rows = new ArrayList<>();
        Runnable[] check = {new ArgRunner(tp, sl, quiet, rows, base, byPrice, preview, note)};
        Runnable[] draw = new Runnable[1], split = new Runnable[1], apply = new Runnable[1], done = new Runnable[1];
        ConsumerDispatcher wire = new ConsumerDispatcher(this, quiet, check, done, 2);
        ArrayPairConsumer fill = new ArrayPairConsumer(this, rows, wire, draw);
        int[] picked = {-1};
        split[0] = new MultiRunnable(rows, picked, LADDER_PCT, 3);
        apply[0] = () -> fill.accept(LADDER_X[picked[0]], LADDER_PCT[picked[0]]);
        draw[0] = new ViewsRunnable(this, ladder, LADDER_NAMES, picked, fill, LADDER_X, LADDER_PCT, check, tp, draw, split, apply);
        wire.accept(tp);
        wire.accept(sl);
        if (r != null && r.hasLadder()) {
            double[] x = new double[r.stepCount()];
            int[] p = new int[x.length];
            for (int i = 0; i < x.length; i++) { x[i] = r.stepX(i); p[i] = r.stepPct(i); }
            fill.accept(x, p);
        } else {
            draw[0].run();
        }
        ExitsSet save = (tpPct, slPct, steps) -> putExits(coin, tpPct, slPct, steps, after);
        if (live()) {
            LinearLayout away = new LinearLayout(this);
            away.setGravity(Gravity.CENTER_VERTICAL);
            away.setPadding(dp(6), dp(14), dp(6), dp(4));
            TextView words = Ui.text(this, "", 13, Ui.TEXT, false);
            words.setSingleLine(false);
            away.addView(words, new LinearLayout.LayoutParams(0, -2, 1f));
            Look.Toggle tog = new Look.Toggle(this, false);
            away.addView(tog, new LinearLayout.LayoutParams(dp(44), dp(26)));
            TaskRunnable paint = new TaskRunnable(this, tog, words, 13);
            paint.run();
            away.setOnClickListener(new ActionClickListener4(this, 21, paint));
            s.addView(away);
        }
        TextView go = alertButton(this, "Save", Ui.PURPLE);
        ExitsClickListener saveClick = new ExitsClickListener(this, tp, sl, quiet, rows, byPrice, base, save);
        go.setOnClickListener(saveClick);
        done[0] = () -> saveClick.onClick(go);
        s.addView(go, alertButtonLp(this));
        if (r != null) {
            TextView off = Ui.medium(this, "Take them off", 14, Ui.RED);
            off.setGravity(Gravity.CENTER);
            off.setPadding(0, dp(12), 0, dp(2));
            off.setOnClickListener(new ActionClickListener4(this, 11, save));
            s.addView(off, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /** The editor's % / $ unit: hints and keyboard follow it. */
    private static void exitUnit(boolean byPrice, TextView unit, EditText tp, EditText sl) {
        unit.setText(byPrice ? "$" : "%");
        tp.setHint(byPrice ? "Take profit, price" : "Take profit, % up");
        sl.setHint(byPrice ? "Stop loss, price" : "Stop loss, % down");
        int type = InputType.TYPE_CLASS_NUMBER | (byPrice ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0);
        tp.setInputType(type);
        sl.setInputType(type);
    }

    /** ViewClick 2: the unit switches between % and prices; the fields start over. */
    static void editExitsClick(boolean[] byPrice, TextView unit, EditText tp, EditText sl, View v) {
        byPrice[0] = !byPrice[0];
        exitUnit(byPrice[0], unit, tp, sl);
        tp.setText("");
        sl.setText("");
    }

    /** ClickHandler2 11: the next common take profit and stop loss (Exits.TP, Exits.SL), in %. */
    static void editExitsApply(boolean[] byPrice, TextView unit, int[] tpNow, EditText tp, int[] slNow, EditText sl, View v) {
        byPrice[0] = false;
        exitUnit(false, unit, tp, sl);
        tpNow[0] = Exits.next(Exits.TP, tpNow[0]);
        slNow[0] = Exits.next(Exits.SL, slNow[0]);
        tp.setText(tpNow[0] > 0 ? String.valueOf(tpNow[0]) : "");
        sl.setText(slNow[0] > 0 ? String.valueOf(slNow[0]) : "");
    }

    /** A field's number; NaN when empty or unreadable. */
    private static double exitNum(EditText e) {
        try { return Double.parseDouble(e.getText().toString().trim()); } catch (Exception x) { return Double.NaN; }
    }

    /** A field as whole % from base: 0 when empty, -1 when it can't be a take profit (up) or stop (down). */
    private static int exitPct(EditText e, boolean byPrice, double base, boolean up) {
        if (e.getText().toString().trim().isEmpty()) return 0;
        double v = exitNum(e);
        if (byPrice && base > 0) v = up ? (v / base - 1) * 100 : (1 - v / base) * 100;
        long p = Math.round(v);
        return v > 0 && p >= 1 && (up || p <= 99) && p <= 100000 ? (int) p : -1;
    }

    /** The ladder rows as Exits stores them; null when they don't make a ladder. */
    private static JSONArray exitLadder(List rows) {
        double[] x = new double[rows.size()];
        int[] p = new int[x.length];
        for (int i = 0; i < x.length; i++) {
            EditText[] f = (EditText[]) rows.get(i);
            x[i] = exitNum(f[0]);
            double q = exitNum(f[1]);
            p[i] = Double.isNaN(q) ? 0 : (int) Math.round(q);
        }
        return Exits.ladder(x, p);
    }

    /** What saving would do, in words. */
    private static String exitsWords(double base, int tp, int sl, JSONArray steps) {
        StringBuilder b = new StringBuilder();
        if (steps != null) {
            Exits.Rule r = new Exits.Rule();
            r.steps = steps;
            b.append("Sells in steps at ").append(r.ladderText());
        } else if (tp > 0) {
            b.append("Sells all at ").append(Ui.price(base * (1 + tp / 100.0))).append(" (+").append(tp).append("%)");
        }
        if (sl > 0) b.append(b.length() > 0 ? " \u00b7 " : "").append("stops at ").append(Ui.price(base * (1 - sl / 100.0)))
                .append(" (\u2212").append(sl).append("%)");
        return b.length() > 0 ? b + "." : "Nothing set: saving takes this coin's exits off.";
    }

    /** Reads the editor; null with the reason in why[0] when something doesn't add up. */
    private static int[] exitsRead(EditText tp, EditText sl, List rows, double base, boolean byPrice, JSONArray[] steps, String[] why) {
        steps[0] = rows.isEmpty() ? null : exitLadder(rows);
        if (!rows.isEmpty() && steps[0] == null) {
            why[0] = "Steps need 2 to 4 rising multiples above 1x (up to 1000x), each selling at least 1%.";
            return null;
        }
        int t = rows.isEmpty() ? exitPct(tp, byPrice, base, true) : 0, l = exitPct(sl, byPrice, base, false);
        if (t < 0) why[0] = byPrice ? "A take profit is a price above " + Ui.price(base) + "." : "A take profit is a % up, like 50.";
        else if (l < 0) why[0] = byPrice ? "A stop loss is a price under " + Ui.price(base) + "." : "A stop loss is 1% to 99% down.";
        return why[0] == null ? new int[]{t, l} : null;
    }

    /** ArgRunner 1: after every edit, what saving would do, or what is wrong. */
    static void editExitsRun(EditText tp, EditText sl, int[] quiet, ArrayList rows, double base, boolean[] byPrice,
                             TextView preview, TextView note) {
        if (quiet[0] > 0) return;
        JSONArray[] steps = new JSONArray[1];
        String[] why = new String[1];
        int[] got = exitsRead(tp, sl, rows, base, byPrice[0], steps, why);
        note.setText(why[0] == null ? "" : why[0]);
        note.setVisibility(why[0] == null ? View.GONE : View.VISIBLE);
        if (got != null) preview.setText(exitsWords(base, got[0], got[1], steps[0]));
    }

    /** ExitsClickListener 0, Save: checks the editor, closes it and hands the exits to save. */
    static void editExitsUpdate(MainActivity a, EditText tp, EditText sl, int[] quiet, ArrayList rows, boolean[] byPrice,
                                double base, ExitsSet save, View v) {
        JSONArray[] steps = new JSONArray[1];
        String[] why = new String[1];
        int[] got = exitsRead(tp, sl, rows, base, byPrice[0], steps, why);
        if (got == null) {
            Picks.Note.make(a, why[0], Toast.LENGTH_SHORT).show();
            return;
        }
        // The sheet's fields stop answering their watchers once it closes.
        quiet[0]++;
        a.pop();
        save.set(got[0], got[1], steps[0]);
        Picks.Note.make(a, exitsWords(base, got[0], got[1], steps[0]), Toast.LENGTH_SHORT).show();
    }

    /** ActionClickListener4 11, "Take them off". */
    static void editExitsSave(MainActivity a, ExitsSet save, View v) {
        a.pop();
        save.set(0, 0, null);
        Picks.Note.make(a, "Exits off for this coin.", Toast.LENGTH_SHORT).show();
    }

    /** ConsumerDispatcher 2: a field of the editor re-checks on every edit; the keyboard's Done saves. */
    static void editExitsText(MainActivity a, int[] quiet, EditText in, Runnable[] check, Runnable[] done) {
        in.addTextChangedListener(new ExitTyped(quiet, check));
        in.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        in.setOnEditorActionListener((tv, id, ev) -> {
            if (id != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) return false;
            a.hideKeyboard();
            done[0].run();
            return true;
        });
    }

    /** Runs check after each edit, unless quiet. */
    static final class ExitTyped implements android.text.TextWatcher {
        final int[] quiet;
        final Runnable[] check;

        ExitTyped(int[] quiet, Runnable[] check) { this.quiet = quiet; this.check = check; }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(android.text.Editable s) { if (quiet[0] == 0) check[0].run(); }
    }

    /** One ladder row's two fields, wired to the editor. */
    private static EditText[] exitStep(MainActivity a, double x, int pct, java.util.function.Consumer wire) {
        EditText xf = a.field("x", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText pf = a.field("%", InputType.TYPE_CLASS_NUMBER);
        if (x > 0) xf.setText(fmtAmt(x));
        if (pct > 0) pf.setText(String.valueOf(pct));
        wire.accept(xf);
        wire.accept(pf);
        return new EditText[]{xf, pf};
    }

    /** ArrayPairConsumer: the ladder becomes these steps (multiples and % sold), then is drawn again. */
    static void editExitsFill(MainActivity a, ArrayList rows, ConsumerDispatcher wire, Runnable[] draw, double[] x, int[] pct) {
        rows.clear();
        for (int i = 0; i < x.length; i++) rows.add(exitStep(a, x[i], pct[i], wire));
        draw[0].run();
    }

    /** ViewsRunnable 1: the ladder part: a shape to start from, then each step with its buttons. */
    static void editExitsRun(MainActivity a, LinearLayout box, String[] names, int[] picked, ArrayPairConsumer fill,
                             double[][] xs, int[][] pcts, Runnable[] check, EditText tp, Runnable[] draw, Runnable[] split,
                             Runnable[] apply) {
        box.removeAllViews();
        LinearLayout shapes = new LinearLayout(a);
        ArrayList<TextView> chips = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            Exits.Rule r = new Exits.Rule();
            r.steps = Exits.ladder(xs[i], pcts[i]);
            TextView c = Journal.chip(a, names[i] + " \u00b7 " + r.ladderText(), picked[0] == i);
            c.setOnClickListener(new ButtonClickListener(chips, i, picked, apply, draw));
            chips.add(c);
            shapes.addView(c, Journal.gap(a));
        }
        box.addView(Journal.strip(a, shapes));
        List rows = fill.list;
        for (int i = 0; i < rows.size(); i++) {
            EditText[] f = (EditText[]) rows.get(i);
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, a.dp(6), 0, 0);
            row.addView(Ui.text(a, "Step " + (i + 1), 13, Ui.DIM, false), new LinearLayout.LayoutParams(a.dp(54), -2));
            for (int k = 0; k < 2; k++) {
                if (f[k].getParent() instanceof ViewGroup) ((ViewGroup) f[k].getParent()).removeView(f[k]);
                row.addView(f[k], new LinearLayout.LayoutParams(0, -2, 1f));
                TextView after = Ui.text(a, k == 0 ? " x, sell " : " %", 13, Ui.DIM, false);
                row.addView(after);
            }
            TextView more = Ui.medium(a, "+", 18, Ui.TEXT);
            more.setPadding(a.dp(10), a.dp(4), a.dp(6), a.dp(4));
            more.setOnClickListener(new ListClickListener2(a, rows, i + 1, fill.chart, picked, split, draw));
            row.addView(more);
            TextView drop = Ui.medium(a, "\u00d7", 18, Ui.RED);
            drop.setPadding(a.dp(6), a.dp(4), a.dp(6), a.dp(4));
            int at = i;
            drop.setOnClickListener(v -> {
                rows.remove(at);
                picked[0] = -1;
                split[0].run();
                draw[0].run();
            });
            row.addView(drop);
            box.addView(row);
        }
        if (rows.isEmpty()) {
            TextView add = Ui.medium(a, "+ Add steps", 13.5f, Ui.PURPLE);
            add.setPadding(a.dp(6), a.dp(8), a.dp(6), a.dp(4));
            add.setOnClickListener(new ListClickListener2(a, rows, 0, fill.chart, picked, split, draw));
            box.addView(add);
        }
        // A ladder sells in place of the take profit.
        tp.setEnabled(rows.isEmpty());
        tp.setAlpha(rows.isEmpty() ? 1f : 0.4f);
        check[0].run();
    }

    /** ButtonClickListener 2: a ladder shape picked; its steps fill the ladder. */
    static void editExitsRun(List chips, int i, int[] picked, Runnable[] apply, Runnable[] draw, View v) {
        picked[0] = i;
        for (Object c : chips) Journal.paint((MainActivity) v.getContext(), (TextView) c, c == v);
        apply[0].run();
    }

    /** ListClickListener2 1: a new step at i, twice the one before; the shares are split again. */
    static void editExitsSetup(MainActivity a, List rows, int i, java.util.function.Consumer wire, int[] picked,
                               Runnable[] split, Runnable[] draw, View v) {
        if (rows.size() >= 4) {
            Picks.Note.make(a, "Four steps at most.", Toast.LENGTH_SHORT).show();
            return;
        }
        double before = i > 0 ? exitNum(((EditText[]) rows.get(i - 1))[0]) : 1;
        double after = i < rows.size() ? exitNum(((EditText[]) rows.get(i))[0]) : Double.NaN;
        double x = before > 0 ? (after > before ? (before + after) / 2 : before * 2) : 2;
        rows.add(i, exitStep(a, x, 0, wire));
        // An empty ladder starts with two steps, the least that makes one.
        if (rows.size() == 1) rows.add(exitStep(a, x * 2, 0, wire));
        picked[0] = -1;
        split[0].run();
        draw[0].run();
    }

    /** MultiRunnable 3: the steps' shares again, the picked shape's when it fits, else even; the last takes the rest. */
    static void editExitsStatic(ArrayList rows, int[] picked, int[][] pcts) {
        int n = rows.size(), left = 100;
        int[] shape = picked[0] >= 0 && picked[0] < pcts.length && pcts[picked[0]].length == n ? pcts[picked[0]] : null;
        for (int i = 0; i < n; i++) {
            int p = i == n - 1 ? left : shape != null ? shape[i] : 100 / n;
            left -= p;
            ((EditText[]) rows.get(i))[1].setText(String.valueOf(p));
        }
    }

    /** TaskRunnable 13: the editor's away row, as away mode stands. */
    static void editExitsToggle(MainActivity a, Look.Toggle tog, TextView words) {
        boolean on = Away.active(a);
        tog.set(on);
        words.setText(on ? "Runs on the server while you're away, up to " + Ui.money(Away.ceiling(a)) + " a sale, until "
                + new java.text.SimpleDateFormat("MMM d", Locale.US).format(new java.util.Date(Away.expires(a))) + "."
                : "Runs only while Raldaria is open. Tap to keep it running while you're away.");
    }

    /** ActionClickListener4 21: the away row opens the away sheet; the row is painted again after. */
    static void editExitsClick(MainActivity a, TaskRunnable paint, View v) { a.awaySheet(paint); }

    /** Stores a coin's exits (nothing set takes them off) and follows on the server when away mode is on. */
    void putExits(Coin coin, int tp, int sl, JSONArray steps, ExitsSet after) {
        Exits.Rule r = Exits.get(this, coin.pool);
        if (r == null) {
            r = new Exits.Rule();
            r.pool = coin.pool;
            r.base = exitBase(coin);
        }
        if (coin.mint != null && !coin.mint.isEmpty()) r.mint = coin.mint;
        if (coin.symbol != null) r.symbol = coin.symbol;
        if (coin.image != null) r.image = coin.image;
        r.live = live();
        r.pending = !live() && !book.pos.containsKey(coin.pool);
        r.tpPct = tp;
        r.slPct = sl;
        // The same ladder keeps its progress; a new one starts from its first step.
        if (!String.valueOf(steps).equals(String.valueOf(r.steps))) { r.done = 0; r.left = 100; }
        r.steps = steps;
        if (r.live && Away.active(this)) r.away = true;
        Exits.put(this, r);
        // An away stop follows on the server; one with nothing left is taken down there.
        if (r.live && r.away) Away.publish(this, r, new DispatchFmt(17));
        paintExitLines();
        if (after != null) after.set(tp, sl, steps);
    }

    /** DispatchFmt 17 (any kind but 13): the server's answer to an away stop being armed. */
    static void putExitsFlag(String msg, boolean ok) {
        if (!ok) Log.i("Raldaria", "away stop not armed: " + msg);
    }

    /** DispatchFmt 13: the server's answer to an away stop being taken down. */
    static void exitsOffNow(String msg, boolean ok) {
        if (!ok) Log.i("Raldaria", "away stop not taken down" + (msg == null ? "" : ": " + msg));
    }

    // ---- exits on the chart ----------------------------------------------------------------------

    /** The chart showing a coin's exits, and its coin (set by exitLines). */
    Look.AxisChart exitChart;
    Coin exitCoin;

    /** Puts a coin's exits on its chart: lines to drag (onExitMoved) and the chip that turns them on or off. */
    void exitLines(Look.AxisChart chart, Coin coin) {
        exitChart = chart;
        exitCoin = coin;
        chart.exitDrag = new ActivityCallbacks(this, coin);
        chart.exChipTap = new CoinActionTask(this, coin, 13);
        paintExitLines();
    }

    /** The chart's exit lines, tags and chip, from the stored rule. */
    void paintExitLines() {
        Look.AxisChart ch = exitChart;
        Coin coin = exitCoin;
        if (ch == null || coin == null) return;
        Exits.Rule r = Exits.get(this, coin.pool);
        boolean held = live() || book.pos.containsKey(coin.pool);
        ch.exEntry = r != null && r.base > 0 ? r.base : exitBase(coin);
        ch.exTp = r == null ? Double.NaN : r.tpPrice();
        ch.exSl = r == null ? Double.NaN : r.slPrice();
        ch.exOn = r != null;
        ch.exState = held ? (r != null ? 2 : 1) : (r != null ? 3 : 4);
        ch.exLadder = r != null && r.hasLadder() ? r.ladderText() : null;
        ch.exStepP = null;
        if (r != null && r.hasLadder()) {
            ch.exStepP = new double[r.stepCount()];
            for (int i = 0; i < r.stepCount(); i++) ch.exStepP[i] = i < r.done ? 0 : r.base * r.stepX(i);
        }
        ch.exAt = System.currentTimeMillis();
        ch.invalidate();
    }

    /** ActivityCallbacks: a take profit or stop line dragged; stored once the finger lifts. */
    static void onExitMoved(MainActivity a, Coin coin, double tp, double sl, boolean done) {
        if (!done) return;
        Exits.Rule r = Exits.get(a, coin.pool);
        double base = r != null && r.base > 0 ? r.base : a.exitBase(coin);
        if (!(base > 0)) return;
        int t = tp > 0 ? (int) Math.max(1, Math.round((tp / base - 1) * 100)) : 0;
        int l = sl > 0 ? (int) Math.min(99, Math.max(1, Math.round((1 - sl / base) * 100))) : 0;
        // A ladder stays unless its line (the next step) was the one moved.
        boolean keepLadder = r != null && r.hasLadder() && Math.abs(tp - r.tpPrice()) <= r.tpPrice() * 0.001;
        if (keepLadder) a.putExits(coin, 0, l, r.steps, null);
        else a.putExits(coin, t, l, null, null);
        Picks.Note.make(a, exitsWords(base, keepLadder ? 0 : t, l, keepLadder ? r.steps : null), Toast.LENGTH_SHORT).show();
    }

    /** CoinActionTask 13, the chart's TP / SL chip: on with +100% and −30%, or off after asking. */
    static void exitLinesClick(MainActivity a, Coin coin) {
        if (Exits.get(a, coin.pool) == null) {
            a.putExits(coin, 100, 30, null, null);
            Picks.Note.make(a, "Take profit +100%, stop loss \u221230%. Drag the lines to move them.", Toast.LENGTH_SHORT).show();
            return;
        }
        a.confirm("Turn off " + (coin.symbol == null ? "these" : coin.symbol + "'s") + " exits?",
                "The take profit and stop loss come off. You can set them again anytime.", "Turn off",
                new TaskRunnable(a, coin, (Runnable) a::paintExitLines, 15));
    }

    /** TaskRunnable 15: a coin's exits off (on the server too), then after. */
    static void exitToggleRun(MainActivity a, Coin coin, Runnable after) {
        Exits.Rule r = Exits.get(a, coin.pool);
        if (r != null && r.live && r.away) Away.withdraw(r.mint, new DispatchFmt(13));
        Exits.clear(a, coin.pool);
        after.run();
    }

    // ---- an exit fires while the app is open ------------------------------------------------------

    /** One exit sheet at a time; DispatchRunnable2 20 lets the next one through after a while. */
    static boolean exitAsking;

    /** Exits.Fired (ActivityBridge): a practice exit has sold; a live one asks for your swipe. */
    void exitFired(Exits.Rule r, String kind, Coin coin) {
        paintBalance();
        paintExitLines();
        String name = r.symbol != null && !r.symbol.isEmpty() ? r.symbol : coin.symbol;
        String what = "step".equals(kind) ? "A ladder step" : "tp".equals(kind) ? "Your take profit" : "Your stop loss";
        if (!r.live) {
            Picks.Note.make(this, what + " on " + name + " sold. Practice money.", Toast.LENGTH_LONG).show();
            return;
        }
        if (exitAsking) {
            Picks.Note.make(this, what + " on " + name + " was hit. Sell it from the coin.", Toast.LENGTH_LONG).show();
            return;
        }
        exitAsking = true;
        Net.MAIN.postDelayed(new DispatchRunnable2(20), 30_000);
        LinearLayout s = openSheet();
        TextView t = Ui.text(this, what + " on " + name + " was hit", 18, 0xFFB8B8B8, true);
        t.setSingleLine(false);
        t.setPadding(dp(6), 0, 0, dp(8));
        s.addView(t);
        TextView m = Ui.text(this, name + " is at " + Ui.price(coin.price) + ". Real money sells only with your swipe.", 14, Ui.TEXT, false);
        m.setSingleLine(false);
        m.setPadding(dp(6), 0, dp(6), dp(16));
        s.addView(m);
        TextView sell = alertButton(this, "Sell " + name, Ui.RED);
        sell.setOnClickListener(new ActionClickListener2(this, new CoinActionTask(this, coin, 2), 2));
        s.addView(sell, alertButtonLp(this));
        TextView open = Ui.medium(this, "Open " + name, 14, Ui.TEXT);
        open.setGravity(Gravity.CENTER);
        open.setPadding(0, dp(12), 0, dp(2));
        open.setOnClickListener(new MenuClickListener(this, coin, 13));
        s.addView(open, new LinearLayout.LayoutParams(-1, -2));
    }

    /** DispatchRunnable2 20: the next exit that fires may open its sheet again. */
    static void runExitFired() { exitAsking = false; }

    /** ActionClickListener2 2, the exit sheet's Sell: the sheet closes, and the sell (with its swipe) opens. */
    static void exitAskConfirm(MainActivity a, Runnable sell, View v) {
        a.pop();
        exitAsking = false;
        sell.run();
    }

    /** MenuClickListener 13: the exit sheet's coin, opened. */
    static void exitFiredTap(MainActivity a, Coin coin, View v) {
        a.pop();
        exitAsking = false;
        a.openCoin(coin);
    }

    // ---- away mode --------------------------------------------------------------------------------

    /**
     * The away sheet: live exits keep running on Raldaria's server while the app is closed, selling
     * at most the chosen amount at once, for 30 days. after runs once it is on or off.
     */
    void awaySheet(Runnable after) {
        if (!Wallet.signedIn() || !Supa.signedIn()) {
            Picks.Note.make(this, "Sign in to your wallet and your Raldaria account first.", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean on = Away.active(this);
        LinearLayout s = openSheet();
        TextView t = Ui.text(this, "Away stops", 18, 0xFFB8B8B8, true);
        t.setPadding(dp(6), 0, 0, dp(8));
        s.addView(t);
        TextView m = Ui.text(this, "Your live take profits and stop losses keep running on Raldaria's server while the app is closed. "
                + "It can only sell, into dollars, at most the amount you pick at once, for 30 days. You can turn it off anytime.",
                14, Ui.TEXT, false);
        m.setSingleLine(false);
        m.setPadding(dp(6), 0, dp(6), dp(4));
        s.addView(m);
        s.addView(Journal.label(this, "Most it sells at once"));
        double[] ceiling = {on ? Away.ceiling(this) : Away.CEILINGS[1]};
        LinearLayout row = new LinearLayout(this);
        ArrayList<TextView> chips = new ArrayList<>();
        for (double c : Away.CEILINGS) {
            TextView chip = Journal.chip(this, Ui.money(c), c == ceiling[0]);
            chip.setOnClickListener(new ActionClickListener(this, ceiling, c, chips, 2));
            chips.add(chip);
            row.addView(chip, Journal.gap(this));
        }
        s.addView(Journal.strip(this, row));
        TextView go = alertButton(this, on ? "Save" : "Turn on", Ui.PURPLE);
        go.setOnClickListener(v -> {
            pop();
            ActivityDone done = new ActivityDone(this, after, 0);
            Runnable save = () -> {
                Away.save(this, Wallet.address(), Wallet.walletId(), ceiling[0]);
                Away.publishAll(this, done);
            };
            // Turning it on first gives the wallet its away signer; saving a new ceiling keeps the one it has.
            if (on) save.run();
            else Wallet.addAwaySigner((ok, msg) -> { if (ok) save.run(); else done.done(false, msg); });
        });
        s.addView(go, alertButtonLp(this));
        if (on) {
            TextView off = Ui.medium(this, "Turn off", 14, Ui.RED);
            off.setGravity(Gravity.CENTER);
            off.setPadding(0, dp(12), 0, dp(2));
            off.setOnClickListener(v -> {
                pop();
                Away.revoke(this, new ActivityDone(this, after, 1));
            });
            s.addView(off, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /** ActionClickListener 2: a ceiling picked. */
    static void awaySheetClick(MainActivity a, double[] ceiling, double amount, ArrayList chips, View v) {
        ceiling[0] = amount;
        for (Object c : chips) Journal.paint(a, (TextView) c, c == v);
    }

    /** ActivityDone 0: away mode on; publishAll says how many stops the server took. */
    static void awaySheetRun(MainActivity a, Runnable after, boolean ok, String msg) {
        String say = !ok ? "Couldn't turn it on" + (msg == null ? "." : ": " + msg)
                : "0".equals(msg) ? "Away stops are on. A take profit or stop loss you set on a live coin now runs there too."
                : "Away stops are on: " + msg + " of your stops now run while you're away.";
        Picks.Note.make(a, say, Toast.LENGTH_LONG).show();
        if (after != null) after.run();
    }

    /** ActivityDone 1: away mode off. */
    static void awayOffRun(MainActivity a, Runnable after, boolean ok, String msg) {
        Picks.Note.make(a, ok ? "Away stops are off. Your exits run only while Raldaria is open." : msg, Toast.LENGTH_LONG).show();
        if (after != null) after.run();
    }

    /** When the row tick last asked the server about away stops (elapsed ms). */
    long awayAskedAt;

    /** The row tick: with away stops on, every 30 seconds the server's news on them comes as notes. */
    void awayWatch() {
        long now = SystemClock.elapsedRealtime();
        if (awayBusy || now - awayAskedAt < 30_000 || !Away.active(this)) return;
        awayBusy = true;
        awayAskedAt = now;
        Alerts.awayResults(this, new AwayNews(this), new ActionRunner(this, 26));
    }

    /** ActionRunner 26: the away check is done. */
    static void awayWatchTick(MainActivity a) { a.awayBusy = false; }

    /** What the server did with an away stop, told in the app while it is open. */
    static final class AwayNews implements Alerts.AwayHeard {
        final MainActivity a;

        AwayNews(MainActivity a) { this.a = a; }

        @Override public void failed(String mint, String symbol, String why) {
            Picks.Note.make(a, "Your stop on " + symbol + " couldn't sell" + (why.isEmpty() ? "." : ": " + why), Toast.LENGTH_LONG).show();
        }

        @Override public void selling(String mint, String symbol, String why) {
            Picks.Note.make(a, "Selling " + symbol + ". " + Alerts.plainWhy(why), Toast.LENGTH_LONG).show();
        }

        @Override public void sold(String mint, String symbol, String why) {
            Picks.Note.make(a, "Your stop sold " + symbol + ". " + Alerts.plainWhy(why), Toast.LENGTH_LONG).show();
            a.paintBalance();
            a.paintExitLines();
        }
    }

    // ---- shared bits ------------------------------------------------------------------------------

    /** A full-width button for a sheet. */
    static TextView alertButton(MainActivity a, String label, int color) {
        TextView b = Ui.medium(a, label, 15, 0xFFB8B8B8);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, a.dp(12), 0, a.dp(12));
        b.setBackground(Ui.lit(a, color, 12));
        return b;
    }

    static LinearLayout.LayoutParams alertButtonLp(MainActivity a) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = a.dp(14);
        return lp;
    }
    // ---- end ----

    // ---- area: people ----
    // The people pages: the Leaderboard tab, your profile tab, another trader's profile (one
    // ProfileView for both), people search, the profile's follow button and the presence count.
    // Classes the core doesn't import are written out in full.

    // ---- the Leaderboard tab ----------------------------------------------------------------------

    /** The board's window in days (1, 7, 30 or 3650) and its order ("pnl" or "pct"). */
    String ranksDays = "7", ranksSort = "pnl";
    /** The board as last read: user id to rank, for the Top 1-3 badges (topSpot). */
    final Map<String, Integer> rankOf = new java.util.HashMap<>();
    /** The board's list while the tab shows, and the banner with your own spot. */
    LinearLayout ranksBox;
    TextView rankBanner;
    /** The activity the minute reload (DispatchRunnable2 18) refreshes, and whether that loop runs. */
    static MainActivity ranksHost;
    static boolean ranksTicking;

    /** The Leaderboard tab (ActivityBridge 15 pulls it again): the weekly banner, the pickers and the board. */
    static void buildRanksNow(MainActivity a) {
        LinearLayout col = a.column();
        col.setPadding(0, a.dp(14), 0, a.dp(16) + a.barSpace());
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(a.dp(16), 0, a.dp(16), a.dp(10));
        head.addView(Ui.text(a, "Leaderboard", 24, 0xFFB8B8B8, true), new LinearLayout.LayoutParams(0, -2, 1f));
        a.onlineLine = Ui.text(a, "●  … online now", 12f, Ui.GREEN, false);
        a.onlineLine.setVisibility(Supa.signedIn() ? View.VISIBLE : View.GONE);
        if (Supa.signedIn() && a.presence != null) { Net.MAIN.removeCallbacks(a.presence); a.presence.run(); }
        head.addView(a.onlineLine);
        col.addView(head);

        // The weekly challenge card; a tap opens it, the line under it explains the board.
        LinearLayout card = a.card();
        card.setOnClickListener(new ActivityClickListener(a, 18));
        card.addView(Ui.medium(a, "♛  Weekly practice challenge", 15f, 0xFFE8C15A));
        TextView how = Ui.text(a, "Traders rank by their real trades' profit or return in the window picked. "
                + "Practice money has its own weekly board: tap here for it.", 12.5f, Ui.DIM, false);
        how.setSingleLine(false);
        how.setPadding(0, a.dp(6), 0, 0);
        how.setVisibility(View.GONE);
        LinearLayout note = a.column();
        note.addView(how);
        TextView more = Ui.text(a, "How it's ranked", 12f, Ui.PURPLE, false);
        more.setPadding(0, a.dp(6), 0, 0);
        more.setOnClickListener(new LayoutClickListener(1, note));
        card.addView(note);
        card.addView(more);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.setMargins(a.dp(16), 0, a.dp(16), a.dp(10));
        col.addView(card, cp);

        a.rankBanner = Ui.medium(a, "", 14f, 0xFFB8B8B8);
        a.rankBanner.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(8));
        col.addView(a.rankBanner);

        LinearLayout pickers = a.column();
        pickers.setPadding(a.dp(16), 0, a.dp(16), a.dp(8));
        pickers.addView(a.segment(new String[][]{{"1", "Day"}, {"7", "Week"}, {"30", "Month"}, {"3650", "All time"}},
                a.ranksDays, new ActivityBridge(a, 13)));
        View sort = a.chips(new String[][]{{"pnl", "Most profit"}, {"pct", "Best return"}}, a.ranksSort, new ActivityBridge(a, 14));
        sort.setPadding(0, a.dp(8), 0, 0);
        pickers.addView(sort);
        col.addView(pickers);

        a.ranksBox = a.column();
        a.ranksBox.addView(a.status("Loading the board…"));
        col.addView(a.ranksBox);
        a.setTab(a.pullable(a.scroller(col), new ActivityBridge(a, 15)));
        a.loadRanks();
        ranksHost = a;
        if (!ranksTicking) {
            ranksTicking = true;
            Net.MAIN.postDelayed(new DispatchRunnable2(18), 60_000);
        }
    }

    /** ActivityBridge 13: the window picked. */
    static void buildRanksLabel2(MainActivity a, String days) {
        a.ranksDays = days;
        a.loadRanks();
    }

    /** ActivityBridge 14: the order picked. */
    static void buildRanksLabel(MainActivity a, String sort) {
        a.ranksSort = sort;
        a.loadRanks();
    }

    /** Reads the board for the window and order shown (rpc leaderboard). */
    void loadRanks() {
        String key = ranksDays + ranksSort;
        Supa.rest("POST", "rpc/leaderboard", Clans.arg("days", Integer.parseInt(ranksDays), "sort", ranksSort, "lim", 50).toString(),
                null, (body, err) -> runLoadRanksRow(this, err == null ? body : null, 0, key));
    }

    /** DispatchRunnable2 18: the board is read again every minute while its tab shows. */
    static void runLoadRanks() {
        MainActivity a = ranksHost;
        if (a == null || a.isFinishing() || !"ranks".equals(a.tab)) { ranksTicking = false; return; }
        if (a.onScreen()) a.loadRanks();
        Net.MAIN.postDelayed(new DispatchRunnable2(18), 60_000);
    }

    /**
     * The board's reply, drawn a dozen rows per frame (DeferredCall2 posts the rest): from is the
     * first row to draw, key the window and order it was read for (a reply for another is dropped).
     */
    static void runLoadRanksRow(MainActivity a, String body, int from, String key) {
        LinearLayout box = a.ranksBox;
        if (box == null || !key.equals(a.ranksDays + a.ranksSort)) return;
        JSONArray rows = Clans.rows(body);
        if (from == 0) {
            box.removeAllViews();
            if (rows == null) { box.addView(a.status("Couldn't load the board right now. Pull down to try again.")); return; }
            a.rankOf.clear();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                if (r != null) a.rankOf.put(r.optString("user_id"), r.optInt("rank", i + 1));
            }
            a.paintRankBanner();
            if (rows.length() == 0) box.addView(a.status("Nobody closed a real trade in this window yet."));
        }
        if (rows == null) return;
        int to = Math.min(rows.length(), from + 12);
        for (int i = from; i < to; i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r != null) box.addView(a.rankRow(r, i + 1));
        }
        if (to < rows.length()) Net.MAIN.post(new DeferredCall2(a, body, to, key));
    }

    /** One ranked trader: rank, picture, name with titles, trades and the figure ranked by. */
    private View rankRow(JSONObject r, int pos) {
        String id = r.optString("user_id"), handle = text(r, "handle");
        boolean me = id.equals(Supa.userId());
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dp(16), dp(9), dp(16), dp(9));
        line.setBackground(pressable());
        int rank = r.optInt("rank", pos);
        TextView num = Ui.medium(this, String.valueOf(rank), rank <= 3 ? 17f : 14f,
                rank == 1 ? 0xFFC9A53D : rank == 2 ? 0xFFDBDBDB : rank == 3 ? 0xFFC98A55 : Ui.DIM);
        num.setGravity(Gravity.CENTER);
        line.addView(num, new LinearLayout.LayoutParams(dp(30), -2));
        ImageView av = Views.circle(this);
        Img.person(av, text(r, "avatar_url"), dp(40), shownName(r, "user_id"));
        line.addView(av, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout who = column();
        who.setPadding(dp(12), 0, dp(8), 0);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = Ui.text(this, shownName(r, "user_id") + (me ? "  (you)" : ""), 15f, 0xFFB8B8B8, true);
        top.addView(name);
        LinearLayout badges = new LinearLayout(this);
        top.addView(badges);
        who.addView(top);
        int n = r.optInt("trades");
        TextView sub = Ui.text(this, (handle.isEmpty() ? "" : "@" + handle + " · ") + n + (n == 1 ? " trade" : " trades"), 12f, Ui.DIM, false);
        sub.setPadding(0, dp(3), 0, 0);
        who.addView(sub);
        line.addView(who, new LinearLayout.LayoutParams(0, -2, 1f));
        double fig = "pct".equals(ranksSort) ? r.optDouble("pnl_pct", 0) : r.optDouble("pnl_usd", 0);
        line.addView(Ui.medium(this, "pct".equals(ranksSort) ? Ui.pct(fig) : Ui.signedMoney(fig), 15f, Ui.moveColor(fig)));
        line.setOnClickListener(new ClickDispatch(this, new String[]{traderKey(r, "user_id"), id}, 4));
        Social.profile(id, new ActionConsumer(name, badges, line));
        return line;
    }

    /** ActionConsumer 2: a board row once the trader's profile is in: their title badges and linked names. */
    static void rankRowFill(TextView name, LinearLayout badges, LinearLayout line, JSONObject p) {
        if (p == null) return;
        MainActivity a = (MainActivity) name.getContext();
        String id = p.optString("id"), handle = text(p, "handle");
        Faces.decorate(name, name.getText(), id, handle);
        Trader.titlesInto(a, badges, id, handle, Trader.INLINE_F);
        if (id.equals(Supa.userId())) line.setBackgroundColor(0x14B28EEB);
    }

    /** ClickDispatch 4: a board row opens that trader. */
    static void rankRowClick(MainActivity a, String[] row, View v) { a.openTrader(row[0]); }

    /** The banner over the board: where you stand in it. */
    private void paintRankBanner() {
        if (rankBanner == null) return;
        String me = Supa.userId();
        Integer spot = me == null ? null : rankOf.get(me);
        String when = "1".equals(ranksDays) ? "today" : "7".equals(ranksDays) ? "this week" : "30".equals(ranksDays) ? "this month" : "of all time";
        rankBanner.setText(me == null ? "Sign in to get on the board."
                : spot != null ? "You're #" + spot + " " + when + "." : "You're not on this board yet: close a real trade to join.");
        rankBanner.setTextColor(spot != null && spot <= 3 ? Ui.GREEN : spot != null ? 0xFFB8B8B8 : Ui.DIM);
        rankBanner.setOnClickListener(new ClickDispatcher3(this, me == null ? "" : myHandle(), 28));
        rankBanner.setOnLongClickListener(new LongClickHandler(0, "Your spot on the board. Tap to see your profile."));
    }

    /** ClickDispatcher3 28: the banner opens your profile (or its sign-in). */
    static void paintRankBannerClick(MainActivity a, String handle, View v) {
        if (handle.isEmpty()) a.show("profile"); else a.openTrader(handle);
    }

    /** LongClickHandler 0: the banner's tip. */
    static boolean paintRankBannerCheck(String tip, View v) {
        Picks.tip(v, tip);
        return true;
    }

    /** ActivityClickListener 18: the weekly card opens the weekly challenge. */
    static void rankBannerTap(MainActivity a, View v) { Challenge.open(a); }

    /** LayoutClickListener 1: "How it's ranked" shows or hides its note. */
    static void rankBannerClick(LinearLayout note, View v) {
        View how = note.getChildAt(0);
        how.setVisibility(how.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** A trader's spot on the board last read, or null when they aren't on it. */
    Integer topSpot(String id) { return rankOf.get(id); }

    // ---- presence -----------------------------------------------------------------------------------

    /** DoneDispatch 10: a count read as rows; the count goes on only when it was read. */
    static void countFailed(Count count, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        if (rows != null) count.got(rows.length());
    }

    // ---- a trader's profile -------------------------------------------------------------------------

    /** Your own profile while the profile tab is built (Store draws your plate from its face), and the box under it. */
    ProfileView mine;
    LinearLayout profileMore;

    /** Opens a trader's profile by handle or user id; your own opens the profile tab. */
    void openTrader(String key) {
        String k = Social.key(key);
        if (k.isEmpty()) return;
        String me = Supa.userId();
        if (k.equals(me) || (!myHandle().isEmpty() && k.equals(myHandle().toLowerCase(Locale.US)))) {
            closeAll();
            show("profile");
            return;
        }
        LinearLayout p = page(Social.isId(k) ? "Trader" : "@" + k);
        ProfileView pv = new ProfileView(this, k, false);
        LinearLayout col = column();
        col.setPadding(0, 0, 0, dp(28));
        col.addView(pv.col);
        p.addView(scroller(col), new LinearLayout.LayoutParams(-1, 0, 1f));
        push(p);
    }

    /**
     * A trader's profile, yours or theirs: banner and picture, name with titles, @handle, linked
     * accounts, clan and bio; the figures (P&L in the window, followers, following, copiers); the
     * P&L line by day; the actions; and their positions (Trader.panels). The profile row is read
     * first (applyProfile); the counts, the clan and the trades follow it.
     */
    public static final class ProfileView {
        final MainActivity a;
        /** The handle or id it opened with, and whether it's your own. */
        final String key;
        final boolean mine;
        /** The user id and the profile row, once read. */
        String id = "";
        JSONObject row;
        /** Which of your books your own profile shows (all, live or practice), and the window in days. */
        String book = "all";
        int days = 30;
        /** Their trades, newest first, once read. */
        JSONArray trades;
        int followers = -1;

        final LinearLayout col, stats, range, actions, titles, lower;
        final FrameLayout top;
        final ImageView banner, face;
        final TextView name, handle, socials, clan, bio, best, note;
        final TextView follow;
        final Look.AxisChart chart;

        ProfileView(MainActivity a, String key, boolean mine) {
            this.a = a;
            this.key = key;
            this.mine = mine;
            col = a.column();
            top = new FrameLayout(a);
            banner = new ImageView(a);
            banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
            banner.setBackgroundColor(a.getSharedPreferences("app", android.content.Context.MODE_PRIVATE).getInt("bannerColor", 0xFF2A1A4A));
            top.addView(banner, new FrameLayout.LayoutParams(-1, a.dp(110), Gravity.TOP));
            face = Views.circle(a);
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(a.dp(76), a.dp(76), Gravity.BOTTOM | Gravity.START);
            fp.leftMargin = a.dp(16);
            top.addView(face, fp);
            LinearLayout buttons = new LinearLayout(a);
            buttons.setGravity(Gravity.CENTER_VERTICAL);
            if (mine) {
                for (String[] b : new String[][]{{"share", "share"}, {"settings", "gear"}}) {
                    Views.Icon ic = new Views.Icon(a, b[1], 0xFFB8B8B8);
                    ic.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8));
                    ic.setOnClickListener(new ClickRouter3(15, a, this, b[0]));
                    if ("settings".equals(b[0])) ic.setOnLongClickListener(new LongClickDispatcher(2));
                    buttons.addView(ic, new LinearLayout.LayoutParams(a.dp(38), a.dp(38)));
                }
                follow = null;
            } else {
                follow = Ui.medium(a, "Follow", 14f, 0xFFB8B8B8);
                follow.setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(8));
                follow.setTag(this);
                follow.setOnClickListener(new ClickRouter3(15, a, this, "follow"));
                follow.setVisibility(View.GONE);
                buttons.addView(follow);
            }
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
            bp.rightMargin = a.dp(12);
            top.addView(buttons, bp);
            col.addView(top, new LinearLayout.LayoutParams(-1, a.dp(148)));

            LinearLayout text = a.column();
            text.setPadding(a.dp(16), a.dp(8), a.dp(16), 0);
            LinearLayout nameRow = new LinearLayout(a);
            nameRow.setGravity(Gravity.CENTER_VERTICAL);
            name = Ui.text(a, mine ? "You" : "@" + key, 21f, 0xFFB8B8B8, true);
            nameRow.addView(name);
            titles = new LinearLayout(a);
            nameRow.addView(titles);
            text.addView(nameRow);
            handle = Ui.text(a, "", 13f, Ui.DIM, false);
            handle.setPadding(0, a.dp(3), 0, 0);
            text.addView(handle);
            socials = Ui.text(a, "", 12.5f, Ui.DIM, false);
            text.addView(socials);
            clan = Ui.text(a, "", 13f, 0xFFBDBDBD, false);
            clan.setPadding(0, a.dp(4), 0, 0);
            clan.setVisibility(View.GONE);
            text.addView(clan);
            bio = Ui.text(a, "", 14f, Ui.TEXT, false);
            bio.setSingleLine(false);
            bio.setPadding(0, a.dp(8), 0, 0);
            text.addView(bio);
            note = Ui.text(a, "", 13f, Ui.DIM, false);
            note.setSingleLine(false);
            text.addView(note);
            col.addView(text);

            stats = new LinearLayout(a);
            stats.setPadding(a.dp(8), a.dp(14), a.dp(8), a.dp(6));
            for (String s : new String[]{"P&L", "Followers", "Following", "Copiers"}) Account.stat(a, stats, s);
            col.addView(stats);

            range = a.column();
            range.setPadding(a.dp(16), a.dp(6), a.dp(16), 0);
            range.addView(a.segment(new String[][]{{"7", "7 days"}, {"30", "30 days"}, {"90", "90 days"}, {"365", "1 year"}},
                    "30", new ProfileViewCallback(this)));
            col.addView(range);
            chart = new Look.AxisChart(a);
            chart.rightAxis = false; chart.leftLabels = true; chart.timeOfDay = false;
            chart.byTime = true; chart.smooth = true; chart.steps = 3;
            chart.fmt = new DispatchFmt(mine ? 23 : 24);
            LinearLayout.LayoutParams chp = new LinearLayout.LayoutParams(-1, a.dp(140));
            chp.setMargins(a.dp(12), a.dp(8), a.dp(12), 0);
            col.addView(chart, chp);
            best = Ui.text(a, "", 12.5f, Ui.DIM, false);
            best.setPadding(a.dp(16), a.dp(6), a.dp(16), 0);
            col.addView(best);

            actions = new LinearLayout(a);
            actions.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(8));
            col.addView(Journal.strip(a, actions));
            lower = a.column();
            col.addView(lower);

            if (mine && !Supa.signedIn()) { signIn(); return; }
            Supa.rest("GET", "profiles?select=" + Social.COLS + "&" + (Social.isId(key) ? "id" : "handle") + "=eq." + android.net.Uri.encode(key),
                    null, null, new ProfileDone(this, 0));
        }

        /** Your profile signed out: what an account is for, and the way in. */
        private void signIn() {
            name.setText("Practice trader");
            handle.setText("Not signed in");
            stats.setVisibility(View.GONE);
            range.setVisibility(View.GONE);
            chart.setVisibility(View.GONE);
            bio.setText("Sign in to get your @, follow traders, message them, join a clan and show up on the leaderboard. "
                    + "Your practice money comes with you.");
            String[] act = Wallet.signedIn() ? new String[]{"connect", "Connect to Raldaria"} : new String[]{"signin", "Sign in with email"};
            TextView go = Account.button(a, act[1], 0xFFB8B8B8);
            go.setBackground(Ui.lit(a, Ui.PURPLE, 12));
            go.setOnClickListener(new ViewClickListener(this, act, "", a));
            lower.setPadding(a.dp(16), a.dp(8), a.dp(16), 0);
            lower.addView(go);
        }

        /** ProfileDone 0: the profile row: the header, then the counts, clan, trades and positions. */
        static void applyProfile(ProfileView pv, String body, Exception err) {
            JSONArray rows = err == null ? Clans.rows(body) : null;
            pv.row = rows == null ? null : rows.optJSONObject(0);
            if (pv.row == null) {
                pv.note.setText(rows == null ? "Couldn't load this profile. Go back and try again." : "No trader goes by that name.");
                pv.stats.setVisibility(View.GONE);
                return;
            }
            MainActivity a = pv.a;
            JSONObject r = pv.row;
            Social.keep(r);
            pv.id = r.optString("id");
            String h = text(r, "handle");
            pv.name.setText(shownName(r, "id"));
            pv.handle.setText((h.isEmpty() ? "" : "@" + h) + (r.isNull("created_at") ? "" : "  ·  joined " + Account.ago(r.optString("created_at"))));
            pv.socials.setText(Social.socials(r));
            pv.socials.setVisibility(pv.socials.getText().length() == 0 ? View.GONE : View.VISIBLE);
            pv.bio.setText(text(r, "bio"));
            pv.bio.setVisibility(text(r, "bio").isEmpty() ? View.GONE : View.VISIBLE);
            Img.profile(pv.face, text(r, "avatar_url"), a.dp(76), shownName(r, "id"));
            if (!text(r, "banner_url").isEmpty()) Img.person(pv.banner, text(r, "banner_url"), a.dp(110), "");
            Trader.titlesInto(a, pv.titles, pv.id, h, Trader.PROFILE_F);
            if (pv.follow != null && Supa.signedIn()) {
                pv.follow.setVisibility(View.VISIBLE);
                Social.following(new ViewRunnable(pv.follow, a));
            }
            String[][] acts = pv.mine
                    ? new String[][]{{"edit", "Edit profile"}, {"share", "Share"}, {"people", "Find people"}}
                    : new String[][]{{"message", "Message"}, {"copy", "Copy"}, {"live", "Watch live"}, {"month", "Month replay"},
                            {"sim", "If you'd copied"}, {"share", "Share"}, {"more", "Mute or block"}};
            pv.actions.removeAllViews();
            for (String[] act : acts) {
                TextView b = Account.small(a, act[1], new ViewClickListener(pv, act, pv.id, a));
                if ("copy".equals(act[0])) { Copy.init(a); if (Copy.find(h) != null) b.setText("Copying"); }
                pv.actions.addView(b);
            }
            Net.MAIN.post(new ProfileRunner(pv, 0));
            if (!h.isEmpty()) Trader.panels(a, pv.lower, h, pv.id);
        }

        /** ProfileRunner 0: the counts, the clan, the best coins and the trades behind the line. */
        void fillStats() {
            String h = text(row, "handle");
            Supa.rest("GET", "follows?followee_id=eq." + id + "&select=follower_id", null, null,
                    new DoneDispatch(10, new CallbackForwarder(this, 0, "Followers")));
            Supa.rest("GET", "follows?follower_id=eq." + id + "&select=followee_id", null, null,
                    new DoneDispatch(10, new ProfileViewCallback(this)));
            if (!h.isEmpty()) Social.copierCount(h, n -> new ProfileAction(this, n, 1).run());
            ArrayList<String> ids = new ArrayList<>();
            ids.add(id);
            Social.clans(ids, new ProfileAction(this, id, 0));
            Social.topCoins(id, coins -> {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < Math.min(3, coins.size()); i++) {
                    Map.Entry<String, double[]> c = coins.get(i);
                    if (c.getValue()[0] <= 0) break;
                    b.append(b.length() == 0 ? "Best coins: " : "  ·  ").append(c.getKey()).append(' ').append(Ui.signedMoney(c.getValue()[0]));
                }
                best.setText(b);
            });
            readTrades();
        }

        /** The trades behind the line: up to 200, from the book picked. */
        void readTrades() {
            Supa.rest("POST", "rpc/trader_trades", Clans.arg("target", id, "lim", 200, "book_filter", book).toString(), null,
                    new ProfileDone(this, 1));
        }

        /** ProfileDone 1: their trades; the line and the P&L figure follow. */
        static void applyDaily(ProfileView pv, String body, Exception err) {
            pv.trades = err == null ? Clans.rows(body) : null;
            paintStats(pv);
        }

        /** ProfileRunner 1: the P&L line by day over the window, and its total. */
        static void paintStats(ProfileView pv) {
            TextView fig = Account.stat(pv.a, pv.stats, "P&L");
            if (pv.trades == null) { fig.setText("–"); return; }
            long from = System.currentTimeMillis() - pv.days * 86_400_000L;
            java.util.TreeMap<Long, Double> byDay = new java.util.TreeMap<>();
            for (int i = 0; i < pv.trades.length(); i++) {
                JSONObject t = pv.trades.optJSONObject(i);
                long at = t == null ? 0 : Trader.parse(t.optString("closed_at"));
                if (at < from) continue;
                long day = at / 86_400_000L * 86_400_000L;
                byDay.put(day, byDay.getOrDefault(day, 0.0) + t.optDouble("pnl_usd", 0));
            }
            double sum = 0;
            double[] v = new double[byDay.size() + 1];
            long[] t = new long[v.length];
            t[0] = from;
            int i = 1;
            for (Map.Entry<Long, Double> e : byDay.entrySet()) { sum += e.getValue(); v[i] = sum; t[i++] = e.getKey(); }
            fig.setText(Ui.signedMoney(sum));
            fig.setTextColor(Ui.moveColor(sum));
            pv.chart.color = sum < 0 ? Ui.RED : 0xFF7CF0B4;
            pv.chart.set(v.length < 2 ? new double[]{0, 0} : v, v.length < 2 ? new long[]{from, System.currentTimeMillis()} : t);
        }

        /** ProfileViewCallback (Pick): the window picked for the line. */
        static void setWorthDays(ProfileView pv, String days) {
            pv.days = Integer.parseInt(days);
            paintStats(pv);
        }

        /** CallbackForwarder (Count): the followers count. */
        static void setFollowers(ProfileView pv, String label, int n) {
            pv.followers = n;
            Account.stat(pv.a, pv.stats, label).setText(Ui.df("#,##0").format(n));
            Picks.followers(Account.stat(pv.a, pv.stats, label), "followers:" + pv.id, n);
            if (pv.mine) pv.stats.findViewWithTag(label).setOnClickListener(new ActivityClickListener3(pv.a, "followers", 4));
        }

        /** ProfileViewCallback (Count): the following count. */
        static void setFollowing(ProfileView pv, int n) {
            Account.stat(pv.a, pv.stats, "Following").setText(Ui.df("#,##0").format(n));
            if (pv.mine) pv.stats.findViewWithTag("Following").setOnClickListener(new ActivityClickListener3(pv.a, "following", 4));
        }

        /** ProfileAction 1: the copiers count, as text. */
        static void setCopiers(ProfileView pv, String count) {
            Account.showCopierCount(pv.a, pv.stats, count, "Copiers", pv.mine);
        }

        /** ProfileAction 0: the clan line, once the user's clan tag is known. */
        static void applyClan(ProfileView pv, String id) {
            String tag = Social.clanOf.get(id);
            if (tag == null || tag.isEmpty()) return;
            pv.clan.setText("⚑  " + tag);
            pv.clan.setVisibility(View.VISIBLE);
            pv.clan.setOnClickListener(v -> pv.a.openClan());
        }

        /** The chart's figures on someone else's profile (DispatchFmt 24). */
        static String formatDollars(double v) { return (v < 0 ? "-$" : "$") + Look.shortK(Math.abs(v)); }

        /** LongClickDispatcher 2: the settings button's tip. */
        static boolean showSettingsTip(View v) {
            Picks.tip(v, "Settings: linked accounts, privacy, alerts, appearance and your account.");
            return true;
        }

        /** ViewRunnable 0: the follow button as the follow set stands. */
        static void styleFollowButton(TextView b, MainActivity a) {
            ProfileView pv = (ProfileView) b.getTag();
            boolean on = Social.FOLLOWING.contains(pv.id);
            b.setText(on ? "Following" : "Follow");
            b.setTextColor(on ? Ui.DIM : 0xFFB8B8B8);
            b.setBackground(on ? Ui.lit(a, 0xFF2B2B2B, 12) : Ui.lit(a, Ui.PURPLE, 12));
        }

        /** ClickRouter3 15: the header buttons: follow, share and settings. */
        static void onHeaderButton(ProfileView pv, String which, MainActivity a, View v) {
            switch (which) {
                case "follow": {
                    if (!Supa.signedIn()) { a.closeAll(); a.show("profile"); return; }
                    if (pv.id.isEmpty()) return;
                    boolean on = !Social.FOLLOWING.contains(pv.id);
                    pv.follow.setText("…");
                    if (on) {
                        java.util.HashMap<String, String> h = new java.util.HashMap<>();
                        h.put("Prefer", "resolution=ignore-duplicates,return=minimal");
                        Supa.rest("POST", "follows", new JSONArray().put(Clans.arg("follower_id", Supa.userId(), "followee_id", pv.id)).toString(),
                                h, new TextDoneCallback(pv.follow, 0));
                    } else {
                        Supa.rest("DELETE", "follows?follower_id=eq." + Supa.userId() + "&followee_id=eq." + pv.id, null, null,
                                new TextDoneCallback(pv.follow, 1));
                    }
                    break;
                }
                case "share": Account.shareLink(a, pv.mine ? a.myHandle() : text(pv.row, "handle"), v); break;
                default: a.openSettings(); break;
            }
        }

        /** ResultDispatcher 1: the wallet's Raldaria session from the profile tab; in, the tab is built again. */
        static void onSignedIn(ProfileView pv, boolean ok, String msg) {
            if (!ok) { pv.note.setText(msg == null ? "Couldn't connect right now." : msg); return; }
            runEnsureServer(pv.a, msg, true);
        }

        /** ViewClickListener 18: an action under the header. */
        static void onActionClick(ProfileView pv, String[] act, String id, MainActivity a, View v) {
            String h = text(pv.row, "handle");
            switch (act[0]) {
                case "signin": a.walletPage(); break;
                case "connect":
                    pv.note.setText("Connecting…");
                    Supa.signInWithWallet(new ResultDispatcher(1, pv));
                    break;
                case "edit": {
                    LinearLayout s = a.openSheet();
                    s.addView(a.status("Loading…"));
                    Supa.rest("GET", "profiles?id=eq." + id + "&select=display_name,bio", null, null, new AccountDoneListener(a, s, id));
                    break;
                }
                case "people": searchPeopleClick(a, "", v); break;
                case "share": Account.shareLink(a, pv.mine ? a.myHandle() : h, v); break;
                case "message": Dm.with(a, id, h, shownName(pv.row, "id")); break;
                case "copy":
                    Copy.init(a);
                    if (Copy.find(h) != null) { a.closeAll(); a.show("copy"); break; }
                    ((TextView) v).setText("…");
                    Copy.follow(h, new StatusCallback(a, (TextView) v, h));
                    break;
                case "live": LiveWatch.open(a, h); break;
                case "month": Trader.playMonth(a, id, h); break;
                case "sim": Replay.copySim(a, id, h); break;
                default: Trader.relation(a, id, h, "none", null); break;
            }
        }
    }

    /** The chart's figures on your own profile (DispatchFmt 23). */
    static String buildProfileLabel(double v) { return Ui.usd(v); }

    /** Follow's reply (TextDoneCallback 0): on, or the reason it isn't. */
    static void showFollowError(TextView b, String body, Exception err) { followReply(b, body, err, true); }

    /** Unfollow's reply (TextDoneCallback 1). */
    static void followButtonError(TextView b, String body, Exception err) { followReply(b, body, err, false); }

    private static void followReply(TextView b, String body, Exception err, boolean on) {
        ProfileView pv = (ProfileView) b.getTag();
        if (err != null) {
            Picks.Note.make(pv.a, Supa.why(body, on ? "Couldn't follow right now." : "Couldn't unfollow right now."), Toast.LENGTH_SHORT).show();
        } else {
            if (on) Social.FOLLOWING.add(pv.id); else Social.FOLLOWING.remove(pv.id);
            if (pv.followers >= 0) ProfileView.setFollowers(pv, "Followers", Math.max(0, pv.followers + (on ? 1 : -1)));
        }
        ProfileView.styleFollowButton(b, pv.a);
    }

    // ---- your profile tab ---------------------------------------------------------------------------

    /** Your profile tab (ActivityBridge 21 pulls it again): your ProfileView, then badges or more. */
    static void buildProfileNow(MainActivity a) {
        LinearLayout col = a.column();
        col.setPadding(0, 0, 0, a.dp(24) + a.barSpace());
        ProfileView pv = new ProfileView(a, Supa.signedIn() ? Supa.userId() : "", true);
        a.mine = pv;
        col.addView(pv.col);
        if (Supa.signedIn()) {
            LinearLayout book = a.column();
            book.setPadding(a.dp(16), a.dp(4), a.dp(16), 0);
            book.addView(a.chips(new String[][]{{"all", "All trades"}, {"live", "Real money"}, {"practice", "Practice"}}, pv.book, new ActivityBridge(a, 19)));
            pv.col.addView(book, pv.col.indexOfChild(pv.chart));
        }
        col.addView(a.wordTabs(new String[][]{{"more", "More"}, {"badges", "Badges"}}, "more", new ActivityBridge(a, 20)));
        a.profileMore = a.column();
        a.profileMore.setPadding(a.dp(16), a.dp(8), a.dp(16), 0);
        col.addView(a.profileMore);
        buildProfileUpdate(a, "more");
        a.setTab(a.pullable(a.scroller(col), new ActivityBridge(a, 21)));
    }

    /** WalletDoneCallback2 0: a wallet sign-in ended; in, the Raldaria session follows on the profile tab. */
    static void buildProfileNow(MainActivity a, String msg, boolean ok) {
        if (!ok) { Picks.Note.make(a, msg == null ? "Couldn't sign in." : msg, Toast.LENGTH_LONG).show(); return; }
        if (a.mine != null && "profile".equals(a.tab)) Supa.signInWithWallet(new ResultDispatcher(1, a.mine));
        else Supa.signInWithWallet(new ResultDispatcher(0, a));
    }

    /** ActivityBridge 19: which of your books your profile shows. */
    static void buildProfileLabel(MainActivity a, String book) {
        if (a.mine == null || a.mine.id.isEmpty()) return;
        a.mine.book = book;
        a.mine.readTrades();
    }

    /** ActivityBridge 20: the part under your profile: more (your pages) or badges (with your Store plate). */
    static void buildProfileUpdate(MainActivity a, String part) {
        LinearLayout box = a.profileMore;
        if (box == null) return;
        box.removeAllViews();
        if ("badges".equals(part)) {
            LinearLayout badges = a.column();
            TextView head = Account.head(a, "Badges");
            head.setOnClickListener(new LayoutClickListener(2, badges));
            box.addView(head);
            box.addView(badges);
            Badges.paint(a, badges);
            if (Store.count(a) == 0) return;
            Store.Plate plate = Store.myPlate(a, Store.worn(a), false);
            plate.setTag("cosPlate");
            plate.setOnClickListener(v -> Store.confirmTakeOff(a, box, 0, v));
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, a.dp(96));
            pp.topMargin = a.dp(14);
            box.addView(plate, pp);
            return;
        }
        String[][] rows = {{"messages", "Messages"}, {"inbox", "Notifications"}, {"feed", "Everyone's trades"},
                {"challenge", "Weekly challenge"}, {"invite", "Invite friends"}, {"clans", "Clans"}, {"people", "Find people"},
                {"tracked", "Tracked wallets"}, {"rug", "Rug check"}, {"held", "What if I'd held"},
                {"settings", "Settings"}, {"bug", "Report a bug"}};
        for (String[] r : rows) {
            TextView t = Ui.medium(a, r[1], 15f, 0xFFB8B8B8);
            t.setPadding(a.dp(4), a.dp(14), a.dp(4), a.dp(14));
            t.setBackground(a.pressable());
            t.setOnClickListener(new ClickDispatch(a, r, 5));
            box.addView(t, new LinearLayout.LayoutParams(-1, -2));
            box.addView(a.hairline());
        }
    }

    /** LayoutClickListener 2: a heading folds or unfolds its box. */
    static void buildProfileClick(LinearLayout box, View v) {
        box.setVisibility(box.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** ClickDispatch 5: one of your pages. */
    static void profileRowClick(MainActivity a, String[] row, View v) {
        switch (row[0]) {
            case "messages": Dm.open(a); break;
            case "inbox": Inbox.open(a); break;
            case "feed": Feed.open(a); break;
            case "challenge": Challenge.open(a); break;
            case "invite": Invite.open(a); break;
            case "clans": a.openClan(); break;
            case "people": searchPeopleClick(a, "", v); break;
            case "tracked": Tracked.open(a); break;
            case "rug": Pages.rugCheck(a); break;
            case "held": Pages.held(a); break;
            case "bug": Trader.bug(a); break;
            default: a.openSettings(); break;
        }
    }

    /** ActivityClickListener3 4: one of your counts opens the people behind it. */
    static void buildProfileTapped(MainActivity a, String which, View v) {
        String me = Supa.userId();
        if (me == null) return;
        LinearLayout p = a.page("copiers".equals(which) ? "Copying you" : "followers".equals(which) ? "Followers" : "Following");
        LinearLayout list = a.column();
        list.setPadding(a.dp(16), 0, a.dp(16), a.dp(24));
        list.addView(a.status("Loading…"));
        p.addView(a.scroller(list), new LinearLayout.LayoutParams(-1, 0, 1f));
        a.push(p);
        String cols = "p:%s(id,handle,display_name,avatar_url)";
        String path = "copiers".equals(which)
                ? "copies?handle=eq." + android.net.Uri.encode(a.myHandle().toLowerCase(Locale.US)) + "&select=" + String.format(cols, "copier_id")
                : "followers".equals(which) ? "follows?followee_id=eq." + me + "&select=" + String.format(cols, "follower_id")
                : "follows?follower_id=eq." + me + "&select=" + String.format(cols, "followee_id");
        String empty = "copiers".equals(which) ? "Nobody copies you yet." : "followers".equals(which) ? "Nobody follows you yet." : "You don't follow anyone yet.";
        Supa.rest("GET", path, null, null, new AccountDoneListener(empty, list, a));
    }

    /** AccountDoneListener 1: the edit sheet, filled from your name and bio as stored. */
    static void fillProfileError(String id, LinearLayout s, MainActivity a, String body, Exception err) {
        s.removeAllViews();
        JSONArray rows = err == null ? Clans.rows(body) : null;
        JSONObject r = rows == null ? null : rows.optJSONObject(0);
        if (r == null) { s.addView(a.status("Couldn't read your profile right now.")); return; }
        TextView t = Ui.text(a, "Edit profile", 18, 0xFFB8B8B8, true);
        t.setPadding(a.dp(6), 0, 0, a.dp(8));
        s.addView(t);
        EditText name = a.field("Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setText(text(r, "display_name"));
        name.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(40)});
        s.addView(name, new LinearLayout.LayoutParams(-1, -2));
        EditText bio = a.field("About you", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        bio.setText(text(r, "bio"));
        bio.setMinLines(2);
        bio.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(160)});
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = a.dp(8);
        s.addView(bio, bp);
        LinearLayout pics = new LinearLayout(a);
        String[] labels = {"New picture", "No picture", "New banner", "No banner"};
        for (int i = 0; i < labels.length; i++) {
            TextView b = Account.small(a, labels[i], new ButtonRouter(a, 4 + i));
            pics.addView(b);
        }
        s.addView(Journal.strip(a, pics));
        s.addView(Account.sub(a, "Banner colour, when there's no banner picture"));
        LinearLayout swatches = new LinearLayout(a);
        ArrayList<View> all = new ArrayList<>();
        int now = a.getSharedPreferences("app", android.content.Context.MODE_PRIVATE).getInt("bannerColor", 0xFF2A1A4A);
        for (int c : new int[]{0xFF2A1A4A, 0xFF12324A, 0xFF14402E, 0xFF4A2A12, 0xFF3A1220, 0xFF222222}) {
            View sw = new View(a);
            android.graphics.drawable.GradientDrawable d = Ui.box(a, c, c == now ? 0xFFB8B8B8 : 0, 999);
            sw.setBackground(d);
            sw.setOnClickListener(new ClickAction(a, c, d, all, 8));
            all.add(sw);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(a.dp(30), a.dp(30));
            sp.rightMargin = a.dp(10);
            swatches.addView(sw, sp);
        }
        s.addView(swatches);
        TextView msg = Account.sub(a, "");
        TextView save = Account.button(a, "Save", 0xFFB8B8B8);
        save.setBackground(Ui.lit(a, Ui.PURPLE, 12));
        save.setOnClickListener(new ClickRouter(a, name, bio, msg, id));
        s.addView(save);
        s.addView(msg);
    }

    /** ClickAction 8: a banner colour picked: kept, and shown on your banner. */
    static void buildProfileRow(MainActivity a, int colour, android.graphics.drawable.GradientDrawable swatch, ArrayList all, View v) {
        a.getSharedPreferences("app", android.content.Context.MODE_PRIVATE).edit().putInt("bannerColor", colour).apply();
        for (Object o : all) ((android.graphics.drawable.GradientDrawable) ((View) o).getBackground()).setStroke(a.dp(1), o == v ? 0xFFB8B8B8 : 0);
        if (a.mine != null) a.mine.banner.setBackgroundColor(colour);
    }

    /** ClickRouter 10: saves your name and bio; the tab is built again once they're stored. */
    static void fillProfileSave(MainActivity a, EditText name, EditText bio, TextView msg, String id, View v) {
        String n = name.getText().toString().trim(), b = bio.getText().toString().trim();
        msg.setText("Saving…");
        java.util.HashMap<String, String> h = new java.util.HashMap<>();
        h.put("Prefer", "return=minimal");
        Supa.rest("PATCH", "profiles?id=eq." + id,
                Clans.arg("display_name", n.isEmpty() ? JSONObject.NULL : n, "bio", b.isEmpty() ? JSONObject.NULL : b).toString(), h,
                new DoneRouter4(a, () -> {
                    try { if (a.myRow != null) a.myRow.put("display_name", n.isEmpty() ? JSONObject.NULL : n); } catch (Exception ignored) {}
                    Social.forget(a.myRow);
                    a.dockNameNow = !n.isEmpty() ? n : a.myHandle().isEmpty() ? null : "@" + a.myHandle();
                    if (a.dockName != null && a.dockNameNow != null) a.dockName.setText(a.dockNameNow);
                    a.pop();
                    if ("profile".equals(a.tab)) a.show("profile");
                }, 0));
    }

    /** Linked accounts changed (Socials): your profile row is read again, and the tab built again. */
    void socialsChanged() {
        Social.forget(myRow);
        readMe();
        if ("profile".equals(tab)) show("profile");
    }

    // ---- people search --------------------------------------------------------------------------------

    /** ActivityClickListener3 3: the People page, searching for q (nothing typed: the people you follow). */
    static void searchPeopleClick(MainActivity a, String q, View v) {
        LinearLayout p = a.page("People");
        LinearLayout col = a.column();
        col.setPadding(a.dp(16), a.dp(4), a.dp(16), a.dp(24));
        EditText box = a.field("Search by name or @", InputType.TYPE_CLASS_TEXT);
        box.setText(q);
        box.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        col.addView(box, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout list = a.column();
        list.setPadding(0, a.dp(8), 0, 0);
        col.addView(list);
        p.addView(a.scroller(col), new LinearLayout.LayoutParams(-1, 0, 1f));
        a.push(p);
        box.setOnEditorActionListener((t, id, e) -> {
            a.hideKeyboard();
            a.searchPeople(t.getText().toString(), list);
            return true;
        });
        a.searchPeople(q, list);
    }

    /** Finds people whose @ or name holds q; with nothing typed, lists the people you follow. */
    void searchPeople(String q, LinearLayout list) {
        String s = q.trim().replace("@", "").replaceAll("[,()*]", "");
        list.removeAllViews();
        list.addView(status(s.isEmpty() ? "Loading…" : "Searching…"));
        if (s.isEmpty()) {
            Social.followedRows(rows -> {
                JSONArray all = new JSONArray();
                for (JSONObject r : rows.values()) all.put(r);
                Account.fillPeopleList(Supa.signedIn() ? "Type a name to find people. Who you follow shows here."
                        : "Type a name to find people.", list, this, all.toString(), null);
            });
            return;
        }
        String like = android.net.Uri.encode("*" + s + "*");
        Supa.rest("GET", "profiles?or=(handle.ilike." + like + ",display_name.ilike." + like + ")&select=id,handle,display_name,avatar_url&limit=30",
                null, null, new AccountDoneListener(this, s, list));
    }

    /** AccountDoneListener 2: the search's answer. */
    static void searchPeopleError(String q, LinearLayout list, MainActivity a, String body, Exception err) {
        if (err != null) { list.removeAllViews(); list.addView(a.status("Couldn't search right now. Try again in a moment.")); return; }
        Account.fillPeopleList("Nobody goes by “" + q + "”.", list, a, body, null);
    }
    // ---- end ----

    // ---- area: clans ----
    /**
     * Your clan, or the clans to join: the clans list opens at once and, when you are in a clan,
     * clan_mine's reply (Clans.showClan) puts your clan's page over it.
     */
    void openClan() {
        openClanOldClick(this, "", null);
        if (Supa.signedIn()) Supa.rpcCoded("clan_mine", new JSONObject(), new ActivityBridge(this, 1));
    }

    /** ActivityClickListener3 0: the clans list as a page, searched for q ("" lists them all). */
    static void openClanOldClick(MainActivity a, String q, View v) {
        LinearLayout p = a.page("Clans");
        LinearLayout col = a.column();
        col.setPadding(a.dp(18), a.dp(4), a.dp(18), a.dp(28));
        p.addView(a.pullable(a.scroller(col), () -> openClanOldFill(a, col, q)), new LinearLayout.LayoutParams(-1, 0, 1f));
        a.push(p);
        openClanOldFill(a, col, q);
    }

    /**
     * DeferredLayoutTask 4: fills the clans list: invites waiting for you, making a clan and the
     * leaderboard, the best clans this month, and the clans found for q. The column is tagged
     * "clans" so Clans.applyMembership can fill it again after you join, make or leave one.
     */
    static void openClanOldFill(MainActivity a, LinearLayout col, String q) {
        col.setTag("clans");
        col.removeAllViews();
        if (!Supa.signedIn()) { a.needAccount(col); return; }
        LinearLayout invites = a.column();
        col.addView(invites);
        Supa.rest("GET", "notifications?kind=eq.clan_invite&data->>invite=not.is.null&select=id,kind,data,created_at,read_at,"
                + "actor:actor_id(handle,display_name,avatar_url)&order=created_at.desc&limit=10", null, null,
                new ResultDispatcher2(invites, a, 8));
        LinearLayout acts = new LinearLayout(a);
        acts.setPadding(0, a.dp(6), 0, a.dp(10));
        TextView make = Ui.hollowButton(a, "Make a clan", Ui.PURPLE);
        make.setTextColor(0xFFB8B8B8);
        make.setOnClickListener(new ButtonRouter(a, 13));
        TextView board = Ui.hollowButton(a, "Leaderboard", Ui.PURPLE);
        board.setTextColor(0xFFB8B8B8);
        board.setOnClickListener(new ButtonRouter(a, 14));
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, -2, 1f);
        half.rightMargin = a.dp(8);
        acts.addView(make, half);
        acts.addView(board, new LinearLayout.LayoutParams(0, -2, 1f));
        col.addView(acts);
        LinearLayout best = a.column();
        col.addView(best);
        Supa.rest("POST", "rpc/clan_leaderboard", Clans.arg("days", 30).toString(), null, new ResultDispatcher2(best, a, 10));
        col.addView(Journal.label(a, "Find a clan"));
        LinearLayout find = new LinearLayout(a);
        find.setGravity(Gravity.CENTER_VERTICAL);
        EditText field = a.field("Name or @handle", InputType.TYPE_CLASS_TEXT);
        field.setText(q);
        find.addView(field, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView go = Journal.chip(a, "Find", true);
        LinearLayout.LayoutParams glp = Journal.gap(a);
        glp.leftMargin = a.dp(8);
        find.addView(go, glp);
        col.addView(find);
        TextView hint = Clans.msg(a);
        col.addView(hint);
        LinearLayout list = a.column();
        list.addView(a.status("Loading the clans…"));
        col.addView(list);
        // The search's reply finds the list through the box's tag.
        field.setTag(list);
        go.setOnClickListener(new InputClickListener(a, field, hint));
        field.setOnEditorActionListener((t, action, e) -> go.performClick());
        Supa.rest("POST", "rpc/clan_search", Clans.arg("p_q", q, "lim", 40).toString(), null, new ResultDispatcher2(list, a, 9));
    }

    /** ResultDispatcher2 8: clan invites waiting for you, answered in place as in the inbox. */
    static void openClanOldError(LinearLayout box, MainActivity a, String body, Exception err) {
        box.removeAllViews();
        JSONArray rows = Clans.rows(body);
        if (rows == null || rows.length() == 0) return;
        box.addView(Journal.label(a, "Invites for you"));
        for (int i = 0; i < rows.length(); i++) {
            LinearLayout r = rows.optJSONObject(i) == null ? null : Inbox.row(a, rows.optJSONObject(i));
            if (r != null) box.addView(r);
        }
    }

    /** ResultDispatcher2 10: the three clans doing best this month, as the leaderboard draws them. */
    static void openClanFailed(LinearLayout box, MainActivity a, String body, Exception err) {
        box.removeAllViews();
        JSONArray rows = Clans.rows(body);
        if (rows == null || rows.length() == 0) return;
        List<JSONObject> best = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i) != null) best.add(rows.optJSONObject(i));
        best.sort(new SortComparator2(0, "pct_return"));
        box.addView(Journal.label(a, "Best this month"));
        for (int i = 0; i < Math.min(3, best.size()); i++) {
            View row = ClanBoard.row(a, i + 1, best.get(i), "pct");
            row.setPadding(0, a.dp(8), 0, a.dp(8));
            row.setOnClickListener(new ActivityClickListener3(a, best.get(i).optString("id"), 5));
            box.addView(row);
        }
    }

    /**
     * ResultDispatcher2 9: the clans from clan_search, each with its picture, name, handle and
     * size; an open clan you are not in has a Join button (Clans.showReply answers it).
     */
    static void openClanOldFailed(LinearLayout list, MainActivity a, String body, Exception err) {
        list.removeAllViews();
        JSONArray rows = Clans.rows(body);
        if (rows == null || rows.length() == 0) {
            list.addView(a.status(rows == null ? "Couldn't load the clans right now. Pull down to try again."
                    : "No clan goes by that yet. Make it yourself."));
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject c = rows.optJSONObject(i);
            if (c == null) continue;
            String id = c.optString("id"), name = text(c, "name"), handle = text(c, "handle");
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, a.dp(9), 0, a.dp(9));
            row.addView(Clans.face(a, text(c, "avatar_url"), 40, name), new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
            LinearLayout names = a.column();
            names.setPadding(a.dp(12), 0, a.dp(8), 0);
            names.addView(Ui.text(a, name, 15, 0xFFB8B8B8, true));
            names.addView(Ui.text(a, (handle.isEmpty() ? "" : "@" + handle + " · ") + Ui.many(c.optLong("members"), "member")
                    + (c.optBoolean("open", true) ? "" : " · invite only"), 12, Ui.DIM, false));
            row.addView(names, new LinearLayout.LayoutParams(0, -2, 1f));
            if (c.optBoolean("open", true) && text(c, "role").isEmpty()) {
                TextView join = Journal.chip(a, "Join", true);
                join.setOnClickListener(v -> {
                    join.setEnabled(false);
                    Supa.rpcCoded("clan_join", Clans.arg("p_clan", id), new TextResultHandler(join, a));
                });
                row.addView(join);
            }
            row.setOnClickListener(new ActivityClickListener3(a, id, 5));
            list.addView(row);
        }
    }

    /** ActivityClickListener3 5: a clan in the list opens its page. */
    static void openClanClick(MainActivity a, String id, View v) { Clans.onClanClick(a, id, v); }

    /** InputClickListener 4, Find: searches the clans by name or @handle; the box rests meanwhile. */
    static void openClanTap(EditText field, TextView hint, MainActivity a, View v) {
        String q = field.getText().toString().trim().replace("@", "");
        field.setEnabled(false);
        hint.setText("Looking…");
        Supa.rest("POST", "rpc/clan_search", Clans.arg("p_q", q, "lim", 40).toString(), null,
                new DoneDispatcher(a, field, new ActionRunner2(field, 10, hint), 9));
    }

    /** DoneDispatcher 9: the search answered; the box is free again and the list shows what came. */
    static void openClanFailedText(MainActivity a, EditText field, Runnable done, String body, Exception err) {
        done.run();
        openClanOldFailed((LinearLayout) field.getTag(), a, body, err);
    }
    // ---- end ----

    // ---- area: copy ----
    // The Copy trading tab. Two parts under a segment: Copying (add a trader by handle, the traders
    // you copy, their latest moves with a one-tap copy, what you copied) and Find traders (the top
    // real-money traders as a podium and a searchable list, then the smart money section). Copy
    // keeps the traders and their moves; CopyMore has the rules, sizing and ratings. While the app
    // runs, the wallets loop (startCopyNow, startCopyStep, loadCopyingTask) reads every copied
    // wallet once a minute and the tab follows through Copy.onChange.

    /** The part shown: "copying" or "find"; kept while the app runs. */
    static String copySection = "copying";
    /** The activity the wallets loop reads for; set when the copy tab is built. */
    private static MainActivity copyHost;
    /** One pass of the wallets loop; posted again a minute after each pass. */
    private static final Runnable COPY_STEP = new DispatchRunnable2(12);
    /** The copy tab's body while it shows. */
    LinearLayout copyBox;
    /** The Find list's search text. */
    String copyQuery = "";

    /** The Copy trading tab (show("copy"), and its pull-to-refresh: ActivityBridge 17). */
    static void buildCopyAction(MainActivity a) {
        Copy.init(a);
        copyHost = a;
        Copy.onChange = new ActivityBridge(a, 17);
        LinearLayout col = a.column();
        col.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(16) + a.barSpace());
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(a, "Copy trading", 24, 0xFFB8B8B8, true));
        TextView beta = Ui.text(a, "BETA", 10, Ui.PURPLE, true);
        beta.setPadding(a.dp(6), a.dp(2), a.dp(6), a.dp(2));
        beta.setBackground(Ui.box(a, 0, Ui.alpha(Ui.PURPLE, 0.6f), 6));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.leftMargin = a.dp(8);
        head.addView(beta, bp);
        head.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1f));
        TextView defaults = Ui.medium(a, "Defaults", 13, Ui.TEXT);
        defaults.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(6));
        defaults.setBackground(Ui.lit(a, 0xFF2B2B2B, 999));
        defaults.setOnClickListener(v -> paintCopyPanel(a, () -> buildCopyClick(a, copySection)));
        head.addView(defaults);
        col.addView(head);
        TextView sub = Ui.text(a, "Follow real traders' wallets. Raldaria reads them every minute while it's open, "
                + "shows what they buy and sell, and copies a move with one tap under the rules you set for them.", 13, Ui.DIM, false);
        sub.setSingleLine(false);
        sub.setPadding(0, a.dp(6), 0, a.dp(12));
        col.addView(sub);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.bottomMargin = a.dp(12);
        col.addView(a.segment(new String[][]{{"copying", "Copying"}, {"find", "Find traders"}}, copySection, new ActivityBridge(a, 16)), sp);
        a.copyBox = a.column();
        col.addView(a.copyBox, new LinearLayout.LayoutParams(-1, -2));
        buildCopyClick(a, copySection);
        a.setTab(a.pullable(a.scroller(col), new ActivityBridge(a, 17)));
        startCopyNow();
    }

    /** ActivityBridge 16: a part picked on the segment. */
    static void buildCopyClick(MainActivity a, String key) {
        copySection = key;
        if (a.copyBox == null) return;
        if ("find".equals(key)) paintCopy(a, a.copyBox);
        else loadCopying(a, a.copyBox);
    }

    /** Copy.Changed: traders, rules or moves changed; Copying is drawn again when it shows. */
    static void buildCopyRun(MainActivity a) {
        if (!"copy".equals(a.tab) || !"copying".equals(copySection) || a.copyBox == null || !a.copyBox.isAttachedToWindow()) return;
        // Not while a handle is being typed.
        if (a.getCurrentFocus() instanceof EditText) return;
        loadCopying(a, a.copyBox);
    }

    // -- Copying ---------------------------------------------------------------------------------

    /** The Copying part: add a trader, the traders you copy, their latest moves, what you copied. */
    static void loadCopying(MainActivity a, LinearLayout box) {
        box.removeAllViews();
        LinearLayout add = new LinearLayout(a);
        add.setGravity(Gravity.CENTER_VERTICAL);
        add.addView(a.field("@handle of a trader", InputType.TYPE_CLASS_TEXT), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView go = Ui.medium(a, "Copy", 14, 0xFFB8B8B8);
        go.setGravity(Gravity.CENTER);
        go.setPadding(a.dp(18), a.dp(10), a.dp(18), a.dp(10));
        go.setBackground(Ui.lit(a, Ui.PURPLE, 10));
        go.setOnClickListener(new LayoutClick(a, add, 7));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2);
        gp.leftMargin = a.dp(8);
        add.addView(go, gp);
        box.addView(add);
        if (Copy.leaders.isEmpty()) {
            box.addView(a.status("You aren't copying anyone yet. Add a trader by their @handle, or pick one under Find traders."));
            Positions.copied(a, box);
            return;
        }

        TextView h1 = Ui.medium(a, "TRADERS YOU COPY", 11.5f, Ui.MUTED);
        h1.setLetterSpacing(0.08f);
        h1.setPadding(0, a.dp(18), 0, a.dp(6));
        box.addView(h1);
        long day = System.currentTimeMillis() - 86400000L;
        for (Copy.Leader l : Copy.leaders) {
            int moves = 0;
            for (Copy.Signal s : Copy.signals) if (s.at >= day && s.handle.equalsIgnoreCase(l.handle)) moves++;
            LinearLayout card = a.column();
            card.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(10));
            card.setBackground(Ui.box(a, 0xFF0C0C0C, Ui.LINE, 12));
            card.setOnClickListener(new ActionClick2(a, l, 0));
            LinearLayout top = new LinearLayout(a);
            top.setGravity(Gravity.CENTER_VERTICAL);
            View face = a.initials(l.handle);
            face.setOnClickListener(new ActionClick2(a, l, 2));
            top.addView(face, new LinearLayout.LayoutParams(a.dp(34), a.dp(34)));
            LinearLayout txt = a.column();
            txt.setPadding(a.dp(10), 0, 0, 0);
            txt.addView(Ui.medium(a, "@" + l.handle, 14.5f, 0xFFB8B8B8));
            txt.addView(Ui.text(a, "Added " + ago(l.since) + " \u00b7 " + (l.snap == null ? "reading their wallet\u2026"
                    : moves == 0 ? "no moves today" : moves + (moves == 1 ? " move today" : " moves today")), 12, Ui.DIM, false));
            top.addView(txt, new LinearLayout.LayoutParams(0, -2, 1f));
            card.addView(top);
            TextView rules = Ui.text(a, CopyMore.describe(a, l.rules) + "  \u203a", 12.5f, Ui.TEXT, false);
            rules.setSingleLine(false);
            rules.setPadding(0, a.dp(8), 0, 0);
            card.addView(rules);
            LinearLayout btns = new LinearLayout(a);
            btns.setPadding(0, a.dp(8), 0, 0);
            TextView sim = Ui.medium(a, "If I had copied", 13, 0xFFB8B8B8);
            TextView stop = Ui.medium(a, "Stop", 13, 0xFFB8B8B8);
            for (TextView b : new TextView[]{sim, stop}) { b.setGravity(Gravity.CENTER); b.setPadding(0, a.dp(8), 0, a.dp(8)); }
            sim.setBackground(Ui.lit(a, 0xFF2B2B2B, 10));
            stop.setBackground(Ui.lit(a, Ui.alpha(Ui.RED, 0.55f), 10));
            sim.setOnClickListener(new ActionClick2(a, l, 1));
            stop.setOnClickListener(new ActionClick2(a, l, 3));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.rightMargin = a.dp(8);
            btns.addView(sim, lp);
            btns.addView(stop, new LinearLayout.LayoutParams(0, -2, 1f));
            card.addView(btns);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
            cp.bottomMargin = a.dp(8);
            box.addView(card, cp);
        }

        TextView h2 = Ui.medium(a, "THEIR LATEST MOVES", 11.5f, Ui.MUTED);
        h2.setLetterSpacing(0.08f);
        h2.setPadding(0, a.dp(16), 0, a.dp(4));
        box.addView(h2);
        int shown = 0;
        boolean primed = false;
        for (Copy.Leader l : Copy.leaders) if (l.snap != null) primed = true;
        for (Copy.Signal s : Copy.signals) {
            if (shown >= 15) break;
            if (Copy.find(s.handle) == null) continue;
            boolean buy = "buy".equals(s.kind);
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, a.dp(9), 0, a.dp(9));
            ImageView img = Views.circle(a);
            int sz = a.dp(30);
            if (s.image != null && s.image.startsWith("https://")) Img.into(img, s.image, sz, s.mint, s.symbol);
            row.addView(img, new LinearLayout.LayoutParams(sz, sz));
            LinearLayout txt = a.column();
            txt.setPadding(a.dp(10), 0, a.dp(8), 0);
            TextView t = Ui.medium(a, "@" + s.handle + (!buy ? " sold " : s.add ? " added to " : " bought ") + s.symbol, 14, 0xFFB8B8B8);
            t.setSingleLine(true);
            t.setEllipsize(android.text.TextUtils.TruncateAt.END);
            txt.addView(t);
            txt.addView(Ui.text(a, (Double.isNaN(s.usd) ? "" : Ui.money(s.usd) + " \u00b7 ") + ago(s.at), 12, Ui.DIM, false));
            row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView go2 = Ui.medium(a, buy ? "Copy" : "Sell too", 13, 0xFFB8B8B8);
            go2.setPadding(a.dp(14), a.dp(7), a.dp(14), a.dp(7));
            go2.setBackground(Ui.lit(a, Ui.alpha(buy ? Ui.GREEN : Ui.RED, 0.45f), 10));
            go2.setOnClickListener(new ClickHandler(a, s, 1));
            row.addView(go2);
            row.setOnClickListener(new ClickHandler(a, s, 0));
            box.addView(row);
            shown++;
        }
        if (shown == 0) box.addView(Account.sub(a, primed
                ? "No moves from them yet. A new coin, a bigger bag or a sale shows up here within a minute."
                : "Reading their wallets\u2026"));
        Positions.copied(a, box);
    }

    /** LayoutClick 7: Copy next to the handle field. */
    static void loadCopyingTap(MainActivity a, LinearLayout add, View v) {
        EditText e = (EditText) add.getChildAt(0);
        String h = e.getText().toString().trim();
        if (h.startsWith("@")) h = h.substring(1);
        if (h.isEmpty()) { e.requestFocus(); return; }
        if (!Supa.signedIn()) { Picks.Note.make(a, "Sign in to copy a trader.", Toast.LENGTH_SHORT).show(); return; }
        a.hideKeyboard();
        ((TextView) v).setText("Adding\u2026");
        Copy.follow(h, new StatusCallback(a, (TextView) v, h));
    }

    /** ActionClick2 0: a trader you copy tapped; their rules. */
    static void loadCopyingClick(MainActivity a, Copy.Leader l, View v) {
        CopyMore.open(a, l.handle, () -> buildCopyRun(a));
    }

    /** ActionClick2 1: what copying them would have made (their trader id is looked up once). */
    static void loadCopyingLeader(MainActivity a, Copy.Leader l, View v) {
        if (l.id != null) { Replay.copySim(a, l.id, l.handle); return; }
        Supa.rest("GET", "profiles?handle=eq." + android.net.Uri.encode(l.handle) + "&select=id", null, null, (body, err) -> {
            JSONArray rows = err == null ? Clans.rows(body) : null;
            JSONObject r = rows == null ? null : rows.optJSONObject(0);
            if (r != null && !text(r, "id").isEmpty()) { l.id = text(r, "id"); Copy.save(); }
            Replay.copySim(a, l.id, l.handle);
        });
    }

    /** ActionClick2 2: their picture; their profile. */
    static void loadCopyingLeaderTap(MainActivity a, Copy.Leader l, View v) { a.openTrader(l.handle); }

    /** ActionClick2 3: Stop, after asking; the backend forgets the copy too. */
    static void loadCopyingClick2(MainActivity a, Copy.Leader l, View v) {
        a.confirm("Stop copying @" + l.handle + "?", "Their moves stop showing here. Whatever you bought stays yours.", "Stop copying", () -> {
            Copy.unfollow(l.handle);
            if (Supa.signedIn()) Supa.rest("DELETE", "copies?copier_id=eq." + Supa.userId() + "&handle=eq."
                    + android.net.Uri.encode(l.handle.toLowerCase(Locale.US)), null, null, new DoneRouter2(0));
        });
    }

    // -- the wallets loop ------------------------------------------------------------------------

    /** Starts a pass now; the loop then runs every minute while the app is open. */
    static void startCopyNow() {
        Net.MAIN.removeCallbacks(COPY_STEP);
        Net.MAIN.post(COPY_STEP);
    }

    /** DispatchRunnable2 12: one pass over the copied wallets; off screen it only waits. */
    static void startCopyStep() {
        MainActivity a = copyHost;
        if (a == null || a.isFinishing() || a.isDestroyed()) return;
        if (!a.onScreen() || Copy.leaders.isEmpty()) { Net.MAIN.postDelayed(COPY_STEP, 60000); return; }
        Copy.lookAll(new DispatchRunnable2(11));
    }

    /** DispatchRunnable2 11: a pass ended; the next in a minute. */
    static void loadCopyingTask() {
        Net.MAIN.removeCallbacks(COPY_STEP);
        Net.MAIN.postDelayed(COPY_STEP, 60000);
    }

    // -- copying a move --------------------------------------------------------------------------

    /** ClickHandler 0: a move tapped; its coin. */
    static void onSignalClick(MainActivity a, Copy.Signal s, View v) { Feed.openMint(a, s.mint, s.symbol); }

    /** ClickHandler 1: Copy (or Sell too) on a move. */
    static void onSignalOptionClick(MainActivity a, Copy.Signal s, View v) { copySignal(a, s); }

    /** Copies one move: the coin priced now, then the trader's rules, then your go-ahead. */
    static void copySignal(MainActivity a, Copy.Signal s) {
        Picks.Note.make(a, "Finding " + s.symbol + "\u2026", Toast.LENGTH_SHORT).show();
        Net.get("https://api.dexscreener.com/latest/dex/tokens/" + s.mint, null, new DoneDispatch2(a, 12, s));
    }

    /** DoneDispatch2 12: the coin behind a move; without it nothing is copied. */
    static void copySignalFailed(MainActivity a, Copy.Signal s, String body, Exception err) {
        Coin c = null;
        try { for (Coin x : Coin.parseDex(body)) if (s.mint.equals(x.mint)) { c = x; break; } } catch (Exception ignored) {}
        if (c == null) { Picks.Note.make(a, "Couldn't find " + s.symbol + " right now. Try again in a moment.", Toast.LENGTH_SHORT).show(); return; }
        JSONObject rules = Copy.rulesOf(s.handle);
        String why = CopyMore.skip(a, rules, c, s);
        if (why != null) { Picks.Note.make(a, why, Toast.LENGTH_LONG).show(); return; }
        if (!"buy".equals(s.kind)) {
            a.confirm("Sell with @" + s.handle + "?", "@" + s.handle + " sold " + c.symbol + ". This sells all of yours"
                    + (a.live() ? " with real money." : " in practice."), "Sell " + c.symbol, new TaskRunnable(a, c, s, 16));
            return;
        }
        double usd = CopyMore.amount(a, rules, s);
        if (!(usd > 0)) {
            Picks.Note.make(a, "This copy's size can't be worked out yet. Check @" + s.handle + "'s rules.", Toast.LENGTH_LONG).show();
            return;
        }
        double tp = CopyMore.rule(a, rules, "tp"), sl = CopyMore.rule(a, rules, "sl");
        a.confirm("Copy @" + s.handle + "'s buy?", "Buys " + Ui.money(usd) + " of " + c.symbol + (a.live() ? " with real money" : " in practice")
                + (tp > 0 || sl > 0 ? ", then sells at " + (tp > 0 ? CopyMore.formatTakeProfit(tp) : "") + (tp > 0 && sl > 0 ? " or " : "")
                + (sl > 0 ? CopyMore.formatStopLoss(sl) : "") : "") + ".", "Buy " + Ui.money(usd), new TaskRunnable(a, c, s, 16));
    }

    /** TaskRunnable 16: the copy itself, once confirmed; a buy is logged and gets its exits. */
    static void copySignalNow(MainActivity a, Coin c, Copy.Signal s) {
        JSONObject rules = Copy.rulesOf(s.handle);
        if (!"buy".equals(s.kind)) {
            if (a.live()) { a.realSheet(c, false, null); return; }
            Book.Pos held = null;
            for (Book.Pos p : a.book.pos.values()) if (c.mint.equals(p.mint)) held = p;
            if (held == null) { Picks.Note.make(a, "You don't hold any " + c.symbol + ".", Toast.LENGTH_SHORT).show(); return; }
            c.pool = held.pool;
            String err = a.book.sellHand(c, 1.0);
            Picks.Note.make(a, err != null ? err : "Sold all your " + c.symbol + " (practice).", Toast.LENGTH_SHORT).show();
            a.paintBalance();
            return;
        }
        double usd = CopyMore.amount(a, rules, s);
        a.flashBuy(c, usd);
        double tp = CopyMore.rule(a, rules, "tp"), sl = CopyMore.rule(a, rules, "sl");
        if ((tp > 0 || sl > 0) && c.pool != null && c.price > 0) {
            Exits.Rule r = new Exits.Rule();
            r.pool = c.pool; r.mint = c.mint; r.symbol = c.symbol; r.image = c.image;
            r.base = c.price; r.tpPct = (int) tp; r.slPct = (int) sl; r.live = a.live();
            Exits.put(a, r);
        }
        // The copy log (Positions.copied): newest first, 100 kept.
        android.content.SharedPreferences lp = a.getSharedPreferences("copylog", MODE_PRIVATE);
        try {
            JSONArray old = new JSONArray(lp.getString("log", "[]")), log = new JSONArray();
            log.put(new JSONObject().put("m", c.mint).put("s", c.symbol).put("h", s.handle).put("i", c.image == null ? "" : c.image)
                    .put("at", System.currentTimeMillis()).put("sa", s.at).put("live", a.live()));
            for (int i = 0; i < old.length() && log.length() < 100; i++) log.put(old.get(i));
            lp.edit().putString("log", log.toString()).apply();
        } catch (Exception ignored) {}
        Copy.tell();
    }

    // -- Find traders ----------------------------------------------------------------------------

    /** The Find part: the top real-money traders (podium, then a searchable list) and smart money. */
    static void paintCopy(MainActivity a, LinearLayout box) {
        box.removeAllViews();
        TextView note = Ui.text(a, "Raldaria's most profitable real-money traders over 30 days, best first. "
                + "Copy one and their moves show under Copying.", 12.5f, Ui.DIM, false);
        note.setSingleLine(false);
        note.setPadding(0, 0, 0, a.dp(10));
        box.addView(note);
        EditText q = a.field("Search the traders", InputType.TYPE_CLASS_TEXT);
        q.setText(a.copyQuery);
        box.addView(q, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout list = a.column();
        list.setPadding(0, a.dp(10), 0, 0);
        list.addView(a.status("Reading the top traders\u2026"));
        box.addView(list);
        q.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence t, int s, int c, int n) {}
            @Override public void onTextChanged(CharSequence t, int s, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable e) {
                a.copyQuery = e.toString().trim();
                new LayoutRunnable2(a, list, 6).run();
            }
        });
        Net.post("https://api.quillet.example/rest/v1/rpc/smart_money", "{\"lim\":" + 150 + "}", Net.supabase(), new ResultDispatcher2(list, a, 3));
        box.addView(SmartMoney.section(a));
    }

    /** LayoutRunnable2 6: the Find list from its rows (the list's tag), searched and ranked. */
    static void paintCopyRender(LinearLayout list, MainActivity a) {
        if (!(list.getTag() instanceof JSONArray)) return;
        JSONArray rows = (JSONArray) list.getTag();
        java.util.function.Predicate match = new FilterPredicate(1, a.copyQuery.toLowerCase(Locale.US));
        ArrayList<JSONObject> shown = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            if (o != null && match.test(o)) shown.add(o);
        }
        shown.sort(new SortComparator(12));
        list.removeAllViews();
        if (shown.isEmpty()) {
            list.addView(a.status(rows.length() == 0
                    ? "Nobody has a real-money record yet. The best traders show here as people trade."
                    : "No trader matches \u201c" + a.copyQuery + "\u201d."));
            return;
        }
        int from = 0;
        if (a.copyQuery.isEmpty()) {
            from = Math.min(3, shown.size());
            copyPodium(a, list, shown.subList(0, from));
        }
        for (int i = from; i < shown.size(); i++) {
            JSONObject o = shown.get(i);
            String h = text(o, "handle");
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, a.dp(9), 0, a.dp(9));
            row.addView(Ui.medium(a, "#" + o.optInt("rank"), 13, Ui.DIM), new LinearLayout.LayoutParams(a.dp(34), -2));
            LinearLayout txt = a.column();
            txt.addView(Ui.medium(a, shownName(o, "user_id"), 14.5f, 0xFFB8B8B8));
            int coins = o.optInt("coins");
            txt.addView(Ui.text(a, (h.isEmpty() ? "" : "@" + h + " \u00b7 ") + Creators.shortUsd(o.optDouble("usd", 0)) + " held in "
                    + coins + (coins == 1 ? " coin" : " coins"), 12, Ui.DIM, false));
            row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1f));
            if (!h.isEmpty()) {
                row.addView(copyPodiumButton(a, h));
                row.setOnClickListener(new ClickDispatcher3(a, h, 11));
            }
            list.addView(row);
        }
    }

    /** FilterPredicate 1: a Find row matching the search (lower case): name or handle. */
    static boolean paintCopyMatch(String q, JSONObject o) {
        return q.isEmpty() || text(o, "handle").toLowerCase(Locale.US).contains(q)
                || text(o, "display_name").toLowerCase(Locale.US).contains(q);
    }

    /** SortComparator 12: Find rows by rank, then by what they hold. */
    static int compareCopyRows(JSONObject x, JSONObject y) {
        int r = Integer.compare(x.optInt("rank", 999), y.optInt("rank", 999));
        return r != 0 ? r : Double.compare(y.optDouble("usd", 0), x.optDouble("usd", 0));
    }

    /** The first three as a podium: place, name, what they hold, their copiers' rating and Copy. */
    static void copyPodium(MainActivity a, LinearLayout list, List<JSONObject> top) {
        LinearLayout row = new LinearLayout(a);
        row.setPadding(0, a.dp(2), 0, a.dp(10));
        String[] places = {"th", "st", "nd", "rd"};
        for (int i = 0; i < top.size(); i++) {
            JSONObject o = top.get(i);
            String h = text(o, "handle");
            LinearLayout card = a.column();
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(a.dp(8), a.dp(10), a.dp(8), a.dp(10));
            card.setBackground(Ui.box(a, 0xFF0C0C0C, i == 0 ? Ui.alpha(Ui.GREEN, 0.5f) : Ui.LINE, 12));
            int rank = o.optInt("rank");
            card.addView(Ui.text(a, rank + places[rank % 100 / 10 == 1 || rank % 10 > 3 ? 0 : rank % 10], 11, i == 0 ? Ui.GREEN : Ui.MUTED, true));
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(a.dp(40), a.dp(40));
            fp.topMargin = a.dp(6);
            fp.bottomMargin = a.dp(6);
            card.addView(a.initials(shownName(o, "user_id")), fp);
            TextView name = Ui.medium(a, shownName(o, "user_id"), 13.5f, 0xFFB8B8B8);
            name.setSingleLine(true);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            card.addView(name);
            card.addView(Ui.text(a, Creators.shortUsd(o.optDouble("usd", 0)) + " held", 11.5f, Ui.DIM, false));
            if (!h.isEmpty()) {
                TextView rated = Ui.text(a, "", 11, Ui.DIM, false);
                rated.setSingleLine(false);
                rated.setGravity(Gravity.CENTER_HORIZONTAL);
                card.addView(rated);
                CopyMore.loadRating(rated, h);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
                cp.topMargin = a.dp(8);
                card.addView(copyPodiumButton(a, h), cp);
                card.setOnClickListener(new ActivityClickListener3(a, h, 7));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            if (i < top.size() - 1) lp.rightMargin = a.dp(8);
            row.addView(card, lp);
        }
        list.addView(row);
    }

    /** Copy (or Copying) for a trader on the Find list. */
    private static TextView copyPodiumButton(MainActivity a, String handle) {
        boolean on = Copy.find(handle) != null;
        TextView b = Ui.medium(a, on ? "Copying" : "Copy", 13, 0xFFB8B8B8);
        b.setGravity(Gravity.CENTER);
        b.setPadding(a.dp(14), a.dp(7), a.dp(14), a.dp(7));
        b.setBackground(on ? Ui.lit(a, 0xFF2B2B2B, 10) : Ui.lit(a, Ui.PURPLE, 10));
        b.setOnClickListener(new ActivityClickListener3(a, handle, 6));
        return b;
    }

    /** ActivityClickListener3 6: Copy; a trader copied already opens their rules. */
    static void runCopyPodium(MainActivity a, String handle, View v) {
        if (Copy.find(handle) != null) { CopyMore.open(a, handle, () -> buildCopyRun(a)); return; }
        if (!Supa.signedIn()) { Picks.Note.make(a, "Sign in to copy a trader.", Toast.LENGTH_SHORT).show(); return; }
        ((TextView) v).setText("Adding\u2026");
        Copy.follow(handle, new StatusCallback(a, (TextView) v, handle));
    }

    /** ActivityClickListener3 7: a podium card; the trader's profile. */
    static void copyPodiumClick(MainActivity a, String handle, View v) { a.openTrader(handle); }

    /** StatusCallback (Copy.Done): a follow ended, from Find or from the handle field. */
    static void copyPodiumRun(MainActivity a, TextView b, String handle, boolean ok, String msg) {
        if (!ok) {
            b.setText("Copy");
            Picks.Note.make(a, msg, Toast.LENGTH_LONG).show();
            return;
        }
        b.setText("Copying");
        // The backend learns who you copy, with the rules they start with.
        CopyMore.saveAndRun(a, handle, Copy.rulesOf(handle), null);
        Picks.Note.make(a, "Copying @" + handle + ". Their moves show under Copying; tap them there to set your rules.", Toast.LENGTH_LONG).show();
    }

    // -- defaults --------------------------------------------------------------------------------

    /** MultiRunner 7, and the Defaults button: the copy defaults sheet; after runs when it closes. */
    static void paintCopyPanel(MainActivity a, Runnable after) {
        android.content.SharedPreferences p = CopyMore.defaults(a);
        LinearLayout s = a.openSheet();
        TextView t = Ui.text(a, "Copy defaults", 18, 0xFFB8B8B8, true);
        t.setPadding(a.dp(6), 0, 0, a.dp(4));
        s.addView(t);
        TextView m = Ui.text(a, "For every trader whose own rules don't say otherwise.", 13, Ui.DIM, false);
        m.setSingleLine(false);
        m.setPadding(a.dp(6), 0, a.dp(6), a.dp(4));
        s.addView(m);
        s.addView(Journal.label(a, "Amount per copy"));
        s.addView(CopyMore.pick(a, new double[]{10, 25, 50, 100, 250}, p.getFloat("size", 25), new DispatchFmt(4), new PrefSetter(p, 0)));
        s.addView(Journal.label(a, "Never more than, when sized by share"));
        s.addView(CopyMore.pick(a, new double[]{50, 100, 250, 500, 1000}, p.getFloat("cap", 100), new DispatchFmt(3), new PrefSetter(p, 1)));
        s.addView(Journal.label(a, "Stop loss on a copied buy"));
        s.addView(CopyMore.pick(a, new double[]{0, 10, 20, 30, 50}, p.getFloat("stop", 0), new DispatchFmt(1), new PrefSetter(p, 2)));
        s.addView(Journal.label(a, "Take profit on a copied buy"));
        s.addView(CopyMore.pick(a, new double[]{0, 25, 50, 100, 200}, p.getFloat("target", 0), new DispatchFmt(0), new PrefSetter(p, 3)));
        s.addView(Journal.label(a, "Skip a coin that ran up since their buy by more than"));
        s.addView(CopyMore.pick(a, new double[]{0, 5, 10, 25, 50}, p.getFloat("slip", 10), v -> v == 0 ? "Off" : (int) v + "%", new PrefSetter(p, 4)));
        TextView done = Ui.medium(a, "Done", 15, 0xFFB8B8B8);
        done.setGravity(Gravity.CENTER);
        done.setPadding(0, a.dp(12), 0, a.dp(12));
        done.setBackground(Ui.lit(a, Ui.PURPLE, 12));
        done.setOnClickListener(new ActionClickListener2(a, after, 3));
        LinearLayout.LayoutParams donep = new LinearLayout.LayoutParams(-1, -2);
        donep.topMargin = a.dp(16);
        s.addView(done, donep);
    }

    /** PrefSetter 0. */
    static void setCopySize(android.content.SharedPreferences p, double v) { p.edit().putFloat("size", (float) v).apply(); }

    /** PrefSetter 1. */
    static void setCopyCap(android.content.SharedPreferences p, double v) { p.edit().putFloat("cap", (float) v).apply(); }

    /** PrefSetter 2. */
    static void setCopyStop(android.content.SharedPreferences p, double v) { p.edit().putFloat("stop", (float) v).apply(); }

    /** PrefSetter 3. */
    static void setCopyTarget(android.content.SharedPreferences p, double v) { p.edit().putFloat("target", (float) v).apply(); }

    /** PrefSetter 4 (any other kind): how far a coin may run up after their buy and still be copied. */
    static void setCopySlippage(android.content.SharedPreferences p, double v) { p.edit().putFloat("slip", (float) v).apply(); }
    // ---- end ----

    // ---- area: journal ----
    // The Calendar tab and the review around it. The tab holds the month calendar (Month), the
    // year grid (Lab), the review tools, the mood card, then your trade journal: each closed round
    // trip of the mode shown (and, in Practice, each open position) with its journal editor,
    // narrowed by the show chips and the filters (words, feeling, setup, mistake), in the order
    // picked, under a totals line (fillJournal*, journal*, compareJournal, closedRowClick,
    // openClosedCoinClick). "Practice vs real" compares your shared trades of each book from the
    // server (compareSheet*, runCompareSheet*, rememberCompare). Live round trips sold out in full
    // are recorded on the server once, when the tab opens (recordRoundTrip*).
    // Uses MainActivity's imports; nothing else is needed.

    /** The journal's filters: words (lowercase), a feeling, a setup and a mistake; "" means any. */
    String jQuery = "", jEmotion = "", jSetup = "", jMistake = "";
    /** Which trades the journal shows, its order, and whether the totals line sums or averages. */
    final String[] jShow = {"all"}, jSort = {"new"}, jTotals = {"sum"};
    /** Whether the filters panel is open. */
    boolean jFiltersOpen;
    /** The journal rows shown (see journalRows), and the closed round trips among them, in order. */
    final ArrayList<Object[]> jRows = new ArrayList<>();
    final ArrayList<Closed> jClosed = new ArrayList<>();
    /** The journal's list, filters panel, filters chip and totals line while the tab shows. */
    LinearLayout jList, jFilters;
    TextView jFilterChip, jSum;

    static final String[][] JOURNAL_TOOLS = {{"days", "Your days"}, {"replay", "Trade replay"},
            {"exits", "Exit Lab"}, {"mistakes", "Mistake finder"}, {"rug", "Rug detector score"}};
    static final String[][] JOURNAL_SHOW = {{"all", "All"}, {"wins", "Wins"}, {"losses", "Losses"}, {"open", "Open"}};
    /** The orders; each one's SortComparator kind is 7 plus its place here. */
    static final String[][] JOURNAL_SORT = {{"new", "Newest"}, {"old", "Oldest"}, {"best", "Best"},
            {"worst", "Worst"}, {"big", "Biggest"}};

    /** The Calendar tab (ActivityBridge 18 pulls it again): the month, the year, the tools and the journal. */
    void fillJournal() {
        LinearLayout col = column();
        col.setPadding(dp(16), dp(14), dp(16), dp(16) + barSpace());
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(this, "Calendar", 24, 0xFFB8B8B8, true), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView csv = Journal.chip(this, "Download CSV", false);
        csv.setOnClickListener(new ActivityClickListener(this, 27));
        head.addView(csv);
        col.addView(head);

        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
        mp.setMargins(0, dp(12), 0, dp(10));
        col.addView(Month.card(this), mp);
        Lab.yearTable(this, col);

        LinearLayout tools = new LinearLayout(this);
        for (String[] t : JOURNAL_TOOLS) {
            TextView c = Journal.chip(this, t[1], false);
            c.setOnClickListener(new ActivityClickListener3(this, t[0], 1));
            tools.addView(c, Journal.gap(this));
        }
        col.addView(Journal.strip(this, tools));

        View mood = Journal.moodCard(this, journalRows());
        if (mood != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(12);
            col.addView(mood, lp);
        }

        // The journal: its head, the show and order chips, the filters, the totals and the rows.
        LinearLayout jh = new LinearLayout(this);
        jh.setGravity(Gravity.CENTER_VERTICAL);
        jh.setPadding(0, dp(14), 0, dp(6));
        jh.addView(Ui.text(this, "Your trades", 17, 0xFFB8B8B8, true), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView compare = Journal.chip(this, "Practice vs real", false);
        compare.setOnClickListener(new ActivityClickListener(this, 28));
        jh.addView(compare, Journal.gap(this));
        jFilterChip = Journal.chip(this, "Filters", false);
        jFilterChip.setOnClickListener(new ActivityClickListener(this, 15));
        jh.addView(jFilterChip);
        col.addView(jh);
        col.addView(journalChips(JOURNAL_SHOW, jShow, 0));
        View order = journalChips(JOURNAL_SORT, jSort, 1);
        order.setPadding(0, dp(6), 0, 0);
        col.addView(order);

        jFilters = column();
        jFilters.setPadding(0, dp(4), 0, 0);
        EditText words = field("Words, coin or tag", InputType.TYPE_CLASS_TEXT);
        words.setText(jQuery);
        Journal.onText(words, new ResultConsumer(this, 4));
        jFilters.addView(words, new LinearLayout.LayoutParams(-1, -2));
        jFilters.addView(Journal.label(this, "How you felt"));
        jFilters.addView(Journal.pickOne(this, Journal.EMOTIONS, jEmotion, new ResultConsumer(this, 5)));
        jFilters.addView(Journal.label(this, "Setup"));
        jFilters.addView(Journal.pickOne(this, Journal.SETUPS, jSetup, new ResultConsumer(this, 6)));
        jFilters.addView(Journal.label(this, "Mistake"));
        jFilters.addView(Journal.pickOne(this, Journal.MISTAKES, jMistake, new ResultConsumer(this, 7)));
        jFilters.setVisibility(jFiltersOpen ? View.VISIBLE : View.GONE);
        col.addView(jFilters);

        jSum = Ui.text(this, "", 13, Ui.TEXT, false);
        jSum.setSingleLine(false);
        jSum.setPadding(0, dp(10), 0, dp(4));
        jSum.setOnClickListener(new ClickRouter3(26, this, jTotals, jSum));
        col.addView(jSum);
        jList = column();
        col.addView(jList);
        paintJournal();

        setTab(pullable(scroller(col), new ActivityBridge(this, 18)));
        recordRoundTrips();
    }

    /** A row of journal chips; a tap goes to ListClickListener kind (0 shows, 1 orders). */
    private View journalChips(String[][] opts, String[] picked, int kind) {
        LinearLayout row = new LinearLayout(this);
        ArrayList<TextView> chips = new ArrayList<>();
        for (String[] o : opts) {
            TextView c = Journal.chip(this, o[1], o[0].equals(picked[0]));
            chips.add(c);
            row.addView(c, Journal.gap(this));
        }
        for (TextView c : chips) c.setOnClickListener(new ListClickListener(this, picked, chips, opts, kind));
        return Journal.strip(this, row);
    }

    /** ListClickListener 0: which trades to show; the list is filtered again. */
    static void fillJournalRows(MainActivity a, String[] picked, ArrayList chips, String[][] opts, View v) {
        pickJournalChip(a, picked, chips, opts, v);
        a.paintJournal();
    }

    /** ListClickListener 1: the order; the rows shown are sorted again. */
    static void fillJournalClick(MainActivity a, String[] picked, ArrayList chips, String[][] opts, View v) {
        pickJournalChip(a, picked, chips, opts, v);
        a.showJournalRows();
    }

    private static void pickJournalChip(MainActivity a, String[] picked, ArrayList chips, String[][] opts, View v) {
        picked[0] = opts[chips.indexOf(v)][0];
        for (int i = 0; i < chips.size(); i++) Journal.paint(a, (TextView) chips.get(i), opts[i][0].equals(picked[0]));
    }

    /** ActivityClickListener3 1: a review tool. */
    static void fillJournalClick(MainActivity a, String tool, View v) {
        switch (tool) {
            case "days": Lab.dayHistory(a); break;
            case "replay": Replay.picker(a); break;
            case "exits": ExitLab.open(a); break;
            case "mistakes": Discipline.open(a); break;
            default: Extras.scorePage(a); break;
        }
    }

    /** ActivityClickListener 27: the trades shown go out as a CSV file. */
    static void fillJournalClick(MainActivity a, View v) { Journal.export(a, new ArrayList<>(a.jRows)); }

    /** ActivityClickListener 28: practice against real money. */
    static void fillJournalTap(MainActivity a, View v) { a.compareSheet(); }

    /** ActivityClickListener 15: the filters panel opens or closes. */
    static void journalFiltersClick(MainActivity a, View v) {
        a.jFiltersOpen = !a.jFiltersOpen;
        if (a.jFilters != null) a.jFilters.setVisibility(a.jFiltersOpen ? View.VISIBLE : View.GONE);
    }

    /** ResultConsumer 4: the filter words. */
    static void journalFiltersChanged(MainActivity a, String words) {
        a.jQuery = words.trim().toLowerCase(Locale.US);
        a.paintJournal();
    }

    /** ResultConsumer 5: the feeling filter. */
    static void journalFilterClick(MainActivity a, String emotion) {
        a.jEmotion = emotion;
        a.paintJournal();
    }

    /** ResultConsumer 6: the setup filter. */
    static void journalFilterSelect(MainActivity a, String setup) {
        a.jSetup = setup;
        a.paintJournal();
    }

    /** ResultConsumer 7: the mistake filter. */
    static void journalFilterPick(MainActivity a, String mistake) {
        a.jMistake = mistake;
        a.paintJournal();
    }

    /**
     * Every journal row of the mode shown: each closed round trip, then in Practice each open
     * position. A row is {time (close, or first buy when open), coin, the Closed or the Book.Pos,
     * P&L, P&L %, open, journal id, signature, invested, entry price, exit (or current) price,
     * time held}. A trip's journal id is its last sell's, as the rest of the journal keys sells;
     * an open position's is "open:" and its pool, which is never synced.
     */
    ArrayList<Object[]> journalRows() {
        ArrayList<Object[]> rows = new ArrayList<>();
        for (Closed c : Closed.fromBook(book, live())) {
            Book.Trade t = c.last;
            String id = t == null ? c.key() : t.sig != null ? t.sig : t.at + t.symbol;
            double entry = c.units > 0 && c.cost > 0 ? c.cost / c.units : c.entry0;
            double exit = c.units > 0 && c.cost > 0 ? c.back() / c.units : c.exit0;
            rows.add(new Object[]{c.closed, c.symbol, c, c.pnl, c.pct(), false, id, t == null ? null : t.sig,
                    c.cost, entry, exit, c.closed - c.opened});
        }
        if (live()) return rows;
        long now = System.currentTimeMillis();
        for (Book.Pos p : book.pos.values()) {
            // The position's run began at its earliest buy since the pool's last sell.
            long opened = now;
            for (Book.Trade t : book.trades) {
                if (p.pool == null || !p.pool.equals(t.pool)) continue;
                if (!t.side.endsWith("buy")) break;
                opened = t.at;
            }
            double pnl = p.pnl();
            rows.add(new Object[]{opened, p.symbol, p, pnl, p.cost > 0 ? pnl / p.cost * 100 : 0.0, true,
                    "open:" + p.pool, null, p.cost, p.units > 0 ? p.cost / p.units : Double.NaN, p.price, now - opened});
        }
        return rows;
    }

    /** True when the row passes the show chips and every filter set. */
    private boolean journalKeeps(Object[] r) {
        boolean open = (Boolean) r[5];
        double pnl = (Double) r[3];
        switch (jShow[0]) {
            case "wins": if (open || pnl <= 0.005) return false; break;
            case "losses": if (open || pnl >= -0.005) return false; break;
            case "open": if (!open) return false; break;
            default: break;
        }
        String id = (String) r[6];
        JSONObject j = Journal.get(this, id);
        if (!jEmotion.isEmpty() && !jEmotion.equals(j.optString("e"))) return false;
        if (!jSetup.isEmpty() && !jSetup.equals(j.optString("s"))) return false;
        if (!jMistake.isEmpty() && !Journal.list(j, "m").contains(jMistake)) return false;
        return jQuery.isEmpty() || (String.valueOf(r[1]).toLowerCase(Locale.US) + " " + Journal.words(this, id)).contains(jQuery);
    }

    /** Fills the journal from the book under the show chips and filters, then sorts and draws it. */
    void paintJournal() {
        if (jList == null) return;
        jRows.clear();
        for (Object[] r : journalRows()) if (journalKeeps(r)) jRows.add(r);
        boolean filtered = !jQuery.isEmpty() || !jEmotion.isEmpty() || !jSetup.isEmpty() || !jMistake.isEmpty();
        if (jFilterChip != null) Journal.paint(this, jFilterChip, filtered);
        showJournalRows();
    }

    /** Sorts the rows shown in the order picked and draws them with their totals. */
    void showJournalRows() {
        if (jList == null) return;
        int kind = 7;
        for (int i = 0; i < JOURNAL_SORT.length; i++) if (JOURNAL_SORT[i][0].equals(jSort[0])) kind = 7 + i;
        jRows.sort(new SortComparator(kind));
        jClosed.clear();
        for (Object[] r : jRows) if (r[2] instanceof Closed) jClosed.add((Closed) r[2]);
        paintJournalTotals(jSum);
        jList.removeAllViews();
        if (jRows.isEmpty()) {
            boolean none = journalRows().isEmpty();
            jList.addView(status(none ? "Close a trade and it shows here, ready for your notes." : "No trades match."));
            return;
        }
        for (Object[] r : jRows) jList.addView(journalRow(r));
    }

    /** The totals line over the rows shown: how many, how many won, and the sum or the average. */
    void paintJournalTotals(TextView t) {
        if (t == null) return;
        int closed = 0, wins = 0;
        double pnl = 0, pct = 0;
        for (Object[] r : jRows) {
            double p = (Double) r[3];
            pnl += p;
            pct += (Double) r[4];
            if ((Boolean) r[5]) continue;
            closed++;
            if (p > 0.005) wins++;
        }
        int n = jRows.size();
        if (n == 0) { t.setText(""); return; }
        boolean avg = "avg".equals(jTotals[0]);
        double shown = avg ? pnl / n : pnl;
        t.setText(Ui.many(n, "trade") + (closed > 0 ? " · " + wins + " of " + closed + " won" : "") + " · "
                + (avg ? "average " + Ui.signedMoney(shown) + " (" + Ui.pct(pct / n) + ")" : "total " + Ui.signedMoney(shown))
                + (avg ? "  ·  tap for the total" : "  ·  tap for the average"));
        t.setTextColor(Math.abs(shown) < 0.005 ? Ui.TEXT : shown < 0 ? Ui.RED : Ui.GREEN);
    }

    /** ClickRouter3 26: the totals line switches between the sum and the average per trade. */
    static void fillJournalTotals(MainActivity a, String[] mode, TextView t, View v) {
        mode[0] = "avg".equals(mode[0]) ? "sum" : "avg";
        a.paintJournalTotals(t);
    }

    /** One journal row: the coin (tap opens it), the result, when, the journal summary, and the editor folded under it. */
    private View journalRow(Object[] r) {
        LinearLayout row = column();
        row.setPadding(0, dp(10), 0, dp(10));
        row.setBackground(pressable());
        boolean open = (Boolean) r[5];
        double pnl = (Double) r[3];
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView coin = Ui.text(this, String.valueOf(r[1]), 15, 0xFFB8B8B8, true);
        String mint = r[2] instanceof Closed ? ((Closed) r[2]).mint : ((Book.Pos) r[2]).mint;
        if (mint != null && !mint.isEmpty()) coin.setOnClickListener(new ClickDispatcher3(this, mint, 24));
        top.addView(coin, new LinearLayout.LayoutParams(0, -2, 1f));
        top.addView(Ui.medium(this, Ui.signedMoney(pnl) + "  " + Ui.pct((Double) r[4]), 14,
                Math.abs(pnl) < 0.005 ? Ui.DIM : pnl < 0 ? Ui.RED : Ui.GREEN));
        row.addView(top);
        long at = (Long) r[0], held = (Long) r[11];
        String when = (open ? "Open · bought " : "Closed ") + ago(at) + (held > 0 ? " · held " + holdText(held) : "")
                + (r[2] instanceof Closed ? " · " + ((Closed) r[2]).parts() : "") + (open ? " · practice" : "");
        TextView whenLine = Ui.text(this, when, 12, Ui.DIM, false);
        whenLine.setPadding(0, dp(2), 0, 0);
        row.addView(whenLine);
        TextView sum = Ui.text(this, "", 12.5f, Ui.TEXT, false);
        sum.setSingleLine(false);
        sum.setPadding(0, dp(4), 0, 0);
        journalRowTap(this, sum, (String) r[6]);
        row.addView(sum);
        LinearLayout box = column();
        box.setClickable(true);
        box.setVisibility(View.GONE);
        box.setTag(new Object[]{r, sum});
        row.addView(box);
        row.setOnClickListener(new LayoutClickListener(0, box));
        return row;
    }

    /** TextViewRunnable 1: after an edit in the trade's journal, its summary line follows. */
    static void journalRowTap(MainActivity a, TextView sum, String id) {
        String s = Journal.summary(a, id);
        sum.setText(s.isEmpty() ? "Tap to write about this trade." : s);
        sum.setTextColor(s.isEmpty() ? Ui.DIM : Ui.TEXT);
    }

    /** LayoutClickListener 0: a journal row tapped folds its editor open or shut; it is built on the first open. */
    static void journalRowClick(LinearLayout box, View v) {
        MainActivity a = (MainActivity) v.getContext();
        if (box.getChildCount() == 0) {
            Object[] tag = (Object[]) box.getTag();
            Object[] r = (Object[]) tag[0];
            String id = (String) r[6];
            Journal.editor(a, box, id, new TextViewRunnable(a, id, (TextView) tag[1]));
            if (r[2] instanceof Closed) {
                Closed c = (Closed) r[2];
                LinearLayout acts = new LinearLayout(a);
                acts.setPadding(0, a.dp(12), 0, 0);
                TextView card = Journal.chip(a, "Share card", false);
                ArrayList<Closed> all = new ArrayList<>(a.jClosed);
                card.setOnClickListener(new ListClick(a, all, Math.max(0, all.indexOf(c))));
                acts.addView(card, Journal.gap(a));
                if (c.last != null) {
                    TextView replay = Journal.chip(a, "Replay", false);
                    replay.setOnClickListener(new ActionClickListener4(a, 10, c));
                    acts.addView(replay, Journal.gap(a));
                }
                box.addView(Journal.strip(a, acts));
            }
        }
        box.setVisibility(box.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** ListClick 1: the interactive card of the round trip, paging through the ones shown. */
    static void closedRowClick(MainActivity a, int at, List all, View v) { CardWeb.open(a, all, at); }

    /** ActionClickListener4 10: the round trip's last sell replayed on its chart. */
    static void closedRowClick(MainActivity a, Closed c, View v) {
        if (c.last == null) return;
        Replay.open(a, c.last);
    }

    /** ClickDispatcher3 24: a journal row's coin, looked up by its mint and opened. */
    static void journalRowClick(MainActivity a, String mint, View v) {
        int at = -1;
        for (int i = 0; i < a.jRows.size() && at < 0; i++) {
            Object o = a.jRows.get(i)[2];
            if (mint.equals(o instanceof Closed ? ((Closed) o).mint : ((Book.Pos) o).mint)) at = i;
        }
        AppFeel.find(mint, new FoundHandler(a, at));
    }

    /** FoundHandler: the coin of journal row at, found or not. */
    static void openClosedCoinClick(MainActivity a, Coin coin, boolean ok, int at) {
        if (ok && coin != null) { a.openCoin(coin); return; }
        String sym = at >= 0 && at < a.jRows.size() ? String.valueOf(a.jRows.get(at)[1]) : "that coin";
        Picks.Note.make(a, "Couldn't find " + sym + " right now.", Toast.LENGTH_SHORT).show();
    }

    /** SortComparator 7: journal rows, the newest first. */
    static int journalCompareOrder(Object[] x, Object[] y) { return Long.compare((Long) y[0], (Long) x[0]); }

    /** SortComparator 8: the oldest first. */
    static int journalCompareSecond(Object[] x, Object[] y) { return Long.compare((Long) x[0], (Long) y[0]); }

    /** SortComparator 9: the best result first. */
    static int compareJournal(Object[] x, Object[] y) { return Double.compare((Double) y[3], (Double) x[3]); }

    /** SortComparator 10: the worst result first. */
    static int journalCompare(Object[] x, Object[] y) { return Double.compare((Double) x[3], (Double) y[3]); }

    /** SortComparator 11: the most money put in first. */
    static int fillJournalCompare(Object[] x, Object[] y) { return Double.compare((Double) y[8], (Double) x[8]); }

    // ---- practice against real money ------------------------------------------------------------

    /**
     * The sheet: your shared trades of each book from the server side by side (trades, wins, P&L,
     * average size, deepest dip), then the coins this phone traded both ways, the biggest
     * difference first. Totals slots: practice 0-5, real 6-11, each {trades (-1 while reading, -2
     * when unread), wins, P&L, money put in, running peak, deepest dip}.
     */
    void compareSheet() {
        LinearLayout s = openSheet();
        TextView t = Ui.text(this, "Practice vs real money", 18, 0xFFB8B8B8, true);
        t.setPadding(dp(6), 0, 0, dp(6));
        s.addView(t);
        LinearLayout body = column();
        body.setPadding(dp(6), 0, dp(6), 0);
        s.addView(body);
        if (!Supa.signedIn()) { needAccount(body); return; }
        body.addView(Account.sub(this, "Your shared trades of each kind. Trading differently with real money shows here."));
        LinearLayout cols = new LinearLayout(this);
        TextView practice = Ui.text(this, "", 13, Ui.TEXT, false);
        TextView real = Ui.text(this, "", 13, Ui.TEXT, false);
        for (TextView side : new TextView[]{practice, real}) {
            side.setSingleLine(false);
            side.setLineSpacing(dp(3), 1f);
            side.setPadding(dp(12), dp(10), dp(10), dp(12));
            side.setBackground(Ui.box(this, 0xFF0C0C0C, Ui.LINE, 10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
            if (side == real) lp.leftMargin = dp(8);
            cols.addView(side, lp);
        }
        body.addView(cols);
        double[] d = new double[12];
        d[0] = d[6] = -1;
        MultiRunnable totals = new MultiRunnable(d, practice, real, 7);
        totals.run();
        for (String kind : new String[]{"practice", "live"}) {
            Supa.rest("POST", "rpc/trader_trades", Clans.arg("target", Supa.userId(), "lim", 200, "book_filter", kind).toString(),
                    null, (rows, err) -> compareSheetRows(d, totals, "live".equals(kind), rows, err));
        }

        // The coins traded both ways on this phone, by P&L in each book.
        LinkedHashMap<String, double[]> coins = new LinkedHashMap<>();
        for (Book.Trade tr : book.trades) {
            if (tr.side.endsWith("buy") || tr.symbol == null) continue;
            double[] c = coins.get(tr.symbol);
            if (c == null) coins.put(tr.symbol, c = new double[4]);
            int k = tr.side.startsWith("live-") ? 1 : 0;
            c[k] += tr.pnl;
            c[k + 2]++;
        }
        ArrayList<String> both = new ArrayList<>();
        for (Map.Entry<String, double[]> e : coins.entrySet()) if (e.getValue()[2] > 0 && e.getValue()[3] > 0) both.add(e.getKey());
        if (both.isEmpty()) return;
        both.sort(new MapKeyComparator(coins, 1));
        body.addView(Account.head(this, "Coins you traded both ways"));
        for (int i = 0; i < Math.min(8, both.size()); i++) {
            double[] c = coins.get(both.get(i));
            LinearLayout row = new LinearLayout(this);
            row.setPadding(0, dp(6), 0, dp(6));
            row.addView(Ui.text(this, both.get(i), 14, 0xFFB8B8B8, true), new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(Ui.text(this, "practice " + Ui.signedMoney(c[0]) + "  ·  real ", 12.5f, Ui.DIM, false));
            row.addView(Ui.medium(this, Ui.signedMoney(c[1]), 13, Math.abs(c[1]) < 0.005 ? Ui.DIM : c[1] < 0 ? Ui.RED : Ui.GREEN));
            body.addView(row);
        }
    }

    /** One book's shared trades: oldest close first, each into its side of the totals. */
    private static void compareSheetRows(double[] d, MultiRunnable totals, boolean live, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        int o = live ? 6 : 0;
        if (rows == null) { d[o] = -2; totals.run(); return; }
        d[o] = 0;
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i) != null) list.add(rows.optJSONObject(i));
        list.sort(new SortComparator(6));
        list.forEach(new JsonConsumer3(d, totals, live ? 1 : 0));
        totals.run();
    }

    /** SortComparator 6: shared trade rows, the oldest close first, so the running dip is in time order. */
    static int rememberCompare(JSONObject x, JSONObject y) {
        return Long.compare(Sync.at(text(x, "closed_at")), Sync.at(text(y, "closed_at")));
    }

    /** JsonConsumer3 0: a practice trade into the practice totals. */
    static void runCompareSheetRow(double[] d, MultiRunnable totals, JSONObject row) {
        addCompareRow(d, 0, row);
        totals.run();
    }

    /** JsonConsumer3 1: a real-money trade into the real totals. */
    static void compareSheetFill(double[] d, MultiRunnable totals, JSONObject row) {
        addCompareRow(d, 6, row);
        totals.run();
    }

    private static void addCompareRow(double[] d, int o, JSONObject row) {
        double pnl = row.optDouble("pnl_usd", 0);
        if (Double.isNaN(pnl)) pnl = 0;
        d[o]++;
        if (pnl > 0.005) d[o + 1]++;
        d[o + 2] += pnl;
        double size = row.optDouble("size_usd", 0);
        if (!Double.isNaN(size)) d[o + 3] += size;
        d[o + 4] = Math.max(d[o + 4], d[o + 2]);
        d[o + 5] = Math.min(d[o + 5], d[o + 2] - d[o + 4]);
    }

    /** MultiRunnable 7: both sides of the sheet painted from the totals. */
    static void compareSheetRun(double[] d, TextView practice, TextView real) {
        practice.setText(compareSide("Practice", d, 0));
        real.setText(compareSide("Real money", d, 6));
    }

    private static String compareSide(String title, double[] d, int o) {
        if (d[o] == -1) return title + "\nReading…";
        if (d[o] == -2) return title + "\nCouldn't read them right now.";
        int n = (int) d[o];
        if (n == 0) return title + "\nNo shared trades yet.";
        return title + "\n" + Ui.many(n, "trade") + " · " + Math.round(100 * d[o + 1] / n) + "% won\n"
                + Ui.signedMoney(d[o + 2]) + " in all\n" + Ui.signedMoney(d[o + 2] / n) + " a trade\n"
                + Ui.money(d[o + 3] / n) + " put in a trade\n" + "deepest dip " + Ui.money(-d[o + 5]);
    }

    /** MapKeyComparator 1: coins by how far apart their practice and real results are, the biggest gap first. */
    static int runCompareSheet(Map map, String x, String y) {
        double[] a = (double[]) map.get(x), b = (double[]) map.get(y);
        return Double.compare(Math.abs(b[1] - b[0]), Math.abs(a[1] - a[0]));
    }

    // ---- recording live round trips ---------------------------------------------------------------

    /** Live round trips sold out in full and not yet recorded go to the server, one every 1.5 s (JsonTask 1). */
    private void recordRoundTrips() {
        if (!Supa.signedIn()) return;
        int n = 0;
        for (Closed c : Closed.fromBook(book, true)) {
            Book.Trade t = c.last;
            if (t == null || t.sig == null || t.recorded || !t.all) continue;
            JSONObject row = new JSONObject();
            try {
                row.put("signature", t.sig).put("mint", c.mint).put("symbol", c.symbol)
                        .put("opened_at", java.time.Instant.ofEpochMilli(c.opened).toString())
                        .put("closed_at", java.time.Instant.ofEpochMilli(c.closed).toString())
                        .put("size_usd", c.cost).put("pnl_usd", c.pnl).put("pnl_pct", c.pct())
                        .put("hold_ms", c.closed - c.opened).put("units", c.units);
                if (!Double.isNaN(c.entry0)) row.put("entry_usd", c.entry0);
                if (!Double.isNaN(c.exit0)) row.put("exit_usd", c.exit0);
            } catch (Exception e) { continue; }
            Net.MAIN.postDelayed(new JsonTask(this, row, t.sig), 1500L * n++);
        }
    }

    /** JsonTask 1: one round trip to the server's record-trade function, as the signed-in user. */
    static void recordRoundTripRun(MainActivity a, String sig, JSONObject row) {
        Supa.fn("record-trade", row, true, new CallbackForwarder(a, 12, sig));
    }

    /** CallbackForwarder 12: recorded; the sell is marked so it isn't sent again. A refusal waits for the next time. */
    static void runRecordRoundTrip(MainActivity a, String sig, JSONObject reply, int code, String err) {
        if (err != null) { Log.i("Raldaria", "record " + sig + ": " + err); return; }
        for (Book.Trade t : a.book.trades) {
            if (sig.equals(t.sig)) { a.book.markRecorded(t); return; }
        }
    }
    // ---- end ----

    // ---- area: settings ----
    // The Settings hub (the Pages "Settings" tile, the profile's settings button, Appearance.open and
    // tradingSettings): word tabs for its sections over one body that the picked section fills.
    // Account (Account.section), Linked accounts (Socials.section), Privacy (who sees your holdings,
    // kept on your profile row), Trading (sell button, slippage, quick buy, practice costs, the
    // fingerprint guard), Alerts (the Alerts page's body), Appearance (Appearance.paint) and More
    // (report a bug, the walkthrough). A section named by the caller opens first, its tab scrolled
    // into view.
    // Uses MainActivity's imports: View, ViewGroup, LinearLayout, ScrollView, TextView,
    // CompoundButton, Toast, java.util.ArrayList, List, org.json.JSONArray, JSONObject; other
    // classes are named in full.

    /** Settings' sections: key and tab name. */
    static final String[][] SETTINGS = {
            {"account", "Account"}, {"linked", "Linked accounts"}, {"privacy", "Privacy"}, {"trading", "Trading"},
            {"alerts", "Alerts"}, {"appearance", "Appearance"}, {"more", "More"}};

    /** The Settings hub at its first section. */
    void openSettings() { openSettings(null); }

    /** The Settings hub, opened at a section when one is named. */
    void openSettings(String section) {
        String on = SETTINGS[0][0];
        for (String[] s : SETTINGS) if (s[0].equals(section)) on = s[0];
        LinearLayout p = page("Settings");
        LinearLayout body = column();
        body.setPadding(dp(16), dp(4), dp(16), dp(28) + barSpace());
        ScrollView sv = scroller(body);
        View tabs = wordTabs(SETTINGS, on, new MultiCallback3(this, body, sv, 0));
        p.addView(tabs);
        p.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        push(p);
        openSettingsUpdate(this, body, sv, on);
        android.widget.HorizontalScrollView strip = (android.widget.HorizontalScrollView) tabs;
        strip.post(new DeferredCall(this, strip.getChildAt(0), on, strip, 1));
    }

    /** DeferredCall 1: once laid out, the tab row scrolls so the open section's tab shows. */
    static void openSettingsTap(MainActivity a, LinearLayout row, String key, android.widget.HorizontalScrollView strip) {
        View t = row.findViewWithTag(key);
        if (t != null) strip.smoothScrollTo(Math.max(0, t.getLeft() - a.dp(24)), 0);
    }

    /** MultiCallback3 (pick): a section picked; the body shows it from its top. */
    static void openSettingsUpdate(MainActivity a, LinearLayout body, ScrollView sv, String key) {
        body.removeAllViews();
        sv.scrollTo(0, 0);
        switch (key) {
            case "linked": Socials.section(a, body); break;
            case "privacy": a.fillPrivacy(body); break;
            case "trading": a.fillTrading(body); break;
            case "alerts": {
                Runnable[] fill = new Runnable[1];
                fill[0] = new MultiRunnable(5, a, body, fill);
                fill[0].run();
                break;
            }
            case "appearance": Appearance.paint(a, body); break;
            case "more": a.fillMore(body); break;
            default: Account.section(a, body); break;
        }
    }

    // ---- privacy ----------------------------------------------------------------------------------

    /** Who sees your holdings: profile flags, where an unset one counts as yes (Sync.holdings reads them). */
    static final String[][] PRIVACY = {
            {"share_holdings_follows", "Show my coins to people I follow", "Your real-money coins, on your profile for the people you follow."},
            {"share_clan", "Show my coins to my clan", "Even with the first one off, your clan still sees them."}};

    /** The Privacy section: a switch per profile flag, set once the profile row is read. */
    void fillPrivacy(LinearLayout body) {
        body.addView(Account.head(this, "Privacy"));
        if (!Supa.signedIn()) {
            body.addView(Account.sub(this, "Sign in on your profile to choose who sees your coins."));
            return;
        }
        body.addView(Account.sub(this, "Only coins you hold with real money are ever shown, and only while you're in Live."));
        LinearLayout box = card();
        List<CompoundButton> switches = new ArrayList<>();
        for (String[] f : PRIVACY) {
            CompoundButton b = toggle(f[1], true);
            b.setEnabled(false);
            box.addView(b);
            TextView note = Account.sub(this, f[2]);
            note.setPadding(dp(6), 0, dp(6), dp(8));
            box.addView(note);
            switches.add(b);
        }
        body.addView(box);
        Supa.rest("GET", "profiles?id=eq." + Supa.userId() + "&select=share_clan,share_holdings_follows", null, null, (res, err) -> {
            JSONObject row = null;
            try { row = new JSONArray(res).optJSONObject(0); } catch (Exception ignored) {}
            for (int i = 0; i < PRIVACY.length; i++) {
                CompoundButton b = switches.get(i);
                String key = PRIVACY[i][0];
                // A missing or null flag counts as yes; an unreadable row leaves the switches off limits.
                if (row == null) continue;
                b.setChecked(row.isNull(key) || row.optBoolean(key, true));
                b.setEnabled(true);
                b.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 2, key));
            }
        });
    }

    /** CheckedChangeDispatcher 2: a privacy switch, saved on the profile row; a refused save puts it back. */
    static void fillPrivacyToggle(MainActivity a, String key, CompoundButton b, boolean on) {
        JSONObject set = new JSONObject();
        try { set.put(key, on); } catch (Exception ignored) {}
        Supa.rest("PATCH", "profiles?id=eq." + Supa.userId(), set.toString(), null, (res, err) -> {
            if (err == null) return;
            Picks.Note.make(a, Supa.why(res, "Couldn't save that right now."), Toast.LENGTH_SHORT).show();
            b.setOnCheckedChangeListener(null);
            b.setChecked(!on);
            b.setOnCheckedChangeListener(new CheckedChangeDispatcher(a, 2, key));
        });
    }

    // ---- trading ----------------------------------------------------------------------------------

    /** The Trading section: the sell button, slippage, quick buy, practice costs and the guard. */
    void fillTrading(LinearLayout body) {
        android.content.SharedPreferences p = Extras.app(this);
        body.addView(Account.head(this, "Sell button"));
        body.addView(Account.sub(this, "How much of a coin one tap on Sell sells."));
        prefChips(body, p, "sellPct", sellPct(), new int[]{25, 50, 100}, 1);
        body.addView(Account.head(this, "Slippage"));
        body.addView(Account.sub(this, "How far the price may move before a trade stops. Practice trades revert past it too."));
        prefChips(body, p, "slipBps", Live.SLIPPAGE_BPS, new int[]{100, 300, 500, 1000, 2500}, 100);

        body.addView(Account.head(this, "Quick buy"));
        body.addView(Account.sub(this, "What one tap on a coin's quick buy button buys."));
        LinearLayout flash = new LinearLayout(this);
        flash.setGravity(Gravity.CENTER_VERTICAL);
        flash.setPadding(dp(14), dp(12), dp(12), dp(12));
        flash.setBackground(Ui.box(this, 0, 0xFF2B2B2B, 12));
        TextView amount = Ui.medium(this, "", 15, 0xFFB8B8B8);
        flash.addView(amount, new LinearLayout.LayoutParams(0, -2, 1f));
        flash.addView(Ui.medium(this, "Change \u203a", 14, Ui.TEXT));
        MultiRunnable paintAmount = new MultiRunnable(2, this, new String[]{"", " a tap"}, amount);
        paintAmount.run();
        flash.setOnClickListener(new TapHandler(this, paintAmount, 0));
        body.addView(flash);

        body.addView(Account.head(this, "Practice costs"));
        CompoundButton real = toggle("Practice pays real costs", Book.realistic);
        real.setTag("realistic");
        real.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 4, p));
        body.addView(real);
        body.addView(Account.sub(this, "Fees, the pool's cut, price impact and slippage, as a real trade pays them. Off, practice trades are free."));
        TextView trades = Ui.medium(this, "", 14, Ui.TEXT), paid = Ui.text(this, "", 13, Ui.DIM, false);
        body.addView(trades);
        body.addView(paid);
        MultiRunnable totals = new MultiRunnable(trades, paid, this, 8);
        totals.run();
        body.addView(Account.small(this, "See them", new TapHandler(this, totals, 1)));

        body.addView(Account.head(this, "Fingerprint"));
        CompoundButton guard = toggle("Ask before real-money trades and on opening", Guard.on(this));
        guard.setTag("guard");
        guard.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 4, p));
        body.addView(guard);
        body.addView(Account.sub(this, Guard.lockable(this) ? "Your fingerprint or screen lock, in Live."
                : "This phone has no screen lock, so nothing is asked."));
    }

    /** A row of choices for one int setting; the row carries the setting's key. */
    private void prefChips(LinearLayout body, android.content.SharedPreferences p, String key, int now, int[] values, int per) {
        LinearLayout row = new LinearLayout(this);
        row.setTag(key);
        ArrayList<TextView> chips = new ArrayList<>();
        int[] chosen = {now};
        for (int v : values) {
            TextView c = Journal.chip(this, fmtAmt(v / (double) per) + "%", v == now);
            c.setTag(v);
            chips.add(c);
            row.addView(c, Journal.gap(this));
        }
        for (int i = 0; i < values.length; i++) chips.get(i).setOnClickListener(new ButtonClickListener(this, p, values[i], chips, chosen));
        body.addView(Journal.strip(this, row));
    }

    /** ButtonClickListener 4: a choice for the setting its row names; slippage reloads the live settings,
     *  the sell share relabels the open coin pages' quick sell. */
    static void onPrefsOptionClick(MainActivity a, android.content.SharedPreferences p, int value, ArrayList chips, int[] chosen, View v) {
        if (chosen[0] == value) return;
        chosen[0] = value;
        String key = (String) ((View) v.getParent()).getTag();
        p.edit().putInt(key, value).apply();
        for (Object c : chips) Journal.paint(a, (TextView) c, Integer.valueOf(value).equals(((View) c).getTag()));
        if ("slipBps".equals(key)) Live.load(a);
        if ("sellPct".equals(key)) for (SheetHolder h : a.coinPages) paintQuickSell(a, h);
    }

    /** CheckedChangeDispatcher 4: a trading switch, saved under the key it carries; practice costs apply at once. */
    static void fillTradingToggle(MainActivity a, android.content.SharedPreferences p, CompoundButton b, boolean on) {
        String key = (String) b.getTag();
        p.edit().putBoolean(key, on).apply();
        if ("realistic".equals(key)) Book.realistic = on;
    }

    /** MultiRunnable 2: the quick buy amount as the row reads it, between the two words given. */
    static void applyTextChoice(MainActivity a, String[] words, TextView label) {
        label.setText(words[0] + Extras.label(a) + words[1]);
    }

    /** MultiRunnable (any other kind): practice trades so far and what they paid in costs, failed tries included. */
    static void fillTradingTotals(TextView trades, TextView paid, MainActivity a) {
        double cost = 0;
        int sims = 0;
        for (Book.Trade t : a.book.trades) {
            if (t.side.startsWith("live-")) continue;
            cost += Book.costs(t.usd);
            sims++;
        }
        JSONArray fails = a.book.failures();
        for (int i = 0; i < fails.length(); i++) cost += fails.optJSONObject(i).optDouble("cost", 0);
        trades.setText(Ui.many(sims, "practice trade") + " so far");
        paid.setText(Book.realistic ? "They paid about " + Ui.money(cost) + " in costs." : "Costs are off, so they paid nothing.");
    }

    /** TapHandler 0: the quick buy sheet; the row reads the new amount once the sheet is gone. */
    static void fillTradingTap(MainActivity a, MultiRunnable paintAmount, View v) {
        Extras.flashSheet(a);
        a.whenTopCloses(paintAmount);
    }

    /** TapHandler (any other mode): the practice trades and their costs; the totals follow once that page is closed. */
    static void fillTradingClick(MainActivity a, MultiRunnable totals, View v) {
        Pages.practice(a);
        a.whenTopCloses(totals);
    }

    /** Runs r once, when the newest layer (a sheet or page just opened) is taken off. */
    private void whenTopCloses(Runnable r) {
        if (stack.isEmpty()) return;
        stack.get(stack.size() - 1).addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                r.run();
            }
        });
    }

    // ---- more -------------------------------------------------------------------------------------

    /** The More section: a bug report and the walkthrough. */
    void fillMore(LinearLayout body) {
        body.addView(Account.head(this, "Something wrong?"));
        body.addView(Account.sub(this, "Tell us what broke or what you'd like. It goes straight to the people who make Raldaria."));
        TextView bug = Account.button(this, "Report a bug", Ui.TEXT);
        bug.setOnClickListener(v -> Trader.bug(this));
        body.addView(bug);
        body.addView(Account.head(this, "The walkthrough"));
        body.addView(Account.sub(this, "The five cards from your first day, again."));
        TextView tour = Account.button(this, "Show it again", Ui.TEXT);
        tour.setOnClickListener(v -> Tour.show(this));
        body.addView(tour);
    }

    // ---- your launched coins ------------------------------------------------------------------

    /** FilterPredicate (any other mode): a launch's mint worth a price lookup: an address the board hasn't priced yet. */
    static boolean loadMineFilter(MainActivity a, String mint) {
        return Tx.validAddress(mint) && !a.board.containsKey(mint);
    }

    /**
     * MultiCallback3 4: your launched coins, priced (key names whose they are); each coin with a
     * trading pool joins the board's copies and the rows, in the order they came.
     */
    static void loadMineDone(MainActivity a, String key, ArrayList rows, List coins) {
        for (Object o : coins) {
            Coin c = (Coin) o;
            if (c.mint == null || c.pool == null || c.pool.isEmpty()) continue;
            a.board.put(c.mint, c);
            rows.add(c);
        }
    }
    // ---- end ----

    // ---- area: unsorted ----
    // The handlers the numbered dispatchers reach that belong to no one screen: small rows and
    // taps many pages share (xRow, a tab head's tip, copy-on-tap labels, synced tab strips), the
    // Pages menu's picks, dialog buttons, posted notes, and the replies of reads that fill a label,
    // a set or a map before their caller goes on. Where the work already stands elsewhere under
    // another name (AppFeel.w, editExitsSetup, tabBarOldClick2), the handler forwards to it.

    // ---- rows and taps ---------------------------------------------------------------------------

    /** A line of text with a × at its end; the × runs remove (RunnableClick 6). */
    View xRow(String label, int color, Runnable remove) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(4), dp(6), 0, dp(2));
        TextView t = Ui.text(this, label, 14, color, false);
        t.setSingleLine(false);
        row.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView x = Ui.medium(this, "\u00d7", 18, Ui.DIM);
        x.setGravity(Gravity.CENTER);
        x.setBackground(pressable());
        x.setOnClickListener(new RunnableClick(6, remove));
        row.addView(x, new LinearLayout.LayoutParams(dp(36), dp(36)));
        return row;
    }

    /** RunnableClick 6 (default): an xRow's × tapped. */
    static void xRowTap(View v, Runnable remove) {
        AppFeel.tick(v);
        remove.run();
    }

    /** LongClickHandler (default): a head icon's tip. */
    static boolean runHeadIcon(String tip, View v) {
        Picks.tip(v, tip);
        return true;
    }

    /** TextClickListener 0: a tapped address or code is copied; its label says so. */
    static void onTextClick(MainActivity a, String text, TextView label, View v) {
        ClipboardManager cb = a.getSystemService(ClipboardManager.class);
        if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("Raldaria", text));
        AppFeel.tick(v);
        label.setText("Copied");
    }

    /** TextClickListener (default): a shortened label tapped shows its whole text. */
    static void onLabelClick(MainActivity a, String text, TextView label, View v) {
        label.setSingleLine(false);
        label.setText(text);
    }

    /** ViewClick 0: a tab of synced strips tapped: the three strips scroll to it together. */
    static void scrollTabsClick(android.widget.HorizontalScrollView first, android.widget.HorizontalScrollView second,
                                android.widget.HorizontalScrollView third, TextView tab, View v) {
        int x = Math.max(0, tab.getLeft() - tab.getPaddingLeft());
        for (android.widget.HorizontalScrollView s : new android.widget.HorizontalScrollView[]{first, second, third}) {
            if (s != null) s.smoothScrollTo(x, 0);
        }
    }

    /** ItemClickListener 0: coin index of n in a strip tapped: its page opens. */
    static void onCoinItemClick(MainActivity a, int index, int n, Coin coin, View v) {
        AppFeel.tick(v);
        a.openCoin(coin);
    }

    /** ObjectClickListener 2: a row tapped: the person who posted it. */
    static void onEntryClick(MainActivity a, JSONObject row, View v) {
        a.openTrader(traderKey(row, "user_id"));
    }

    /** ObjectClickListener 3: a row's coin opened; a row without one opens its person. */
    static void onEntryOpenClick(MainActivity a, JSONObject row, View v) {
        String mint = text(row, "mint");
        if (mint.isEmpty()) { onEntryClick(a, row, v); return; }
        AppFeel.tick(v);
        Feed.openMint(a, mint, text(row, "symbol"));
    }

    /** ObjectClickListener (default): a row's ⋯: its coin and its person, each after the sheet closes. */
    static void onEntryActionClick(MainActivity a, JSONObject row, View v) {
        LinearLayout s = a.openSheet();
        TextView title = Ui.text(a, atName(row, "user_id"), 16, 0xFFB8B8B8, true);
        title.setPadding(a.dp(6), 0, 0, a.dp(8));
        s.addView(title);
        String mint = text(row, "mint");
        if (!mint.isEmpty()) s.addView(entryItem(a, "Open $" + text(row, "symbol"), () -> Feed.openMint(a, mint, text(row, "symbol"))));
        s.addView(entryItem(a, "See " + atName(row, "user_id"), () -> a.openTrader(traderKey(row, "user_id"))));
    }

    private static TextView entryItem(MainActivity a, String label, Runnable go) {
        TextView t = Ui.medium(a, label, 15, Ui.TEXT);
        t.setPadding(a.dp(6), a.dp(13), a.dp(6), a.dp(13));
        t.setBackground(a.pressable());
        t.setOnClickListener(new ActionClickListener2(a, go, 0));
        return t;
    }

    // ---- the Pages menu ----------------------------------------------------------------------------

    /** PairClickListener 8: a page picked from the Pages menu, by its key. */
    static void pagesMenuClick(MainActivity a, String key, String label, View v) {
        BarStyle.buzz(v);
        a.goPage(key);
    }

    /** PairClickListener 9 (default): a page picked from the Pages menu of a bar made by key. */
    static void pagesMenuOldClick(MainActivity a, String key, String label, View v) { pagesMenuClick(a, key, label, v); }

    /** ActivityClickListener 9: the + of a bar made by key, as tabBarOldClick2. */
    static void runPagesMenuOld(MainActivity a, View v) { tabBarOldClick2(a, v); }

    /** ActionRunner 19: the page or tab on top, back at its top (posted once it is laid out). */
    void openTopsAtTop() { toTop(); }

    /** StringRunnable 3: a tab by its key, with nothing open over it. */
    static void showById(MainActivity a, String key) {
        a.closeAll();
        a.show(key);
    }

    /** StringRunnable (default): a posted note. */
    static void showMessage(MainActivity a, String msg) {
        Picks.Note.make(a, msg, Toast.LENGTH_LONG).show();
    }

    // ---- dialogs -----------------------------------------------------------------------------------

    /** ClickDispatcher4 3: the dialog's OK runs the action; any other button only closes it. */
    static void onConfirmDialogClick(MainActivity a, Runnable action, android.content.DialogInterface d, int which) {
        if (which == android.content.DialogInterface.BUTTON_POSITIVE) action.run();
    }

    /** ClickDispatcher4 (default): a name picked from a list of people: their profile. */
    static void onNameListDialogClick(MainActivity a, ArrayList<String> names, android.content.DialogInterface d, int which) {
        if (which < 0 || which >= names.size()) return;
        a.openTrader(names.get(which));
    }

    // ---- forwards ----------------------------------------------------------------------------------

    /** CodedCallback (other kinds): a saved row's coin came back priced and opens, as AppFeel.w. */
    static void w1(String pool, JSONObject entry, MainActivity a, List list) { AppFeel.w(pool, entry, a, list); }

    /** BundleTask 3 (default): the exits ladder gets a step after its last, as editExitsSetup. */
    static void b4(MainActivity a, LinearLayout box, int[] picked, ArrayList rows, Runnable[] split, Runnable[] draw,
                   ConsumerDispatcher wire) {
        editExitsSetup(a, rows, rows.size(), wire, picked, split, draw, box);
    }

    /** MapKeyComparator 0: keys by their number in the map, the nearest above first. */
    static int nearestAboveKey(Map map, String x, String y) {
        return Double.compare(((Number) map.get(x)).doubleValue(), ((Number) map.get(y)).doubleValue());
    }

    // ---- replies -----------------------------------------------------------------------------------

    /** DoneRouter4 2: the ratings are read; then runs, or a note says why not. */
    static void loadRatingsFailed(MainActivity a, Runnable then, String body, Exception err) {
        if (err != null) { Picks.Note.make(a, Supa.why(body, "Ratings couldn't be read right now."), Toast.LENGTH_SHORT).show(); return; }
        then.run();
    }

    /** StringDoneListener 1: something sent: a note says so, or why not. */
    static void onSendResult(MainActivity a, String what, String body, Exception err) {
        Picks.Note.make(a, err == null ? "Sent." : Supa.why(body, "Couldn't send it right now."), Toast.LENGTH_SHORT).show();
    }

    /** StringDoneListener 2: a file sent up; the note names it, or says why not. */
    static void onUploadResult(MainActivity a, String localPath, String body, Exception err) {
        String name = new java.io.File(localPath).getName();
        Picks.Note.make(a, err == null ? name + " is up." : Supa.why(body, "Couldn't send " + name + " up right now."),
                Toast.LENGTH_SHORT).show();
    }

    /** StringDoneListener 3: a setting stored on the server; only a refusal is told. */
    static void onStateResult(MainActivity a, String state, String body, Exception err) {
        if (err != null) Picks.Note.make(a, Supa.why(body, "Couldn't save " + state + " right now."), Toast.LENGTH_SHORT).show();
    }

    /** StringDoneListener 4: a request sent: the note says it went, or why not. */
    static void onRequestResult(MainActivity a, String what, String body, Exception err) {
        Picks.Note.make(a, err == null ? "Request sent." : Supa.why(body, "Couldn't send the request right now."),
                Toast.LENGTH_SHORT).show();
    }

    /** TextDoneListener 1: a count read (the rows it returns) into label. */
    static void onLabelResult(TextView label, MainActivity a, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        label.setText(rows == null ? "\u2013" : Ui.df("#,##0").format(rows.length()));
    }

    /** TextDoneListener 2: a text read (the first row's "text", or the reply's) into view. */
    static void onTermResult(TextView view, MainActivity a, String body, Exception err) {
        if (err != null) { view.setText("Couldn't read this right now."); return; }
        JSONArray rows = Clans.rows(body);
        JSONObject o = rows != null ? rows.optJSONObject(0) : null;
        if (o == null) try { o = new JSONObject(body); } catch (Exception ignored) {}
        String t = text(o, "text");
        view.setSingleLine(false);
        view.setText(t.isEmpty() ? "Nothing here yet." : t);
    }

    /** TextDoneListener (default): a write is back; view says it's saved, or why not. */
    static void onTextResult(TextView view, MainActivity a, String body, Exception err) {
        view.setText(err == null ? "Saved." : Supa.why(body, "Couldn't save that. Try again in a minute."));
    }

    /** ResultRouter 6: a field's value stored: the field is done with; line says it's saved, or why not. */
    static void onInputResult(MainActivity a, TextView line, String what, EditText field, String body, Exception err) {
        if (err != null) { line.setText(Supa.why(body, "Couldn't save " + what + ". Try again in a minute.")); return; }
        line.setText("Saved.");
        field.clearFocus();
        a.hideKeyboard();
    }

    /** ResultRouter 8: rows about subject: host holds a line per row (its person's name), label counts them. */
    static void onLabelResult(MainActivity a, LinearLayout host, TextView label, String subject, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        host.removeAllViews();
        if (rows == null) { label.setText("Couldn't read " + subject + " right now."); return; }
        label.setText(rows.length() == 0 ? "No " + subject + " yet." : Ui.df("#,##0").format(rows.length()) + " " + subject);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            TextView t = Ui.medium(a, shownName(r, "user_id"), 14, Ui.TEXT);
            t.setPadding(0, a.dp(8), 0, a.dp(8));
            t.setOnClickListener(new ObjectClickListener(a, r, 2));
            host.addView(t);
        }
    }

    /** The key of a row in a set or map: its mint, pool, handle or id, the first it has. */
    private static String rowKey(JSONObject r) {
        for (String k : new String[]{"mint", "pool", "handle", "id"}) {
            String s = text(r, k);
            if (!s.isEmpty()) return s;
        }
        return "";
    }

    /** ResultRouter 5: one of left reads is back: its rows' keys join the set; after the last, then. */
    static void onSetResult(MainActivity a, java.util.LinkedHashSet set, int[] left, Runnable then, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            String k = rowKey(rows.optJSONObject(i));
            if (!k.isEmpty()) set.add(k);
        }
        if (--left[0] <= 0) then.run();
    }

    /** ResultRouter 7: rows read: each goes into the map by its key and, new there, into the list; then. */
    static void onMapResult(MainActivity a, LinkedHashMap map, ArrayList list, Runnable then, String body, Exception err) {
        JSONArray rows = err == null ? Clans.rows(body) : null;
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            String k = rowKey(r);
            if (k.isEmpty()) continue;
            if (map.put(k, r) == null) list.add(k);
        }
        then.run();
    }

    /** ResultRouter 9: one of jupMany's searches is back: its coins go into got by mint (jupCoin);
     *  once every search has answered, found gets them, ok false when one failed. */
    static void onFoundResult(boolean[] ok, java.util.HashMap got, int[] left, Found found, String body, Exception err) {
        try {
            JSONArray arr = new JSONArray(body);
            for (int k = 0; k < arr.length(); k++) {
                JSONObject t = arr.optJSONObject(k);
                if (t != null && !t.optString("id").isEmpty()) got.put(t.optString("id"), jupCoin(t));
            }
        } catch (Exception e) {
            ok[0] = false;
        }
        if (--left[0] == 0) found.got(got, ok[0]);
    }

    /** DoneDispatch2 15: held coins read in full (GeckoTerminal pools) go into held by pool, so they
     *  open with their market data; an unread reply leaves held as it was. */
    static void loadHoldingsFailed(MainActivity a, LinkedHashMap held, String body, Exception err) {
        List<Coin> got;
        try { got = Coin.parse(body); } catch (Exception e) { return; }
        for (Coin c : got) if (c.pool != null && !c.pool.isEmpty()) held.put(c.pool, c);
    }

    // ---- picks coming back -------------------------------------------------------------------------

    /** A picture or video picked: Account's pickers first, then the clan face's (Owned) and the card background's (CardStyle). */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        android.net.Uri uri = res == RESULT_OK && data != null ? data.getData() : null;
        if (Account.picked(this, req, uri) || uri == null) return;
        if (req == Owned.PICK_AVATAR || req == Owned.PICK_BANNER) Owned.picked(this, req, uri);
        else if (req == CardStyle.PICK_BG) CardStyle.picked(this, uri);
        else if (req == CardStyle.PICK_VID) CardStyle.pickedVideo(this, uri);
        else if (req == Launch.PICK && launch != null) launch.picked(uri);
    }

    /** The Launch tab's form, which its picked picture goes to. */
    Launch launch;

    /** Owned: how many coins a segment tab's list shows, after its label ("Owned · 3"); none when n is 0. */
    void tabCount(String key, int n) {
        View t = root == null ? null : root.findViewWithTag(key);
        if (!(t instanceof TextView)) return;
        String label = ((TextView) t).getText().toString().replaceFirst(" \u00b7 \\d+$", "");
        ((TextView) t).setText(n > 0 ? label + " \u00b7 " + n : label);
    }

    // ---- kinds no file builds ----------------------------------------------------------------------
    // Each dispatcher below names a handler, but no file constructs the kind that reaches it and
    // nothing in the code tells what it did, so each is the smallest member that compiles.

    /** AnimListener (other kinds): no file builds an AnimListener with a Fold. */
    static void foldAnimUpdate(Fold f, View v, android.animation.ValueAnimator anim) {}

    /** MultiCallback (five slots, got(List) other than 2): no file builds the (coin, activity, lane, level, box) form. */
    static void openWhereResult(MainActivity a, int[] level, Runnable[] box, Coin coin, String lane, List coins) {}

    /** ViewClick 3: no file builds a ViewClick of kind 3. */
    static void saveInputClick(MainActivity a, EditText field, String key, Runnable after, View v) {}

    /** ActivityRunnable 2: no file builds an ActivityRunnable of kind 2. */
    static void fillSlot(LinearLayout host, MainActivity a, int slot) {}

    /** ActivityRunnable 3 (default of the four-argument form): no file builds one of kind 3. */
    static void refreshSlot(LinearLayout slot, MainActivity a, int state) {}

    /** ListRunnable 1: no file builds a ListRunnable of kind 1 (the List form). */
    static void showFileList(MainActivity a, int index, String title, List files, int[] values, boolean[] first, boolean[] second) {}

    /** ClickRouter2 0-12: no file builds a ClickRouter2. */
    static void Y2(MainActivity a, View v) {}
    static void y1(MainActivity a, View v) {}
    static void u0(MainActivity a, View v) {}
    static void q(MainActivity a, View v) {}
    static void N5(MainActivity a, View v) {}
    static void d1(MainActivity a, View v) {}
    static void y4(MainActivity a, View v) {}
    static void j2(MainActivity a, View v) {}
    static void U1(MainActivity a, View v) {}
    static void R4(MainActivity a, View v) {}
    static void o4(MainActivity a, View v) {}
    static void b5(MainActivity a, View v) {}
    static void I4(MainActivity a, View v) {}
    // ---- end ----
}
