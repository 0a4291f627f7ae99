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

    /** A trader's profile view; its members come with the people area (issue 14). */
    public static final class ProfileView {
    }

    /** A coin chart's settings and its cursor; their members come with the coin page area (issue 10). */
    public static final class ChartConfig {
    }

    public static final class ChartCursor {
    }

    /** What a coin page's long press keeps open; its members come with the coin page area (issue 10). */
    public static final class SheetHolder {
    }

    /** A real-money buy or sell sheet; its members come with the trading area (issue 11). */
    public static final class RealSheet {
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

    /** An intent that opened or reopened the app: a finished update, a link back, a shortcut. */
    private void handle(Intent in) {
        if (in == null) return;
        if (Updater.DONE.equals(in.getAction())) { updateCard.status(in); return; }
        fromLink(in);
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
            case "launch": setTab(new Launch(this).build()); break;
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

    // ---- area: home (issue 9) ----
    // Minimal frames so the app starts; issue 9 fills them.

    /** The home tab: the board. */
    static void buildHomeInit(MainActivity a) { a.setTab(a.tabShell("Trending")); }

    /** The search tab: the box, then results. */
    static void searchLaunch(MainActivity a) {
        LinearLayout col = a.column();
        col.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(16) + a.barSpace());
        a.searchBox = a.field("Search coins", InputType.TYPE_CLASS_TEXT);
        col.addView(a.searchBox, new LinearLayout.LayoutParams(-1, -2));
        a.setTab(a.scroller(col));
    }

    /** Home's feed picker: trending, holding or saved. */
    void pickFeed(String feed) {}

    /** A tab's frame: its title over an empty list. */
    LinearLayout tabShell(String title) {
        LinearLayout col = column();
        col.setPadding(dp(16), dp(14), dp(16), dp(16) + barSpace());
        col.addView(Ui.text(this, title, 24, 0xFFB8B8B8, true));
        col.addView(column(), new LinearLayout.LayoutParams(-1, -2));
        return col;
    }

    /** The Trenches tab. */
    static void buildTrenchesNow(MainActivity a) { a.setTab(a.tabShell("Trenches")); }

    /** A board row's market cap, as the row tick repaints it. */
    String mcText(Coin c) { return Look.mc(c.mcap); }

    /** Keeps a ticked row sized to its new figures. */
    void fitRow(View row, RowRef rr) { row.requestLayout(); }
    // ---- end ----

    // ---- area: coin page (issue 10) ----
    // ---- end ----

    // ---- area: trading (issue 11) ----
    // ---- end ----

    // ---- area: money (issue 12) ----
    /** The live wallet's worth and spendable dollars; NaN until known. */
    double walletUsd = Double.NaN, walletCash = Double.NaN;

    /** The bar's money button: the mode, and the figure the bar shows (cash or net worth). */
    void paintBalance() {
        boolean live = live(), cash = TopBar.cashOnBar(this);
        if (dockMode != null) dockMode.setText(live ? "Live" : "Practice");
        if (dockBal == null) return;
        double usd = live ? (cash ? walletCash : walletUsd) : (cash ? book.cash : book.worth());
        dockBal.setText(Double.isNaN(usd) ? "…" : Ui.money(usd));
        Ui.practiceMoney(dockBal, !live);
    }

    /** The row tick's pass over held coins: adds them to watch; true when the worth moved. */
    boolean heldTick(List<Coin> watch) { return false; }

    /** Repaints the worth after held prices moved. */
    void liveWorth() { paintBalance(); }

    /** The SOL/ETH/BTC strip, after the price loop; none is shown yet. */
    void paintStrips() {}

    /** The Wallet page. */
    void walletPage() {
        LinearLayout p = page("Wallet");
        p.addView(column(), new LinearLayout.LayoutParams(-1, 0, 1f));
        push(p);
    }
    // ---- end ----

    // ---- area: alerts (issue 13) ----
    /** The row tick's away-mode check; away mode comes with this area. */
    void awayWatch() {}

    /** The alert settings page. */
    void openAlerts() {
        LinearLayout p = page("Alerts");
        p.addView(column(), new LinearLayout.LayoutParams(-1, 0, 1f));
        push(p);
    }
    // ---- end ----

    // ---- area: people (issue 14) ----
    /** The Leaderboard tab. */
    static void buildRanksNow(MainActivity a) { a.setTab(a.tabShell("Leaderboard")); }

    /** Your profile tab. */
    static void buildProfileNow(MainActivity a) { a.setTab(a.tabShell("Profile")); }
    // ---- end ----

    // ---- area: clans (issue 15) ----
    /** Your clan, or the clans to join. */
    void openClan() {
        LinearLayout p = page("Clans");
        p.addView(column(), new LinearLayout.LayoutParams(-1, 0, 1f));
        push(p);
    }
    // ---- end ----

    // ---- area: copy (issue 16) ----
    /** The Copy trading tab. */
    static void buildCopyAction(MainActivity a) { a.setTab(a.tabShell("Copy trading")); }
    // ---- end ----

    // ---- area: journal (issue 17) ----
    /** The Calendar (journal) tab. */
    void fillJournal() { setTab(tabShell("Calendar")); }
    // ---- end ----

    // ---- area: settings (issue 18) ----
    /** The Settings hub. */
    void openSettings() { openSettings(null); }

    /** The Settings hub, opened at a section when one is named. */
    void openSettings(String section) {
        LinearLayout p = page("Settings");
        p.addView(column(), new LinearLayout.LayoutParams(-1, 0, 1f));
        push(p);
    }
    // ---- end ----

    // ---- area: unsorted (issue 20) ----
    // ---- end ----
}
