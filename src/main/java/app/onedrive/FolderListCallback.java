/*
 * Callback pair through which listFolder returns the converted CloudFile list or the failure.
 */
package app.onedrive;

import java.util.List;

import app.cloud.model.CloudFile;

public interface FolderListCallback {
    void onFailure(Throwable throwable);
    void onLoaded(List<CloudFile> items);
}
