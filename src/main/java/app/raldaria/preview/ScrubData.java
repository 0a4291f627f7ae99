/*
 * What a scrubbed mini chart reads out: the prices it draws and their times (ms), oldest first,
 * and its coin. The coin page's mint box fills it when its 24 hour line arrives
 * (MainActivity.loadChartError), and MultiCallback's scrub hands it back with the index under the
 * finger (MainActivity.openCoinFigures).
 */
package app.raldaria.preview;

/** The points of a scrubbed mini chart. */
final class ScrubData {
    final Coin coin;
    double[] prices = new double[0];
    long[] times = new long[0];

    ScrubData(Coin coin) { this.coin = coin; }
}
