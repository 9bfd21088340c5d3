/*
 * Stand-in for MSAL (com.microsoft.identity.client:msal), which is not served here. Sign-in is not
 * rebuilt: the stand-in gives the app one signed-in account (MsalStandIn.account), whose token is
 * what the Graph client sends.
 */
package com.microsoft.identity.client;

import android.content.Context;

import com.microsoft.identity.client.exception.MsalUiRequiredException;

/** Hands out a single-account app whose account is MsalStandIn.account (null = signed out). */
public class PublicClientApplication {

    public static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        listener.onCreated(new SingleAccount());
    }

    static class SingleAccount implements ISingleAccountPublicClientApplication {
        IAccount current = MsalStandIn.account;

        public void signIn(SignInParameters parameters) {
            current = MsalStandIn.account;
            if (current == null) {
                parameters.callback.onCancel();
            } else {
                parameters.callback.onSuccess(MsalStandIn.result(current));
            }
        }

        public void getCurrentAccountAsync(CurrentAccountCallback callback) {
            callback.onAccountLoaded(current);
        }

        public void acquireTokenSilentAsync(AcquireTokenSilentParameters parameters) {
            if (parameters.account == null || current == null) {
                parameters.callback.onError(new MsalUiRequiredException("no_account", "No signed-in account"));
            } else {
                parameters.callback.onSuccess(MsalStandIn.result(parameters.account));
            }
        }

        public void signOut(SignOutCallback callback) {
            current = null;
            callback.onSignOut();
        }
    }
}
