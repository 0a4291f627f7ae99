/*
 * Receives a cropped bitmap and passes it, with the stored flag and activity, to one handler. Kind
 * 0 goes to Account.encodeInBackground and any other kind to Owned.uploadPicked.
 */
package app.raldaria.preview;

import android.graphics.Bitmap;

public final class CropCallback implements Extras.Cropped {
    public final int kind;
    public final boolean flag;
    public final MainActivity activity;

    public CropCallback(boolean flag, MainActivity activity, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.activity = activity;
    }

    @Override
    public void got(Bitmap bmp) {
        switch (kind) {
            case 0:
                 Account.encodeInBackground(flag, bmp, activity);
                 break;
            default:
                 Owned.uploadPicked(flag, bmp, activity);
                 break;
        }
    }
}
