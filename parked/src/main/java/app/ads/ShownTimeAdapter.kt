/*
 * Wraps a banner ad as an ad result. Recording a shown-time interval also marks the result
 * COMPLETED, and the two getters return the adapter's retryDelay and cacheTime.
 */
package app.ads

import adbanner.BannerAd
import ad.storage.AdResult
import ad.storage.AdResultState
import androidx.annotation.RestrictTo
import app.logtags.LogTags

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ShownTimeAdapter(
    override val adAdapter: BannerAd,
) : AdResult(adAdapter) {
    override fun updateShownTimeInterval(interval: Long) {
        LogTags.debugLog.info("${adAdapter.adUnitId} updateShownTimeInterval($interval) - Entry")
        shownTimeInterval = interval
        state = AdResultState.COMPLETED
        LogTags.debugLog.info("${adAdapter.adUnitId} updateShownTimeInterval() - Exit($state)")
    }

    fun getStartTime(): Long = adAdapter.retryDelay

    fun getEndTime(): Long = adAdapter.cacheTime
}
