/*
 * Formats a double as a price string by delegating to Ui.price; it holds no state.
 */
package app.raldaria.preview;

import java.util.function.DoubleFunction;

public final class PriceFunction implements DoubleFunction<String> {

    @Override
    public String apply(double value) {
        return Ui.price(value);
    }
}
