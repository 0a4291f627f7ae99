/*
 * Applies a string to a ProfileView when run: kind 0 passes it to applyClan and any other kind
 * passes it to setCopiers.
 */
package app.raldaria.preview;

public final class ProfileAction implements Runnable {
	public final int kind;

	public final MainActivity.ProfileView profile;

	public final String text;

	public ProfileAction(MainActivity.ProfileView profile, String text, int kind) {
		this.kind = kind;
		this.profile = profile;
		this.text = text;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				MainActivity.ProfileView.applyClan(profile, text);
				break;
			default: MainActivity.ProfileView.setCopiers(profile, text);
		}
	}
}
