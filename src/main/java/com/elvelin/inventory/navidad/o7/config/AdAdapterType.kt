/*
 * Enumerates four adapter types, each tied to a lowercase system name, and maps a name back to its
 * constant with a case-insensitive lookup.
 */
package com.elvelin.inventory.navidad.o7.config

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = false)
enum class AdAdapterType(val systemName: String) {
    REWARDED_INTERSTITIAL("rewarded-interstitial"),
    NATIVE_BANNER("native-banner"),
    VIDEO("video"),
    INTERSTITIAL("interstitial");

    companion object {
        fun fromSystemName(value: String?): AdAdapterType? {
            // It returns the first constant whose systemName equals value, ignoring case; for
            // example, "Native-Banner" gives NATIVE_BANNER, while null or an unknown name gives
            // null.
            return entries.firstOrNull { it.systemName.equals(value, ignoreCase = true) }
        }
    }
}
