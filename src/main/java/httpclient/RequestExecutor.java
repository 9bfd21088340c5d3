/*
 * Single-method contract sending an o_2 request to an l_2 host within an e_2 context and returning
 * a q_2.
 */
package httpclient;

import fe.l_2;
import fe.o_2;
import fe.q_2;

import gf.e_2;

public interface RequestExecutor {
    q_2 execute(l_2 httpHost, o_2 httpRequest, e_2 httpContext);
}
