/*
 * Routes a Net.Done reply into a TextView under key: kind 0 shows a rating through CopyMore, and
 * any other kind shows market stats through TopBar.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class LabelDone implements Net.Done {
    public final int kind;
    public final String key;
    public final TextView view;

    public LabelDone(TextView view, int kind, String key) {
        this.kind = kind;
        this.key = key;
        this.view = view;
    }

    @Override public final void done(String body, Exception error) {
        switch (kind) {
            case 0: CopyMore.showRating(key, view, body, error); break;
            default: TopBar.showMarketStats(key, view, body, error); break;
        }
    }
}
