/*
 * Adapts one chart to three callback interfaces. Time and price map to screen x and y through the
 * chart, and each animation tick reports its milliseconds back to the chart.
 */
package app.raldaria.preview;

public final class ChartMapper implements Drawings.TimeMapper, Drawings.PriceMapper, Look.Draw {
    public final Look.AxisChart chart;

    public ChartMapper(Look.AxisChart chart) {
        this.chart = chart;
    }

    @Override
    public float x(long time) {
        return chart.xForTime(time);
    }

    @Override
    public float y(double price) {
        return chart.yForValue(price);
    }

    @Override
    public void at(float animMs) {
        Look.AxisChart.onDrawnChanged(chart, animMs);
    }
}
