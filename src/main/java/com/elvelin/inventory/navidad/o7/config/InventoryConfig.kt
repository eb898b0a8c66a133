/*
 * Holds the inventory configuration decoded from JSON with short keys and turns it into a
 * NavidAdConfig. Ad units are read into serializedConfigAdUnits and then filtered once per
 * instance, on first use, to those whose type AdType recognizes. adUnits, findAdUnitByType and
 * buildNavidAdConfig all work on that filtered list. navidAdConfig builds a fresh NavidAdConfig on
 * each read, converting every Duration to whole seconds and filling absent values with fixed
 * defaults.
 */
package com.elvelin.inventory.navidad.o7.config

import ads.mediation.AdType
import ads.mediation.AdUnit2
import app.logging.collectionLogger
import com.elvelin.inventory.navidad.core.json.SkipInvalidElements
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import timber.log.Timber

@JsonClass(generateAdapter = true)
data class InventoryConfig
    /**
     * Defaults here apply only when a key is missing from the JSON. A key that is present with
     * null gives null, which is why the nullable intervals get a second fallback in
     * buildNavidAdConfig. lastFetchedAt takes the clock at construction only when absent, so a
     * stored value survives a round trip.
     */
    constructor(
        @Json(name = "nAV")
        var navidadVersion: String? = null,
        @Json(name = "aAV")
        var appVersion: String? = null,
        @Json(name = "nFCRE")
        val nonFatalCrashReportingEnabled: Boolean? = false,
        @Json(name = "tC")
        val telemetryConfig: TelemetryConfig? = null,
        @Json(name = "rFIS")
        val configRefreshInterval: Duration? = 60.minutes,
        @Json(name = "rTIS")
        val configRetryInterval: Duration? = 60.seconds,
        @Json(name = "v")
        val variant: String? = null,
        @Json(name = "aIT")
        val adapterInitType: AdapterInitType = AdapterInitType.EAGER,
        @SkipInvalidElements
        @Json(name = "aUs")
        val serializedConfigAdUnits: List<AdUnit> = emptyList(),
        val lastFetchedAt: Long = System.currentTimeMillis(),
    ) {
        // Ad units whose type is not a known AdType are dropped and logged.
        @delegate:Transient
        private val filteredAdUnits: List<AdUnit> by
            lazy {
                // Runs on the first read of adUnits or navidAdConfig, so each dropped unit is
                // logged once per instance. Kept units stay in their original order.
                serializedConfigAdUnits.filter { adUnit ->
                    val type = AdType.fromTypeName(adUnit.type)
                    if (type == null) {
                        Timber.collectionLogger("conf")
                            .warn(
                                "[InventoryConfig] Dropping ad unit '${adUnit.displayName}': unknown type '${adUnit.type}'",
                            )
                    }
                    type != null
                }
            }

        // Exposes only the filtered units; serializedConfigAdUnits still holds the dropped ones.
        val adUnits: List<AdUnit>
            get() = filteredAdUnits

        // Maps each filtered unit, then its selectors, then their adapters and block items into
        // the NavidAdConfig tree, reading only this instance's fields.
        private fun buildNavidAdConfig(): NavidAdConfig {
            // With the 60 minute default this gives 3600; only an explicit JSON null reaches the
            // fallback constant.
            val refreshSecs = configRefreshInterval?.inWholeSeconds ?: NavidAdConfig.DEFAULT_REFRESH_INTERVAL_SECONDS
            val retrySecs = configRetryInterval?.inWholeSeconds ?: NavidAdConfig.DEFAULT_RETRY_INTERVAL_SECONDS
            val adUnitConfigs =
                filteredAdUnits.map { adUnit ->
                    val type = adUnit.toAdInfo().adType
                    val ds = adUnit.displayStrategy
                    // Null fields fall back to a 5 second retry interval, 3 seconds of adapter
                    // show time and a load counter limit of 3.
                    val displayStrategy =
                        NavidAdConfig.DisplayStrategyConfig(
                            ds.id,
                            ds.retryLoadInterval?.inWholeSeconds?.toInt() ?: 5,
                            ds.adapterShowTime?.inWholeSeconds?.toInt() ?: 3,
                            ds.loadCounterLimit ?: 3,
                        )
                    // Keeps the map keys and copies each key into id. Unset timeouts default to
                    // 300 seconds for the selector and 10 for adapter load, and both banner
                    // intervals default to 1000000 seconds. Only active adapter configs and active
                    // block items are included; without a block configuration, blockConfig stays
                    // null.
                    val adSelectors =
                        adUnit.adSelectorConfigs.mapValues { (id, sel) ->
                            NavidAdConfig.AdSelectorConfig(
                                id = id,
                                selectorTimeoutSecs = sel.selectorTimeout?.inWholeSeconds?.toInt() ?: 5 * 60,
                                adapterLoadTimeoutSecs = sel.adapterLoadTimeout?.inWholeSeconds?.toInt() ?: 10,
                                bannerReloadIntervalSecs = sel.bannerReloadInterval?.inWholeSeconds?.toInt() ?: 1000000,
                                bannerRefreshIntervalSecs = sel.bannerRefreshInterval?.inWholeSeconds?.toInt() ?: 1000000,
                                adAdapterConfigs = sel.getActiveAdapterConfigs().map { adapterConfig ->
                                    adapterConfig.toConfig()
                                },
                                stopConditions = sel.adStopCondition.map { it.name },
                                blockConfig = sel.blockConfiguration?.getActiveItems()?.map { blockItem ->
                                    NavidAdConfig.BlockItemConfig(
                                        id = blockItem.mediationBlockId,
                                        implementationId = blockItem.blockImplementationId,
                                        adjustmentFactor = blockItem.adjustmentFactor,
                                        adAdapterConfigs = blockItem.getActiveAdAdapterConfigs().map { it.toConfig() }
                                    )
                                }?.let { NavidAdConfig.BlockConfig(it) },
                            )
                        }
                    // The display name becomes the unit id. A missing retry interval means 120
                    // seconds, and a missing loadOnFirstSession means false.
                    NavidAdConfig.AdUnitConfig(
                        id = adUnit.displayName,
                        type = type,
                        displayStrategyConfig = displayStrategy,
                        adSelectorConfigs = adSelectors,
                        retryLoadIntervalSecs = adUnit.retryLoadInterval?.inWholeSeconds?.toInt() ?: 120,
                        loadOnFirstSession = adUnit.loadOnFirstSession ?: false,
                    )
                }
            return NavidAdConfig(
                adUnits = adUnitConfigs,
                refreshIntervalSeconds = refreshSecs,
                retryIntervalSeconds = retrySecs,
            )
        }

        // Unlike at selector level, adapter timeouts and banner intervals stay null when unset.
        // Only placement and customAgeSettings become empty maps, and score becomes 0.0.
        private fun AdAdapterConfig.toConfig(): NavidAdConfig.AdAdapterConfig {
            return NavidAdConfig.AdAdapterConfig(
                sdkId = acSDKId,
                adProviderId = acAdProviderId,
                factoryImplementation = acFactoryImplementation,
                creativeContentType = creativeContentType,
                isIba = acIba,
                adapterLoadTimeoutSecs = adapterLoadTimeout?.inWholeSeconds?.toInt(),
                adapterShowTimeoutSecs = adapterShowTimeout?.inWholeSeconds?.toInt(),
                bannerReloadIntervalSecs = acBannerReloadTimeout?.inWholeSeconds?.toInt(),
                bannerRefreshIntervalSecs = acBannerRefreshTimeout?.inWholeSeconds?.toInt(),
                filterList = acFilterList,
                placement = acPlacements ?: emptyMap(),
                ext = payload,
                score = score ?: 0.0,
                expectedCPM = expectedCPM,
                valuationMethod = valuationMethod,
                tailMediationAdjustmentFactor = tailMediationAdjustmentFactor,
                adjustmentFactor = adjustmentFactor,
                priceTarget = acPriceTarget,
                isDataSharingAllowed = dataSharingAllowed,
                adAdapterType = acAdapterType,
                customAgeSettings = customAgeSettings ?: emptyMap(),
            )
        }

        // Compares each unit's toAdInfo() with type by equality and returns the first filtered
        // match, or null.
        fun findAdUnitByType(type: AdUnit2): AdUnit? {
            return adUnits.find { it.toAdInfo() == type }
        }

        // Rebuilt on every read, so each access repeats all the mapping and returns a new object.
        val navidAdConfig: NavidAdConfig
            get() = buildNavidAdConfig()
    }
