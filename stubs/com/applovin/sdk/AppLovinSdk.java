// Stand-in for AppLovin's AppLovinSdk: one instance; initializeSdk completes at once and calls its
// listener on the main thread, after which isInitialized() is true.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();
    private final AppLovinTargetingData targetingData = new AppLovinTargetingData();
    private boolean initialized;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration config);
    }

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            INSTANCE.initialized = true;
            if (listener != null) listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    /**
     * The provider is dropped here, while the SDK records it for its ad requests.
     */
    public void setMediationProvider(String provider) {
    }

    public AppLovinTargetingData getTargetingData() {
        return targetingData;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
