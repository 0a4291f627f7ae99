/*
 * Small layout and string steps that many screens repeat: a horizontal row with a gravity, adding
 * a child with weighted params, adding a label and handing back the row or params that follow it,
 * trimmed field text and a few string joins. Everything sits in the nested ColoredText, which the
 * top-level ColoredText and Outlined.Strings extend, so all three names reach the same methods.
 */
package app.raldaria.preview;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Layouts {
    private Layouts() {}

    /** Row, weight and text helpers shared by the screens. */
    static class ColoredText {
        ColoredText() {}

        /** A horizontal LinearLayout with the given gravity (16 is CENTER_VERTICAL). */
        public static LinearLayout row(Context c, int gravity) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(gravity);
            return row;
        }

        /** Adds child to parent with LayoutParams(width, height, weight); -1 and -2 are MATCH and WRAP. */
        public static void addWeighted(float weight, int width, int height, LinearLayout parent, View child) {
            parent.addView(child, new LinearLayout.LayoutParams(width, height, weight));
        }

        /**
         * Adds child to parent as it is, then returns new weighted params for the caller to place
         * the next view (often parent itself) with.
         */
        public static LinearLayout.LayoutParams addThenWeight(float weight, int width, int height,
                                                              LinearLayout parent, View child) {
            parent.addView(child);
            return new LinearLayout.LayoutParams(width, height, weight);
        }

        /** Adds the label to parent and returns a fresh centred row, not yet added, for what follows it. */
        public static LinearLayout labeledRow(LinearLayout parent, Context c, TextView label) {
            parent.addView(label);
            return row(c, 16);
        }

        /** Adds t to parent and returns an empty builder for the line that goes under it. */
        public static StringBuilder addThenBuilder(LinearLayout parent, TextView t) {
            parent.addView(t);
            return new StringBuilder();
        }

        /** The field's text without surrounding spaces. */
        public static String textOf(EditText e) {
            return e.getText().toString().trim();
        }

        public static String concat(String a, String b) {
            return a + b;
        }

        public static String appendAll(StringBuilder sb, String a, String b) {
            return sb.append(a).append(b).toString();
        }

        /** sb, then s, then the separator. */
        public static String join(StringBuilder sb, String s, String sep) {
            return sb.append(s).append(sep).toString();
        }

        public static void appendAndShow(StringBuilder sb, String s, TextView t) {
            t.setText(sb.append(s).toString());
        }

        /** before + n + after, for example "%." 2 "f" gives the pattern "%.2f". */
        public static String wrapInt(int n, String before, String after) {
            return before + n + after;
        }

        /**
         * Percent change of v against base, (v / base - one) × hundred; the callers pass 1 and
         * 100, so 110 against 100 gives 10.
         */
        public static double pct(double v, double base, double one, double hundred) {
            return (v / base - one) * hundred;
        }

        /** The chart's name for pct. */
        static final class Change {
            private Change() {}

            public static double percentOf(double v, double base, double one, double hundred) {
                return pct(v, base, one, hundred);
            }
        }
    }
}
