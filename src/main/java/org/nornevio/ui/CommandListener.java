package org.nornevio.ui;

import ftp.command.BaseCommand;

/**
 * Told by the FTP session thread when a queued command has finished, with its result.
 */
public interface CommandListener {
    void onCommandFinished(String commandString, boolean result, BaseCommand command);
}
