/*
 * Converts GridButton to and from a JSON object with one required string key, "url", which is
 * stored in imageUrl. Unknown keys are skipped, and a null or missing "url" raises an exception
 * instead of producing an object.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * CodeGen for [DspCreative.ManualNews.GridButton]
 */
class DspCreative_ManualNews_GridButtonJsonAdapter(
        moshi: Moshi) : JsonAdapter<DspCreative.ManualNews.GridButton>() {
    private val options: JsonReader.Options =
            JsonReader.Options.of("url")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter<String>(String::class.java, emptySet(), "imageUrl")

    override fun fromJson(reader: JsonReader): DspCreative.ManualNews.GridButton {
        var imageUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A repeated "url" overwrites the earlier value, so the last one wins. An
                    // explicit null fails here instead of at the end.
                    imageUrl = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("imageUrl", "url", reader)
                }
            }
        }
        reader.endObject()
        // Runs after endObject, so a missing "url" is reported only once the whole object has been
        // consumed.
        return DspCreative.ManualNews.GridButton(
                imageUrl = imageUrl ?: throw Util.missingProperty("imageUrl", "url", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DspCreative.ManualNews.GridButton?) {
        // A null root is rejected here; callers that need null must wrap the adapter with
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value.imageUrl)
        writer.endObject()
    }

    override fun toString(): String {
        // 55 = 21 + 33 + 1 characters.
        return StringBuilder(55)
                .append("GeneratedJsonAdapter(").append("DspCreative.ManualNews.GridButton")
                .append(')').toString()
    }
}
