/*
 * Defers a call to MainActivity.realSheetText until get() is called, keeping all nine arguments
 * captured at construction. Every get() repeats the call with the same references, so later
 * changes to the arrays or the StringBuilder are seen.
 */
package app.raldaria.preview;

import java.math.BigInteger;
import java.util.function.Supplier;

// Supplies MainActivity.realSheetText for the captured values.
public final class ValueSupplier2 implements Supplier {
public final boolean sequential;
public final StringBuilder sb;
public final boolean flag;
public final double[] values;
public final double[] matrix;
public final double[] weights;
public final BigInteger[] lookup;
public final Coin coin;
public final double[] row;
public ValueSupplier2(boolean sequential, StringBuilder sb, boolean flag, double[] values, double[] matrix, double[] weights, BigInteger[] lookup, Coin coin, double[] row) {
    this.sequential = sequential;
    this.sb = sb;
    this.flag = flag;
    this.values = values;
    this.matrix = matrix;
    this.weights = weights;
    this.lookup = lookup;
    this.coin = coin;
    this.row = row;
}
@Override
public final Object get() {
    // The raw Supplier returns Object; callers cast the result themselves.
    return MainActivity.realSheetText(sequential, sb, flag, values, matrix, weights, lookup, coin, row);
}
}
