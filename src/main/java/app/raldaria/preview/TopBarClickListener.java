/*
 * Turns a top-bar tap into either opening the buy sheet or switching mode, passing the activity, a
 * text, a flag and the tapped view. The choice is fixed by which constructor built the listener.
 * The one taking the activity first opens the buy sheet, and the one taking the flag first
 * switches mode.
 */
package app.raldaria.preview;

import android.view.View;

public final class TopBarClickListener implements View.OnClickListener {
    // Set by the constructor used; selects the action on click.
    public final int kind;
    public final boolean flag;
    public final String text;
    public final MainActivity activity;

    public TopBarClickListener(MainActivity activity, String str, boolean z) {
        this.kind = 0;
        this.activity = activity;
        this.text = str;
        this.flag = z;
    }

    public TopBarClickListener(boolean z, MainActivity activity, String str) {
        this.kind = 1;
        this.flag = z;
        this.activity = activity;
        this.text = str;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                String text = this.text;
                TopBar.openBuySheet(activity, text, flag, view);
                return;
            }
            default:
                TopBar.switchMode(activity, text, flag, view);
                return;
        }
    }
}
