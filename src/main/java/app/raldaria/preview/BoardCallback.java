/*
 * Bundles the clan board's activity, container layout, id array and name array so ClanBoard can be
 * called back from a picker or from pull-to-refresh. The constructor's parameter order fixes the
 * mode, and pick uses that mode to choose between a metric change and a days change.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

/** Clan board callbacks for picks and pull-to-refresh. */
public final class BoardCallback implements MainActivity.Pick, Pull.Refresh {
    public final int mode;
    public final MainActivity activity;
    public final LinearLayout layout;
    public final int[] ids;
    public final String[] names;

    /**
     * Sets mode 2, which pick treats like mode 1 and sends to ClanBoard.onDaysChanged.
     */
    public BoardCallback(MainActivity activity, LinearLayout layout, int[] ids, String[] names) {
        mode = 2;
        this.activity = activity;
        this.layout = layout;
        this.ids = ids;
        this.names = names;
    }

    /**
     * Putting names first selects mode 0, the metric handler.
     */
    public BoardCallback(String[] names, MainActivity activity, LinearLayout layout, int[] ids) {
        mode = 0;
        this.names = names;
        this.activity = activity;
        this.layout = layout;
        this.ids = ids;
    }

    /**
     * Putting ids first selects mode 1, the days handler.
     */
    public BoardCallback(int[] ids, MainActivity activity, LinearLayout layout, String[] names) {
        mode = 1;
        this.ids = ids;
        this.activity = activity;
        this.layout = layout;
        this.names = names;
    }

    @Override
    public void pick(String value) {
        // Only mode 0 reaches onMetricChanged. Every other mode, including 2 from the first
        // constructor, takes the default branch.
        switch (mode) {
            case 0:
                ClanBoard.onMetricChanged(ids, activity, layout, names, value);
                return;
            default:
                ClanBoard.onDaysChanged(ids, activity, layout, names, value);
                return;
        }
    }

    @Override
    public void refresh() {
        // Refresh ignores mode, so all three constructions reload the board the same way.
        ClanBoard.refresh(activity, layout, ids, names);
    }
}
