package org.lorvalio.data;

/**
 * Thrown when the WebDAV server cannot be reached or refuses the login; the message says why.
 */
public class InAppAuthException extends Exception {
    public InAppAuthException(String message) {
        super(message);
    }
}
