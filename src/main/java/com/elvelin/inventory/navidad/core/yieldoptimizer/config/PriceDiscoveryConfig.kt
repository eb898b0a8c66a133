package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import ads.config.DiscoveryStrategy
import java.math.BigDecimal
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Governs price discovery algorithms. */
@JsonClass(generateAdapter = true)
public data class PriceDiscoveryConfig(
    @Json(name = "t")
    public val type: DiscoveryStrategy = DiscoveryStrategy.FIXED,
    @Json(name = "aCO")
    public val adCallOrder: List<String> = emptyList(),
    @Json(name = "sPs")
    public val searchPoints: List<Double>? = null,
    @Json(name = "dP")
    public val defaultPrice: BigDecimal? = null,
    @Json(name = "mWC")
    public val maxWaterfallCalls: Int? = null,
    @Json(name = "pBF")
    public val penaltyBoxForced: Boolean? = null,
    @Json(name = "hDC")
    public val hybridDynamicConfig: HybridDynamicConfig? = null,
    @Json(name = "fHC")
    public val fixedHybridConfig: FixedHybridConfig? = null,
    @Json(name = "uHC")
    public val universalHybridConfig: UniversalHybridConfig? = null,
    @Json(name = "aMPC")
    public val adMobProConfig: AdMobProConfig? = null,
)
