/*
 * Banner strategy reporting the BEST_RANK display strategy name and PriceComparator as its storage
 * tiebreak, passing retry and load-limit settings unchanged to the base loader.
 */
package ads.banner

import app.ads.storage.AdStorageController
import app.sorting.PriceComparator
import app.sorting.TiebreakComparator
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategies

internal class BestRankBannerAd(
    adStorageController: AdStorageController,
    bannerRetryLoadIntervalSecs: Int,
    bannerLoadCounterLimit: Int
) : BannerLoaderBase(adStorageController, bannerRetryLoadIntervalSecs, bannerLoadCounterLimit) {

    /**
     * Fixed values; the getters return the same instances each time.
     */
    private val displayStrategy = AdDisplayStrategies.BEST_RANK
    override val name: AdDisplayStrategies
        get() = displayStrategy

    private val reloadPolicy: TiebreakComparator = PriceComparator
    override val storageStrategy: TiebreakComparator
        get() = reloadPolicy
}
