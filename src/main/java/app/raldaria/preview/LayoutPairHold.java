/*
 * Adapts the Compare.Hold callback to a fixed pair of LinearLayouts, forwarding both fetched
 * strings unchanged so that one holder class serves two fillers.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

// A Compare.Hold that hands the two fetched strings to a Compare filler for a pair
// of LinearLayouts; `mode` picks which filler runs.
public final class LayoutPairHold implements Compare.Hold {
    public final int mode;
    public final LinearLayout first, second;

    public LayoutPairHold(LinearLayout first, LinearLayout second, int mode) {
        this.mode = mode; this.first = first; this.second = second;
    }

    @Override public final void got(String a, String b) {
        switch (mode) {
            case 0: Compare.setValueTexts(first, second, a, b); break;
            // Every mode other than 0 selects the sub-value filler, not only mode 1.
            default: Compare.setSubValueTexts(first, second, a, b); break;
        }
    }
}
