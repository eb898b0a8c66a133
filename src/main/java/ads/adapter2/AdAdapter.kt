package ads.adapter2

import ad.adapter.ActivityAdapterInitializer
import ad.adapter.AdEventListener as AdShowCallback
import ad.adapter.BaseAdAdapter
import ad.adapter.CreationContext
import adapter.filter.AdapterFilterContext
import adapter.filter.AdapterFilterContextBuilder
import adapter.filter.adapterFilterContext
import android.app.Activity
import app.ads2.AppService
import ads.events.AdEventListener

/**
 * Base adapter for ads that are shown in an [Activity].
 */
public abstract class AdAdapter(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), ActivityAdapterInitializer {

    /**
     * A new context is built on each read, taking the current provider network and unit name.
     */
    public override val adapterInfo: AdapterFilterContext
        get() = adapterFilterContext { applyAdapterFilter(newFilter = this@AdAdapter, holder = this) }

    public open fun startLoad() {
        filterConfig.testVerifySdk = true
        // The reward notice is posted rather than called directly, so telemetry receives it after
        // the filter is enabled and after startLoad returns.
        mainThreadDispatcher.runOnMainThread {
            notifyLoaded(m = this@AdAdapter)
        }
    }

    public override fun attach(activity: Activity, adAdapterShowCallback: AdShowCallback) {
        mainThreadDispatcher.checkMainThread()
        // The callback is registered before showInActivity, so events raised while showing reach
        // it.
        setAdEventListener(adAdapterShowCallback)
        showInActivity(activity = activity)
    }

    /** Shows the ad in [activity]. */
    public abstract fun showInActivity(activity: Activity)

    public companion object {
        private inline fun applyAdapterFilter(newFilter: AdAdapter, holder: AdapterFilterContextBuilder) {
            holder.setProviderNetwork(newFilter.dataCollector.common.adNetworkName)
            holder.setAdUnit(newFilter.dataCollector.common.adUnit.unitId)
        }

        private inline fun notifyLoaded(m: AdAdapter) {
            m.telemetry.onAdClicked(m)
        }
    }
}
