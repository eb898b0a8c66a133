/* Stand-in (not part of the SDK) for the AppLovin SDK, which is not served: only the members the project calls. */
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize("BANNER");
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize("INTER");

    private final String label;

    private AppLovinAdSize(String label) { this.label = label; }

    public String getLabel() { return label; }
}
