/*
 * Gates real-money actions behind a biometric prompt. ask first honours the saved "guard" setting,
 * which is on by default, unless forced. It then runs the action at once when the phone has no
 * secure lock, and otherwise builds a BiometricPrompt. For prompts other than unlock,
 * Picks.faceScan opens before the prompt and Picks.faceDone closes it on every outcome, taking the
 * action on success.
 */
package app.raldaria.preview;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/** Fingerprint before real-money actions; skipped on a phone with no
 *  screen lock set. */
final class Guard {
	private Guard() {
	}

	/** True when the phone has a secure screen lock set. */
	public static boolean lockable(Context c) {
		KeyguardManager km = c.getSystemService(KeyguardManager.class);
		return km != null && km.isDeviceSecure();
	}

	/** True when real-money actions ask for a fingerprint. */
	public static boolean on(Context c) {
		// Uses the same "app" preferences file as the one-time guard_told flag read in ask.
		return c.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("guard", true);
	}

	/** Ask once; run <b>ok</b> only on a fingerprint match. Unguarded
	 *  phones, or a turned-off setting, run it straight. */
	public static void ask(Activity a, String what, Runnable ok) {
		ask(a, what, ok, false);
	}

	/** <b>force</b> asks even when the setting is turned off. */
	public static void ask(Activity a, String what, Runnable ok, boolean force) {
		if (!force && !on(a)) {
			ok.run();
			return;
		}
		// No lock code on this phone: tell the user once, then run
		// the action without asking.
		if (!lockable(a)) {
			// The flag is written before the note is shown, so the note appears only the first
			// time an unguarded ask happens.
			if (!a.getSharedPreferences("app", 0).getBoolean("guard_told", false)) {
				a.getSharedPreferences("app", 0).edit().putBoolean("guard_told", true).apply();
				Picks.Note.make(a, "Your phone has no screen lock, so Raldaria can't ask for your "
					+ "fingerprint. Setting one protects your money.", 1).show();
			}
			ok.run();
			return;
		}
		BiometricPrompt.Builder b = new BiometricPrompt.Builder(a)
			.setTitle(what)
			.setSubtitle(what.startsWith("Unlock") ? "Raldaria" : "Raldaria · real money");
		if (Build.VERSION.SDK_INT >= 30) {
			SystemCompat.allowAuthenticators(b);
		} else {
			b.setDeviceCredentialAllowed(true);
		}
		// Titles starting with "Unlock" get the plain subtitle and no face-scan ring, and every
		// other title is treated as a money action.
		final boolean unlock = what.startsWith("Unlock");
		// Unlock prompts show no face-scan ring; the others do.
		final boolean ring;
		ring = !unlock;
		if (!unlock) {
			Picks.faceScan(a);
		}
		try {
			b.build().authenticate(new CancellationSignal(), a.getMainExecutor(),
				new BiometricPrompt.AuthenticationCallback() {
				@Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
					if (ring) {
						// faceDone is handed ok, so on success the action runs through it rather
						// than here.
						Picks.faceDone(ok, true);
					} else {
						ok.run();
					}
				}

				// On error or cancel, ok never runs, and only the ring is closed.
				@Override public void onAuthenticationError(int code, CharSequence msg) {
					if (ring) {
						Picks.faceDone(null, false);
					}
				}
			});
		} catch (Exception e) {
			// If building or starting the prompt throws, the ring opened above is closed and ok is
			// not run.
			if (!unlock) {
				Picks.faceDone(null, false);
			}
			Picks.Note.make(a, "The phone couldn't ask for your fingerprint right now. Nothing was sent.",
				1).show();
		}
	}
}
