/*
 * Decides whether to retry after an IOException, given an int value i and an e_2 context.
 */
package httpclient;

import gf.e_2;

import java.io.IOException;

public interface RetryHandler {
    boolean retryRequest(IOException iOException, int i, e_2 httpContext);
}
