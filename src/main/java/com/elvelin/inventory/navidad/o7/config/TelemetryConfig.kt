/*
 * Configuration holding an endpoint, a flag, event ids and a public key with its id, stored under
 * short JSON names. Each field has a default (null, false or an empty list) for absent keys.
 */
package com.elvelin.inventory.navidad.o7.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TelemetryConfig(
    @Json(name = "e")
    val endpoint: String? = null,
    @Json(name = "eDFE")
    val eventDataFieldEnabled: Boolean? = false,
    @Json(name = "tEIs")
    val telemetryEventIds: List<String> = emptyList(),
    @Json(name = "pK")
    val publicKey: String? = null,
    @Json(name = "pKI")
    val publicKeyId: String? = null,
)
