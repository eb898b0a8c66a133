/*
 * Converts LifecycleAdInfoPayload to and from a JSON object keyed "vM", "v", "c" and "aNN".
 * fromJson clears one mask bit per key it sees. When all four keys were present it calls the
 * constructor directly. Otherwise it passes the mask to a cached reflective constructor, so absent
 * properties take their declared defaults. toJson always writes all four keys in the same order.
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LifecycleAdInfoPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<LifecycleAdInfoPayload>() {

    /**
     * The position of each key is its when branch and its mask bit: "vM" is 0 and bit 0x1, up to
     * "aNN" at 3 and bit 0x8.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("vM", "v", "c", "aNN")

    /**
     * Despite the name passed in, this adapter serves all three String properties, and it accepts
     * JSON null and keeps it.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "valuationMethod"
    )

    /**
     * The boxed Double lets value be null.
     */
    private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(
        Double::class.javaObjectType,
        emptySet(),
        "value"
    )

    @Volatile
    private var constructorRef: Constructor<LifecycleAdInfoPayload>? = null

    override fun toString(): String = "GeneratedJsonAdapter(${"LifecycleAdInfoPayload"})"

    override fun fromJson(reader: JsonReader): LifecycleAdInfoPayload {
        var valuationMethod: String? = null
        var value: Double? = null
        var currency: String? = null
        var adNetworkName: String? = null
        // Bit i stays set while property i is absent, so the constructor uses its default value.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // Unlike the init adapter, no branch rejects null, because every property here is
            // nullable.
            when (reader.selectName(options)) {
                0 -> {
                    valuationMethod = stringAdapter.fromJson(reader)
                    mask = mask and 0x1.inv()
                }

                1 -> {
                    value = doubleAdapter.fromJson(reader)
                    mask = mask and 0x2.inv()
                }

                2 -> {
                    currency = stringAdapter.fromJson(reader)
                    mask = mask and 0x4.inv()
                }

                3 -> {
                    adNetworkName = stringAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -16 is -1 with bits 0 to 3 cleared, meaning every key appeared. Since all defaults are
        // null, both paths yield equal objects, and this one only avoids the reflective call.
        if (mask == -16) {
            return LifecycleAdInfoPayload(
                valuationMethod = valuationMethod,
                value = value,
                currency = currency,
                adNetworkName = adNetworkName,
            )
        }
        // Some properties were absent: use the synthetic constructor that fills in their defaults.
        val localConstructor: Constructor<LifecycleAdInfoPayload> = this.constructorRef
            ?: LifecycleAdInfoPayload::class.java.getDeclaredConstructor(
                String::class.java,
                Double::class.javaObjectType,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // With only "v" present, the mask is -1 and not 0x2, which is -3. Its set bits 0, 2 and 3
        // make the constructor default valuationMethod, currency and adNetworkName, and the final
        // null fills the marker slot.
        return localConstructor.newInstance(
            valuationMethod,
            value,
            currency,
            adNetworkName,
            mask,
            null,
        )
    }

    /**
     * All four values go through nullable adapters, so a null property is passed to the writer as
     * a null value.
     */
    override fun toJson(writer: JsonWriter, value_: LifecycleAdInfoPayload?) {
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in " +
                    ".nullSafe() to write nullable values.",
            )
        }
        writer.beginObject()
        writer.name("vM")
        stringAdapter.toJson(writer, value_.valuationMethod)
        writer.name("v")
        doubleAdapter.toJson(writer, value_.value)
        writer.name("c")
        stringAdapter.toJson(writer, value_.currency)
        writer.name("aNN")
        stringAdapter.toJson(writer, value_.adNetworkName)
        writer.endObject()
    }
}
