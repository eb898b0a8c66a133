/*
 * Holds AppLovin payload settings parsed from a loosely typed map, with fallbacks for missing or
 * malformed values.
 */
package com.elvelin.inventory.navidad.adapters.applovin.payloads

import androidx.annotation.Keep

@Keep
data class ApplovinPayloadData(
    var adRequestTimeoutSeconds: Int,
    var maxCap: Int,
    val disableAdaptiveBanners: Boolean? = false
) {
    companion object {
        private const val timeoutSecondsDefault = 10

        fun fromMap(map: Map<String, Any>?): ApplovinPayloadData {
            // A missing key gives null, whose toString is "null", so toIntOrNull fails and the
            // fallback applies. No adRequestTimeout gives 10, while an Int 15 or a string "15"
            // gives 15. dAB accepts only exact "true" or "false"; anything else makes it null, not
            // the constructor default false.
            return ApplovinPayloadData(
                adRequestTimeoutSeconds = (map ?: emptyMap())["adRequestTimeout"].toString().toIntOrNull() ?: timeoutSecondsDefault,
                maxCap = (map ?: emptyMap())["maxCap"].toString().toIntOrNull() ?: 0,
                disableAdaptiveBanners = map?.get("dAB").toString().toBooleanStrictOrNull()
            )
        }
    }
}
