/*
 * Forwards scroll changes to one of two static MainActivity handlers. It puts the activity and a
 * captured ScrollView ahead of the event's view and its new and old coordinates.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.ScrollView;

public final class ScrollListener implements View.OnScrollChangeListener {

    public final MainActivity activity;

    public final ScrollView scroll;

    // Selects which handler onScrollChange() forwards to.
    public final int kind;

    public ScrollListener(MainActivity activity,
                   ScrollView scroll,
                   int kind) {
        this.kind = kind;
        this.activity = activity;
        this.scroll = scroll;
    }

    @Override
    public final void onScrollChange(View scroller, int x, int y, int oldX, int oldY) {
        // kind 0 reaches buildTrenchesScroll and every other value reaches runBuildHomeScroll.
        // Both receive the stored ScrollView and the view that fired the event as separate
        // arguments.
        switch (kind) {
            case 0: {
                MainActivity.buildTrenchesScroll(activity,
                        scroll,
                        scroller,
                        x,
                        y,
                        oldX,
                        oldY);
                break;
            }
            default: {
                MainActivity.runBuildHomeScroll(activity,
                        scroll,
                        scroller,
                        x,
                        y,
                        oldX,
                        oldY);
            }
        }
    }

}
