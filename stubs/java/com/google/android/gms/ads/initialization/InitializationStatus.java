// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an ad service): only the
// members the app calls. No ad is ever shown.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
    java.util.Map<String, Object> getAdapterStatusMap();
}
