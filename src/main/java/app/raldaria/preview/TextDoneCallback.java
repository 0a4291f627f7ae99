/*
 * Net.Done callback that passes the request's result text and exception, with the captured
 * TextView, to a MainActivity handler: showFollowError for mode 0, followButtonError for any other
 * mode.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class TextDoneCallback implements Net.Done {
    public final int mode;
    public final TextView view;

    public TextDoneCallback(TextView view, int mode) {
        super();
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void done(String result, Exception error) {
        if(this.mode != 0) {
            MainActivity.followButtonError(this.view, result, error);
            return;
        }

        MainActivity.showFollowError(this.view, result, error);
    }
}
