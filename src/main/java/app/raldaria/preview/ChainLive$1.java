/*
 * Relays OkHttp socket events into ChainLive's shared state, ignoring opens and messages from any
 * socket that is no longer ChainLive.ws.
 */
package app.raldaria.preview;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** Socket callbacks for ChainLive, each handed to the main thread. */
class ChainLive$1 extends WebSocketListener {
    @Override public void onOpen(WebSocket w, okhttp3.Response r) {
        Net.MAIN.post(() -> handleOpen(w));
    }
    @Override public void onMessage(WebSocket w, String t) {
        Net.MAIN.post(() -> handleMessage(w, t));
    }
    @Override public void onClosed(WebSocket w, int c, String reason) { Net.MAIN.post(() -> handleClosed(w)); }
    @Override public void onFailure(WebSocket w, Throwable e, okhttp3.Response r) { Net.MAIN.post(() -> handleFailure(w)); }
    private static void handleOpen(WebSocket w) {
        if (w != ChainLive.ws) return;
        // A fresh connection resets backoff to 4000 and empties the subscription, id and pending
        // tables before sync(), so tracking restarts from nothing on the new socket.
        ChainLive.open = true; ChainLive.backoff = 4000; ChainLive.nextTry = 0; ChainLive.subs.clear(); ChainLive.byId.clear(); ChainLive.pending.clear();
        ChainLive.sync();
    }
    private static void handleMessage(WebSocket w, String t) { if (w == ChainLive.ws) ChainLive.message(t); }
    private static void handleClosed(WebSocket w) { ChainLive.down(w); }
    private static void handleFailure(WebSocket w) { ChainLive.down(w); }
}
