/*
 * Converts MediationGroupConfig to and from a JSON object with the keys "id" and "pP". fromJson
 * records in a bit mask which keys appeared. When both did, it calls the primary constructor.
 * Otherwise it calls the cached synthetic defaults constructor, so missing keys get the data class
 * defaults. toJson writes both keys back.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import java.lang.reflect.Constructor
import java.math.BigDecimal
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class MediationGroupConfigJsonAdapter(moshi: Moshi) : JsonAdapter<MediationGroupConfig>() {
    /**
     * selectName index 0 is "id" and index 1 is "pP", matching the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "pP")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val bigDecimalAdapter: JsonAdapter<BigDecimal?> =
        moshi.adapter(BigDecimal::class.java, emptySet(), "pricePoint")

    @Volatile
    private var cachedConstructor: Constructor<MediationGroupConfig>? = null

    override fun fromJson(reader: JsonReader): MediationGroupConfig {
        var groupId: String? = null
        var pricePoint: BigDecimal? = null
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for "id" fails at once because the property is non-null. The bit
                    // is cleared only after a non-null string is stored, which makes the later
                    // groupId!! hold.
                    groupId =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("id", "id", reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    pricePoint = bigDecimalAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
            }
        }
        reader.endObject()

        // -1 with bits 0 and 1 cleared is -4, meaning both keys were seen. Example: if only "pP"
        // is present, mask is -3, so bit 0 stays set and id falls back to its declared default.
        if (mask == -4) {
            return MediationGroupConfig(groupId!!, pricePoint)
        } else {
            @Suppress("UNCHECKED_CAST")
            val constructor =
                cachedConstructor
                    ?: MediationGroupConfig::class.java
                        .getDeclaredConstructor(
                            String::class.java,
                            BigDecimal::class.java,
                            Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER,
                        ).also { cachedConstructor = it }
            // The arguments are the two properties, the mask, and null for the
            // DefaultConstructorMarker. An unseen groupId passes null here, but its set bit makes
            // the constructor use the default instead.
            return constructor.newInstance(groupId, pricePoint, mask, null)
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: MediationGroupConfig?,
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("pP")
        bigDecimalAdapter.toJson(writer, value.pricePoint)
        writer.endObject()
    }

    /**
     * 42 is the exact length of "GeneratedJsonAdapter(MediationGroupConfig)": 21 + 20 + 1.
     */
    override fun toString(): String =
        buildString(42) {
            append("GeneratedJsonAdapter(").append("MediationGroupConfig").append(')')
        }
}
