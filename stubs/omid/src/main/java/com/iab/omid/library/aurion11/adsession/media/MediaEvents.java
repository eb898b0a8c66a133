// Stand-in for the Open Measurement SDK class com.iab.omid.library.aurion11.adsession.media.MediaEvents (not served
// from a public repository). Only the members the SDK calls; it records nothing.
package com.iab.omid.library.aurion11.adsession.media;

import com.iab.omid.library.aurion11.adsession.AdSession;

public final class MediaEvents {
    private MediaEvents() {}

    public static MediaEvents createMediaEvents(AdSession adSession) {
        return new MediaEvents();
    }

    public void start(float duration, float mediaPlayerVolume) {}

    public void firstQuartile() {}

    public void midpoint() {}

    public void thirdQuartile() {}

    public void complete() {}

    public void pause() {}

    public void resume() {}

    public void skipped() {}

    public void volumeChange(float mediaPlayerVolume) {}

    public void adUserInteraction(InteractionType interactionType) {}
}
