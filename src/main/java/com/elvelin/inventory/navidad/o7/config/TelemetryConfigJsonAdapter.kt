/*
 * Moshi adapter that turns TelemetryConfig into and out of a JSON object keyed e, eDFE, tEIs, pK
 * and pKI. Reading marks each key it sees by clearing one bit of a mask. If all five keys were
 * seen, it uses the ordinary constructor. Otherwise a reflectively found defaults constructor
 * takes the mask, so that missing fields get TelemetryConfig's defaults. Writing emits all five
 * keys.
 */
package com.elvelin.inventory.navidad.o7.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TelemetryConfigJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TelemetryConfig>() {
  /**
   * The order here fixes the indices that selectName returns: 0 is "e" and 4 is "pKI".
   */
  private val options: JsonReader.Options = JsonReader.Options.of("e", "eDFE", "tEIs", "pK", "pKI")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "endpoint")

  private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "eventDataFieldEnabled")

  private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "telemetryEventIds")

  // Synthetic defaults constructor, resolved lazily for partially present objects.
  @Volatile
  private var constructorRef: Constructor<TelemetryConfig>? = null

  override fun fromJson(reader: JsonReader): TelemetryConfig {
    var endpoint: String? = null
    var eventDataFieldEnabled: Boolean? = null
    var telemetryEventIds: List<String>? = null
    var publicKey: String? = null
    var publicKeyId: String? = null
    // Bit n stays set while key n is absent. For example, if only e and tEIs are read, -1 & ~0x1 &
    // ~0x4 = 0xfffffffa, which leaves bits 0x2, 0x8 and 0x10 for defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          endpoint = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          // An explicit JSON null stays null and still clears the bit, so the false default is not
          // applied.
          eventDataFieldEnabled = booleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          // A present but null list is rejected, while an absent one falls back to the empty-list
          // default.
          telemetryEventIds = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("telemetryEventIds", "tEIs", reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          publicKey = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          publicKeyId = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe0 means that all five low bits were cleared. Bit 0x4 clears only after a non-null
    // list was assigned, so the cast below holds.
    if (mask0 == 0xffffffe0.toInt()) {
      return TelemetryConfig(
          endpoint = endpoint,
          eventDataFieldEnabled = eventDataFieldEnabled,
          telemetryEventIds = telemetryEventIds as List<String>,
          publicKey = publicKey,
          publicKeyId = publicKeyId,
      )
    } else {
      // The constructor is looked up once and cached. Threads that race here may each resolve it,
      // which only repeats the lookup.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<TelemetryConfig> = this.constructorRef
          ?: TelemetryConfig::class.java.getDeclaredConstructor(
              String::class.java,
              Boolean::class.javaObjectType,
              List::class.java,
              String::class.java,
              String::class.java,
              Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER,
          ).also { this.constructorRef = it }
      // Set bits in the mask tell the constructor which arguments to replace with defaults. The
      // trailing null fills the marker parameter.
      return localConstructor.newInstance(
          endpoint,
          eventDataFieldEnabled,
          telemetryEventIds,
          publicKey,
          publicKeyId,
          mask0,
          null,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: TelemetryConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("e")
    stringAdapter.toJson(writer, value_.endpoint)
    writer.name("eDFE")
    booleanAdapter.toJson(writer, value_.eventDataFieldEnabled)
    writer.name("tEIs")
    listOfStringAdapter.toJson(writer, value_.telemetryEventIds)
    writer.name("pK")
    stringAdapter.toJson(writer, value_.publicKey)
    writer.name("pKI")
    stringAdapter.toJson(writer, value_.publicKeyId)
    writer.endObject()
  }

  /**
   * 37 is the initial capacity: 21 + 15 + 1 characters of fixed text.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("TelemetryConfig").append(')')
    }
}
