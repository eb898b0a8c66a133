/*
 * Converts RtbResponseBody to and from JSON objects with the keys cur, ext, id, bidid and seatbid.
 * fromJson reads the object key by key, stores each value and clears the matching bit in a
 * five-bit mask. It rejects an explicit null for cur, id and seatbid. When all five keys were
 * present it calls the plain constructor. Otherwise it uses a cached constructor, found by
 * reflection, that fills defaults for the keys still marked missing. toJson writes the five keys
 * back in the same order.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION")
class RtbResponseBodyJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RtbResponseBody>() {
    /**
     * Indices 0 to 4 here are the branch numbers in fromJson and the bit positions in mask.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "cur",
        "ext",
        "id",
        "bidid",
        "seatbid"
    )

    /**
     * Shared by cur and id; bidid has its own adapter declared with a nullable type.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "cur"
    )

    private val extMapAdapter: JsonAdapter<Map<String, Any>?> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
        emptySet(),
        "ext"
    )

    private val bidIdAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "bidId"
    )

    private val seatBidListAdapter: JsonAdapter<List<RtbResponseBody.SeatBid>> = moshi.adapter(
        Types.newParameterizedType(
            List::class.java,
            RtbResponseBody.SeatBid::class.java
        ),
        emptySet(), "seatBid"
    )

    /**
     * Holds the lazily found reflective constructor; volatile so a reference stored by one thread
     * is visible to others.
     */
    @Volatile
    private var constructorRef: Constructor<RtbResponseBody>? = null

    @Suppress("DEPRECATION")
    override fun fromJson(reader: JsonReader): RtbResponseBody {
        var cur: String? = null

        var ext: Map<String, Any>? = null

        var id: String? = null

        var bidId: String? = null

        var seatBid: List<RtbResponseBody.SeatBid>? = null

        // One bit per property; a cleared bit marks a property that was present in the JSON.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    cur = stringAdapter.fromJson(reader)
                    if (cur == null) {
                        throw Util.unexpectedNull(
                            "cur", "cur",
                            reader
                        )
                    }
                    mask = mask and 0x1.inv()
                }

                1 -> {
                    ext = extMapAdapter.fromJson(reader)
                    mask = mask and 0x2.inv()
                }

                2 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull(
                            "id", "id",
                            reader
                        )
                    }
                    mask = mask and 0x4.inv()
                }

                3 -> {
                    bidId = bidIdAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }

                4 -> {
                    seatBid = seatBidListAdapter.fromJson(reader)
                    if (seatBid == null) {
                        throw Util.unexpectedNull(
                            "seatBid",
                            "seatbid",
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
        // All five bits cleared (mask 0xffffffe0), so the three checked values are non-null. If
        // ext and bidid are absent, bits 1 and 3 stay set, mask is 0xffffffea and the constructor
        // path below is taken.
        if (mask == 0xffffffe0.toInt()) {
            return RtbResponseBody(
                cur = cur!!,
                ext = ext,
                id = id!!,
                bidId = bidId,
                seatBid = seatBid!!
            )
        }
        // Some properties are missing: use the synthetic constructor so their defaults apply.
        val localConstructor: Constructor<RtbResponseBody> = this.constructorRef
            ?: RtbResponseBody::class.java.getDeclaredConstructor(
                String::class.java,
                Map::class.java,
                String::class.java,
                String::class.java,
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Arguments follow declaration order, then mask and the null marker; the set bits select
        // which parameters take their defaults.
        return localConstructor.newInstance(
            cur,
            ext,
            id,
            bidId,
            seatBid,
            mask,
            null
        )
    }

    /**
     * Writes all five keys in options order. The null check guards only the body itself, not its
     * properties.
     */
    override fun toJson(writer: JsonWriter, body: RtbResponseBody?) {
        if (body == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("cur")
        stringAdapter.toJson(writer, body.cur)

        writer.name("ext")
        extMapAdapter.toJson(writer, body.ext)

        writer.name("id")
        stringAdapter.toJson(writer, body.id)

        writer.name("bidid")
        bidIdAdapter.toJson(writer, body.bidId)

        writer.name("seatbid")
        seatBidListAdapter.toJson(writer, body.seatBid)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(RtbResponseBody)"
    }
}
