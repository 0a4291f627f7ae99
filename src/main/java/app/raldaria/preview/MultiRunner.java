/*
 * Bundles two untyped values with a case number so one Runnable class can stand for many
 * two-argument static calls. run casts first and second to the types its case expects, so the
 * caller must pair each number with matching objects. A mismatch fails with ClassCastException
 * only when run executes, not at construction. Cases 0 to 10 are listed explicitly. Note that the
 * constructor takes the case number between the two values.
 */
package app.raldaria.preview;

import android.app.job.JobParameters;
import android.view.View;
import android.widget.ScrollView;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import org.json.JSONObject;

/** Runs the work chosen by case number on the two captured values. */
public final class MultiRunner implements Runnable {
    public final int n;
    public final Object first, second;
    public MultiRunner(Object first, int n, Object second) { this.n = n; this.first = first; this.second = second; }
    @Override public final void run() {
        switch (n) {
            case 0:
                Picks$Typing$1.deliver((Picks.Typing.On) first, (JSONObject) second);
                break;
            case 1:
                Sync.saveThesis((String) first, (String) second);
                break;
            case 2:
                Trader.deliverFounderRank((String) first, (IntConsumer) second);
                break;
            case 3:
                InstallReceiver.report((Updater.Progress) first, (String) second);
                break;
            case 4:
                Alerts.Job.finishJob((Alerts.Job) first, (JobParameters) second);
                break;
            case 5:
                MainActivity.openCoinTapped((MainActivity) first, (View) second);
                break;
            case 6:
                MainActivity.coinToolsRun((long[]) first, (Runnable[]) second);
                break;
            case 7:
                MainActivity.paintCopyPanel((MainActivity) first, (Runnable) second);
                break;
            case 8:
                MainActivity.loadBoardNow((MainActivity) first, (boolean[]) second);
                break;
            case 9:
                MainActivity.coinToolsDispatch((long[]) first, (DispatchRunnable) second);
                break;
            case 10:
                MainActivity.openCoinScroll((ScrollView) first, (IntSupplier) second);
                break;
            // Any number outside 0 to 10 lands here and needs an Updater.Job first and a
            // JobParameters second.
            default:
                Updater.Job.finishJob((Updater.Job) first, (JobParameters) second);
                break;
        }
    }
}
