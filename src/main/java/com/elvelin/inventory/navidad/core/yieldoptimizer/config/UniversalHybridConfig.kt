/*
 * Holds the fourteen nullable tuning values of a hybrid price-discovery setup, each mapped to a
 * short JSON key. The first eleven match HybridDynamicConfig. The last three exist only here.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal

/**
 * Every property defaults to null, so an empty JSON object decodes to an instance with all fields
 * null.
 */
@JsonClass(generateAdapter = true)
data class UniversalHybridConfig(
    // Standard HybridDynamicConfig fields
    @Json(name = "p") val price: BigDecimal? = null,
    @Json(name = "eA") val emaAlpha: Double? = null,
    @Json(name = "a") val adjustment: Double? = null,
    @Json(name = "eF") val explorationFloors: Int? = null,
    @Json(name = "sFP") val safeFloorPercent: Double? = null,
    @Json(name = "fTS") val fillsToSwitch: Int? = null,
    @Json(name = "tFRs") val targetFillRates: List<Double>? = null,
    @Json(name = "lR") val learningRate: Double? = null,
    @Json(name = "pS") val priorStrength: Double? = null,
    @Json(name = "oZT") val outlierZThreshold: Double? = null,
    @Json(name = "cMB") val coldModeBehavior: String? = null,

    @Json(name = "sP") val snapPercent: Double? = null,
    @Json(name = "sPW") val snapPercentWide: Double? = null,
    @Json(name = "fSDONF") val fixedSearchDepthOnNoFill: Int? = null
) {
    /**
     * Copies the first eleven fields by name. snapPercent, snapPercentWide and
     * fixedSearchDepthOnNoFill are not passed, so they are lost in the result.
     */
    fun toHybridDynamicConfig(): HybridDynamicConfig {
        return HybridDynamicConfig(
            price = price,
            emaAlpha = emaAlpha,
            adjustment = adjustment,
            explorationFloors = explorationFloors,
            safeFloorPercent = safeFloorPercent,
            fillsToSwitch = fillsToSwitch,
            targetFillRates = targetFillRates,
            learningRate = learningRate,
            priorStrength = priorStrength,
            outlierZThreshold = outlierZThreshold,
            coldModeBehavior = coldModeBehavior
        )
    }
}
