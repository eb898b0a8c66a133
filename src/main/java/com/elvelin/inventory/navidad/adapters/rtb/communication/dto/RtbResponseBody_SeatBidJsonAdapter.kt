/*
 * Converts one seat bid of an RTB response between JSON and RtbResponseBody.SeatBid. fromJson
 * reads the bid list and seat name and skips other keys. It clears mask bit 0 or 1 as each key is
 * seen and rejects explicit nulls for both. The mask then selects the direct constructor or the
 * cached reflective defaults constructor. toJson writes both keys in a fixed order.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker

class RtbResponseBody_SeatBidJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RtbResponseBody.SeatBid>() {
  /**
   * The index in this list is both the when branch and the mask bit each key clears.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("bid", "seat")

  private val bidListAdapter: JsonAdapter<List<RtbResponseBody.SeatBid.Bid>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      RtbResponseBody.SeatBid.Bid::class.java), emptySet(), "bid")

  private val seatAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "seat")

  @Volatile
  private var constructorRef: Constructor<RtbResponseBody.SeatBid>? = null

  override fun fromJson(reader: JsonReader): RtbResponseBody.SeatBid {
    var bid: List<RtbResponseBody.SeatBid.Bid>? = null
    var seat: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null throws, while a missing key only leaves bit 0 set for the defaults
          // path.
          bid = bidListAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bid", "bid", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          seat = seatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("seat", "seat", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // This branch is taken only when both keys were read non-null, so the !! here cannot fail.
    return if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      RtbResponseBody.SeatBid(
        bid = bid!!,
        seat = seat!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor; the trailing marker argument is always null
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          RtbResponseBody.SeatBid::class.java.getDeclaredConstructor(List::class.java,
          String::class.java, Integer.TYPE, DefaultConstructorMarker::class.java).also {
          this.constructorRef = it }
      // The mask marks which parameters are still missing. For example, with only bid present the
      // mask is 0xfffffffe, and seat is left to its declared default.
      localConstructor.newInstance(
          bid,
          seat,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: RtbResponseBody.SeatBid?) {
    // A null value is rejected rather than written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("bid")
    bidListAdapter.toJson(writer, value_.bid)
    writer.name("seat")
    seatAdapter.toJson(writer, value_.seat)
    writer.endObject()
  }

  /**
   * The capacity 45 is 21 characters of prefix, plus 23 for the type name, plus the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("RtbResponseBody.SeatBid").append(')')
    }
}
