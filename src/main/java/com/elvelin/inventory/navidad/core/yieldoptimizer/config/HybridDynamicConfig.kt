package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import java.math.BigDecimal
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** HYBRID/DYNAMIC params. */
@JsonClass(generateAdapter = true)
data class HybridDynamicConfig(
    @field:Json(name = "p")   val price: BigDecimal? = null,
    @field:Json(name = "eA")  val emaAlpha: Double? = null,
    @field:Json(name = "a")   val adjustment: Double? = null,
    @field:Json(name = "eF")  val explorationFloors: Int? = null,
    @field:Json(name = "sFP") val safeFloorPercent: Double? = null,
    @field:Json(name = "fTS") val fillsToSwitch: Int? = null,
    @field:Json(name = "tFRs") val targetFillRates: List<Double>? = null,
    @field:Json(name = "lR")  val learningRate: Double? = null,
    @field:Json(name = "pS")  val priorStrength: Double? = null,
    @field:Json(name = "oZT") val outlierZThreshold: Double? = null,
    @field:Json(name = "cMB") val coldModeBehavior: String? = null
)
