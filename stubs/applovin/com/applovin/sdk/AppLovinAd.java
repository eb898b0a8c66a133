/* Stand-in (not part of the SDK) for the AppLovin SDK, which is not served: only the members the project calls. */
package com.applovin.sdk;

/** An ad the stand-in "loads": it keeps the zone (or size) it was asked for. */
public interface AppLovinAd {
    String getZoneId();
}
