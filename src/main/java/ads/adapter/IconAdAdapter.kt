/*
 * Base class for icon ad adapters that are shown in an Activity. It builds its filter context from
 * the common data's network name and ad unit id. attach checks that it is on the main thread,
 * installs the show listener through setAdEventListener, and only then calls the subclass's
 * showAd. Subclasses also expose nullable iconData for the icon's content.
 */
package ads.adapter

import ad.adapter.ActivityAdapterInitializer
import ad.adapter.AdEventListener
import ad.adapter.BaseAdAdapter
import ad.adapter.CreationContext
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import android.app.Activity
import app.ads2.AppService
import com.elvelin.inventory.api.core.AdIconData
import ads.events.AdEventListener as AdEventTracker

internal abstract class IconAdAdapter protected constructor(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventTracker
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), ActivityAdapterInitializer {
    override val adapterInfo: AdapterFilterContext
        get() = adapterFilterContext {
            setProviderNetwork(dataCollector.common.adNetworkName)
            setAdUnit(dataCollector.common.adUnit.unitId)
        }

    override fun attach(
        activity: Activity,
        adAdapterShowCallback: AdEventListener
    ) {
        mainThreadDispatcher.checkMainThread()
        setAdEventListener(adAdapterShowCallback)
        showAd(activity)
    }

    protected abstract fun showAd(activity: Activity)

    /**
     * Null is allowed, so callers must handle an adapter that has no icon data.
     */
    abstract val iconData: AdIconData?
}
