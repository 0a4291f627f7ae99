/*
 * Packs the arguments for one of five static click handlers into shared Object fields and
 * dispatches on kind when the view is clicked. Three constructors fix kind at 2, 3 and 4. The
 * fourth takes kind from its caller, and onClick reads that constructor's fields as the arguments
 * of cases 0 and 1, whose handlers share the same shape.
 */
package app.raldaria.preview;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

// Click listener shared by several screens; kind selects the handler.
public final class ButtonClickListener implements View.OnClickListener {
public final int kind;
public final Object target;
public final Object items;
public final Object host;
public final int value;
public final Object extra;
public ButtonClickListener(EditText input, boolean[] active, double[] base, int side, double[] ref) {
    this.kind = 3;
    this.target = input;
    this.items = active;
    this.host = base;
    this.value = side;
    this.extra = ref;
}
/**
 * Here value holds the mode, items the list and target the int array.
 */
public ButtonClickListener(MainActivity act, SharedPreferences sp, int mode, ArrayList h, int[] proof) {
    this.kind = 4;
    this.host = act;
    this.extra = sp;
    this.value = mode;
    this.items = h;
    this.target = proof;
}
public ButtonClickListener(List items, int ticker, int[] positions, Runnable[] ranges, Runnable[] limits) {
    this.kind = 2;
    this.items = items;
    this.value = ticker;
    this.target = positions;
    this.host = ranges;
    this.extra = limits;
}
/**
 * host is cast to a TextView for kind 0 and to a MainActivity for kind 1; extra is cast to an
 * IntConsumer or a DeferredTask in the same way.
 */
public ButtonClickListener(int[] mark, int ticker, ArrayList calc, KeyEvent.Callback show, Object live, int kind) {
    this.kind = kind;
    this.target = mark;
    this.value = ticker;
    this.items = calc;
    this.host = show;
    this.extra = live;
}
@Override
public final void onClick(View view) {
    switch (kind) {
    case 0:
        Journal.onStar((int[]) target, value, (ArrayList) items, (TextView) host, (IntConsumer) extra, view);
        break;
    case 1:
        Trader.selectThesisFilter((int[]) target, value, (ArrayList) items, (MainActivity) host,
                (DeferredTask) extra, view);
        break;
    case 2:
        MainActivity.editExitsRun((List) items, value, (int[]) target, (Runnable[]) host, (Runnable[]) extra, view);
        break;
    case 3:
        MainActivity.ticketConfirm((EditText) target, (boolean[]) items, (double[]) host, value, (double[]) extra, view);
        break;
    // Kind 4 and any other value not listed above run this handler.
    default:
        MainActivity.onPrefsOptionClick((MainActivity) host, (SharedPreferences) extra, value,
                (ArrayList) items, (int[]) target, view);
        break;
    }
}
}
