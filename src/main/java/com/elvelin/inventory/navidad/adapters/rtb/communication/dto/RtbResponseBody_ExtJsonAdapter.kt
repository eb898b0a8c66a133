/*
 * Converts RtbResponseBody.Ext to and from JSON objects with the keys debug, errors, prebid,
 * responsetimemillis and tmaxrequest. fromJson matches each key by its index in options, decodes
 * it with a dedicated delegate adapter and clears that key's bit in mask. Only tmaxrequest refuses
 * an explicit null. A complete object goes to the plain constructor. A partial one goes to a
 * reflectively found constructor, cached in constructorRef, that uses mask to fill defaults.
 * toJson writes the five keys back in the same fixed order.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RtbResponseBody_ExtJsonAdapter(moshi: Moshi) : JsonAdapter<RtbResponseBody.Ext>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "debug",
        "errors",
        "prebid",
        "responsetimemillis",
        "tmaxrequest"
    )

    private val debugAdapter: JsonAdapter<RtbResponseBody.Ext.Debug> = moshi.adapter(
        RtbResponseBody.Ext.Debug::class.java,
        emptySet(),
        "debug"
    )

    private val errorsMapAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
        emptySet(),
        "errors"
    )

    /**
     * The ext-level prebid value reuses the bid-level Prebid type, so both are decoded by the same
     * kind of adapter.
     */
    private val prebidAdapter: JsonAdapter<RtbResponseBody.SeatBid.Bid.Ext.Prebid> = moshi.adapter(
        RtbResponseBody.SeatBid.Bid.Ext.Prebid::class.java,
        emptySet(),
        "prebid"
    )

    private val responseTimeMapAdapter: JsonAdapter<Map<String, Int>> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Int::class.javaObjectType),
        emptySet(),
        "responseTimeMillis"
    )

    /**
     * Primitive Int adapter; tMaxRequest is the only property whose null is rejected in fromJson.
     */
    private val tMaxRequestAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType,
        emptySet(),
        "tMaxRequest"
    )

    @Volatile
    private var constructorRef: Constructor<RtbResponseBody.Ext>? = null

    /**
     * Known keys fill locals and clear their bit, unknown keys are skipped, and a repeated key
     * overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): RtbResponseBody.Ext {
        var debug: RtbResponseBody.Ext.Debug? = null

        var errors: Map<String, Any>? = null

        var prebid: RtbResponseBody.SeatBid.Bid.Ext.Prebid? = null

        var responseTimeMillis: Map<String, Int>? = null

        // Starts at 0 rather than null because the reflective constructor takes tMaxRequest as a
        // primitive int, and a null argument there would fail when unboxed. When the key is absent
        // this 0 is passed but not used, since bit 4 stays set and the default applies.
        var tMaxRequest: Int? = 0

        // One bit per property; a cleared bit marks a property that was present in the JSON.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    debug = debugAdapter.fromJson(reader)
                    mask = mask and 0x1.inv()
                }

                1 -> {
                    errors = errorsMapAdapter.fromJson(reader)
                    mask = mask and 0x2.inv()
                }

                2 -> {
                    prebid = prebidAdapter.fromJson(reader)
                    mask = mask and 0x4.inv()
                }

                3 -> {
                    responseTimeMillis = responseTimeMapAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }

                4 -> {
                    tMaxRequest = tMaxRequestAdapter.fromJson(reader)
                    if (tMaxRequest == null) {
                        throw Util.unexpectedNull(
                            "tMaxRequest",
                            "tmaxrequest",
                            reader
                        )
                    }
                    mask = mask and 0x10.inv()
                }

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Fast path when all five keys were present; tMaxRequest!! holds because a null there has
        // already thrown. With only debug present, mask is 0xfffffffe and the constructor path is
        // taken instead.
        if (mask == 0xffffffe0.toInt()) {
            return RtbResponseBody.Ext(
                debug = debug,
                errors = errors,
                prebid = prebid,
                responseTimeMillis = responseTimeMillis,
                tMaxRequest = tMaxRequest!!
            )
        }
        // Some properties are missing: use the synthetic constructor so their defaults apply.
        val localConstructor: Constructor<RtbResponseBody.Ext> = this.constructorRef
            ?: RtbResponseBody.Ext::class.java.getDeclaredConstructor(
                RtbResponseBody.Ext.Debug::class.java,
                Map::class.java,
                RtbResponseBody.SeatBid.Bid.Ext.Prebid::class.java,
                Map::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The two Int parameters near the end of the lookup are tMaxRequest and mask, followed by
        // the marker, which is passed as null.
        return localConstructor.newInstance(
            debug,
            errors,
            prebid,
            responseTimeMillis,
            tMaxRequest,
            mask,
            null
        )
    }

    /**
     * Writes debug, errors, prebid, responsetimemillis and tmaxrequest in that order. A null Ext
     * throws, so nullable values must go through nullSafe().
     */
    override fun toJson(writer: JsonWriter, ext: RtbResponseBody.Ext?) {
        if (ext == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("debug")
        debugAdapter.toJson(writer, ext.debug)

        writer.name("errors")
        errorsMapAdapter.toJson(writer, ext.errors)

        writer.name("prebid")
        prebidAdapter.toJson(writer, ext.prebid)

        writer.name("responsetimemillis")
        responseTimeMapAdapter.toJson(writer, ext.responseTimeMillis)

        writer.name("tmaxrequest")
        tMaxRequestAdapter.toJson(writer, ext.tMaxRequest)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(RtbResponseBody.Ext)"
    }
}
