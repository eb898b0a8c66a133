/*
 * Groups an ad object with its format, SDK and mediation unit id; the network unit id, bid
 * response, cids and extra data default to null.
 */
package com.mibefen.sdk.engine.mediators

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

data class AdAnalysisParameters(
    val adObject: Any,
    val adFormat: AdFormat,
    val adNetworkSdk: AdSdk,
    val mediationUnitId: String,
    val adNetworkUnitId: String? = null,
    val bidResponse: String? = null,
    val mediationCid: String? = null,
    val adNetworkCid: String? = null,
    val extraData: Map<String, Any>? = null
)
