/*
 * Turns a Net.Done reply into a call to one of two Img result handlers. All the stored state is
 * passed on unchanged, together with the response and error.
 */
package app.raldaria.preview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class ImgDoneHandler implements Net.Done {
    public final int mode;
    public final Context context;
    public final ArrayList items;
    public final List listOne;
    public final List listTwo;
    public final int count;

    /**
     * Mode comes from the parameter order alone. Context first selects mode 0 and the gecko batch
     * handler; items first selects mode 1.
     */
    public ImgDoneHandler(Context context, ArrayList items, List listOne, List listTwo, int count) {
        mode = 0;
        this.context = context;
        this.items = items;
        this.listOne = listOne;
        this.listTwo = listTwo;
        this.count = count;
    }

    /**
     * Stores the same fields as the other constructor. Only the swapped first two parameters
     * select mode 1 and onJupCoinsResult.
     */
    public ImgDoneHandler(ArrayList items, Context context, List listOne, List listTwo, int count) {
        mode = 1;
        this.items = items;
        this.context = context;
        this.listOne = listOne;
        this.listTwo = listTwo;
        this.count = count;
    }

    @Override
    public final void done(String response, Exception error) {
        switch (mode) {
            case 0: {
                // Both handlers take the count first and the error before the response, which is
                // not the order of the done parameters.
                Img.onGeckoBatchResult(count, context, error, response, items, listOne, listTwo);
                break;
            }
            default: {
                Img.onJupCoinsResult(count, context, error, response, items, listOne, listTwo);
                break;
            }
        }
    }
}
