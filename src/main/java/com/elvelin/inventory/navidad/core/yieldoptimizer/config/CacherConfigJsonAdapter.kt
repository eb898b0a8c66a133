/*
 * Converts CacherConfig to and from a JSON object with thirteen short keys. fromJson stores each
 * recognised value in a local, rejects null for properties that cannot hold it, and clears one
 * mask bit per key seen. When keys are missing, it builds the result through the constructor
 * overload that applies defaults, passing it that mask. toJson writes every key in the same order
 * as the options list. The adapters are obtained once, from the Moshi instance passed in, and are
 * shared by all reads and writes.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.math.BigDecimal

@Suppress("UNCHECKED_CAST", "DEPRECATION", "ArrayInDataClass", "EnumEntryName",
    "RedundantVisibilityModifier", "unused", "MemberVisibilityCanBePrivate", "MemberVisibilityCanBePrivate",
    "ClassName")
public class CacherConfigJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CacherConfig>() {
    /**
     * The index of each key here is both its when-branch number in fromJson and the bit it clears
     * in mask0, so reordering keys breaks both.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mCAC", "tGS", "tGSg", "tGEF",
        "tGEA", "aCC", "cTS", "sANFE", "e", "sANFG", "mSFPT", "uPDO", "eUC")

    /**
     * This primitive-int adapter serves the five non-null Int properties. The boxed integerAdapter
     * below serves only the nullable callbackTimeoutSeconds.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!,
        emptySet(), "maxConcurrentAdCalls")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "timeoutGraceSigma")

    private val integerAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "callbackTimeoutSeconds")

    private val epsilonAdapter: JsonAdapter<BigDecimal> = moshi.adapter(BigDecimal::class.java,
        emptySet(), "epsilon")

    /**
     * epsilon and the two nullable BigDecimal properties use separate adapter fields of the same
     * type; this one also reads and writes ecpmUpdateCap.
     */
    private val floorPriceAdapter: JsonAdapter<BigDecimal> = moshi.adapter(BigDecimal::class.java,
        emptySet(), "minSettingFloorPriceThreshold")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "updateOn")

    /**
     * The defaults-filling constructor is cached after the first lookup. It is volatile so a
     * lookup done on one thread is visible to others; racing first calls may each look it up, and
     * the last assignment stays.
     */
    @Volatile
    private var constructorRef: Constructor<CacherConfig>? = null

    /**
     * The capacity of 34 matches "GeneratedJsonAdapter(CacherConfig)": 21 characters of prefix,
     * plus 12 for the name, plus 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("CacherConfig").append(')')
    }

    override fun fromJson(reader: JsonReader): CacherConfig {
        // Non-null Int locals start at 0 rather than null because the defaults constructor takes
        // primitive int parameters, and reflection rejects null for a primitive. If the key is
        // absent, the 0 is still passed, but the set mask bit makes the constructor use the
        // default instead.
        var maxConcurrentAdCalls: Int? = 0
        var timeoutGraceSeconds: Int? = 0
        var timeoutGraceSigma: Double? = null
        var timeoutGraceEmaFactor: Double? = null
        var timeoutGraceEmaAlpha: Double? = null
        var adCacheCapacity: Int? = 0
        var callbackTimeoutSeconds: Int? = null
        var sleepAfterNoFillsEpsilon: Int? = 0
        // epsilon may start as null because its parameter is a BigDecimal reference. If "e" never
        // appears, NoFillConfig.DEFAULT_EPSILON replaces it.
        var epsilon: BigDecimal? = null
        var sleepAfterNoFillsGeneric: Int? = 0
        var minSettingFloorPriceThreshold: BigDecimal? = null
        var updateOn: String? = null
        var ecpmUpdateCap: BigDecimal? = null
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A null result becomes an error that names both the property and its JSON
                    // key. The same guard protects every non-null property: the Ints and epsilon.
                    maxConcurrentAdCalls = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("maxConcurrentAdCalls", "mCAC", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    timeoutGraceSeconds = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("timeoutGraceSeconds", "tGS", reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    // Nullable properties accept a JSON null and still clear their bit. Their
                    // defaults are null as well, so an explicit null gives the same result as
                    // leaving the key out.
                    timeoutGraceSigma = doubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    timeoutGraceEmaFactor = doubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    timeoutGraceEmaAlpha = doubleAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    adCacheCapacity = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("adCacheCapacity", "aCC", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    callbackTimeoutSeconds = integerAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    sleepAfterNoFillsEpsilon = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("sleepAfterNoFillsEpsilon", "sANFE", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    epsilon = epsilonAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("epsilon", "e", reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    sleepAfterNoFillsGeneric = intAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("sleepAfterNoFillsGeneric", "sANFG", reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    minSettingFloorPriceThreshold = floorPriceAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    updateOn = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    ecpmUpdateCap = floorPriceAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }

            }
        }
        reader.endObject()
        // With all thirteen keys present, bits 0 to 12 are cleared and the mask is 0xffffe000. The
        // !! and the cast cannot fail here, because each non-null value was either read non-null
        // or rejected above.
        return if (mask0 == 0xffffe000.toInt()) {
            CacherConfig(
                maxConcurrentAdCalls = maxConcurrentAdCalls!!,
                timeoutGraceSeconds = timeoutGraceSeconds!!,
                timeoutGraceSigma = timeoutGraceSigma,
                timeoutGraceEmaFactor = timeoutGraceEmaFactor,
                timeoutGraceEmaAlpha = timeoutGraceEmaAlpha,
                adCacheCapacity = adCacheCapacity!!,
                callbackTimeoutSeconds = callbackTimeoutSeconds,
                sleepAfterNoFillsEpsilon = sleepAfterNoFillsEpsilon!!,
                epsilon = epsilon as BigDecimal,
                sleepAfterNoFillsGeneric = sleepAfterNoFillsGeneric!!,
                minSettingFloorPriceThreshold = minSettingFloorPriceThreshold,
                updateOn = updateOn,
                ecpmUpdateCap = ecpmUpdateCap,
            )
        } else {
            // The lookup lists the thirteen property types in order, using primitive int for the
            // non-null Ints and boxed Integer for callbackTimeoutSeconds. The int mask and the
            // marker type come last. The list must match CacherConfig's primary constructor
            // exactly, or the lookup throws.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<CacherConfig> =
                this.constructorRef ?: CacherConfig::class.java.getDeclaredConstructor(
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Double::class.javaObjectType,
                    Double::class.javaObjectType,
                    Double::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    BigDecimal::class.java,
                    Int::class.javaPrimitiveType,
                    BigDecimal::class.java,
                    String::class.java,
                    BigDecimal::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // Example: a body of {"mCAC":2} clears only bit 0, so mask0 is -2 (0xfffffffe). The
            // result keeps maxConcurrentAdCalls = 2, and the other twelve properties take their
            // defaults, such as timeoutGraceSeconds 5 and adCacheCapacity 1, ignoring the
            // placeholder zeros.
            val result: CacherConfig = localConstructor.newInstance(
                maxConcurrentAdCalls,
                timeoutGraceSeconds,
                timeoutGraceSigma,
                timeoutGraceEmaFactor,
                timeoutGraceEmaAlpha,
                adCacheCapacity,
                callbackTimeoutSeconds,
                sleepAfterNoFillsEpsilon,
                epsilon,
                sleepAfterNoFillsGeneric,
                minSettingFloorPriceThreshold,
                updateOn,
                ecpmUpdateCap,
                mask0,

                null
            )
            result
        }
    }

    /**
     * A null top-level value is refused; nullable use needs the nullSafe() wrapper.
     */
    override fun toJson(writer: JsonWriter, value: CacherConfig?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the options order, so a value written here reads back into the same
        // property. Nullable values are passed to their adapters as they are, null included.
        writer.beginObject()
        writer.name("mCAC")
        intAdapter.toJson(writer, value.maxConcurrentAdCalls)
        writer.name("tGS")
        intAdapter.toJson(writer, value.timeoutGraceSeconds)
        writer.name("tGSg")
        doubleAdapter.toJson(writer, value.timeoutGraceSigma)
        writer.name("tGEF")
        doubleAdapter.toJson(writer, value.timeoutGraceEmaFactor)
        writer.name("tGEA")
        doubleAdapter.toJson(writer, value.timeoutGraceEmaAlpha)
        writer.name("aCC")
        intAdapter.toJson(writer, value.adCacheCapacity)
        writer.name("cTS")
        integerAdapter.toJson(writer, value.callbackTimeoutSeconds)
        writer.name("sANFE")
        intAdapter.toJson(writer, value.sleepAfterNoFillsEpsilon)
        writer.name("e")
        epsilonAdapter.toJson(writer, value.epsilon)
        writer.name("sANFG")
        intAdapter.toJson(writer, value.sleepAfterNoFillsGeneric)
        writer.name("mSFPT")
        floorPriceAdapter.toJson(writer, value.minSettingFloorPriceThreshold)
        writer.name("uPDO")
        stringAdapter.toJson(writer, value.updateOn)
        writer.name("eUC")
        floorPriceAdapter.toJson(writer, value.ecpmUpdateCap)
        writer.endObject()
    }
}
