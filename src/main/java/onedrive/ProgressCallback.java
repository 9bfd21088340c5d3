/*
 * Receives byte-count progress with a percentage, and a result, error or cancellation.
 */
package onedrive;

public interface ProgressCallback<T> {
    void onProgress(long totalBytes, long uploadedBytes, int percentage);
    void onSuccess(T result);
    void onError(Throwable throwable);
    void onCancelled();
}
