// Stand-in for the Open Measurement SDK class com.iab.omid.library.aurion11.adsession.media.MediaEvents (not served
// from a public repository). Only the members the SDK calls; it records each event in its session's events.
package com.iab.omid.library.aurion11.adsession.media;

import com.iab.omid.library.aurion11.adsession.AdSession;

public final class MediaEvents {
    private final AdSession adSession;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        return new MediaEvents(adSession);
    }

    public void start(float duration, float mediaPlayerVolume) {
        adSession.events.add("start");
    }

    public void firstQuartile() {
        adSession.events.add("firstQuartile");
    }

    public void midpoint() {
        adSession.events.add("midpoint");
    }

    public void thirdQuartile() {
        adSession.events.add("thirdQuartile");
    }

    public void complete() {
        adSession.events.add("complete");
    }

    public void pause() {
        adSession.events.add("pause");
    }

    public void resume() {
        adSession.events.add("resume");
    }

    public void skipped() {
        adSession.events.add("skipped");
    }

    public void volumeChange(float mediaPlayerVolume) {
        adSession.events.add("volumeChange");
    }

    public void adUserInteraction(InteractionType interactionType) {
        adSession.events.add("adUserInteraction");
    }
}
