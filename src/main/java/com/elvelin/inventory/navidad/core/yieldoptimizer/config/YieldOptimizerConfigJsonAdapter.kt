/*
 * Converts YieldOptimizerConfig to and from a JSON object keyed by aACs, cC and pDC. fromJson
 * reads each known key through a nested adapter from the shared Moshi instance and records which
 * keys appeared in a bitmask. It then builds the result through the primary constructor, or
 * through the Kotlin default-argument constructor found by reflection. toJson always writes all
 * three keys, so reading its output back never falls back to defaults.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class YieldOptimizerConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<YieldOptimizerConfig>() {
    /**
     * selectName returns the position in this list, so the when branches 0, 1 and 2 must follow
     * this order.
     */
    private val options: Options = Options.of("aACs", "cC", "pDC")

    private val adAdapterConfigsAdapter: JsonAdapter<List<AdCallConfig>> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
            AdCallConfig::class.java), emptySet(), "adAdapterConfigs")

    private val cacherConfigAdapter: JsonAdapter<CacherConfig> =
        moshi.adapter(CacherConfig::class.java, emptySet(), "cacherConfig")

    private val priceDiscoveryConfigAdapter: JsonAdapter<PriceDiscoveryConfig> =
        moshi.adapter(PriceDiscoveryConfig::class.java, emptySet(), "priceDiscoveryConfig")

    /**
     * Caches the reflected default-argument constructor; concurrent first calls may each look it
     * up, but any thread reading it sees a fully stored reference.
     */
    @Volatile
    private var constructorRef: Constructor<YieldOptimizerConfig>? = null

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("YieldOptimizerConfig").append(')')
    }

    override fun fromJson(reader: JsonReader): YieldOptimizerConfig {
        var adAdapterConfigs: List<AdCallConfig>? = null
        var cacherConfig: CacherConfig? = null
        var priceDiscoveryConfig: PriceDiscoveryConfig? = null
        // Bit i stays set while property i is absent; -1 starts with every bit set.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    adAdapterConfigs =
                        adAdapterConfigsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adAdapterConfigs",
                            "aACs", reader)

                    // Clears bit 0. A repeated key overwrites the value and clears the same bit
                    // again, while a JSON null throws instead of using the default.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    cacherConfig =
                        cacherConfigAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cacherConfig", "cC",
                            reader)

                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    priceDiscoveryConfig =
                        priceDiscoveryConfigAdapter.fromJson(reader) ?: throw Util.unexpectedNull("priceDiscoveryConfig",
                            "pDC", reader)

                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All three low bits are clear only when every key was read, so the non-null assertions
        // hold and reflection is skipped.
        if (mask0 == 0xfffffff8.toInt()) {
            return YieldOptimizerConfig(
                adAdapterConfigs = adAdapterConfigs!!,
                cacherConfig = cacherConfig!!,
                priceDiscoveryConfig = priceDiscoveryConfig!!
            )
        }
        val localConstructor: Constructor<YieldOptimizerConfig> = this.constructorRef ?:
        YieldOptimizerConfig::class.java.getDeclaredConstructor(kotlin.collections.List::class.java,
                CacherConfig::class.java,
                PriceDiscoveryConfig::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Set bits tell the synthetic constructor which arguments to replace with defaults. For
        // example, with only cC present the mask is 0xfffffffd, so adAdapterConfigs and
        // priceDiscoveryConfig take their defaults; the trailing null fills the marker parameter.
        return localConstructor.newInstance(adAdapterConfigs,
            cacherConfig,
            priceDiscoveryConfig,
            mask0,
            null)
    }

    /**
     * A null value raises NullPointerException; nullable output needs the adapter wrapped with
     * nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: YieldOptimizerConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("aACs")
        adAdapterConfigsAdapter.toJson(writer, value_.adAdapterConfigs)

        writer.name("cC")
        cacherConfigAdapter.toJson(writer, value_.cacherConfig)

        writer.name("pDC")
        priceDiscoveryConfigAdapter.toJson(writer, value_.priceDiscoveryConfig)

        writer.endObject()
    }
}
