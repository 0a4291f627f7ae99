/*
 * Net.Done callback for a follow or unfollow request. It forwards the captured text and follow-up
 * Runnable, along with the response string and exception, to Social.
 */
package app.raldaria.preview;

public final class NetCallback implements Net.Done {

    public final String text;

    public final Runnable callback;

    // Selects which handler done() forwards to.
    public final int kind;

    public NetCallback(String text, int kind, Runnable callback) {
        this.kind = kind;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public final void done(String s, Exception e) {
        // Kind 0 reports a follow; any other value is treated as an unfollow.
        switch (kind) {
            case 0: {
                Social.onFollowDone(text,
                        callback,
                        s,
                        e);
                break;
            }
            default: {
                Social.onUnfollowDone(text,
                        callback,
                        s,
                        e);
            }
        }
    }

}
