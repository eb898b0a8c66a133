/*
 * Converts the request echoed in an RTB debug section between JSON and
 * RtbResponseBody.Ext.Debug.ResolvedRequest. fromJson reads ten known keys into locals and drops
 * any other key. For each key seen it clears the bit whose index matches the key's position in
 * options. id, imp, at, test and tmax reject an explicit JSON null, while the map fields accept
 * one. The final mask selects the direct constructor or the cached reflective defaults
 * constructor. toJson writes all ten keys back through the same nested adapters.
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

class RtbResponseBody_Ext_Debug_ResolvedRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RtbResponseBody.Ext.Debug.ResolvedRequest>() {
  /**
   * The index of each name here is both the when branch that handles it and the mask bit it
   * clears. For example, tmax at index 8 clears bit 8 with 0xfffffeff.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("app", "at", "device", "id", "imp",
      "regs", "source", "test", "tmax", "user")

  /**
   * Used for both app and device, since both are nullable string-keyed maps.
   */
  private val appAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "app")

  /**
   * Shared by at, test and tmax. It can yield null for a JSON null, which the reading branches
   * turn into an error.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "at")

  private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

  private val impAdapter: JsonAdapter<List<Impression>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Impression::class.java), emptySet(),
      "imp")

  private val mapAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "regs")

  private val userAdapter: JsonAdapter<Map<String, Any>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "user")

  @Volatile
  private var constructorRef:
      Constructor<RtbResponseBody.Ext.Debug.ResolvedRequest>? = null

  override fun fromJson(reader: JsonReader): RtbResponseBody.Ext.Debug.ResolvedRequest {
    var app: Map<String, Any>? = null
    // The zero is only a placeholder. When the key is absent, its mask bit stays set and the
    // constructor's default replaces this value.
    var at: Int = 0
    var device: Map<String, Any>? = null
    var id: String? = null
    var imp: List<Impression>? = null
    var regs: Map<String, Any>? = null
    var source: Map<String, Any>? = null
    var test: Int = 0
    var tmax: Int = 0
    var user: Map<String, Any>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          app = appAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // A JSON null here throws instead of storing 0. The error gives the Kotlin property name
          // and then the JSON key, and these differ only for tMax and tmax.
          at = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("at", "at", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          device = appAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // A missing imp is allowed at this point, but an explicit null is not.
          imp = impAdapter.fromJson(reader) ?: throw Util.unexpectedNull("imp", "imp", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          regs = mapAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          source = mapAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          test = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("test", "test", reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          tmax = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tMax", "tmax", reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          user = userAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // When all ten keys were seen, only the low ten bits are cleared, giving 0xfffffc00. The !! on
    // id and imp cannot fail here, because their bits are cleared only after a non-null read.
    return if (mask0 == 0xfffffc00.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      RtbResponseBody.Ext.Debug.ResolvedRequest(
        app = app,
        at = at,
        device = device,
        id = id!!,
        imp = imp!!,
        regs = regs,
        source = source,
        test = test,
        tMax = tmax,
        user = user
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor; the trailing marker argument is always null
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          RtbResponseBody.Ext.Debug.ResolvedRequest::class.java.getDeclaredConstructor(Map::class.java,
          Integer.TYPE, Map::class.java, String::class.java, List::class.java, Map::class.java,
          Map::class.java, Integer.TYPE, Integer.TYPE, Map::class.java, Integer.TYPE,
          DefaultConstructorMarker::class.java).also { this.constructorRef = it }
      // The arguments are the ten field values, then the mask and the null marker, matching the
      // parameter types looked up above. For example, a body without test and user leaves bits 7
      // and 9 set, so the mask is 0xfffffe80 and those two fields take their defaults.
      localConstructor.newInstance(
          app,
          at,
          device,
          id,
          imp,
          regs,
          source,
          test,
          tmax,
          user,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: RtbResponseBody.Ext.Debug.ResolvedRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every call writes all ten keys in this order, with the property tMax emitted under the JSON
    // name tmax.
    writer.beginObject()
    writer.name("app")
    appAdapter.toJson(writer, value_.app)
    writer.name("at")
    intAdapter.toJson(writer, value_.at)
    writer.name("device")
    appAdapter.toJson(writer, value_.device)
    writer.name("id")
    idAdapter.toJson(writer, value_.id)
    writer.name("imp")
    impAdapter.toJson(writer, value_.imp)
    writer.name("regs")
    mapAdapter.toJson(writer, value_.regs)
    writer.name("source")
    mapAdapter.toJson(writer, value_.source)
    writer.name("test")
    intAdapter.toJson(writer, value_.test)
    writer.name("tmax")
    intAdapter.toJson(writer, value_.tMax)
    writer.name("user")
    userAdapter.toJson(writer, value_.user)
    writer.endObject()
  }

  /**
   * The capacity 63 is 21 characters of prefix, plus 41 for the type name, plus the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(63) {
      append("GeneratedJsonAdapter(").append("RtbResponseBody.Ext.Debug.ResolvedRequest")
          .append(')')
    }
}
