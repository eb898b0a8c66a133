package ads.adapter

import ad.adapter.ActivityAdapterInitializer
import ad.adapter.AdEventListener
import ad.adapter.BaseAdAdapter
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import android.app.Activity
import com.elvelin.inventory.api.core.AdIconData

/**
 * Icon ad adapter whose ad is shown through an Activity. Filter info and attach follow the same
 * steps as ActivityAdAdapter.
 */
internal abstract class IconAdAdapter protected constructor() : BaseAdAdapter(null, null, null), ActivityAdapterInitializer {
    override fun getAdapterInfo(): AdapterFilterContext {
        return adapterFilterContext {
            setProviderNetwork(dataCollector.adapterConfig.providerNetwork)
            setAdUnit(dataCollector.adapterConfig.adUnit.id)
        }
    }

    override fun attach(
        activity: Activity,
        adAdapterShowCallback: AdEventListener
    ) {
        // The listener must be set before showAd so events raised while showing reach it.
        mainThreadDispatcher.checkMainThread()
        adEventListener = adAdapterShowCallback
        showAd(activity)
    }

    protected abstract fun showAd(activity: Activity)

    /**
     * Null when no icon data is available.
     */
    abstract val iconData: AdIconData?
}
