/*
 * Routes a click to the undo, clear-all or chart-colours handler for a bound chart and activity.
 * Every handler takes the chart first, then the activity and the view.
 */
package app.raldaria.preview;

import android.view.View;

public final class ChartActivityClickListener implements View.OnClickListener {
    public final MainActivity activity; public final Look.AxisChart chart;
    public final int mode;
    /**
     * The two-argument constructor fixes mode 2, the colours handler. Undo (mode 0) and clear-all
     * (mode 1) can only be reached through the three-argument constructor.
     */
    public ChartActivityClickListener(Look.AxisChart chart, MainActivity activity) {
        this.mode = 2; this.activity = activity; this.chart = chart; }
    public ChartActivityClickListener(Look.AxisChart chart, MainActivity activity, int mode) {
        this.mode = mode; this.chart = chart; this.activity = activity; }
    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: MainActivity current = activity; Look.AxisChart shown = chart;
                Drawings.onUndoClick(shown, current, v); break;
            case 1: Drawings.onClearAllClick(chart, activity, v); break;
            // Mode 2, and any value outside 0 and 1, reaches chartColoursClick.
            default: { final MainActivity owner = activity; Look.AxisChart target = chart;
                MainActivity.chartColoursClick(target, owner, v); break; } } } }
