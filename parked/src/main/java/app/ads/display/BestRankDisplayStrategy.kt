package app.ads.display

import ad.storage.AdStorageController
import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategies
import adstorage.AdStorage
import adstorage.AdStorages

/**
 * Reads the best-rank storage. Its name matches the "BEST_RANK" default the controller uses when
 * config names no strategy.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class BestRankDisplayStrategy(adStorageController: AdStorageController) :
    BaseDisplayStrategy(adStorageController) {

  override val name = AdDisplayStrategies.BEST_RANK

  override val adStorage: AdStorage = AdStorages.BEST_RANK
}
