package ad.external

import android.app.Activity
import android.view.View
import ad.adapter.CreationContext
import ad.adapter.toFilterReason
import ad.callback.AdAdapterCallbackDispatcher
import adapter.filter.AdapterFilterContextImpl
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.mrec.MrecAdAdapterBase
import adapters.AdListener
import ads.network.MrecAd
import app.ads2.AppServicesInternal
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
     * An inner class, so its callbacks can reach this adapter's invoke methods.
     */
    private inner class ListenerProxy : AdListener {

        override fun onAdLoaded(error: AdRequestError) = invokeAdLoadFailed(error)

        override fun onAdFailed(error: AdShowError) = invokeAdShowFailed(error = error)
    }

    private val listener = ListenerProxy()

    override fun onPrepareAd(activity: Activity) {
        // The child-directed flag is read from the ad config on each call rather than cached, so
        // each call sees the config's current value.
        if (useStaticIntegration) {
            IbaConsentManager.initIbaStatus(
                adapterName = partnerName,
                appServices = appServices,
                childDirected = dataCollector.getAdConfig().isChildDirected(),
            )
        }
        // Returns at once; the IBA status is already set before this launch, and results arrive
        // later through listener.
        appServices.scopeProvider.scope.launch {
            ExternalAdapterCommons.initializeAndExecute(
                context = activity.applicationContext,
                adapter = proxy,
                adapterName = partnerName,
                adapterConfig = IbaConsentManager.buildConfig(
                    adapterName = partnerName,
                    childDirected = dataCollector.getAdConfig().isChildDirected(),
                    privacySettings = appServices.privacySettings,
                ),
                privacySettings = appServices.privacySettings,
                listener = listener,
                runnable = { proxy.present(activity = activity, listener = listener) }
            )
        }
    }

    override fun createAdView(): View? = proxy.show()

    /**
     * Rebuilt on every read, using the same ad-config child-directed value as loading;
     * static-integration fields are set only when the flag is true.
     */
    override val adapterInfo get() = AdapterFilterContextImpl.Builder().apply {
        providerNetwork(partnerName)
        adUnit(dataCollector.getAdConfig().getAdUnit().getValue())
        isIbaAdapter(dataCollector.getAdConfig().isChildDirected())
        if (useStaticIntegration) {
            adapterIbaStatus(IbaConsentManager.getIbaSetting(partnerName))
            isStaticIntegration(useStaticIntegration)
        }
    }.build()

    /**
     * Null when the proxy reports no ad state.
     */
    override fun getFilterReason() = proxy.adState?.toFilterReason()

    override fun cleanupAdapter() {
        proxy.reset()
    }
}
