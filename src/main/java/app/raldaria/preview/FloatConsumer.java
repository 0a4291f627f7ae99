/*
 * Consumer that redraws a closed-item card into an ImageView each time it receives a Float. It
 * passes the captured image, activity, Closed object, title, value, label and two long arrays
 * unchanged to ShareMore.drawClosedCard, together with that Float. The captured values are fixed
 * at construction, so only the Float varies between calls.
 */
package app.raldaria.preview;

import android.widget.ImageView;

import java.util.function.Consumer;

public final class FloatConsumer implements Consumer {
    public final ImageView image;
    public final MainActivity activity;
    public final Closed closed;
    public final String title;
    public final double value;
    public final String label;
    public final long[] firstValues;
    public final long[] secondValues;

    public FloatConsumer(ImageView image, MainActivity activity, Closed closed, String title, double value, String label, long[] firstValues, long[] secondValues) {
        super();
        this.image = image;
        this.activity = activity;
        this.closed = closed;
        this.title = title;
        this.value = value;
        this.label = label;
        this.firstValues = firstValues;
        this.secondValues = secondValues;
    }

    @Override
    public final void accept(Object input) {
        // Because the raw Consumer accepts Object, a non-Float input throws ClassCastException
        // here.
        Float f = (Float) input;
        ShareMore.drawClosedCard(this.image, this.activity, this.closed, this.title, this.value, this.label, this.firstValues, this.secondValues, f);
    }
}
