package org.test.flashtest.util.admob;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import org.test.flashtest.util.LogUtil;

/**
 * Puts a banner ad into a screen's ad area. When no ad loads, the ad area is hidden and the
 * screen's own image (selfAdIv) is left to show instead.
 */
public class AdmobUtil {
    /**
     * Set by checkTablet from the screen size; tablets get no banner in the drawer-less layouts.
     */
    public static boolean isTablet = false;

    public static void checkTablet(Activity activity) {
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        isTablet = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void loadAdmob(Activity activity, final ViewGroup container, final LinearLayout adLayout, final ImageView selfAdIv) {
        if (activity == null || activity.isFinishing() || adLayout == null)
            return;
        final AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLayout.setVisibility(View.VISIBLE);
                if (selfAdIv != null)
                    selfAdIv.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                try {
                    adLayout.removeView(adView);
                    adLayout.setVisibility(View.GONE);
                    if (selfAdIv != null)
                        selfAdIv.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        adLayout.removeAllViews();
        adLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
