/*
 * Banner adapter base that turns refresh and reload seconds from the creation context into display
 * and cache durations, counts prepare calls, and builds its view on the main thread through the
 * subclass hook.
 */
package ads.banner

import ad.adapter.AdEventListener
import ad.adapter.BaseAdAdapter
import ad.adapter.CreationContext
import ads.events.AdEventListener as AdAdapterCallbackDispatcher
import ads.mediation.AdSize
import android.app.Activity
import android.view.View
import app.ads2.AppService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal abstract class BaseBannerAd(
    creationContext: CreationContext.Banner,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher
) : BaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), BannerAdAdapter {
    /**
     * Incremented by each onPrepareAd call; subclasses can read it.
     */
    protected val resumeCount = AtomicInteger(0)

    /**
     * Refresh seconds give displayDurationMillis, reload seconds give cacheLifetimeMillis; 60
     * becomes 60000.
     */
    private val intervalInMillis = TimeUnit.SECONDS.toMillis(creationContext.bannerRefreshIntervalSecs.toLong())
    private val reloadIntervalInMillis = TimeUnit.SECONDS.toMillis(creationContext.bannerReloadIntervalSecs.toLong())

    override val displayDurationMillis: Long
        get() = intervalInMillis

    override val cacheLifetimeMillis: Long
        get() = reloadIntervalInMillis

    init {
        filterConfig.testVerifySdk = false
    }

    override fun onPrepareAd(activity: Activity) {
        resumeCount.incrementAndGet()
    }

    override fun createContainer(activity: Activity): AdSize = AdSize.NORMAL

    override fun createView(adAdapterShowCallback: AdEventListener?): View? {
        // The main-thread check runs before the listener is stored and createAdView is called.
        mainThreadDispatcher.checkMainThread()

        setAdEventListener(adAdapterShowCallback)

        // May return null, as createAdView allows.
        return createAdView()
    }

    abstract fun createAdView(): View?
}
