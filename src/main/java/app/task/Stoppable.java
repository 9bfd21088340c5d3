/*
 * Declares a single callback through which a running task can be told to stop.
 */
package app.task;

public interface Stoppable {
	void stopTask();
}
