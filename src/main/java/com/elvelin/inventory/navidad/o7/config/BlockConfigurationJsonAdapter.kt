/*
 * Reads and writes BlockConfiguration as a JSON object whose only recognized key is "mBACs",
 * handing the list to an item-list adapter from Moshi. fromJson tracks in a one-bit mask whether
 * that key appeared. If it did, it builds the object directly; if not, it uses the cached
 * default-argument constructor so the empty-list default applies.
 */
package com.elvelin.inventory.navidad.o7.config

import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class BlockConfigurationJsonAdapter(
  moshi: Moshi
) : JsonAdapter<BlockConfiguration>() {
  private val options: JsonReader.Options = JsonReader.Options.of("mBACs")

  private val blockConfigurationItemListAdapter: JsonAdapter<List<BlockConfigurationItem>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      BlockConfigurationItem::class.java), emptySet(), "blockConfigurationItem")

  @Volatile
  private var constructorRef: Constructor<BlockConfiguration>? = null

  override fun fromJson(reader: JsonReader): BlockConfiguration {
    var blockConfigurationItem: List<BlockConfigurationItem>? = null
    // Bit 1 set means the list has not been read; reading "mBACs" clears it.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          blockConfigurationItem = blockConfigurationItemListAdapter.fromJson(reader)
          // "mBACs": null throws instead of falling back to the empty-list default.
          if (blockConfigurationItem == null) {
            throw Util.unexpectedNull("blockConfigurationItem", "mBACs", reader)
          }
          mask0 = mask0 and 1.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -2 is -1 with bit 1 cleared. An object like {}, or one with only unknown keys, leaves -1 and
    // goes to the else branch.
    if (mask0 == -2) {
      @Suppress("UNCHECKED_CAST")
      return BlockConfiguration(
          blockConfigurationItem = blockConfigurationItem!!
      )
    } else {
      val localConstructor: Constructor<BlockConfiguration> = this.constructorRef ?:
          BlockConfiguration::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // blockConfigurationItem is null here and is ignored because its mask bit is set.
      return localConstructor.newInstance(
          blockConfigurationItem,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: BlockConfiguration?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("mBACs")
    blockConfigurationItemListAdapter.toJson(writer, value.blockConfigurationItem)
    writer.endObject()
  }

  /**
   * 40 is the exact length of "GeneratedJsonAdapter(BlockConfiguration)".
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("BlockConfiguration").append(')') }
}
