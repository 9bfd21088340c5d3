package org.nornevio.ui;

/**
 * Told by the FTP session thread of its log lines and of the messages the user should see.
 */
public interface ClientCallback {
    void onLogMessage(String message);

    void onFailed(String failedMessage);
}
