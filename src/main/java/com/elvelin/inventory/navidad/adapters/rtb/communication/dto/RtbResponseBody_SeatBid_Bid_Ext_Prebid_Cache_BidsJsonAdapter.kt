/*
 * Converts the bids entry of the Prebid cache between JSON and
 * RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids, reading and writing cacheId and url through a
 * single nullable String adapter. fromJson marks present names in a two-bit mask. It builds the
 * object directly when both names were present and otherwise through a cached default-argument
 * constructor. toJson writes both names, whether null or not.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RtbResponseBody_SeatBid_Bid_Ext_Prebid_Cache_BidsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids>() {

    private val options: JsonReader.Options = JsonReader.Options.of("cacheId", "url")

    /**
     * Shared by both properties, since both are nullable strings.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "cacheId")

    @Volatile
    private var constructorRef: Constructor<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids>? = null

    override fun fromJson(reader: JsonReader): RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids {
        val _reader = reader
        var cacheId: String? = null
        var url: String? = null
        // Each bit that stays set marks a property absent from the JSON
        var mask0 = -1
        _reader.beginObject()
        while (_reader.hasNext()) {
            when (_reader.selectName(options)) {
                0 -> {
                    // A JSON null is accepted and counts as present, so the default is not used
                    // for that property.
                    cacheId = stringAdapter.fromJson(_reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    url = stringAdapter.fromJson(_reader)
                    mask0 = mask0 and 0x2.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    _reader.skipName()
                    _reader.skipValue()
                }
            }
        }
        _reader.endObject()
        // With bits 0x1 and 0x2 both cleared the mask is -4. If cacheId is missing, 0x1 stays set
        // and the mask is -3, so the defaults path runs.
        if (mask0 == -4) {
            return RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids(cacheId = cacheId, url = url)
        }
        // Some properties were absent: the synthetic constructor fills in their defaults
        val localConstructor: Constructor<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids> = this.constructorRef
            ?: RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The mask selects which of cacheId and url take their declared default, and null fills
        // the marker parameter.
        return localConstructor.newInstance(cacheId, url, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Names are written in the same order as options.
        writer.name("cacheId")
        stringAdapter.toJson(writer, value_.cacheId)
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.endObject()
    }

    override fun toString(): String = buildString(71) {
        append("GeneratedJsonAdapter(").append("RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids").append(')')
    }
}
