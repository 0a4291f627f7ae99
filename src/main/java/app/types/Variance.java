/*
 * Declares three variance kinds with ordinals INVARIANT 0, IN 1 and OUT 2.
 */
package app.types;

public enum Variance {
    INVARIANT,
    IN,
    OUT;

    Variance() {}
}
