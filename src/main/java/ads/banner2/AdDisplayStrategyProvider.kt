/*
 * Builds the display strategy for one ad unit from its config. It fetches that unit's controller
 * from the injected registry and passes it to BestRankBannerAd, together with the config's banner
 * retry interval and load counter limit.
 */
package ads.banner2

import ad.display.AdDisplayRegistry
import ad.display.AdDisplayStrategy
import ads.banner.BestRankBannerAd
import ads.mediation.AdUnit2
import ads.registry.ControllerRegistry
import adformat.siriusLogger as LogTags
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategies
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

class AdDisplayStrategyProvider(
    private val adStorageControllerRegistry: ControllerRegistry
) : AdDisplayRegistry {
    override fun createDisplayStrategy(
        adUnit: AdUnit2,
        displayStrategyConfig: NavidAdConfig.DisplayStrategyConfig
    ): AdDisplayStrategy? {
        val id = displayStrategyConfig.id
        // Only the BEST_RANK id builds a strategy. Any other id, including one fromName does not
        // match, returns null and is logged at info level.
        return if (AdDisplayStrategies.fromName(id) == AdDisplayStrategies.BEST_RANK) {
            // The controller is looked up again on every call. The arguments are positional: the
            // retry interval in seconds comes first, then the load counter limit.
            BestRankBannerAd(adStorageControllerRegistry.getController(adUnit),
                displayStrategyConfig.bannerRetryLoadIntervalSecs,
                displayStrategyConfig.bannerLoadCounterLimit).also {
                // The strategy is returned unchanged; it is only logged at debug level on the way
                // out.
                LogTags.debug("$adUnit DisplayRegistry getAdDisplayStrategy: $it")
            }
        } else {
            LogTags.info("${adUnit} DisplayRegistry getAdDisplayStrategy: null.")
            null
        }
    }
}
