// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an ad service): only the
// members the app calls. No ad is ever shown.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
