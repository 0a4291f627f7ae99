/*
 * Abstract type with no members; it can be extended but declares nothing.
 */
package app.raldaria.preview;

abstract public class EmptyBase {}
