/*
 * Describes the initialization telemetry event. It repeats the failure payload's first nine keys
 * and their defaults, with eventId defaulting to "api-sdk-init" instead. It adds an optional
 * privacy-settings string and optional device fields for make, model, OS, OS version, width,
 * height, language and advertising id.
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * deviceOs defaults to "android" but is nullable, so null can still be passed explicitly; every
 * other optional field defaults to null.
 */
@JsonClass(generateAdapter = true)
internal data class InitEventPayload(
    @Json(name = "eI") val eventId: String = "api-sdk-init",
    @Json(name = "sN") val sequenceNumber: Long,
    @Json(name = "aK") val appKey: String,
    @Json(name = "sV") val sdkVersion: String,
    @Json(name = "aId") val appId: String,
    @Json(name = "aV") val appVersion: String,
    @Json(name = "uI") val userId: String,
    @Json(name = "cCF") val countryCode: String? = null,
    @Json(name = "pPI") val publisherProvidedId: String? = null,
    @Json(name = "sSPS") val privacySettings: String? = null,
    @Json(name = "dMa") val deviceMake: String? = null,
    @Json(name = "dM") val deviceModel: String? = null,
    @Json(name = "dO") val deviceOs: String? = "android",
    @Json(name = "dOV") val deviceOsVersion: String? = null,
    @Json(name = "dW") val deviceWidth: Int? = null,
    @Json(name = "dH") val deviceHeight: Int? = null,
    @Json(name = "dL") val deviceLanguage: String? = null,
    @Json(name = "dIFA") val advertisingId: String? = null,
)
