/*
 * A chart view that holds a value series with matching timestamps, can map values through log10,
 * and converts values to dollars by dividing by usdK. glideTo either animates the tail of the
 * series when new data only updates or extends it, or replaces everything through set. exStart
 * derives a high/low price band around a price from the current plot geometry. idxAtX maps a touch
 * x to a data index, and hitShape finds the drawing under a touch.
 */
package app.raldaria.preview;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import java.util.Locale;

final class Look {

    public static final class AxisChart extends View {
        boolean fadeIn;
        float gH;
        double gLo;
        double gSpan;
        float gTop;
        float gW;
        ValueAnimator glide;
        private boolean logNow;
        boolean tvTouch;
        double[] v = new double[0];
        long[] t = new long[0];
        float ze = -1.0F;
        int minSlots = 0;
        Drawings draw = new Drawings();
        /**
         * NaN means there is no conversion; lastUsd and the geometry branch of exStart both need a
         * positive value.
         */
        double usdK = Double.NaN;
        float drawn = 1.0F;

        // Dollar label for an axis step; steps of 1000 and more are shown in thousands ("k").
        public static String stepLabel(double value, double step) {
            if (step >= 1000.0) {
                // Here step/1000 is at least 1, so decimals is always 0: for example, a step of
                // 5000 with value 12000 gives "$12k".
                int decimals = Math.max(0, (int) -Math.floor(Math.log10(step / 1000.0) + 1e-09));
                return "$" + String.format(Locale.US, TextUtil.Concat.wrap(decimals, "%.", "f"), value / 1000.0) + "k";
            }
            // For example, a step of 0.25 gives floor(-0.60) = -1, so one decimal. The 1e-9 keeps
            // an exact power such as 0.01 at two decimals despite rounding error in log10.
            int decimals = Math.max(0, (int) -Math.floor(Math.log10(step) + 1e-09));
            return "$" + Ui.fmt(decimals == 0 ? "#,##0" : "#,##0." + new String(new char[decimals]).replace('\0', '0'))
                    .format(value);
        }

        private double tv(double value) {
            // The value is clamped to 1e-12 so that zero or negative values do not yield -Infinity
            // or NaN.
            return logNow ? Math.log10(Math.max(value, 1e-12)) : value;
        }

        private double untv(double value) {
            return logNow ? Math.pow(10.0, value) : value;
        }

        public double[] exStart(double aPrice) {
            // By default the high side of the band is 1.25 times the price and the low side 0.85
            // times.
            double defLo = aPrice * 1.25, defHi = aPrice * 0.85;
            double vHi = defLo, vLo = defHi;
            if (gH > 0 && gSpan > 0 && usdK > 0 && v.length >= 2) {
                float y = exYOf(aPrice, gTop, gH, gLo, gSpan);
                // Screen y grows downward. The band reaches 16% of the plot height above the price
                // and 14% below, kept inside the 7%–93% range of the plot.
                float yLo = Math.max(gTop + 0.07f * gH, y - 0.16f * gH);
                float yHi = Math.min(gTop + 0.93f * gH, y + 0.14f * gH);
                double hi = valueForY(yLo) / usdK, lo = valueForY(yHi) / usdK;
                if (hi > 0 && !Double.isInfinite(hi)) vHi = hi;
                if (lo > 0 && !Double.isInfinite(lo)) vLo = lo;
            }
            // With price 100, the high ends up between 105 and 200 and the low between 70 and 95.
            vHi = Math.max(aPrice * 1.05, Math.min(vHi, aPrice * 2.0));
            vLo = Math.max(aPrice * 0.7, Math.min(vLo, aPrice * 0.95));
            return new double[]{vHi, vLo};
        }

        public void fadeBack() {
            fadeIn = false;
            animate().cancel();
            setTranslationY(Ui.dp(getContext(), 10f));
            animate().alpha(1f).translationY(0f).setDuration(360).setInterpolator(new DecelerateInterpolator(2f))
                    .start();
        }

