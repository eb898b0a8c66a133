/*
 * Moshi adapter between price precision strings and PricePrecision. Reading accepts any alias;
 * writing emits o7Name, so "exact" reads as PRECISE and is written back as "precise".
 */
package com.elvelin.inventory.navidad.core.events.types

import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData.PricePrecision
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class AdEventInfoPricePrecisionAdapter {
    @FromJson
    fun fromJson(value: String): PricePrecision =
        PricePrecision.PricePrecisionLookup.fromSystemName(value)

    @ToJson
    fun toJson(value: PricePrecision): String = value.o7Name.lowercase()
}
