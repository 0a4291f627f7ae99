/*
 * Robolectric tests for the Settings hub and the pages behind it: privacy, account, trading,
 * alerts, appearance, themes, the bottom bar, card style, the store, the walkthrough and bug
 * reports. The helpers search the whole window's decor view, not the activity root, so sheets laid
 * over a page are found too. find and field take the last visible match, and tap climbs to the
 * nearest ancestor that has a click listener. Pages that rebuild the activity on a change of look
 * need openDrawn, whose controller lets tapRebuilt follow the new activity. Each test starts with
 * the walkthrough marked as seen and ends with the backend session signed out.
 */
package app.raldaria.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 86-96: Settings, account, trading and alert settings, the look editors, the Store, the walkthrough, bug reports. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The mock server for one test, closed in down.
     */
    private TestNet net;
    /**
     * The activity under test: open and openDrawn set it, and tapRebuilt replaces it after a
     * rebuild.
     */
    private MainActivity a;

    @Before public void up() throws Exception {
        net = new TestNet();
        // Marked as seen so the walkthrough does not cover the pages; the walkthrough test removes
        // this flag.
        prefs("app").edit().putBoolean("toured", true).commit();
    }

    @After public void down() throws Exception {
        // signIn puts a session into the static Supa state, so it is ended here before the next
        // test starts.
        Supa.signOut();
        net.close();
    }

    private static SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE; the tests pass the same names the app reads, such as app, themes
        // and bar.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private MainActivity open() {
        a = TestNet.open();
        // TestNet.until runs with a condition that is already true; the helpers call it after
        // every action, before anything is checked.
        TestNet.until(() -> true);
        return a;
    }

    /** With frames running, since a change of look rebuilds the activity, and that needs a drawn window. */
    private MainActivity openDrawn() {
        // TestNet.open is not used here, because only the controller built here can hand back the
        // activity after a rebuild.
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        built = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        a = built.get();
        TestNet.until(() -> true);
        return a;
    }

    /**
     * Set only by openDrawn, and tapRebuilt reads it, so a test that rebuilds must start with
     * openDrawn.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> built;

    /** Taps text, then follows the activity when the tap rebuilt it. */
    private void tapRebuilt(String text) {
        tap(text);
        // The controller returns the activity that now holds the page, which may be a new
        // instance.
        a = built.get();
    }

    /** A session as the server's token reply gives it. */
    private static void signIn() {
        // Goes through the refresh handler as a 200 reply and gives user id u1, which the privacy
        // test expects in the profile PATCH path.
        Supa.onRefreshed(200, "{\"access_token\":\"tok\",\"refresh_token\":\"ref\",\"expires_in\":3600,\"user\":{\"id\":\"u1\"}}");
    }

    /**
     * The window's decor view holds the activity content and any sheet laid over it.
     */
    private View top() { return a.getWindow().getDecorView(); }

    /** The last (topmost) shown view whose text equals text. */
    private TextView find(String text) {
        // A one-slot array lets the recursive walk report its hit back.
        TextView[] hit = {null};
        walk(top(), text, hit);
        assertNotNull("no view shows " + text + " in " + TestNet.texts(top()), hit[0]);
        return hit[0];
    }

    private static void walk(View v, String text, TextView[] hit) {
        // A hidden view keeps its whole subtree out of the search.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only an exact match on the whole text counts. Later hits overwrite earlier ones, so the
        // last view in depth-first order wins, which is the topmost when a sheet lies over the
        // page.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) hit[0] = (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), text, hit);
    }

    /** The last shown text field. */
    private EditText field() {
        EditText[] hit = {null};
        fields(top(), hit);
        assertNotNull(hit[0]);
        return hit[0];
    }

    private static void fields(View v, EditText[] hit) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Like walk, this keeps the last visible EditText in depth-first order.
        if (v instanceof EditText) hit[0] = (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), hit);
    }

    /** Clicks the view showing text, or the nearest parent that takes the click. */
    private void tap(String text) {
        // Starts from the topmost matching view and climbs while the view has no click listener;
        // if no ancestor has one, the highest View parent is clicked.
        View v = find(text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        TestNet.until(() -> true);
    }

    private boolean shows(String part) { return TestNet.shows(top(), part); }

    // ---- Settings hub ----

    @Test public void settingsOpensAtNamedSectionAndTabsSwitchSections() {
        // Opens straight at the section named more; each tab then changes which section shows.
        open().openSettings("more");
        assertTrue(shows("Report a bug"));
        tap("Privacy");
        assertTrue(shows("Sign in on your profile to choose who sees your coins."));
        assertFalse(shows("Report a bug"));
        tap("Trading");
        assertTrue(shows("Sell button"));
    }

    @Test public void privacySwitchesReadTheProfileAndARefusedSaveGoesBack() {
        signIn();
        // share_clan is false and share_holdings_follows is null.
        net.on("/db.example/rest/v1/profiles", "[{\"share_clan\":false,\"share_holdings_follows\":null}]");
        open().openSettings("privacy");
        // The switches are enabled only after the profile read completes.
        TestNet.until(() -> ((CompoundButton) find("Show my coins to my clan")).isEnabled());
        CompoundButton follows = (CompoundButton) find("Show my coins to people I follow");
        CompoundButton clan = (CompoundButton) find("Show my coins to my clan");
        assertTrue(follows.isChecked()); // an unset flag counts as yes
        assertFalse(clan.isChecked());
        // From here on, saving the profile fails with 400.
        net.on("/db.example/rest/v1/profiles", 400, "{\"message\":\"not now\"}");
        clan.setChecked(true);
        // The refused save turns the switch back off.
        TestNet.until(() -> !clan.isChecked());
        // Exactly one PATCH carried the new value, to this user's row, u1.
        assertEquals(1, net.requests("/db.example/rest/v1/profiles?id=eq.u1").stream()
                .filter(r -> r.getMethod().equals("PATCH") && r.getBody().readUtf8().contains("\"share_clan\":true")).count());
    }

    // ---- Account management ----

    @Test public void accountShowsEmailAndDevicesNewestFirstAndDeleteNeedsTheWord() {
        signIn();
        net.on("/db.example/auth/v1/user", "{\"email\":\"me@mail.example\"}");
        // The devices arrive oldest first, and the page must list them newest first by last_seen.
        net.on("/db.example/rest/v1/rpc/my_devices", "[{\"device\":\"Old phone\",\"last_seen\":\"2025-01-01T00:00:00Z\"},"
                + "{\"device\":\"New phone\",\"last_seen\":\"2026-01-01T00:00:00Z\"}]");
        open().openSettings();
        TestNet.until(() -> shows("Signed in as me@mail.example.") && shows("New phone"));
        List<String> t = TestNet.texts(top());
        assertTrue(t.indexOf("New phone") < t.indexOf("Old phone"));
        tap("Delete my account");
        // Any text but the word DELETE is refused, and no delete request goes out.
        field().setText("delete me");
        tap("Delete my account"); // the sheet's own button is the topmost one
        assertTrue(shows("Type DELETE to confirm."));
        assertTrue(net.requests("/db.example/rest/v1/rpc/delete_account").isEmpty());
    }

    @Test public void signOutEverywhereEndsTheSessionHere() {
        signIn();
        // A 204 with an empty body, as a logout reply.
        net.on("/db.example/auth/v1/logout", 204, "");
        open().openSettings("account");
        tap("Sign out everywhere");
        // find picks the topmost match, which is the confirm sheet's button over the page's.
        tap("Sign out everywhere"); // the confirm sheet's button
        TestNet.until(() -> !Supa.signedIn());
        // The logout request asks for global scope.
        assertEquals(1, net.requests("/db.example/auth/v1/logout?scope=global").size());
    }

    // ---- Trading settings ----

    @Test public void tradingChoicesAndSwitchesAreSaved() {
        open().tradingSettings();
        // 3% is saved in basis points as 300, while the sell choice is saved as a plain percent,
        // 50.
        tap("50%");
        tap("3%");
        SharedPreferences p = Extras.app(a);
        assertEquals(50, p.getInt("sellPct", 0));
        assertEquals(300, p.getInt("slipBps", 0));
        ((CompoundButton) find("Practice pays real costs")).setChecked(false);
        // The switch updates both the static Book.realistic flag and the saved pref.
        assertFalse(Book.realistic);
        assertFalse(p.getBoolean("realistic", true));
        assertTrue(shows("0 practice trades so far"));
    }

    // ---- Alert settings ----

    @Test public void alertSettingsSaveChoicesAndSendATestAlert() {
        net.on("/api.geckoterminal.com/api/v2/networks/solana/trending_pools", HomeTest.pools("ALRT", "MintAlrt", "PoolAlrt"));
        open().openAlerts();
        // The unicode escape is the plus-minus sign, so the text matches the button exactly.
        tap("\u00b150%");
        tap("Turn all on");
        // The 6-hour window is saved as h6.
        tap("in 6 hours");
        SharedPreferences p = Alerts.prefs(a);
        assertEquals(50, Alerts.movePct(a));
        assertTrue(Alerts.on(a, "jumps"));
        assertEquals("h6", p.getString("jump_window", ""));
        // 11 pm to 7 am is saved as hours 23 and 7, a range that crosses midnight.
        tap("11 pm to 7 am");
        assertEquals(23, Alerts.quietFrom(a));
        assertEquals(7, Alerts.quietTo(a));
        assertTrue(TestNet.shows(a.root, "Quiet from 11 pm to 7 am."));
        tap("Send a test alert");
        // The test alert posts a real notification, seen through the shadow NotificationManager.
        TestNet.until(() -> !shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    // ---- Appearance ----

    @Test public void appearancePickIsSavedAndThePageComesBackAfterTheRebuild() {
        // The ticker is turned on first, so Reset can be seen turning it off.
        prefs("app").edit().putBoolean("ticker", true).commit();
        openDrawn();
        Appearance.open(a);
        assertTrue(shows("Glow on numbers"));
        // Picking a font rebuilds the activity; reopen_look is read and cleared by the rebuilt
        // one, which reopens the page.
        tapRebuilt("Mono");
        assertEquals("mono", prefs("app").getString("uiFont", null));
        assertFalse(prefs("app").getBoolean("reopen_look", false)); // read by the rebuilt activity
        assertTrue(shows("Glow on numbers"));
        tap("Reset"); // everything on the page goes back, the ticker too
        // Reset asks first, and the dialog's positive button confirms it.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestNet.until(() -> true);
        assertNull(prefs("app").getString("uiFont", null));
        assertFalse(prefs("app").getBoolean("ticker", false));
    }

    @Test public void tickerSwitchShowsTheRibbonOnTrending() {
        String[][] four = new String[4][];
        // Four trending pools, enough data for the ribbon to show.
        for (int i = 0; i < 4; i++) four[i] = HomeJobsTest.pool("TICK" + i, "PoolTick" + i, "raydium", 1e6, 10 + i, 1e5, 10, 5, 600);
        net.on("/api.geckoterminal.com/api/v2/networks/solana/trending_pools", HomeJobsTest.feed(four));
        openDrawn();
        Appearance.open(a);
        // find takes the last On label on the page, which belongs to the ticker.
        tapRebuilt("On"); // the ticker's, the page's last switch
        assertTrue(prefs("app").getBoolean("ticker", false));
        // The ribbon belongs to the rebuilt activity and becomes visible once the pools have
        // loaded.
        TestNet.until(() -> a.ribbon != null && a.ribbon.getVisibility() == View.VISIBLE);
    }

    @Test public void sizeIsClampedToOneToTen() {
        openDrawn();
        // 12 is saved as 10 and 0 as 1.
        Appearance.setSize(a, 12);
        assertEquals(10, prefs("app").getInt("uiSize", 0));
        Appearance.setSize(a, 0);
        assertEquals(1, prefs("app").getInt("uiSize", 0));
    }

    // ---- Themes ----

    @Test public void themeCopyIsUsedAndEditedThenDeletedBackToOriginal() {
        openDrawn();
        Themes.open(a);
        // Copying rebuilds the app with the copy, index 0 of the saved list, in use.
        tapRebuilt("Make a copy of this one");
        assertEquals(1, Themes.mine(a).length());
        assertEquals(0, Themes.current(a));
        assertTrue(shows("Edit \"My theme 1\"")); // the rebuilt app reopens the Themes page
        // Deleting the copy returns to the built-in theme, so current is -1.
        tapRebuilt("Delete this theme");
        assertEquals(0, Themes.mine(a).length());
        assertEquals(-1, Themes.current(a));
    }

    @Test public void noCopyOnceFiveThemesAreSaved() throws Exception {
        JSONArray five = new JSONArray();
        for (int i = 0; i < 5; i++) five.put(new JSONObject().put("name", "T" + i));
        // Five themes saved straight into the themes prefs before the app opens.
        prefs("themes").edit().putString("list", five.toString()).commit();
        open();
        Themes.open(a);
        assertTrue(shows("T4"));
        assertFalse(shows("Make a copy of this one"));
    }

    // ---- Bottom bar editor ----

    @Test public void barEditorAddsATrayButtonAndResetsMyBar() {
        open();
        BarStyle.open(a);
        // A fresh start reads the default bar.
        assertEquals(Arrays.asList("profile", "pages", "worth"), BarStyle.items(BarStyle.cfg(a)));
        View tile = (View) find("Heatmap").getParent();
        long t = android.os.SystemClock.uptimeMillis();
        // The tile gets a raw down and up, 50 ms apart at (5,5), instead of performClick.
        tile.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        tile.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(Arrays.asList("profile", "pages", "worth", "heatmap"), BarStyle.items(BarStyle.cfg(a)));
        assertEquals(0, BarStyle.using(a)); // the Default stays; edits go to My bar
        // The defaults still begin with profile, so the edit went to My bar and left them alone.
        assertEquals(0, BarStyle.items(BarStyle.defaults()).indexOf("profile"));
        tap("Reset My bar");
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestNet.until(() -> true);
        // Reset My bar brings back the default items and keeps the name My bar.
        assertEquals(Arrays.asList("profile", "pages", "worth"), BarStyle.items(BarStyle.cfg(a)));
        assertEquals("My bar", BarStyle.cfg(a).optString("name"));
    }

    @Test public void barKeepsAtMostSixKnownButtonsWithThePlusBack() throws Exception {
        // Nine saved keys: home appears twice and x is unknown.
        prefs("bar").edit().putInt("using", 0).putString("list", new JSONArray().put(new JSONObject().put("items",
                new JSONArray(Arrays.asList("home", "x", "home", "ranks", "search", "copy", "journal", "clans", "launch")))).toString()).commit();
        // Opening cleans the saved bar: of home, ranks, search, copy, journal, clans and launch,
        // the first five stay, and pages goes in at index 2.
        open();
        // repeats and unknown keys dropped, six kept, the last making room for the + in the middle
        assertEquals(Arrays.asList("home", "ranks", "pages", "search", "copy", "journal"), BarStyle.items(BarStyle.cfg(a)));
        BarStyle.open(a);
        // The bar already holds six, so this add is refused with a note.
        BarStyle.addItem(a, a.column(), "heatmap"); // full: refused with a note
        assertEquals(6, BarStyle.items(BarStyle.cfg(a)).size());
        assertTrue(shows("The bar holds 6. Drag one off it first."));
    }

    // ---- Card style ----

    @Test public void cardStylePresetPieceAndReset() {
        open();
        CardStyle.open(a);
        tap("Just P&L");
        // The preset is named by the pieces it shows.
        assertTrue(CardStyle.presetIs(CardStyle.get(a), "brand,coin,big,sub,edge"));
        tap("Your @handle");
        assertTrue(CardStyle.shows(CardStyle.get(a), "name"));
        tap("Dollars");
        assertTrue(CardStyle.bigUsd(CardStyle.get(a)));
        tap("Back to the original card");
        // Reset leaves an empty style object, and the preview still has an image to draw.
        assertEquals("{}", CardStyle.get(a).toString());
        assertNotNull(CardStyle.preview.getDrawable());
    }

    // ---- Store ----

    @Test public void storeWearsOneItemPerSlotAndTakesItAllOff() {
        open();
        Store.open(a);
        assertTrue(shows("Earned")); // Verified is earned, the rest free
        tap("Gold ring");
        tap("Purple halo");
        // Only the ring is worn after both taps.
        assertEquals("{\"ring\":\"r1\"}", Store.worn(a).toString());
        assertTrue(shows("Wearing 1 of 6 slots"));
        tap("Take it all off");
        assertEquals(0, Store.count(a));
        // Stored as JSON in the app prefs under cos; the ring key r9 is unknown.
        prefs("app").edit().putString("cos", "{\"ring\":\"r9\",\"name\":\"n2\"}").commit();
        assertEquals("{\"name\":\"n2\"}", Store.worn(a).toString()); // unknown items dropped
    }

    @Test public void tappingYourPlateOnTheProfileTakesTheLookOff() {
        prefs("app").edit().putString("cos", "{\"ring\":\"r1\"}").commit();
        open();
        signIn();
        a.show("profile");
        tap("Badges");
        // The plate is found by its tag, cosPlate, because it has no text to search for.
        top().findViewWithTag("cosPlate").performClick();
        tap("Take it all off");
        assertEquals(0, Store.count(a));
        // With nothing worn, the plate is not drawn at all.
        assertEquals(null, top().findViewWithTag("cosPlate"));
    }

    // ---- Walkthrough ----

    @Test public void walkthroughShowsOnceAndStepsToStart() {
        prefs("app").edit().remove("toured").commit();
        open();
        TestNet.until(() -> shows("Welcome to Raldaria"));
        // Five steps: four Next taps reach the last one, whose button reads Start.
        assertTrue(shows("1 OF 5"));
        for (int i = 0; i < 4; i++) tap("Next");
        assertTrue(shows("5 OF 5"));
        tap("Start");
        // Waits until the last step's text is gone.
        TestNet.until(() -> !shows("Stay safe"));
        assertTrue(prefs("app").getBoolean("toured", false));
        // A second call shows nothing once toured is saved.
        Tour.showIfNew(a);
        assertFalse(shows("Welcome to Raldaria"));
    }

    // ---- Report a bug ----

    @Test public void bugReportNeedsTextThenPostsKindAndVersion() throws Exception {
        // The report webhook replies 204 with no body.
        net.on("/discordapp.com/api/webhooks/", 204, "");
        open().openSettings("more");
        tap("Report a bug");
        // An empty report is refused with a prompt, and nothing is posted.
        tap("Send report");
        assertTrue(shows("Tell us what happened first."));
        tap("It's slow or freezes");
        // Two lines: the first becomes the embed title, the rest its description.
        field().setText("Chart froze\nafter a buy");
        tap("Send report");
        TestNet.until(() -> shows("Sent. Thank you."));
        JSONObject e = new JSONObject(net.requests("/discordapp.com/").get(0).getBody().readUtf8()).getJSONArray("embeds").getJSONObject(0);
        assertEquals("Chart froze", e.getString("title"));
        assertEquals("after a buy", e.getString("description"));
        assertEquals("It's slow or freezes", e.getJSONArray("fields").getJSONObject(0).getString("value"));
        // Field 0 holds the chosen kind, and field 1 the app version.
        assertEquals("Phone app 1.0", e.getJSONArray("fields").getJSONObject(1).getString("value"));
    }
}
