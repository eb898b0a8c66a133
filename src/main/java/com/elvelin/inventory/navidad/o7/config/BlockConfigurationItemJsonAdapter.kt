/*
 * Reads and writes BlockConfigurationItem as JSON under the short keys "mBI", "mBII", "c", "aACs"
 * and "active". Each value goes to a per-type adapter that Moshi supplies once, at construction.
 * fromJson records in a bitmask which keys appeared. When all five appeared it calls the public
 * constructor; otherwise it calls the Kotlin default-argument constructor through reflection, so
 * absent keys get their declared defaults. toJson writes every field in a fixed order.
 */
package com.elvelin.inventory.navidad.o7.config

import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class BlockConfigurationItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<BlockConfigurationItem>() {
  /**
   * selectName returns the index of a key in this list, so the when branches below depend on this
   * order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("mBI", "mBII", "c", "aACs",
      "active")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "mediationBlockId")

  private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "adjustmentFactor")

  private val adAdapterConfigListAdapter: JsonAdapter<List<AdAdapterConfig>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AdAdapterConfig::class.java),
      emptySet(), "adAdapterConfig")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "active")

  /**
   * Caches the default-argument constructor after its first lookup. Concurrent first calls may
   * each look it up and store an equivalent constructor.
   */
  @Volatile
  private var constructorRef: Constructor<BlockConfigurationItem>? = null

  override fun fromJson(reader: JsonReader): BlockConfigurationItem {
    var mediationBlockId: String? = null
    var blockImplementationId: String? = null
    var adjustmentFactor: Double? = null
    var adAdapterConfig: List<AdAdapterConfig>? = null
    var active: Boolean? = false
    // Starts with all bits set, and each key read clears its own bit. This matches the Kotlin
    // default mask, where a set bit means "use the default".
    var mask0 = -1
    reader.beginObject()
    // A key repeated in the object is read again, and the later value wins.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          mediationBlockId = stringAdapter.fromJson(reader)
          // A JSON null for a non-null property throws the exception built by Util.unexpectedNull,
          // which names both the property and the key.
          if (mediationBlockId == null) {
            throw Util.unexpectedNull("mediationBlockId", "mBI", reader)
          }
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          blockImplementationId = stringAdapter.fromJson(reader)
          if (blockImplementationId == null) {
            throw Util.unexpectedNull("blockImplementationId", "mBII", reader)
          }
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          // Null is accepted here because adjustmentFactor is nullable, and the bit is still
          // cleared as for any value.
          adjustmentFactor = doubleAdapter.fromJson(reader)
          mask0 = mask0 and 4.inv()
        }
        3 -> {
          adAdapterConfig = adAdapterConfigListAdapter.fromJson(reader)
          if (adAdapterConfig == null) {
            throw Util.unexpectedNull("adAdapterConfig", "aACs", reader)
          }
          mask0 = mask0 and 8.inv()
        }
        4 -> {
          active = booleanAdapter.fromJson(reader)
          if (active == null) {
            throw Util.unexpectedNull("active", "active", reader)
          }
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
    // -32 means the low five bits are all cleared, so every key was present. For example, an
    // object with only "mBI" and "aACs" gives -1 & ~1 & ~8 = -10. It then takes the reflective
    // path, where mBII becomes "", c becomes null and active becomes true.
    if (mask0 == -32) {
      @Suppress("UNCHECKED_CAST")
      return BlockConfigurationItem(
          mediationBlockId = mediationBlockId!!,
          blockImplementationId = blockImplementationId!!,
          adjustmentFactor = adjustmentFactor,
          adAdapterConfig = adAdapterConfig!!,
          active = active!!
      )
    } else {
      val localConstructor: Constructor<BlockConfigurationItem> = this.constructorRef ?:
          BlockConfigurationItem::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Double::class.javaObjectType, List::class.java, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Unread slots pass null, or false for active. The constructor ignores them because their
      // mask bits are still set, and the trailing null fills the DefaultConstructorMarker
      // parameter.
      return localConstructor.newInstance(
          mediationBlockId,
          blockImplementationId,
          adjustmentFactor,
          adAdapterConfig,
          active,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: BlockConfigurationItem?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("mBI")
    stringAdapter.toJson(writer, value.mediationBlockId)
    writer.name("mBII")
    stringAdapter.toJson(writer, value.blockImplementationId)
    writer.name("c")
    doubleAdapter.toJson(writer, value.adjustmentFactor)
    writer.name("aACs")
    adAdapterConfigListAdapter.toJson(writer, value.adAdapterConfig)
    writer.name("active")
    booleanAdapter.toJson(writer, value.active)
    writer.endObject()
  }

  /**
   * 44 is the exact length of "GeneratedJsonAdapter(BlockConfigurationItem)".
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("BlockConfigurationItem").append(')') }
}
