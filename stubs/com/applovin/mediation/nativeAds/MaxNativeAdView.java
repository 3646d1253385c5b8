// Stand-in for AppLovin MAX's MaxNativeAdView: a plain FrameLayout, since no native ad is ever rendered.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.widget.FrameLayout;

public class MaxNativeAdView extends FrameLayout {
    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        // The binder is ignored and no layout is inflated, unlike the SDK, which inflates the
        // binder's layout.
        super(context);
    }
}
