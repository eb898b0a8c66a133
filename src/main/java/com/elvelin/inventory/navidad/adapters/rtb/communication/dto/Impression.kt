package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import androidx.annotation.Keep
import com.elvelin.inventory.navidad.core.common.mergeMaps
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class Impression(
    @Json(name = "id") var id: String? = null,
    @Json(name = "banner") var banner: Banner? = null,
    @Json(name = "video") var video: Video? = null,
    @Json(name = "tagid") var tagId: String? = null,
    @Json(name = "instl") var isInterstitial: Int? = null,
    @Json(name = "rwdd") var isRewarded: Int? = null,
    @Json(name = "bidfloor") var bidFloor: Double? = null,
    @Json(name = "ext") var extensionMap: MutableMap<String, Any>? = null
) {
    /**
     * Evaluated on each read, so it follows reassignments of extensionMap.
     * Entries whose value is not a map are left out.
     */
    val extMapOfMap: Map<String, Map<String, Any>>
        get() = this.extensionMap?.mapNotNull { (k, v) ->
            (v as? Map<String, Any>)?.let { k to it }
        }?.toMap() ?: emptyMap()

    /**
     * On clashing inner keys, otherMap's values replace thisMap's, since Map plus keeps the right
     * side.
     */
    fun mergeExtWith(otherExt: Map<String, Map<String, Any>>) {
        // Empty extensions are dropped, except for "adforce"
        this.extensionMap = this.extMapOfMap.mergeMaps(otherExt.filter { it.value.isNotEmpty() || it.key == "adforce" }) { thisMap, otherMap ->
            thisMap + otherMap
        }.toMutableMap()
    }
}
