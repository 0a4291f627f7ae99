/*
 * Runs one of two static routines with an activity, a string and a JSON object. The two
 * constructors take their parameters in different orders and set kind themselves.
 */
package app.raldaria.preview;

import org.json.JSONObject;

public final class JsonTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final JSONObject object;
    public final String text;

    /**
     * The object-then-text order selects kind 1, which runs MainActivity.recordRoundTripRun.
     */
    public JsonTask(MainActivity activity, JSONObject object, String text) {
        kind = 1;
        this.activity = activity;
        this.object = object;
        this.text = text;
    }

    /**
     * The string-then-object order selects kind 0, which passes the mint and trade to
     * Clans.loadRow.
     */
    public JsonTask(MainActivity activity, String mint, JSONObject trade) {
        this.kind = 0;
        this.activity = activity;
        text = mint;
        object = trade;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                 Clans.loadRow(activity, text, object);
                 break;
            default:
                 MainActivity.recordRoundTripRun(activity, text, object);
                 break;
        }
    }
}
