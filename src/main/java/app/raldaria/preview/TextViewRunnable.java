/*
 * Wraps a string, a TextView and the activity as a Runnable that either styles a follow button or
 * handles a journal row tap.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class TextViewRunnable implements Runnable {

    public final MainActivity activity;

    public final String text;

    public final TextView view;

    // Selects which handler run() forwards to.
    public final int kind;

    /**
     * Arguments in string, view, activity order select kind 0; the other constructor's activity,
     * string, view order selects kind 1.
     */
    public TextViewRunnable(String text, TextView view, MainActivity activity) {
        kind = 0;
        this.text = text;
        this.view = view;
        this.activity = activity;
    }

    public TextViewRunnable(MainActivity activity, String text, TextView view) {
        kind = 1;
        this.activity = activity;
        this.text = text;
        this.view = view;
    }

    @Override
    public final void run() {
        // Any kind other than 0 uses the journal row handler.
        switch (kind) {
            case 0: {
                Account.styleFollowButton(activity,
                        view,
                        text);
                break;
            }
            default: {
                MainActivity.journalRowTap(activity,
                        view,
                        text);
            }
        }
    }

}
