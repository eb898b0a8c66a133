/*
 * Converts RtbBidderPayload to and from JSON with the keys "nI", "rPAAIs" and "iRC", using the
 * same scheme as the payload adapter. fromJson records each key it finds by clearing a mask bit.
 * It then calls the primary constructor if all three keys were found, or a cached reflective
 * defaults constructor otherwise. toJson writes all three keys in a fixed order.
 */
package com.elvelin.inventory.navidad.adapters.rtb.payloads

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RtbBidderPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<RtbBidderPayload>() {

  /**
   * Indices 0 to 2 here select the when branches in fromJson and the mask bits 0x1, 0x2 and 0x4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
    "nI",
    "rPAAIs",
    "iRC",
  )

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(
    String::class.java,
    emptySet(),
    "networkId",
  )

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
    moshi.adapter(
      Types.newParameterizedType(
        List::class.java,
        String::class.java
      ),
      emptySet(),
      "rendererIds"
    )

  /**
   * Values are typed Any, so Moshi's general object adapter returns them as maps, lists, strings,
   * numbers as Double, booleans or null.
   */
  private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> =
    moshi.adapter(
      Types.newParameterizedType(
        Map::class.java,
        String::class.java,
        Any::class.java,
      ),
      emptySet(),
      "interstitialRenderingControlMap",
    )

  @Volatile
  private var constructorRef: Constructor<RtbBidderPayload>? = null

  override fun fromJson(reader: JsonReader): RtbBidderPayload {
    var networkId: String? = null
    var rendererIds: List<String>? = null
    var interstitialRenderingControlMap: Map<String, Any>? = null
    // One bit per property, cleared when the property is read; the rest get their defaults.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          networkId = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          rendererIds = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          interstitialRenderingControlMap = nullableMapOfStringAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        else -> {}
      }

    }

    reader.endObject()
    // -8 is -1 with bits 0 to 2 cleared, meaning all three keys were seen. With only "nI" present,
    // mask0 is -2 and the other two properties take their defaults.
    if (mask0 == -8) {
      return RtbBidderPayload(
        networkId,
        rendererIds,
        interstitialRenderingControlMap,
      )
    }
    // Parameters are the three property types, the Int mask and the marker; the constructor is
    // looked up once and cached in constructorRef.
    val localConstructor: Constructor<RtbBidderPayload> = this.constructorRef
      ?: RtbBidderPayload::class.java.getDeclaredConstructor(
        String::class.java,
        List::class.java,
        Map::class.java,
        Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER,
      ).also { this.constructorRef = it }
    return localConstructor.newInstance(
      networkId,
      rendererIds,
      interstitialRenderingControlMap,
      mask0,
      null,
    )
  }

  /**
   * Emits nI, rPAAIs and iRC in that order; null values follow the writer's serializeNulls
   * setting.
   */
  override fun toJson(writer: JsonWriter, value: RtbBidderPayload?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("nI")
    stringAdapter.toJson(writer, value.networkId)
    writer.name("rPAAIs")
    nullableListOfStringAdapter.toJson(writer, value.rendererIds)
    writer.name("iRC")
    nullableMapOfStringAnyAdapter.toJson(writer, value.interstitialRenderingControlMap)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(RtbBidderPayload)"
}
