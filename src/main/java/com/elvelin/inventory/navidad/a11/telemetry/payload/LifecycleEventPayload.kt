/*
 * Defines the lifecycle event record that Moshi serializes with abbreviated JSON keys through a
 * generated adapter. eventId, sequenceNumber, appKey, sdkVersion, appId, appVersion and userId are
 * non-null and have no defaults, so they must be present when reading. The other fields default to
 * null, and data nests a LifecycleEventDataPayload.
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LifecycleEventPayload(
    @Json(name = "eI") val eventId: String,
    @Json(name = "sN") val sequenceNumber: Long,
    @Json(name = "dM") val durationMillis: Long? = null,
    @Json(name = "aU") val adUnit: String? = null,
    @Json(name = "nI") val sdkAdapter: String? = null,
    @Json(name = "aAI") val adAdapterId: String? = null,
    @Json(name = "fR")  val failReason: String? = null,
    @Json(name = "aI") val adInfo: LifecycleAdInfoPayload? = null,
    @Json(name = "d") val data: LifecycleEventDataPayload? = null,
    @Json(name = "aK") val appKey: String,
    @Json(name = "sV") val sdkVersion: String,
    @Json(name = "aId")  val appId: String,
    @Json(name = "aV") val appVersion: String,
    @Json(name = "uI") val userId: String,
    @Json(name = "v") val variant: String? = null,
    @Json(name = "cCF") val countryCode: String? = null,
    @Json(name = "pPI") val publisherProvidedId: String? = null)
