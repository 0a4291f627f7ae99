/*
 * Routes a Net.Done completion to one of two Img batch handlers, passing on the response text, any
 * error, the stored context and list, and the runnable to run afterwards.
 */
package app.raldaria.preview;

import android.content.Context;

import java.util.List;

public final class ImageDoneCallback implements Net.Done {
    // Selects which result handler runs; set by the constructor used.
    public final int kind;
    public final Context context;
    public final List items;
    public final Runnable after;
    public ImageDoneCallback(Context ctx, List copy, Runnable r) {
        kind = 0; context = ctx; items = copy; after = r;
    }
    public ImageDoneCallback(List it, Context c, Runnable r) {
        kind = 1; items = it; context = c; after = r;
    }

    /**
     * The constructors differ only in argument order; kind 0 selects the Dexscreener handler and
     * any other value the Jup one.
     */
    @Override public void done(String t, Exception err) {
        switch (kind) {
            case 0: {
                Runnable r = after;
                Img.onDexscreenerBatch(context, items, r, t, err);
                return;
            }
            default: {
                Runnable r = after;
                List it = items;
                Img.onJupBatchResult(context, it, r, t, err);
                return;
            }
        }
    }
}
