/*
 * Adapts three unrelated callbacks to one raw Consumer. Each constructor fixes kind and stores its
 * arguments in the shared fields, and accept casts them back and forwards them, with the accepted
 * value, to CoinTop.setFlashUnit, Journal.saveThesis or MainActivity.rankRowFill.
 */
package app.raldaria.preview;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ActionConsumer implements Consumer {
    // Selects which handler receives the accepted value; set by the constructor used.
    public final int kind;
    /**
     * Holds a SharedPreferences, JSONObject or LinearLayout depending on kind, so accept must cast
     * it to whatever its constructor stored.
     */
    public final Object state;
    public final Object detail;
    public final KeyEvent.Callback host;
    public ActionConsumer(SharedPreferences p, TextView fb, MainActivity x) {
        kind = 0; state = p; detail = fb; host = x;
    }
    public ActionConsumer(TextView vg, LinearLayout sc, LinearLayout w) {
        kind = 2; detail = vg; state = sc; host = w;
    }
    public ActionConsumer(MainActivity activity, String id, JSONObject r) {
        kind = 1; state = r; host = activity; detail = id;
    }

    @Override public void accept(Object o) {
        switch (kind) {
            case 0:
                MainActivity x = (MainActivity) host;
                CoinTop.setFlashUnit((SharedPreferences) state, (TextView) detail, x, (String) o);
                return;
            case 1:
                Journal.saveThesis((JSONObject) state, (MainActivity) host, (String) detail, (String) o);
                return;
            // Reached for kind 2; the accepted value must be a JSONObject row, or the cast throws
            // ClassCastException.
            default: {
                LinearLayout w = (LinearLayout) host;
                JSONObject row = (JSONObject) o;
                MainActivity.rankRowFill((TextView) detail, (LinearLayout) state, w, row);
                return;
            }
        }
    }
}
