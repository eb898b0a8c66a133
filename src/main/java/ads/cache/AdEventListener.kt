/*
 * Declares callbacks for an adapter's ad being cached, requested for show, earning revenue and
 * removed.
 */
package ads.cache

import ad.adapter.AdAdapter
import ads.pricing.AdCall
import android.app.Activity
import java.math.BigDecimal

/** Reports ad lifecycle events: cached, show requested, revenue, and removal. */
interface AdEventListener {
    fun onAdCached(adapter: AdAdapter)
    fun onAdShowRequested(activity: Activity?, contextProvider: DefaultAdLoader.ContextProvider?)
    /**
     * Revenue, extras and eCPM are nullable, so implementers must handle reports that lack them.
     */
    fun onRevenueReported(adapter: AdAdapter, adCall: AdCall, revenue: BigDecimal?, loadListener: AdLoadListener, extras: Map<String, Any?>?, ecpm: BigDecimal?)
    fun onAdRemoved(adapter: AdAdapter)
}
