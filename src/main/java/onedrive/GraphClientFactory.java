package onedrive;

import k6.m_2;

public abstract class GraphClientFactory {
    /**
     * Every client built here is bound to the one token given, so a fresh token needs a new
     * client.
     */
    public static u5.a_2 createClient(String accessToken) {
        AccessTokenProvider authProvider = new AccessTokenProvider(accessToken);
        m_2 httpProvider = new m_2(authProvider);

        return new u5.a_2(httpProvider);
    }
}
