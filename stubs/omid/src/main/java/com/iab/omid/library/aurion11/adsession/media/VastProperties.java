// Stand-in for the Open Measurement SDK class com.iab.omid.library.aurion11.adsession.media.VastProperties (not served
// from a public repository). Only the factories the SDK calls; it holds the values given.
package com.iab.omid.library.aurion11.adsession.media;

public final class VastProperties {
    private final Float skipOffset;
    private final boolean autoPlay;
    private final Position position;

    private VastProperties(Float skipOffset, boolean autoPlay, Position position) {
        this.skipOffset = skipOffset;
        this.autoPlay = autoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean autoPlay,
            Position position) {
        return new VastProperties(skipOffset, autoPlay, position);
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean autoPlay, Position position) {
        return new VastProperties(null, autoPlay, position);
    }
}
