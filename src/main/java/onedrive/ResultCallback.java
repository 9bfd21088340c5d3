/*
 * Receives either the result or the failure of a drive operation.
 */
package onedrive;

public interface ResultCallback<T> {
    void onSuccess(T result);
    void onError(Throwable throwable);
}
