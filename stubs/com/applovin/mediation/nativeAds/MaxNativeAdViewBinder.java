// Stand-in for AppLovin MAX's MaxNativeAdViewBinder and its Builder: names the views of a native ad layout.
package com.applovin.mediation.nativeAds;

public class MaxNativeAdViewBinder {
    private MaxNativeAdViewBinder() {
    }

    public static class Builder {
        /**
         * The layout id and every view id set below are dropped; the binder built holds none of
         * them.
         */
        public Builder(int layoutResourceId) {
        }

        public Builder setTitleTextViewId(int id) {
            return this;
        }

        public Builder setBodyTextViewId(int id) {
            return this;
        }

        public Builder setIconImageViewId(int id) {
            return this;
        }

        public Builder setOptionsContentViewGroupId(int id) {
            return this;
        }

        public Builder setCallToActionButtonId(int id) {
            return this;
        }

        public MaxNativeAdViewBinder build() {
            return new MaxNativeAdViewBinder();
        }
    }
}
