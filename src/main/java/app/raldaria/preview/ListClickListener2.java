/*
 * Click listener for one row of a list. It carries the row index, the list and shared arrays so
 * the handler can act on that row. Kind 0 forwards to CopyMore.rateClick and kind 1 to
 * MainActivity.editExitsSetup.
 */
package app.raldaria.preview;

import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class ListClickListener2 implements View.OnClickListener {

    /**
     * Typed Serializable so that it can hold either a String (kind 0) or a Runnable array (kind
     * 1), because Java arrays are Serializable.
     */
    public final Serializable callbacks;

    public final int index;

    public final int[] values;

    public final Runnable[] actions;

    /**
     * A String for kind 0 and a Consumer for kind 1; onClick casts it back.
     */
    public final Object consumer;

    public final MainActivity activity;

    public final List items;

    // Selects which handler onClick() forwards to.
    public final int kind;

    /**
     * Always sets kind 0 and takes an ArrayList, while the kind 1 constructor accepts any List.
     */
    public ListClickListener2(int[] values,
                              int index,
                              ArrayList items,
                              String consumer,
                              String callbacks,
                              Runnable[] actions,
                              MainActivity activity) {
        kind = 0;
        this.values = values;
        this.index = index;
        this.items = items;
        this.consumer = consumer;
        this.callbacks = callbacks;
        this.actions = actions;
        this.activity = activity;
    }

    public ListClickListener2(MainActivity activity,
                              List items,
                              int index,
                              Consumer consumer,
                              int[] values,
                              Runnable[] actions,
                              Runnable[] callbacks) {
        kind = 1;
        this.activity = activity;
        this.items = items;
        this.index = index;
        this.consumer = consumer;
        this.values = values;
        this.actions = actions;
        this.callbacks = callbacks;
    }

    @Override
    public final void onClick(View view1) {
        // Kind 0 casts items to ArrayList, which holds because only the ArrayList constructor sets
        // kind 0. Every other value uses the kind 1 layout.
        switch (kind) {
            case 0: {
                CopyMore.rateClick(values,
                        index,
                        (ArrayList) items,
                        (String) consumer,
                        (String) callbacks,
                        actions,
                        activity,
                        view1);
                break;
            }
            default: {
                MainActivity.editExitsSetup((MainActivity)
                        activity,
                        items,
                        index,
                        (Consumer) consumer,
                        values,
                        actions,
                        (Runnable[]) callbacks,
                        view1);
            }
        }
    }

}
