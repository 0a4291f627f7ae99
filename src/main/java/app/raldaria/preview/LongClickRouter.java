/*
 * Routes a long press on a coin row to one of three MainActivity handlers, picked by kind; every
 * value other than 0 and 1 uses the last.
 */
package app.raldaria.preview;

import android.view.View;

/** Long-click listener that forwards to one of several row handlers for a coin, chosen by {@link #kind}. */
public final class LongClickRouter implements View.OnLongClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Coin coin;

    public LongClickRouter(MainActivity a, Coin te, int kind) {
        this.kind = kind;
        this.activity = a;
        this.coin = te;
    }

    /**
     * The handler's boolean is returned unchanged, and it tells Android whether the press was
     * consumed.
     */
    @Override public boolean onLongClick(View view) {
        return switch (kind) {
            case 0 ->   MainActivity.boardRowTouch(activity, coin, view);
            case 1 ->   MainActivity.boardRowClick2(activity, coin, view);
            default -> MainActivity.coinRowCheck(activity, coin, view);
        };
    }
}
