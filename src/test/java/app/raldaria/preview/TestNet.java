package app.raldaria.preview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Shared by the tests: a local server that plays the hosts the app calls (net.route points the app
 * at it, so a request for https://HOST/PATH arrives as /HOST/PATH), waiting on the main looper, and
 * reading what the window shows.
 */
final class TestNet {
    final MockWebServer server = new MockWebServer();
    /** Replies by path prefix ("/api.geckoterminal.com/api/v2/..."); the longest matching prefix wins. */
    final Map<String, Function<RecordedRequest, MockResponse>> routes = new ConcurrentHashMap<>();
    final List<RecordedRequest> seen = new ArrayList<>();

    TestNet() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                synchronized (seen) { seen.add(r); }
                String best = null;
                for (String k : routes.keySet())
                    if (r.getPath().startsWith(k) && (best == null || k.length() > best.length())) best = k;
                return best == null ? new MockResponse().setResponseCode(404).setBody("{\"message\":\"no route\"}")
                        : routes.get(best).apply(r);
            }
        });
        server.start();
        System.setProperty("net.route", server.url("/").toString());
        try { // Net's short GET cache is static and would carry another test's answers over
            java.lang.reflect.Field cache = Net.class.getDeclaredField("CACHE");
            cache.setAccessible(true);
            synchronized (cache.get(null)) { ((Map<?, ?>) cache.get(null)).clear(); }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Serves body with status 200 for every request whose path starts with prefix. */
    TestNet on(String prefix, String body) { return on(prefix, 200, body); }

    TestNet on(String prefix, int code, String body) {
        routes.put(prefix, r -> new MockResponse().setResponseCode(code).setBody(body));
        return this;
    }

    /** The requests seen so far whose path starts with prefix. */
    List<RecordedRequest> requests(String prefix) {
        List<RecordedRequest> out = new ArrayList<>();
        synchronized (seen) { for (RecordedRequest r : seen) if (r.getPath().startsWith(prefix)) out.add(r); }
        return out;
    }

    void close() throws IOException {
        drain();
        System.clearProperty("net.route");
        server.shutdown();
    }

    /**
     * Starts the app as the launcher does: after the first frame, frames stay paused (each would lay
     * out the whole window on this CPU, and endless animations would keep the looper busy).
     */
    static MainActivity open() {
        MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        return a;
    }

    /** Runs the main looper, 100 ms of its clock at a time, with the app's replies posted to it, until done (at most 10 s). */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs the main looper until no request is out and every reply has landed (at most 20 s): the
     * app's batches and in-flight flags (Social's clan asks, Faces' online read) are process-wide,
     * and a reply landing in the next test would answer it with this one's.
     */
    static void drain() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) Net.POOL;
        long end = System.currentTimeMillis() + 20_000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** Every text shown under v, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    static boolean shows(View v, String part) {
        for (String t : texts(v)) if (t.contains(part)) return true;
        return false;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
