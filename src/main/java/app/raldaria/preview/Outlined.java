/*
 * Holds Strings, the name the chart code uses for the text helpers of Layouts.ColoredText. Strings
 * adds nothing of its own; textOf and wrapInt are inherited from Layouts.ColoredText.
 */
package app.raldaria.preview;

final class Outlined {
    private Outlined() {}

    static final class Strings extends Layouts.ColoredText {
        private Strings() {}
    }
}
