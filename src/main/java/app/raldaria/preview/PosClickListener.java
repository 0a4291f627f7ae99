/*
 * Click listener bound to an activity, a coin and one position. Kind 0 sends the click to
 * MainActivity.onPositionClick, 1 to Positions.onHeldClick, and any other value to
 * Positions.onRowClick. Each receives all three plus the clicked view.
 */
package app.raldaria.preview;

import android.view.View;

public final class PosClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Coin coin;
    public final Book.Pos pos;

    public PosClickListener(MainActivity activity, Coin coin, Book.Pos pos, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.coin = coin;
        this.pos = pos;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                 MainActivity.onPositionClick(activity, coin, pos, v);
                 break;
            case 1:
                 Positions.onHeldClick(activity, coin, pos, v);
                 break;
            default:
                 Positions.onRowClick(activity, coin, pos, v);
                 break;
        }
    }
}
