/*
 * Configuration for one ad unit, read from JSON with short keys. Every property has a default, so
 * partial JSON still builds an object, and toAdInfo converts the unit to an AdUnit2.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import ads.mediation.AdType
import ads.mediation.AdUnit2
import java.util.MissingResourceException
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.time.Duration

@JsonClass(generateAdapter = true)
data class AdUnit(
    @Json(name = "aSCs")
    val adSelectorConfigs: Map<String, AdSelectorConfig> = mapOf(),
    @Json(name = "dS")
    val displayStrategy: DisplayStrategy = DisplayStrategy(),
    @Json(name = "i")
    val displayName: String = "",
    @Json(name = "t")
    val type: String = "",
    @Json(name = "rLIS")
    val retryLoadInterval: Duration? = null,
    @Json(name = "lOFS")
    val loadOnFirstSession: Boolean? = false,
    @Json(name = "yOC")
    val yieldOptimizerConfig: YieldOptimizerConfig? = null,
) {
    /**
     * Uses displayName as unitId. A type for which AdType.fromTypeName returns null throws
     * MissingResourceException, with a null class name and key.
     */
    fun toAdInfo(): AdUnit2 {
        return AdUnit2(
            unitId = displayName,
            adType = AdType.fromTypeName(type)
                ?: throw MissingResourceException(
                    "AdTypes with name $type could not be mapped to AdTypes enum item.",
                    null,
                    null
                )
        )
    }
}
