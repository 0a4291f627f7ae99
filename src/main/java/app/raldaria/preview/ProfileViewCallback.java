/*
 * Forwards a count to ProfileView.setFollowing and a picked text to ProfileView.setWorthDays, both
 * for the one view it was built with.
 */
package app.raldaria.preview;

// Forwards both a count and a picked text to the profile view it was made for.
public final class ProfileViewCallback implements MainActivity.Pick, MainActivity.Count {
    public final MainActivity.ProfileView view;

    public ProfileViewCallback(MainActivity.ProfileView v) { this.view = v; }

    @Override public void got(int number) {
        MainActivity.ProfileView.setFollowing(view, number);
    }

    @Override public void pick(String showText) {
        MainActivity.ProfileView.setWorthDays(view, showText);
    }
}
