/*
 * Converts between JSON objects and RtbResponseBody.SeatBid.Bid.Ext with Moshi, mapping lowercase
 * wire keys such as "bidid" and "origbidcur" to camel-case properties. fromJson reads keys in any
 * order, decodes each with a delegate from the shared Moshi instance, and clears one bit of a
 * six-bit presence mask per key. When all six were seen it calls the constructor directly;
 * otherwise it hands the mask to a cached reflective defaults constructor, so absent properties
 * take their defaults. toJson writes all six keys in a fixed order.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RtbResponseBody_SeatBid_Bid_ExtJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RtbResponseBody.SeatBid.Bid.Ext>() {
  public override fun toString(): String = buildString(53) {
      append("GeneratedJsonAdapter(").append("RtbResponseBody.SeatBid.Bid.Ext").append(')')
      }

  /**
   * Index order here drives the when branches and the mask bit positions, from "bidid" at bit 0
   * through "prebid" at bit 5.
   */
  private val options: Options = Options.of("bidid", "bidtype", "dspid", "origbidcpm",
      "origbidcur", "prebid")

  private val bidIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "bidId")

  /**
   * Primitive Int adapter reused for bidType and dspId; a null result throws unexpectedNull for
   * either of them.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "bidType")

  /**
   * Boxed Double, so origBidCPM may decode to null.
   */
  private val origBidCpmAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "origBidCPM")

  private val origBidCurAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "origBidCur")

  private val prebidAdapter: JsonAdapter<RtbResponseBody.SeatBid.Bid.Ext.Prebid> =
      moshi.adapter(RtbResponseBody.SeatBid.Bid.Ext.Prebid::class.java, emptySet(), "prebid")

  @Volatile
  private var constructorRef: Constructor<RtbResponseBody.SeatBid.Bid.Ext>? = null

  public override fun fromJson(reader: JsonReader): RtbResponseBody.SeatBid.Bid.Ext {
    // All bits set means no key has been read yet; any bit still set at the end marks an absent
    // key.
    var mask0 = -1
    reader.beginObject()
    var bidId: String? = null
    var bidType = 0
    var dspId = 0
    var origBidCPM: Double? = null
    var origBidCur: String? = null
    var prebid: RtbResponseBody.SeatBid.Bid.Ext.Prebid? = null
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          bidId = bidIdAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          bidType = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bidType", "bidtype",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          dspId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dspId", "dspid",
              reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          origBidCPM = origBidCpmAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // origBidCur is non-null, so a JSON null throws instead of falling back to a default.
          origBidCur = origBidCurAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("origBidCur", "origbidcur", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          prebid = prebidAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        else -> mask0 = mask0
      }
    }
    reader.endObject()
    // Every property was present: use the primary constructor.
    if (mask0 == 0xffffffc0.toInt()) {
      return RtbResponseBody.SeatBid.Bid.Ext(
        bidId = bidId,
        bidType = bidType,
        dspId = dspId,
        origBidCPM = origBidCPM,
        origBidCur = origBidCur!!,
        prebid = prebid,
      )
    } else {
      // Some properties were missing: use the synthetic defaults constructor with the bit mask.
      var localConstructor = this.constructorRef
      // Arguments: the six property types in constructor order, an Int mask, then the
      // DefaultConstructorMarker.
      if (localConstructor == null) {
        localConstructor =
            RtbResponseBody.SeatBid.Bid.Ext::class.java.getDeclaredConstructor(String::class.java,
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Double::class.javaObjectType,
            String::class.java, RtbResponseBody.SeatBid.Bid.Ext.Prebid::class.java,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // Example: JSON with only "bidtype" and "dspid" leaves mask0 = -1 & ~2 & ~4 = 0xfffffff9, so
      // bidId, origBidCPM, origBidCur and prebid take their defaults.
      return localConstructor.newInstance(
        bidId,
        bidType,
        dspId,
        origBidCPM,
        origBidCur,
        prebid,
        mask0,
        /* DefaultConstructorMarker */ null
      )
    }
  }

  public override fun toJson(writer: JsonWriter,
      value_: RtbResponseBody.SeatBid.Bid.Ext?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Writes all six keys on every call in options order, nullable ones included.
    writer.name("bidid")
    bidIdAdapter.toJson(writer, value_.bidId)
    writer.name("bidtype")
    intAdapter.toJson(writer, value_.bidType)
    writer.name("dspid")
    intAdapter.toJson(writer, value_.dspId)
    writer.name("origbidcpm")
    origBidCpmAdapter.toJson(writer, value_.origBidCPM)
    writer.name("origbidcur")
    origBidCurAdapter.toJson(writer, value_.origBidCur)
    writer.name("prebid")
    prebidAdapter.toJson(writer, value_.prebid)
    writer.endObject()
  }
}
