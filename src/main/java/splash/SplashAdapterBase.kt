/*
 * Base class for splash adapters. show first checks that it is on the main thread, then stores the
 * event listener, then calls the subclass's displayAd.
 */
package splash

import ad.adapter.AdEventListener
import ad.adapter.BaseAdAdapter
import ad.adapter.CreationContext
import ads.events.AdEventListener as AdAdapterCallbackDispatcher
import android.app.Activity
import app.ads2.AppService

abstract class SplashAdapterBase(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
) :
    BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
    SplashAdapter {
    override fun show(activity: Activity, adAdapterShowCallback: AdEventListener) {
        mainThreadDispatcher.checkMainThread()
        // The listener is stored before displayAd runs, so events raised while the ad is displayed
        // reach it.
        setAdEventListener(adAdapterShowCallback)
        displayAd(activity)
    }
    protected abstract fun displayAd(activity: Activity)
}
