/*
 * Routes a total-fetch response to either Creators or Holders, along with the coin, amount view,
 * layout and activity the instance was built with.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class HolderDone implements Net.Done {
    public final int mode;
    public final Coin coin;
    public final TextView view;
    public final LinearLayout layout;
    public final MainActivity activity;

    /**
     * Passing the activity before the layout selects mode 0, the Creators handler.
     */
    public HolderDone(Coin coin, TextView amount, MainActivity activity, LinearLayout layout) {
        mode = 0;
        this.coin = coin;
        this.view = amount;
        this.activity = activity;
        this.layout = layout;
    }

    /**
     * Passing the layout before the activity selects mode 1. The stored values are the same as in
     * mode 0; only the handler differs.
     */
    public HolderDone(Coin coin, TextView amount, LinearLayout layout, MainActivity activity) {
        mode = 1;
        this.coin = coin;
        this.view = amount;
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public final void done(String res, Exception err) {
        // Both handlers get identical arguments in identical order. Any mode other than 0 goes to
        // Holders.
        switch (mode) {
            case 0:
                Creators.onTotalResult(
                    this.coin,
                    this.view,
                    this.layout,
                    this.activity,
                    res,
                    err);
                break;
            default:
                Holders.onTotalResult(
                    this.coin,
                    this.view,
                    this.layout,
                    this.activity,
                    res,
                    err);
                break;
        }
    }
}
