/*
 * Checks a JSON update feed for a version code above the installed one and, when there is one,
 * streams the linked APK into a PackageInstaller session and commits it. check reports the url,
 * and the caller hands it to install, which downloads on Net.POOL and posts its status text
 * through Net.MAIN. The static busy flag allows only one install at a time; the failure path here
 * clears it, and InstallReceiver clears it through done(). The Job class runs check and then
 * install on a schedule, only while onScreen is false and quiet() holds.
 */
package app.raldaria.preview;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// The upgrader. Asks the update feed whether a newer build exists; when one
// does, downloads it into a system installer session and commits it. On
// Android 12+, when the app may request package installs, the session asks
// for no user action, so the periodic Job can update in the background.
final class Updater {

    /**
     * Base feed address; check appends a timestamp query so that each request uses a different
     * URL.
     */
    static final String FEED =
            "https://updates.example/app-download/preview.json";
    /**
     * Intent action that MainActivity receives when install was started with reportToActivity set.
     */
    static final String DONE = "app.raldaria.preview.UPDATE_DONE";
    /**
     * Job id used both by schedule's pending-job lookup and by the JobInfo, so repeated schedule
     * calls find the existing job instead of adding another.
     */
    static final int JOB = 4107;
    /**
     * Set when a download starts; while it is set, further install calls return at once.
     */
    private static volatile boolean busy;
    // The app's UI is showing: confirmations may be shown, the job stays out.
    static volatile boolean onScreen;

    private Updater() {}

