package app.ads.display

import ad.storage.AdResult
import ad.storage.AdStorageController
import androidx.annotation.RestrictTo
import adstorage.AdStorage

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class BaseDisplayStrategy(
    private val adStorageController: AdStorageController,
) : AdDisplayStrategy {

  abstract val adStorage: AdStorage

  /**
   * Not cached: each read asks the storage controller again, so successive reads can differ.
   */
  override val adResult: AdResult?
    get() = adStorageController.retrieveFirstAdResult(adStorage)
}
