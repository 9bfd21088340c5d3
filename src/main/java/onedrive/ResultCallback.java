package onedrive;

/**
 * The result type depends on the call: an item, a list, an InputStream, account info, or null
 * after deleteItem.
 */
public interface ResultCallback {
    void onSuccess(Object result);
    void onError(Throwable throwable);
}
