/*
 * executeGraphRequest runs execute with the client, then calls onSuccess or onFailure.
 */
package app.onedrive;

import java.io.IOException;

import t5.a_2;

public interface GraphTask {
    void onFailure(Throwable throwable);

    Object execute(a_2 client) throws IOException;

    void onSuccess(Object result);
}
