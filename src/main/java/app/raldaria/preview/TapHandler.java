/*
 * Forwards a click to one of two MainActivity trading handlers, together with the stored activity
 * and MultiRunnable item.
 */
package app.raldaria.preview;

import android.view.View;

public final class TapHandler implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final MultiRunnable item;

    public TapHandler(MainActivity activity, MultiRunnable item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        // Mode 0 calls fillTradingTap and any other mode calls fillTradingClick. Both receive the
        // clicked view.
        switch (mode) {
            case 0:
                MainActivity.fillTradingTap(
                        this.activity,
                        this.item,
                        v);
                break;
            default:
                MainActivity.fillTradingClick(
                        this.activity,
                        this.item,
                        v);
                break;
        }
    }
}
