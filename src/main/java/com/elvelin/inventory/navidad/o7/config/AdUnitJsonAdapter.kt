/*
 * Converts AdUnit to and from a JSON object with short keys, using child adapters created once
 * from Moshi. fromJson records in a bitmask which of the seven keys appeared. A complete object
 * goes straight to the primary constructor. A partial one goes to the reflectively found and
 * cached defaults constructor, so missing fields get the defaults declared on AdUnit. toJson
 * writes all seven keys in option order.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlin.time.Duration
import com.squareup.moshi.internal.Util

class AdUnitJsonAdapter(moshi: Moshi) : JsonAdapter<AdUnit>() {
    /**
     * A name's index here is both its when branch in fromJson and its bit in the mask.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("aSCs", "dS",
        "i", "t", "rLIS", "lOFS", "yOC")

    private val adSelectorConfigsAdapter: JsonAdapter<Map<String, AdSelectorConfig>> =
        moshi.adapter(Types.newParameterizedType(
        Map::class.java, String::class.java, AdSelectorConfig::class.java),
        emptySet(), "adSelectorConfigs")

    private val displayStrategyAdapter: JsonAdapter<DisplayStrategy> =
        moshi.adapter(DisplayStrategy::class.java, emptySet(), "displayStrategy")

    /**
     * Shared by displayName (key i) and type (key t), both non-null strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "displayName")

    private val retryLoadIntervalAdapter: JsonAdapter<Duration?> =
        moshi.adapter(Duration::class.java, emptySet(), "retryLoadInterval")

    /**
     * The boxed Boolean type gives a nullable adapter, matching the Boolean? property and the
     * object-typed constructor parameter looked up below.
     */
    private val loadOnFirstSessionAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(),
        "loadOnFirstSession")

    private val yieldOptimizerConfigAdapter: JsonAdapter<YieldOptimizerConfig?> =
        moshi.adapter(YieldOptimizerConfig::class.java, emptySet(),
            "yieldOptimizerConfig")

    @Volatile
    private var constructorRef: Constructor<AdUnit>? = null

    override fun fromJson(reader: JsonReader): AdUnit {
        var adSelectorConfigs: Map<String, AdSelectorConfig>? = null
        var displayStrategy: DisplayStrategy? = null
        var displayName: String? = null
        var type: String? = null
        var retryLoadInterval: Duration? = null
        var loadOnFirstSession: Boolean? = null
        var yieldOptimizerConfig: YieldOptimizerConfig? = null
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for aSCs, dS, i or t throws an error that names both
                    // the property and the key. Null is accepted for rLIS, lOFS and yOC.
                    adSelectorConfigs = adSelectorConfigsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adSelectorConfigs", "aSCs", reader)
                    mask = mask and 0x00000001.inv()
                }
                1 -> {
                    displayStrategy = displayStrategyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayStrategy", "dS", reader)
                    mask = mask and 0x00000002.inv()
                }
                2 -> {
                    displayName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("displayName", "i", reader)
                    mask = mask and 0x00000004.inv()
                }
                3 -> {
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "t", reader)
                    mask = mask and 0x00000008.inv()
                }
                4 -> {
                    retryLoadInterval = retryLoadIntervalAdapter.fromJson(reader)
                    mask = mask and 0x00000010.inv()
                }
                5 -> {
                    // An explicit null still clears this bit, so the result holds null rather than
                    // the declared default false.
                    loadOnFirstSession = loadOnFirstSessionAdapter.fromJson(reader)
                    mask = mask and 0x00000020.inv()
                }
                6 -> {
                    yieldOptimizerConfig = yieldOptimizerConfigAdapter.fromJson(reader)
                    mask = mask and 0x00000040.inv()
                }
                -1 -> {
                    // An unmatched name is still pending after selectName, so it and its value are
                    // skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -0x80 is 0xFFFFFF80, meaning bits 0 to 6 are cleared: all seven keys were present, so
        // the asserts cannot fail.
        if (mask == -0x80) {
            return AdUnit(
                adSelectorConfigs!!,
                displayStrategy!!,
                displayName!!,
                type!!,
                retryLoadInterval,
                loadOnFirstSession,
                yieldOptimizerConfig
            )
        }
        // Example: an object with only i and t gives mask 0xFFFFFFF3. Bits 0, 1, 4, 5 and 6 stay
        // set, so AdUnit gets mapOf(), DisplayStrategy(), null, false and null for those fields.
        val localConstructor = constructorRef ?:
        AdUnit::class.java.getDeclaredConstructor(
            Map::class.java,
            DisplayStrategy::class.java,
            String::class.java,
            String::class.java,
            Duration::class.java,
            Boolean::class.javaObjectType,
            YieldOptimizerConfig::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        )
            .also { constructorRef = it }
        // Nulls passed for missing fields are ignored because their mask bits are set. The
        // trailing null fills the marker parameter.
        return localConstructor.newInstance(
            adSelectorConfigs,
            displayStrategy,
            displayName,
            type,
            retryLoadInterval,
            loadOnFirstSession,
            yieldOptimizerConfig,
            mask,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: AdUnit?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("aSCs")
        adSelectorConfigsAdapter.toJson(writer, value_.adSelectorConfigs)
        writer.name("dS")
        displayStrategyAdapter.toJson(writer, value_.displayStrategy)
        writer.name("i")
        stringAdapter.toJson(writer, value_.displayName)
        writer.name("t")
        stringAdapter.toJson(writer, value_.type)
        writer.name("rLIS")
        // Nullable fields are still named; a null value is written or dropped according to the
        // writer's serializeNulls setting.
        retryLoadIntervalAdapter.toJson(writer, value_.retryLoadInterval)
        writer.name("lOFS")
        loadOnFirstSessionAdapter.toJson(writer, value_.loadOnFirstSession)
        writer.name("yOC")
        yieldOptimizerConfigAdapter.toJson(writer, value_.yieldOptimizerConfig)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(28) {
            append("GeneratedJsonAdapter(")
            append("AdUnit")
            append(')')
        }
}
