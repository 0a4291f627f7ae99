/*
 * Passes the splash screen's exit callback, along with the held activity, to the static
 * MainActivity.onCreateSplash, which handles the exit.
 */
package app.raldaria.preview;

import android.window.SplashScreen;
import android.window.SplashScreenView;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {
	public final MainActivity activity;

	public SplashExitListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onSplashScreenExit(SplashScreenView splashScreenView) {
		MainActivity.onCreateSplash(activity, splashScreenView);
	}
}
