/*
 * IOException that keeps its own cause field: initCause stores and returns the given cause, and
 * getCause and getInnerCause return it.
 */
package org.nornevio.com.enterprisedt;

import java.io.IOException;

public class BaseIOException extends IOException {
    private Throwable cause;

    public Throwable getInnerCause() {
        return this.cause;
    }

    public Throwable getCause() {
        return this.cause;
    }

    public Throwable initCause(Throwable cause) {
        return this.cause = cause;
    }
}
