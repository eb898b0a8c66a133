/*
 * Converts the meta part of the Prebid extension between JSON and
 * RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta, whose single property adapterCode appears in JSON
 * as adaptercode. fromJson requires a non-null string when the name is present. When the name is
 * absent it falls back to the cached default-argument constructor. toJson writes the one name.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RtbResponseBody_SeatBid_Bid_Ext_Prebid_MetaJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta>() {

    /**
     * Matching is exact, so a key spelled adapterCode in the JSON is unknown and skipped, leaving
     * the property at its default.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("adaptercode")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "adapterCode")

    @Volatile
    private var constructorRef: Constructor<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta>? = null

    override fun fromJson(reader: JsonReader): RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta {
        val _reader = reader
        var adapterCode: String? = null
        // The bit stays set while the property is absent from the JSON
        var mask0 = -1
        _reader.beginObject()
        while (_reader.hasNext()) {
            when (_reader.selectName(options)) {
                0 -> {
                    // A JSON null here throws rather than falling back to the default; only a
                    // missing key does that.
                    adapterCode = stringAdapter.fromJson(_reader) ?: throw Util.unexpectedNull("adapterCode", "adaptercode", _reader)
                    mask0 = mask0 and 0x1.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    _reader.skipName()
                    _reader.skipValue()
                }
            }
        }
        _reader.endObject()
        // Clearing 0x1 from -1 gives -2, meaning adaptercode was read. The cast cannot fail
        // because null was rejected above.
        if (mask0 == -2) {
            return RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta(adapterCode = adapterCode as String)
        }
        // The property was absent: the synthetic constructor fills in its default
        val localConstructor: Constructor<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta> = this.constructorRef
            ?: RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta::class.java.getDeclaredConstructor(
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Reached only when the key was absent, so adapterCode is null and the mask of -1 asks for
        // its default.
        return localConstructor.newInstance(adapterCode, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("adaptercode")
        stringAdapter.toJson(writer, value_.adapterCode)
        writer.endObject()
    }

    override fun toString(): String = buildString(65) {
        append("GeneratedJsonAdapter(").append("RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta").append(')')
    }
}
