/*
 * A Moshi adapter for Video. It reads by matching each key against a fixed list of nine names,
 * then copies a default Video one field at a time. It writes all nine keys in a fixed order. The
 * nullable list and Int delegates let a JSON null become a null field.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Reads and writes Video; absent keys and explicit nulls both read as null.
 */
internal class VideoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Video>() {
    /**
     * The position of each name is the branch number in fromJson (0 is mimes, 8 is skipafter).
     * Reordering this list without the when branches sends values to the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mimes", "protocols", "w", "h", "api", "pos", "skip", "maxduration", "skipafter")
    private val stringListAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "mimes")
    private val intListAdapter: JsonAdapter<List<Int>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType), emptySet(), "protocols")
    /**
     * One nullable Int adapter serves all seven integer fields; the last argument only labels
     * error messages.
     */
    private val intAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "width")

    override fun fromJson(reader: JsonReader): Video {
        var value = Video()
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a key not in options, and the else branch skips that key
            // and its value. If a key repeats, each copy overwrites the last, so the final value
            // wins.
            value = when (reader.selectName(options)) {
                0 -> value.copy(mimes = stringListAdapter.fromJson(reader))
                1 -> value.copy(protocols = intListAdapter.fromJson(reader))
                2 -> value.copy(width = intAdapter.fromJson(reader))
                3 -> value.copy(height = intAdapter.fromJson(reader))
                4 -> value.copy(api = intListAdapter.fromJson(reader))
                5 -> value.copy(positionOnScreen = intAdapter.fromJson(reader))
                6 -> value.copy(skip = intAdapter.fromJson(reader))
                7 -> value.copy(maxduration = intAdapter.fromJson(reader))
                8 -> value.copy(skipafter = intAdapter.fromJson(reader))
                else -> value.also { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        return value
    }

    /**
     * A null Video is refused rather than written; the adapter has to be wrapped with nullSafe to
     * write JSON null.
     */
    override fun toJson(writer: JsonWriter, value: Video?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Null fields still go through name plus the delegate; whether they appear as null or are
        // dropped depends on the writer's serializeNulls setting.
        writer.name("mimes"); stringListAdapter.toJson(writer, value.mimes)
        writer.name("protocols"); intListAdapter.toJson(writer, value.protocols)
        writer.name("w"); intAdapter.toJson(writer, value.width)
        writer.name("h"); intAdapter.toJson(writer, value.height)
        writer.name("api"); intListAdapter.toJson(writer, value.api)
        writer.name("pos"); intAdapter.toJson(writer, value.positionOnScreen)
        writer.name("skip"); intAdapter.toJson(writer, value.skip)
        writer.name("maxduration"); intAdapter.toJson(writer, value.maxduration)
        writer.name("skipafter"); intAdapter.toJson(writer, value.skipafter)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Video)"
}
