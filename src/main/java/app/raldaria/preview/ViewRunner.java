/*
 * Defers one of two icon-scanning routines from Picks until run() is called, carrying the view,
 * context, icon, frame, label, group and a callback. The two constructors take the same values and
 * differ only in the order of icon and context. That order alone decides which routine runs, so
 * swapping the arguments at a call site changes the behaviour.
 */
package app.raldaria.preview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class ViewRunner implements Runnable {
    // Set by the constructor used; selects the call made in run().
    public final int kind;
    public final View view;
    public final Context context;
    public final Views.Icon icon;
    public final FrameLayout frame;
    public final TextView label;
    public final ViewGroup group;
    public final Runnable callback;

    public ViewRunner(View view, Context context, Views.Icon icon, FrameLayout frame, TextView label, ViewGroup group, Runnable callback) {
        this.kind = 0;
        this.view = view;
        this.context = context;
        this.icon = icon;
        this.frame = frame;
        this.label = label;
        this.group = group;
        this.callback = callback;
    }

    public ViewRunner(View view, Views.Icon icon, Context context, FrameLayout frame, TextView label, ViewGroup group, Runnable callback) {
        this.kind = 1;
        this.view = view;
        this.icon = icon;
        this.context = context;
        this.frame = frame;
        this.label = label;
        this.group = group;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Picks.scanWithIcon(view, context, icon, frame, label, group, callback);
                return;
            // Kind 1 is the only other value a constructor sets. This branch is reached only
            // through the constructor that takes the icon before the context.
            default:
                Picks.scanIconAlt(view, context, icon, frame, label, group, callback);
                return;
        }
    }
}
