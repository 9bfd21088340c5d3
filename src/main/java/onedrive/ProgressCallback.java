package onedrive;

/**
 * onProgress reports uploadedBytes out of totalBytes together with percentage.
 */
public interface ProgressCallback {
    void onProgress(long totalBytes, long uploadedBytes, int percentage);
    void onSuccess(Object result);
    void onError(Throwable throwable);
    void onCancelled();
}
