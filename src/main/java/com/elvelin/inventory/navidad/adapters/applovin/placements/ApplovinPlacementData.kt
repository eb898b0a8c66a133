/*
 * Builds AppLovin placement settings from a string map; a missing zoneId or sdkKey becomes an
 * empty string.
 */
package com.elvelin.inventory.navidad.adapters.applovin.placements

import androidx.annotation.Keep

@Keep
data class ApplovinPlacementData(
    var zoneId: String,
    var sdkKey: String,
    var caching: Boolean,
    var isAutoRetryEnabled: Boolean
) {
    companion object {
        fun fromMap(map: Map<String, String>): ApplovinPlacementData {
            // caching is on only for exactly "1", while auto-retry is on unless the value is
            // exactly "0", so a missing autoRetry key enables it.
            return ApplovinPlacementData(
                zoneId = map["zoneId"] ?: "",
                sdkKey = map["sdkKey"] ?: "",
                caching = map["caching"] == "1",
                isAutoRetryEnabled = map["autoRetry"] != "0"
            )
        }
    }
}
