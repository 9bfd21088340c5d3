/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth), which the
 * Drive client (google-api-client-android GoogleAccountCredential) calls. Sign-in is not rebuilt:
 * every account gets the stand-in token GoogleAuthUtil.standInToken.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
