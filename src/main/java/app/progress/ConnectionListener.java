package app.progress;

import app.filetransfer.IncomingMessage;
import app.filetransfer.OutgoingPacket;

/**
 * Told how the files of a Wi-Fi transfer session come in and go out.
 */
public interface ConnectionListener {
    void onFileStarted(IncomingMessage packet, int totalFiles, int fileIndex, int totalFilePercent);

    void onFileProgress(IncomingMessage packet, long totalFileSize, long totalBytesRead, long currentFileSize, long currentFileRead);

    void onBatchProgress(OutgoingPacket packet, long totalFileSize, long totalBytesRead, long currentFileSize, long currentFileRead);
}
