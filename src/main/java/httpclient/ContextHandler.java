/*
 * Single-method contract mapping an e_2 context to an arbitrary result object.
 */
package httpclient;

import gf.e_2;

public interface ContextHandler {
    Object handleContext(e_2 httpContext);
}
