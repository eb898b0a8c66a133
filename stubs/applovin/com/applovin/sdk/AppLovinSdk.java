/* Stand-in (not part of the SDK) for the AppLovin SDK, which is not served: only the members the project calls. */
package com.applovin.sdk;

import android.content.Context;

/** One instance per process; initialize completes at once and keeps the configuration it was given. */
public final class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized();
    }

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinAdService adService = new AppLovinAdService();
    private volatile AppLovinSdkInitializationConfiguration configuration;
    private volatile int initializations;
    private Context context;

    private AppLovinSdk() {}

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        if (instance.context == null && context != null) instance.context = context.getApplicationContext();
        return instance;
    }

    public AppLovinSdkSettings getSettings() { return settings; }

    public AppLovinAdService getAdService() { return adService; }

    public boolean isInitialized() { return configuration != null; }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        this.configuration = configuration;
        initializations++;
        listener.onSdkInitialized();
    }

    /** The configuration of the last initialize call, or null. */
    public AppLovinSdkInitializationConfiguration getConfiguration() { return configuration; }

    /** The application context of the first getInstance call with one (the MAX banner view is made on it). */
    public Context getContext() { return context; }

    /** How often initialize was called. */
    public int getInitializations() { return initializations; }
}
