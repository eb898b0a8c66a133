/*
 * Declares the contract every ad network adapter meets: settings and result properties read by
 * selection and tracking code, plus a lifecycle of load on the UI thread with a listener and
 * request context, then show on an activity, then cleanup. An adapter whose adapterFilter is
 * non-null counts as disabled.
 */
package ads.adapter

import android.app.Activity
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import ads.events.AdEventListener
import ads.selection.AdRequestContext
import ad.storage.AdResultState
import norbedex.AdapterFilter
import adunit.AdUnit
import com.elvelin.sirius.api.AdInfo
import settings.AdSettings

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface AdAdapter {
    val adSettings: AdSettings
    val adUnitId: String
    val networkName: String
    val adInfo: AdInfo
    val isLoaded: Boolean
    val state: AdapterContext
    val requestContext: AdRequestContext?
    val bidFloor: Double?
    val ecpm: Double?
    val revenue: Double?
    val loadTimeMillis: Long
    /**
     * Defaults to null, meaning not filtered; when an implementation returns a reason,
     * AdAdapterProvider drops the adapter and tracks the reason's filterReason string.
     */
    val adapterFilter: FilterReason?
        get() = null
    val impressions: List<AdResultState>?
    val trackingEvents: List<AdResultState>?
    val stringExtras: Map<String, String>
    val extras: Map<String, Any>

    fun setPriority(priority: Int)

    fun notifySelected(): AdEventListener

    fun updateRequestContext(requestContext: AdRequestContext?)

    fun cleanup()

    @UiThread
    fun load(
        listener: AdAdapterListener?,
        activity: Activity,
        requestContext: AdRequestContext
    )

    fun show(activity: Activity)

    fun createAdapterFor(adUnit: AdUnit): AdapterFilter?

    fun createLinkedAdapter(requestContext: AdRequestContext): AdapterFilter?

    enum class FilterReason(val message: String, val filterReason: String) {
        // message is the log text written when the adapter is skipped; filterReason is the short
        // value sent with the filtered-request telemetry event.
        CHILD_DIRECTED(
            "Adapter is disabled because the user is identified as child-directed.",
            "child-directed"
        );
    }
}
