package ad.external

import android.app.Activity
import ad.adapter.CreationContext
import ad.adapter.toFilterReason
import ad.callback.AdAdapterCallbackDispatcher
import adapter.filter.AdapterFilterContextImpl
import ads.adapter.DefaultAdAdapter
import ads.errors.AdRequestError
import ads.errors.AdShowError
import adapters.AdListener
import ads.network.InterstitialAd
import app.ads2.AppServicesInternal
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
     * Read once at construction and reused for IBA setup, config building and adapterInfo.
     */
    protected val childDirected: Boolean = creationContext.requestBuilder.isChildDirected()

    open val listener: AdListener = object : AdListener {

        override fun onAdLoaded(error: AdRequestError) = invokeAdLoadFailed(error = error)

        override fun onAdFailed(error: AdShowError) = invokeAdShowFailed(error = error)
    }

    /**
     * Runs after the base constructor; the comparison is exact and case-sensitive.
     */
    init {
        // This network is excluded from global filtering.
        if (adapterName == "kidoz") {
            filterConfig.setGlobalFiltering(false)
        }
    }

    override fun onPrepareAd(activity: Activity) {
        // Set on the calling thread before the launch, so the status exists before buildConfig and
        // initializeAndExecute run.
        if (useStaticIntegration) {
            IbaConsentManager.initIbaStatus(
                adapterName = partnerName,
                appServices = appServices,
                childDirected = childDirected,
            )
        }
        // Returns at once; results arrive later through listener.
        appServices.scopeProvider.scope.launch {
            ExternalAdapterCommons.initializeAndExecute(
                context = activity.applicationContext,
                adapter = proxy,
                adapterName = partnerName,
                adapterConfig = IbaConsentManager.buildConfig(
                    adapterName = partnerName,
                    childDirected = childDirected,
                    privacySettings = appServices.privacySettings
                ),
                privacySettings = appServices.privacySettings,
                listener = listener,
                runnable = { proxy.present(activity = activity, listener = listener) }
            )
        }
    }

    override fun getLocalExtras(): Map<String, Any> {
        // On a duplicate key the targeting value replaces the base value; with no requestContext
        // the base extras are returned unchanged. For example, base {"a" to 1} plus targeting {"a"
        // to 2} gives {"a" to 2}.
        return super.getLocalExtras() + (requestContext?.targetingData ?: emptyMap())
    }

    override fun showAd3(activity: Activity) = proxy.show(activity = activity)

    /**
     * Rebuilt on every read; the static-integration fields are set only when the flag is true.
     */
    override val adapterInfo get() = AdapterFilterContextImpl.Builder()
        .providerNetwork(partnerName)
        .adUnit(dataCollector.getAdConfig().getAdUnit().getValue())
        .isIbaAdapter(childDirected)
        .apply {
            if (useStaticIntegration) {
                adapterIbaStatus(IbaConsentManager.getIbaSetting(partnerName))
                isStaticIntegration(useStaticIntegration)
            }
        }
        .build()

    /**
     * Null when the proxy reports no ad state.
     */
    override fun getFilterReason() = proxy.adState?.toFilterReason()

    override fun cleanupAdapter() {
        proxy.reset()
    }
}
