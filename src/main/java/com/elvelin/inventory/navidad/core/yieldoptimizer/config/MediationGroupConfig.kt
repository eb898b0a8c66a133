/*
 * Holds a mediation group's id and optional price point, serialized under the short JSON keys "id"
 * and "pP".
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import java.math.BigDecimal
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class MediationGroupConfig(
    @Json(name = "id")
    public val id: String = "",
    @Json(name = "pP")
    public val pricePoint: BigDecimal? = null,
)
