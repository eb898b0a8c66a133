/*
 * Holds the configuration of one ad call, read from JSON that uses short key names.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal
import kotlin.time.Duration

@JsonClass(generateAdapter = true)
data class AdCallConfig(
    @Json(name = "nI") val networkId: String = "",
    @Json(name = "aC") val adCall: String = "",
    @Json(name = "aT") val adapterType: AdAdapterType? = null,

    @Json(name = "fLs") val filterList: List<String> = emptyList(),
    @Json(name = "p") val placement: Map<String, String> = emptyMap(),
    @Json(name = "fI") val factoryImplementation: String = "",
    @Json(name = "aLTS") val adapterLoadTimeout: Duration? = null,
    @Json(name = "mAS") val maxAgeSeconds: Int? = null,

    @Json(name = "pP") val pricePoint: BigDecimal? = null,
    @Json(name = "vM") val valuationMethod: String? = null,
    @Json(name = "ext") val ext: RtbAdapterPayload? = null,

    @Json(name = "iBA") val isIba: Boolean = false,
    @Json(name = "aDS") val isDataSharingAllowed: Boolean = false,

    @Json(name = "pT") val priceTarget: String? = null,
    @Json(name = "cCT") val creativeContentType: String? = null
)
