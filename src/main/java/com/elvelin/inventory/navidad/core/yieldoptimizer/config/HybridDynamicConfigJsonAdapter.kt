/*
 * Reads and writes HybridDynamicConfig as a JSON object whose eleven properties use short keys
 * such as "p" and "eA". fromJson matches each key against options by index and decodes its value
 * with the adapter for that type. For each key it sees, it clears one bit of a mask. The mask then
 * picks the plain constructor when all eleven keys appeared, or a cached reflective call to
 * Kotlin's synthetic defaults constructor otherwise. toJson writes the properties back under the
 * same keys, so options, the when branches and toJson must stay in step.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import java.lang.reflect.Constructor
import java.math.BigDecimal
import kotlin.collections.emptySet
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class HybridDynamicConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<HybridDynamicConfig>() {

    /**
     * The position in this list is what selectName returns, so the order must match the when
     * branches in fromJson: "p" is 0 and "cMB" is 10.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "p", "eA", "a", "eF", "sFP", "fTS",
        "tFRs", "lR", "pS", "oZT", "cMB"
    )

    /**
     * The adapter comes from whatever the Moshi instance resolves for BigDecimal, so that Moshi
     * must be able to supply one or construction of this adapter fails.
     */
    private val priceAdapter: JsonAdapter<BigDecimal?> = moshi.adapter(
        BigDecimal::class.java,
        emptySet(), "price"
    )

    /**
     * One adapter serves all six Double properties: emaAlpha, adjustment, safeFloorPercent,
     * learningRate, priorStrength and outlierZThreshold.
     */
    private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(
        Double::class.javaObjectType,
        emptySet(), "emaAlpha"
    )

    /**
     * Serves both explorationFloors and fillsToSwitch. javaObjectType asks for boxed Integer,
     * whose adapter lets a JSON null decode to null.
     */
    private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(), "explorationFloors"
    )

    private val doubleListAdapter: JsonAdapter<List<Double>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Double::class.javaObjectType),
        emptySet(),
        "targetFillRates"
    )

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "coldModeBehavior"
    )

    @Volatile
    private var cachedConstructor: Constructor<HybridDynamicConfig>? = null

    override fun fromJson(reader: JsonReader): HybridDynamicConfig {
        reader.beginObject()

        var mPrice: BigDecimal? = null
        var mEmaAlpha: Double? = null
        var mAdjustment: Double? = null
        var mExplorationFloors: Int? = null
        var mSafeFloorPercent: Double? = null
        var mFillsToSwitch: Int? = null
        var mTargetFillRates: List<Double>? = null
        var mLearningRate: Double? = null
        var mPriorStrength: Double? = null
        var mOutlierZThreshold: Double? = null
        var mColdModeBehavior: String? = null
        // Starts with all 32 bits set. Bit i stays set until the key at options index i is seen,
        // and a set bit tells the defaults constructor to use that property's declared default.
        var mask = -1

        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // On -1, selectName has not consumed the name, so the name is skipped before
                    // its value; unknown keys are otherwise ignored.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // A key that appears twice is decoded again and the later value wins. A value
                    // that decodes to null still clears the bit, so null reaches the constructor
                    // instead of the property's default.
                    mPrice = this.priceAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }

                1 -> {
                    mEmaAlpha = this.doubleAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }

                2 -> {
                    mAdjustment = this.doubleAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }

                3 -> {
                    mExplorationFloors = this.integerAdapter.fromJson(reader)
                    mask = mask and 8.inv()
                }

                4 -> {
                    mSafeFloorPercent = this.doubleAdapter.fromJson(reader)
                    mask = mask and 16.inv()
                }

                5 -> {
                    mFillsToSwitch = this.integerAdapter.fromJson(reader)
                    mask = mask and 32.inv()
                }

                6 -> {
                    mTargetFillRates = this.doubleListAdapter.fromJson(reader)
                    mask = mask and 64.inv()
                }

                7 -> {
                    mLearningRate = this.doubleAdapter.fromJson(reader)
                    mask = mask and 128.inv()
                }

                8 -> {
                    mPriorStrength = this.doubleAdapter.fromJson(reader)
                    mask = mask and 256.inv()
                }

                9 -> {
                    mOutlierZThreshold = this.doubleAdapter.fromJson(reader)
                    mask = mask and 512.inv()
                }

                10 -> {
                    mColdModeBehavior = this.stringAdapter.fromJson(reader)
                    mask = mask and 1024.inv()
                }
            }
        }

        reader.endObject()

        // -1 with bits 0 through 10 cleared equals -2048; any other value means at least one key
        // never appeared.
        if (mask == -2048) { // All constructor properties were present
            return HybridDynamicConfig(
                price = mPrice,
                emaAlpha = mEmaAlpha,
                adjustment = mAdjustment,
                explorationFloors = mExplorationFloors,
                safeFloorPercent = mSafeFloorPercent,
                fillsToSwitch = mFillsToSwitch,
                targetFillRates = mTargetFillRates,
                learningRate = mLearningRate,
                priorStrength = mPriorStrength,
                outlierZThreshold = mOutlierZThreshold,
                coldModeBehavior = mColdModeBehavior
            )
        } else {
            // The defaults constructor takes the eleven properties, then the Int mask and a
            // DefaultConstructorMarker. MutableList::class.java is java.util.List, the erased type
            // of targetFillRates.
            val cache = cachedConstructor ?: HybridDynamicConfig::class.java.getDeclaredConstructor(
                BigDecimal::class.java,
                Double::class.javaObjectType,
                Double::class.javaObjectType,
                Int::class.javaObjectType,
                Double::class.javaObjectType,
                Int::class.javaObjectType,
                MutableList::class.java,
                Double::class.javaObjectType,
                Double::class.javaObjectType,
                Double::class.javaObjectType,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also {
                cachedConstructor = it
            }

            // Example: JSON with only "p" and "eA" gives mask -1 & ~1 & ~2 = -4. Bits 2 through 10
            // stay set, so the nine missing properties take their defaults. The trailing null
            // fills the marker parameter.
            return cache.newInstance(
                mPrice, // p
                mEmaAlpha, // eA
                mAdjustment, // a
                mExplorationFloors, // eF
                mSafeFloorPercent, // sFP
                mFillsToSwitch, // fTS
                mTargetFillRates, // tFRs
                mLearningRate, // lR
                mPriorStrength, // pS
                mOutlierZThreshold, // oZT
                mColdModeBehavior, // cMB
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: HybridDynamicConfig?) {
        // A null config is rejected here; callers that need to write JSON null must wrap this
        // adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written under the key options uses for it, in the same order. Whether
        // null values appear in the output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("p") // Explicitly write short name "p" for price
        this.priceAdapter.toJson(writer, value.price)
        writer.name("eA") // Explicitly write short name "eA" for emaAlpha
        this.doubleAdapter.toJson(writer, value.emaAlpha)
        writer.name("a") // Explicitly write short name "a" for adjustment
        this.doubleAdapter.toJson(writer, value.adjustment)
        writer.name("eF") // Explicitly write short name "eF" for explorationFloors
        this.integerAdapter.toJson(writer, value.explorationFloors)
        writer.name("sFP") // Explicitly write short name "sFP" for safeFloorPercent
        this.doubleAdapter.toJson(writer, value.safeFloorPercent)
        writer.name("fTS") // Explicitly write short name "fTS" for fillsToSwitch
        this.integerAdapter.toJson(writer, value.fillsToSwitch)
        writer.name("tFRs") // Explicitly write short name "tFRs" for targetFillRates
        this.doubleListAdapter.toJson(writer, value.targetFillRates)
        writer.name("lR") // Explicitly write short name "lR" for learningRate
        this.doubleAdapter.toJson(writer, value.learningRate)
        writer.name("pS") // Explicitly write short name "pS" for priorStrength
        this.doubleAdapter.toJson(writer, value.priorStrength)
        writer.name("oZT") // Explicitly write short name "oZT" for outlierZThreshold
        this.doubleAdapter.toJson(writer, value.outlierZThreshold)
        writer.name("cMB") // Explicitly write short name "cMB" for coldModeBehavior
        this.stringAdapter.toJson(writer, value.coldModeBehavior)
        writer.endObject()
    }

    /**
     * 41 is the exact length of "GeneratedJsonAdapter(HybridDynamicConfig)": 21 + 19 + 1.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(")
        append("HybridDynamicConfig")
        append(')')
    }
}
