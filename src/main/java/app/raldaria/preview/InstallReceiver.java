/*
 * One instance is registered for each commit by Updater.install, and it carries that session's id,
 * the quietOnly choice and the progress callback it must answer to. The status and, where present,
 * a confirmation intent or a message arrive as extras on the broadcast.
 */
package app.raldaria.preview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

// Receives the installer session's status. A confirmation the installer
// still needs is shown only while the app is on screen and the install
// wasn't quiet-only; otherwise the session is abandoned. Failures are
// reported through the progress callback.
class InstallReceiver extends BroadcastReceiver {
    final boolean quietOnly; final Context appContext;
    final int id; final Updater.Progress progress;

    public InstallReceiver(boolean quietOnly, Context appContext, int id, Updater.Progress progress) {
        this.quietOnly = quietOnly;
        this.appContext = appContext;
        this.id = id;
        this.progress = progress;
    }

    @Override public void onReceive(Context ctx, Intent in) {
        // A broadcast without a status extra counts as a failure.
        int st = in.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = in.getParcelableExtra(Intent.EXTRA_INTENT);
            // ctx is not an activity, so NEW_TASK is needed to start the confirmation; the
            // receiver stays registered so it can hear the final status after the user responds.
            if (confirm != null && Updater.onScreen && !quietOnly) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(confirm);
            } else {
                // No one to confirm: abandon the session.
                try { appContext.getPackageManager().getPackageInstaller()
                        .abandonSession(id); } catch (Exception ignore) {}
                Updater.done();
                try { ctx.unregisterReceiver(this); } catch (Exception ignore) {}
            }
        } else if (st != PackageInstaller.STATUS_SUCCESS) {
            // When the message is null, the shown text simply ends with a period.
            String msg = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Updater.done();
            Net.MAIN.post(new MultiRunner(progress, 3, "The update didn't install" + (msg != null ? ": " + msg : ".")));
            try { ctx.unregisterReceiver(this); } catch (Exception ignore) {}
        }
    }

    /** MultiRunner 3: a failure's text, on the main thread. */
    static void report(Updater.Progress progress, String text) { progress.at(text); }
}
