/*
 * Builds one ad selector processor for each ad adapter on an ad unit. Two inputs pick the concrete
 * class: the processor type resolved from the adapter's configured factory implementation, and the
 * unit's AdType. The public methods match adapters to config entries by name and resolve a type.
 * They then dispatch through createAdProcessorForFormat to a per-format builder. That builder
 * wires in the adapter, the unit, the executor and storage controllers taken from the shared
 * registry. Banner, interstitial and rewarded accept every type. The other formats return null for
 * HB_PRE_LOADER and give HB_LOADER no pre-loader storage.
 */
package ad.selection

import ad.adapter.AdAdapter
import ad.kind.AdService
import ads.mediation.AdType
import ads.mediation.AdUnit2
import ads.registry.ControllerRegistry
import ads.selection2.AdSelectorProcessor
import ads.selection2.CommonAdLoader
import ads.selection2.HbLoaderAdLoader
import ads.selection2.HbPreLoaderAdLoader
import ads.selection2.HbRendererAdSelectorProcessor
import ads.selection2.TailMediationAdSelectorProcessor
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

/**
 * The registry is the only state. Every builder looks up each storage controller anew with the
 * processor's own ad unit, so a processor gets whatever the registry returns for that unit at
 * construction time.
 */
class AdProcessorFactory(
    private val adStorageControllerRegistry: ControllerRegistry
) {

    /**
     * Used for BANNER units. It never returns null because every processor type maps to a
     * processor. HB_LOADER and HB_PRE_LOADER both receive the registry's rewarded controller as
     * their pre-loader storage.
     */
    private fun createLoaderAdProcessor(
        processorType: AdSelectorProcessor.ProcessorType,
        adUnit: AdUnit2,
        adAdapter: AdAdapter,
        taskExecutorService: TaskExecutor
    ): AdSelectorProcessor = when (processorType) {
        // COMMON is the only type that gets just the unit's main storage controller; every other
        // type also receives the interstitial or rewarded controller.
        AdSelectorProcessor.ProcessorType.COMMON -> CommonAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        // In this builder HB_LOADER is wired with three storages: main, interstitial as
        // hbLoaderAdStorage and rewarded as preHbLoaderAdStorage.
        AdSelectorProcessor.ProcessorType.HB_LOADER -> HbLoaderAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            preHbLoaderAdStorage = adStorageControllerRegistry.getRewardedController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        // HB_PRE_LOADER takes the rewarded controller but no interstitial controller, the reverse
        // of HB_RENDERER and TAIL_MEDIATION.
        AdSelectorProcessor.ProcessorType.HB_PRE_LOADER -> HbPreLoaderAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            preHbLoaderAdStorage = adStorageControllerRegistry.getRewardedController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        // HB_RENDERER and TAIL_MEDIATION take the same arguments here and in every other
        // per-format builder; only the constructed class differs.
        AdSelectorProcessor.ProcessorType.HB_RENDERER -> HbRendererAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )
    }

    /**
     * Used for GAME_WALL_GRID units. It matches the native, splash, hot splash and MREC builders
     * branch for branch. The nullable return type exists only for the HB_PRE_LOADER branch.
     */
    private fun createIxbeNiaAdProcessor(
        processorType: AdSelectorProcessor.ProcessorType,
        adUnit: AdUnit2,
        adAdapter: AdAdapter,
        taskExecutorService: TaskExecutor
    ): AdSelectorProcessor? = when (processorType) {
        AdSelectorProcessor.ProcessorType.COMMON -> CommonAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        // preHbLoaderAdStorage is passed as null, so this HB_LOADER gets no rewarded controller
        // from the registry, unlike the banner, interstitial and rewarded builders.
        AdSelectorProcessor.ProcessorType.HB_LOADER -> HbLoaderAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            preHbLoaderAdStorage = null,
            taskExecutorService = taskExecutorService,
        )

        // Returning null makes the public methods drop this adapter. An adapter resolved to
        // HB_PRE_LOADER on a GAME_WALL_GRID unit therefore yields no processor.
        AdSelectorProcessor.ProcessorType.HB_PRE_LOADER -> null
        AdSelectorProcessor.ProcessorType.HB_RENDERER -> HbRendererAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )
    }

    /**
     * Used for INTERSTITIAL units. It is identical to the banner builder, so it never returns null
     * and both HB loader types receive the rewarded controller.
     */
    private fun createInterstitialAdProcessor(
        processorType: AdSelectorProcessor.ProcessorType,
        adUnit: AdUnit2,
        adAdapter: AdAdapter,
        taskExecutorService: TaskExecutor
    ): AdSelectorProcessor = when (processorType) {
        AdSelectorProcessor.ProcessorType.COMMON -> CommonAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        // Same wiring as the banner HB_LOADER, with the interstitial controller as
        // hbLoaderAdStorage and the rewarded controller as pre-loader storage.
        AdSelectorProcessor.ProcessorType.HB_LOADER -> HbLoaderAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            preHbLoaderAdStorage = adStorageControllerRegistry.getRewardedController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.HB_PRE_LOADER -> HbPreLoaderAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            preHbLoaderAdStorage = adStorageControllerRegistry.getRewardedController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.HB_RENDERER -> HbRendererAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )
    }

    /**
     * Used for NATIVE units. It differs from the banner, interstitial and rewarded builders in two
     * branches only. HB_LOADER gets no pre-loader storage, and HB_PRE_LOADER yields null.
     */
    private fun createNativeAdProcessor(
        processorType: AdSelectorProcessor.ProcessorType,
        adUnit: AdUnit2,
        adAdapter: AdAdapter,
        taskExecutorService: TaskExecutor
    ): AdSelectorProcessor? = when (processorType) {
        AdSelectorProcessor.ProcessorType.COMMON -> CommonAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        // getInterstitialController is called for a native unit too. Every format's HB_LOADER,
        // HB_RENDERER and TAIL_MEDIATION take that controller as hbLoaderAdStorage, whatever the
        // unit's AdType.
        AdSelectorProcessor.ProcessorType.HB_LOADER -> HbLoaderAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            preHbLoaderAdStorage = null,
            taskExecutorService = taskExecutorService,
        )

        // Besides a missing config entry, a null from this branch or its counterparts in the other
        // nullable builders is the only way a configured adapter ends up without a processor.
        AdSelectorProcessor.ProcessorType.HB_PRE_LOADER -> null
        AdSelectorProcessor.ProcessorType.HB_RENDERER -> HbRendererAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )
    }

    /**
     * Used for REWARDED units. It has the same branches as the banner and interstitial builders,
     * so every processor type produces a processor.
     */
    private fun createRewardedAdProcessor(
        processorType: AdSelectorProcessor.ProcessorType,
        adUnit: AdUnit2,
        adAdapter: AdAdapter,
        taskExecutorService: TaskExecutor
    ): AdSelectorProcessor = when (processorType) {
        AdSelectorProcessor.ProcessorType.COMMON -> CommonAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.HB_LOADER -> HbLoaderAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            preHbLoaderAdStorage = adStorageControllerRegistry.getRewardedController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        // The rewarded controller is requested with the same call that the banner and interstitial
        // builders make for their units.
        AdSelectorProcessor.ProcessorType.HB_PRE_LOADER -> HbPreLoaderAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            preHbLoaderAdStorage = adStorageControllerRegistry.getRewardedController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.HB_RENDERER -> HbRendererAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )
    }

    /**
     * Used for SPLASH units. It has the same wiring as the native builder, and HB_PRE_LOADER
     * yields null.
     */
    private fun createSplashAdProcessor(
        processorType: AdSelectorProcessor.ProcessorType,
        adUnit: AdUnit2,
        adAdapter: AdAdapter,
        taskExecutorService: TaskExecutor
    ): AdSelectorProcessor? = when (processorType) {
        AdSelectorProcessor.ProcessorType.COMMON -> CommonAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.HB_LOADER -> HbLoaderAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            preHbLoaderAdStorage = null,
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.HB_PRE_LOADER -> null
        AdSelectorProcessor.ProcessorType.HB_RENDERER -> HbRendererAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )
    }

    /**
     * Used for HOT_SPLASH units. It has the same branches as the splash builder, including null
     * for HB_PRE_LOADER.
     */
    private fun createHotSplashAdProcessor(
        processorType: AdSelectorProcessor.ProcessorType,
        adUnit: AdUnit2,
        adAdapter: AdAdapter,
        taskExecutorService: TaskExecutor
    ): AdSelectorProcessor? = when (processorType) {
        AdSelectorProcessor.ProcessorType.COMMON -> CommonAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.HB_LOADER -> HbLoaderAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            preHbLoaderAdStorage = null,
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.HB_PRE_LOADER -> null
        AdSelectorProcessor.ProcessorType.HB_RENDERER -> HbRendererAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )
    }

    /**
     * Dispatches on the unit's own AdType and passes processorType through unchanged. The when is
     * an expression with no else branch, so it must list every AdType value. A new AdType value
     * will not compile until a branch is added here.
     */
    private fun createAdProcessorForFormat(
        processorType: AdSelectorProcessor.ProcessorType,
        adUnit: AdUnit2,
        adAdapter: AdAdapter,
        taskExecutorService: TaskExecutor
    ): AdSelectorProcessor? = when (adUnit.adType) {
        // BANNER, INTERSTITIAL and REWARDED reach the builders that never return null. Every other
        // format may yield null, but only for HB_PRE_LOADER.
        AdType.BANNER -> {
            createLoaderAdProcessor(
                processorType = processorType,
                adUnit = adUnit,
                adAdapter = adAdapter,
                taskExecutorService = taskExecutorService,
            )
        }

        AdType.INTERSTITIAL -> {
            createInterstitialAdProcessor(
                processorType = processorType,
                adUnit = adUnit,
                adAdapter = adAdapter,
                taskExecutorService = taskExecutorService,
            )
        }

        AdType.REWARDED -> {
            createRewardedAdProcessor(
                processorType = processorType,
                adUnit = adUnit,
                adAdapter = adAdapter,
                taskExecutorService = taskExecutorService,
            )
        }

        AdType.NATIVE -> {
            createNativeAdProcessor(
                processorType = processorType,
                adUnit = adUnit,
                adAdapter = adAdapter,
                taskExecutorService = taskExecutorService,
            )
        }

        AdType.SPLASH -> {
            createSplashAdProcessor(
                processorType = processorType,
                adUnit = adUnit,
                adAdapter = adAdapter,
                taskExecutorService = taskExecutorService,
            )
        }

        AdType.HOT_SPLASH -> {
            createHotSplashAdProcessor(
                processorType = processorType,
                adUnit = adUnit,
                adAdapter = adAdapter,
                taskExecutorService = taskExecutorService,
            )
        }

        AdType.MREC -> {
            createMrecAdProcessor(
                processorType = processorType,
                adUnit = adUnit,
                adAdapter = adAdapter,
                taskExecutorService = taskExecutorService,
            )
        }

        // GAME_WALL_GRID goes to createIxbeNiaAdProcessor, which behaves like the native and MREC
        // builders.
        AdType.GAME_WALL_GRID -> {
            createIxbeNiaAdProcessor(
                processorType = processorType,
                adUnit = adUnit,
                adAdapter = adAdapter,
                taskExecutorService = taskExecutorService,
            )
        }
    }

    /**
     * Used for MREC units. It has the same branches as the native builder: null for HB_PRE_LOADER
     * and no pre-loader storage for HB_LOADER.
     */
    private fun createMrecAdProcessor(
        processorType: AdSelectorProcessor.ProcessorType,
        adUnit: AdUnit2,
        adAdapter: AdAdapter,
        taskExecutorService: TaskExecutor
    ): AdSelectorProcessor? = when (processorType) {
        AdSelectorProcessor.ProcessorType.COMMON -> CommonAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.HB_LOADER -> HbLoaderAdLoader(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            preHbLoaderAdStorage = null,
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.HB_PRE_LOADER -> null
        AdSelectorProcessor.ProcessorType.HB_RENDERER -> HbRendererAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )

        AdSelectorProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationAdSelectorProcessor(
            adAdapter = adAdapter,
            adUnit = adUnit,
            adStorage = adStorageControllerRegistry.getController(adUnit),
            hbLoaderAdStorage = adStorageControllerRegistry.getInterstitialController(
                adUnit
            ),
            taskExecutorService = taskExecutorService,
        )
    }

    /**
     * Maps the config's factoryImplementation string to a processor type through
     * AdService.fromName; how an unrecognised string is handled is decided there. Eight of the
     * twelve services collapse to COMMON. Only the three HB services and TM get specialised types.
     * With no else branch, every AdService value must be listed, so a new service fails to compile
     * until it is mapped here.
     */
    private fun resolveProcessorType(
        adAdapterConfig: NavidAdConfig.AdAdapterConfig
    ): AdSelectorProcessor.ProcessorType = when (AdService.fromName(adAdapterConfig.factoryImplementation)) {
        // These six and EXPRESS_SPLASH and NIMBUS below all map to COMMON, so splitting them into
        // separate branches does not change the result.
        AdService.DEFAULT,
        AdService.MEDIATION,
        AdService.OFFLINE,
        AdService.HB,
        AdService.S2S,
        AdService.DSP -> AdSelectorProcessor.ProcessorType.COMMON

        // These four mappings are one-to-one. The type keeps the service's name, except TM, which
        // becomes TAIL_MEDIATION.
        AdService.HB_LOADER -> AdSelectorProcessor.ProcessorType.HB_LOADER
        AdService.HB_RENDERER -> AdSelectorProcessor.ProcessorType.HB_RENDERER
        AdService.HB_PRE_LOADER -> AdSelectorProcessor.ProcessorType.HB_PRE_LOADER
        AdService.TM -> AdSelectorProcessor.ProcessorType.TAIL_MEDIATION
        AdService.EXPRESS_SPLASH -> AdSelectorProcessor.ProcessorType.COMMON
        AdService.NIMBUS -> AdSelectorProcessor.ProcessorType.COMMON
    }

    /**
     * Entry point for a selector config. It returns processors in the order of adAdapters. It
     * skips adapters with no config entry whose adProviderId equals their adapterName, and
     * adapters whose format rejects their type. Example: take adapters A, B and C on a NATIVE
     * unit. A's config resolves to HB_PRE_LOADER, B has no config and C's config resolves to
     * TAIL_MEDIATION. A gets null from the native builder and B is skipped at lookup. The result
     * is a one-element list holding C's TailMediationAdSelectorProcessor.
     */
    fun createAdProcessors(
        config: NavidAdConfig.AdSelectorConfig,
        adUnit: AdUnit2,
        adAdapters: List<AdAdapter>,
        taskExecutorService: TaskExecutor
    ): List<AdSelectorProcessor>? {
        // An empty adapter list returns null at once. This is the same value returned when
        // adapters exist but none produce a processor, so callers cannot tell the two cases apart.
        if (adAdapters.isEmpty()) return null

        // associateBy keeps the last entry for a repeated adProviderId, so a later duplicate
        // replaces an earlier one. Entries whose id matches no adapter name are never read.
        val adAdapterConfigsMap = config.adAdapterConfigs.associateBy { it.adProviderId }
        // mapNotNull removes both the early null for an unconfigured adapter and any null coming
        // back from a per-format builder.
        val adProcessors = adAdapters.mapNotNull { adAdapter ->
            val adAdapterConfig = adAdapterConfigsMap[adAdapter.adapterName]
                ?: return@mapNotNull null
            // The type is resolved per adapter, so adapters on the same unit can end up with
            // different processor classes.
            val processorType = resolveProcessorType(adAdapterConfig)

            createAdProcessorForFormat(
                processorType = processorType,
                adUnit = adUnit,
                adAdapter = adAdapter,
                taskExecutorService = taskExecutorService,
            )
        }
        // ifEmpty turns an all-skipped result into null, so a non-null return always holds at
        // least one processor.
        return adProcessors.ifEmpty { null }
    }

    /**
     * Same steps as createAdProcessors, but the adapter configs come from a block item config.
     * Given the same adapters and the same config entries, the two methods build the same
     * processor list.
     */
    fun createAdProcessorsFromConfig(
        config: NavidAdConfig.BlockItemConfig,
        adUnit: AdUnit2,
        adAdapters: List<AdAdapter>,
        taskExecutorService: TaskExecutor
    ): List<AdSelectorProcessor>? {
        // No adapters means null, as in createAdProcessors.
        if (adAdapters.isEmpty()) return null

        // A repeated adProviderId resolves to its last entry here as well.
        val adAdapterConfigsMap = config.adAdapterConfigs.associateBy { it.adProviderId }
        val adProcessors = adAdapters.mapNotNull { adAdapter ->
            val adAdapterConfig = adAdapterConfigsMap[adAdapter.adapterName]
                ?: return@mapNotNull null
            val processorType = resolveProcessorType(adAdapterConfig)

            createAdProcessorForFormat(
                processorType = processorType,
                adUnit = adUnit,
                adAdapter = adAdapter,
                taskExecutorService = taskExecutorService,
            )
        }
        // Null here also covers the case where every adapter was skipped or rejected.
        return adProcessors.ifEmpty { null }
    }
}
