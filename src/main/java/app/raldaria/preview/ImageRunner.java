/*
 * Holds what Extras.redrawCrop needs so the redraw can be posted and run later: the image view,
 * the bitmap, a width, a height and three float arrays.
 */
package app.raldaria.preview;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class ImageRunner implements Runnable {
    public final ImageView image;
    public final Bitmap bitmap;
    public final int width;
    public final int height;
    /**
     * The arrays are kept by reference. Values written into from, to or scratch before run()
     * executes are the ones the redraw sees.
     */
    public final float[] from;
    public final float[] to;
    public final float[] scratch;

    public ImageRunner(ImageView image, Bitmap bitmap, int width, int height, float[] from, float[] to, float[] scratch) {
        this.image = image;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.from = from;
        this.to = to;
        this.scratch = scratch;
    }

    @Override
    public final void run() {
        Extras.redrawCrop(image, bitmap, width, height, from, to, scratch);
    }
}
