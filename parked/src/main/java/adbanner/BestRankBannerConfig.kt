/*
 * Pairs the banner display strategy with the BEST_RANK display strategy and the fixed
 * BidStrategies.X bid strategy, and passes the storage controller, retry interval and load limit
 * unchanged to BannerDisplayStrategy.
 */
package adbanner

import ad.storage.AdStorageController
import androidx.annotation.RestrictTo
import ads.bidstrategy.BidStrategies
import ads.bidstrategy.BidStrategy
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategies

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class BestRankBannerConfig(
        adStorageController: AdStorageController,
        bannerRetryLoadIntervalSecs: Int,
        bannerLoadCounterLimit: Int
) : BannerDisplayStrategy(adStorageController, bannerRetryLoadIntervalSecs, bannerLoadCounterLimit){
    private val displayStrategy = AdDisplayStrategies.BEST_RANK
    private val bidStrategy = BidStrategies.X

    /**
     * The bid strategy is what this class reports as its ad storage.
     */
    override fun getAdStorage(): BidStrategy = bidStrategy

    override fun getName(): AdDisplayStrategies = displayStrategy
}
