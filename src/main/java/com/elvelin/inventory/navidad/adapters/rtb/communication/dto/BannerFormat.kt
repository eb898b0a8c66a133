/*
 * Width and height pair for a banner format, written as "w" and "h".
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class BannerFormat(
    @field:Json(name="w") val width: Int,
    @field:Json(name="h") val height: Int
)
