/*
 * Converts Mraid to and from a JSON object whose only required key, "html", holds the string
 * stored in creative. Other keys are skipped on read. A null or absent "html" throws, so every
 * Mraid that is read carries a non-null creative.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * CodeGen for [DspCreative.ManualNews.Mraid]
 */
class DspCreative_ManualNews_MraidJsonAdapter(
        moshi: Moshi) : JsonAdapter<DspCreative.ManualNews.Mraid>() {
    private val options: JsonReader.Options =
            JsonReader.Options.of("html")

    /**
     * Non-nullable String adapter; "creative" is only the property name passed to Moshi.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter<String>(String::class.java, emptySet(), "creative")

    override fun fromJson(reader: JsonReader): DspCreative.ManualNews.Mraid {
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
                    // If "html" repeats, the last value wins. A JSON null fails immediately with
                    // unexpectedNull.
                    creative = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("creative", "html", reader)
                }
            }
        }
        reader.endObject()
        // Reached only after the object is closed, so a missing "html" is caught here by
        // missingProperty.
        return DspCreative.ManualNews.Mraid(
                creative = creative ?: throw Util.missingProperty("creative", "html", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DspCreative.ManualNews.Mraid?) {
        // A null root throws; wrapping the adapter with nullSafe() lets callers write null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("html")
        stringAdapter.toJson(writer, value.creative)
        writer.endObject()
    }

    override fun toString(): String {
        // 50 = 21 + 28 + 1 characters.
        return StringBuilder(50)
                .append("GeneratedJsonAdapter(").append("DspCreative.ManualNews.Mraid")
                .append(')').toString()
    }
}
