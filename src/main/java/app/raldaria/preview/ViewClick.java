/*
 * Routes a row click to one of four MainActivity handlers, each of which receives the clicked view
 * as its last argument. Three constructors fill an activity slot and three untyped slots whose
 * contents change with kind. The kind 1 and kind 2 constructors set kind themselves, while the
 * generic one takes it from the caller and serves kinds 0 and 3.
 */
package app.raldaria.preview;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ViewClick implements View.OnClickListener {
    public final int kind;
    public final Object activity;
    public final View obj1;
    public final Object obj3;
    public final Object obj2;

    /**
     * host is typed only as KeyEvent.Callback, which both views and activities implement. That
     * lets it hold the HorizontalScrollView that kind 0 casts to or the MainActivity that kind 3
     * casts to.
     */
    public ViewClick(KeyEvent.Callback host, View view, Object target, Object extra, int kind) {
        this.kind = kind;
        this.activity = host;
        this.obj1 = view;
        this.obj3 = target;
        this.obj2 = extra;
    }

    public ViewClick(MainActivity activity, LinearLayout height, TextView openRow, FrameLayout holder) {
        kind = 1;
        this.activity = activity;
        this.obj1 = height;
        this.obj2 = openRow;
        this.obj3 = holder;
    }

    /**
     * Kind 2 stores a boolean array in the activity slot, and onClick casts it back to boolean[]
     * for editExitsClick.
     */
    public ViewClick(boolean[] sub, TextView st, EditText et, EditText other) {
        kind = 2;
        this.activity = sub;
        this.obj2 = st;
        this.obj1 = et;
        this.obj3 = other;
    }

    @Override
    public final void onClick(View row) {
        switch (kind) {
            case 0:
                MainActivity.scrollTabsClick((HorizontalScrollView) activity, (HorizontalScrollView) obj1, (HorizontalScrollView) obj3, (TextView) obj2, row);
                break;
            case 1:
                MainActivity.openCoinTabs((MainActivity) activity, (LinearLayout) obj1, (TextView) obj2, (FrameLayout) obj3, row);
                break;
            case 2:
                MainActivity.editExitsClick((boolean[]) activity, (TextView) obj2, (EditText) obj1, (EditText) obj3, row);
                break;
            default:
                // Kind 3 reads obj3 as a String and obj2 as a Runnable, so the generic
                // constructor must receive the String as target and the action as extra.
                MainActivity.saveInputClick((MainActivity) activity, (EditText) obj1, (String) obj3, (Runnable) obj2, row);
                break;
        }
    }
}
