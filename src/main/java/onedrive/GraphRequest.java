/*
 * One Graph call: executeAsync runs execute, then passes the outcome to onSuccess or onError.
 */
package onedrive;

import java.io.IOException;

public interface GraphRequest {
    Object execute(com.microsoft.graph.serviceclient.GraphServiceClient graphClient) throws IOException;
    void onSuccess(Object result);
    void onError(Throwable throwable);
}
