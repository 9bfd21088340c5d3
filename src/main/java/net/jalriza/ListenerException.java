/*
 * IOException raised for listener failures; the two-argument form attaches its cause through
 * initCause.
 */
package net.jalriza;

import java.io.IOException;

@SuppressWarnings("serial")
class ListenerException extends IOException {
    public ListenerException(String message) {
        super(message);
    }

    public ListenerException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
