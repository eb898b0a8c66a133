/*
 * Reads and writes UniversalHybridConfig as a flat JSON object with fourteen short keys. Because
 * every property is nullable and defaults to null, no presence mask or reflective constructor is
 * needed. fromJson collects values into locals and calls the constructor once at the end, and a
 * missing key and an explicit null both yield null. toJson writes all fourteen keys in the same
 * order as the options table.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types.newParameterizedType
import java.math.BigDecimal

public class UniversalHybridConfigJsonAdapter(
  moshi: Moshi
) : JsonAdapter<UniversalHybridConfig>() {
  /**
   * selectName returns a position in this list, and the when branches in fromJson depend on it.
   * "p" is 0 and "fSDONF" is 13, so a new key must be added to both places at the same index.
   */
  private val options: Options = Options.of("p", "eA", "a", "eF", "sFP", "fTS", "tFRs", "lR", "pS",
      "oZT", "cMB", "sP", "sPW", "fSDONF")

  private val priceAdapter: JsonAdapter<BigDecimal?> = moshi.adapter(BigDecimal::class.java,
      emptySet(), "price")

  /**
   * One adapter serves each value type. This Double adapter handles all eight Double fields, and
   * integerAdapter handles all three Int fields, even though each was created with a single
   * property name.
   */
  private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "emaAlpha")

  private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "explorationFloors")

  private val targetFillRatesAdapter: JsonAdapter<List<Double>?> =
      moshi.adapter(newParameterizedType(List::class.java, Double::class.javaObjectType), emptySet(),
      "targetFillRates")

  private val coldModeBehaviorAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "coldModeBehavior")

  /**
   * Values may arrive in any order. A repeated key keeps its last value, and absent keys stay at
   * their initial null.
   */
  public override fun fromJson(reader: JsonReader): UniversalHybridConfig {
    var price_: BigDecimal? = null
    var emaAlpha_: Double? = null
    var adjustment_: Double? = null
    var explorationFloors_: Int? = null
    var safeFloorPercent_: Double? = null
    var fillsToSwitch_: Int? = null
    var targetFillRates_: List<Double>? = null
    var learningRate_: Double? = null
    var priorStrength_: Double? = null
    var outlierZThreshold_: Double? = null
    var coldModeBehavior_: String? = null
    var snapPercent: Double? = null
    var snapPercentWide: Double? = null
    var fixedSearchDepthOnNoFill: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Assignments take the adapter result directly, so an explicit JSON null stores null and
        // throws nothing. It is indistinguishable from a missing key.
        0 -> price_ = priceAdapter.fromJson(reader)
        1 -> emaAlpha_ = doubleAdapter.fromJson(reader)
        2 -> adjustment_ = doubleAdapter.fromJson(reader)
        3 -> explorationFloors_ = integerAdapter.fromJson(reader)
        4 -> safeFloorPercent_ = doubleAdapter.fromJson(reader)
        5 -> fillsToSwitch_ = integerAdapter.fromJson(reader)
        6 -> targetFillRates_ = targetFillRatesAdapter.fromJson(reader)
        7 -> learningRate_ = doubleAdapter.fromJson(reader)
        8 -> priorStrength_ = doubleAdapter.fromJson(reader)
        9 -> outlierZThreshold_ = doubleAdapter.fromJson(reader)
        10 -> coldModeBehavior_ = coldModeBehaviorAdapter.fromJson(reader)
        11 -> snapPercent = doubleAdapter.fromJson(reader)
        12 -> snapPercentWide = doubleAdapter.fromJson(reader)
        13 -> fixedSearchDepthOnNoFill = integerAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are skipped name and value together, so extra fields in the input do not
          // cause a failure.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every argument is passed explicitly, including nulls. No property ever falls back to a
    // constructor default.
    return UniversalHybridConfig(
        price = price_,
        emaAlpha = emaAlpha_,
        adjustment = adjustment_,
        explorationFloors = explorationFloors_,
        safeFloorPercent = safeFloorPercent_,
        fillsToSwitch = fillsToSwitch_,
        targetFillRates = targetFillRates_,
        learningRate = learningRate_,
        priorStrength = priorStrength_,
        outlierZThreshold = outlierZThreshold_,
        coldModeBehavior = coldModeBehavior_,
        snapPercent = snapPercent,
        snapPercentWide = snapPercentWide,
        fixedSearchDepthOnNoFill = fixedSearchDepthOnNoFill
    )
  }

  /**
   * Null input throws, as in the other adapter. Callers must wrap with nullSafe() to allow a null
   * config.
   */
  public override fun toJson(writer: JsonWriter, value_: UniversalHybridConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("p")
    priceAdapter.toJson(writer, value_.price)
    writer.name("eA")
    doubleAdapter.toJson(writer, value_.emaAlpha)
    writer.name("a")
    doubleAdapter.toJson(writer, value_.adjustment)
    writer.name("eF")
    integerAdapter.toJson(writer, value_.explorationFloors)
    writer.name("sFP")
    doubleAdapter.toJson(writer, value_.safeFloorPercent)
    writer.name("fTS")
    integerAdapter.toJson(writer, value_.fillsToSwitch)
    writer.name("tFRs")
    targetFillRatesAdapter.toJson(writer, value_.targetFillRates)
    writer.name("lR")
    doubleAdapter.toJson(writer, value_.learningRate)
    writer.name("pS")
    doubleAdapter.toJson(writer, value_.priorStrength)
    writer.name("oZT")
    doubleAdapter.toJson(writer, value_.outlierZThreshold)
    writer.name("cMB")
    coldModeBehaviorAdapter.toJson(writer, value_.coldModeBehavior)
    writer.name("sP")
    doubleAdapter.toJson(writer, value_.snapPercent)
    writer.name("sPW")
    doubleAdapter.toJson(writer, value_.snapPercentWide)
    writer.name("fSDONF")
    integerAdapter.toJson(writer, value_.fixedSearchDepthOnNoFill)
    writer.endObject()
  }

  /**
   * 43 matches the output length: 21 characters for "GeneratedJsonAdapter(", 21 for
   * "UniversalHybridConfig" and 1 for ")".
   */
  public override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("UniversalHybridConfig").append(')') }
}
