/*
 * Adapts Net.Done to the profile view. Case 0 passes the body and exception to applyProfile, and
 * any other number passes them to applyDaily, so one class serves both requests.
 */
package app.raldaria.preview;

/** Hands a finished request to the profile view, chosen by case number. */
public final class ProfileDone implements Net.Done {
    public final int n;
    public final MainActivity.ProfileView profileView;
    public ProfileDone(MainActivity.ProfileView profileView, int n) { this.n = n; this.profileView = profileView; }
    @Override public final void done(String body, Exception e) {
        switch (n) {
            case 0:
                MainActivity.ProfileView.applyProfile(profileView, body, e);
                break;
            default:
                MainActivity.ProfileView.applyDaily(profileView, body, e);
                break;
        }
    }
}
