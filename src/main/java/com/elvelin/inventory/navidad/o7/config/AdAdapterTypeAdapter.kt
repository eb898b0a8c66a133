/*
 * A Moshi converter between AdAdapterType and its JSON string that uses systemName in both
 * directions, so unknown or null strings are read as null.
 */
package com.elvelin.inventory.navidad.o7.config

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class AdAdapterTypeAdapter {
    @FromJson
    fun fromJson(value: String?): AdAdapterType? {
        return AdAdapterType.fromSystemName(value)
    }

    @ToJson
    fun toJson(value: AdAdapterType?): String? {
        return value?.systemName
    }
}
