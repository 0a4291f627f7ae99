/*
 * Consumer that passes a loaded value, cast to String, to one of three static handlers along with
 * the captured state. Kind 0 calls Img.intoFallbackIfChanged, kind 1 calls
 * Img.intoFallbackIfUntagged, and kind 2 calls Themes.onFetched.
 */
package app.raldaria.preview;

import android.view.KeyEvent;
import android.widget.ImageView;

import java.util.function.Consumer;

import org.json.JSONArray;

/** Passes a loaded string on to Img or Themes, depending on kind. */
public final class ImageConsumer implements Consumer {
    public final int kind;
    public final Object data;
    public final KeyEvent.Callback target;
    public final int index;

    /**
     * The caller supplies kind here, with 0 or 1 selecting the Img call; data is a string and
     * target the ImageView.
     */
    public ImageConsumer(String data, ImageView target, int index, int kind) {
        this.kind = kind;
        this.data = data;
        this.target = target;
        this.index = index;
    }

    /**
     * Always kind 2: data is a JSONArray and target the MainActivity.
     */
    public ImageConsumer(JSONArray data, int index, MainActivity target) {
        this.kind = 2;
        this.data = data;
        this.index = index;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0:
                Img.intoFallbackIfChanged((ImageView) target, index, (String) data, (String) value);
                return;
            case 1:
                Img.intoFallbackIfUntagged((ImageView) target, index, (String) data, (String) value);
                return;
            default:
                Themes.onFetched((JSONArray) data, index, (MainActivity) target, (String) value);
        }
    }
}
