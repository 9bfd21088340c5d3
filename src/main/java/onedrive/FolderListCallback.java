/*
 * Receives the outcome of listing a folder: the entries, or the error.
 */
package onedrive;

import java.util.List;

public interface FolderListCallback {
    void onLoaded(List fileList);

    void onError(Throwable e);
}
