/*
 * Click listener that forwards its captured data, labels, items, activity, table and holder, plus
 * the clicked view, to a CopyMore handler chosen by mode.
 */
package app.raldaria.preview;

import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

public final class CopyClickListener implements View.OnClickListener {
    public final int mode;
    public final JSONObject data;
    public final String[] labels;
    public final ArrayList items;
    public final MainActivity activity;
    public final String[][] table;
    public final Runnable holder;

    /**
     * Mode comes from the caller instead of being fixed per constructor. All references are stored
     * exactly as given.
     */
    public CopyClickListener(JSONObject data, String[] labels, ArrayList items, MainActivity activity, String[][] table, Runnable holder, int mode) {
        super();
        this.mode = mode;
        this.data = data;
        this.labels = labels;
        this.items = items;
        this.activity = activity;
        this.table = table;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        // Mode 0 routes to onPrimaryClick; every other value, not only 1, routes to
        // onSecondaryClick.
        if(this.mode != 0) {
            CopyMore.onSecondaryClick(this.data, this.labels, this.items, this.activity, this.table, this.holder, v);
            return;
        }

        CopyMore.onPrimaryClick(this.data, this.labels, this.items, this.activity, this.table, this.holder, v);
    }
}
