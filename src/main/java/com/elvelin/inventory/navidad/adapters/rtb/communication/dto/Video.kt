package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The video object of an impression; every field is optional.
 */
@JsonClass(generateAdapter = true)
@Keep
data class Video(
    @field:Json(name = "mimes") val mimes: List<String>? = null,
    @field:Json(name = "protocols") val protocols: List<Int>? = null,
    @field:Json(name = "w") val width: Int? = null,
    @field:Json(name = "h") val height: Int? = null,
    @field:Json(name = "api") val api: List<Int>? = null,
    @field:Json(name = "pos") val positionOnScreen: Int? = null,
    @field:Json(name = "skip") val skip: Int? = null,
    @field:Json(name = "maxduration") val maxduration: Int? = null,
    @field:Json(name = "skipafter") val skipafter: Int? = null,
)
