package ad.adapter

import android.app.Activity
import ads.events.AdEventListener
import ads.mediation.AdUnit2
import adapter.filter.AdapterFilterContext
import adapter.filters.AdapterFilter
import app.ads.storage.AdResultState
import ad.selection.AdRequestContext
import com.elvelin.sirius.api.AdInfo

/**
 * Interface representing a partner source of ads.
 */
interface AdAdapter {
    /**
     * The display name of the adapter partner.
     */
    val partnerName: String

    val adapterName: String

    val dataCollector: CreationContext

    /**
     * Facility for delivering lifecycle and telemetry data.
     */
    val telemetry: AdEventListener

    val isLoaded: Boolean

    val adapterInfo: AdapterFilterContext

    val extras: Map<String, String>
    val score: Double?

    val localExtras: Map<String, Any>

    val firstScore: Double?

    val secondScore: Double?

    val bids: List<AdResultState>?

    var requestContext: AdRequestContext?

    val rewardedRequests: List<AdResultState>?

    fun setLoadState(state: Int)

    fun cancel()

    /**
     * The request context is passed again at show time rather than only read from the
     * requestContext property.
     */
    fun show(listener: AdAdapterListener?, activity: Activity, requestContext: AdRequestContext)

    fun createRequestLoaderResult(requestContext: AdRequestContext): AdapterFilter?

    fun createLoaderResult(adUnit: AdUnit2): AdapterFilter?

    val loadTimestamp: Long

    val adInfo: AdInfo

    fun onActivityResumed(activity: Activity)
    
    /**
     * A non-null reason makes DefaultAdAdapterProvider skip the adapter. message goes to the log,
     * and filterReason is the short code sent in the filtered-request telemetry event.
     */
    enum class AdapterFilterReason(val message: String, val filterReason: String) {
        CHILD_DIRECTED("Adapter is disabled because the user is identified as child-directed.", "child-directed")
    }

    /**
     * Reason why this adapter is filtered out, or `null` if it is not filtered.
     */
    fun getFilterReason(): AdapterFilterReason? = null

}
