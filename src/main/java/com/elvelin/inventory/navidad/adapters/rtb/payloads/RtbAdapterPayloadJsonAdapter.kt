/*
 * Converts RtbAdapterPayload to and from a JSON object whose keys are short codes, handing each
 * property's value to a Moshi adapter for its type. Reading walks the object once, stores each
 * recognised key's value in a local, and clears that property's bit in a mask. If every property
 * was present, the primary constructor is called; otherwise a reflective constructor fills the
 * missing ones with their declared defaults. Writing emits all sixteen keys in a fixed order.
 * Bidder entries under "bCs" and the request under "bR" go through the adapters Moshi supplies for
 * those types.
 */
package com.elvelin.inventory.navidad.adapters.rtb.payloads

import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbRequestImpressionTypes
import com.elvelin.inventory.navidad.adapters.rtb.communication.dto.RtbRequest
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RtbAdapterPayloadJsonAdapter(moshi: Moshi) : JsonAdapter<RtbAdapterPayload>() {

  /**
   * The order of keys here fixes the index selectName returns. That index must match both the when
   * branch in fromJson and the mask bit that branch clears, so inserting a key in the middle
   * shifts every later index.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
    "t",
    "rSU",
    "vPs",
    "aRT",
    "bCs",
    "kvtT",
    "pT",
    "bR",
    "omE",
    "aDS",
    "cR",
    "cRD",
    "iTs",
    "rV",
    "dAB",
    "fPDE",
  )

  /**
   * The third argument only labels errors from the adapter lookup; this one adapter serves all
   * five Boolean properties, not just isTestMode.
   */
  private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(
    Boolean::class.javaObjectType,
    emptySet(),
    "isTestMode",
  )

  /**
   * Shared by serverUrl, priceTarget, contentRatingDefault and rendererVersion despite its label.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(
    String::class.java,
    emptySet(),
    "serverUrl",
  )

  /**
   * Shared by hbValidPeriodSeconds and adRequestTimeoutSeconds.
   */
  private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(
    Int::class.javaObjectType,
    emptySet(),
    "hbValidPeriodSeconds",
  )

  private val nullableMapOfStringRtbBidderPayloadAdapter:
    JsonAdapter<Map<String, RtbBidderPayload>?> =
    moshi.adapter(
      Types.newParameterizedType(
        Map::class.java,
        String::class.java,
        RtbBidderPayload::class.java,
      ),
      emptySet(),
      "bidders",
    )

  private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(
    Double::class.javaObjectType,
    emptySet(),
    "priceThreshold",
  )

  private val nullableRtbRequestAdapter: JsonAdapter<RtbRequest?> =
    moshi.adapter(RtbRequest::class.java,
      emptySet(),
      "openRtbRequest")

  private val nullableMapOfStringListOfIntAdapter: JsonAdapter<Map<String, List<Int>>?> =
    moshi.adapter(
      Types.newParameterizedType(
        Map::class.java,
        String::class.java,
        Types.newParameterizedType(
          List::class.java,
          Int::class.javaObjectType
        )
      ),
      emptySet(),
      "contentRating",
    )

  private val nullableListOfRtbRequestImpressionTypesAdapter:
    JsonAdapter<List<RtbRequestImpressionTypes>?> =
    moshi.adapter(
      Types.newParameterizedType(
        List::class.java,
        RtbRequestImpressionTypes::class.java
      ),
      emptySet(),
      "requestImpressionTypes"
    )

  @Volatile
  private var constructorRef: Constructor<RtbAdapterPayload>? = null

  /**
   * Reads one JSON object; any property whose key never appears stays null here and is resolved
   * through the mask below.
   */
  override fun fromJson(reader: JsonReader): RtbAdapterPayload {
    var isTestMode: Boolean? = null
    var serverUrl: String? = null
    var hbValidPeriodSeconds: Int? = null
    var adRequestTimeoutSeconds: Int? = null
    var bidders: Map<String, RtbBidderPayload>? = null
    var priceThreshold: Double? = null
    var priceTarget: String? = null
    var openRtbRequest: RtbRequest? = null
    var isOmEnabled: Boolean? = null
    var isDataSharingAllowed: Boolean? = null
    var contentRating: Map<String, List<Int>>? = null
    var contentRatingDefault: String? = null
    var requestImpressionTypes: List<RtbRequestImpressionTypes>? = null
    var rendererVersion: String? = null
    var disableAdaptiveBannerAdSize: Boolean? = null
    var firstPartyDataEnabled: Boolean? = null
    // One bit per property, cleared when the property is read; the rest get their defaults.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          // For an unknown key, both the name and its value are consumed so the reader lands on
          // the next entry.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          isTestMode = booleanAdapter.fromJson(reader)
          // A key whose value is JSON null still clears its bit, so that property becomes null
          // rather than taking its default.
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          serverUrl = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          hbValidPeriodSeconds = integerAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          adRequestTimeoutSeconds = integerAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          bidders = nullableMapOfStringRtbBidderPayloadAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          priceThreshold = doubleAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          priceTarget = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          openRtbRequest = nullableRtbRequestAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          isOmEnabled = booleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          isDataSharingAllowed = booleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          contentRating = nullableMapOfStringListOfIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x400.inv()
        }
        11 -> {
          contentRatingDefault = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0x800.inv()
        }
        12 -> {
          requestImpressionTypes = nullableListOfRtbRequestImpressionTypesAdapter.fromJson(reader)
          mask0 = mask0 and 0x1000.inv()
        }
        13 -> {
          rendererVersion = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0x2000.inv()
        }
        14 -> {
          disableAdaptiveBannerAdSize = booleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x4000.inv()
        }
        15 -> {
          firstPartyDataEnabled = booleanAdapter.fromJson(reader)
          mask0 = mask0 and 0x8000.inv()
        }
        else -> {}
      }

    }

    reader.endObject()
    // Clearing all 16 low bits of -1 leaves 0xFFFF0000, which is -65536. That value means every
    // key appeared and no default is needed, so the primary constructor runs directly.
    if (mask0 == -65536) {
      return RtbAdapterPayload(
        isTestMode,
        serverUrl,
        hbValidPeriodSeconds,
        adRequestTimeoutSeconds,
        bidders,
        priceThreshold,
        priceTarget,
        openRtbRequest,
        isOmEnabled,
        isDataSharingAllowed,
        contentRating,
        contentRatingDefault,
        requestImpressionTypes,
        rendererVersion,
        disableAdaptiveBannerAdSize,
        firstPartyDataEnabled,
      )
    }
    // The parameter list mirrors the Kotlin defaults constructor: the 16 property types with
    // generics erased, then the Int mask and the marker type. For example, if only "t" and "rSU"
    // are present, mask0 is -4, bits 2 to 15 stay set, and those 14 properties take their
    // defaults.
    val localConstructor: Constructor<RtbAdapterPayload> = this.constructorRef
      ?: RtbAdapterPayload::class.java.getDeclaredConstructor(
        Boolean::class.javaObjectType,
        String::class.java,
        Int::class.javaObjectType,
        Int::class.javaObjectType,
        Map::class.java,
        Double::class.javaObjectType,
        String::class.java,
        RtbRequest::class.java,
        Boolean::class.javaObjectType,
        Boolean::class.javaObjectType,
        Map::class.java,
        String::class.java,
        List::class.java,
        String::class.java,
        Boolean::class.javaObjectType,
        Boolean::class.javaObjectType,
        Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER,
      ).also { this.constructorRef = it }
    // The trailing null fills the marker parameter; for each set bit, the constructor computes the
    // default instead of using the null passed in that position.
    return localConstructor.newInstance(
      isTestMode,
      serverUrl,
      hbValidPeriodSeconds,
      adRequestTimeoutSeconds,
      bidders,
      priceThreshold,
      priceTarget,
      openRtbRequest,
      isOmEnabled,
      isDataSharingAllowed,
      contentRating,
      contentRatingDefault,
      requestImpressionTypes,
      rendererVersion,
      disableAdaptiveBannerAdSize,
      firstPartyDataEnabled,
      mask0,
      null,
    )
  }

  /**
   * Writes every property under its short key, in the same order as options, nulls included;
   * whether a null entry actually appears is decided by the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value: RtbAdapterPayload?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("t")
    booleanAdapter.toJson(writer, value.isTestMode)
    writer.name("rSU")
    stringAdapter.toJson(writer, value.serverUrl)
    writer.name("vPs")
    integerAdapter.toJson(writer, value.hbValidPeriodSeconds)
    writer.name("aRT")
    integerAdapter.toJson(writer, value.adRequestTimeoutSeconds)
    writer.name("bCs")
    nullableMapOfStringRtbBidderPayloadAdapter.toJson(writer, value.bidders)
    writer.name("kvtT")
    doubleAdapter.toJson(writer, value.priceThreshold)
    writer.name("pT")
    stringAdapter.toJson(writer, value.priceTarget)
    writer.name("bR")
    nullableRtbRequestAdapter.toJson(writer, value.openRtbRequest)
    writer.name("omE")
    booleanAdapter.toJson(writer, value.isOmEnabled)
    writer.name("aDS")
    booleanAdapter.toJson(writer, value.isDataSharingAllowed)
    writer.name("cR")
    nullableMapOfStringListOfIntAdapter.toJson(writer, value.contentRating)
    writer.name("cRD")
    stringAdapter.toJson(writer, value.contentRatingDefault)
    writer.name("iTs")
    nullableListOfRtbRequestImpressionTypesAdapter.toJson(writer, value.requestImpressionTypes)
    writer.name("rV")
    stringAdapter.toJson(writer, value.rendererVersion)
    writer.name("dAB")
    booleanAdapter.toJson(writer, value.disableAdaptiveBannerAdSize)
    writer.name("fPDE")
    booleanAdapter.toJson(writer, value.firstPartyDataEnabled)
    writer.endObject()
  }

  /**
   * Label shown when this adapter is printed.
   */
  override fun toString(): String = "GeneratedJsonAdapter(RtbAdapterPayload)"
}
