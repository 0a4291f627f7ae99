/*
 * Adapts a Supa.Done reply into MainActivity.resumeStatus.
 */
package app.raldaria.preview;

// Supa.Done callback that passes the reply on to MainActivity.resumeStatus.
public final class SupaDoneHandler implements Supa.Done {
    @Override
    public final void done(boolean ok, String msg) {
        // Passes the message first and the flag second, the reverse of the done parameters.
        MainActivity.resumeStatus(msg, ok);
    }
}
