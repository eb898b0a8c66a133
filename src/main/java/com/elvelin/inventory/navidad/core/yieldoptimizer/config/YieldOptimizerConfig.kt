/*
 * Holds the yield optimizer's ad call, cacher and price discovery settings, read from short JSON
 * keys, with defaults for any key that is absent.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class YieldOptimizerConfig(
    @field:Json(name="aACs") val adAdapterConfigs: List<AdCallConfig> = listOf(),
    @field:Json(name="cC") val cacherConfig: CacherConfig = CacherConfig(),
    @field:Json(name="pDC") val priceDiscoveryConfig: PriceDiscoveryConfig = PriceDiscoveryConfig()
)
