/*
 * Wraps a ScrollView and a mode so that a posted Runnable can later run one of two scroll
 * routines, chosen by mode.
 */
package app.raldaria.preview;

import android.widget.ScrollView;

public final class ScrollViewTask implements Runnable {
    public final ScrollView sv;
    public final int mode;
    public ScrollViewTask(ScrollView sv, int mode) {
        this.mode = mode; this.sv = sv; }
    @Override public final void run() {
        switch (mode) {
            // Only mode 0 reaches Dm.scrollToEnd, and every other int, negatives included, falls
            // through to Picks.typingInScroll.
            case 0: Dm.scrollToEnd(sv); break;
            default: Picks.typingInScroll(sv); break; } } }
