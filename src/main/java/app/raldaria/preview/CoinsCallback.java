/*
 * Coins callback that receives a list and forwards it with a wrapped Coins callback, the activity
 * and a key. The constructor overload picks the route: activity-first sets mode 1 and calls
 * MainActivity.runPaintRecent, while callback-first sets mode 0 and calls
 * AppFeel.deliverViewedCoins.
 */
package app.raldaria.preview;

import java.util.List;

public final class CoinsCallback implements MainActivity.Coins {
    public final int mode;
    public final MainActivity.Coins callback;
    public final MainActivity activity;
    public final String key;

    public CoinsCallback(MainActivity activity, MainActivity.Coins callback, String key) {
        super();
        this.mode = 1;
        this.activity = activity;
        this.callback = callback;
        this.key = key;
    }

    public CoinsCallback(MainActivity.Coins callback, MainActivity activity, String key) {
        super();
        this.mode = 0;
        this.callback = callback;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void got(List list) {
        if(this.mode != 0) {
            MainActivity.runPaintRecent(this.callback, this.activity, this.key, list);
            return;
        }

        AppFeel.deliverViewedCoins(this.callback, this.activity, this.key, list);
    }
}
