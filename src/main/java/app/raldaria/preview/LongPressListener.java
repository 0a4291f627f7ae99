/*
 * Keeps a row's views, its coin, the activity and a candle string, and on a long press hands all
 * of them plus the pressed view to Chat.showDeleteDialog.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class LongPressListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final String candle;
    public final Coin coin;
    public final LinearLayout layout;
    public final TextView labelView;
    public final TextView valueView;

    public LongPressListener(LinearLayout layout, TextView labelView, TextView valueView, Coin coin, MainActivity activity, String candle) {
        this.activity = activity;
        this.candle = candle;
        this.coin = coin;
        this.layout = layout;
        this.labelView = labelView;
        this.valueView = valueView;
    }

    @Override
    public final boolean onLongClick(View v) {
        // Android uses the returned boolean to decide whether the long press was consumed, so this
        // passes on the dialog helper's answer unchanged.
        return Chat.showDeleteDialog(activity, candle, coin, layout, labelView, valueView, v);
    }
}
