/*
 * Runnable that reports a saved file's Uri on a TextView through one of three handlers. Mode 0
 * calls Month.onVideoSaved, mode 1 calls ShareMore.showTradeSaveResult, and any other mode calls
 * ShareMore.showClosedSaveResult. All three handlers receive the same view, activity and uri.
 */
package app.raldaria.preview;

import android.net.Uri;
import android.widget.TextView;

public final class UriTask implements Runnable {
    public final int mode;
    public final TextView view;
    public final MainActivity activity;
    public final Uri uri;

    public UriTask(TextView view, MainActivity activity, Uri uri, int mode) {
        super();
        this.mode = mode;
        this.view = view;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void run() {
        if(this.mode != 0) {
            if(this.mode != 1) {
                ShareMore.showClosedSaveResult(this.view, this.activity, this.uri);
            }
            else {
                ShareMore.showTradeSaveResult(this.view, this.activity, this.uri);
            }

            return;
        }

        Month.onVideoSaved(this.view, this.activity, this.uri);
    }
}
