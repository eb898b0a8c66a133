/*
 * Converts ManualNews to and from JSON with the keys "gridButton", "mraid" and "video". gridButton
 * is required and non-null, and it is checked on read. mraid and video, which holds the Vast
 * value, may be null or absent; absent ones fall back to defaults through the presence mask and
 * the cached reflective constructor. Nested values go through the GridButton, Mraid and Vast
 * adapters that Moshi supplies.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * CodeGen for [DspCreative.ManualNews]
 */
class DspCreative_ManualNewsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DspCreative.ManualNews>() {
  private val options: JsonReader.Options =
      JsonReader.Options.of("gridButton", "mraid", "video")

  /**
   * Non-nullable, because a ManualNews cannot exist without a GridButton.
   */
  private val imageButtonAdapter: JsonAdapter<DspCreative.ManualNews.GridButton> =
      moshi.adapter<DspCreative.ManualNews.GridButton>(DspCreative.ManualNews.GridButton::class.java,
      emptySet(), "imageButton")

  private val nullableMraidAdapter: JsonAdapter<DspCreative.ManualNews.Mraid?> =
      moshi.adapter<DspCreative.ManualNews.Mraid?>(DspCreative.ManualNews.Mraid::class.java,
      emptySet(), "mraid")

  private val nullableVastAdapter: JsonAdapter<DspCreative.ManualNews.Vast?> =
      moshi.adapter<DspCreative.ManualNews.Vast?>(DspCreative.ManualNews.Vast::class.java,
      emptySet(), "vast")

  @Volatile
  private var constructorRef: Constructor<DspCreative.ManualNews>? = null

  override fun fromJson(reader: JsonReader): DspCreative.ManualNews {
    var imageButton: DspCreative.ManualNews.GridButton? = null
    var mraid: DspCreative.ManualNews.Mraid? = null
    var vast: DspCreative.ManualNews.Vast? = null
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
          // A JSON null here fails at once with unexpectedNull, naming both the property and the
          // key. Bit 0 is never cleared, because imageButton has no default to select.
          imageButton = imageButtonAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("imageButton", "gridButton", reader)
        }
        1 -> {
          mraid = nullableMraidAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          vast = nullableVastAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 has bits 1 and 2 cleared and bit 0 still set, meaning mraid and video were both
    // read. For example, {"gridButton":{…},"mraid":{…}} leaves 0xfffffffd, so vast takes its
    // default.
    if (mask0 == 0xfffffff9.toInt()) {
      return DspCreative.ManualNews(
          imageButton = imageButton ?: throw Util.missingProperty("imageButton", "gridButton",
              reader),
          mraid = mraid,
          vast = vast
      )
    } else {
      // Cached like the other adapters; both branches throw missingProperty when "gridButton"
      // never appeared.
      val localConstructor = constructorRef ?:
          DspCreative.ManualNews::class.java.getDeclaredConstructor(DspCreative.ManualNews.GridButton::class.java, DspCreative.ManualNews.Mraid::class.java,
              DspCreative.ManualNews.Vast::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      return localConstructor.newInstance(
          imageButton ?: throw Util.missingProperty("imageButton", "gridButton", reader),
          mraid,
          vast,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: DspCreative.ManualNews?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("gridButton")
    imageButtonAdapter.toJson(writer, value.imageButton)
    writer.name("mraid")
    nullableMraidAdapter.toJson(writer, value.mraid)
    // The Vast value is written under "video", the same key fromJson reads at index 2.
    writer.name("video")
    nullableVastAdapter.toJson(writer, value.vast)
    writer.endObject()
  }

  override fun toString(): String {
    // 44 = 21 + 22 + 1 characters.
    return StringBuilder(44)
        .append("GeneratedJsonAdapter(").append("DspCreative.ManualNews").append(')')
        .toString()
  }
}
