/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth), which the
 * Drive client (google-api-client-android GoogleAccountCredential) calls. Sign-in is not rebuilt:
 * every account gets the stand-in token GoogleAuthUtil.standInToken.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
