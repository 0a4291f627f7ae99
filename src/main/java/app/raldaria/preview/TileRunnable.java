/*
 * Runnable that captures eight values for a screen refresh and, when run, forwards them to one of
 * four static routines: a coin screen update, a month grid refresh, a price check or a tour card
 * render. Each constructor fixes kind and fills the slots. The typed fields activity, layout and
 * view are shared by every kind, while coin, grid, actions, tiles and feet are Object and change
 * type with kind.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class TileRunnable implements Runnable {

    public final MainActivity activity;

    public final LinearLayout layout;

    /**
     * A Coin only for kind 0; kinds 1 to 3 store an int[] here.
     */
    public final Object coin;

    public final TextView view;

    /**
     * Holds a DispatchRunnable, a Month.Grid, an ArrayList or a TextView for kinds 0 to 3, in that
     * order.
     */
    public final Object grid;

    /**
     * A Runnable array for kinds 0 to 2; kind 3 stores a TextView here.
     */
    public final Object actions;

    /**
     * Holds CoinTop.Tiles, a TextView, a double[] or a View[] for kinds 0 to 3, in that order.
     */
    public final Object tiles;

    /**
     * A CoinTop.Foot[] for kind 0, a TextView for kinds 1 and 3, and a LinearLayout for kind 2.
     */
    public final Object feet;

    // Selects which handler run() forwards to and how the fields are cast.
    public final int kind;

    public TileRunnable(MainActivity activity,
                        Coin coin,
                        TextView view,
                        DispatchRunnable grid,
                        Runnable[] actions,
                        LinearLayout layout,
                        CoinTop.Tiles tiles,
                        CoinTop.Foot[] feet) {
        kind = 0;
        this.activity = activity;
        this.coin = coin;
        this.view = view;
        this.grid = grid;
        this.actions = actions;
        this.layout = layout;
        this.tiles = tiles;
        this.feet = feet;
    }

    /**
     * Always sets kind 1, for Month.refreshMonth. Three TextViews go into view, tiles and feet.
     */
    public TileRunnable(MainActivity activity,
                        int[] coin,
                        Month.Grid grid,
                        TextView view,
                        TextView tiles,
                        TextView feet,
                        LinearLayout layout,
                        Runnable[] actions) {
        kind = 1;
        this.activity = activity;
        this.coin = coin;
        this.grid = grid;
        this.view = view;
        this.tiles = tiles;
        this.feet = feet;
        this.layout = layout;
        this.actions = actions;
    }

    /**
     * Always sets kind 2. Both this and the kind 3 constructor start with an int[], so they are
     * told apart by this one's ArrayList and double[] parameters.
     */
    public TileRunnable(int[] coin,
                        ArrayList grid,
                        LinearLayout layout,
                        TextView view,
                        double[] tiles,
                        MainActivity activity,
                        LinearLayout feet,
                        Runnable[] actions) {
        kind = 2;
        this.coin = coin;
        this.grid = grid;
        this.layout = layout;
        this.view = view;
        this.tiles = tiles;
        this.activity = activity;
        this.feet = feet;
        this.actions = actions;
    }

    /**
     * Always sets kind 3, which run() handles in its default branch.
     */
    public TileRunnable(int[] coin,
                        TextView view,
                        TextView grid,
                        TextView actions,
                        View[] tiles,
                        MainActivity activity,
                        TextView feet,
                        LinearLayout layout) {
        kind = 3;
        this.coin = coin;
        this.view = view;
        this.grid = grid;
        this.actions = actions;
        this.tiles = tiles;
        this.activity = activity;
        this.feet = feet;
        this.layout = layout;
    }

    @Override
    public final void run() {
        // The casts rely on the kind set by the constructor. Kind 3 and any value outside 0 to 2
        // reach Tour.renderCard.
        switch (kind) {
            case 0: {
                final CoinTop.Tiles tiles =
                        (CoinTop.Tiles) this.tiles;
                final CoinTop.Foot[] feet =
                        (CoinTop.Foot[]) this.feet;
                MainActivity.openCoinUpdate(activity,
                        (Coin) coin,
                        view,
                        (DispatchRunnable) grid,
                        (Runnable[]) actions,
                        layout,
                        tiles,
                        feet);
                break;
            }
            case 1: {
                Month.refreshMonth(activity,
                        (int[]) coin,
                        (Month.Grid) grid,
                        view,
                        (TextView) tiles,
                        (TextView) feet,
                        layout,
                        (Runnable[]) actions);
                break;
            }
            case 2: {
                Pages.runPriceCheck(
                        (int[]) coin,
                        (ArrayList) grid,
                        layout,
                        view,
                        (double[]) tiles,
                        activity,
                        (LinearLayout) feet,
                        (Runnable[]) actions);
                break;
            }
            default: {
                Tour.renderCard((int[]) coin,
                        this.view,
                        (TextView) grid,
                        (TextView) actions,
                        (View[]) this.tiles,
                        activity,
                        (TextView) feet,
                        this.layout);
            }
        }
    }

}
