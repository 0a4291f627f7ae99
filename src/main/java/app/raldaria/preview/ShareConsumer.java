/*
 * Binds a time window and a period to a sink, so each String it accepts is passed with them to
 * ShareMore.fetchPoolCandles. A non-String input fails the cast.
 */
package app.raldaria.preview;

import java.util.function.Consumer;

public final class ShareConsumer implements Consumer {
    public final long firstTime;
    public final long lastTime;
    public final long period; public final Consumer sink;

    public ShareConsumer(long firstTime, long lastTime, long period, Consumer sink) { this.firstTime = firstTime; this.lastTime = lastTime; this.period = period; this.sink = sink; }

    @Override public final void accept(Object o) { ShareMore.fetchPoolCandles(firstTime, lastTime, period, sink, (String) o); }
}
