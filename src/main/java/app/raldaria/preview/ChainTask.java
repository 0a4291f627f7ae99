/*
 * Packages one of two deferred calls as a Runnable. Mode 0 forwards six collections to
 * ChainLive.deliver, and any other mode forwards activity, name, flag, frame, icon and label to
 * MainActivity.bindIcon. The fields are typed Object and re-cast in run(), so each constructor's
 * arguments must match the casts its mode performs.
 */
package app.raldaria.preview;

import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChainTask implements Runnable {
    public final int mode;
    public final Object source;
    public final Serializable key;
    public final boolean flag;
    public final Object holder;
    public final Object item;
    public final Object extra;

    /**
     * Sets mode 1. The name can be stored in key because String is Serializable.
     */
    public ChainTask(MainActivity activity, String name, boolean flag, FrameLayout frame, Views.Icon icon, TextView label) {
        super();
        this.mode = 1;
        this.source = activity;
        this.key = name;
        this.flag = flag;
        this.holder = frame;
        this.item = icon;
        this.extra = label;
    }

    /**
     * Sets mode 0. The second HashMap goes into key, which fits because HashMap is Serializable,
     * and run() casts it back.
     */
    public ChainTask(boolean flag, HashMap first, List list, HashMap second, HashMap third, Map map) {
        super();
        this.mode = 0;
        this.flag = flag;
        this.source = first;
        this.item = list;
        this.key = second;
        this.holder = third;
        this.extra = map;
    }

    @Override
    public final void run() {
        // The constructors only ever set 0 or 1, so default is always the icon-binding path.
        switch (this.mode) {
            case 0:
                ChainLive.deliver(this.flag, (HashMap) this.source, (List) this.item, (HashMap) this.key, (HashMap) this.holder, (Map) this.extra);
                return;
            default:
                MainActivity.bindIcon((MainActivity) this.source, (String) this.key, this.flag, (FrameLayout) this.holder, (Views.Icon) this.item, (TextView) this.extra);
                return;
        }
    }
}
