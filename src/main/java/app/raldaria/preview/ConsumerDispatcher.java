/*
 * A raw Consumer that casts each accepted value according to kind and combines it with four stored
 * objects into one static call. The stored slots are fixed when the object is built; only the
 * accepted value changes per call.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Consumer;

public final class ConsumerDispatcher implements Consumer {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ConsumerDispatcher(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void accept(Object x) {
        switch (kind) {
            // The accepted value must be a JSONObject, and it goes last. The third slot holds an
            // ActionRunner2 and the fourth an ArgsTask, both forwarded unchanged.
            case 0:
                 Faces.applySocialProfile(
                     (String[]) first,
                     (String[]) second,
                     (ActionRunner2) third,
                     (ArgsTask) fourth,
                     (org.json.JSONObject) x
                 );
                 break;
            case 1:
                 // The accepted value must be a Float. It is passed last, after the animator
                 // array, the float array, the line and the readout view.
                 Float fraction = (Float) x;
                 ValueAnimator[] anims = (ValueAnimator[]) first;
                 float[] dur = (float[]) second;
                 Replay.Line seriesObj = (Replay.Line) third;
                 TextView readout = (TextView) fourth;
                 Replay.startPlayback(anims, dur, seriesObj, readout, fraction);
                 break;
            // Kind 2 and any other value expect an EditText as the accepted value. In the call it
            // moves to third place, after the activity and the int array.
            default:
                 EditText input = (EditText) x;
                 MainActivity act = (MainActivity) first;
                 int[] cut = (int[]) second;
                 Runnable[] rs = (Runnable[]) third;
                 Runnable[] ds = (Runnable[]) fourth;
                 MainActivity.editExitsText(act, cut, input, rs, ds);
                 break;
        }
    }
}
