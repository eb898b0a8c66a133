/*
 * Converts between Duration and a JSON number of seconds: it reads an Int count and writes whole
 * seconds as a Long, truncating fractions.
 */
package com.elvelin.inventory.navidad.o7.config

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Moshi adapter for [Duration] that serializes/deserializes as integer seconds. */
internal class DurationAdapter {
    @FromJson
    fun fromJson(value: Int?): Duration? = value?.toDuration(DurationUnit.SECONDS)

    @ToJson
    fun toJson(value: Duration?): Long? = value?.inWholeSeconds
}
