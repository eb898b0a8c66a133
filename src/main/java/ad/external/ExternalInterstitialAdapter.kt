/*
 * Wraps an external interstitial proxy in the base ad adapter, passing proxy events back through
 * the adapter's invoke callbacks. onPrepareAd may first set up IBA status, then launches a
 * coroutine that initializes the proxy with a consent config and presents it. Showing, filter
 * reason and cleanup are handed to the proxy. Local extras are extended with request targeting
 * data.
 */
package ad.external

import android.app.Activity
import ad.adapter.CreationContext
import ad.adapter.toFilterReason
import ads.events.AdEventListener as AdAdapterCallbackDispatcher
import adapter.filter.adapterFilterContext
import ads.adapter2.AdAdapter as DefaultAdAdapter
import ads.errors.AdRequestError
import ads.errors.AdShowError
import adapters.AdListener
import adapters.InterstitialAdapter as InterstitialAd
import app.ads2.AppService as AppServicesInternal
import kotlinx.coroutines.launch

open class ExternalInterstitialAdapter(
    creationContext: CreationContext,
    appServices: AppServicesInternal,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    // Whether the ad SDK is integrated statically; its IBA status is then set up before loading.
    private val useStaticIntegration: Boolean,
    protected val proxy: InterstitialAd,
): DefaultAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {

    /**
     * Taken from the creation context and reused for consent setup and filter info.
     */
    protected val childDirected: Boolean = creationContext.common.isIba

    /**
     * Proxy load errors become load failures and show errors become show failures. This object is
     * passed to the proxy for both initialization and presentation.
     */
    open val listener: AdListener = object : AdListener {

        override fun onAdLoaded(error: AdRequestError) = invokeAdLoadFailed(adRequestError = error)

        override fun onAdLoaded() = invokeAdLoaded()

        override fun onAdShown() = invokeAdShownCallback()

        override fun onAdFailed(error: AdShowError) = invokeAdShowFailed(adShowError = error)
    }

    /**
     * The name is compared exactly, with no lowercasing.
     */
    init {
        // This network is excluded from global filtering.
        if (adapterName == "kidoz") {
            filterConfig.testVerifySdk = false
        }
    }

    /**
     * IBA status is set synchronously before launch, so the config built inside the coroutine can
     * rely on it.
     */
    override fun onPrepareAd(activity: Activity) {
        if (useStaticIntegration) {
            IbaConsentManager.initIbaStatus(
                adNetwork = partnerName,
                appServices = appServices,
                isIbaPlacement = childDirected,
            )
        }
        // Asynchronous: this method returns before the proxy finishes initializing.
        appServices.taskExecutorService.scope.launch {
            ExternalAdapterCommons.initializeAndExecute(
                context = activity.applicationContext,
                adapter = proxy,
                adNetwork = partnerName,
                data = IbaConsentManager.buildConfig(
                    adNetwork = partnerName,
                    isIbaPlacement = childDirected,
                    legalService = appServices.legislationService
                ),
                legalService = appServices.legislationService,
                callback = listener,
                onExecute = { proxy.present(activity = activity, callback = listener) }
            )
        }
    }

    /**
     * Kotlin map plus lets the right side win on duplicate keys: base {"a"=1} plus targeting
     * {"a"=2} gives {"a"=2}. With no request context, only the base extras are returned.
     */
    override val localExtras: Map<String, Any> get() {
        return super.localExtras + (requestContext?.targetingData ?: emptyMap())
    }

    override fun showInActivity(activity: Activity) = proxy.show(activity = activity)

    /**
     * Rebuilt on each read. The IBA status is included only for static integration and only when a
     * setting exists for this partner.
     */
    override val adapterInfo get() = adapterFilterContext {
        setProviderNetwork(partnerName)
        setAdUnit(dataCollector.common.adUnit.unitId)
        setIbaAdapter(childDirected)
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
