/*
 * Click listener that shares one boolean array with MainActivity's sheet handlers and picks the
 * handler by mode. Mode 0 calls onRealSheetTap, 1 calls onMoneySheetTap, and any other value calls
 * moneySheetRefresh.
 */
package app.raldaria.preview;

import android.view.View;

public final class ActivityClickListener2 implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final boolean[] flags;

    public ActivityClickListener2(MainActivity activity, boolean[] flags, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
        this.flags = flags;
    }

    @Override
    public final void onClick(View v) {
        if(this.mode != 0) {
            // Every mode other than 0 and 1, including negatives, falls through to the refresh
            // handler.
            if(this.mode != 1) {
                MainActivity.moneySheetRefresh(this.activity, this.flags, v);
            }
            else {
                MainActivity.onMoneySheetTap(this.activity, this.flags, v);
            }

            return;
        }

        MainActivity.onRealSheetTap(this.activity, this.flags, v);
    }
}
