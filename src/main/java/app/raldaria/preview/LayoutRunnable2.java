/*
 * Packs a LinearLayout and the MainActivity into a Runnable that, when run, hands both to one of
 * seven static refresh or dismiss routines chosen by kind. ClickDispatcher2 kind 0 passes an
 * instance of this class to AppFeel.runOfferAction.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

public final class LayoutRunnable2 implements Runnable {

    public final MainActivity activity;

    public final LinearLayout layout;

    // Selects which handler run() forwards to.
    public final int kind;

    /**
     * The two-argument form always sets kind to 0, so run() dismisses the offer. Use the
     * three-argument form for any other routine.
     */
    public LayoutRunnable2(LinearLayout layout, MainActivity activity) {
        kind = 0;
        this.layout = layout;
        this.activity = activity;
    }

    public LayoutRunnable2(MainActivity activity, LinearLayout layout, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final void run() {
        // Any kind outside 0 to 5 falls through to the default, so both 6 and -1 reach
        // MainActivity.paintCopyRender.
        switch (kind) {
            case 0: {
                AppFeel.dismissOffer(layout, activity);
                break;
            }
            case 1: {
                BarStyle.repaintBar(layout, activity);
                break;
            }
            case 2: {
                Dm.refreshList(layout, activity);
                break;
            }
            case 3: {
                Dm.reloadList(layout, activity);
                break;
            }
            case 4: {
                Socials.refreshRows(layout, activity);
                break;
            }
            case 5: {
                Tracked.refreshAll(layout, activity);
                break;
            }
            default: {
                MainActivity.paintCopyRender(layout, activity);
            }
        }
    }

}
