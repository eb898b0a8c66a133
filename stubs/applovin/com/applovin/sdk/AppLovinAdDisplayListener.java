/* Stand-in (not part of the SDK) for the AppLovin SDK, which is not served: only the members the project calls. */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
