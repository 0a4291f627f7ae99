/*
 * Captures an activity, a name array, a list and a string grid. On click it hands them, plus the
 * clicked view, to a MainActivity journal handler.
 */
package app.raldaria.preview;

import android.view.View;

import java.util.ArrayList;

// Click listener forwarding to one of two MainActivity handlers, by kind:
// 0 → MainActivity::fillJournalRows, otherwise MainActivity::fillJournalClick.
public final class ListClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String[] names;
    public final ArrayList list;
    public final String[][] grid;

    /**
     * The selector is the last argument. The same captured arrays and list are shared with
     * whichever handler runs, not copied.
     */
    public ListClickListener(MainActivity mainActivity, String[] strArr,
                             ArrayList arrayList, String[][] strArr2, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.names = strArr;
        this.list = arrayList;
        this.grid = strArr2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only kind 0 reaches fillJournalRows. Every other value, not just 1, goes to
        // fillJournalClick.
        switch (this.kind) {
            case 0:
                MainActivity.fillJournalRows(this.activity, this.names, this.list, this.grid, view);
                return;
            default:
                MainActivity.fillJournalClick(this.activity, this.names, this.list, this.grid, view);
                return;
        }
    }
}
