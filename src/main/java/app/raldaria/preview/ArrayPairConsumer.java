/*
 * Adapts MainActivity.editExitsFill to a raw BiConsumer whose first argument must be a double[]
 * and second an int[]. Both are passed after the bound activity, list, ConsumerDispatcher and
 * drawRow array.
 */
package app.raldaria.preview;

import java.util.ArrayList;
import java.util.function.BiConsumer;

public final class ArrayPairConsumer implements BiConsumer {
    public final MainActivity activity; public final ArrayList list;
    public final ConsumerDispatcher chart; public final Runnable[] drawRow;
    public ArrayPairConsumer(MainActivity activity, ArrayList list, ConsumerDispatcher chart,
                      Runnable[] drawRow) {
        this.activity = activity; this.list = list; this.chart = chart;
        this.drawRow = drawRow; }
    /**
     * Both casts happen before the call, so wrong argument types throw ClassCastException before
     * editExitsFill is entered.
     */
    @Override public final void accept(Object t, Object u) {
        double[] values = (double[]) t; int[] flags = (int[]) u;
        MainActivity.editExitsFill(activity, list, chart, drawRow, values, flags); } }
