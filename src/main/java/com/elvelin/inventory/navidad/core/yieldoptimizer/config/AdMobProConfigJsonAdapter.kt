/*
 * Converts AdMobProConfig to and from a JSON object whose fifteen short keys, such as "p" and
 * "eA", each map to one constructor property. Reading walks the object once, keeps each recognised
 * value in a local, and clears one bit of a mask for every key it sees. At the end the mask
 * decides which constructor builds the result: the plain one, or the one that fills in defaults.
 * Writing emits all fifteen keys in the same fixed order. The typed sub-adapters are taken from
 * the Moshi instance once, at construction, and every call reuses them.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.math.BigDecimal

public class AdMobProConfigJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AdMobProConfig>() {
    /**
     * The order of keys here fixes the index that selectName returns, so index i must match branch
     * i in fromJson and bit i of the mask. Adding a key means appending it here, adding a branch,
     * and widening the all-seen mask value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("p", "eA", "a", "eF",
        "sFP", "fTS", "tFRs", "lR", "pS", "oZT", "cMB", "sP", "sPW", "fSDONF", "mGs")

    private val priceAdapter: JsonAdapter<BigDecimal> = moshi.adapter(BigDecimal::class.java,
        emptySet(), "price")

    /**
     * One boxed Double adapter serves all eight Double properties, from emaAlpha and adjustment to
     * snapPercentWide, so a change to it affects every one of them.
     */
    private val emaAlphaAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "emaAlpha")

    /**
     * The three Int properties share this adapter: explorationFloors, fillsToSwitch and
     * fixedSearchDepthOnNoFill.
     */
    private val explorationFloorsAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "explorationFloors")

    private val targetFillRatesAdapter: JsonAdapter<List<Double>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Double::class.javaObjectType),
        emptySet(), "targetFillRates")

    private val coldModeBehaviorAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "coldModeBehavior")

    private val mediationGroupsAdapter: JsonAdapter<List<MediationGroupConfig>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, MediationGroupConfig::class.java),
        emptySet(), "mediationGroups")

    /**
     * The defaults-filling constructor is cached after the first lookup. It is volatile so that
     * other threads see a constructor found on one thread; concurrent first calls may each look it
     * up, and the last write stays.
     */
    @Volatile
    private var constructorRef: Constructor<AdMobProConfig>? = null

    /**
     * The capacity of 36 is the exact length of "GeneratedJsonAdapter(AdMobProConfig)": 21
     * characters of prefix, plus 14 for the name, plus 1 for the parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("AdMobProConfig").append(')')
    }

    /**
     * Every local starts as null and mask0 starts as -1, with all bits set. A bit still set at the
     * end means that key never appeared, so the property must take its declared default.
     */
    override fun fromJson(reader: JsonReader): AdMobProConfig {
        var price: BigDecimal? = null
        var emaAlpha: Double? = null
        var adjustment: Double? = null
        var explorationFloors: Int? = null
        var safeFloorPercent: Double? = null
        var fillsToSwitch: Int? = null
        var targetFillRates: List<Double>? = null
        var learningRate: Double? = null
        var priorStrength: Double? = null
        var outlierZThreshold: Double? = null
        var coldModeBehavior: String? = null
        var snapPercent: Double? = null
        var snapPercentWide: Double? = null
        var fixedSearchDepthOnNoFill: Int? = null
        var mediationGroups: List<MediationGroupConfig>? = null
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for a key not in the list.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    price = priceAdapter.fromJson(reader)
                    // Clearing bit 0 records that "p" was read. An explicit JSON null also clears
                    // it, so null, not the default, reaches the constructor; the same holds for
                    // every branch below.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    emaAlpha = emaAlphaAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // adjustment reuses the shared Double adapter. The bit cleared follows the
                    // option index, so index 2 clears bit 2 (mask 0xfffffffb).
                    adjustment = emaAlphaAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    explorationFloors = explorationFloorsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    safeFloorPercent = emaAlphaAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    fillsToSwitch = explorationFloorsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    targetFillRates = targetFillRatesAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    learningRate = emaAlphaAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    priorStrength = emaAlphaAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    outlierZThreshold = emaAlphaAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    coldModeBehavior = coldModeBehaviorAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    snapPercent = emaAlphaAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    snapPercentWide = emaAlphaAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                13 -> {
                    fixedSearchDepthOnNoFill = explorationFloorsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                14 -> {
                    mediationGroups = mediationGroupsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }

            }
        }
        reader.endObject()
        // If all fifteen keys are present, bits 0 to 14 are cleared and the mask is 0xffff8000, so
        // the regular constructor runs with every value as read. If only "a" is missing, the mask
        // ends as 0xffff8004 and the else branch runs instead.
        return if (mask0 == 0xffff8000.toInt()) {
            AdMobProConfig(
                price = price,
                emaAlpha = emaAlpha,
                adjustment = adjustment,
                explorationFloors = explorationFloors,
                safeFloorPercent = safeFloorPercent,
                fillsToSwitch = fillsToSwitch,
                targetFillRates = targetFillRates,
                learningRate = learningRate,
                priorStrength = priorStrength,
                outlierZThreshold = outlierZThreshold,
                coldModeBehavior = coldModeBehavior,
                snapPercent = snapPercent,
                snapPercentWide = snapPercentWide,
                fixedSearchDepthOnNoFill = fixedSearchDepthOnNoFill,
                mediationGroups = mediationGroups,
            )
        } else {
            // Otherwise the Kotlin constructor overload that applies default arguments is looked
            // up by its exact parameter list: the fifteen property types, then the Int bitmask,
            // then the marker type. Any mismatch with AdMobProConfig's declared parameters makes
            // getDeclaredConstructor throw NoSuchMethodException.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<AdMobProConfig> =
                this.constructorRef ?: AdMobProConfig::class.java.getDeclaredConstructor(
                    BigDecimal::class.java,
                    Double::class.javaObjectType,
                    Double::class.javaObjectType,
                    Int::class.javaObjectType,
                    Double::class.javaObjectType,
                    Int::class.javaObjectType,
                    List::class.java,
                    Double::class.javaObjectType,
                    Double::class.javaObjectType,
                    Double::class.javaObjectType,
                    String::class.java,
                    Double::class.javaObjectType,
                    Double::class.javaObjectType,
                    Int::class.javaObjectType,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // The arguments go in property order, followed by mask0 and then null for the marker
            // slot. The set bits of mask0 tell the constructor which properties take their
            // defaults. For example, when only "p" is missing the mask is 0xffff8001, so price
            // takes its default and every other value is used as read.
            val result: AdMobProConfig = localConstructor.newInstance(
                price,
                emaAlpha,
                adjustment,
                explorationFloors,
                safeFloorPercent,
                fillsToSwitch,
                targetFillRates,
                learningRate,
                priorStrength,
                outlierZThreshold,
                coldModeBehavior,
                snapPercent,
                snapPercentWide,
                fixedSearchDepthOnNoFill,
                mediationGroups,
                mask0,

                null
            )
            result
        }
    }

    /**
     * A null top-level value is rejected here; callers must wrap the adapter with nullSafe() to
     * write one.
     */
    override fun toJson(writer: JsonWriter, value: AdMobProConfig?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as options, each through the adapter that reads it.
        // Every property value, null included, is handed unchanged to its adapter.
        writer.beginObject()
        writer.name("p")
        priceAdapter.toJson(writer, value.price)
        writer.name("eA")
        emaAlphaAdapter.toJson(writer, value.emaAlpha)
        writer.name("a")
        emaAlphaAdapter.toJson(writer, value.adjustment)
        writer.name("eF")
        explorationFloorsAdapter.toJson(writer, value.explorationFloors)
        writer.name("sFP")
        emaAlphaAdapter.toJson(writer, value.safeFloorPercent)
        writer.name("fTS")
        explorationFloorsAdapter.toJson(writer, value.fillsToSwitch)
        writer.name("tFRs")
        targetFillRatesAdapter.toJson(writer, value.targetFillRates)
        writer.name("lR")
        emaAlphaAdapter.toJson(writer, value.learningRate)
        writer.name("pS")
        emaAlphaAdapter.toJson(writer, value.priorStrength)
        writer.name("oZT")
        emaAlphaAdapter.toJson(writer, value.outlierZThreshold)
        writer.name("cMB")
        coldModeBehaviorAdapter.toJson(writer, value.coldModeBehavior)
        writer.name("sP")
        emaAlphaAdapter.toJson(writer, value.snapPercent)
        writer.name("sPW")
        emaAlphaAdapter.toJson(writer, value.snapPercentWide)
        writer.name("fSDONF")
        explorationFloorsAdapter.toJson(writer, value.fixedSearchDepthOnNoFill)
        writer.name("mGs")
        mediationGroupsAdapter.toJson(writer, value.mediationGroups)
        writer.endObject()
    }
}
