// Stand-in for AppLovin MAX's MaxInterstitialAd: loads fail, so it is never ready and never shows.
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxInterstitialAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    /**
     * Fires no callback, while the SDK reports the load to the listener given to setListener.
     */
    public void loadAd() {
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }
}
