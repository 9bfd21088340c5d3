/*
 * Contract that, given the o_2 request, the q_2 response and an e_2 context, decides whether to
 * redirect and builds the follow-up n_2, throwing ProtocolException when it cannot.
 */
package httpclient;

import fe.o_2;
import fe.q_2;

import gf.e_2;

import ke.n_2;

import org.apache.http.ProtocolException;

public interface RedirectHandler {
    n_2 getRedirect(o_2 httpRequest, q_2 httpResponse, e_2 httpContext) throws ProtocolException;

    boolean isRedirectRequested(o_2 httpRequest, q_2 httpResponse, e_2 httpContext);
}
