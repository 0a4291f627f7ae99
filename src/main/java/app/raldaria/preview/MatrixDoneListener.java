package app.raldaria.preview;

/**
 * Forwards a network result, together with a stored chart, a matrix and a double, to
 * MainActivity.onChartMatrixResult. The matrix is passed by reference, so the handler's writes to
 * it reach the caller.
 */
public final class MatrixDoneListener implements Net.Done {
 public final Look.AxisChart chart;
 public final double value;
 public final double[][] matrix;
 public MatrixDoneListener(Look.AxisChart chart, double[][] matrix, double value) {
  this.value = value;
  this.chart = chart;
  this.matrix = matrix;
 }
 @Override public final void done(String result, Exception err) {
  MainActivity.onChartMatrixResult(value, chart, matrix, result, err);
 }
}
