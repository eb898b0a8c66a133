/*
 * Converts between JSON objects and RtbResponseBody.SeatBid.Bid using Moshi, mapping short wire
 * keys such as "h", "w" and "adomain" to the model's property names. Reading walks the object once
 * and matches each key against a fixed options table. It decodes each value with a delegate
 * adapter taken from the shared Moshi instance and clears one bit per key in an int mask. When the
 * object closes, a mask showing every key present builds the object directly; otherwise a defaults
 * constructor found by reflection receives the mask, so absent properties take their declared
 * defaults. Writing emits all fifteen keys in a fixed order.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class RtbResponseBody_SeatBid_BidJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RtbResponseBody.SeatBid.Bid>() {
  public override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("RtbResponseBody.SeatBid.Bid").append(')')
      }

  /**
   * The position of each name here is the index selectName returns, so the when branches in
   * fromJson and the bit positions in the mask follow this order; reordering one without the
   * others assigns values to the wrong properties.
   */
  private val options: Options = Options.of("adm", "adomain", "crid", "cid", "exp", "ext", "h",
      "id", "impid", "iurl", "nurl", "price", "priceSlot", "w", "api")

  /**
   * One String adapter serves adm, crid, cid, iurl, nurl and priceSlot, none of which check the
   * decoded value for null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "adm")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "aDomain")

  /**
   * Boxed Int type, so a JSON null decodes to null for expDuration instead of failing.
   */
  private val expDurationAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "expDuration")

  private val extAdapter: JsonAdapter<RtbResponseBody.SeatBid.Bid.Ext> =
      moshi.adapter(RtbResponseBody.SeatBid.Bid.Ext::class.java, emptySet(), "ext")

  /**
   * Primitive Int adapter shared by height, width and api; each of those branches turns a null
   * result into an unexpectedNull error naming both the property and the JSON key.
   */
  private val heightAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "height")

  private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val priceAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "price")

  @Volatile
  private var constructorRef: Constructor<RtbResponseBody.SeatBid.Bid>? = null

  public override fun fromJson(reader: JsonReader): RtbResponseBody.SeatBid.Bid {
    // Starts with all 32 bits set; bit n is cleared when the key at options index n is read, so a
    // bit still set means that property was absent.
    var mask0 = -1
    reader.beginObject()
    var adm: String? = null
    var aDomain: List<String>? = null
    var crId: String? = null
    var cId: String? = null
    var expDuration: Int? = null
    var ext: RtbResponseBody.SeatBid.Bid.Ext? = null
    // Primitive slots start at zero; when the key is missing, this value is only a placeholder,
    // because the set mask bit makes the defaults constructor use the declared default.
    var height = 0
    var id: String? = null
    var impId: String? = null
    var iUrl: String? = null
    var nUrl: String? = null
    var price = 0.0
    var priceSlot: String? = null
    var width = 0
    var api = 0
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          // Keys not in options are consumed together with their value and leave the mask
          // unchanged.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // Whatever the adapter returns, null included, is stored and the bit cleared, so a key
          // present with a null value gives null, while only an absent key gives the default.
          adm = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // aDomain is a non-null list, so a null decoded value throws here rather than reaching
          // the constructor.
          aDomain = listOfStringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("aDomain", "adomain", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          crId = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          cId = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          expDuration = expDurationAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          ext = extAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          height = heightAdapter.fromJson(reader) ?: throw Util.unexpectedNull("height", "h",
              reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          impId = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("impId", "impid",
              reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          iUrl = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          nUrl = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          price = priceAdapter.fromJson(reader) ?: throw Util.unexpectedNull("price", "price",
              reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          priceSlot = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          width = heightAdapter.fromJson(reader) ?: throw Util.unexpectedNull("width", "w",
              reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          api = heightAdapter.fromJson(reader) ?: throw Util.unexpectedNull("api", "api", reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        else -> mask0 = mask0
      }
    }
    reader.endObject()
    // Every property was present: use the primary constructor.
    if (mask0 == 0xffff8000.toInt()) {
      return RtbResponseBody.SeatBid.Bid(
        adm = adm,
        aDomain = aDomain!!,
        crId = crId,
        cId = cId,
        expDuration = expDuration,
        ext = ext,
        height = height,
        id = id!!,
        impId = impId!!,
        iUrl = iUrl,
        nUrl = nUrl,
        price = price,
        priceSlot = priceSlot,
        width = width,
        api = api,
      )
    } else {
      // Some properties were missing: use the synthetic defaults constructor with the bit mask.
      var localConstructor = this.constructorRef
      // Parameter list: the fifteen property types in constructor order, then an Int for the mask
      // and the DefaultConstructorMarker, matching Kotlin's synthetic constructor for default
      // arguments.
      if (localConstructor == null) {
        localConstructor =
            RtbResponseBody.SeatBid.Bid::class.java.getDeclaredConstructor(String::class.java,
            List::class.java, String::class.java, String::class.java, Int::class.javaObjectType,
            RtbResponseBody.SeatBid.Bid.Ext::class.java, Int::class.javaPrimitiveType,
            String::class.java, String::class.java, String::class.java, String::class.java,
            Double::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // Example: if every key except "api" appeared, mask0 is 0xffffc000 with only bit 14 still
      // set, so api takes its declared default and the rest use the parsed values; a missing
      // required key such as id passes null here.
      return localConstructor.newInstance(
        adm,
        aDomain,
        crId,
        cId,
        expDuration,
        ext,
        height,
        id,
        impId,
        iUrl,
        nUrl,
        price,
        priceSlot,
        width,
        api,
        mask0,
        /* DefaultConstructorMarker */ null
      )
    }
  }

  public override fun toJson(writer: JsonWriter,
      value_: RtbResponseBody.SeatBid.Bid?) {
    // Rejects a null value rather than writing JSON null; nullable use goes through a nullSafe()
    // wrapper.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Every key is written on each call, nullable ones included, in the same order as options;
    // nothing is skipped for default values.
    writer.name("adm")
    stringAdapter.toJson(writer, value_.adm)
    writer.name("adomain")
    listOfStringAdapter.toJson(writer, value_.aDomain)
    writer.name("crid")
    stringAdapter.toJson(writer, value_.crId)
    writer.name("cid")
    stringAdapter.toJson(writer, value_.cId)
    writer.name("exp")
    expDurationAdapter.toJson(writer, value_.expDuration)
    writer.name("ext")
    extAdapter.toJson(writer, value_.ext)
    writer.name("h")
    heightAdapter.toJson(writer, value_.height)
    writer.name("id")
    idAdapter.toJson(writer, value_.id)
    writer.name("impid")
    idAdapter.toJson(writer, value_.impId)
    writer.name("iurl")
    stringAdapter.toJson(writer, value_.iUrl)
    writer.name("nurl")
    stringAdapter.toJson(writer, value_.nUrl)
    writer.name("price")
    priceAdapter.toJson(writer, value_.price)
    writer.name("priceSlot")
    stringAdapter.toJson(writer, value_.priceSlot)
    writer.name("w")
    heightAdapter.toJson(writer, value_.width)
    writer.name("api")
    heightAdapter.toJson(writer, value_.api)
    writer.endObject()
  }
}