        // Animates the newest point when the new series only updates or extends the tail; otherwise replaces the data.
        public void glideTo(double[] now, long[] nowTimes) {
            if (glide != null) { glide.cancel(); glide = null; }
            if (now == null || nowTimes == null || now.length != nowTimes.length
                    || v.length < 3 || t.length != v.length
                    || Math.abs(now.length - v.length) > 1) { set(now, nowTimes); return; }
            // A partly drawn or hidden chart is replaced without animation.
            if (drawn < 1f || !isShown()) { set(now, nowTimes); return; }
            int newest = -1;
            long oldLast = t[t.length - 1];
            // Only the last three new timestamps are searched for the old last timestamp, and the
            // match must be the newest or second-newest point.
            for (int i = nowTimes.length - 1; i >= Math.max(0, nowTimes.length - 3); i--)
                if (nowTimes[i] == oldLast) { newest = i; break; }
            if (newest < 0 || nowTimes.length - 1 - newest > 1) { set(now, nowTimes); return; }
            // Up to three earlier points must match in time and agree in value within a relative
            // tolerance of 1e-9.
            for (int k = 1; k <= 3; k++) {
                int oi = v.length - 1 - k, nI = newest - k;
                if (oi < 0 || nI < 0) break;
                if (t[oi] != nowTimes[nI] || Math.abs(v[oi] - now[nI]) > Math.abs(v[oi]) * 1e-9) {
                    set(now, nowTimes); return; }
            }
            double settled = v[v.length - 1];
            double[] from = now.clone();
            double[] to = now.clone();
            // The replaced flag is true when a point was appended after the old last one. The old
            // settled value is copied into the matched slot and the new last slot, while from
            // keeps the incoming values for the update listener.
            boolean replaced = newest < now.length - 1;
            to[newest] = settled;
            if (replaced) to[now.length - 1] = settled;
            int before = v.length;
            v = to; t = nowTimes;
            // followNew receives the old length so it can tell how many points were added.
            if (tvTouch && ze >= 0) { followNew(before); keepOnData(); }
            keepCross();
            glide = ValueAnimator.ofFloat(0f, 1f);
            glide.setDuration(replaced ? 600 : 360);
            glide.setInterpolator(new android.view.animation.DecelerateInterpolator(2f));
            int index = newest;
            glide.addUpdateListener(a -> _lambda$glideTo$1(replaced, to, index, settled, from, a));
            glide.start();
        }

        public Drawings.Shape hitShape(float x, float w) {
            if (draw.hidden || draw.locked || gW <= 0) return null;
            // The loop walks from the end so later shapes win. Only shapes in the current unit
            // count, within 14 dp.
            for (int i = draw.shapes.size() - 1; i >= 0; i--) {
                Drawings.Shape s = draw.shapes.get(i);
                if (!draw.unit.equals(s.unit)) continue;
                if (hits(s, x, w, dpf(14))) return s;
            }
            return null;
        }

        public int idxAtX(float x, float w) {
            // For example, w = 100, minSlots = 10 and x = 35 give round(3.0) = 3. Math.max(1, w)
            // avoids dividing by zero.
            if (sparse()) return Math.max(0, Math.min(v.length - 1, Math.round(x / Math.max(1, w) * minSlots - 0.5f)));
            float s = vs(), e = ve();
            return Math.max(0, Math.min(v.length - 1,
                              Math.round(s + (e - s) * Math.max(0, Math.min(1, x / Math.max(1, w))))));
        }

        public double lastUsd() {
            // The check !(usdK > 0) also rejects NaN, and results that are non-positive or
            // infinite become NaN.
            if (v == null || v.length < 1 || !(usdK > 0) || Double.isNaN(usdK)) return Double.NaN;
            double value = v[v.length - 1] / usdK;
            return value > 0 && !Double.isInfinite(value) ? value : Double.NaN;
        }
    }
}
