/*
 * Carries one target and one int into a deferred call, casting the target by kind: 0 to TextView
 * for Picks.showCount, 1 to ScrollView for Store.scrollTo, and any other kind to Updater.Progress.
 * A target of the wrong type fails only when run() casts it.
 */
package app.raldaria.preview;

import android.widget.ScrollView;
import android.widget.TextView;

public final class ParamRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public ParamRunnable(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Picks.showCount((TextView) target, value);
                return;
            case 1:
                Store.scrollTo((ScrollView) target, value);
                return;
            default:
                Updater.reportProgress((Updater.Progress) target, value);
        }
    }
}
