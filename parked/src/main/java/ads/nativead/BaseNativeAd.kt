/*
 * Abstract base for native ad adapters. It turns off auto refresh when built, answers readiness
 * from the native ad loader, and leaves rendering to subclasses through showNativeAd. show resets
 * the main handler, stores the event listener, then hands the activity and views to the subclass.
 */
package ads.nativead

import ads.adapter.AdapterContext
import ads.adapter.AdapterEventListener
import ads.adapter.BaseAdAdapter
import ads.events.AdEventListener
import android.app.Activity
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import app.service2.AppService
import sdk.ads.NativeAdViews

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class BaseNativeAd(
        creationContext: AdapterContext,
        appServices: AppService,
        adAdapterCallbackDispatcher: AdEventListener
) : BaseAdAdapter(
        creationContext, appServices, adAdapterCallbackDispatcher
),
        NativeAdPresenter {

    init {
        // Every native adapter has auto refresh switched off at construction, whatever the shared
        // settings held before.
        getAdapterSettings().setAutoRefresh(false)
    }

    @UiThread
    protected abstract fun showNativeAd(
            activity: Activity,
            eventListener: AdapterEventListener?,
            views: NativeAdViews
    )

    @UiThread
    override fun isAdReady(): Boolean {
        return getNativeAdLoader().isAdLoaded()
    }

    @UiThread
    override fun show(
            activity: Activity,
            eventListener: AdapterEventListener?,
            views: NativeAdViews
    ) {
        getMainHandler().reset()
        // The listener is stored before showNativeAd runs, so anything the subclass reports while
        // showing goes to this listener and not to one from an earlier show.
        setEventListener(eventListener)
        showNativeAd(activity, eventListener, views)
    }
}
