/*
 * Chart scrub listener that keeps the chart's data, labels, price source and a marker task, and on
 * each scrubbed index passes all of them with that index to MainActivity.H7.
 */
package app.raldaria.preview;

import android.widget.TextView;

public final class ScrubCallback implements Views.Scrub {
	public final double[][] prices;
	public final ViewTask marker;
	public final TextView label;
	public final Coin coin;
	public final TextView totalLabel;
	public final PriceFunction pricer;
	public final TextView secondLabel;
	public final String[] symbols;
	public final double[] values;
	public final Look.AxisChart chart;

	public ScrubCallback(double[][] prices, ViewTask marker, TextView label, Coin coin, TextView totalLabel, PriceFunction pricer, TextView secondLabel, String[] symbols, double[] values, Look.AxisChart chart) {
		this.prices = prices;
		this.marker = marker;
		this.label = label;
		this.coin = coin;
		this.totalLabel = totalLabel;
		this.pricer = pricer;
		this.secondLabel = secondLabel;
		this.symbols = symbols;
		this.values = values;
		this.chart = chart;
	}

	/**
	 * Holds no state between calls, so every index is handled with the same fixed references; the
	 * arrays are stored as given, so changes by their owner show up here.
	 */
	@Override public final void at(int index) {
		Look.AxisChart chart = this.chart;
		double[] values = this.values;
		double[][] prices = this.prices;
		ViewTask marker = this.marker;
		TextView label = this.label;
		Coin coin = this.coin;
		PriceFunction pricer = this.pricer;
		TextView secondLabel = this.secondLabel;
		String[] symbols = this.symbols;
		MainActivity.H7(prices, marker, label, coin, this.totalLabel, pricer, secondLabel, symbols, values, chart, index);
	}
}
