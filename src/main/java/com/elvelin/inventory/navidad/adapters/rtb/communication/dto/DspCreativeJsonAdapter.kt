package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class DspCreativeJsonAdapter(
    private val manualNewsAdapter: Lazy<JsonAdapter<DspCreative.ManualNews>>,
    private val dreamBubbleAdapter: Lazy<JsonAdapter<DspCreative.DreamBubble>>,
) : JsonAdapter<DspCreative>() {
    // Peeks the object's keys to pick the concrete creative type; any failure yields null. The
    // value is parsed from copies of the reader and then skipped, so a null or a failed parse
    // leaves the reader after the value.
    override fun fromJson(reader: JsonReader): DspCreative? = runCatching {
        // Scans a copy of the reader, so the real reader stays at the object start.
        val peek = reader.peekJson()
        peek.beginObject()
        var hasGrid = false
        var hasOptions = false
        while (peek.hasNext()) {
            when (peek.nextName()) {
                "gridButton" -> { peek.skipValue(); hasGrid = true }
                "options" -> { peek.skipValue(); hasOptions = true }
                else -> peek.skipValue()
            }
        }
        peek.close()

        // gridButton wins when both keys appear. With neither key, the exception is caught and
        // the result is null.
        if(hasGrid) manualNewsAdapter.value.fromJson(reader.peekJson())
        else if(hasOptions) dreamBubbleAdapter.value.fromJson(reader.peekJson())
        else throw UnsupportedOperationException("unknown dsp creative type")
    }.getOrNull().also { reader.skipValue() }


    /**
     * Writing always throws, even for a null value.
     */
    override fun toJson(writer: JsonWriter, value: DspCreative?): Nothing {
        throw UnsupportedOperationException("DspCreative serialization not supported")
    }
}
