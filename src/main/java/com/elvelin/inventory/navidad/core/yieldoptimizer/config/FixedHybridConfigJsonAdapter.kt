/*
 * Converts FixedHybridConfig to and from a JSON object with short keys, delegating each value to a
 * Moshi adapter resolved once per adapter instance. fromJson reads keys into local variables, then
 * picks a construction path based on which keys appeared; toJson always writes all twelve keys in
 * a fixed order. The only state kept across calls is the cached defaults constructor, which the
 * reading path looks up lazily and reuses.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import java.lang.reflect.Constructor
import java.math.BigDecimal
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

// JsonAdapter for FixedHybridConfig. A bitmask records which fields were read; when all
// are present the primary constructor is used, otherwise the defaults constructor.
// The option order must match the constructor parameter order for the mask bits.
class FixedHybridConfigJsonAdapter(moshi: Moshi) : JsonAdapter<FixedHybridConfig>() {
    /**
     * Index i here is what selectName returns in fromJson, and key i owns mask bit 1 shl i; for
     * example "oZT" is index 9 and clears bit 512.
     */
    private val options = JsonReader.Options.of("p", "eA", "a", "eF", "sFP", "fTS", "tFRs", "lR", "pS", "oZT", "cMB", "sP")
    private val priceAdapter: JsonAdapter<BigDecimal?> = moshi.adapter(BigDecimal::class.java, emptySet(), "price")
    /**
     * One Double adapter serves all seven Double properties, and integerAdapter likewise serves
     * both explorationFloors and fillsToSwitch.
     */
    private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "emaAlpha")
    private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "explorationFloors")
    private val listAdapter: JsonAdapter<List<Double>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Double::class.javaObjectType), emptySet(), "targetFillRates")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "coldModeBehavior")

    /**
     * Marked volatile so a constructor found on one thread is visible to others; two threads
     * racing on first use only repeat the lookup and store the same constructor.
     */
    @Volatile private var constructorRef: Constructor<FixedHybridConfig>? = null

    override fun fromJson(reader: JsonReader): FixedHybridConfig {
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
        // Starts with every bit set, and each recognized key clears its own bit; after reading
        // only "p" and "sP" the mask is -1 with bits 1 and 2048 cleared, which is -2050.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> { price = priceAdapter.fromJson(reader); mask = mask and 1.inv() }
                1 -> { emaAlpha = doubleAdapter.fromJson(reader); mask = mask and 2.inv() }
                2 -> { adjustment = doubleAdapter.fromJson(reader); mask = mask and 4.inv() }
                3 -> { explorationFloors = integerAdapter.fromJson(reader); mask = mask and 8.inv() }
                4 -> { safeFloorPercent = doubleAdapter.fromJson(reader); mask = mask and 16.inv() }
                5 -> { fillsToSwitch = integerAdapter.fromJson(reader); mask = mask and 32.inv() }
                6 -> { targetFillRates = listAdapter.fromJson(reader); mask = mask and 64.inv() }
                7 -> { learningRate = doubleAdapter.fromJson(reader); mask = mask and 128.inv() }
                8 -> { priorStrength = doubleAdapter.fromJson(reader); mask = mask and 256.inv() }
                9 -> { outlierZThreshold = doubleAdapter.fromJson(reader); mask = mask and 512.inv() }
                10 -> { coldModeBehavior = stringAdapter.fromJson(reader); mask = mask and 1024.inv() }
                11 -> { snapPercent = doubleAdapter.fromJson(reader); mask = mask and 2048.inv() }
                -1 -> { reader.skipName(); reader.skipValue() }
            }
        }
        reader.endObject()
        // The mask equals -4096 only when all twelve low bits are cleared, meaning every key
        // appeared at least once; a repeated key clears the same bit again, and its last value
        // wins.
        if (mask == -4096) {
            return FixedHybridConfig(price, emaAlpha, adjustment, explorationFloors, safeFloorPercent, fillsToSwitch, targetFillRates, learningRate, priorStrength, outlierZThreshold, coldModeBehavior, snapPercent)
        }
        // Looks up the synthetic defaults constructor, which takes the twelve values, the int mask
        // and a marker; any still-set bit makes it use that parameter's default instead of the
        // passed value. Every default here is null, so a missing key ends up null on either path.
        val ctor = constructorRef ?: FixedHybridConfig::class.java.getDeclaredConstructor(
            BigDecimal::class.java, Double::class.javaObjectType, Double::class.javaObjectType, Int::class.javaObjectType,
            Double::class.javaObjectType, Int::class.javaObjectType, List::class.java, Double::class.javaObjectType,
            Double::class.javaObjectType, Double::class.javaObjectType, String::class.java, Double::class.javaObjectType,
            Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        // The trailing null fills the marker parameter, which exists only to set this
        // constructor's signature apart.
        return ctor.newInstance(price, emaAlpha, adjustment, explorationFloors, safeFloorPercent, fillsToSwitch, targetFillRates, learningRate, priorStrength, outlierZThreshold, coldModeBehavior, snapPercent, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: FixedHybridConfig?) {
        // A null top-level value is rejected here, so writing nulls needs the nullSafe wrapper
        // that the message names.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        // The key names and their order mirror options, so output read back through fromJson maps
        // each key to the same property.
        writer.name("p"); priceAdapter.toJson(writer, value.price)
        writer.name("eA"); doubleAdapter.toJson(writer, value.emaAlpha)
        writer.name("a"); doubleAdapter.toJson(writer, value.adjustment)
        writer.name("eF"); integerAdapter.toJson(writer, value.explorationFloors)
        writer.name("sFP"); doubleAdapter.toJson(writer, value.safeFloorPercent)
        writer.name("fTS"); integerAdapter.toJson(writer, value.fillsToSwitch)
        writer.name("tFRs"); listAdapter.toJson(writer, value.targetFillRates)
        writer.name("lR"); doubleAdapter.toJson(writer, value.learningRate)
        writer.name("pS"); doubleAdapter.toJson(writer, value.priorStrength)
        writer.name("oZT"); doubleAdapter.toJson(writer, value.outlierZThreshold)
        writer.name("cMB"); stringAdapter.toJson(writer, value.coldModeBehavior)
        writer.name("sP"); doubleAdapter.toJson(writer, value.snapPercent)
        writer.endObject()
    }

    /**
     * The capacity of 39 is exactly the length of "GeneratedJsonAdapter(FixedHybridConfig)".
     */
    override fun toString(): String = StringBuilder(39).append("GeneratedJsonAdapter(").append("FixedHybridConfig").append(')').toString()
}
