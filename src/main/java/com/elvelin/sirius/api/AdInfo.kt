/*
 * Describes one ad by its unit, call id, adapter, network and value; the placement and extra
 * parameters default to null.
 */
package com.elvelin.sirius.api

data class AdInfo(
    val adUnitId: String,
    val adCallId: String,
    val sdkAdapter: String,
    val sdkPlacementId: String? = null,
    val adNetworkName: String?,
    val adImpressionValue: AdImpressionValue?,
    val extraParameters: Map<String, Any>? = null
)
