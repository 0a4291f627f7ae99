/*
 * Forwards each typed text, together with the stored layout, to Chat or Clans depending on kind;
 * any kind but 0 goes to Clans.
 */
package app.raldaria.preview;

import android.widget.LinearLayout;

public final class TypingRelay implements Picks.Typing.On {
	public final int kind;
	public final LinearLayout layout;

	public TypingRelay(int kind, LinearLayout layout) { this.kind = kind; this.layout = layout; }

	@Override public final void typing(String text) {
		switch (kind) {
			case 0: Chat.g(layout, text); break;
			default: Clans.f(layout, text);
		}
	}
}
