/*
 * Reads and writes BannerFormat as a JSON object with integer keys "w" and "h". fromJson loops
 * over names, matching each by its index in options, and builds the object only after the closing
 * brace. toJson writes both keys in a fixed order.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class BannerFormatJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BannerFormat>() {
    private val options: JsonReader.Options = JsonReader.Options.of("w", "h")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "width")

    /**
     * Both keys are required. A null value throws unexpectedNull at once, and an absent key throws
     * missingProperty after endObject, so {"w":320} fails on "h". Unknown keys such as "x" are
     * skipped.
     */
    override fun fromJson(reader: JsonReader): BannerFormat {
        reader.beginObject()
        var width: Int? = null
        var height: Int? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    width = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("width", "w", reader)
                1 ->
                    height = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("height", "h", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return BannerFormat(
            width = width ?: throw Util.missingProperty("width", "w", reader),
            height = height ?: throw Util.missingProperty("height", "h", reader)
        )
    }

    /**
     * Writes both keys, "w" then "h", taking the Int fields as they are.
     */
    override fun toJson(writer: JsonWriter, value: BannerFormat?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("w")
        intAdapter.toJson(writer, value.width)
        writer.name("h")
        intAdapter.toJson(writer, value.height)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(BannerFormat)"
}