    // Installed version code.
    public static int current(Context c) {
        try {
            // The long version code is narrowed to int, which keeps only its low 32 bits.
            return (int) c.getPackageManager().getPackageInfo(
                    c.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) { return Integer.MAX_VALUE; } // can't tell: say "no"
    }

    // Is silent installing allowed by the user/system?
    public static boolean quiet(Context c) {
        // API 31 is the first level with setRequireUserAction; canRequestPackageInstalls reflects
        // whether the user lets this app install packages.
        return Build.VERSION.SDK_INT >= 31
                && c.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Clears busy so the next install call can run; InstallReceiver calls this after a failed or
     * abandoned session.
     */
    public static void done() {
        busy = false;
    }

    // Fetches the feed and reports a newer build, or 0 and a null url.
    public static void check(Context context, Found found) {
        // The callback's error argument is ignored: a body that isn't valid JSON or lacks
        // versionCode or url throws, and the catch reports 0.
        Net.getFresh(FEED + "?t=" + System.currentTimeMillis(), new DoneDispatch2(context, 20, found));
    }

    /** DoneDispatch2 20: the feed's answer. */
    static void handleCheckResponse(Context context, Found found, String body, Exception error) {
        try {
            JSONObject feed = new JSONObject(body);
            int versionCode = feed.getInt("versionCode");
            String url = feed.getString("url");
            // Both a strictly higher version and a url under the feed's own host prefix are
            // needed; for example, feed 42 against installed 41 reports 42, while 41 against
            // 41 reports 0.
            if (versionCode > current(context) && url.startsWith("https://updates.example/")) {
                found.found(versionCode, feed.optString("versionName", ""), url,
                        feed.optString("notes", ""));
                return;
            }
            found.found(0, "", null, "");
        } catch (Exception e) {
            found.found(0, "", null, "");
        }
    }

    /** ParamRunnable (any other kind): how far the download is. */
    static void reportProgress(Progress progress, int percent) {
        progress.at("Downloading the update\u2026 " + percent + "%");
    }

    /** ProgressRunner 0: the APK is written and the session committed. */
    static void showInstalling(Progress progress) { progress.at("Installing\u2026"); }

    /** ProgressRunner (any other kind): the download or the session failed. */
    static void showInstallFailed(Progress progress) {
        progress.at("Couldn't download the update. Check your connection and try again.");
    }

    /**
     * Shorthand that sends the session result to InstallReceiver rather than to MainActivity.
     */
    public static void install(Context context, String url, boolean quietOnly, Progress progress) {
        install(context, url, quietOnly, false, progress);
    }

    // Downloads the APK at url into an installer session and commits it.
    // quietOnly: only when silent installs are allowed. reportToActivity:
    // the result reopens MainActivity with DONE instead of InstallReceiver.
    public static void install(Context context, String url, boolean quietOnly,
            boolean reportToActivity, Progress progress) {
        // && binds tighter than ||, so this returns while an install is already running, or when
        // quietOnly is set and silent installs are unavailable; in both cases progress is never
        // called.
        if (busy || quietOnly && !quiet(context)) {
            return;
        }
        busy = true;
        // From here on the application context is used, because the worker and the later status
        // delivery can outlast the context that was passed in.
        Context app = context.getApplicationContext();
        // This first message runs on the caller's thread before any work starts; later messages
        // are posted through Net.MAIN.
        progress.at("Downloading the update\u2026");
        Net.POOL.execute(() -> {
            try {
                PackageInstaller installer = app.getPackageManager().getPackageInstaller();
                // The session replaces the whole APK and is tied to this app's own package name.
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(app.getPackageName());
                // Requesting no user action is only a request; the installer can still answer
                // STATUS_PENDING_USER_ACTION, and InstallReceiver handles that answer.
                if (Build.VERSION.SDK_INT >= 31) {
                    params.setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                }
                // The session id also serves as the PendingIntent request code below, so each
                // session gets its own PendingIntent.
                int id = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Net.route(url)).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    // getContentLengthLong is -1 when the server sends no length, and openWrite
                    // then receives -1 as an unknown size.
                    long total = connection.getContentLengthLong();
                    try {
                        try (InputStream in = connection.getInputStream()) {
                            long written = 0L;
                            long size = total > 0L ? total : -1L;
                            try (OutputStream out = session.openWrite("update.apk", 0L, size)) {
                                byte[] buffer = new byte[65536];
                                long reported = 0L;
                                while (true) {
                                    int read = in.read(buffer);
                                    // At end of stream read returns -1, and with a non-empty
                                    // buffer it never returns 0, so this check ends the loop only
                                    // at the end of the data.
                                    if (read <= 0) {
                                        break;
                                    }
                                    out.write(buffer, 0, read);
                                    written += read;
                                    // Report about every 5% of a known size.
                                    if (total > 0L && written - reported > total / 20L) {
                                        // Computed into a local so that the posted lambda shows
                                        // this iteration's value.
                                        int percent = (int) (100L * written / total);
                                        Net.MAIN.post(new ParamRunnable(progress, percent, 2));
                                        reported = written;
                                    }
                                }
                                // Flushes the written bytes to storage before the stream closes
                                // and the session is committed.
                                session.fsync(out);
                            }
                        }
                    } catch (Throwable t) {
                        // The connection is disconnected on both the error and the normal path,
                        // and the error is rethrown to the outer catch, which reports the failure.
                        connection.disconnect();
                        throw t;
                    }
                    connection.disconnect();
                    // The outcome of the commit arrives later through the PendingIntent, not here.
                    Net.MAIN.post(new ProgressRunner(progress, 0));
                    if (reportToActivity) {
                        // FLAG_MUTABLE lets the installer add status extras to the intent.
                        // SINGLE_TOP with CLEAR_TOP delivers the result to an existing
                        // MainActivity instead of stacking a new one.
                        session.commit(PendingIntent.getActivity(app, id,
                                new Intent(app, MainActivity.class).setAction(DONE)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                                .getIntentSender());
                    } else {
                        // The receiver is registered before commit, so the status broadcast cannot
                        // arrive before anyone is listening; setPackage keeps the intent inside
                        // this app.
                        String action = app.getPackageName() + ".UPDATE_STATUS";
                        // RECEIVER_NOT_EXPORTED exists only from API 33; older versions pass no
                        // flags.
                        app.registerReceiver(new InstallReceiver(quietOnly, app, id, progress),
                                new IntentFilter(action),
                                Build.VERSION.SDK_INT >= 33 ? Context.RECEIVER_NOT_EXPORTED : 0);
                        session.commit(PendingIntent.getBroadcast(app, id,
                                new Intent(action).setPackage(app.getPackageName()),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                                .getIntentSender());
                    }
                } catch (Exception e) {
                    installer.abandonSession(id);
                    throw e;
                }
                // After a commit, busy is left set here; only done() or the failure path below
                // clears it.
                return;
            } catch (Exception ignore) {
                // reported below
            }
            // Reached only through an exception from session creation, the download or the commit.
            busy = false;
            Net.MAIN.post(new ProgressRunner(progress, 1));
        });
    }

    // Registers the periodic background check (every 3 h, any network)
    // unless it is already pending.
    public static void schedule(Context context) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // Skips scheduling when job JOB is already pending, so calling this on every launch
            // keeps the existing period running.
            if (scheduler != null && scheduler.getPendingJob(JOB) == null) {
                // 10800000 ms is 3 h, with a 3600000 ms (1 h) flex window; setPersisted keeps the
                // job across reboots.
                scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, Job.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(10800000L, 3600000L).setPersisted(true).build());
            }
        } catch (Exception ignore) {}
    }

    /**
     * versionCode 0 with a null url means no newer build was found.
     */
    public interface Found {
        void found(int versionCode, String versionName, String url, String notes);
    }

    public interface Progress {
        void at(String text);
    }

    // Background check; installs quietly while the app isn't showing.
    public static final class Job extends JobService {

        @Override
        public boolean onStartJob(JobParameters parameters) {
            // Otherwise returns false, so the system treats this run as already finished.
            if (!Updater.onScreen && Updater.quiet(this)) {
                Updater.check(getApplicationContext(), new CallbackForwarder(this, 17, parameters));
                // true tells the system the work continues until jobFinished is called.
                return true;
            }
            return false;
        }

        /** CallbackForwarder (Updater.Found): the check's answer; a newer build installs quietly. */
        static void startInstallFromJob(Job job, JobParameters parameters, int versionCode, String versionName, String url, String notes) {
            // onScreen is read again because check completes asynchronously, and the UI may have
            // opened in the meantime.
            if (url != null && !Updater.onScreen) {
                // Progress text is dropped because no UI is showing.
                Updater.install(job.getApplicationContext(), url, true, new DispatchFmt(0));
                // Ends the job two minutes later.
                Net.MAIN.postDelayed(new MultiRunner(job, 11, parameters), 120000L);
                return;
            }
            finishJob(job, parameters);
        }

        /** MultiRunner (any other kind): this run is over. */
        static void finishJob(Job job, JobParameters parameters) { job.jobFinished(parameters, false); }

        /** DispatchFmt (any other kind): the quiet install's progress, which no one sees. */
        static void doNothing(String text) {}

        @Override
        public boolean onStopJob(JobParameters parameters) {
            // false means a stopped run is not retried; the periodic schedule itself stays in
            // place.
            return false;
        }
    }
}
