/*
 * Adapts a Net.Done completion to one of two static handlers, carrying the activity and a few
 * values captured where the request was made. The constructor that runs fixes kind and decides
 * what first and second hold. done() casts them back and forwards the response string and
 * exception unchanged.
 */
package app.raldaria.preview;

import java.util.List;

public final class NetDoneHandler implements Net.Done {

    public final MainActivity activity;

    public final Object first;

    public final Object second;

    public final int count;

    public final int[] values;

    // Selects which handler done() forwards to.
    public final int kind;

    /**
     * Chosen when the arguments come as int[] then int. It sets kind 0 and stores the List in
     * first and the Runnable array in second.
     */
    public NetDoneHandler(MainActivity activity,
                   int[] values,
                   int count,
                   List first,
                   Runnable[] second) {
        kind = 0;
        this.activity = activity;
        this.values = values;
        this.count = count;
        this.first = first;
        this.second = second;
    }

    /**
     * Chosen when the arguments come as int then int[]. It sets kind 1 with two boolean arrays, so
     * argument order alone picks the overload.
     */
    public NetDoneHandler(MainActivity activity,
                          int count,
                          int[] values,
                          boolean[] first,
                          boolean[] second) {
        kind = 1;
        this.activity = activity;
        this.count = count;
        this.values = values;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void done(String value1, Exception value2) {
        // These casts hold only because each constructor pairs a kind with matching types in first
        // and second.
        switch (kind) {
            case 0: {
                CopyMore.onRatingSaveFailed(activity,
                        values,
                        count,
                        (List) first,
                        (Runnable[]) second,
                        value1,
                        value2);
                break;
            }
            default: {
                final boolean[] clearLines = (boolean[]) first;
                final boolean[] selfGates = (boolean[]) second;
                MainActivity.loadBoardFailed(activity,
                        count,
                        values,
                        clearLines,
                        selfGates,
                        value1,
                        value2);
            }
        }
    }

}
