/*
 * Carries the context a Net request needs when its reply arrives, then passes the body and error
 * to one of two finishers. The nine Object fields are shared between the two kinds, so their names
 * only fit kind 0. For kind 1 they hold a snapshot, two JSON objects, four lists, a completion
 * Runnable and a price map.
 */
package app.raldaria.preview;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// kind 0 handles a chat post result; otherwise a tracked price snapshot.
public final class RequestDone implements Net.Done {
    public final int kind;

    /**
     * Slot mapping for kind 1: textView holds the Xray.Snap and labelView the price map. badge and
     * amountView hold the two JSON objects, activity, flags, input and coin hold the four lists,
     * and layout holds the Runnable.
     */
    public final Object textView;
    public final Object activity;
    public final Object flags;
    public final Object input;
    public final Object labelView;
    public final Object coin;
    public final Object layout;
    public final Object badge;
    public final Object amountView;

    public RequestDone(EditText input, TextView textView, Coin coin, boolean[] flags, MainActivity activity, TextView labelView, LinearLayout layout, TextView badge, TextView amountView) {
        this.kind = 0;
        this.textView = textView;
        this.activity = activity;
        this.flags = flags;
        this.input = input;
        this.labelView = labelView;
        this.coin = coin;
        this.layout = layout;
        this.badge = badge;
        this.amountView = amountView;
    }

    public RequestDone(Xray.Snap snap, JSONObject first, JSONObject second, List list1, List list2, List list3, List list4, Runnable done, Map prices) {
        this.kind = 1;
        this.textView = snap;
        this.labelView = prices;
        this.badge = first;
        this.amountView = second;
        this.activity = list1;
        this.flags = list2;
        this.input = list3;
        this.coin = list4;
        this.layout = done;
    }

    /**
     * Both handlers receive body and err unchanged, so checking whether the request failed is left
     * to them.
     */
    @Override
    public final void done(String body, Exception err) {
        switch (kind) {
            case 0:
                Chat.onPosted((TextView) textView, (MainActivity) activity, (boolean[]) flags, (EditText) input, (TextView) labelView, (Coin) coin, (LinearLayout) layout, (TextView) badge, (TextView) amountView, body, err);
                break;
            default:
                Tracked.onPricesLoaded((Xray.Snap) textView, (Map) labelView, (JSONObject) badge, (JSONObject) amountView, (List) activity, (List) flags, (List) input, (List) coin, (Runnable) layout, body, err);
                break;
        }
    }
}
