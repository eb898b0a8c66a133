/* Stand-in (not part of the SDK) for the AppLovin SDK, which is not served: only the members the project calls. */
package com.applovin.sdk;

/** Keeps the values the project sets. */
public final class AppLovinPrivacySettings {
    private static Boolean hasUserConsent;
    private static Boolean doNotSell;

    private AppLovinPrivacySettings() {}

    public static void setHasUserConsent(boolean value) { hasUserConsent = value; }

    public static void setDoNotSell(boolean value) { doNotSell = value; }

    public static Boolean hasUserConsent() { return hasUserConsent; }

    public static Boolean isDoNotSell() { return doNotSell; }
}
