/*
 * Groups thirteen settings that CacherConfigJsonAdapter reads from short JSON keys. Any key
 * missing from the JSON takes the default written here, and only the nullable properties accept an
 * explicit JSON null.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import ads.cache.NoFillConfig
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = true)
data class CacherConfig(
    @Json(name = "mCAC") val maxConcurrentAdCalls: Int = 1,
    @Json(name = "tGS") val timeoutGraceSeconds: Int = 5,
    @Json(name = "tGSg") val timeoutGraceSigma: Double? = null,
    @Json(name = "tGEF") val timeoutGraceEmaFactor: Double? = null,
    @Json(name = "tGEA") val timeoutGraceEmaAlpha: Double? = null,
    @Json(name = "aCC") val adCacheCapacity: Int = 1,
    @Json(name = "cTS") val callbackTimeoutSeconds: Int? = null,
    @Json(name = "sANFE") val sleepAfterNoFillsEpsilon: Int = 3,
    @Json(name = "e") val epsilon: BigDecimal = NoFillConfig.DEFAULT_EPSILON,
    @Json(name = "sANFG") val sleepAfterNoFillsGeneric: Int = 10,
    @Json(name = "mSFPT") val minSettingFloorPriceThreshold: BigDecimal? = null,
    @Json(name = "uPDO") val updateOn: String? = null,
    @Json(name = "eUC") val ecpmUpdateCap: BigDecimal? = null,
) {
    /**
     * The empty companion lets other code declare extensions on CacherConfig.Companion.
     */
    companion object
}
