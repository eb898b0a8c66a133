/*
 * Holds floor and fill tuning values read from JSON under short keys, and hands a subset of them
 * to HybridDynamicConfig. Every property is nullable and defaults to null, so any key may be
 * missing from the JSON.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = true)
data class AdMobProConfig(
    @field:Json(name = "p")
    val price: BigDecimal? = null,
    @field:Json(name = "eA")
    val emaAlpha: Double? = null,
    @field:Json(name = "a")
    val adjustment: Double? = null,
    @field:Json(name = "eF")
    val explorationFloors: Int? = null,
    @field:Json(name = "sFP")
    val safeFloorPercent: Double? = null,
    @field:Json(name = "fTS")
    val fillsToSwitch: Int? = null,
    @field:Json(name = "tFRs")
    val targetFillRates: List<Double>? = null,
    @field:Json(name = "lR")
    val learningRate: Double? = null,
    @field:Json(name = "pS")
    val priorStrength: Double? = null,
    @field:Json(name = "oZT")
    val outlierZThreshold: Double? = null,
    @field:Json(name = "cMB")
    val coldModeBehavior: String? = null,
    @field:Json(name = "sP")
    val snapPercent: Double? = null,
    @field:Json(name = "sPW")
    val snapPercentWide: Double? = null,
    @field:Json(name = "fSDONF")
    val fixedSearchDepthOnNoFill: Int? = null,
    @field:Json(name = "mGs")
    val mediationGroups: List<MediationGroupConfig>? = null
) {
    // Builds a HybridDynamicConfig from the shared tuning fields.
    fun toHybridDynamicConfig() = HybridDynamicConfig(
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
        coldModeBehavior = coldModeBehavior,
    )
}
