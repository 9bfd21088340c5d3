/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth), which the
 * Drive client (google-api-client-android GoogleAccountCredential) calls. Sign-in is not rebuilt:
 * every account gets the stand-in token GoogleAuthUtil.standInToken.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
