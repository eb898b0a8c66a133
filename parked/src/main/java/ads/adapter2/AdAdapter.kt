package ads.adapter2

import ad.adapter.ActivityAdapterInitializer
import ad.adapter.AdShowCallback
import ad.adapter.CreationContext
import ad.adapter.RuntimeAdAdapter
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
) : RuntimeAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), ActivityAdapterInitializer {

    /**
     * A new context is built on each read, taking the current provider network and unit name.
     */
    public override val adapterInfo: AdapterFilterContext
        get() = adapterFilterContext { applyAdapterFilter(newFilter = this@AdAdapter, holder = this) }

    public open fun startLoad() {
        filterConfig.setEnabled(true)
        // The loaded notice is posted rather than called directly, so telemetry receives it after
        // the filter is enabled and after startLoad returns.
        mainThreadDispatcher.post {
            notifyLoaded(m = this@AdAdapter)
        }
    }

    public override fun attach(activity: Activity, adAdapterShowCallback: AdShowCallback) {
        mainThreadDispatcher.verify()
        // The callback is registered before showInActivity, so events raised while showing reach
        // it.
        setAdEventListener(adAdapterShowCallback)
        showInActivity(activity = activity)
    }

    /** Shows the ad in [activity]. */
    public abstract fun showInActivity(activity: Activity)

    public companion object {
        private inline fun applyAdapterFilter(newFilter: AdAdapter, holder: AdapterFilterContextBuilder) {
            holder.providerNetwork = newFilter.dataCollector.config.providerNetwork
            holder.adUnit = newFilter.dataCollector.config.unit.name
        }

        private inline fun notifyLoaded(m: AdAdapter) {
            m.telemetry.onAdapterLoaded(action = m)
        }
    }
}
