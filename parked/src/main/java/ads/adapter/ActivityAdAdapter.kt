/*
 * Base class for ad adapters that show their ad in an Activity. It builds its filter context from
 * the provider network and ad unit id in the adapter config. On attach it checks that it is on the
 * main thread, stores the show listener, and then passes the Activity to the subclass's showAd.
 */
package ads.adapter

import ad.adapter.ActivityAdapterInitializer
import ad.adapter.AdEventListener
import ad.adapter.CreationContext
import ad.callback.AdAdapterCallbackDispatcher
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import android.app.Activity
import app.ads2.AppService

internal abstract class ActivityAdAdapter(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : ad.adapter.BaseAdAdapter(
    creationContext,
    appServices,
    adAdapterCallbackDispatcher
), ActivityAdapterInitializer {

    override fun getAdapterInfo(): AdapterFilterContext {
        return adapterFilterContext {
            setProviderNetwork(dataCollector.adapterConfig.providerNetwork)
            setAdUnit(dataCollector.adapterConfig.adUnit.id)
        }
    }

    override fun attach(
        activity: Activity,
        adAdapterShowCallback: ad.adapter.AdEventListener
    ) {
        mainThreadDispatcher.checkMainThread()
        // The listener is stored before showAd runs, so a subclass can already use it inside
        // showAd.
        adEventListener = adAdapterShowCallback
        showAd(activity)
    }

    abstract fun showAd(activity: Activity)
}
