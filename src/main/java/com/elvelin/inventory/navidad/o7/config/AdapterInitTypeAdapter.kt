package com.elvelin.inventory.navidad.o7.config

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson

/**
 * Lenient adapter for [AdapterInitType]: unknown or null values fall back to
 * [AdapterInitType.EAGER] instead of throwing.
 */
class AdapterInitTypeAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): AdapterInitType =
        if (reader.peek() == JsonReader.Token.NULL) {
            // The null token is consumed so the reader moves past this value before EAGER is
            // returned.
            reader.nextNull<String>()
            AdapterInitType.EAGER
        } else {
            AdapterInitType.fromName(reader.nextString())
        }

    @ToJson
    fun toJson(value: AdapterInitType): String = value.name
}
