package ad.external

import ad.adapter.AdAdapter.AdapterFilterReason
import ad.adapter.CreationContext
import ad.adapter.toFilterReason
import adapters.AdListener
import adapters.AppOpenAdapter
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.events.AdEventListener
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import android.app.Activity
import app.ads2.AppService
import kotlinx.coroutines.launch
import splash.SplashAdapterBase

/**
 * Splash screen ad adapter that delegates loading and display to an external proxy implementation.
 *
 * @param creationContext The context for creating this ad adapter
 * @param appServices Application services container
 * @param adAdapterCallbackDispatcher Callback dispatcher for ad events
 * @param staticIntegration True if this is a statically-integrated adapter
 * @param proxy The external splash ad adapter implementation
 */
class ExternalSplashAdapter(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private val staticIntegration: Boolean,
    private val proxy: AppOpenAdapter
) : SplashAdapterBase(creationContext, appServices, adAdapterCallbackDispatcher) {

    /**
     * Callback that forwards events from the proxy to this adapter's listeners.
     */
    internal inner class SplashCallback : AdListener {
        override fun onAdLoaded(error: AdRequestError) {
            invokeAdLoadFailed(error)
        }

        override fun onAdLoaded() = invokeAdLoaded()

        override fun onAdShown() = invokeAdShownCallback()

        override fun onAdFailed(error: AdShowError) {
            invokeAdShowFailed(error)
        }
    }

    private val ibaPlacement = creationContext.common.isIba

    // Callback that forwards events from the proxy
    private val callback = SplashCallback()

    override fun onPrepareAd(activity: Activity) {
        // Cached before the launch, so the status is in place when getAdapterInfo runs even if
        // initialization has not finished. Only statically integrated adapters record it.
        if (staticIntegration) {
            IbaConsentManager.initIbaStatus(partnerName, ibaPlacement, appServices)
        }

        // onPrepareAd returns once the coroutine is launched. initializeAndExecute receives the
        // present block and decides when it runs.
        appServices.taskExecutorService.scope.launch {
            // The application context is used for initialization, while present still gets the
            // activity.
            val appContext = activity.applicationContext

            ExternalAdapterCommons.initializeAndExecute(
                appContext,
                proxy,
                partnerName,
                IbaConsentManager.buildConfig(partnerName, ibaPlacement, appServices.legislationService),
                appServices.legislationService,
                callback
            ) {
                proxy.present(activity, callback)
            }
        }
    }

    override fun displayAd(activity: Activity) {
        proxy.show(activity)
    }

    override val adapterInfo: AdapterFilterContext
        get() = adapterFilterContext {
            setProviderNetwork(partnerName)
            setAdUnit(dataCollector.common.adUnit.unitId)
            setIbaAdapter(ibaPlacement)

            // Non-static adapters do not set IBA status or the static flag. getIbaSetting gives
            // null if onPrepareAd has not run yet.
            if (staticIntegration) {
                IbaConsentManager.getIbaSetting(partnerName)?.let { setAdapterIbaStatus(it) }
                setStaticIntegration(staticIntegration)
            }
        }

    /**
     * No ad state from the proxy yields no filter reason.
     */
    override fun getFilterReason(): AdapterFilterReason? {
        return proxy.adState?.toFilterReason()
    }

    override fun cleanupAdapter() {
        proxy.reset()
    }
}
