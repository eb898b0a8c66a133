/*
 * Converts the cache part of the Prebid extension between JSON and
 * RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache. Its bids object goes to the nested Bids adapter,
 * and key and url are both read through one shared String adapter. fromJson tracks in a three-bit
 * mask which names appeared. It picks the primary constructor when all did, and otherwise the
 * cached default-argument constructor. toJson writes bids, key and url in that order.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RtbResponseBody_SeatBid_Bid_Ext_Prebid_CacheJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache>() {

    /**
     * Indices 0, 1 and 2 match the when branches and the mask bits 0x1, 0x2 and 0x4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("bids", "key", "url")

    private val bidsAdapter: JsonAdapter<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids?> = moshi.adapter<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids?>(RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids::class.java, emptySet(), "bids")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "key")

    @Volatile
    private var constructorRef: Constructor<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache>? = null

    override fun fromJson(reader: JsonReader): RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache {
        val _reader = reader
        var bids: RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids? = null
        var key: String? = null
        var url: String? = null
        // Each bit that stays set marks a property absent from the JSON
        var mask0 = -1
        _reader.beginObject()
        while (_reader.hasNext()) {
            when (_reader.selectName(options)) {
                0 -> {
                    // All three properties are nullable, so a JSON null is stored as null and
                    // still clears the bit; the default is then not applied.
                    bids = bidsAdapter.fromJson(_reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    key = stringAdapter.fromJson(_reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    url = stringAdapter.fromJson(_reader)
                    mask0 = mask0 and 0x4.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    _reader.skipName()
                    _reader.skipValue()
                }
            }
        }
        _reader.endObject()
        // With bids, key and url all present, bits 0x7 are cleared, giving -8. A missing url
        // leaves 0x4 set and gives -4, which goes to the constructor below.
        if (mask0 == -8) {
            return RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache(bids = bids, key = key, url = url)
        }
        // Some properties were absent: the synthetic constructor fills in their defaults
        val localConstructor: Constructor<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache> = this.constructorRef
            ?: RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache::class.java.getDeclaredConstructor(
                RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache.Bids::class.java, String::class.java,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Arguments follow the lookup order above: the three properties, then the mask of absent
        // ones, then null for the marker.
        return localConstructor.newInstance(bids, key, url, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("bids")
        // A null bids value is handed to the nested adapter rather than skipped here.
        bidsAdapter.toJson(writer, value_.bids)
        writer.name("key")
        stringAdapter.toJson(writer, value_.key)
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.endObject()
    }

    override fun toString(): String = buildString(66) {
        append("GeneratedJsonAdapter(").append("RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache").append(')')
    }
}
