/*
 * Base for ad adapters that pass their creation context, app services and event dispatcher to
 * BaseAdAdapter. show asserts the main thread, stores the listener in eventListener and then calls
 * performShow, which subclasses implement and tests may call directly. Reading adSettings runs
 * configureAdapterFilter through adapterFilterContext, which copies the network's ad unit id and
 * provider name each time.
 */
package ads

import android.app.Activity
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import ads.adapter.AdapterContext
import ads.adapter.AdapterEventListener
import ads.adapter.AdapterShower
import ads.adapter.BaseAdAdapter
import ads.events.AdEventListener
import app.service2.AppService
import filters.AdSettings
import filters.AdapterFilterContext
import filters.adapterFilterContext

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class AdapterWithCallbacks(
    creationContext: AdapterContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), AdapterShower {

    /**
     * Stores the show callback and then calls [performShow] for the actual rendering.
     */
    @UiThread
    override fun show(activity: Activity, adAdapterShowCallback: AdapterEventListener) {
        mainHandler.assertMainThread()

        // Assigned before performShow, so rendering code already reads this listener.
        this.eventListener = adAdapterShowCallback

        performShow(activity)
    }

    override val adSettings: AdSettings
        get() = adapterFilterContext(this::configureAdapterFilter)

    private fun configureAdapterFilter(adapterFilterContext: AdapterFilterContext) {
        // mediationSettings.network() is called again on every read of adSettings.
        adapterFilterContext.setAdUnitId(mediationSettings.network().adUnitId())
        adapterFilterContext.setProviderName(mediationSettings.network().provider.name())
    }

    /**
     * Performs the actual showing.
     */
    @UiThread
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    abstract fun performShow(activity: Activity)
}
