/*
 * Converts the Prebid extension of a bid between JSON and RtbResponseBody.SeatBid.Bid.Ext.Prebid,
 * handing each property to a nested adapter obtained from the Moshi instance at construction.
 * fromJson reads the object key by key and records in a bit mask which of the eight properties
 * appeared. When all eight appeared it calls the primary constructor; otherwise it uses a
 * reflective default-argument constructor, looked up once and kept in constructorRef. toJson
 * writes all eight properties in one fixed order. Two JSON names differ from the property names:
 * client_load_trackers holds notificationUrls and aD holds auctionData.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RtbResponseBody_SeatBid_Bid_Ext_PrebidJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RtbResponseBody.SeatBid.Bid.Ext.Prebid>() {

    /**
     * The position of each name here is the index that selectName returns, so the when branches
     * and the mask bits in fromJson follow this order. Inserting or reordering a name means
     * renumbering both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("cache", "impressions", "meta",
        "targeting", "type", "video", "client_load_trackers", "aD")

    private val cacheAdapter: JsonAdapter<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache> = moshi.adapter<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache>(RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache::class.java, emptySet(), "cache")

    /**
     * Also serves client_load_trackers, since notificationUrls has the same List<String> type.
     */
    private val impressionsAdapter: JsonAdapter<List<String>?> = moshi.adapter<List<String>?>(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "impressions")

    private val metaAdapter: JsonAdapter<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta> = moshi.adapter<RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta>(RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta::class.java, emptySet(), "meta")

    private val targetingAdapter: JsonAdapter<Map<String, Any>?> = moshi.adapter<Map<String, Any>?>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet(), "targeting")

    private val typeAdapter: JsonAdapter<BidType> = moshi.adapter(BidType::class.java, emptySet(), "type")

    private val videoAdapter: JsonAdapter<Video> = moshi.adapter<Video>(Video::class.java, emptySet(), "video")

    /**
     * Used only for the aD name, which fills auctionData.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(), "auctionData")

    /**
     * Looked up on the first read that has an absent property, then reused. If two threads miss at
     * once, both look it up and either result is usable.
     */
    @Volatile
    private var constructorRef: Constructor<RtbResponseBody.SeatBid.Bid.Ext.Prebid>? = null

    override fun fromJson(reader: JsonReader): RtbResponseBody.SeatBid.Bid.Ext.Prebid {
        val _reader = reader
        var cache: RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache? = null
        var impressions: List<String>? = null
        var meta: RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta? = null
        var targeting: Map<String, Any>? = null
        var type: BidType? = null
        var video: Video? = null
        var notificationUrls: List<String>? = null
        var auctionData: String? = null
        // Each bit that stays set marks a property absent from the JSON
        var mask0 = -1
        _reader.beginObject()
        while (_reader.hasNext()) {
            // An unmatched name yields -1 without being consumed, which is why that branch skips
            // the name before the value. A key repeated in the JSON overwrites the earlier value.
            when (_reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for cache, meta, type or video throws. Leaving the key
                    // out instead only leaves the local null with its mask bit set.
                    cache = cacheAdapter.fromJson(_reader) ?: throw Util.unexpectedNull("cache", "cache", _reader)
                    mask0 = mask0 and 0x1.inv()
                }
                1 -> {
                    impressions = impressionsAdapter.fromJson(_reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> {
                    meta = metaAdapter.fromJson(_reader) ?: throw Util.unexpectedNull("meta", "meta", _reader)
                    mask0 = mask0 and 0x4.inv()
                }
                3 -> {
                    targeting = targetingAdapter.fromJson(_reader)
                    mask0 = mask0 and 0x8.inv()
                }
                4 -> {
                    type = typeAdapter.fromJson(_reader) ?: throw Util.unexpectedNull("type", "type", _reader)
                    mask0 = mask0 and 0x10.inv()
                }
                5 -> {
                    video = videoAdapter.fromJson(_reader) ?: throw Util.unexpectedNull("video", "video", _reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    notificationUrls = impressionsAdapter.fromJson(_reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    auctionData = stringAdapter.fromJson(_reader)
                    mask0 = mask0 and 0x80.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    _reader.skipName()
                    _reader.skipValue()
                }
            }
        }
        _reader.endObject()
        // The eight properties clear bits 0x1 through 0x80, so with all present the mask is -1
        // with its low byte cleared, which is -256. The casts hold because the required properties
        // could not be null. If only video was missing, 0x20 stays set and the mask is -224, which
        // takes the path below.
        if (mask0 == -256) {
            return RtbResponseBody.SeatBid.Bid.Ext.Prebid(cache = cache as RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache, impressions = impressions, meta = meta as RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta, targeting = targeting, type = type as BidType, video = video as Video, notificationUrls = notificationUrls, auctionData = auctionData)
        }
        // Some properties were absent: the synthetic constructor fills in their defaults
        val localConstructor: Constructor<RtbResponseBody.SeatBid.Bid.Ext.Prebid> = this.constructorRef
            ?: RtbResponseBody.SeatBid.Bid.Ext.Prebid::class.java.getDeclaredConstructor(
                RtbResponseBody.SeatBid.Bid.Ext.Prebid.Cache::class.java, List::class.java,
                RtbResponseBody.SeatBid.Bid.Ext.Prebid.Meta::class.java, Map::class.java, BidType::class.java,
                Video::class.java, List::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The mask tells the constructor which arguments to replace with their declared defaults,
        // and the trailing null fills the marker parameter.
        return localConstructor.newInstance(cache, impressions, meta, targeting, type, video, notificationUrls, auctionData, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: RtbResponseBody.SeatBid.Bid.Ext.Prebid?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written, nulls included; whether a name with a null value is kept
        // depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("cache")
        cacheAdapter.toJson(writer, value_.cache)
        writer.name("impressions")
        impressionsAdapter.toJson(writer, value_.impressions)
        writer.name("meta")
        metaAdapter.toJson(writer, value_.meta)
        writer.name("targeting")
        targetingAdapter.toJson(writer, value_.targeting)
        writer.name("type")
        typeAdapter.toJson(writer, value_.type)
        writer.name("video")
        videoAdapter.toJson(writer, value_.video)
        writer.name("client_load_trackers")
        impressionsAdapter.toJson(writer, value_.notificationUrls)
        writer.name("aD")
        stringAdapter.toJson(writer, value_.auctionData)
        writer.endObject()
    }

    override fun toString(): String = buildString(60) {
        append("GeneratedJsonAdapter(").append("RtbResponseBody.SeatBid.Bid.Ext.Prebid").append(')')
    }
}
