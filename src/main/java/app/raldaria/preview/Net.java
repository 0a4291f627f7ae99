/*
 * Every plain HTTP request of the app. Blocking work runs on POOL and every callback is posted to
 * MAIN, through the dispatcher Runnables NetRunnable, NetFailRunnable and DeferredRunner. get keeps
 * a short cache of answers that getFresh skips, and a failed GET is tried once more after a pause.
 * A failure reaches a Done as an exception whose message starts with the HTTP status, so callers
 * can look for "429" or "409"; GETs then get a null body, the other methods the server's body.
 * call and send report the bare status and body to a Coded (status 0: no answer at all). When the
 * system property net.route names a base URL, route() sends https://HOST/PATH to BASE/HOST/PATH
 * (and wss:// to the same base as ws://); ROUTE does the same inside any OkHttp client.
 */
package app.raldaria.preview;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** HTTP for the whole app: callbacks on the main thread, work on a small pool. */
final class Net {
    private Net() {}

    public interface Done { void done(String body, Exception err); }

    public interface Coded { void got(int code, String body); }

    /** The main thread; every callback of this class arrives here. */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Background threads for blocking work; daemons, so they never hold the process up. */
    public static final ExecutorService POOL = Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "net");
        t.setDaemon(true);
        return t;
    });

    /** A GET answer stays usable for this long, unless getFresh is asked. */
    static final long CACHE_MS = 20_000;
    private static final HashMap<String, Object[]> CACHE = new HashMap<>();
    /** A failed GET is tried once more after this pause. */
    static final long RETRY_MS = 1_500;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * https://HOST/PATH?QUERY becomes BASE/HOST/PATH?QUERY when net.route holds BASE, and
     * wss://HOST/... becomes the same base as ws://. Unset, or already on BASE, the URL stays.
     */
    static String route(String url) {
        String base = System.getProperty("net.route");
        if (base == null || base.isEmpty() || url == null) return url;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        int at = url.indexOf("://");
        if (at < 0) return url;
        String scheme = url.substring(0, at).toLowerCase(java.util.Locale.US);
        if (scheme.equals("ws") || scheme.equals("wss")) base = "ws" + base.substring(4); // http: to ws:, https: to wss:
        else if (!scheme.equals("http") && !scheme.equals("https")) return url;
        if (url.startsWith(base + "/")) return url;
        return base + "/" + url.substring(at + 3);
    }

    /** Rewrites an OkHttp request through route(); OkHttp has already made wss: into https:. */
    public static final Interceptor ROUTE = chain -> {
        Request r = chain.request();
        String to = route(r.url().toString());
        return to.equals(r.url().toString()) ? chain.proceed(r) : chain.proceed(r.newBuilder().url(to).build());
    };

    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(ROUTE)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /** The headers the backend's REST hosts want from an anonymous caller. */
    static HashMap<String, String> supabase() {
        HashMap<String, String> h = new HashMap<>();
        h.put("apikey", Supa.ANON);
        h.put("Authorization", "Bearer " + Supa.ANON);
        return h;
    }

    // -- GET --------------------------------------------------------------------------------------

    /** GET, answered from the short cache when a recent answer is there. */
    static void get(String url, Map<String, String> hdrs, Done done) {
        Object[] hit;
        synchronized (CACHE) { hit = CACHE.get(url); }
        if (hit != null && System.currentTimeMillis() - (long) hit[0] < CACHE_MS) {
            MAIN.post(new NetRunnable(done, (String) hit[1]));
            return;
        }
        POOL.execute(new DeferredCall2(url, hdrs, 1, done));
    }

    /** GET that never reads the cache. */
    static void getFresh(String url, Done done) {
        POOL.execute(new DeferredCall2(url, null, 1, done));
    }

    /** Runs on MAIN after the pause: the last try of a GET. */
    static void retryGetOnce(String url, Map<String, String> hdrs, Done done) {
        POOL.execute(new DeferredCall2(url, hdrs, 0, done));
    }

    /** On POOL: one GET; a failure with tries left comes back once more after RETRY_MS. */
    static void runGetWithRetry(String url, Map<String, String> hdrs, int tries, Done done) {
        int code = 0;
        try {
            try (Response r = CLIENT.newCall(build("GET", url, null, hdrs)).execute()) {
                code = r.code();
                String body = text(r);
                if (!r.isSuccessful()) throw new IOException(code + " " + r.message() + ": " + body);
                synchronized (CACHE) {
                    if (CACHE.size() > 300) CACHE.clear();
                    CACHE.put(url, new Object[]{System.currentTimeMillis(), body});
                }
                MAIN.post(new NetRunnable(body, done));
            }
        } catch (Exception e) {
            // A 4xx other than 429 will not change on a second try.
            if (tries > 0 && (code == 0 || code == 429 || code >= 500)) {
                MAIN.postDelayed(new TaskRunnable(url, hdrs, done, 23), RETRY_MS);
                return;
            }
            MAIN.post(new NetFailRunnable(done, null, e, code == 0 ? 1 : 2));
        }
    }

    /** Bytes of a picture, synchronously; throws on any failure. */
    static byte[] fetchPic(String url) throws IOException {
        try (Response r = CLIENT.newCall(build("GET", url, null, null)).execute()) {
            if (!r.isSuccessful()) throw new IOException(r.code() + " " + r.message());
            ResponseBody b = r.body();
            return b == null ? null : b.bytes();
        }
    }

    // -- POST and the other methods --------------------------------------------------------------

    /** POST of a JSON body. */
    static void post(String url, String body, Map<String, String> hdrs, Done done) {
        POOL.execute(new ArgsTask(url, hdrs, body, done, 27));
    }

    /** On POOL: the POST itself. */
    static void postJsonNow(String url, Map<String, String> hdrs, String body, Done done) {
        try (Response r = CLIENT.newCall(build("POST", url, body, hdrs)).execute()) {
            String text = text(r);
            if (r.isSuccessful()) MAIN.post(new NetRunnable(text, done));
            else MAIN.post(new NetFailRunnable(done, text,
                    new IOException(r.code() + " " + r.message() + ": " + text), 0));
        } catch (Exception e) {
            MAIN.post(new NetFailRunnable(done, null, e, 0));
        }
    }

    /** Any method; the body and a failure reach done as with post. */
    static void request(String method, String url, String body, Map<String, String> hdrs, Done done) {
        call(method, url, body, hdrs, new Forwarder(7, done));
    }

    /** Any method; the status and body reach the Coded whatever they are. */
    static void call(String method, String url, String body, Map<String, String> hdrs, Coded coded) {
        POOL.execute(new DispatchRunnable(11, method, url, body, hdrs, coded));
    }

    /** On POOL: the request of call; status 0 and a null body when no answer came. */
    static void send(String method, String url, String body, Map<String, String> hdrs, Coded coded) {
        int code = 0;
        String text = null;
        try (Response r = CLIENT.newCall(build(method, url, body, hdrs)).execute()) {
            code = r.code();
            text = text(r);
        } catch (Exception ignored) {}
        MAIN.post(new DeferredRunner(code, 4, coded, text));
    }

    private static Request build(String method, String url, String body, Map<String, String> hdrs) {
        Request.Builder b = new Request.Builder().url(url);
        String type = null;
        if (hdrs != null) for (Map.Entry<String, String> h : hdrs.entrySet()) {
            b.header(h.getKey(), h.getValue());
            if ("content-type".equalsIgnoreCase(h.getKey())) type = h.getValue();
        }
        RequestBody rb = null;
        boolean needs = method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
        if (body != null || needs) {
            rb = RequestBody.create(body == null ? "" : body, type == null ? JSON : MediaType.parse(type));
        }
        return b.method(method, rb).build();
    }

    private static String text(Response r) throws IOException {
        ResponseBody b = r.body();
        return b == null ? "" : b.string();
    }

    // -- on MAIN: hand the outcome over ----------------------------------------------------------

    static void notifyFresh(Done done, String body) { done.done(body, null); }

    static void notifyCached(Done done, String body) { done.done(body, null); }

    static void notifyGetError(Done done, String body, Exception e) { done.done(body, e); }

    static void notifyPostError(Done done, String body, Exception e) { done.done(body, e); }

    static void notifyError(Done done, String body, Exception e) { done.done(body, e); }

    static void notifyCoded(Coded coded, int code, String body) { coded.got(code, body); }

    /** request's reply: 2xx is an answer, anything else a failure carrying the status. */
    static void notifyResponse(Done done, int code, String body) {
        if (code >= 200 && code < 300) done.done(body, null);
        else done.done(body, new IOException(code == 0 ? "No answer." : code + ": " + body));
    }
}
