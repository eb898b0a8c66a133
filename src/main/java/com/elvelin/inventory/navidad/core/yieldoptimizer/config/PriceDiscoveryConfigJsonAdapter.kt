/*
 * Converts PriceDiscoveryConfig to and from JSON objects that use short keys, with one Moshi
 * adapter per property type. The key table, the selectName indices in fromJson, and the ten bits
 * of a presence mask all use the same order. Reading ends in one of two ways. If all ten keys were
 * seen, the primary constructor is called. Otherwise a cached reflective handle to Kotlin's
 * synthetic defaults constructor is used, and the mask tells it which parameters to default.
 * Writing always emits all ten keys in the same order.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types.newParameterizedType
import com.squareup.moshi.internal.Util
import ads.config.DiscoveryStrategy
import java.lang.reflect.Constructor
import java.math.BigDecimal

public class PriceDiscoveryConfigJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PriceDiscoveryConfig>() {
  /**
   * Order matters: selectName returns the position in this list, so "t" is case 0 and "aCO" is
   * case 1. Each position n also owns mask bit 1 shl n, and "aMPC" at position 9 owns 0x200.
   */
  private val options: Options = Options.of("t", "aCO", "sPs", "dP", "mWC", "pBF", "hDC", "fHC",
      "uHC", "aMPC")

  /**
   * Adapters are built once, when the adapter is constructed, and reused for every read and write.
   * Only the type and adCallOrder adapters are typed non-null, and fromJson enforces that with
   * unexpectedNull.
   */
  private val strategyAdapter: JsonAdapter<DiscoveryStrategy> =
      moshi.adapter(DiscoveryStrategy::class.java, emptySet(), "type")

  private val adCallOrderAdapter: JsonAdapter<List<String>> =
      moshi.adapter(newParameterizedType(List::class.java, String::class.java), emptySet(),
      "adCallOrder")

  /**
   * These adapters are nullable, so a JSON null for sPs, dP or the nested configs is accepted and
   * stored as null.
   */
  private val searchPointsAdapter: JsonAdapter<List<Double>?> =
      moshi.adapter(newParameterizedType(List::class.java, Double::class.javaObjectType),
      emptySet(), "searchPoints")

  private val defaultPriceAdapter: JsonAdapter<BigDecimal?> =
      moshi.adapter(BigDecimal::class.java, emptySet(), "defaultPrice")

  private val maxWaterfallCallsAdapter: JsonAdapter<Int?> =
      moshi.adapter(Int::class.javaObjectType, emptySet(), "maxWaterfallCalls")

  private val penaltyBoxForcedAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "penaltyBoxForced")

  private val hybridDynamicConfigAdapter: JsonAdapter<HybridDynamicConfig?> =
      moshi.adapter(HybridDynamicConfig::class.java, emptySet(), "hybridDynamicConfig")

  private val fixedHybridConfigAdapter: JsonAdapter<FixedHybridConfig?> =
      moshi.adapter(FixedHybridConfig::class.java, emptySet(), "fixedHybridConfig")

  private val universalHybridConfigAdapter: JsonAdapter<UniversalHybridConfig?> =
      moshi.adapter(UniversalHybridConfig::class.java, emptySet(), "universalHybridConfig")

  private val adMobProConfigAdapter: JsonAdapter<AdMobProConfig?> =
      moshi.adapter(AdMobProConfig::class.java, emptySet(), "adMobProConfig")

  /**
   * Caches the reflected defaults constructor so that getDeclaredConstructor runs only until one
   * lookup has been stored. Volatile makes a stored handle visible to other threads that share
   * this adapter.
   */
  @Volatile
  private var constructorRef: Constructor<PriceDiscoveryConfig>? = null

  /**
   * Names are read in whatever order they appear in the object. If a name repeats, its last value
   * overwrites the earlier one and clears the same bit again.
   */
  public override fun fromJson(reader: JsonReader): PriceDiscoveryConfig {
    var strategy_: DiscoveryStrategy? = null
    var optimalOrder_: List<String>? = null
    var searchPoints_: List<Double>? = null
    var defaultPrice_: BigDecimal? = null
    var maxWaterfallCalls_: Int? = null
    var penaltyBoxForced_: Boolean? = null
    var hybridDynamicConfig_: HybridDynamicConfig? = null
    var fixedHybridConfig_: FixedHybridConfig? = null
    var universalHybridConfig_: UniversalHybridConfig? = null
    var adMobProConfig_: AdMobProConfig? = null
    // Each property read from the JSON clears its bit; set bits take the constructor defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A present but null "t" fails here, with both the property name and the JSON key in the
          // message. An absent "t" only leaves bit 0x1 set.
          strategy_ = strategyAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("type", "t", reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          optimalOrder_ = adCallOrderAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("adCallOrder", "aCO", reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          // An explicit null still clears the bit, so it overrides any constructor default with
          // null rather than falling back to it.
          searchPoints_ = searchPointsAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          defaultPrice_ = defaultPriceAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          maxWaterfallCalls_ = maxWaterfallCallsAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          penaltyBoxForced_ = penaltyBoxForcedAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          hybridDynamicConfig_ = hybridDynamicConfigAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        7 -> {
          fixedHybridConfig_ = fixedHybridConfigAdapter.fromJson(reader)
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          universalHybridConfig_ = universalHybridConfigAdapter.fromJson(reader)
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          adMobProConfig_ = adMobProConfigAdapter.fromJson(reader)
          mask0 = mask0 and 0x200.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName and skipValue both run, so the reader stays aligned on the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Bits 0 through 9 cleared from -1 leave ~0x3FF, which is -1024. If only "dP" is missing, bit
    // 0x8 stays set and the mask is -1016, so the defaults path is taken.
    if (mask0 == -1024) {
      // Every property was present, so the primary constructor is called directly.
      return PriceDiscoveryConfig(
          type = strategy_ as DiscoveryStrategy,
          adCallOrder = optimalOrder_ as List<String>,
          searchPoints = searchPoints_,
          defaultPrice = defaultPrice_,
          maxWaterfallCalls = maxWaterfallCalls_,
          penaltyBoxForced = penaltyBoxForced_,
          hybridDynamicConfig = hybridDynamicConfig_,
          fixedHybridConfig = fixedHybridConfig_,
          universalHybridConfig = universalHybridConfig_,
          adMobProConfig = adMobProConfig_
      )
    }
    // Otherwise the synthetic defaults constructor fills in the missing properties.
    val localConstructor: Constructor<PriceDiscoveryConfig> = this.constructorRef
        ?: PriceDiscoveryConfig::class.java.getDeclaredConstructor(DiscoveryStrategy::class.java,
        List::class.java, List::class.java, BigDecimal::class.java, Int::class.javaObjectType,
        Boolean::class.javaObjectType, HybridDynamicConfig::class.java, FixedHybridConfig::class.java,
        UniversalHybridConfig::class.java, AdMobProConfig::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The synthetic constructor takes the ten values, then the int mask, then a
    // DefaultConstructorMarker slot passed as null. Each parameter whose mask bit is set is
    // replaced by its declared default, and the passed value for it is ignored.
    return localConstructor.newInstance(
        strategy_,
        optimalOrder_,
        searchPoints_,
        defaultPrice_,
        maxWaterfallCalls_,
        penaltyBoxForced_,
        hybridDynamicConfig_,
        fixedHybridConfig_,
        universalHybridConfig_,
        adMobProConfig_,
        mask0,
        null
    )
  }

  /**
   * A null value is rejected rather than written. Callers that need JSON null must wrap the
   * adapter with nullSafe().
   */
  public override fun toJson(writer: JsonWriter, value_: PriceDiscoveryConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Keys are written even for null properties. Whether a name with a null value reaches the
    // output is up to the JsonWriter's serializeNulls setting.
    writer.name("t")
    strategyAdapter.toJson(writer, value_.type)
    writer.name("aCO")
    adCallOrderAdapter.toJson(writer, value_.adCallOrder)
    writer.name("sPs")
    searchPointsAdapter.toJson(writer, value_.searchPoints)
    writer.name("dP")
    defaultPriceAdapter.toJson(writer, value_.defaultPrice)
    writer.name("mWC")
    maxWaterfallCallsAdapter.toJson(writer, value_.maxWaterfallCalls)
    writer.name("pBF")
    penaltyBoxForcedAdapter.toJson(writer, value_.penaltyBoxForced)
    writer.name("hDC")
    hybridDynamicConfigAdapter.toJson(writer, value_.hybridDynamicConfig)
    writer.name("fHC")
    fixedHybridConfigAdapter.toJson(writer, value_.fixedHybridConfig)
    writer.name("uHC")
    universalHybridConfigAdapter.toJson(writer, value_.universalHybridConfig)
    writer.name("aMPC")
    adMobProConfigAdapter.toJson(writer, value_.adMobProConfig)
    writer.endObject()
  }

  /**
   * 42 is exactly the length of "GeneratedJsonAdapter(PriceDiscoveryConfig)": 21 characters for
   * the prefix, 20 for the class name and 1 for the closing parenthesis.
   */
  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("PriceDiscoveryConfig").append(')') }
}
