/*
 * Binds an activity and one JSON row to a click listener. On click, kind picks one of five static
 * handlers, and each receives the activity, the row and the clicked view.
 */
package app.raldaria.preview;

import android.view.View;

import org.json.JSONObject;

public final class ObjectClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final JSONObject row;

    public ObjectClickListener(MainActivity activity, JSONObject row, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.row = row;
    }

    @Override
    public void onClick(View v) {
        // Kinds 0 and 1 go to Clans, 2 and 3 to MainActivity. Any value outside 0 to 3 behaves as
        // kind 4.
        switch (kind) {
            case 0:
                 Clans.openRow(activity, row, v);
                 break;
            case 1:
                 Clans.openRowMenu(activity, row, v);
                 break;
            case 2:
                 MainActivity.onEntryClick(activity, row, v);
                 break;
            case 3:
                 MainActivity.onEntryOpenClick(activity, row, v);
                 break;
            default:
                 MainActivity.onEntryActionClick(activity, row, v);
                 break;
        }
    }
}
