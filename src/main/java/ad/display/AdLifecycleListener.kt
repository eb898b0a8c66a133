package ad.display

import java.math.BigDecimal

/**
 * Lifecycle notifications from display back to the ad loader, keyed by the adapter's provider id.
 */
interface AdLifecycleListener {
    fun onAdReady()

    fun onAdDismissedOrHidden(adProviderId: String)

    fun onAdShownNotify(adProviderId: String)

    fun onAdShowRequested(adProviderId: String, onProcessed: (Boolean) -> Unit)

    fun onAdShowFailedNotify(adProviderId: String)

    fun onAdRevenueNotify(adProviderId: String, revenue: BigDecimal)
}
