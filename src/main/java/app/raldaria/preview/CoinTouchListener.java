/*
 * Routes touch events on coin rows to one of three static handlers in MainActivity. It passes the
 * bound activity and coin along with the view and event.
 */
package app.raldaria.preview;

import android.view.MotionEvent;
import android.view.View;

public final class CoinTouchListener implements View.OnTouchListener {
    // kind: 0 = MainActivity.boardRowTouch2, 1 = MainActivity.boardRowTouch, other = MainActivity.coinRowTouch
    public final int kind;  public final MainActivity activity;  public final Coin coin;

    public CoinTouchListener(MainActivity activity, Coin coin, int kind) {
        this.kind = kind;
        this.activity = activity;  this.coin = coin;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        // The handler's boolean is returned unchanged, so it decides whether the touch is
        // consumed. Every kind other than 0 or 1 takes the default.
        switch (kind) {
            case 0: {
                return MainActivity.boardRowTouch2(activity, coin, v, e);
            }
            case 1: {
                return MainActivity.boardRowTouch(activity, coin, v, e);
            }
            default: {
                return MainActivity.coinRowTouch(activity, coin, v, e);
            }
        }
    }
}
