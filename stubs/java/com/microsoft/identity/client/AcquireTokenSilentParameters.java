/*
 * Stand-in for MSAL (com.microsoft.identity.client:msal), which is not served here. Sign-in is not
 * rebuilt: the stand-in gives the app one signed-in account (MsalStandIn.account), whose token is
 * what the Graph client sends.
 */
package com.microsoft.identity.client;

import java.util.List;

public class AcquireTokenSilentParameters {
    final IAccount account;
    final SilentAuthenticationCallback callback;

    AcquireTokenSilentParameters(Builder b) {
        account = b.account;
        callback = b.callback;
    }

    public static class Builder {
        IAccount account;
        SilentAuthenticationCallback callback;

        public Builder withScopes(List<String> scopes) { return this; }
        public Builder fromAuthority(String authority) { return this; }
        public Builder forAccount(IAccount account) { this.account = account; return this; }
        public Builder withCallback(SilentAuthenticationCallback callback) { this.callback = callback; return this; }
        public AcquireTokenSilentParameters build() { return new AcquireTokenSilentParameters(this); }
    }
}
