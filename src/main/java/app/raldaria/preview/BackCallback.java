/*
 * Forwards the platform back gesture, delivered through OnBackInvokedCallback, straight to the
 * owning activity's goBack method.
 */
package app.raldaria.preview;

import android.window.OnBackInvokedCallback;

public final class BackCallback implements OnBackInvokedCallback {
    public final MainActivity activity; public BackCallback(MainActivity activity) { this.activity = activity; }
    @Override public final void onBackInvoked() { activity.goBack(); } }
