/*
 * Carries up to four stored values plus the activity into a single Net.Done, and forwards the raw
 * body and error to a handler chosen by mode once the network result arrives. The fields are typed
 * Object, so each mode gives its slots its own meaning, and done casts them back in a fixed order.
 * A constructor must put each value exactly where the matching case reads it. Otherwise the cast
 * throws ClassCastException when the response comes in, not at construction.
 */
package app.raldaria.preview;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class ResultRouter implements Net.Done {
    /**
     * Chooses the handler in done. Each value from 0 to 11 has its own case, and any other value,
     * negative ones included, goes to Socials.onSavedResult.
     */
    public final int mode;
    public final Object view;
    public final Object layout;
    public final Object activity;
    public final Object text;

    /**
     * Mode 2, the feed fetch: new ResultRouter(activity, "a", "b", sink) later calls
     * Feed.onFetchResult("a", "b", sink, activity, raw, err).
     */
    public ResultRouter(MainActivity activity, String target, String spec, Consumer sink) {
        mode = 2;
        this.view = target;
        this.layout = spec;
        this.text = sink;
        this.activity = activity;
    }

    /**
     * Mode 8 keeps the TextView in view and the host layout in layout, the order onLabelResult
     * expects after the activity.
     */
    public ResultRouter(MainActivity activity, LinearLayout host, TextView image, String subject) {
        mode = 8;
        this.activity = activity;
        this.layout = host;
        this.view = image;
        this.text = subject;
    }

    /**
     * Mode 4 stores the JSONObject array in view and the DispatchRunnable in text for
     * Holders.onListResult.
     */
    public ResultRouter(JSONObject[] images, LinearLayout renders, MainActivity activity, DispatchRunnable shape) {
        mode = 4;
        this.view = images;
        this.layout = renders;
        this.activity = activity;
        this.text = shape;
    }

    /**
     * Mode 3 puts the first layout in layout and the second in view, and done passes them back in
     * that same order to Feed.onPageResult.
     */
    public ResultRouter(LinearLayout result, LinearLayout body, MainActivity activity, String ticker) {
        mode = 3;
        this.layout = result;
        this.view = body;
        this.activity = activity;
        this.text = ticker;
    }

    /**
     * Untyped form for modes that have no typed constructor. Mode 9, modes 10 and 11, and the
     * default case read the activity slot as a HashMap, a boolean[] and a String, so they must be
     * built here, not with a constructor that demands a MainActivity.
     */
    public ResultRouter(Object view, Object activity, Object layout, Object text, int mode) {
        this.mode = mode;
        this.view = view;
        this.activity = activity;
        this.layout = layout;
        this.text = text;
    }

    /**
     * The layout argument must be Serializable, so this form fits modes whose layout slot holds an
     * int[], String or ArrayList, such as 5, 6 and 7. It does not fit modes 0 or 1, whose layout
     * slot holds a view.
     */
    public ResultRouter(MainActivity activity, Object view, Serializable layout, Object text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
        this.layout = layout;
        this.text = text;
    }

    @Override
    public final void done(String raw, Exception err) {
        // Every case passes raw and err through untouched. Only the stored slots are reordered to
        // match each handler's parameter list.
        switch (mode) {
            case 0:
                Creators.onInfoLoaded(
                    (Creators.Info) view,
                    (MainActivity) activity,
                    (LinearLayout) layout,
                    (Coin) text,
                    raw,
                    err);
                break;
            case 1:
                Dm.onSendResult(
                    (TextView) view,
                    (MainActivity) activity,
                    (EditText) layout,
                    (Runnable) text,
                    raw,
                    err);
                break;
            case 2:
                Feed.onFetchResult(
                    (String) view,
                    (String) layout,
                    (Consumer) text,
                    (MainActivity) activity,
                    raw,
                    err);
                break;
            case 3:
                Feed.onPageResult(
                    (LinearLayout) this.layout,
                    (LinearLayout) this.view,
                    (MainActivity) this.activity,
                    (String) this.text,
                    raw,
                    err);
                break;
            case 4:
                Holders.onListResult(
                    (JSONObject[]) this.view,
                    (LinearLayout) this.layout,
                    (MainActivity) this.activity,
                    (DispatchRunnable) this.text,
                    raw,
                    err);
                break;
            case 5:
                MainActivity.onSetResult(
                    (MainActivity) this.activity,
                    (LinkedHashSet) this.view,
                    (int[]) this.layout,
                    (Runnable) this.text,
                    raw,
                    err);
                break;
            case 6:
                MainActivity.onInputResult(
                    (MainActivity) this.activity,
                    (TextView) this.view,
                    (String) this.layout,
                    (EditText) this.text,
                    raw,
                    err);
                break;
            case 7:
                MainActivity.onMapResult(
                    (MainActivity) this.activity,
                    (LinkedHashMap) this.view,
                    (ArrayList) this.layout,
                    (Runnable) this.text,
                    raw,
                    err);
                break;
            case 8:
                MainActivity.onLabelResult(
                    (MainActivity) this.activity,
                    (LinearLayout) this.layout,
                    (TextView) this.view,
                    (String) this.text,
                    raw,
                    err);
                break;
            case 9:
                MainActivity.onFoundResult(
                    (boolean[]) this.view,
                    (HashMap) this.activity,
                    (int[]) this.layout,
                    (MainActivity.Found) this.text,
                    raw,
                    err);
                break;
            case 10:
                Social.onDoneResult(
                    (Net.Done) this.view,
                    (boolean[]) this.activity,
                    (Map) this.layout,
                    (Runnable) this.text,
                    raw,
                    err);
                break;
            case 11:
                Social.onHandlerResult(
                    (Consumer) this.view,
                    (boolean[]) this.activity,
                    (HashMap) this.layout,
                    (Runnable) this.text,
                    raw,
                    err);
                break;
            default:
                Socials.onSavedResult(
                    (Socials.Saved) this.view,
                    (String) this.activity,
                    (String) this.layout,
                    (String) this.text,
                    raw,
                    err);
                break;
        }
    }
}
