/*
 * Reads and writes AdSelectorConfig as a JSON object with short keys, passing each value to a
 * child adapter created once from Moshi. fromJson stores each known key's value in a local, clears
 * that key's bit in a mask and skips unknown keys. A complete object goes straight to the
 * constructor. A partial one goes through the Kotlin defaults constructor, found by reflection and
 * cached in constructorRef. toJson writes the eight keys in option order.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.navidad.core.json.SkipInvalidElements
import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlin.time.Duration
import com.squareup.moshi.internal.Util

class AdSelectorConfigJsonAdapter(moshi: Moshi) : JsonAdapter<AdSelectorConfig>() {
    /**
     * selectName returns a name's index in this list, so this order fixes both the when branch and
     * the mask bit for each key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("aACs",
        "bC", "i", "sCs", "sTS", "aLTS", "bRIS", "bRFIS")

    private val adAdapterConfigsAdapter: JsonAdapter<List<AdAdapterConfig>> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
        AdAdapterConfig::class.java), emptySet(), "adAdapterConfig")

    private val blockConfigurationAdapter: JsonAdapter<BlockConfiguration> =
        moshi.adapter(BlockConfiguration::class.java,
        emptySet(), "blockConfiguration")

    private val displayNameAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "displayName")

    /**
     * The SkipInvalidElements annotation is passed as a qualifier, so Moshi returns the adapter
     * registered for this list type with that annotation, not the plain list adapter.
     */
    private val adStopConditionsAdapter:
            JsonAdapter<List<StopCondition>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, StopCondition::class.java),
        setOf(SkipInvalidElements()), "adStopCondition")

    /**
     * This one Duration adapter serves all four duration keys: sTS, aLTS, bRIS and bRFIS.
     */
    private val selectorTimeoutAdapter: JsonAdapter<Duration> =
        moshi.adapter(Duration::class.java, emptySet(), "selectorTimeout")

    @Volatile
    private var constructorRef: Constructor<AdSelectorConfig>? = null

    override fun fromJson(reader: JsonReader): AdSelectorConfig {
        var adapterConfigs: List<AdAdapterConfig>? = null
        var blockConfiguration: BlockConfiguration? = null
        var displayName: String? = null
        var adStopConditions: List<StopCondition>? = null
        var selectorTimeout: Duration? = null
        var adapterLoadTimeout: Duration? = null
        var displayModalDurationThreshold: Duration? = null
        var displayModalRestoreDurationThreshold: Duration? = null
        // Bit i stays set while option i is missing. Bits 8 and above are never cleared, so the
        // defaults constructor uses defaults for the four parameters this adapter never reads.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for aACs, i or sCs throws, while null is accepted for
                    // bC and the durations. A repeated key overwrites the earlier value.
                    adapterConfigs = adAdapterConfigsAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("adAdapterConfig", "aACs", reader)
                    mask = mask and 0x00000001.inv()
                }
                1 -> {
                    blockConfiguration = blockConfigurationAdapter.fromJson(reader)
                    mask = mask and 0x00000002.inv()
                }
                2 -> {
                    displayName = displayNameAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("displayName", "i", reader)
                    mask = mask and 0x00000004.inv()
                }
                3 -> {
                    adStopConditions = adStopConditionsAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("adStopCondition", "sCs", reader)
                    mask = mask and 0x00000008.inv()
                }
                4 -> {
                    selectorTimeout = selectorTimeoutAdapter.fromJson(reader)
                    mask = mask and 0x00000010.inv()
                }
                5 -> {
                    adapterLoadTimeout = selectorTimeoutAdapter.fromJson(reader)
                    mask = mask and 0x00000020.inv()
                }
                6 -> {
                    displayModalDurationThreshold = selectorTimeoutAdapter.fromJson(reader)
                    mask = mask and 0x00000040.inv()
                }
                7 -> {
                    displayModalRestoreDurationThreshold = selectorTimeoutAdapter.fromJson(reader)
                    mask = mask and 0x00000080.inv()
                }
                -1 -> {
                    // selectName leaves an unmatched name unconsumed, so both the name and its
                    // value must be skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // 0xFFFFFF00 means bits 0 to 7 are all cleared: every key was present, so the non-null
        // asserts below hold.
        if (mask == 0xFFFFFF00.toInt()) {
            return AdSelectorConfig(
                adapterConfigs!!,
                blockConfiguration,
                displayName!!,
                adStopConditions!!,
                selectorTimeout,
                adapterLoadTimeout,
                displayModalDurationThreshold,
                displayModalRestoreDurationThreshold
            )
        }

        // Example: JSON with only aACs and i leaves mask 0xFFFFFFFA. Bits 1, 3 and 4 to 7 stay set
        // along with all higher bits, so those parameters take their Kotlin defaults.
        val localConstructor: Constructor<AdSelectorConfig> = constructorRef ?:
        AdSelectorConfig::class.java.getDeclaredConstructor(
            List::class.java,
            BlockConfiguration::class.java,
            String::class.java,
            List::class.java,
            Duration::class.java,
            Duration::class.java,
            Duration::class.java,
            Duration::class.java,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            Duration::class.java,
            Duration::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }

        // Values passed for parameters whose mask bit is set, including the 0L and null
        // placeholders, are replaced by defaults. The final null fills the constructor-marker
        // slot.
        return localConstructor.newInstance(
            adapterConfigs,
            blockConfiguration,
            displayName,
            adStopConditions,
            selectorTimeout,
            adapterLoadTimeout,
            displayModalDurationThreshold,
            displayModalRestoreDurationThreshold,
            0L,
            0L,
            null,
            null,
            mask,
            null
        )
    }

    /**
     * Every key is named even when its value is null; whether a null value actually appears
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: AdSelectorConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("aACs")
        adAdapterConfigsAdapter.toJson(writer, value_.adAdapterConfig)
        writer.name("bC")
        blockConfigurationAdapter.toJson(writer, value_.blockConfiguration)
        writer.name("i")
        displayNameAdapter.toJson(writer, value_.displayName)
        writer.name("sCs")
        adStopConditionsAdapter.toJson(writer, value_.adStopCondition)
        writer.name("sTS")
        selectorTimeoutAdapter.toJson(writer, value_.selectorTimeout)
        writer.name("aLTS")
        selectorTimeoutAdapter.toJson(writer, value_.adapterLoadTimeout)
        writer.name("bRIS")
        selectorTimeoutAdapter.toJson(writer, value_.bannerReloadInterval)
        writer.name("bRFIS")
        selectorTimeoutAdapter.toJson(writer, value_.bannerRefreshInterval)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(38) {
            append("GeneratedJsonAdapter(")
            append("AdSelectorConfig")
            append(')')
        }
}
