/*
 * Describes the two DSP creative shapes for Moshi. ManualNews must have a grid-button image URL
 * and may carry MRAID HTML and VAST markup. DreamBubble may carry MRAID, VAST and size options.
 * Nested types rename JSON keys through @Json.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A DSP creative; DspCreativeAdapterFactory picks the kind from its keys (gridButton or options).
 */
@Keep
sealed class DspCreative {
    /**
     * gridButton has no default and is non-null, so Moshi fails to read a ManualNews object that
     * lacks it; the JSON key video fills vast, whose own key video holds the markup.
     */
    @JsonClass(generateAdapter = true)
    @Keep
    data class ManualNews(
        @Json(name = "gridButton") val imageButton: GridButton,
        val mraid: Mraid? = null,
        @Json(name = "video") val vast: Vast? = null,
    ) : DspCreative() {
        @JsonClass(generateAdapter = true)
        @Keep
        data class GridButton(@Json(name = "url") val imageUrl: String)

        @JsonClass(generateAdapter = true)
        @Keep
        data class Mraid(@Json(name = "html") val creative: String)

        @JsonClass(generateAdapter = true)
        @Keep
        data class Vast(@Json(name = "video") val creative: String)
    }

    /**
     * Reuses ManualNews's Mraid and Vast types but reads them from the keys mraid and vast; all
     * three fields default to null.
     */
    @JsonClass(generateAdapter = true)
    @Keep
    data class DreamBubble(
        val mraid: ManualNews.Mraid? = null,
        val vast: ManualNews.Vast? = null,
        val options: Options? = null,
    ) : DspCreative() {
        /**
         * Every option is nullable with a null default, so any subset of these keys reads.
         */
        @JsonClass(generateAdapter = true)
        @Keep
        data class Options(
            val width: Int? = null,
            val height: Int? = null,
            @Json(name = "heightScale") val overlayUrl: Double? = null,
        )
    }
}
