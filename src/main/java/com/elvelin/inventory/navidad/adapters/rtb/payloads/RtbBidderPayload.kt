package com.elvelin.inventory.navidad.adapters.rtb.payloads

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Each bidder's properties.
 */
@Keep
@JsonClass(generateAdapter = true)
data class RtbBidderPayload(
  /**
   * The network id.
   */
  @Json(name = "nI") val networkId: String? = null,

  /**
   * The list of network renderer ids.
   */
  @Json(name = "rPAAIs") var rendererIds: List<String>? = null,

  /**
   * Rendering control settings for interstitial ads.
   */
  @Json(name = "iRC") val interstitialRenderingControlMap: Map<String, Any>? = null,
)
