/*
 * Net completion callback bound to a Launch: kind 0 passes the reply and error to Launch.n, any
 * other kind to Launch.f.
 */
package app.raldaria.preview;

public final class LaunchDoneCallback implements Net.Done {
	public final int kind;
	public final Launch launch;

	public LaunchDoneCallback(Launch launch, int kind) { this.kind = kind; this.launch = launch; }

	@Override public final void done(String text, Exception error) {
		switch (kind) {
			case 0: Launch.n(this.launch, text, error); break;
			default: Launch.f(this.launch, text, error);
		}
	}
}
