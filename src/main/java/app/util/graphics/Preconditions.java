/*
 * Argument checks that throw IllegalArgumentException with a message, including for null, not
 * NullPointerException.
 */
package app.util.graphics;

public abstract class Preconditions {
	public static void checkNotNull(Object checkObject) {
		checkNotNullWithMessage("Object must not be null", checkObject);
	}

	public static void checkNotNullWithMessage(String message, Object checkObject) {
		checkArgument(message, checkObject != null);
	}

	public static void checkArgument(String message, boolean value) {
		if (!value) {
			throw new IllegalArgumentException(message);
		}
	}

}
