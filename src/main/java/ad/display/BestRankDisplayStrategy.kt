package ad.display

import app.ads.storage.AdStorageController
import androidx.annotation.RestrictTo
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategies
import app.sorting.PriceComparator
import app.sorting.TiebreakComparator

/**
 * Reads the storage ranked best first. Its name matches the "BEST_RANK" default the controller
 * uses when config names no strategy.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class BestRankDisplayStrategy(adStorageController: AdStorageController) :
    StorageAdDisplayStrategy(adStorageController) {

  override val name = AdDisplayStrategies.BEST_RANK

  override val storageStrategy: TiebreakComparator = PriceComparator
}
