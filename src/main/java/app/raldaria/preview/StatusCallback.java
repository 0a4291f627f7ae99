/*
 * Serves as the callback for two interfaces at once, holding one activity, view and text for both.
 * A coded reply goes to Clans.showClanReply, and a copy result goes to MainActivity.copyPodiumRun.
 */
package app.raldaria.preview;

import android.widget.TextView;

// Answers both a Net.Coded reply and a Copy.Done result for the same activity, view and text.
public final class StatusCallback implements Net.Coded, Copy.Done {

    public final MainActivity activity; public final TextView view; public final String started;

    /**
     * The two constructors differ only in the order of their last two parameters. Both set the
     * same three fields.
     */
    public StatusCallback(MainActivity me, TextView line, String whenText) {
        this.activity = me; this.view = line; this.started = whenText;
    }

    public StatusCallback(MainActivity me, String whenText, TextView line) {
        this.activity = me; this.started = whenText; this.view = line;
    }

    @Override public void got(int what, String text) { Clans.showClanReply(activity, started, view, what, text); }
    /**
     * Passes the view before the stored text, which is the reverse of the order that got() uses.
     */
    @Override public void done(boolean oked, String message) { MainActivity.copyPodiumRun(activity, view, started, oked, message); }
}
