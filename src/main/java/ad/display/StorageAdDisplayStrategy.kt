package ad.display

import app.ads.storage.AdUnitResult
import app.ads.storage.AdStorageController
import androidx.annotation.RestrictTo
import app.sorting.TiebreakComparator

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class StorageAdDisplayStrategy(
    private val adStorageController: AdStorageController,
) : AdDisplayStrategy {

  abstract val storageStrategy: TiebreakComparator

  /**
   * Not cached: each read asks the storage controller again, so successive reads can differ.
   */
  override val adResult: AdUnitResult?
    get() = adStorageController.retrieveFirstAdResult(storageStrategy)
}
