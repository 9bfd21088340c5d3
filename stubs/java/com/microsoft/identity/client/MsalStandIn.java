/*
 * Stand-in for MSAL (com.microsoft.identity.client:msal), which is not served here. Sign-in is not
 * rebuilt: the stand-in gives the app one signed-in account (MsalStandIn.account), whose token is
 * what the Graph client sends.
 */
package com.microsoft.identity.client;

import java.util.HashMap;
import java.util.Map;

/** The signed-in account the stand-in hands out; tests and a local setup may replace it. */
public final class MsalStandIn {
    public static volatile IAccount account = newAccount("user@localhost", "Local User", "local-access-token");

    private MsalStandIn() {
    }

    public static IAccount newAccount(final String username, String name, final String token) {
        final Map<String, Object> claims = new HashMap<>();
        claims.put("name", name);
        return new IAccount() {
            public Map<String, ?> getClaims() { return claims; }
            public String getUsername() { return username; }
            public String getAuthority() { return "https://login.microsoftonline.com/common"; }
            public String getId() { return username; }
            public String getIdToken() { return token; }
        };
    }

    static IAuthenticationResult result(final IAccount account) {
        return new IAuthenticationResult() {
            public String getAccessToken() { return account.getIdToken(); }
            public IAccount getAccount() { return account; }
        };
    }
}
