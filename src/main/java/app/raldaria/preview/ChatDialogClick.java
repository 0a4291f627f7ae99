/*
 * Dialog button listener that captures a message text, the activity, a coin and three views. On
 * any button press it hands them, with the dialog and the button id, to Chat.deleteMessage.
 */
package app.raldaria.preview;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ChatDialogClick implements DialogInterface.OnClickListener {
    public final String text;
    public final MainActivity activity;
    public final Coin coin;
    public final LinearLayout view;
    public final TextView row;
    public ChatDialogClick(LinearLayout view, TextView row, TextView data, Coin coin, MainActivity activity, String text) {
        this.text = text; this.activity = activity; this.coin = coin; this.view = view; this.row = row; this.data = data;
    }
    /**
     * Declared after the constructor, but it is still a final field assigned there along with the
     * others.
     */
    public final TextView data;
    @Override
    public void onClick(DialogInterface unused, int id) {
        Chat.deleteMessage(text, activity, coin, view, row, data, unused, id);
    }
}
