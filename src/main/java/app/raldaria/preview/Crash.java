/*
 * Keeps the report of an uncaught crash and sends it on the next start. install puts a handler in
 * front of the default one: it writes the exception's stack trace into the "crash" preferences
 * (commit, since the process is about to die) and then lets the old handler end the app.
 * flushPending (posted as ContextRunnable kind 0) takes the kept report out and posts it to the
 * bug webhook in the same form as the "Report a problem" sheet; onReportError (DoneRouter2 kind 2)
 * puts it back when the post failed, so the next start tries again.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/** The crash report: kept when the app dies, sent on the next start. */
final class Crash {
    private Crash() {}

    private static Context app;
    /** The report out on the wire, kept until its post answers. */
    private static String sending;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("crash", Context.MODE_PRIVATE);
    }

    /** Once per process: keep any uncaught exception's report before the app ends. */
    static void install(Context c) {
        if (app != null) return;
        app = c.getApplicationContext();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter w = new StringWriter();
                e.printStackTrace(new PrintWriter(w));
                prefs(app).edit().putString("pending", "Thread " + t.getName() + "\n" + w).commit();
            } catch (Throwable ignored) {}
            if (before != null) before.uncaughtException(t, e);
        });
    }

    /** Posts the kept report, if there is one, to the bug webhook. */
    static void flushPending(Context c) {
        if (app == null) app = c.getApplicationContext();
        String report = prefs(c).getString("pending", null);
        if (report == null || sending != null) return;
        prefs(c).edit().remove("pending").apply();
        sending = report;
        String[] lines = report.split("\n", 3);
        String first = lines.length > 1 ? lines[1] : report;
        String version = "";
        try { version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; } catch (Exception ignored) {}
        JSONObject hook = new JSONObject();
        try {
            JSONObject e = new JSONObject()
                    .put("title", first.length() > 240 ? first.substring(0, 239) + "…" : first)
                    .put("color", 0xC0392B).put("timestamp", Inbox.isoNow())
                    .put("description", report.length() > 3500 ? report.substring(0, 3500) : report)
                    .put("fields", new JSONArray()
                            .put(new JSONObject().put("name", "Kind").put("value", "Crash").put("inline", true))
                            .put(new JSONObject().put("name", "Where").put("value", "Phone app " + version).put("inline", true))
                            .put(new JSONObject().put("name", "Phone").put("value", "Android " + Build.VERSION.RELEASE).put("inline", true)));
            hook.put("username", "Raldaria")
                    .put("allowed_mentions", new JSONObject().put("parse", new JSONArray()))
                    .put("embeds", new JSONArray().put(e));
        } catch (Exception ignored) {}
        Net.post(Trader.BUG_HOOK, hook.toString(), null, new DoneRouter2(2));
    }

    /** The webhook's answer: a failed post keeps the report for the next start. */
    static void onReportError(String body, Exception err) {
        String report = sending;
        sending = null;
        if (err != null && report != null && app != null) prefs(app).edit().putString("pending", report).apply();
    }
}
