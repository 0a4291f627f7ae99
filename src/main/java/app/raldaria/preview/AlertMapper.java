/*
 * The Function is raw, so any non-null input that is not a String fails the cast before
 * Alerts.newHashSet runs.
 */
package app.raldaria.preview;

import java.util.function.Function;

/** Maps a symbol through Alerts.newHashSet. */
public final class AlertMapper implements Function {
	@Override public Object apply(Object sym) {
		return Alerts.newHashSet((String) sym);
	}
}
