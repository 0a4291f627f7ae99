/*
 * Relays OkHttp socket events into ChainLive's shared state, ignoring opens and messages from any
 * socket that is no longer ChainLive.ws. Open, close and failure reach the main thread as a
 * ChainRunnable (2, 0 and 1); frames go out through send, again only on the current socket.
 */
package app.raldaria.preview;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** Socket callbacks for ChainLive, each handed to the main thread. */
class ChainLive$1 extends WebSocketListener {
    @Override public void onOpen(WebSocket w, okhttp3.Response r) {
        Net.MAIN.post(new ChainRunnable(w, 2));
    }
    @Override public void onMessage(WebSocket w, String t) {
        Net.MAIN.post(() -> handleMessage(w, t));
    }
    @Override public void onClosed(WebSocket w, int c, String reason) { Net.MAIN.post(new ChainRunnable(w, 0)); }
    @Override public void onFailure(WebSocket w, Throwable e, okhttp3.Response r) { Net.MAIN.post(new ChainRunnable(w, 1)); }
    static void onSocketOpen(WebSocket w) {
        if (w != ChainLive.ws) return;
        // A fresh connection resets backoff to 4000 and empties the subscription, id and pending
        // tables before sync(), so tracking restarts from nothing on the new socket.
        ChainLive.open = true; ChainLive.backoff = 4000; ChainLive.nextTry = 0; ChainLive.subs.clear(); ChainLive.byId.clear(); ChainLive.pending.clear();
        ChainLive.sync();
    }
    private static void handleMessage(WebSocket w, String t) { if (w == ChainLive.ws) ChainLive.message(t); }
    /** The socket closed. */
    static void reportStatus(WebSocket w) { ChainLive.down(w); }
    /** The socket failed. */
    static void reportCounts(WebSocket w) { ChainLive.down(w); }
    /** One frame, only on the current socket. */
    static void send(WebSocket w, String text) { if (w == ChainLive.ws) w.send(text); }
}
