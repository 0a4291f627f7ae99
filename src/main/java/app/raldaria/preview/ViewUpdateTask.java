/*
 * A Runnable that hands a container and a TextView to one of two Picks routines: mode 0 runs
 * floatUp2, and every other value runs followers2.
 */
package app.raldaria.preview;

import android.view.ViewGroup;
import android.widget.TextView;

public final class ViewUpdateTask implements Runnable {
    public final ViewGroup container; public final TextView reveal;
    public final int mode;
    public ViewUpdateTask(ViewGroup container, TextView reveal, int mode) {
        this.mode = mode; this.container = container; this.reveal = reveal; }
    @Override public final void run() {
        switch (mode) {
            // The local is only an alias of reveal, so both branches pass the same two fields in
            // the same order.
            case 0: { final TextView shown = reveal;
                Picks.floatUp2(container, shown); break; }
            default: Picks.followers2(container, reveal); break; } } }
