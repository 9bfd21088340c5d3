/*
 * A static method with an empty body, so calling it has no effect.
 */
package app.image;

public abstract class NoOp {
    public static void noop() {}
}
