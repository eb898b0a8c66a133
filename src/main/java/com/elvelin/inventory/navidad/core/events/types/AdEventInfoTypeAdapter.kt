/*
 * Moshi adapter for EventType2. Writing emits the lowercased systemName. Reading yields
 * IMPRESSION_EVENT for every string, because it is both the only entry and the fallback.
 */
package com.elvelin.inventory.navidad.core.events.types

import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData.EventType2
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

internal class AdEventInfoTypeAdapter {
    @FromJson
    fun fromJson(value: String): EventType2 = EventType2.EventTypeLookup.fromSystemName(value)

    @ToJson
    fun toJson(value: EventType2): String = value.systemName.lowercase()
}
