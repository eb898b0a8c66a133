/* Stand-in (not part of the SDK) for the AppLovin SDK, which is not served: only the members the project calls. */
package com.applovin.sdk;

import java.util.List;

/**
 * Holds the SDK key, mediation provider and test device ids that its builder was given, as they
 * were set and with no check, so unset ones stay null.
 */
public final class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final String mediationProvider;
    private final List<String> testDeviceAdvertisingIds;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        sdkKey = builder.sdkKey;
        mediationProvider = builder.mediationProvider;
        testDeviceAdvertisingIds = builder.testDeviceAdvertisingIds;
    }

    public static Builder builder(String sdkKey) { return new Builder(sdkKey); }

    public String getSdkKey() { return sdkKey; }

    public String getMediationProvider() { return mediationProvider; }

    public List<String> getTestDeviceAdvertisingIds() { return testDeviceAdvertisingIds; }

    public static final class Builder {
        private final String sdkKey;
        private String mediationProvider;
        private List<String> testDeviceAdvertisingIds;

        private Builder(String sdkKey) { this.sdkKey = sdkKey; }

        public Builder setMediationProvider(String value) { mediationProvider = value; return this; }

        public Builder setTestDeviceAdvertisingIds(List<String> value) { testDeviceAdvertisingIds = value; return this; }

        public AppLovinSdkInitializationConfiguration build() { return new AppLovinSdkInitializationConfiguration(this); }
    }
}
