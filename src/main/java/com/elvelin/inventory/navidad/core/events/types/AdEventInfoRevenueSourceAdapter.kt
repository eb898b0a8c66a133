/*
 * Moshi adapter between revenue source strings and RevenueSource. Writing emits the lowercased
 * systemName. Reading needs an exact, case-sensitive match, or the lookup throws.
 */
package com.elvelin.inventory.navidad.core.events.types

import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData.RevenueSource
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class AdEventInfoRevenueSourceAdapter {
    @FromJson
    fun fromJson(value: String): RevenueSource =
        RevenueSource.RevenueSourceLookup.fromSystemName(value)

    @ToJson
    fun toJson(value: RevenueSource): String = value.systemName.lowercase()
}
