/*
 * Single-method contract turning a q_2 response into an arbitrary result object.
 */
package httpclient;

import fe.q_2;

public interface ResponseHandler {
    Object handleResponse(q_2 httpResponse);
}
