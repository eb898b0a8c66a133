package ads.banner2

import ads.banner.BannerAdAdapter
import app.ads.storage.AdResultState
import app.ads.storage.AdUnitResult
import logging.LogTags

/**
 * Result of a loaded banner adapter that records how long it was shown.
 */
internal class ShownTimeTracker(
    private val adAdapter: BannerAdAdapter
) : AdUnitResult<BannerAdAdapter>(adAdapter) {
    /**
     * Stores the shown-time interval for this adapter result and marks it as completed.
     */
    override fun updateShownTimeInterval3(shownTimeInterval: Long) {
        LogTags.info(getAdAdapter().getAdapterName() + " updateShownTimeInterval($shownTimeInterval) - Entry")

        // The interval is stored before the state becomes COMPLETED, so the exit log reports the
        // completed state with the interval already set.
        setShownTimeInterval(shownTimeInterval)

        setState(AdResultState.COMPLETED)
        LogTags.info(
            getAdAdapter().getAdapterName()
                    + " updateShownTimeInterval() - Exit("
                    + getState()
                    + ")"
        )
    }

  override fun getAdAdapter(): BannerAdAdapter = adAdapter
  /**
   * Both getters read through the adapter on each call rather than from a stored value.
   */
  fun getShownAt(): Long = getAdAdapter().getDisplayDurationMillis()
  fun getLastShownAt(): Long = getAdAdapter().getCacheLifetimeMillis()
}
