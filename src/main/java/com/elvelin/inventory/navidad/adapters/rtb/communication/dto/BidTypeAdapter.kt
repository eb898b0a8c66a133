package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Reads the prebid bid type: "video" is VAST; "banner" and any other type render as MRAID.
 */
class BidTypeAdapter {
    @FromJson
    fun fromJson(value: String): BidType = if (value == "video") BidType.VAST else BidType.MRAID

    @ToJson
    fun toJson(value: BidType): String = if (value == BidType.VAST) "video" else "banner"
}
