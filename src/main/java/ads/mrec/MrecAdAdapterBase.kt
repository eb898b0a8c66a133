/*
 * Implements getAdView for concrete MREC adapters: it checks for the main thread, stores the given
 * listener on the base adapter, then returns whatever the subclass's createAdView builds.
 */
package ads.mrec

import android.view.View
import ad.adapter.AdEventListener
import ad.adapter.BaseAdAdapter
import ad.adapter.CreationContext
import ads.events.AdEventListener as AdAdapterCallbackDispatcher
import app.ads2.AppService

abstract class MrecAdAdapterBase(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    MrecAdAdapter {


    override fun getAdView(adAdapterShowCallback: AdEventListener?): View? {
        mainThreadDispatcher.checkMainThread()
        setAdEventListener(adAdapterShowCallback)
        return createAdView()
    }

    /**
     * Subclasses build the view here; the result, null included, is returned unchanged from
     * getAdView.
     */
    abstract fun createAdView(): View?
}
