package ads.banner2

import ads.banner.BannerAdAdapter
import app.ads.storage.AdResultState
import app.ads.storage.AdUnitResult
import adformat.siriusLogger as LogTags

/**
 * Result of a loaded banner adapter that records how long it was shown.
 */
class ShownTimeTracker(
    override val adAdapter: BannerAdAdapter
) : AdUnitResult(adAdapter) {
    /**
     * Stores the shown-time interval for this adapter result and marks it as completed.
     */
    override fun updateShownTimeInterval(shownTimeInterval: Long) {
        LogTags.info(adAdapter.adapterName + " updateShownTimeInterval($shownTimeInterval) - Entry")

        // The interval is stored before the state becomes COMPLETED, so the exit log reports the
        // completed state with the interval already set.
        this.shownTimeInterval = shownTimeInterval

        state = AdResultState.COMPLETED
        LogTags.info(
            adAdapter.adapterName
                    + " updateShownTimeInterval() - Exit("
                    + state
                    + ")"
        )
    }

  /**
   * Both getters read through the adapter on each call rather than from a stored value.
   */
  val shownAt: Long get() = adAdapter.displayDurationMillis
  val lastShownAt: Long get() = adAdapter.cacheLifetimeMillis
}
