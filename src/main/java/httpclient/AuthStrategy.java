/*
 * Contract that, for an l_2 host and a q_2 response, reports whether authentication is requested,
 * gathers challenges into a Map and turns that map into a Queue of options. It is then told
 * through authSucceeded or authFailed how a c_2 fared.
 */
package httpclient;

import fe.l_2;
import fe.q_2;

import ge.c_2;

import gf.e_2;

import java.util.Map;
import java.util.Queue;

import org.apache.http.auth.MalformedChallengeException;

public interface AuthStrategy {
    void authFailed(l_2 httpHost, c_2 authScheme, e_2 httpContext);

    void authSucceeded(l_2 httpHost, c_2 authScheme, e_2 httpContext);

    Map getAuthChallenges(l_2 httpHost, q_2 httpResponse, e_2 httpContext) throws MalformedChallengeException;

    boolean isAuthRequested(l_2 httpHost, q_2 httpResponse, e_2 httpContext);

    Queue selectAuthOptions(Map map, l_2 httpHost, q_2 httpResponse, e_2 httpContext) throws MalformedChallengeException;
}
