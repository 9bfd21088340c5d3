/*
 * Contract that decides from a q_2 response and an e_2 context whether to redirect, and yields the
 * target URI or throws ProtocolException.
 */
package httpclient;

import fe.q_2;

import gf.e_2;

import java.net.URI;

import org.apache.http.ProtocolException;

public interface RedirectStrategy {
    URI getLocationURI(q_2 httpResponse, e_2 httpContext) throws ProtocolException;

    boolean isRedirectRequested(q_2 httpResponse, e_2 httpContext);
}
