/*
 * A click listener with two unrelated payloads that share loosely typed fields. Mode 0 carries
 * exits-editor state into MainActivity.editExitsUpdate, and mode 1 carries a Closed record and its
 * details into ShareMore.startClosedVideoRender. The constructor used fixes the mode, and with it
 * how each field is cast back.
 */
package app.raldaria.preview;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public final class ExitsClickListener implements View.OnClickListener {
    public final MainActivity activity; public final Object flags;
    public final Object edit; public final Serializable list;
    public final Object exits; public final Serializable values;
    public final double amount; public final TextView text;
    public final int mode;
    /**
     * Mode 0 slots: text holds the price field, edit the size field, values the indexes, list the
     * rows, flags the checks, exits the ExitsSet and amount the buy cost.
     */
    public ExitsClickListener(MainActivity activity, EditText priceField, EditText sizeField,
                       int[] indexes, ArrayList rows, boolean[] checks,
                       double buyCost, MainActivity.ExitsSet ex) {
        this.mode = 0; this.activity = activity; this.text = priceField; this.edit = sizeField;
        this.values = indexes; this.list = rows; this.flags = checks; this.amount = buyCost; this.exits = ex; }
    /**
     * Mode 1 slots: edit holds the Closed record, values the key, list the name, flags the starts
     * array, exits the ends array, and text the given TextView.
     */
    public ExitsClickListener(MainActivity activity, Closed closed, String key,
                       double amount, String name, long[] starts,
                       long[] ends, TextView text) {
        this.mode = 1; this.text = text; this.activity = activity; this.edit = closed;
        this.values = key; this.amount = amount; this.list = name; this.flags = starts; this.exits = ends; }
    @Override public final void onClick(View v) {
        switch (mode) {
            // The price field is read back from the TextView-typed text slot. EditText extends
            // TextView, so this cast succeeds for objects built by the mode 0 constructor.
            case 0: MainActivity.editExitsUpdate(activity, (EditText) text, (EditText) edit,
                        (int[]) values, (ArrayList) list, (boolean[]) flags, amount,
                        (MainActivity.ExitsSet) exits, v); break;
            default: { final Closed closed = (Closed) edit;
                double gross = amount;
                // Here gross is just the stored amount, passed to the render call after the key.
                String name = (String) list;
                ShareMore.startClosedVideoRender(text, activity, closed, (String) values, gross, name, (long[]) flags, (long[]) exits, v); break; } } } }
