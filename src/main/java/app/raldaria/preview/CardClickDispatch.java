/*
 * one click listener that forwards its stored json, activity, two text views and holder, plus the
 * clicked view, to a CardStyle selection method; kind 0 selects a percent and any other kind
 * selects dollars.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public final class CardClickDispatch implements View.OnClickListener {
    public final int kind;
    public final JSONObject json;
    public final MainActivity activity;
    public final TextView titleView;
    public final TextView subView;
    public final ActionRunner2 holder;

    public CardClickDispatch(JSONObject json, MainActivity activity, TextView titleView, TextView subView, ActionRunner2 holder, int kind) {
        this.kind = kind;
        this.json = json;
        this.activity = activity;
        this.titleView = titleView;
        this.subView = subView;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // every kind except 0 goes to selectDollars, so no kind value is rejected.
        switch (kind) {
            case 0:
                CardStyle.selectPercent(json, activity, titleView, subView, holder, view);
                return;
            default:
                CardStyle.selectDollars(json, activity, titleView, subView, holder, view);
                return;
        }
    }
}
