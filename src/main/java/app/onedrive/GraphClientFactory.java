/*
 * Builds a new a_2 from an access token via TokenAuthProvider and m_2, called again whenever the
 * token changes.
 */
package app.onedrive;

import j6.m_2;
import t5.a_2;

public abstract class GraphClientFactory {

    public static a_2 createGraphClient(String accessToken) {
        TokenAuthProvider tokenAuthProvider = new TokenAuthProvider(accessToken);

        m_2 httpProvider = new m_2(tokenAuthProvider);

        return new a_2(httpProvider);
    }
}
