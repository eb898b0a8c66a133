/*
 * Holds the ad mediation setup as a tree of immutable data classes: ad units with refresh and
 * retry intervals, each with a display strategy and a map of ad selectors, whose adapter configs
 * sit directly on the selector or are grouped into blocks. Every class implements Serializable so
 * the whole tree can be serialized together. The outer class is marked @Keep so code shrinking
 * leaves it in place. Each adapter config derives its extras map and RTB payload from its optional
 * ext payload when it is constructed.
 */
package com.elvelin.inventory.navidad.o7.config

import androidx.annotation.Keep
import ads.mediation.AdType
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import java.io.Serializable

@Keep
data class NavidAdConfig(
    val adUnits: List<AdUnitConfig>,
    val refreshIntervalSeconds: Long = DEFAULT_REFRESH_INTERVAL_SECONDS,
    val retryIntervalSeconds: Long = DEFAULT_RETRY_INTERVAL_SECONDS
) : Serializable {
    companion object {
        /**
         * 3600 seconds is one hour between refreshes, unless the config passes its own value.
         */
        const val DEFAULT_REFRESH_INTERVAL_SECONDS = 3600L
        /**
         * A 60-second wait before a retry, unless the config passes its own value.
         */
        const val DEFAULT_RETRY_INTERVAL_SECONDS = 60L
    }

    data class AdUnitConfig(
        val id: String,
        val type: AdType,
        val displayStrategyConfig: DisplayStrategyConfig,
        val adSelectorConfigs: Map<String, AdSelectorConfig>,
        private val retryLoadIntervalSecs: Int,
        private val loadOnFirstSession: Boolean,
    ) : Serializable {
        companion object
    }

    data class DisplayStrategyConfig(
        val id: String,
        val bannerRetryLoadIntervalSecs: Int = 5,
        private val adapterShowTimeoutSecs: Int = 3,
        val bannerLoadCounterLimit: Int = 3
    ) : Serializable {
        companion object
    }

    /**
     * Only id is required, so a selector given just an id runs one iteration with a 10-second
     * adapter load timeout and no adapters.
     */
    data class AdSelectorConfig(
        val id: String,
        val selectorTimeoutSecs: Int = 300,
        val adapterLoadTimeoutSecs: Int = 10,
        val bannerReloadIntervalSecs: Int = 15,
        val bannerRefreshIntervalSecs: Int = 20,
        val maxIteration: Int = 1,
        private val maxStorageSize: Int = 1,
        private val waterfallPauseSecs: Int = 0,
        private val adapterExtendedLoadTimeoutSecs: Int = 0,
        private val params: Any? = null,
        val adAdapterConfigs: List<AdAdapterConfig> = listOf(),
        val stopConditions: List<String> = emptyList(),
        val blockConfig: BlockConfig? = null
    ) : Serializable

    data class BlockConfig(
        val blockConfigs: List<BlockItemConfig>
    ) : Serializable

    data class BlockItemConfig(
        val id: String,
        val implementationId: String,
        val adjustmentFactor: Double?,
        val adAdapterConfigs: List<AdAdapterConfig>
    ) : Serializable

    data class AdAdapterConfig(
        val sdkId: String,
        val adProviderId: String,
        val factoryImplementation: String,
        private val creativeContentType: String? = null,
        val isIba: Boolean = false,
        val adapterLoadTimeoutSecs: Int? = null,
        private val adapterShowTimeoutSecs: Int? = null,
        val bannerReloadIntervalSecs: Int? = null,
        val bannerRefreshIntervalSecs: Int? = null,
        val filterList: List<String>? = null,
        val placement: Map<String, String> = emptyMap(),
        private val ext: RtbAdapterPayload? = null,
        val score: Double = 0.0,
        val expectedCPM: Double? = null,
        val valuationMethod: String? = null,
        val tailMediationAdjustmentFactor: Double? = null,
        val adjustmentFactor: Double? = null,
        val priceTarget: String? = null,
        val isDataSharingAllowed: Boolean = false,
        val adAdapterType: AdAdapterType? = null,
        val customAgeSettings: Map<String, Map<String,String>> = emptyMap()
    ) : Serializable {
        /**
         * Computed once from ext at construction, and an absent ext yields an empty map. As a body
         * property it is left out of equals, hashCode, toString and the component functions.
         */
        val extras: Map<String, Any> = ext?.toMap() ?: emptyMap()

        // Falls back to an empty payload when no ext is given
        val rtbPayload: RtbAdapterPayload = ext ?: RtbAdapterPayload()

        /**
         * Copies score at construction and, being outside the constructor, is not compared by
         * equals.
         */
        private val adAdapterRTTSecs: Double = score
    }
}
