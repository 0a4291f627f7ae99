/*
 * Layout change listener that passes the new and old bounds, with its stored target, to a static
 * handler. Kind 0, the only one built, treats target as a Hero, which re-places its faces when the
 * width changes.
 */
package app.raldaria.preview;

import android.view.View;

public final class PlaceListener implements View.OnLayoutChangeListener {
    public final Object target;
    public final int kind;

    public PlaceListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        // Only kind 0 exists, so every kind reaches the Hero handler.
        Hero.applyLayoutChange((Hero) target, v, l, t, r, b, ol, ot, or, ob);
    }
}
