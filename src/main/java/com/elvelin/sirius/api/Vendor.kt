/*
 * Fixes the set of ad providers Sirius knows, pairing each enum constant with the VendorId string
 * shown to publishers, such as the keys used in UserConsent.consents.
 */
package com.elvelin.sirius.api

/**
 * Stable set of vendors for Sirius.
 */
enum class Vendor(/** Vendor id as provided to the public. */ val vendorId: VendorId) {
    ALGORIX(VendorId("algorix")),
    /**
     * This id differs from the constant name, so match vendors by vendorId rather than by name().
     */
    AMAZON(VendorId("amazon_publisher_services")),
    APPLOVIN(VendorId("applovin")),
    ELVELIN(VendorId("elvelin")),
    BID_MACHINE(VendorId("bidmachine")),
    BIGO(VendorId("bigo")),
    CHARTBOOST(VendorId("chartboost")),
    DT_EXCHANGE(VendorId("dt_exchange")),
    GAMELOFT(VendorId("gameloft")),
    GOOGLE_ADMOB(VendorId("google_admob")),
    GOOGLE_AD_MANAGER(VendorId("google_ad_manager")),
    INMOBI(VendorId("inmobi")),
    IRON_SOURCE(VendorId("ironsource")),
    KIDOZ(VendorId("kidoz")),
    LIFTOFF_MONETIZE(VendorId("liftoff_monetize")),
    MAGNITE(VendorId("magnite")),
    META_AUDIENCE_NETWORK(VendorId("meta_audience_network")),
    MINTEGRAL(VendorId("mintegral")),
    /**
     * The id has no underscore although the constant has one, so ids cannot be derived from
     * constant names.
     */
    MOBILE_FUSE(VendorId("mobilefuse")),
    OPERA(VendorId("opera")),
    PANGLE(VendorId("pangle")),
    PUBMATIC(VendorId("pubmatic")),
    OUTBRAIN(VendorId("outbrain")),
    SUPERAWESOME(VendorId("superawesome")),
    UNITY_ADS(VendorId("unity_ads")),
    TAPPX(VendorId("tappx")),
    VERVE(VendorId("verve")),
    YEAHMOBI(VendorId("yeahmobi")),
    YSO_NETWORK(VendorId("yso_network")),
}
