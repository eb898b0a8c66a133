/*
 * Base for splash adapters that fixes the order of a show: reset the load state, register the
 * caller's listener, then hand off to the subclass's performShow to render the ad.
 */
package ads.splash

import android.app.Activity
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import ads.adapter.AdapterContext
import ads.adapter.AdapterEventListener
import ads.adapter.BaseAdAdapter
import ads.events.AdEventListener
import app.service2.AppService

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal abstract class SplashAdAdapterBase(
    creationContext: AdapterContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
) :
    BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), SplashAdAdapter {

    @UiThread
    override fun show(
        activity: Activity,
        callback: AdapterEventListener,
    ) {
        mainHandler.resetLoadState()
        // The listener is registered before performShow, so the subclass's show runs with this
        // caller's callback already in place.
        setEventListener(callback)
        performShow(activity)
    }

    @UiThread
    protected abstract fun performShow(activity: Activity)
}
