/*
 * Wraps one of two static handlers as a View.OnClickListener and keeps that handler's arguments in
 * shared Object fields. The constructor used fixes kind, and kind decides how onClick casts each
 * field back to its type.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

// Click listener for two screens: kind 0 forwards to CopyMore.onModeClick,
// kind 1 to MainActivity.coinToolsRun.
public final class ActionClickListener3 implements View.OnClickListener {
public final int kind;
public final MainActivity activity;
public final Object data;
public final Object target;
public final Serializable extra;
public final Object holder;
public final Object state;
public final Runnable[] callbacks;
/**
 * The fields hold, in order: data the symbol String, target the TextView, extra the note, holder
 * the LinearLayout, state the long array.
 */
public ActionClickListener3(MainActivity act, String sym, TextView shareV, String note, LinearLayout shareBox, long[] cnt, Runnable[] check) {
    this.kind = 1;
    this.activity = act;
    this.data = sym;
    this.target = shareV;
    this.extra = note;
    this.holder = shareBox;
    this.state = cnt;
    this.callbacks = check;
}
/**
 * Here data holds the JSONObject, target the String array, extra the list, holder the String[][]
 * and state the ArgsTask that redraws the size picks.
 */
public ActionClickListener3(JSONObject me, String[] json, ArrayList rent, MainActivity act, String[][] level, ArgsTask render, Runnable[] retry) {
    this.kind = 0;
    this.data = me;
    this.target = json;
    this.extra = rent;
    this.activity = act;
    this.holder = level;
    this.state = render;
    this.callbacks = retry;
}
@Override
public final void onClick(View view) {
    switch (kind) {
    case 0:
        // The casts follow the constructor that set kind, so each field comes back as the type
        // that constructor stored.
        CopyMore.onModeClick((JSONObject) data, (String[]) target, (ArrayList) extra, activity,
                (String[][]) holder, (ArgsTask) state, callbacks, view);
        break;
    default:
        MainActivity.coinToolsRun(activity, (String) data, (TextView) target, (String) extra,
                (LinearLayout) holder, (long[]) state, callbacks, view);
        break;
    }
}
}
