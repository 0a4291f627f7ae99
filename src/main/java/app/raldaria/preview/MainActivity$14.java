/*
 * A presence loop that reschedules itself. When both checks pass, run() fires two REST calls, and
 * the replies come back through static entry points that take the reply body and the error. Only
 * the online-count reply updates the screen.
 */
package app.raldaria.preview;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every 30s, while the app is on screen and the user is signed in, pings the
 * caller's presence row and then reads how many users are online.
 */
class MainActivity$14 implements Runnable, MainActivity.CountAtMoneySheet {
    final MainActivity activity;

    public MainActivity$14(MainActivity activity) {
        super();
        this.activity = activity;
    }

    public static void onPingReply(String body, Exception err) {
        ignorePingReply(body, err);
    }

    public static void onOnlineCount(MainActivity$14 receiver, String body, Exception err) {
        receiver.applyOnlineCount(body, err);
    }

    // the presence_ping reply is not used
    private static void ignorePingReply(String body, Exception err) {}

    @Override public void run() {
        if (Updater.onScreen && Supa.signedIn()) {
            // The ping reply goes to a DoneRouter2 with code 5. The count reply is handed to
            // DoneDispatch with code 12 and this instance as its target.
            Supa.rest("POST", "rpc/presence_ping", "{}", null, new DoneRouter2(5));
            Supa.rest("POST", "rpc/presence_counts", "{\"mins\":2}", null,
                    new DoneDispatch(12, this));
        }
        // Reschedules on every run, so the loop keeps ticking while off screen or signed out and
        // starts sending again as soon as both checks pass.
        Net.MAIN.postDelayed(this, 30_000);
    }

    private void applyOnlineCount(String body, Exception err) {
                try {
                    // Expects a JSON array whose first object carries the online count. A null or
                    // error body, or an empty array, throws and leaves the line as it was; err
                    // itself is never read. A missing field shows 0 through optLong.
                    JSONObject r = new JSONArray(body).getJSONObject(0);
                    if (activity.onlineLine != null) activity.onlineLine.setText("●  "
                            + r.optLong("online") + " online now");
                } catch (Exception ignored) { /* keep last number */ }
            
    }

}
