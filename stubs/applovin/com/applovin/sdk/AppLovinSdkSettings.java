/* Stand-in (not part of the SDK) for the AppLovin SDK, which is not served: only the members the project calls. */
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public final class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new HashMap<>();
    private boolean verboseLogging;
    private boolean creativeDebuggerEnabled;

    public void setVerboseLogging(boolean value) { verboseLogging = value; }

    public boolean isVerboseLoggingEnabled() { return verboseLogging; }

    public void setCreativeDebuggerEnabled(boolean value) { creativeDebuggerEnabled = value; }

    public boolean isCreativeDebuggerEnabled() { return creativeDebuggerEnabled; }

    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
}
