/*
 * WebSocket listener for typing indicators shared through Picks.Typing. On open, it marks the
 * connection open and flushes the queued frames, then starts the heartbeat. Incoming broadcast
 * frames not sent by this client are routed by topic to a registered listener on the main thread.
 * Failure or close resets the connection.
 */
package app.raldaria.preview;

import java.util.List;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

class Picks$Typing$1 extends WebSocketListener {
    public Picks$Typing$1() {}

    /**
     * optString returns an empty string when "name" is absent, so the listener never receives
     * null.
     */
    public static void deliver(Picks.Typing.On l, JSONObject p) { l.typing(p.optString("name")); }

    @Override public void onOpen(WebSocket webSocket, Response r) {
        // Send the frames queued before the socket opened.
        synchronized (Picks.Typing.queue()) {
            Picks.Typing.markOpen();
            for (String f : (List<String>) Picks.Typing.queue()) webSocket.send(f);
            Picks.Typing.queue().clear();
        }
        Picks.Typing.startHeartbeat();
    }
    @Override public void onMessage(WebSocket webSocket, String text) {
        // Malformed JSON, or any other error while handling the frame, drops the frame silently.
        try {
            JSONObject m = new JSONObject(text);
            if (!"broadcast".equals(m.optString("event"))) return;   // only broadcasts are handled
            JSONObject body = m.optJSONObject("payload");
            // The typing data sits two levels down, in payload.payload. If either level is
            // missing, p stays null and the frame is dropped.
            JSONObject p = body == null ? null : body.optJSONObject("payload");
            if (p == null || Picks.Typing.getMyId().equals(p.optString("from"))) return;  // my own echo → ignore
            Picks.Typing.On l = (Picks.Typing.On) Picks.Typing.listeners().get(m.optString("topic"));
            if (l != null) Net.MAIN.post(new MultiRunner(l, 0, p));
        } catch (Exception ignored) {}
    }
    @Override public void onFailure(WebSocket webSocket, Throwable t, Response r) { Picks.Typing.resetConnection(); }
    @Override public void onClosed(WebSocket webSocket, int code, String reason) { Picks.Typing.resetConnection(); }
}
