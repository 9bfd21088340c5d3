package task;

/**
 * Told once when a background job has run to its end (a stopped job does not tell).
 */
public interface CompleteCallback {
	void onComplete();
}
