/*
 * Base for ad adapters whose BaseAdAdapter is built with no creation context, services or
 * dispatcher. show asserts it is on the main thread, stores the given listener in eventListener,
 * then hands rendering to the subclass's performShow. Each read of adSettings builds settings from
 * the mediation network's ad unit id and provider name.
 */
package ads

import android.app.Activity
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import com.elvelin.inventory.api.core.AdIconData
import filters.AdSettings
import filters.AdapterFilterContext
import filters.adapterFilterContext
import ads.adapter.AdapterEventListener
import ads.adapter.AdapterShower
import ads.adapter.BaseAdAdapter

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class AdapterBase protected constructor() : BaseAdAdapter(null, null, null), AdapterShower {

    abstract val adIconData: AdIconData?

    /**
     * Stores the show callback and then calls [performShow] for the actual rendering.
     */
    @UiThread
    override fun show(activity: Activity, adAdapterShowCallback: AdapterEventListener) {
        mainHandler.assertMainThread()

        // Assigned before performShow, so the subclass already sees this listener when rendering
        // starts.
        this.eventListener = adAdapterShowCallback

        performShow(activity)
    }

    override val adSettings: AdSettings
        get() = adapterFilterContext(this::configureAdapterFilter)

    private fun configureAdapterFilter(adapterFilterContext: AdapterFilterContext) {
        adapterFilterContext.setAdUnitId(mediationSettings.network().adUnitId())
        adapterFilterContext.setProviderName(mediationSettings.network().provider.name())
    }

    /**
     * Performs the actual showing.
     */
    @UiThread
    protected abstract fun performShow(activity: Activity)
}
