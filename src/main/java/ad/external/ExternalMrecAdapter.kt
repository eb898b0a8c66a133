/*
 * Wraps an external native proxy in the MREC adapter base, following the same prepare flow as the
 * other external adapters. IBA status may be set up first, then a coroutine initializes the proxy
 * with a consent config and presents it. A private listener passes proxy results back to the
 * adapter's invoke callbacks. View creation, filter reason and cleanup are handed to the proxy.
 */
package ad.external

import android.app.Activity
import android.view.View
import ad.adapter.CreationContext
import ad.adapter.toFilterReason
import ads.events.AdEventListener as AdAdapterCallbackDispatcher
import adapter.filter.adapterFilterContext
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.mrec.MrecAdAdapterBase
import adapters.AdListener
import adapters.NativeAdapter as MrecAd
import app.ads2.AppService as AppServicesInternal
import kotlinx.coroutines.launch

class ExternalMrecAdapter(
    creationContext: CreationContext,
    appServices: AppServicesInternal,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    // Whether the ad SDK is integrated statically; its IBA status is then set up before loading.
    private val useStaticIntegration: Boolean,
    private val proxy: MrecAd,
): MrecAdAdapterBase(creationContext, appServices, adAdapterCallbackDispatcher) {

    /**
     * An inner class so it can call this adapter's invoke methods. The error overload of
     * onAdLoaded reports a load failure.
     */
    private inner class ListenerProxy : AdListener {

        override fun onAdLoaded(error: AdRequestError) = invokeAdLoadFailed(error)

        override fun onAdLoaded() = invokeAdLoaded()

        override fun onAdShown() = invokeAdShownCallback()

        override fun onAdFailed(error: AdShowError) = invokeAdShowFailed(adShowError = error)
    }

    /**
     * The same instance is used for both initialization and presentation callbacks.
     */
    private val listener = ListenerProxy()

    /**
     * The IBA flag is read from dataCollector on each use rather than stored in a field.
     */
    override fun onPrepareAd(activity: Activity) {
        if (useStaticIntegration) {
            IbaConsentManager.initIbaStatus(
                adNetwork = partnerName,
                appServices = appServices,
                isIbaPlacement = dataCollector.common.isIba,
            )
        }
        // Initialization runs asynchronously; results come back through listener.
        appServices.taskExecutorService.scope.launch {
            ExternalAdapterCommons.initializeAndExecute(
                context = activity.applicationContext,
                adapter = proxy,
                adNetwork = partnerName,
                data = IbaConsentManager.buildConfig(
                    adNetwork = partnerName,
                    isIbaPlacement = dataCollector.common.isIba,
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
     * Rebuilt on each read. The IBA status is added only for static integration and only when a
     * setting exists.
     */
    override val adapterInfo get() = adapterFilterContext {
        setProviderNetwork(partnerName)
        setAdUnit(dataCollector.common.adUnit.unitId)
        setIbaAdapter(dataCollector.common.isIba)
        if (useStaticIntegration) {
            IbaConsentManager.getIbaSetting(partnerName)?.let { setAdapterIbaStatus(it) }
            setStaticIntegration(useStaticIntegration)
        }
    }

    /**
     * Null when the proxy reports no ad state.
     */
    override fun getFilterReason() = proxy.adState?.toFilterReason()

    override fun cleanupAdapter() {
        proxy.reset()
    }
}
