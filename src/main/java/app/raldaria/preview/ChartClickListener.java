/*
 * Binds a chart and a drawRow array to a click. Mode 0 goes to Drawings.onMagnetClick and every
 * other mode to Drawings.onLockClick. Both handlers get the same array reference, so any element
 * either one replaces is what the other sees.
 */
package app.raldaria.preview;

import android.view.View;

public final class ChartClickListener implements View.OnClickListener {
    public final Look.AxisChart chart; public final Runnable[] drawRow;
    public final int mode;
    public ChartClickListener(Look.AxisChart chart, Runnable[] drawRow, int mode) {
        this.mode = mode; this.chart = chart; this.drawRow = drawRow; }
    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: Drawings.onMagnetClick(chart, drawRow, v); break;
            default: Drawings.onLockClick(chart, drawRow, v); break; } } }
