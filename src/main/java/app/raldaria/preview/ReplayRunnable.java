/*
 * Bundles the arguments of Replay.runSimulation so the simulation can be handed around as a
 * Runnable; run passes them on unchanged.
 */
package app.raldaria.preview;

import android.widget.TextView;

import org.json.JSONArray;

public final class ReplayRunnable implements Runnable {
    public final JSONArray[] series;
    /**
     * The arrays are stored by reference, so any changes runSimulation makes to cursors or ye
     * persist between runs of one instance.
     */
    public final int[] cursors;
    public final TextView tvi;
    public final Look.AxisChart mc;
    public final double[] ye;
    public final String sym;
    public final double s, e;
    public ReplayRunnable(JSONArray[] series, int[] cursors, TextView tvi, String sym, Look.AxisChart mc, double[] ye, double s, double e) {
        this.series = series; this.cursors = cursors; this.tvi = tvi; this.sym = sym; this.mc = mc; this.ye = ye; this.s = s; this.e = e;
    }
    @Override public void run() {
        Replay.runSimulation(series, cursors, tvi, sym, mc, ye, s, e);
    }
}
