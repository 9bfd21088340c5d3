/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth), which the
 * Drive client (google-api-client-android GoogleAccountCredential) calls. Sign-in is not rebuilt:
 * every account gets the stand-in token GoogleAuthUtil.standInToken.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    /** The token every signed-in account gets; null signs every account out. */
    public static volatile String standInToken = "local-access-token";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null || standInToken == null) {
            throw new GoogleAuthException("No signed-in account");
        }
        return standInToken;
    }

    public static void clearToken(Context context, String token) {
    }
}
