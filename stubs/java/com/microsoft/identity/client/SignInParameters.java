/*
 * Stand-in for MSAL (com.microsoft.identity.client:msal), which is not served here. Sign-in is not
 * rebuilt: the stand-in gives the app one signed-in account (MsalStandIn.account), whose token is
 * what the Graph client sends.
 */
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

public class SignInParameters {
    final List<String> scopes;
    final AuthenticationCallback callback;

    SignInParameters(Builder b) {
        scopes = b.scopes;
        callback = b.callback;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        List<String> scopes;
        AuthenticationCallback callback;

        public Builder withActivity(Activity activity) { return this; }
        public Builder withLoginHint(String hint) { return this; }
        public Builder withScopes(List<String> scopes) { this.scopes = scopes; return this; }
        public Builder withPrompt(Prompt prompt) { return this; }
        public Builder withCallback(AuthenticationCallback callback) { this.callback = callback; return this; }
        public SignInParameters build() { return new SignInParameters(this); }
    }
}
