/*
 * Converts Vast to and from a JSON object whose only required key, "video", holds the string
 * stored in creative. Other keys are skipped on read. A null or absent "video" throws, and toJson
 * writes creative back under the same key.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * CodeGen for [DspCreative.ManualNews.Vast]
 */
class DspCreative_ManualNews_VastJsonAdapter(
        moshi: Moshi) : JsonAdapter<DspCreative.ManualNews.Vast>() {
    private val options: JsonReader.Options =
            JsonReader.Options.of("video")

    /**
     * Non-nullable String adapter; "creative" names the property for Moshi's lookup.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter<String>(String::class.java, emptySet(), "creative")

    override fun fromJson(reader: JsonReader): DspCreative.ManualNews.Vast {
        var creative: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // If "video" repeats, the last value wins. A JSON null fails immediately with
                    // unexpectedNull.
                    creative = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("creative", "video", reader)
                }
            }
        }
        reader.endObject()
        // Checked after endObject, so a missing "video" is reported by missingProperty.
        return DspCreative.ManualNews.Vast(
                creative = creative ?: throw Util.missingProperty("creative", "video", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DspCreative.ManualNews.Vast?) {
        // A null root throws; wrapping the adapter with nullSafe() lets callers write null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("video")
        stringAdapter.toJson(writer, value.creative)
        writer.endObject()
    }

    override fun toString(): String {
        // 49 = 21 + 27 + 1 characters.
        return StringBuilder(49)
                .append("GeneratedJsonAdapter(").append("DspCreative.ManualNews.Vast")
                .append(')').toString()
    }
}
