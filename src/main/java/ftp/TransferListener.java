package ftp;

/**
 * Told by FtpClient of the commands it sends, the replies it gets, and the files it moves.
 */
public interface TransferListener {
    void onCommandSent(String message, String data);

    void onReplyReceived(String message, String data);

    void onDownloadStarted(String message, String data, long size);

    void onDownloadCompleted(String message, String data);

    void onUploadStarted(String message, String data, long size);

    void onUploadCompleted(String message, String data);

    void onBytesTransferred(String message, String filename, long taken);
}
