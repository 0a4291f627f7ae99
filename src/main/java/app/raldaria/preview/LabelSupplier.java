/*
 * Defers a MainActivity.realSheetText call until get() runs and returns its result as an Object.
 * The builder and array are stored as references, so changes made to them before get() show up in
 * the result.
 */
package app.raldaria.preview;

import java.util.function.Supplier;

public final class LabelSupplier implements Supplier {
    public final boolean flag;
    public final StringBuilder builder;
    public final double[] values;

    public LabelSupplier(boolean z, StringBuilder sb, double[] dArr) {
        this.flag = z;
        this.builder = sb;
        this.values = dArr;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        boolean z = this.flag;
        StringBuilder sb = this.builder;
        double[] dArr = this.values;
        return MainActivity.realSheetText(z, sb, dArr);
    }
}
