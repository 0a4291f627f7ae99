/*
 * A long-press listener whose two untyped fields are cast according to mode. Mode 0 reads a
 * MainActivity and a LinearLayout for BarStyle.pickEdgeColour, and any other mode reads a Launch
 * and a String for Launch.openCoinLink.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;

public final class LongClickHandler2 implements View.OnLongClickListener {
    public final Object source; public final Object target; public final int mode;
    public LongClickHandler2(Object source, int mode, Object target) { this.mode = mode; this.source = source; this.target = target; }
    /**
     * The chosen handler's boolean is returned unchanged, so that handler decides whether the long
     * press counts as consumed.
     */
    @Override public final boolean onLongClick(View v) {
        switch (mode) {
            case 0: return BarStyle.pickEdgeColour((MainActivity) source, (LinearLayout) target, v);
            default: return Launch.openCoinLink((Launch) source, (String) target, v); } } }
