/*
 * Holds a ViewGroup and two views, and its static placeViews() passes them straight to
 * Picks.runGlide(). As a layout listener, it ignores passes with no width; on the first
 * positive width it unregisters itself so it fires once, then posts a TaskRunnable built from the same
 * three views.
 */
package app.raldaria.preview;

import android.view.View;
import android.view.ViewGroup;

// Waits for the first layout with a non-zero width, then posts the follow-up task for the captured views.
class PickListHelper implements View.OnLayoutChangeListener {
    final ViewGroup g; final View f, l;

    public PickListHelper(ViewGroup g, View f, View l) { this.g = g; this.f = f; this.l = l; }

    public static void placeViews(ViewGroup g, View f, View l) { doGlide(g, f, l); }

    private static void doGlide(ViewGroup g, View f, View l) { Picks.runGlide(g, f, l); }

    @Override public void onLayoutChange(View v, int a, int b, int c, int d, int oa, int ob, int oc, int od) {
        // a and c are the new left and right edges, so c - a is the laid-out width.
        if (c - a <= 0) return;
        v.removeOnLayoutChangeListener(this);
        v.post(new TaskRunnable(g, f, l, 28));
    }
}
