/*
 * Describes one ad adapter entry read from compact JSON keys by a Moshi-generated adapter, with
 * defaults for keys that are absent. An RTB payload is derived lazily from ext, the price target
 * and the data-sharing flag. The var properties can change after construction and take part in the
 * data class equals and hashCode, so mutating an instance changes its hash.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Collections
import kotlin.time.Duration

@JsonClass(generateAdapter = true)
data class AdAdapterConfig internal constructor(
    @field:Json(name = "aC")
    val acAdProviderId: String = "",

    @field:Json(name = "bRFIS")
    val acBannerRefreshTimeout: Duration? = null,

    @field:Json(name = "bRIS")
    val acBannerReloadTimeout: Duration? = null,

    @field:Json(name = "aLTS")
    val adapterLoadTimeout: Duration? = null,

    @field:Json(name = "aSTS")
    val adapterShowTimeout: Duration? = null,

    @field:Json(name = "ext")
    val ext: RtbAdapterPayload?,

    @field:Json(name = "fI")
    val acFactoryImplementation: String = "",

    @field:Json(name = "fLs")
    var acFilterList: MutableList<String> = mutableListOf(),

    @field:Json(name = "fLPs")
    val customAgeSettings: Map<String, Map<String, String>>? = null,

    @field:Json(name = "iBA")
    val acIba: Boolean = false,

    @field:Json(name = "p")
    val acPlacements: Map<String, String>? = Collections.emptyMap(),

    @field:Json(name = "pT")
    val acPriceTarget: String? = null,

    @field:Json(name = "cCT")
    val creativeContentType: String? = null,

    @field:Json(name = "nI")
    val acSDKId: String = "",

    @field:Json(name = "aDS")
    val dataSharingAllowed: Boolean = false,

    @field:Json(name = "aT")
    val acAdapterType: AdAdapterType? = null,

    @field:Json(name = "s")
    val score: Double? = null,

    @field:Json(name = "eC")
    val expectedCPM: Double? = null,

    @field:Json(name = "vM")
    var valuationMethod: String? = null,

    // Tail Mediation Adjustment Factor
    @field:Json(name = "tMAF")
    var tailMediationAdjustmentFactor: Double? = null,

    @field:Json(name = "active")
    var active: Boolean = true,

    @field:Json(name = "aF")
    var adjustmentFactor: Double? = null,
) {
    // RTB payload carrying this config's price target and data sharing flag
    val payload : RtbAdapterPayload by lazy {
        // Computed once on first access: when ext exists, it is copied with this config's price
        // target and data-sharing flag replacing its own; otherwise a new payload carries just
        // those two values.
        this.ext?.let { including ->
            including.copy(priceTarget=this.acPriceTarget, isDataSharingAllowed=this.dataSharingAllowed)
        } ?: RtbAdapterPayload(priceTarget=this.acPriceTarget, isDataSharingAllowed=this.dataSharingAllowed)
    }

    // Extension map of the first impression in the RTB request
    private val lazyExtensionMap: Map<String, Any> by lazy {
        // A null ext, request or impression list, or an empty list, yields an empty map rather
        // than null.
        this.ext?.openRtbRequest?.impressions?.firstOrNull()?.extensionMap ?: mapOf()
    }
}
