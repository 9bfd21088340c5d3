// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an ad service): only the
// members the app calls. No ad is ever shown.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
