/*
 * Defers one of four Alerts runs, each given the same context, item list and callback: kind 0 runs
 * account, 1 crowd, 2 jumps, and any other kind whales. All fields are final, so the target and
 * its arguments are fixed at construction and every run() repeats the same call.
 */
package app.raldaria.preview;

import android.content.Context;

import java.util.List;

public final class AlertRunnable implements Runnable {
    public final int kind;
    public final Context context;
    public final List items;
    public final Runnable callback;

    public AlertRunnable(Context context, List items, int kind, Runnable callback) {
        this.kind = kind;
        this.context = context;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Runnable callback = this.callback;
                Alerts.runAccount(context, items, callback);
                return;
            }
            case 1: {
                Runnable callback = this.callback;
                Alerts.runCrowd(context, items, callback);
                return;
            }
            case 2: {
                Runnable callback = this.callback;
                Alerts.runJumps(context, items, callback);
                return;
            }
            default: {
                Runnable callback = this.callback;
                Alerts.runWhales(context, items, callback);
            }
        }
    }
}
