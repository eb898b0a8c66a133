/*
 * Holds one ad selector's configuration: its adapter configs, block configuration, stop conditions
 * and timeouts. Serialized fields use short JSON keys, while @Transient fields never come from
 * JSON and keep their constructor values. Moshi codegen builds the adapter, so an absent key falls
 * back to the constructor default. getActiveAdapterConfigs filters the adapter list, and equals,
 * hashCode and toString are written out over all twelve properties, transient ones included.
 */
package com.elvelin.inventory.navidad.o7.config

import com.elvelin.inventory.navidad.core.json.SkipInvalidElements
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

@JsonClass(generateAdapter = true)
class AdSelectorConfig(
    @Json(name = "aACs") var adAdapterConfig: List<AdAdapterConfig> = emptyList(),
    @Json(name = "bC") var blockConfiguration: BlockConfiguration? = null,
    @Json(name = "i") val displayName: String = "",
    @SkipInvalidElements
    @Json(name = "sCs") var adStopCondition: List<StopCondition> = emptyList(),
    @Json(name = "sTS") var selectorTimeout: Duration? = 300.seconds, // 5 minutes
    @Json(name = "aLTS") val adapterLoadTimeout: Duration? = 10.seconds,
    @Json(name = "bRIS") val bannerReloadInterval: Duration? = null,
    @Json(name = "bRFIS") val bannerRefreshInterval: Duration? = null,
    @Transient val maxIteration: Long = 1L,
    @Transient val maxStorageSize: Long = 1L,
    @Transient val waterfallPause: Duration? = 0.seconds,
    @Transient val adapterExtendedLoadTimeout: Duration? = 0.seconds,
) {

    /**
     * It returns a new list holding the configs whose active flag is true, in their original
     * order. An empty or all-inactive list gives an empty result, and changes to the returned list
     * do not touch adAdapterConfig.
     */
    fun getActiveAdapterConfigs(): List<AdAdapterConfig> {
        val ls = mutableListOf<AdAdapterConfig>()
        adAdapterConfig.forEach {
            if (it.active) ls.add(it)
        }
        return ls
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdSelectorConfig) return false

        // List equality is element by element, so this comparison relies on the equals of
        // AdAdapterConfig and StopCondition.
        if (adAdapterConfig != other.adAdapterConfig) return false
        if (blockConfiguration != other.blockConfiguration) return false
        if (displayName != other.displayName) return false
        if (adStopCondition != other.adStopCondition) return false
        if (selectorTimeout != other.selectorTimeout) return false
        if (adapterLoadTimeout != other.adapterLoadTimeout) return false
        if (bannerReloadInterval != other.bannerReloadInterval) return false
        if (bannerRefreshInterval != other.bannerRefreshInterval) return false
        if (maxIteration != other.maxIteration) return false
        if (maxStorageSize != other.maxStorageSize) return false
        if (waterfallPause != other.waterfallPause) return false
        if (adapterExtendedLoadTimeout != other.adapterExtendedLoadTimeout) return false

        return true
    }

    /**
     * It combines the same twelve properties as equals using the multiplier 31, with 0 for a null
     * nullable property, so equal configs hash alike. Because several properties are var,
     * reassigning one changes the hash of an instance that is already held in a hashed collection.
     */
    override fun hashCode(): Int {
        var result = adAdapterConfig.hashCode()
        result = 31 * result + (blockConfiguration?.hashCode() ?: 0)
        result = 31 * result + displayName.hashCode()
        result = 31 * result + adStopCondition.hashCode()
        result = 31 * result + (selectorTimeout?.hashCode() ?: 0)
        result = 31 * result + (adapterLoadTimeout?.hashCode() ?: 0)
        result = 31 * result + (bannerReloadInterval?.hashCode() ?: 0)
        result = 31 * result + (bannerRefreshInterval?.hashCode() ?: 0)
        result = 31 * result + maxIteration.hashCode()
        result = 31 * result + maxStorageSize.hashCode()
        result = 31 * result + (waterfallPause?.hashCode() ?: 0)
        result = 31 * result + (adapterExtendedLoadTimeout?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AdSelectorConfig(" +
                "adAdapterConfig=$adAdapterConfig, " +
                "blockConfiguration=$blockConfiguration, " +
                "displayName=$displayName, " +
                "adStopCondition=$adStopCondition, " +
                "selectorTimeout=$selectorTimeout, " +
                "adapterLoadTimeout=$adapterLoadTimeout, " +
                "bannerReloadInterval=$bannerReloadInterval, " +
                "bannerRefreshInterval=$bannerRefreshInterval, " +
                "maxIteration=$maxIteration, " +
                "maxStorageSize=$maxStorageSize, " +
                "waterfallPause=$waterfallPause, " +
                "adapterExtendedLoadTimeout=$adapterExtendedLoadTimeout)"
    }

}
