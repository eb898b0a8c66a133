/*
 * Reads and writes DisplayStrategy as JSON under the keys "i", "bRLIS", "bLCL" and "p", with one
 * adapter per value type fetched from Moshi at construction. fromJson clears a mask bit for each
 * key it sees. When all four keys appear it uses the public constructor; otherwise it uses a
 * cached reflective default-argument constructor so missing keys keep their defaults.
 * adapterShowTime is neither read nor written, so every decoded object gets its 3-second default.
 */
package com.elvelin.inventory.navidad.o7.config

import java.lang.reflect.Constructor
import kotlin.time.Duration
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class DisplayStrategyJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DisplayStrategy>() {
  private val options: JsonReader.Options = JsonReader.Options.of("i", "bRLIS", "bLCL", "p")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val timeIntervalAdapter: JsonAdapter<Duration> = moshi.adapter(Duration::class.java,
      emptySet(), "retryLoadInterval")

  private val nullableIntegerAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "loadCounterLimit")

  private val stringListAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "priorityNetworks")

  @Volatile
  private var constructorRef: Constructor<DisplayStrategy>? = null

  override fun fromJson(reader: JsonReader): DisplayStrategy {
    var id: String? = null
    var retryLoadInterval: Duration? = null
    var loadCounterLimit: Int? = null
    // Never assigned: it stays null and only fills the constructor slot for adapterShowTime.
    var adapterShowTime: Duration? = null
    var priorityNetworks: List<String>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          id = stringAdapter.fromJson(reader)
          if (id == null) {
            throw Util.unexpectedNull("id", "i", reader)
          }
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          // No null check follows "bRLIS" or "bLCL", so an explicit JSON null replaces the
          // 5-second or 3 default.
          retryLoadInterval = timeIntervalAdapter.fromJson(reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          loadCounterLimit = nullableIntegerAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          priorityNetworks = stringListAdapter.fromJson(reader)
          if (priorityNetworks == null) {
            throw Util.unexpectedNull("priorityNetworks", "p", reader)
          }
          // Bit 0x10 matches the constructor position of priorityNetworks. That position is fifth
          // because adapterShowTime takes the fourth position and bit 8.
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
    // -24 is -1 with bits 1, 2, 4 and 0x10 cleared, which leaves bit 8 set for adapterShowTime.
    // For example, {"i":"a","p":[]} gives -1 & ~1 & ~0x10 = -18, so the reflective path supplies 5
    // seconds and 3 for the missing keys.
    if (mask0 == -24) {
      @Suppress("UNCHECKED_CAST")
      return DisplayStrategy(
          id = id!!,
          retryLoadInterval = retryLoadInterval,
          loadCounterLimit = loadCounterLimit,
          priorityNetworks = priorityNetworks!!
      )
    } else {
      val localConstructor: Constructor<DisplayStrategy> = this.constructorRef ?:
          DisplayStrategy::class.java.getDeclaredConstructor(String::class.java, Duration::class.java,
          Int::class.javaObjectType, Duration::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Unread slots hold null, and their set mask bits make the constructor use the defaults
      // instead.
      return localConstructor.newInstance(
          id,
          retryLoadInterval,
          loadCounterLimit,
          adapterShowTime,
          priorityNetworks,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: DisplayStrategy?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("i")
    stringAdapter.toJson(writer, value.id)
    writer.name("bRLIS")
    timeIntervalAdapter.toJson(writer, value.retryLoadInterval)
    writer.name("bLCL")
    nullableIntegerAdapter.toJson(writer, value.loadCounterLimit)
    writer.name("p")
    stringListAdapter.toJson(writer, value.priorityNetworks)
    writer.endObject()
  }

  /**
   * 37 is the exact length of "GeneratedJsonAdapter(DisplayStrategy)".
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("DisplayStrategy").append(')') }
}
