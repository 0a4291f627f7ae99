/*
 * A Runnable that passes a view and a container to one of two Picks routines, with the
 * constructor's argument order choosing which routine.
 */
package app.raldaria.preview;

import android.view.View;
import android.view.ViewGroup;

public final class PickViewTask implements Runnable {
    public final View view; public final ViewGroup container;
    public final int mode;
    /**
     * View-first order fixes mode 1 (playTypingIn), and container-first order fixes mode 0
     * (starPop2).
     */
    public PickViewTask(View view, ViewGroup container) {
        this.mode = 1; this.view = view; this.container = container; }
    public PickViewTask(ViewGroup container, View view) {
        this.mode = 0; this.container = container; this.view = view; }
    @Override public final void run() {
        switch (mode) {
            // Whichever constructor was used, both routines receive the view before the container.
            case 0: final View star = view;
                Picks.starPop2(star, container); break;
            default: ViewGroup group = container;
                Picks.playTypingIn(view, group); break; } } }
