/*
 * RTB request banner object, serialized with Moshi under the short JSON names w, h, pos and battr.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class Banner(
    val format: List<BannerFormat>?,
    @field:Json(name="w") val width: Int,
    @field:Json(name="h") val height: Int,
    val api: List<Int>?,
    @field:Json(name="pos") val positionOnScreen: Int,
    @field:Json(name="battr") val blockedCreativeAttributes: List<Int>? = null
) {
    /**
     * Turns a flag into the list: true sends the fixed codes below as "battr", and false leaves
     * the list null.
     */
    constructor(
        format: List<BannerFormat>?,
        width: Int,
        height: Int,
        api: List<Int>?,
        positionOnScreen: Int,
        enableBlockedCreativesList: Boolean
    ) : this(
        format,
        width,
        height,
        api,
        positionOnScreen,
        // blocked creative attribute codes
        blockedCreativeAttributes = if (enableBlockedCreativesList) listOf(1, 2, 6, 7, 15) else null
    )
}
