/*
 * Holds the reported value of an ad, with each property mapped by @Json to a short key and every
 * property defaulting to null.
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LifecycleAdInfoPayload(
    @Json(name = "vM")
    val valuationMethod: String? = null,
    @Json(name = "v")
    val value: Double? = null,
    @Json(name = "c")
    val currency: String? = null,
    @Json(name = "aNN")
    val adNetworkName: String? = null,
)
