/*
 * Receives the network result for a clan board row and forwards it, with the row's index, label,
 * layout and activity, to either onLoadResult or onQuietResult.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

public final class ClanDone implements Net.Done {
    public final int mode;
    public final int index;
    public final String label;
    public final LinearLayout layout;
    public final MainActivity activity;

    /**
     * Putting the activity first selects mode 0, ClanBoard.onLoadResult.
     */
    public ClanDone(MainActivity activity, LinearLayout refsRow, int index, String label) {
        mode = 0;
        this.activity = activity;
        this.layout = refsRow;
        this.index = index;
        this.label = label;
    }

    /**
     * Putting the index first selects mode 1, ClanBoard.onQuietResult. The stored values are the
     * same as in mode 0.
     */
    public ClanDone(int index, String label, LinearLayout row, MainActivity activity) {
        mode = 1;
        this.index = index;
        this.label = label;
        this.layout = row;
        this.activity = activity;
    }

    @Override
    public void done(String body, Exception err) {
        // Any mode other than 0 goes to onQuietResult. Both handlers receive the same arguments in
        // the same order.
        if (mode == 0) {
            ClanBoard.onLoadResult(
                index,
                label,
                layout,
                activity,
                body,
                err);
        } else {
            ClanBoard.onQuietResult(
                index,
                label,
                layout,
                activity,
                body,
                err);
        }
    }
}
