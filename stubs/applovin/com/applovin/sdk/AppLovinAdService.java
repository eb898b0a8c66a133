/* Stand-in (not part of the SDK) for the AppLovin SDK, which is not served: only the members the project calls. */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

/** "Loads" on the main thread: the load listener receives an ad for the zone (or size) it asked for. */
public final class AppLovinAdService {
    private final Handler main = new Handler(Looper.getMainLooper());

    AppLovinAdService() {}

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        main.post(() -> listener.adReceived(ad(size.getLabel())));
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        main.post(() -> listener.adReceived(ad(zoneId)));
    }

    private static AppLovinAd ad(String zoneId) {
        return () -> zoneId;
    }
}
