/*
 * Serves as the base for adapters that show their ad as an Android View: show runs on the UI
 * thread, cancels pending main-handler tasks, keeps the show callback and returns whatever the
 * subclass's createView builds, which may be null.
 */
package ad.view

import android.view.View
import ads.adapter.AdapterContext
import ads.adapter.AdapterEventListener
import ads.adapter.BaseAdAdapter
import ads.events.AdEventListener
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import app.service2.AppService

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class ViewAdAdapter(
    creationContext: AdapterContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), MrecAdAdapter {

    @UiThread
    override fun show(adAdapterShowCallback: AdapterEventListener?): View? {
        mainHandler.cancelPendingTasks()
        eventListener = adAdapterShowCallback
        return createView()
    }

    @UiThread
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    abstract fun createView(): View?
}
