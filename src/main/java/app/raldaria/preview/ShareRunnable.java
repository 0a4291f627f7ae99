/*
 * Packages three longs, a ListConsumer and a Closed so the candle fetch can be handed to
 * anything that accepts a Runnable and run later.
 */
package app.raldaria.preview;

// Runs ShareMore.fetchClosedCandles with the captured arguments.
public final class ShareRunnable implements Runnable {
    public final long first;
    public final long second;
    public final long third;
    public final ListConsumer consumer;
    public final Closed closed;

    public ShareRunnable(long j, long j2, long j3,
                         ListConsumer consumer, Closed closed) {
        this.first = j;
        this.second = j2;
        this.third = j3;
        this.consumer = consumer;
        this.closed = closed;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ListConsumer consumer = this.consumer;
        Closed closed = this.closed;
        long second = this.second;
        long third = this.third;
        // The fields are final, so every run() repeats the same fetch with the values captured at
        // construction, in constructor order.
        ShareMore.fetchClosedCandles(first, second, third, consumer, closed);
    }
}
