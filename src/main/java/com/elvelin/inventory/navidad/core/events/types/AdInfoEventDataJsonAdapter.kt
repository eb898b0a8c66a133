/*
 * Converts AdInfoEventData to and from a JSON object with ten named fields. fromJson reads the
 * fields in any order into locals and records in a bit mask which defaulted constructor parameters
 * were seen. It then calls the primary constructor directly, or calls the synthetic defaults
 * constructor reflectively with that mask so that absent fields take their declared defaults. The
 * field adapters come once from the Moshi instance passed in. The reflective constructor is looked
 * up on first need and cached for later calls.
 */
package com.elvelin.inventory.navidad.core.events.types

import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData.EventType2
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData.PricePrecision
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData.RevenueSource
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * A `JsonAdapter` for [AdInfoEventData] that calls the primary constructor directly when every
 * property with a default value is present, and otherwise the synthetic defaults constructor.
 */
internal class AdInfoEventDataJsonAdapter(moshi: Moshi) : JsonAdapter<AdInfoEventData>() {
  /**
   * The index of each name here is what selectName returns in fromJson, and it is also the bit
   * position of that constructor parameter in mask0.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("adSelectorId", "requestId", "revenuePartner", "revenueSource",
          "priceCurrency", "pricePrecision", "price", "type", "ltv", "sequence")
  /**
   * One String adapter serves adSelectorId, revenuePartner, priceCurrency, price and ltv.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "adSelectorId")
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "requestId")
  private val revenueSourceAdapter: JsonAdapter<RevenueSource?> =
      moshi.adapter(RevenueSource::class.java, emptySet(), "revenueSource")
  private val pricePrecisionAdapter: JsonAdapter<PricePrecision?> =
      moshi.adapter(PricePrecision::class.java, emptySet(), "pricePrecision")
  private val typeAdapter: JsonAdapter<EventType2> = moshi.adapter(EventType2::class.java,
      emptySet(), "type")
  /**
   * javaObjectType asks for the boxed Integer adapter, so sequence can be read and written as
   * null.
   */
  private val sequenceAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "sequence")

  /**
   * Volatile makes a constructor stored by one thread visible to the others. Concurrent first
   * calls may each look it up, and the last write stands.
   */
  @Volatile
  private var cachedConstructor: Constructor<AdInfoEventData>? = null

  override fun fromJson(reader: JsonReader): AdInfoEventData {
    var adSelectorId: String? = null
    var requestId: Long? = null
    var revenuePartner: String? = null
    var revenueSource: RevenueSource? = null
    var priceCurrency: String? = null
    var pricePrecision: PricePrecision? = null
    var price: String? = null
    var type: EventType2? = null
    var ltv: String? = null
    var sequence: Int? = null
    // Every bit starts set, and bit i stands for constructor parameter i. Reading a defaulted
    // field clears its bit, so a bit still set tells the defaults constructor to use that
    // parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // If a name appears twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          adSelectorId = stringAdapter.fromJson(reader)
        }
        1 -> {
          // An explicit JSON null throws here. An absent requestId is caught only after the loop,
          // by missingProperty.
          requestId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requestId",
              "requestId", reader)
        }
        2 -> {
          revenuePartner = stringAdapter.fromJson(reader)
          // Clears bit 2, since revenuePartner is parameter 2. A JSON null still clears it, so
          // null is passed rather than the default.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          revenueSource = revenueSourceAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          priceCurrency = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          pricePrecision = pricePrecisionAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          price = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // As with requestId, a JSON null fails here, and a missing key fails after the loop.
          type = typeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
        }
        8 -> {
          ltv = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          sequence = sequenceAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffc83 keeps only bits 0, 1 and 7 set (adSelectorId, requestId and type, which are never
    // cleared). Equality therefore means all seven defaulted fields were present. For example, a
    // missing "ltv" leaves bit 8 set, giving 0xfffffd83, and the reflective branch runs.
    if (mask0 == 0xfffffc83.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return AdInfoEventData(adSelectorId, requestId ?:
          throw Util.missingProperty("requestId", "requestId", reader), revenuePartner,
          revenueSource, priceCurrency, pricePrecision, price, type ?:
          throw Util.missingProperty("type", "type", reader), ltv, sequence)
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<AdInfoEventData> = this.cachedConstructor ?:
          AdInfoEventData::class.java.getDeclaredConstructor(String::class.java,
          Long::class.javaPrimitiveType, String::class.java, RevenueSource::class.java,
          String::class.java, PricePrecision::class.java, String::class.java,
          EventType2::class.java, String::class.java, Int::class.javaObjectType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.cachedConstructor = it
          }
      return localConstructor.newInstance(
          adSelectorId,
          requestId ?: throw Util.missingProperty("requestId", "requestId", reader),
          revenuePartner,
          revenueSource,
          priceCurrency,
          pricePrecision,
          price,
          type ?: throw Util.missingProperty("type", "type", reader),
          ltv,
          sequence,
          mask0,
          null // DefaultConstructorMarker
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: AdInfoEventData?) {
    // This adapter rejects a null value, and the nullSafe wrapper is how nulls get written.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("adSelectorId")
    stringAdapter.toJson(writer, value.adSelectorId)
    writer.name("requestId")
    longAdapter.toJson(writer, value.requestId)
    writer.name("revenuePartner")
    stringAdapter.toJson(writer, value.revenuePartner)
    writer.name("revenueSource")
    revenueSourceAdapter.toJson(writer, value.revenueSource)
    writer.name("priceCurrency")
    stringAdapter.toJson(writer, value.priceCurrency)
    writer.name("pricePrecision")
    pricePrecisionAdapter.toJson(writer, value.pricePrecision)
    writer.name("price")
    stringAdapter.toJson(writer, value.price)
    writer.name("type")
    typeAdapter.toJson(writer, value.type)
    writer.name("ltv")
    // The JSON name "ltv" is written from the lifetimeRevenue property, matching fromJson, where
    // "ltv" fills the ltv constructor argument.
    stringAdapter.toJson(writer, value.lifetimeRevenue)
    writer.name("sequence")
    sequenceAdapter.toJson(writer, value.sequence)
    writer.endObject()
  }

  /**
   * 37 is exactly the length of "GeneratedJsonAdapter(AdInfoEventData)".
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("AdInfoEventData").append(')') }
}
