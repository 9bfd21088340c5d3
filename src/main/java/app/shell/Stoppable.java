/*
 * Declares one method, stop, for objects that can be halted.
 */
package app.shell;

public interface Stoppable {
    public void stop();
}
