/*
 * Routes a click to MainActivity.coinImageClicked when n is 0 and to MainActivity.mintBox for any
 * other n, passing the activity, image view, coin and clicked view unchanged.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.ImageView;

public final class CoinClickListener implements View.OnClickListener {
    public final int n;
    public final MainActivity activity;
    public final ImageView iv;
    public final Coin coin;
    public CoinClickListener(MainActivity activity, ImageView iv, Coin coin, int n) { this.n = n; this.activity = activity; this.iv = iv; this.coin = coin; }
    @Override public final void onClick(View view) {
        switch (n) {
            case 0:
                MainActivity.coinImageClicked(activity, iv, coin, view);
                break;
            default:
                MainActivity.mintBox(activity, iv, coin, view);
                break;
        }
    }
}
