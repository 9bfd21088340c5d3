package unzip;

/**
 * Hears the native zip libraries (UnZipNative, ZipNative): each entry as it starts, and the
 * running progress.
 */
public interface UnzipListener {
    void onFileStart(String fileName, int result);

    void onProgress(int progress);
}
