/*
 * Carries fifteen values captured when a slider is built. On every touch it passes them, together
 * with the touched view and the event, to Picks.sliderTouch. The arrays are held by reference, so
 * any element written to them by their creator or by sliderTouch is seen on the next event. The
 * boolean from sliderTouch is returned as is and decides whether the touch is consumed.
 */
package app.raldaria.preview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TouchHandler implements View.OnTouchListener {
    public final FrameLayout container;
    public final int sampleCount;
    public final int limit;
    public final float[] xs;
    public final float[] ys;
    public final float[] pressures;
    public final long[] times;
    public final FrameLayout overlay;
    public final View marker;
    public final TextView label;
    public final LinearLayout strip;
    public final int[] ticks;
    public final Context context;
    public final TextView title;
    public final AlertRunner chartState;

    public TouchHandler(
        FrameLayout container,
        int sampleCount,
        int limit,
        float[] xs,
        float[] ys,
        float[] pressures,
        long[] times,
        FrameLayout overlay,
        View marker,
        TextView label,
        LinearLayout strip,
        int[] ticks,
        Context context,
        TextView title,
        AlertRunner chartState
    ) {
        this.container = container;
        this.sampleCount = sampleCount;
        this.limit = limit;
        this.xs = xs;
        this.ys = ys;
        this.pressures = pressures;
        this.times = times;
        this.overlay = overlay;
        this.marker = marker;
        this.label = label;
        this.strip = strip;
        this.ticks = ticks;
        this.context = context;
        this.title = title;
        this.chartState = chartState;
    }

    /**
     * Called for each event of a touch sequence. Returning false on the initial down event makes
     * Android stop delivering the rest of that sequence to this listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        return Picks.sliderTouch(
            container,
            sampleCount,
            limit,
            xs,
            ys,
            pressures,
            times,
            overlay,
            marker,
            label,
            strip,
            ticks,
            context,
            title,
            chartState,
            v,
            e
        );
    }
}
