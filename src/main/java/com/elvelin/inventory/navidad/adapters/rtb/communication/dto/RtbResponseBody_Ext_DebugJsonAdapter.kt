/*
 * Converts the debug part of an RTB response between JSON and RtbResponseBody.Ext.Debug. Reading
 * walks the object once and passes each known key to a nested adapter. It clears one bit of an int
 * mask for each key it sees. That mask then picks the plain constructor or a reflective call to
 * Kotlin's defaults constructor, which is cached in a volatile field. Writing emits both keys in a
 * fixed order through the same nested adapters.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker

class RtbResponseBody_Ext_DebugJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RtbResponseBody.Ext.Debug>() {
  /**
   * selectName returns the index in this list, so the when branches 0 and 1 depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("httpcalls",
      "resolvedrequest")

  private val httpCallsAdapter: JsonAdapter<Map<String, Any>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "httpCalls")

  private val resolvedRequestAdapter: JsonAdapter<RtbResponseBody.Ext.Debug.ResolvedRequest> =
      moshi.adapter(RtbResponseBody.Ext.Debug.ResolvedRequest::class.java, emptySet(),
      "resolvedRequest")

  /**
   * Filled the first time the defaults path runs. Concurrent first calls may each look it up
   * before one of them stores it.
   */
  @Volatile
  private var constructorRef:
      Constructor<RtbResponseBody.Ext.Debug>? = null

  override fun fromJson(reader: JsonReader): RtbResponseBody.Ext.Debug {
    var httpCalls: Map<String, Any>? = null
    var resolvedRequest: RtbResponseBody.Ext.Debug.ResolvedRequest? = null
    // All bits start set. Bit 0 stands for httpcalls and bit 1 for resolvedrequest. A cleared bit
    // means the key appeared, even if its value was a JSON null, and a repeated key just
    // overwrites the value.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          httpCalls = httpCallsAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          resolvedRequest = resolvedRequestAdapter.fromJson(reader)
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

    // When both keys were seen, -1 with bits 0 and 1 cleared is 0xfffffffc, so no defaults are
    // needed.
    return if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      RtbResponseBody.Ext.Debug(
        httpCalls = httpCalls,
        resolvedRequest = resolvedRequest
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor; the trailing marker argument is always null
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          RtbResponseBody.Ext.Debug::class.java.getDeclaredConstructor(Map::class.java,
          RtbResponseBody.Ext.Debug.ResolvedRequest::class.java, Integer.TYPE,
          DefaultConstructorMarker::class.java).also { this.constructorRef = it }
      // Bits that are still set tell the constructor which parameters take their declared
      // defaults. For example, with only httpcalls present the mask is 0xfffffffe, so
      // resolvedRequest gets its default.
      localConstructor.newInstance(
          httpCalls,
          resolvedRequest,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: RtbResponseBody.Ext.Debug?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("httpcalls")
    httpCallsAdapter.toJson(writer, value_.httpCalls)
    writer.name("resolvedrequest")
    resolvedRequestAdapter.toJson(writer, value_.resolvedRequest)
    writer.endObject()
  }

  /**
   * The capacity 47 is 21 characters of prefix, plus 25 for the type name, plus the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("RtbResponseBody.Ext.Debug").append(')')
    }
}
