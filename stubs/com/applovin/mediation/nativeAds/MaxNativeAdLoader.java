// Stand-in for AppLovin MAX's MaxNativeAdLoader: every load fails through onNativeAdLoadFailed,
// called back on the main thread like the SDK does.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The error has no code or message, unlike the SDK's; a load made before destroy
            // reports nothing, as destroy clears listener.
            if (listener != null) listener.onNativeAdLoadFailed(adUnitId, new MaxError() { });
        });
    }

    public boolean render(MaxNativeAdView nativeAdView, MaxAd ad) {
        return false;
    }

    public void destroy() {
        listener = null;
    }
}
