// Stand-in for the Open Measurement SDK class com.iab.omid.library.aurion11.adsession.AdEvents (not served from a
// public repository). Only the members the SDK calls; it records each event in its session's events.
package com.iab.omid.library.aurion11.adsession;

import com.iab.omid.library.aurion11.adsession.media.VastProperties;

public final class AdEvents {
    private final AdSession adSession;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        return new AdEvents(adSession);
    }

    public void impressionOccurred() {
        adSession.events.add("impression");
    }

    public void loaded(VastProperties properties) {
        adSession.events.add("loaded");
    }
}
