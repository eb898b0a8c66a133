/*
 * Builds the selection strategy for a mediation type. createSelector looks up the unit's storage
 * controller, then picks one of four selector classes with a when over MediationType. The block
 * and hybrid branches also fetch a second storage controller, and the block branch builds its
 * blocks through MediationBlockFactory. Every branch passes the configured selector timeout and
 * the shared notification sender.
 */
package ad.selection

import ad.adapter.AdAdapterProvider
import ads.block.MediationBlockFactory
import ads.mediation.AdType
import ads.registry.ControllerRegistry
import app.ads.storage.AdStorageController
import app.rtb.notification.NotificationSender
import com.elvelin.inventory.navidad.core.common.TaskExecutor
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

internal class AdSelectorFactory(
    private val adStorageControllerRegistry: ControllerRegistry,
    private val rtbNotificationHandler: NotificationSender,
    private val adAdapterRegistry: AdAdapterProvider
) {
    fun createSelector(
        adSelector: MediationType,
        taskExecutorService: TaskExecutor,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        adSelectorConfig: NavidAdConfig.AdSelectorConfig,
        publisherAdConfig: AdUnitSpec,
        adSectorRegistry: SelectorProvider
    ): AdSelectionStrategy {
        val adUnit = publisherAdConfig.adUnit
        // This lookup uses getInterstitialController for every ad type, banner and rewarded units
        // included.
        val adStorageController: AdStorageController =
            adStorageControllerRegistry.getInterstitialController(adUnit)

        // The when is an expression with no else, so adding a MediationType value stops
        // compilation until a branch is added here.
        return when (adSelector) {
            MediationType.DYNAMIC_MEDIATION_01 ->
                DynamicMediationSelector(
                    adStorageController,
                    taskExecutorService,
                    adSelectorConfig.selectorTimeoutSecs,
                    rtbNotificationHandler
                )

            MediationType.BLOCK_MEDIATION_MAX_PRICE_01 -> {
                // Banner, interstitial and rewarded units get a second controller from
                // getRewardedController; any other ad type gets null.
                val preAdStorage: AdStorageController? =
                    when (adUnit.adType) {
                        AdType.BANNER, AdType.INTERSTITIAL, AdType.REWARDED ->
                            adStorageControllerRegistry.getRewardedController(adUnit)

                        else -> null
                    }

                BlockMediationSelector(
                    adStorageController,
                    preAdStorage,
                    rtbNotificationHandler,
                    MediationBlockFactory.createBlocks(
                        adUnitConfig,
                        adSelectorConfig,
                        publisherAdConfig,
                        adAdapterRegistry,
                        adSectorRegistry,
                        adSelector,
                        taskExecutorService
                    ),
                    taskExecutorService,
                    adSelectorConfig.selectorTimeoutSecs
                )
            }

            MediationType.HYBRID_MEDIATION_01 -> {
                val preAdStorage: AdStorageController? =
                    when (adUnit.adType) {
                        AdType.BANNER, AdType.INTERSTITIAL, AdType.REWARDED ->
                            adStorageControllerRegistry.getRewardedController(adUnit)

                        else -> null
                    }

                // Each hybrid selector gets its own new RtbTokenGenerator.
                BaseHybridMediation01AdSelector(
                    adStorageController,
                    preAdStorage,
                    taskExecutorService,
                    adSelectorConfig.selectorTimeoutSecs,
                    RtbTokenGenerator(),
                    rtbNotificationHandler
                )
            }

            MediationType.OPTIMIZED_HYBRID_MEDIATION_01 ->
                OptimizedHybridMediationSelector(
                    adStorageController,
                    taskExecutorService,
                    adSelectorConfig.selectorTimeoutSecs,
                    rtbNotificationHandler
                )
        }
    }

    companion object
}
