package com.elvelin.inventory.navidad.o7.config

import ads.AdInfo
import ads.mediation.AdType
import com.elvelin.inventory.navidad.core.json.SkipInvalidElements
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import logging.collectionLogger
import tags.LogTags
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

@JsonClass(generateAdapter = true)
internal data class InventoryConfig
    /**
     * Constructor defaults apply only when a key is missing from the JSON; an explicit null still
     * stores null. lastFetchedAt defaults to the time this instance is built.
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
                // Computed once per instance on first access, so each dropped unit is logged once
                // per instance.
                serializedConfigAdUnits.filter { adUnit ->
                    val type = AdType.findByTypeName(adUnit.type)
                    if (type == null) {
                        collectionLogger(LogTags.INVENTORY, "conf")
                            .warn(
                                "[InventoryConfig] Dropping ad unit '${adUnit.id}': unknown type '${adUnit.type}'",
                            )
                    }
                    type != null
                }
            }

        val adUnits: List<AdUnit>
            get() = filteredAdUnits

        private fun buildNavidAdConfig(): NavidAdConfig {
            // A null interval falls back to 3600 seconds (60 * 60), matching the 60-minute
            // default. This also covers an explicit JSON null.
            val refreshSecs = configRefreshInterval?.inWholeSeconds ?: 60 * 60L
            val retrySecs = configRetryInterval?.inWholeSeconds ?: 60L
            val adUnitConfigs =
                filteredAdUnits.map { adUnit ->
                    val type = adUnit.toAdInfo().adType
                    val ds = adUnit.displayStrategy
                    // The defaults are a 5-second interval, a 3-second initial delay and a maximum
                    // count of 3. toInt() keeps only the low 32 bits of the seconds value.
                    val displayStrategy =
                        NavidAdConfig.DisplayStrategyConfig(
                            ds.type,
                            ds.interval?.inWholeSeconds?.toInt() ?: 5,
                            ds.initialDelay?.inWholeSeconds?.toInt() ?: 3,
                            ds.maxCount ?: 3,
                        )
                    // The selector map's keys are kept and each one is passed as that selector's
                    // id. The defaults are a 300-second selector timeout, a 10-second adapter load
                    // and 1000000-second banner intervals, roughly 11.6 days.
                    val adSelectors =
                        adUnit.adSelectorConfigs.mapValues { (id, sel) ->
                            NavidAdConfig.AdSelectorConfig(
                                id = id,
                                selectorTimeoutSecs = sel.selectorTimeout?.inWholeSeconds?.toInt() ?: 5 * 60,
                                adapterLoadTimeoutSecs = sel.adapterLoadTimeout?.inWholeSeconds?.toInt() ?: 10,
                                bannerReloadIntervalSecs = sel.bannerReloadInterval?.inWholeSeconds?.toInt() ?: 1000000,
                                bannerRefreshIntervalSecs = sel.bannerRefreshInterval?.inWholeSeconds?.toInt() ?: 1000000,
                                adAdapterConfigs = sel.activeAdapterConfigs.map { adapterConfig ->
                                    adapterConfig.toConfig()
                                },
                                stopConditions = sel.stopConditions.map { it.name },
                                blockConfig = sel.blockConfiguration?.activeItems?.map { blockItem ->
                                    NavidAdConfig.BlockItemConfig(
                                        mediationBlockId = blockItem.mediationBlockId,
                                        blockImplementationId = blockItem.blockImplementationId,
                                        adjustmentFactor = blockItem.adjustmentFactor,
                                        adAdapterConfigs = blockItem.activeAdAdapterConfigs.map { it.toConfig() }
                                    )
                                }?.let { NavidAdConfig.BlockConfig(it) },
                            )
                        }
                    // Retry defaults to 120 seconds, and loading on the first session defaults to
                    // off.
                    NavidAdConfig.AdUnitConfig(
                        id = adUnit.id,
                        type = type,
                        displayStrategy = displayStrategy,
                        adSelectors = adSelectors,
                        retryLoadIntervalSecs = adUnit.retryLoadInterval?.inWholeSeconds?.toInt() ?: 120,
                        loadOnFirstSession = adUnit.loadOnFirstSession ?: false,
                    )
                }
            return NavidAdConfig(
                adUnits = adUnitConfigs,
                configRefreshIntervalSecs = refreshSecs,
                configRetryIntervalSecs = retrySecs,
            )
        }

        // Per-adapter timeouts stay null when absent, unlike the selector-level ones. Missing
        // placements and customAgeSettings become empty maps, and a missing score becomes 0.0.
        private fun AdAdapterConfig.toConfig(): NavidAdConfig.AdAdapterConfig {
            return NavidAdConfig.AdAdapterConfig(
                sdkId = sdkId,
                adProviderId = adProviderId,
                factoryImplementation = factoryImplementation,
                creativeContentType = creativeContentType,
                isIba = isIba,
                adapterLoadTimeoutSecs = adapterLoadTimeout?.inWholeSeconds?.toInt(),
                adapterShowTimeoutSecs = adapterShowTimeout?.inWholeSeconds?.toInt(),
                bannerReloadTimeoutSecs = bannerReloadTimeout?.inWholeSeconds?.toInt(),
                bannerRefreshTimeoutSecs = bannerRefreshTimeout?.inWholeSeconds?.toInt(),
                filterList = filterList,
                placements = placements ?: emptyMap(),
                payload = payload,
                score = score ?: 0.0,
                expectedCpm = expectedCpm,
                valuationMethod = valuationMethod,
                tailMediationAdjustmentFactor = tailMediationAdjustmentFactor,
                adjustmentFactor = adjustmentFactor,
                priceTarget = priceTarget,
                isDataSharingAllowed = isDataSharingAllowed,
                adapterType = adapterType,
                customAgeSettings = customAgeSettings ?: emptyMap(),
            )
        }

        // Searches only the filtered units and returns the first match, or null if none matches.
        fun findAdUnitByType(type: AdInfo): AdUnit? {
            return adUnits.find { it.toAdInfo() == type }
        }

        // Rebuilt on every read, so each access allocates a fresh NavidAdConfig.
        val navidAdConfig: NavidAdConfig
            get() = buildNavidAdConfig()
    }
