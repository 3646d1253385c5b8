// Stand-in for AppLovin's AppLovinTargetingData: takes the keywords; no ad request ever uses them.
package com.applovin.sdk;

import java.util.List;

public class AppLovinTargetingData {
    public void setKeywords(List<String> keywords) {
    }
}
