/*
 * Callbacks for a transfer's start, byte and percent progress, success and failure.
 */
package app.onedrive;

public interface TransferListener {
    void onFailure(Throwable throwable);
    void onProgress(long bytesTransferred, long totalBytes, int percent);
    void onStart();
    void onSuccess(Object object);
}
