/*
 * Serves two callback shapes with the same view and activity. A coded reply with a status and text
 * goes to Clans.showReply, and a JSON reply goes to Extras.showSellStatus.
 */
package app.raldaria.preview;

import android.widget.TextView;

import org.json.JSONObject;

public final class TextResultHandler implements Net.Coded, Supa.Json {
    public final TextView view;
    public final MainActivity activity;

    public TextResultHandler(TextView textView, MainActivity activity) {
        this.view = textView;
        this.activity = activity;
    }

    @Override
    public void got(int i, String str) {
        Clans.showReply(activity, view, i, str);
    }

    /**
     * Differs from the other constructor only in parameter order; both fill the same two fields.
     */
    public TextResultHandler(MainActivity activity, TextView textView) {
        this.activity = activity;
        this.view = textView;
    }

    @Override
    public void got(JSONObject json, int i, String str) {
        Extras.showSellStatus(view, activity, json, i, str);
    }
}
