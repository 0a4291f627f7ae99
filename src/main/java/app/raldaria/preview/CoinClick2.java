/*
 * A click listener bound to one activity, coin and label. Kind 0 sends the click to
 * Compare.pickAndOpen and every other kind to MainActivity.folderSheetClick, both receiving the
 * clicked view.
 */
package app.raldaria.preview;

/** Click listener for a coin, chosen by kind. */
public final class CoinClick2 implements android.view.View.OnClickListener {
    public final int kind;
    public final Coin coin;
    public final MainActivity activity;
    public final String viewLabel;
    public CoinClick2(MainActivity activity, Coin coin, int kind, String viewLabel) {
        this.kind = kind;
        this.coin = coin;
        this.activity = activity;
        this.viewLabel = viewLabel;
    }

    @Override
    public void onClick(android.view.View v) {
        if (kind == 0) {
            Compare.pickAndOpen(activity, coin, viewLabel, v);
        } else {
            MainActivity.folderSheetClick(activity, coin, viewLabel, v);
        }
    }
}
