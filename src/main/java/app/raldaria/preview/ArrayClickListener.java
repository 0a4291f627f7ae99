/*
 * A click listener carrying the activity and an argument array: kind 0 opens the coin through
 * Month, and any other kind goes to the grid cell handler.
 */
package app.raldaria.preview;

import android.view.View;

public final class ArrayClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object[] args;
    public ArrayClickListener(MainActivity activity, Object[] args, int kind) { this.kind = kind; this.activity = activity; this.args = args; }
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0 -> Month.openCoinMint(activity, args, view);
            default -> PagesGrid.onCellClick(activity, args, view);
        }
    }
}
