/*
 * Lets a single Runnable class stand for three different ChainLive$1 calls, so any of them can be
 * posted to a handler or executor.
 */
package app.raldaria.preview;

// Runs one of ChainLive$1's callbacks with the given value; index picks which.
public final class ChainRunnable implements Runnable {
public final int index;
public final okhttp3.WebSocket s;
public ChainRunnable(okhttp3.WebSocket s, int index) {
    this.index = index;
    this.s = s;
}
@Override
public final void run() {
    // Any index other than 0 or 1 runs onSocketOpen.
    switch (index) {
    case 0:
        ChainLive$1.reportStatus(s);
        break;
    case 1:
        ChainLive$1.reportCounts(s);
        break;
    default:
        ChainLive$1.onSocketOpen(s);
        break;
    }
}
}
