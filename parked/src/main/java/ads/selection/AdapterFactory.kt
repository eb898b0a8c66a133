/*
 * Turns the ad adapters configured for one ad unit into pipeline processors, one per adapter that
 * has a matching adapter config entry. The public build methods index the config's adapter entries
 * by ad unit id and resolve each matched adapter's source type into a processor type. They then
 * dispatch on the ad unit's format to a per-format builder, which constructs the processor and
 * gives it the format controllers it needs from the AdControllerRegistry. The registry is the only
 * state held, and it is only read here. Adapters without a config entry, and format and type pairs
 * with no processor, are dropped, and an empty result comes back as null rather than as an empty
 * list.
 */
package ads.selection

import ad.pipeline.AdProcessor
import ad.pipeline.CommonProcessor
import ad.pipeline.HbLoaderProcessor
import ad.pipeline.HbPreLoaderProcessor
import ad.pipeline.HbRendererProcessor
import ad.pipeline.TailMediationProcessor
import ads.adapter.AdAdapter
import ads.registry.AdControllerRegistry
import ads.type.AdSourceType
import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import ads.unit.AdFormat
import ads.unit.AdUnit2

/**
 * Holds only the registry passed in. Every processor built here looks up its controllers in that
 * registry with the same AdUnit2 the processor is built for.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class AdapterFactory(
    private val adStorageControllerRegistry: AdControllerRegistry
) {
    /**
     * Builds the processor for banner units. Each of the five processor types gets a processor, so
     * the result is never null. HB_LOADER also receives the unit's interstitial and rewarded
     * controllers, HB_PRE_LOADER the rewarded one, and HB_RENDERER and TAIL_MEDIATION the
     * interstitial one.
     */
    private fun createBannerSelector(
        selectorType: AdProcessor.ProcessorType,
        adUnit: AdUnit2,
        platformAdapter: AdAdapter,
        gameScope: TaskExecutor,
    ): AdProcessor {
        // The when is an expression over an enum, so it must be exhaustive. Adding a ProcessorType
        // value stops this and every other per-format builder from compiling until each one
        // handles it.
        return when (selectorType) {
            // COMMON needs only the unit's own format controller. This branch is identical in all
            // eight per-format builders.
            AdProcessor.ProcessorType.COMMON -> CommonProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                gameScope = gameScope
            )
            // Banner passes the real rewarded controller here. Native, splash, hot splash, MREC
            // and game wall grid pass null for it instead.
            AdProcessor.ProcessorType.HB_LOADER -> HbLoaderProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                rewardedFormatController = adStorageControllerRegistry.getRewardedController(adUnit),
                gameScope = gameScope
            )
            // Banner, interstitial and rewarded are the only formats that build an
            // HbPreLoaderProcessor. The other five formats return null for this type.
            AdProcessor.ProcessorType.HB_PRE_LOADER -> HbPreLoaderProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                rewardedFormatController = adStorageControllerRegistry.getRewardedController(adUnit),
                gameScope = gameScope
            )
            // HB_RENDERER and TAIL_MEDIATION get the same arguments in every format builder: the
            // unit's own controller plus its interstitial controller.
            AdProcessor.ProcessorType.HB_RENDERER -> HbRendererProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )

            AdProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )
        }
    }

    /**
     * Builder for AdFormat.GAME_WALL_GRID units. It matches the native, splash, hot splash and
     * MREC builders branch for branch, so it has a nullable return type.
     */
    private fun createIxbeNiaSelector(
        selectorType: AdProcessor.ProcessorType,
        adUnit: AdUnit2,
        platformAdapter: AdAdapter,
        gameScope: TaskExecutor,
    ): AdProcessor? {
        return when (selectorType) {
            AdProcessor.ProcessorType.COMMON -> CommonProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                gameScope = gameScope
            )
            // The rewarded controller is null, so the loader for this format is built without one,
            // whatever the registry holds for the unit.
            AdProcessor.ProcessorType.HB_LOADER -> HbLoaderProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                rewardedFormatController = null,
                gameScope = gameScope
            )
            // There is no pre-loader for this format. The null passes out through createForAdUnit,
            // and mapNotNull in the build methods drops that adapter, so a config entry with this
            // source type yields no processor and raises no error.
            AdProcessor.ProcessorType.HB_PRE_LOADER -> null
            AdProcessor.ProcessorType.HB_RENDERER -> HbRendererProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )

            AdProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )
        }
    }

    /**
     * Builds the processor for interstitial units, with the same branches and arguments as the
     * banner builder. Every processor type is supported, so the result is non-null.
     */
    private fun createInterstitialSelector(
        selectorType: AdProcessor.ProcessorType,
        adUnit: AdUnit2,
        platformAdapter: AdAdapter,
        gameScope: TaskExecutor,
    ): AdProcessor {
        return when (selectorType) {
            AdProcessor.ProcessorType.COMMON -> CommonProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_LOADER -> HbLoaderProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                rewardedFormatController = adStorageControllerRegistry.getRewardedController(adUnit),
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_PRE_LOADER -> HbPreLoaderProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                rewardedFormatController = adStorageControllerRegistry.getRewardedController(adUnit),
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_RENDERER -> HbRendererProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )

            AdProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )
        }
    }

    /**
     * Builds the processor for native units, with the same shape as the game wall grid builder. It
     * returns null only for HB_PRE_LOADER.
     */
    private fun createNativeSelector(
        selectorType: AdProcessor.ProcessorType,
        adUnit: AdUnit2,
        platformAdapter: AdAdapter,
        gameScope: TaskExecutor,
    ): AdProcessor? {
        return when (selectorType) {
            AdProcessor.ProcessorType.COMMON -> CommonProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_LOADER -> HbLoaderProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                rewardedFormatController = null,
                gameScope = gameScope
            )
            // Example: a native unit whose matching config resolves to HB_PRE_LOADER gets nothing
            // from that adapter. If it is the only adapter, buildSelectors returns null.
            AdProcessor.ProcessorType.HB_PRE_LOADER -> null
            AdProcessor.ProcessorType.HB_RENDERER -> HbRendererProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )

            AdProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )
        }
    }

    /**
     * Builds the processor for rewarded units. Every type is supported, with the same arguments as
     * the banner and interstitial builders, including the rewarded controller for both HB loader
     * types.
     */
    private fun createRewardedSelector(
        selectorType: AdProcessor.ProcessorType,
        adUnit: AdUnit2,
        platformAdapter: AdAdapter,
        gameScope: TaskExecutor,
    ): AdProcessor {
        return when (selectorType) {
            AdProcessor.ProcessorType.COMMON -> CommonProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_LOADER -> HbLoaderProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                rewardedFormatController = adStorageControllerRegistry.getRewardedController(adUnit),
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_PRE_LOADER -> HbPreLoaderProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                rewardedFormatController = adStorageControllerRegistry.getRewardedController(adUnit),
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_RENDERER -> HbRendererProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )

            AdProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )
        }
    }

    /**
     * Builds the processor for splash units. The result is nullable and is null only for
     * HB_PRE_LOADER, and HB_LOADER gets no rewarded controller.
     */
    private fun createSplashSelector(
        selectorType: AdProcessor.ProcessorType,
        adUnit: AdUnit2,
        platformAdapter: AdAdapter,
        gameScope: TaskExecutor,
    ): AdProcessor? {
        return when (selectorType) {
            AdProcessor.ProcessorType.COMMON -> CommonProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_LOADER -> HbLoaderProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                rewardedFormatController = null,
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_PRE_LOADER -> null
            AdProcessor.ProcessorType.HB_RENDERER -> HbRendererProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )

            AdProcessor.ProcessorType.TAIL_MEDIATION ->

                TailMediationProcessor(
                    platformAdapter = platformAdapter,
                    adUnit = adUnit,
                    adFormatController = adStorageControllerRegistry.getController(adUnit),
                    interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                    gameScope = gameScope
                )
        }
    }

    /**
     * Builds the processor for hot splash units, branch for branch the same as the splash builder.
     */
    private fun createHotSplashSelector(
        selectorType: AdProcessor.ProcessorType,
        adUnit: AdUnit2,
        platformAdapter: AdAdapter,
        gameScope: TaskExecutor,
    ): AdProcessor? {
        return when (selectorType) {
            AdProcessor.ProcessorType.COMMON -> CommonProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_LOADER -> HbLoaderProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                rewardedFormatController = null,
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_PRE_LOADER -> null
            AdProcessor.ProcessorType.HB_RENDERER -> HbRendererProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope,
            )

            AdProcessor.ProcessorType.TAIL_MEDIATION ->

                TailMediationProcessor(
                    platformAdapter = platformAdapter,
                    adUnit = adUnit,
                    adFormatController = adStorageControllerRegistry.getController(adUnit),
                    interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                    gameScope = gameScope
                )
        }
    }

    /**
     * Builds the processor for MREC units, branch for branch the same as the native builder.
     */
    private fun createMrecSelector(
        selectorType: AdProcessor.ProcessorType,
        adUnit: AdUnit2,
        platformAdapter: AdAdapter,
        gameScope: TaskExecutor,
    ): AdProcessor? {
        return when (selectorType) {
            AdProcessor.ProcessorType.COMMON -> CommonProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_LOADER -> HbLoaderProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                rewardedFormatController = null,
                gameScope = gameScope
            )
            AdProcessor.ProcessorType.HB_PRE_LOADER -> null
            AdProcessor.ProcessorType.HB_RENDERER -> HbRendererProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )

            AdProcessor.ProcessorType.TAIL_MEDIATION -> TailMediationProcessor(
                platformAdapter = platformAdapter,
                adUnit = adUnit,
                adFormatController = adStorageControllerRegistry.getController(adUnit),
                interstitialFormatController = adStorageControllerRegistry.getInterstitialController(adUnit),
                gameScope = gameScope
            )
        }
    }

    /**
     * Picks the builder from the ad unit's format, not from the adapter. All adapters handled in
     * one build call therefore go through the same format builder and differ only in processor
     * type. The when is exhaustive over AdFormat, so a new format must be routed here before this
     * compiles.
     */
    private fun createForAdUnit(
        selectorType: AdProcessor.ProcessorType,
        adUnit: AdUnit2,
        platformAdapter: AdAdapter,
        gameScope: TaskExecutor
    ): AdProcessor? {
        return when (adUnit.format) {
            AdFormat.BANNER -> createBannerSelector(selectorType, adUnit, platformAdapter, gameScope)
            AdFormat.INTERSTITIAL -> createInterstitialSelector(
                selectorType,
                adUnit,
                platformAdapter,
                gameScope
            )
            AdFormat.REWARDED -> createRewardedSelector(selectorType, adUnit, platformAdapter, gameScope)
            AdFormat.NATIVE -> createNativeSelector(selectorType, adUnit, platformAdapter, gameScope)
            AdFormat.SPLASH -> createSplashSelector(selectorType, adUnit, platformAdapter, gameScope)
            AdFormat.HOT_SPLASH -> createHotSplashSelector(selectorType, adUnit, platformAdapter, gameScope)
            AdFormat.MREC -> createMrecSelector(selectorType, adUnit, platformAdapter, gameScope)
            // GAME_WALL_GRID units are handled by createIxbeNiaSelector.
            AdFormat.GAME_WALL_GRID -> createIxbeNiaSelector(selectorType, adUnit, platformAdapter, gameScope)
        }
    }

    /**
     * Maps the config's source type onto one of five processor types. Only HB_LOADER, HB_RENDERER,
     * HB_PRE_LOADER and TM get a processor of their own, and the other eight source types fall
     * back to COMMON.
     */
    private fun resolveSelectorType(adapterConfig: NavidAdConfig.AdapterConfig): AdProcessor.ProcessorType {
        // The raw sourceType is converted by AdSourceType.fromValue, so what an unrecognised value
        // produces is decided there. The when below must list every AdSourceType value to compile.
        return when (AdSourceType.fromValue(adapterConfig.sourceType)) {
            AdSourceType.DEFAULT -> AdProcessor.ProcessorType.COMMON
            AdSourceType.HB_LOADER -> AdProcessor.ProcessorType.HB_LOADER
            AdSourceType.HB_RENDERER -> AdProcessor.ProcessorType.HB_RENDERER
            AdSourceType.HB_PRE_LOADER -> AdProcessor.ProcessorType.HB_PRE_LOADER
            AdSourceType.MEDIATION -> AdProcessor.ProcessorType.COMMON
            AdSourceType.TM -> AdProcessor.ProcessorType.TAIL_MEDIATION
            AdSourceType.OFFLINE -> AdProcessor.ProcessorType.COMMON
            AdSourceType.EXPRESS_SPLASH -> AdProcessor.ProcessorType.COMMON
            // Example: a config with source type HB maps to COMMON, so the adapter gets a
            // CommonProcessor with only the unit's own controller, not an HbLoaderProcessor.
            AdSourceType.HB -> AdProcessor.ProcessorType.COMMON
            AdSourceType.S2S -> AdProcessor.ProcessorType.COMMON
            AdSourceType.DSP -> AdProcessor.ProcessorType.COMMON
            AdSourceType.NIMBUS -> AdProcessor.ProcessorType.COMMON
        }
    }

    /**
     * Builds one processor per adapter that has a matching entry in config.adapterConfigs, in
     * adapter order. The result is null when the adapter list is empty or when no adapter yields a
     * processor, so callers get either null or a non-empty list.
     */
    fun buildSelectors(
        config: NavidAdConfig.AdConfigBase,
        adUnit: AdUnit2,
        adAdapters: List<AdAdapter>,
        taskExecutorService: TaskExecutor
    ): List<AdProcessor>? {
        // Returning early gives empty input the same result as input where nothing matches: null
        // in both cases.
        if (adAdapters.isEmpty()) return null
        // associateBy keeps the last entry for a repeated adUnitId, so of two config entries for
        // the same adapter, the later one in the list decides its type.
        val adUnitToAdapterConfig = config.adapterConfigs.associateBy { it.adUnitId }
        // Example: adapters a, b and c, with configs only for a and c, where c resolves to
        // HB_PRE_LOADER on a native unit, give a one-element list holding a's processor. Without
        // a's config the list would be empty, so null is returned.
        return adAdapters.mapNotNull { platformAdapter ->
            val adapterConfig = adUnitToAdapterConfig[platformAdapter.adUnitId] ?: return@mapNotNull null
            val selectorType = resolveSelectorType(adapterConfig)
            // Every processor gets the same adUnit and executor. Only platformAdapter and the
            // resolved type vary between the processors of one call.
            createForAdUnit(selectorType, adUnit, platformAdapter, taskExecutorService)
        }.takeIf { it.isNotEmpty() }
    }

    /**
     * Same steps as buildSelectors, but takes an AdConfigGroup instead of an AdConfigBase. Both
     * read only adapterConfigs, so a change to the matching or dispatch logic has to be made in
     * both methods.
     */
    fun buildSelectorsForConfig(
        config: NavidAdConfig.AdConfigGroup,
        adUnit: AdUnit2,
        adAdapters: List<AdAdapter>,
        taskExecutorService: TaskExecutor
    ): List<AdProcessor>? {
        if (adAdapters.isEmpty()) return null
        // For a repeated adUnitId, the last config entry wins, as in buildSelectors.
        val configMap = config.adapterConfigs.associateBy { it.adUnitId }
        return adAdapters.mapNotNull { adapter ->
            val current = configMap[adapter.adUnitId] ?: return@mapNotNull null
            val strategy = resolveSelectorType(current)
            // A null from createForAdUnit, for a pre-loader on a format without one, drops this
            // adapter in the same way a missing config entry does.
            createForAdUnit(strategy, adUnit, adapter, taskExecutorService)
        }.takeIf { it.isNotEmpty() }
    }
}
