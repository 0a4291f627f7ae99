/*
 * Tests app-wide services under Robolectric: the self-update check, download and install; the
 * link-back activity; the share file provider; crash report upload; the offline banner; and
 * start-up. Feed and download answers come from `TestNet`, mostly as canned bodies and once from a
 * custom MockWebServer dispatcher, while installer and link results are sent in as intents. Shared
 * preferences files such as "app", "crash" and "pics" are written before the app opens, to pick
 * the path under test. `down` calls `Updater.done()` so no update state carries over between
 * tests.
 */
package app.raldaria.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Jobs 100-105: self-update, the link back, the share provider, crash reports, the network banner, start-up. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Path the update feed is fetched from; routes and request counts use it as a prefix.
     */
    private static final String FEED = "/updates.example/app-download/preview.json";
    private TestNet net;

    /**
     * A fresh `TestNet` per test, so routes and recorded requests never carry over.
     */
    @Before public void up() throws Exception { net = new TestNet(); }

    @After public void down() throws Exception {
        Updater.done();
        net.close();
    }

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static SharedPreferences prefs(String name) { return app().getSharedPreferences(name, 0); }

    /**
     * A feed body for build `code`, named "2.0" whatever the code, downloading from `url`.
     */
    private static String feed(int code, String url) {
        return "{\"versionCode\":" + code + ",\"versionName\":\"2.0\",\"url\":\"" + url + "\",\"notes\":\"\"}";
    }

    /**
     * The decor view holds cards and banners drawn over the root, so checks that need them search
     * from here.
     */
    private static View top(MainActivity a) { return a.getWindow().getDecorView(); }

    // ---- App self-update ----

    /** What Updater.check reports for one feed body: the version code, 0 for none. */
    private int check(String body) {
        net.on(FEED, body);
        int[] got = {-1};
        Updater.check(app(), (code, name, url, notes) -> got[0] = code);
        TestNet.until(() -> got[0] >= 0);
        return got[0];
    }

    @Test public void updaterTakesOnlyANewerBuildOnTheUpdatesHost() {
        // The test build reports version code 1, so only a code above 1 is newer.
        assertEquals(1, Updater.current(app()));
        assertEquals(2, check(feed(2, "https://updates.example/app-download/preview-2.apk")));
        // The same newer build but from another host, which is expected to be turned down and
        // reported as 0.
        assertEquals(0, check(feed(2, "https://files.other.example/preview-2.apk")));
        assertEquals(0, check(feed(1, "https://updates.example/app-download/preview-1.apk")));
        // A body that isn't JSON is also expected to be reported as 0.
        assertEquals(0, check("<html>not json</html>"));
        // Each of the four checks is expected to add a "t" query to the feed request.
        assertEquals(4, net.requests(FEED + "?t=").size());
    }

    @Test public void updateCardAnnouncesTheNewBuildAndLaterPutsItAway() {
        net.on(FEED, feed(2, "https://updates.example/app-download/preview-2.apk"));
        // Marks the walkthrough as seen, so the update card isn't hidden behind it.
        prefs("app").edit().putBoolean("toured", true).commit();
        MainActivity a = TestNet.open();
        TestNet.until(() -> TestNet.shows(top(a), "A newer Raldaria (2.0) is ready."));
        assertTrue(TestNet.shows(top(a), "Android will ask you once to allow updates from Raldaria."));
        // The card is the parent of the view tagged "body"; its buttons are found among its
        // touchable views.
        View card = (View) a.root.findViewWithTag("body").getParent();
        for (View v : card.getTouchables())
            if (v instanceof android.widget.TextView && "Later".contentEquals(((android.widget.TextView) v).getText())) v.performClick();
        TestNet.until(() -> card.getVisibility() == View.GONE);
    }

    @Test public void updateNowRunsToTheCommitAndTheCardHearsTheInstaller() {
        // With install permission already granted, there is no settings prompt, and the
        // installer's status comes back to MainActivity.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true); // quiet: the status comes back to MainActivity
        net.on(FEED, feed(2, "https://updates.example/app-download/preview-2.apk"));
        net.on("/updates.example/app-download/preview-2.apk", "apk");
        prefs("app").edit().putBoolean("toured", true).commit();
        MainActivity a = TestNet.open();
        TestNet.until(() -> TestNet.shows(top(a), "A newer Raldaria (2.0) is ready."));
        View card = (View) a.root.findViewWithTag("body").getParent();
        for (View v : card.getTouchables())
            if (v instanceof android.widget.TextView && "Update now".contentEquals(((android.widget.TextView) v).getText())) v.performClick();
        Intent[] done = {null}; // Session.commit sends the status intent; the installer's answer in it is the host's part
        TestNet.until(() -> {
            // Drains every started activity each round, keeping the installer status intent the
            // commit sent back.
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) if (Updater.DONE.equals(i.getAction())) done[0] = i;
            return done[0] != null && TestNet.shows(card, "Installing\u2026");
        });
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Sends that status back as the installer would, asking for user action and carrying the
        // confirm intent.
        a.onNewIntent(done[0].putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        // The app is expected to start the installer's confirm screen rather than report a
        // failure.
        assertEquals(confirm.getAction(), shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(TestNet.shows(card, "didn't install"));
    }

    @Test public void installDownloadsThroughTheRouteAndCommitsTheSession() throws Exception {
        // Every request, the download included, gets 200,000 zero bytes, enough for progress
        // messages to show.
        net.server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest r) {
                return new okhttp3.mockwebserver.MockResponse().setBody(new okio.Buffer().write(new byte[200_000]));
            }
        });
        List<String> said = new ArrayList<>(), again = new ArrayList<>();
        Updater.install(app(), "https://updates.example/app-download/preview-2.apk", false, said::add);
        Updater.install(app(), "https://updates.example/app-download/preview-2.apk", false, again::add);
        // The second call comes while the first is still running, so it must say nothing and start
        // nothing.
        assertTrue(again.isEmpty()); // one install at a time
        TestNet.until(() -> said.contains("Installing\u2026") || said.stream().anyMatch(s -> s.startsWith("Couldn't")));
        assertEquals("Downloading the update\u2026", said.get(0));
        assertTrue(said.toString(), said.contains("Installing\u2026"));
        // At least one progress message with a whole-number percent is expected.
        assertTrue(said.stream().anyMatch(s -> s.matches("Downloading the update\u2026 \\d+%")));
        // The first request to reach the server must be the APK download on its own path.
        assertEquals("/updates.example/app-download/preview-2.apk", net.server.takeRequest().getPath());
    }

    @Test public void installReceiverReportsAFailedSession() {
        List<String> said = new ArrayList<>();
        // A failed session status with a message; the receiver is expected to pass the message on
        // in the text it reports.
        new InstallReceiver(false, app(), 7, said::add).onReceive(app(), new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        TestNet.until(() -> !said.isEmpty());
        assertEquals("The update didn't install: no space", said.get(0));
    }

    // ---- Deep-link return ----

    @Test public void linkBackWithFailedReopensTheAppWhichDropsThePendingLink() {
        // A pending link and its start time, so the app has a link to drop when it hears of the
        // failure.
        prefs("app").edit().putBoolean("toured", true).putString("linking", "twitch")
                .putLong("linking_at", System.currentTimeMillis()).commit();
        LinkBack back = Robolectric.buildActivity(LinkBack.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://link-site.example/linked.html?failed=1"))).setup().get();
        // LinkBack hands over at once: it finishes and starts MainActivity.
        assertTrue(back.isFinishing());
        Intent in = shadowOf(back).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), in.getComponent().getClassName());
        assertTrue(in.getBooleanExtra("linkback", false));
        assertTrue(in.getBooleanExtra("linkFailed", false));
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // Opens the app with the intent LinkBack produced, as the platform would deliver it.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        TestNet.until(() -> TestNet.shows(top(a), "Twitch didn't link. Nothing changed."));
        // The failure is expected to clear the pending link.
        assertNull(prefs("app").getString("linking", null));
    }

    @Test public void linkBackWithoutTheFlagIsNotAFailure() {
        LinkBack back = Robolectric.buildActivity(LinkBack.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://link-site.example/linked.html?failed=0"))).setup().get();
        // failed=0 must set linkFailed to false; the default of true passed here would show if the
        // extra were missing.
        assertFalse(shadowOf(back).getNextStartedActivity().getBooleanExtra("linkFailed", true));
    }

    // ---- Share-file provider ----

    @Test public void sharedTradeCardIsServedReadOnlyByTheProvider() throws Exception {
        MainActivity a = TestNet.open();
        // Sharing a trade card starts a chooser that wraps the send intent, which carries the
        // file's content URI.
        Share.trade(a, "CAT", "MintCat", 42, 120, true, "me");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/png", a.getContentResolver().getType(uri));
        // A .txt name is expected to map to text/plain even though no such file is written here.
        assertEquals("text/plain", a.getContentResolver().getType(Uri.parse("content://" + Share.AUTH + "/raldaria-notes-2026-01-01.txt")));
        // Left open: closing a descriptor under Robolectric on Java 17 needs java.io opened to it.
        InputStream in = a.getContentResolver().openInputStream(uri);
        byte[] head = new byte[4];
        assertEquals(4, in.read(head));
        // A PNG file starts with byte 0x89 then "PNG", so bytes 1 to 3 show a real image was
        // served.
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
        // A missing file and an escaped parent-directory path must both fail to open, so only the
        // provider's own files are served.
        for (String bad : new String[]{"missing.png", "..%2Fshared_prefs%2Fapp.xml"}) {
            try {
                a.getContentResolver().openInputStream(Uri.parse("content://" + Share.AUTH + "/" + bad)).close();
                throw new AssertionError("served " + bad);
            } catch (FileNotFoundException expected) {}
        }
    }

    // ---- Crash report upload ----

    @Test public void keptCrashIsSentAtStartAndKeptAgainWhenThePostFails() throws Exception {
        for (String f : new String[]{"app", "sending"}) { // one process is one app; here tests share the statics
            java.lang.reflect.Field k = Crash.class.getDeclaredField(f);
            k.setAccessible(true);
            k.set(null, null);
        }
        // A kept report with the thread, the exception line and one stack frame.
        prefs("crash").edit().putString("pending", "Thread main\njava.lang.IllegalStateException: boom\n\tat X.y(X.java:1)").commit();
        prefs("app").edit().putBoolean("toured", true).commit();
        // The first post fails with 500, so the report must stay kept.
        net.on("/discordapp.com/api/webhooks/", 500, "{}");
        MainActivity a = TestNet.open();
        TestNet.until(() -> net.requests("/discordapp.com/").size() == 1 && prefs("crash").contains("pending"));
        JSONObject e = new JSONObject(net.requests("/discordapp.com/").get(0).getBody().readUtf8()).getJSONArray("embeds").getJSONObject(0);
        // The embed's title is expected to be the exception line, and its first field to read
        // "Crash".
        assertEquals("java.lang.IllegalStateException: boom", e.getString("title"));
        assertEquals("Crash", e.getJSONArray("fields").getJSONObject(0).getString("value"));
        // The webhook now accepts with 204, so the retry should clear the kept report.
        net.on("/discordapp.com/api/webhooks/", 204, "");
        Crash.flushPending(a);
        TestNet.until(() -> net.requests("/discordapp.com/").size() == 2);
        // The sleep gives the background post time to finish, and `until` then runs the main
        // looper so its result is applied.
        Thread.sleep(300);
        TestNet.until(() -> true); // the answer is in
        assertFalse(prefs("crash").contains("pending"));
    }

    // ---- Connectivity banner ----

    @Test public void lostNetworkShowsTheOfflineBannerAndItsReturnReconnects() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // The network starts with internet, so the app begins online and shows no banner.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        prefs("app").edit().putBoolean("toured", true).commit();
        MainActivity a = TestNet.open();
        // The app registers its network callback once it opens; the test waits for it and then
        // drives that callback directly.
        TestNet.until(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertFalse(TestNet.shows(top(a), "You're offline."));
        ConnectivityManager.NetworkCallback heard = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // An available network with no loss before it must not show "Reconnecting".
        heard.onAvailable(cm.getActiveNetwork()); // no loss before it: nothing to say
        TestNet.until(() -> true);
        assertFalse(TestNet.shows(top(a), "Reconnecting"));
        heard.onLost(cm.getActiveNetwork());
        TestNet.until(() -> TestNet.shows(top(a), "You're offline. Prices catch up when it's back."));
        // Only a return after a loss brings up the reconnecting message.
        heard.onAvailable(cm.getActiveNetwork());
        TestNet.until(() -> TestNet.shows(top(a), "Reconnecting\u2026"));
    }

    // ---- Start-up ----

    @Test public void startUpShowsTheWalkthroughSchedulesJobsAndChecksForUpdates() {
        // A feed for build 1, the same as the installed build, so no update card appears.
        net.on(FEED, feed(1, "https://updates.example/app-download/preview-1.apk"));
        // A stale "pics" entry that start-up is expected to clear.
        prefs("pics").edit().putString("old", "x").commit();
        MainActivity a = TestNet.open();
        // Start-up is expected to mark the updater's card as on screen.
        assertTrue(Updater.onScreen);
        TestNet.until(() -> TestNet.shows(top(a), "Welcome to Raldaria"));
        JobScheduler js = app().getSystemService(JobScheduler.class);
        TestNet.until(() -> js.getPendingJob(Updater.JOB) != null && js.getPendingJob(Alerts.JOB) != null);
        // The update check is expected to repeat every three hours (10,800,000 ms).
        assertEquals(10_800_000L, js.getPendingJob(Updater.JOB).getIntervalMillis());
        TestNet.until(() -> !net.requests(FEED).isEmpty() && prefs("pics").getAll().isEmpty());
    }
}
