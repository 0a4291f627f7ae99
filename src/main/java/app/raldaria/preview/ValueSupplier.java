/*
 * Adapts MainActivity.tradeSheetValue to a DoubleSupplier with a fixed activity, builder and
 * counts array. Each getAsDouble call reruns it, so the value reflects what those shared objects
 * hold at that moment.
 */
package app.raldaria.preview;

import java.util.function.DoubleSupplier;

public final class ValueSupplier implements DoubleSupplier {

    public final MainActivity activity;
    public final StringBuilder builder;
    public final int[] counts;
    public ValueSupplier(MainActivity activity, StringBuilder builder, int[] counts) {
        this.activity = activity;
        this.builder = builder;
        this.counts = counts;
    }
    @Override public double getAsDouble() {
        return MainActivity.tradeSheetValue(activity, builder, counts);
    }
}
