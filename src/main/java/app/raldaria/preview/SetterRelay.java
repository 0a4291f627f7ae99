/*
 * Forwards each set value, with the shared values array, to one of three Lab routines chosen by
 * kind; kinds above 1 use the last.
 */
package app.raldaria.preview;

public final class SetterRelay implements CopyMore.Set {
	public final int kind;
	public final double[] values;

	public SetterRelay(double[] values, int kind) { this.kind = kind; this.values = values; }

	@Override public final void set(double value) {
		switch (kind) {
			case 0: Lab.c(values, value); break;
			case 1: Lab.f(values, value); break;
			default: Lab.h(values, value);
		}
	}
}
