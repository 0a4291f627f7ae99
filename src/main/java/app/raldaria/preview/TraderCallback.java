/*
 * Consumer for a loaded profile. The accepted value is passed as a JSONObject, together with the
 * stored key, row, label, activity and scale, to Trader.titleProfileLoaded. The stored values are
 * fixed per instance.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class TraderCallback implements Consumer {
    public final String key;
    public final LinearLayout row;
    public final String label;
    public final MainActivity activity;
    public final float scale;

    public TraderCallback(MainActivity activity, LinearLayout row, String key, String label, float scale) {
        this.key = key;
        this.row = row;
        this.label = label;
        this.activity = activity;
        this.scale = scale;
    }

    @Override
    public void accept(Object x) {
        // A value that is not a JSONObject throws ClassCastException here, before Trader is
        // reached. A null passes the cast and is forwarded.
        JSONObject p = (JSONObject) x;
        Trader.titleProfileLoaded(key, row, label, activity, scale, p);
    }
}
