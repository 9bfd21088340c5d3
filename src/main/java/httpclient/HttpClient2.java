/*
 * Contract exposing a connection manager and parameters, and executing an n_2 request to obtain a
 * q_2.
 */
package httpclient;

import fe.q_2;

import ke.n_2;

import ef.e_2;

import qe.b_2;

import org.apache.http.client.ClientProtocolException;

public interface HttpClient2 {
    b_2 getConnectionManager();

    e_2 getParams();

    q_2 execute(n_2 httpUriRequest) throws ClientProtocolException;
}
