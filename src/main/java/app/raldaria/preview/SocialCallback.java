/*
 * Serves as both the Socials.Saved and the Net.Coded callback for one activity, name array and
 * follow-up Runnable, and passes each result on with those three values.
 */
package app.raldaria.preview;

public final class SocialCallback implements Socials.Saved, Net.Coded {
    public final MainActivity activity;
    public final String[] names;
    public final Runnable callback;

    public SocialCallback(MainActivity activity, String[] names, Runnable callback) {
        this.activity = activity;
        this.names = names;
        this.callback = callback;
    }

    @Override
    public void got(int status, String body) {
        // The status code and body go to Trader.relationSaved unchanged.
        Trader.relationSaved(activity, names, callback, status, body);
    }

    @Override
    public void ok(boolean done) {
        // The done flag goes to Socials.onUnlinked with the same stored values.
        Socials.onUnlinked(activity, names, callback, done);
    }
}
