/*
 * Passes a click, with a list and an index into it, either to a line-colour picker or to a handler
 * for closed rows.
 */
package app.raldaria.preview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ListClick implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final int index;
    public final List items;

    /**
     * Always kind 0: the index and the theme list go to Account.setLineColor.
     */
    public ListClick(MainActivity activity, int idx, ArrayList themes) {
        this.kind = 0;
        this.activity = activity;
        this.index = idx;
        this.items = themes;
    }

    /**
     * Always kind 1. The list comes before the position, the reverse of the other constructor, and
     * both go to closedRowClick.
     */
    public ListClick(MainActivity activity, List rows, int pos) {
        this.kind = 1;
        this.activity = activity;
        this.items = rows;
        this.index = pos;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                Account.setLineColor(activity, index, (ArrayList) items, v);
                break;
            default:
                MainActivity.closedRowClick(activity, index, items, v);
                break;
        }
    }
}
