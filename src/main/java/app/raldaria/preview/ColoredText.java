/*
 * The name some screens use for Layouts.ColoredText. It adds nothing: every helper, and the nested
 * Change, is inherited from Layouts.ColoredText, so both names call the same code.
 */
package app.raldaria.preview;

final class ColoredText extends Layouts.ColoredText {
    private ColoredText() {}
}
