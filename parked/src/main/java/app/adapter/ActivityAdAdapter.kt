/*
 * Base for ad adapters shown inside an Activity. show installs the caller's listener and then
 * hands off to the subclass's showInActivity on the UI thread. dismissLater marks the adapter
 * dismissed at once but reports onAdDismissed only through a later main-handler post.
 */
package app.adapter

import ads.adapter.AdapterContext
import ads.adapter.AdapterEventListener
import ads.adapter.AdapterShower
import ads.events.AdEventListener
import ads.settings.AdSettings
import ads.settings.adapterFilterContext
import android.app.Activity
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import app.service2.AppService

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class ActivityAdAdapter(
    creationContext: AdapterContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
) : ads.adapter.BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher)
    , AdapterShower {

    /**
     * Rebuilt on every read from the current ad config's revenue and network name.
     */
    override val adSettings: AdSettings
        get() = adapterFilterContext {
            setRevenue(adapterContext.adConfig.revenue)
            setNetworkName(adapterContext.adConfig.network.name)
        }

    open fun dismissLater() {
        adapterSettings.setDismissed(true)
        mainHandler.post { eventListener.onAdDismissed(this@ActivityAdAdapter) }
    }

    @UiThread
    override fun show(activity: Activity, adAdapterShowCallback: AdapterEventListener) {
        mainHandler.cancelDismiss()
        // Set before showInActivity so that callbacks raised while showing reach this listener.
        setEventListener(adAdapterShowCallback)
        showInActivity(activity)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    @UiThread
    abstract fun showInActivity(activity: Activity)
}
