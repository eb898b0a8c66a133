/* Stand-in (not part of the SDK) for the AppLovin MAX mediation SDK, which is not served: only the members the project calls. */
package com.applovin.mediation;

/** A loaded ad: the stand-in fills it from the ad unit id it was loaded for. */
public interface MaxAd {
    MaxAdFormat getFormat();
    String getSize();
    String getNetworkName();
    String getNetworkPlacement();
    String getPlacement();
    String getCreativeId();
    String getAdReviewCreativeId();
    double getRevenue();
    String getRevenuePrecision();
    String getDspName();
    String getDspId();
}
