/*
 * Net.Done callback for chat room requests. It holds the activity, a coin, a row layout and two
 * text views, and forwards them with the response to Chat.reloadRoom or Chat.onRoomLoaded.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class ChatDone implements Net.Done {
    public final int type;
    public final MainActivity activity;
    public final Coin coin;
    public final LinearLayout row;
    public final TextView data;
    public final TextView content;
    /**
     * The argument order alone selects the handler: activity first fixes type 0, which calls
     * reloadRoom.
     */
    public ChatDone(MainActivity activity, Coin coin, LinearLayout row, TextView data, TextView content) {
        type = 0;
        this.activity = activity; this.coin = coin; this.row = row; this.data = data; this.content = content;
    }
    /**
     * The same five values in another order fix type 1, which calls onRoomLoaded. Both handlers
     * receive the fields in one fixed order either way.
     */
    public ChatDone(LinearLayout row, TextView data, Coin coin, TextView content, MainActivity activity) {
        type = 1;
        this.row = row; this.data = data; this.coin = coin; this.content = content; this.activity = activity;
    }
    @Override
    public void done(String result, Exception error) {
        switch (type) {
            case 0: Chat.reloadRoom(row, data, coin, content, activity, result, error); break;
            default: Chat.onRoomLoaded(row, data, coin, content, activity, result, error); break;
        }
    }
}
