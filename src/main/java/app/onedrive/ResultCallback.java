/*
 * Untyped outcome callback; OneDriveGraphClient passes items, streams, lists or null.
 */
package app.onedrive;

public interface ResultCallback {
    void onFailure(Throwable throwable);
    void onSuccess(Object object);
}
