/*
 * Handles a Net.Done result for people and profile screens. It passes the stored text, layout and
 * activity, with the response text and exception, to one of three handlers. Constructor argument
 * order sets kind: text first fills the people list, activity then layout takes the profile error
 * path, and activity then text takes the people search error path.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

public final class AccountDoneListener implements Net.Done {
    // Set by the constructor used; selects the handler for the result.
    public final int kind;
    public final String text;
    public final MainActivity activity;
    public final LinearLayout layout;

    public AccountDoneListener(MainActivity activity, LinearLayout layout, String str) {
        this.kind = 1;
        this.activity = activity;
        this.layout = layout;
        this.text = str;
    }

    public AccountDoneListener(MainActivity activity, String str, LinearLayout layout) {
        this.kind = 2;
        this.activity = activity;
        this.text = str;
        this.layout = layout;
    }

    public AccountDoneListener(String str, LinearLayout layout, MainActivity activity) {
        this.kind = 0;
        this.text = str;
        this.layout = layout;
        this.activity = activity;
    }

    @Override
    public final void done(String str, Exception exc) {
        switch (kind) {
            case 0:
                Account.fillPeopleList(this.text, this.layout, activity, str, exc);
                return;
            case 1:
                MainActivity.fillProfileError(this.text, layout, activity, str, exc);
                return;
            // Only kinds 0, 1 and 2 are ever set, so the default here always means kind 2.
            default:
                MainActivity.searchPeopleError(this.text, this.layout, activity, str, exc);
                return;
        }
    }
}
