/*
 * Forms a base banner adapter that turns the context's reload and refresh intervals from seconds
 * into milliseconds, reporting the first as cache time and the second as retry delay. It counts
 * prepare calls and turns the adapter's settings off when it is built. Showing an ad notifies
 * mainHandler, sets the listener and then leaves view creation to the subclass through createView.
 */
package adbanner

import android.app.Activity
import android.view.View
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import ads.adapter.AdapterContext
import ads.adapter.AdapterEventListener
import ads.adapter.BaseAdAdapter
import ads.events.AdEventListener
import ads.model.AdViewHandle
import app.service2.AppService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal abstract class TimedAdBase(
        creationContext: AdapterContext.BannerContext,
        appServices: AppService,
        adAdapterCallbackDispatcher: AdEventListener
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), BannerAd2 {
    /**
     * For example, a reloadIntervalSecs of 30 gives 30000 ms, which getCacheTime returns.
     */
    private val loadTimeoutMillis = TimeUnit.SECONDS.toMillis(creationContext.reloadIntervalSecs.toLong())
    private val showTimeoutMillis = TimeUnit.SECONDS.toMillis(creationContext.refreshIntervalSecs.toLong())
    /**
     * Goes up once for each onPrepareAd call. It is atomic, so subclasses can read it from other
     * threads.
     */
    protected var resumeCount = AtomicInteger(0)

    init {
        adapterSettings.setEnabled(false)
    }

    @UiThread
    override fun onPrepareAd(activity: Activity) {
        resumeCount.incrementAndGet()
    }

    override fun createLoader(activity: Activity): AdViewHandle = AdViewHandle.NORMAL

    override fun getCacheTime(): Long = loadTimeoutMillis

    @UiThread
    override fun showAd(adAdapterShowCallback: AdapterEventListener?): View? {
        mainHandler.onShow()
        // The listener is set before createView runs, so it is in place for anything the
        // subclass's view creation reports.
        setEventListener(adAdapterShowCallback)
        return createView()
    }

    override fun getRetryDelay(): Long {
        return showTimeoutMillis
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    @UiThread
    abstract fun createView(): View?

}
