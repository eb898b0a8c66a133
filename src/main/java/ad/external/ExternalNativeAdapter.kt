package ad.external

import ad.adapter.AdAdapter.AdapterFilterReason
import ad.adapter.CreationContext
import ad.adapter.AdEventListener as NativeAdListener
import ad.adapter.toFilterReason
import adapters.AdListener
import adapters.NativeAdViews
import adapters.RewardedAdapter
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.events.AdEventListener
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import android.app.Activity
import app.ads2.AppService
import kotlinx.coroutines.launch
import nativead.NativeAdAdapterBase

/**
 * Native ad adapter that delegates loading and rendering to an external proxy implementation.
 *
 * @param creationContext The context for creating this ad adapter
 * @param appServices Application services container
 * @param adAdapterCallbackDispatcher Callback dispatcher for ad events
 * @param staticIntegration True if this is a statically-integrated adapter
 * @param proxy The external native ad adapter implementation
 */
internal class ExternalNativeAdapter(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private val staticIntegration: Boolean,
    private val proxy: RewardedAdapter
) : NativeAdAdapterBase(creationContext, appServices, adAdapterCallbackDispatcher) {

    /**
     * Callback that forwards events from the proxy to this adapter's listeners.
     */
    internal inner class ProxyCallback : AdListener {
        override fun onAdLoaded(error: AdRequestError) {
            invokeAdLoadFailed(error)
        }

        override fun onAdLoaded() = invokeAdLoaded()

        override fun onAdShown() = invokeAdShownCallback()

        override fun onAdFailed(error: AdShowError) {
            invokeAdShowFailed(error)
        }
    }

    // Callback that forwards events from the proxy
    private val callback: ProxyCallback = ProxyCallback()

    /**
     * The IBA status is cached before the coroutine starts, so getAdapterInfo can report it while
     * the proxy is still initializing. Only statically integrated adapters cache it.
     */
    override fun onPrepareAd(activity: Activity) {
        if (staticIntegration) {
            IbaConsentManager.initIbaStatus(
                partnerName, dataCollector.common.isIba, appServices
            )
        }

        // This method returns once the coroutine is launched. The trailing block is handed to
        // initializeAndExecute, which decides when present runs.
        appServices.taskExecutorService.scope.launch {
            // Initialization receives the application context, while present below still receives
            // the activity.
            val appContext = activity.applicationContext

            ExternalAdapterCommons.initializeAndExecute(
                appContext,
                proxy,
                partnerName,
                IbaConsentManager.buildConfig(partnerName, dataCollector.common.isIba, appServices.legislationService),
                appServices.legislationService,
                callback
            ) {
                proxy.present(activity, callback)
            }
        }
    }

    override fun renderNativeAd(
        activity: Activity,
        listener: NativeAdListener?,
        nativeAdPlaceholderViews: NativeAdViews
    ) {
        proxy.showWithViews(activity, nativeAdPlaceholderViews)
    }

    override val adapterInfo: AdapterFilterContext
        get() = adapterFilterContext {
            setProviderNetwork(partnerName)
            setAdUnit(dataCollector.common.adUnit.unitId)
            setIbaAdapter(dataCollector.common.isIba)

            // IBA status and the static flag are reported only for statically integrated adapters.
            // getIbaSetting returns null if onPrepareAd has not yet run for this partner.
            if (staticIntegration) {
                IbaConsentManager.getIbaSetting(partnerName)?.let { setAdapterIbaStatus(it) }
                setStaticIntegration(staticIntegration)
            }
        }

    override fun close() {
        proxy.onRewardGranted()
    }

    /**
     * A null ad state from the proxy means no filter reason.
     */
    override fun getFilterReason(): AdapterFilterReason? {
        return proxy.adState?.toFilterReason()
    }

    override fun cleanupAdapter() {
        proxy.reset()
    }
}
