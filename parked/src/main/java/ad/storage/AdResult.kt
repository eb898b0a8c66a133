/*
 * Wraps one AdAdapter with a mutable lifecycle state and the interval it was shown. Showability
 * and blocking are true when the adapter's impressions or trackingEvents collection contains the
 * current state, and false when that collection is null; updateShownTimeInterval stores the
 * interval and moves the result to EXPIRED.
 */
package ad.storage

import ads.adapter.AdAdapter
import androidx.annotation.RestrictTo
import java.math.BigDecimal
import log.Logger

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
open class AdResult(
	open val adAdapter: AdAdapter
) {

	val price: BigDecimal? = null

	var shownTimeInterval: Long = 0
		protected set
	/**
	 * Starts READY; AdStorageControllerImpl assigns later states directly.
	 */
	var state: AdResultState = AdResultState.READY

	val isBlocked: Boolean
		get() = adAdapter.trackingEvents?.contains(state) ?: false

	open fun updateShownTimeInterval(timeInterval: Long) {
		Logger.info("${adAdapter.adUnitId} updateShownTimeInterval(timeInterval) - Entry")
		state = AdResultState.EXPIRED
		shownTimeInterval = timeInterval
		Logger.info("${adAdapter.adUnitId} updateShownTimeInterval() - Exit($state)")
	}

	val isShowable: Boolean
		get() = adAdapter.impressions?.contains(state) ?: false

	override fun toString(): String {
		return "AdUnitResult(adProviderId=" + adAdapter.adUnitId +
				", state=" + state.name +
				", shownTimeInterval=" + shownTimeInterval + ")"
	}
}
