/* Stand-in (not part of the SDK) for the AppLovin MAX mediation SDK, which is not served: only the members the project calls. */
package com.applovin.mediation;

public final class MaxAdViewConfiguration {
    public enum AdaptiveType { NONE, ANCHORED, INLINE }

    private final AdaptiveType adaptiveType;

    private MaxAdViewConfiguration(AdaptiveType adaptiveType) { this.adaptiveType = adaptiveType; }

    public static Builder builder() { return new Builder(); }

    public AdaptiveType getAdaptiveType() { return adaptiveType; }

    public static final class Builder {
        private AdaptiveType adaptiveType = AdaptiveType.NONE;

        public Builder setAdaptiveType(AdaptiveType value) { adaptiveType = value; return this; }

        public Builder setAdaptiveWidth(int widthDp) { return this; }

        public Builder setInlineMaximumHeight(int heightDp) { return this; }

        public MaxAdViewConfiguration build() { return new MaxAdViewConfiguration(adaptiveType); }
    }
}
