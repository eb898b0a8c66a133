// Stand-in for the Open Measurement SDK class com.iab.omid.library.aurion11.adsession.AdEvents (not served from a
// public repository). Only the members the SDK calls; it records nothing.
package com.iab.omid.library.aurion11.adsession;

import com.iab.omid.library.aurion11.adsession.media.VastProperties;

public final class AdEvents {
    private AdEvents() {}

    public static AdEvents createValvaBex(AdSession adSession) {
        return new AdEvents();
    }

    public void impressionOccurred() {}

    public void loaded(VastProperties properties) {}
}
