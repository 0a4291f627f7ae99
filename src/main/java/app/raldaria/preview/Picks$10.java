/*
 * Tracks connectivity loss for MainActivity. down is set on loss and cleared on the first return,
 * so only a recovery after a loss posts the second action, not an onAvailable() that arrives with
 * no loss before it.
 */
package app.raldaria.preview;

import android.net.ConnectivityManager;
import android.net.Network;

// Posts the offline action when the network is lost and the back-online action once it returns.
class Picks$10 extends ConnectivityManager.NetworkCallback {
    final MainActivity activity;
    boolean down = false;

    public Picks$10(MainActivity activity) { this.activity = activity; }

    public static void goBack(MainActivity a) { Picks.back(a); }

    public static void goOffline(MainActivity a) { Picks.offline(a); }

    /**
     * ConnectivityManager callbacks arrive off the UI thread, so the work is posted to Net.MAIN
     * instead of being run here.
     */
    @Override public void onLost(Network network) { down = true; Net.MAIN.post(new ActionRunner(activity, 14)); }
    @Override public void onAvailable(Network network) { if (down) { down = false; Net.MAIN.post(new ActionRunner(activity, 15)); } }
}
