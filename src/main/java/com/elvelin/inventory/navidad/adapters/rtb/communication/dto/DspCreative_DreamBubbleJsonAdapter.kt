/*
 * Converts DreamBubble values to and from JSON objects with the keys "mraid", "vast" and
 * "options". Each value is handed to a nested adapter that Moshi supplies at construction.
 * fromJson records which keys appeared in a bitmask, then builds the object either through the
 * plain three-argument constructor or through a cached reflective constructor that fills in
 * defaults for absent keys. toJson always writes the three keys in a fixed order and rejects a
 * null root value.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * CodeGen for [DspCreative.DreamBubble]
 */
class DspCreative_DreamBubbleJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DspCreative.DreamBubble>() {
    /**
     * The order here fixes the indices selectName returns: 0 for mraid, 1 for vast and 2 for
     * options. The when branches and the mask bits follow the same order.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("mraid", "vast", "options")

    private val mraidAdapter: JsonAdapter<DspCreative.ManualNews.Mraid?> =
            moshi.adapter<DspCreative.ManualNews.Mraid?>(DspCreative.ManualNews.Mraid::class.java,
            emptySet(), "mraid")

    private val vastAdapter: JsonAdapter<DspCreative.ManualNews.Vast?> = moshi.adapter<DspCreative.ManualNews.Vast?>(DspCreative.ManualNews.Vast::class.java,
            emptySet(), "vast")

    private val nullableOptionsAdapter: JsonAdapter<DspCreative.DreamBubble.Options?> = moshi.adapter(
        DspCreative.DreamBubble.Options::class.java,
        emptySet(), "options")

    @Volatile
    private var constructorRef: Constructor<DspCreative.DreamBubble>? = null

    override fun fromJson(reader: JsonReader): DspCreative.DreamBubble {
        var mraid: DspCreative.ManualNews.Mraid? = null
        var vast: DspCreative.ManualNews.Vast? = null
        var options: DspCreative.DreamBubble.Options? = null
        // All bits start set, and each key read clears its own bit, so a set low bit marks a
        // property left to its default. An explicit JSON null still clears the bit and passes null
        // instead of the default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue consumes the whole value, nested objects included, so the loop
                    // resumes at the next name.
                    reader.skipValue()
                }
                0 -> {
                    mraid = mraidAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> {
                    vast = vastAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    options = nullableOptionsAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 has bits 0 to 2 cleared, meaning every key was present. For example, input
        // with only "mraid" leaves mask0 = 0xfffffffe, so the else branch runs and vast and
        // options take their declared defaults.
        if (mask0 == 0xfffffff8.toInt()) {
            return DspCreative.DreamBubble(mraid, vast, options)
        } else {
            // Kotlin's default-argument constructor takes the declared parameters, then an int
            // whose set bits select defaults, then a DefaultConstructorMarker that is passed as
            // null.
            val localConstructor = constructorRef ?:
                    DspCreative.DreamBubble::class.java.getDeclaredConstructor(
                            DspCreative.ManualNews.Mraid::class.java,
                            DspCreative.ManualNews.Vast::class.java,
                            DspCreative.DreamBubble.Options::class.java,
                            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        constructorRef = it
                    }
            return localConstructor.newInstance(mraid, vast, options, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: DspCreative.DreamBubble?) {
        // A null root cannot be written as an object; callers must wrap the adapter with
        // nullSafe() to allow it.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("mraid")
        mraidAdapter.toJson(writer, value.mraid)
        writer.name("vast")
        vastAdapter.toJson(writer, value.vast)
        writer.name("options")
        nullableOptionsAdapter.toJson(writer, value.options)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity of 45 is exactly 21 + 23 + 1, the lengths of the three appended parts.
        return StringBuilder(45)
                .append("GeneratedJsonAdapter(").append("DspCreative.DreamBubble").append(')')
                .toString()
    }
}
