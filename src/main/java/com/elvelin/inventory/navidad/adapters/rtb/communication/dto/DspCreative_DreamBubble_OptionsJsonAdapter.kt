/*
 * Converts DreamBubble.Options to and from JSON with the keys "width", "height" and "heightScale".
 * The last key is bound to the property overlayUrl, which has type Double. It uses the same
 * presence-mask scheme as the DreamBubble adapter: it clears one bit per key seen, calls the
 * direct constructor when all three keys were seen, and otherwise calls a cached reflective
 * default-argument constructor.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * CodeGen for [DspCreative.DreamBubble.Options]
 */
class DspCreative_DreamBubble_OptionsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DspCreative.DreamBubble.Options>() {
  private val options: JsonReader.Options =
      JsonReader.Options.of("width", "height", "heightScale")

  /**
   * One adapter serves both width and height. The "width" argument is only the property name
   * passed to Moshi's lookup.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> =
      moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "width")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter<Double?>(Double::class.javaObjectType, emptySet(), "overlayUrl")

  @Volatile
  private var constructorRef: Constructor<DspCreative.DreamBubble.Options>? = null

  override fun fromJson(reader: JsonReader): DspCreative.DreamBubble.Options {
    var width: Int? = null
    var height: Int? = null
    var overlayUrl: Double? = null
    // Starts as all ones. For example, {"width":300} clears only bit 0 and leaves 0xfffffffe, so
    // height and overlayUrl get their defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          width = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          height = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          // The value under "heightScale" lands in overlayUrl, and a JSON null is kept as null.
          overlayUrl = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffff8.toInt()) {
      return DspCreative.DreamBubble.Options(width, height, overlayUrl)
    } else {
      // The parameter types are boxed Integer and Double to match the nullable properties,
      // followed by the int mask and the marker.
      val localConstructor = constructorRef ?:
          DspCreative.DreamBubble.Options::class.java.getDeclaredConstructor(Int::class.javaObjectType,
              Int::class.javaObjectType, Double::class.javaObjectType,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            constructorRef = it
          }
      return localConstructor.newInstance(width, height, overlayUrl, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, value: DspCreative.DreamBubble.Options?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("width")
    nullableIntAdapter.toJson(writer, value.width)
    writer.name("height")
    nullableIntAdapter.toJson(writer, value.height)
    // Writes overlayUrl under "heightScale", the same key fromJson reads at index 2, so a round
    // trip preserves it.
    writer.name("heightScale")
    nullableDoubleAdapter.toJson(writer, value.overlayUrl)
    writer.endObject()
  }

  override fun toString(): String {
    // 53 = 21 + 31 + 1 characters.
    return StringBuilder(53)
        .append("GeneratedJsonAdapter(").append("DspCreative.DreamBubble.Options").append(')')
        .toString()
  }
}
