/*
 * WebSocket listener for typing indicators shared through Picks.Typing. On open, it marks the
 * connection open and flushes the queued frames, then starts the heartbeat. Incoming broadcast
 * frames not sent by this client are routed by topic to a registered listener on the main thread.
 * Failure or close resets the connection.
 */
package app.raldaria.preview;

import java.util.List;

import org.json.JSONObject;

class Picks$Typing$1 extends n3.C {
    public Picks$Typing$1() {}

    /**
     * optString returns an empty string when "name" is absent, so the listener never receives
     * null.
     */
    public static void deliverTyping(Picks.Typing.On l, JSONObject p) { l.typing(p.optString("name")); }

    @Override public void onOpen(n3.B_2 webSocket, n3.w_2 r) {
        // Send the frames queued before the socket opened.
        synchronized (Picks.Typing.queue()) {
            Picks.Typing.markOpen();
            for (String f : (List<String>) Picks.Typing.queue()) ((A3.h_2) webSocket).g(f);
            Picks.Typing.queue().clear();
        }
        Picks.Typing.startHeartbeat();
    }
    @Override public void onMessage(n3.B_2 webSocket, String text) {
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
            if (l != null) Net.MAIN.post(new TypingDispatch(l, 0, p));
        } catch (Exception ignored) {}
    }
    @Override public void onFailure(n3.B_2 webSocket, Throwable t, n3.w_2 r) { Picks.Typing.resetConnection(); }
    @Override public void onClosed(n3.B_2 webSocket, int code, String reason) { Picks.Typing.resetConnection(); }
}
