/*
 * Closes a resource without letting a close failure hide an earlier error. When a cause is given,
 * a close failure is caught and handed to ExceptionUtils.addSuppressed with that cause instead of
 * being thrown. Any other throwable is rethrown unchanged, even a checked one, although the method
 * declares none.
 */
package app.io;

import java.io.Closeable;

public abstract class IoUtils {
    public static final void closeWithSuppressed(Closeable closeable, Throwable cause) {
        try {
            if (closeable == null) {
                return;
            }
            // With no pending cause, a close failure reaches the outer catch and is rethrown as
            // is.
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeError) {
                ma.ExceptionUtils.addSuppressed(cause, closeError);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
