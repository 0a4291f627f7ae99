/*
 * Defers one image load as a Runnable; every field is final, so the call that run makes is fixed
 * when the task is built.
 */
package app.raldaria.preview;

import android.widget.ImageView;

/**
 * Image work queued as a Runnable. mode 0 runs Img.markDeadAndGecko, mode 1 runs
 * Img.intoAfterJupLookup, both with the view, size, url and key given at construction.
 */
public final class ImageTask implements Runnable {
    public final int mode, size;
    public final String url, cacheKey;
    public final ImageView view;

    public ImageTask(String u, ImageView v, String k, int s) { mode = 0; url = u; view = v; cacheKey = k; size = s; }
    /**
     * Takes the int before the key, unlike the mode 0 constructor; that argument order alone
     * selects mode 1.
     */
    public ImageTask(String j, ImageView v, int s, String mint) { mode = 1; url = j; view = v; size = s; cacheKey = mint; }

    @Override public void run() {
        if (mode == 0) Img.markDeadAndGecko(view, size, url, cacheKey);
        else Img.intoAfterJupLookup(view, size, url, cacheKey);
    }
}
