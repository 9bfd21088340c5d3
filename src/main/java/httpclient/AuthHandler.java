/*
 * Contract that, from a q_2 response and an e_2 context, decides whether authentication is
 * requested and collects challenges into a Map. authenticate then returns a c_2 from that map,
 * throwing the org.apache.http auth exceptions on bad input.
 */
package httpclient;

import fe.q_2;

import ge.c_2;

import gf.e_2;

import java.util.Map;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;

public interface AuthHandler {
    c_2 authenticate(Map map, q_2 httpResponse, e_2 httpContext) throws AuthenticationException;

    Map getChallenges(q_2 httpResponse, e_2 httpContext) throws MalformedChallengeException;

    boolean isAuthenticationRequested(q_2 httpResponse, e_2 httpContext);
}
