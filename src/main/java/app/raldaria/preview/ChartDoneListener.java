package app.raldaria.preview;

/**
 * Routes a Net.Done result to one of two handlers, with the three Object slots holding different
 * types per kind. Kind 0 stores an int[] in target, a boolean[] in values and a Live.Sent in
 * extra, and calls Live.onTimedResult. Kind 1 stores an AxisChart, a double[] and a double[][] in
 * the same slots and calls onChartSeriesResult. time and key are shared by both kinds and passed
 * on unchanged.
 */
public final class ChartDoneListener implements Net.Done {
 public final Object target;
 public final Object values;
 public final Object extra;
 public final int kind;
 public final long time;
 public final String key;
 public ChartDoneListener(int[] mph, boolean[] src, long time, String key, Live.Sent cb) {
  this.kind = 0;
  this.target = mph;
  this.values = src;
  this.time = time;
  this.key = key;
  this.extra = cb;
 }
 public ChartDoneListener(String key, Look.AxisChart chart, long time, double[] v, double[][] k) {
  this.kind = 1;
  this.key = key;
  this.target = chart;
  this.time = time;
  this.values = v;
  this.extra = k;
 }
 @Override public final void done(String result, Exception err) {
  switch (kind) {
   case 0: {
    // The arrays are passed by reference, so anything onTimedResult writes into mph or src is
    // visible to whoever built this listener.
    int[] mph = (int[]) target;
    boolean[] src = (boolean[]) values;
    String key = this.key;
    Live.Sent cb = (Live.Sent) extra;
    Live.onTimedResult(mph, src, time, key, cb, result, err);
    break; }
   default: {
    // This branch reads every field through this, so the local names do not change what is passed.
    Look.AxisChart chart = (Look.AxisChart) this.target;
    double[] date = (double[]) this.values;
    double[][] k = (double[][]) this.extra;
    long time = this.time;
    String key = this.key;
    MainActivity.onChartSeriesResult(key, chart, time, date, k, result, err);
   }
  }
 }
}
