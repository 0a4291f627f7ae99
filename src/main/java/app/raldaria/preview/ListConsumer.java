/*
 * Implements the raw Consumer so one class can receive either a list or a string. It hands the
 * value, with five stored values, to a spark-list, share-list or theme handler chosen by mode.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

/** Consumer that passes the accepted value on together with its stored arguments. */
public final class ListConsumer implements Consumer {
    /**
     * Mode 0 selects the spark list and mode 1 the share list. Every other value selects the theme
     * handler.
     */
    public final int mode;
    public final Object context;
    public final Serializable items;
    public final Object filter;
    public final Object target;
    public final Object sink;

    /**
     * General form. The items slot must be Serializable, which both the String of mode 0 and the
     * int array of the default mode satisfy.
     */
    public ListConsumer(int mode, Serializable items, Object context, Object filter, Object target, Object sink) {
        this.mode = mode;
        this.context = context;
        this.items = items;
        this.filter = filter;
        this.target = target;
        this.sink = sink;
    }

    /**
     * Mode 1. The String goes in items and the check list in context, matching the first two
     * parameters of ShareMore.onShareList.
     */
    public ListConsumer(String manager, List checks, int[] slot, Closed route, FloatConsumer item) {
        mode = 1;
        this.items = manager;
        this.context = checks;
        this.filter = slot;
        this.target = route;
        this.sink = item;
    }

    @Override
    public final void accept(Object value) {
        // Modes 0 and 1 cast the accepted value to List and the default casts it to String, so a
        // value of the other type makes accept throw ClassCastException.
        switch (mode) {
            case 0:
                MainActivity.onSparkList(
                    (MainActivity) this.context,
                    (String) this.items,
                    (Look.Spark) this.filter,
                    (LinearLayout) this.target,
                    (LinearLayout) this.sink,
                    (List) value);
                break;
            case 1:
                ShareMore.onShareList(
                    (String) this.items,
                    (List) this.context,
                    (int[]) this.filter,
                    (Closed) this.target,
                    (FloatConsumer) this.sink,
                    (List) value);
                break;
            default:
                Themes.onThemeValue(
                    (boolean[]) this.context,
                    (int[]) this.items,
                    (float[]) this.filter,
                    (SeekBar[]) this.target,
                    (DispatchRunnable) this.sink,
                    (String) value);
                break;
        }
    }
}
