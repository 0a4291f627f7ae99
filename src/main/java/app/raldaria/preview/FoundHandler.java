/*
 * Captures an activity and an index so that a found coin and its flag reach
 * MainActivity.openClosedCoinClick together with that index.
 */
package app.raldaria.preview;

public final class FoundHandler implements AppFeel.Found {
    public final MainActivity activity;
    public final int index;

    public FoundHandler(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void got(Coin coin, boolean z) {
        MainActivity.openClosedCoinClick(activity, coin, z, index);
    }
}
