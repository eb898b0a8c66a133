/*
 * Moshi adapter for values marked @ForceToBoolean. It reads real booleans as they are, converts
 * strings leniently, and turns every other token into false.
 */
package com.elvelin.felis.core.networking.util

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.ToJson
import adformat.siriusLogger

class BooleanAdapter {

    @FromJson
    @ForceToBoolean
    fun fromJson(reader: JsonReader): Boolean = when (reader.peek()) {
        JsonReader.Token.BOOLEAN -> reader.nextBoolean()
        JsonReader.Token.STRING -> {
            val string = reader.nextString()
            siriusLogger.log("Expected Boolean but found String instead: ${reader.path}: \"$string\"")
            // Kotlin's toBoolean is true only for "true" in any case, so "1" or "yes" become
            // false.
            string.toBoolean()
        }
        else -> {
            // skipValue consumes the whole value, including null, arrays or objects, so the reader
            // stays at the next key.
            reader.skipValue()
            false
        }
    }

    @ToJson
    fun toJson(@ForceToBoolean value: Boolean) = value
}
