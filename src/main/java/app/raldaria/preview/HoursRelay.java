/*
 * Adapts Compare.Hours so that the price series it receives fills the first or the second series
 * of the stored Compare.Lines.
 */
package app.raldaria.preview;

public final class HoursRelay implements Compare.Hours {
    public final int mode;
    public final Compare.Lines lines;

    public HoursRelay(Compare.Lines lines, int mode) {
        this.mode = mode;
        this.lines = lines;
    }

    @Override
    public final void got(double[] px) {
        // Mode 0 selects the first series. Any other mode writes to the second series.
        switch (mode) {
            case 0: Compare.setFirstSeries(lines, px); break;
            default: Compare.setSecondSeries(lines, px); break;
        }
    }
}
