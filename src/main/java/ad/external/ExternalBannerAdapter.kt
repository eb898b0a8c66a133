/*
 * Wraps an external banner proxy in the banner base class, passing its load, show and failure
 * events back through the base class callbacks. Construction applies filter exceptions for certain
 * networks and gives the proxy the requested ad size. After that, onPrepareAd may set up IBA
 * status, then starts a coroutine that initializes the proxy with a consent config and presents
 * it. View creation, container sizing, filter reason and cleanup are all handed to the proxy.
 */
package ad.external

import android.app.Activity
import android.view.View
import ad.adapter.CreationContext
import ad.adapter.toFilterReason
import ads.events.AdEventListener as AdAdapterCallbackDispatcher
import adapter.filter.adapterFilterContext
import ads.banner.BaseBannerAd as DefaultBannerAd
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.mediation.AdSize
import adapters.AdListener
import adapters.BannerAdapter as BannerAd
import app.ads2.AppService as AppServicesInternal
import kotlinx.coroutines.launch

/**
 * Banner adapter that delegates loading and rendering to an external [BannerAd] proxy.
 */
@Suppress("LeakingThis")
internal open class ExternalBannerAdapter(
    creationContext: CreationContext.Banner,
    appServices: AppServicesInternal,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    // Whether the ad SDK is integrated statically; its IBA status is then set up before loading.
    private val useStaticIntegration: Boolean,
    protected val proxy: BannerAd,
) : DefaultBannerAd(creationContext, appServices, adAdapterCallbackDispatcher) {

    /**
     * Read once from the creation context; used as the IBA placement flag for consent setup and
     * for filter info.
     */
    protected val childDirected: Boolean = creationContext.common.isIba

    /**
     * Kotlin runs initializers in declaration order, so listener below is not yet assigned here;
     * only the ad size is handed to the proxy.
     */
    init {
        // Some networks are excluded from IBA or global filtering.
        when (partnerName.lowercase()) {
            "bidmachine" -> filterConfig.ibaFiltering = false
            "bytedance" -> filterConfig.ibaFiltering = false
            "kidoz" -> filterConfig.testVerifySdk = false
        }
        proxy.setListener(adSize = creationContext.adSize)
    }

    /**
     * The overload of onAdLoaded that takes an error reports a load failure; the overload with no
     * arguments reports success. The property is open, so a subclass can replace which object
     * receives proxy events.
     */
    open val listener: AdListener = object : AdListener {

        override fun onAdLoaded(error: AdRequestError) = invokeAdLoadFailed(adRequestError = error)

        override fun onAdLoaded() = invokeAdLoaded()

        override fun onAdShown() = invokeAdShownCallback()

        override fun onAdFailed(error: AdShowError) = invokeAdShowFailed(adShowError = error)
    }

    /**
     * Order matters: base preparation runs first, then static IBA status is set synchronously, so
     * it is in place before the coroutine builds the consent config.
     */
    override fun onPrepareAd(activity: Activity) {
        super.onPrepareAd(activity)
        if (useStaticIntegration) {
            IbaConsentManager.initIbaStatus(
                adNetwork = partnerName,
                appServices = appServices,
                isIbaPlacement = childDirected,
            )
        }
        // Runs on the task executor scope, so this method returns before initialization finishes;
        // load and show results arrive later through listener.
        appServices.taskExecutorService.scope.launch {
            ExternalAdapterCommons.initializeAndExecute(
                context = activity.applicationContext,
                adapter = proxy,
                adNetwork = partnerName,
                data = IbaConsentManager.buildConfig(
                    adNetwork = partnerName,
                    isIbaPlacement = childDirected,
                    legalService = appServices.legislationService,
                ),
                legalService = appServices.legislationService,
                callback = listener,
                onExecute = { proxy.present(activity = activity, callback = listener) }
            )
        }
    }

    override fun createAdView(): View? = proxy.show()

    /**
     * If the proxy does not return a size, the base class container size is used instead.
     */
    override fun createContainer(activity: Activity): AdSize {
        var createdSize = proxy.createBanner(activity = activity)
        return createdSize ?: super.createContainer(activity)
    }

    /**
     * The getter rebuilds the context on every read. The storage cap is fixed at 1, and the
     * storage count comes from priority. An IBA status is added only for static integration and
     * only when the consent manager has a setting for this partner.
     */
    override val adapterInfo get() = adapterFilterContext {
        setLoadCount(resumeCount.get())
        setProviderNetwork(partnerName)
        setAdUnit(dataCollector.common.adUnit.unitId)
        setIbaAdapter(childDirected)
        setStorageCount(priority)
        setStorageCap(1)
        if (useStaticIntegration) {
            IbaConsentManager.getIbaSetting(partnerName)?.let { setAdapterIbaStatus(it) }
            setStaticIntegration(useStaticIntegration)
        }
    }

    /**
     * Null when the proxy has no ad state.
     */
    override fun getFilterReason() = proxy.adState?.toFilterReason()

    override fun cleanupAdapter() {
        proxy.reset()
    }
}
