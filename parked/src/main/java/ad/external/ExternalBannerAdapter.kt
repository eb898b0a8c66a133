package ad.external

import android.app.Activity
import android.view.View
import ad.adapter.CreationContext
import ad.adapter.toFilterReason
import ad.callback.AdAdapterCallbackDispatcher
import adapter.filter.AdapterFilterContextImpl
import ads.banner.DefaultBannerAd
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.mediation.AdSize
import adapters.AdListener
import ads.network.BannerAd
import app.ads2.AppServicesInternal
import kotlinx.coroutines.launch

/**
 * Banner adapter that delegates loading and rendering to an external [BannerAd] proxy.
 */
@Suppress("LeakingThis")
open class ExternalBannerAdapter(
    creationContext: CreationContext.BannerContext,
    appServices: AppServicesInternal,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    // Whether the ad SDK is integrated statically; its IBA status is then set up before loading.
    private val useStaticIntegration: Boolean,
    protected val proxy: BannerAd,
) : DefaultBannerAd(creationContext, appServices, adAdapterCallbackDispatcher) {

    /**
     * Read once at construction; IBA setup, config building and adapterInfo all use this value.
     */
    protected val childDirected: Boolean = creationContext.requestBuilder.isChildDirected()

    /**
     * Runs after the DefaultBannerAd constructor, so partnerName and filterConfig are already set.
     * Matching is case-insensitive; other partners keep the default filtering.
     */
    init {
        // Some networks are excluded from IBA or global filtering.
        when (partnerName.lowercase()) {
            "bidmachine" -> filterConfig.setIbaFiltering(false)
            "bytedance" -> filterConfig.setIbaFiltering(false)
            "kidoz" -> filterConfig.setGlobalFiltering(false)
        }
        proxy.setListener(adSize = creationContext.adSize)
    }

    /**
     * Declared after init, so it is still unset while init runs; init must not reference it.
     */
    open val listener: AdListener = object : AdListener {

        override fun onAdLoaded(error: AdRequestError) = invokeAdLoadFailed(error = error)

        override fun onAdFailed(error: AdShowError) = invokeAdShowFailed(error = error)
    }

    override fun onPrepareAd(activity: Activity) {
        super.onPrepareAd(activity)
        // Done on the calling thread before the launch, so the IBA status is set before
        // buildConfig and initializeAndExecute run.
        if (useStaticIntegration) {
            IbaConsentManager.initIbaStatus(
                adapterName = partnerName,
                appServices = appServices,
                childDirected = childDirected,
            )
        }
        // Returns at once; load and present results arrive later through listener.
        appServices.scopeProvider.scope.launch {
            ExternalAdapterCommons.initializeAndExecute(
                context = activity.applicationContext,
                adapter = proxy,
                adapterName = partnerName,
                adapterConfig = IbaConsentManager.buildConfig(
                    adapterName = partnerName,
                    childDirected = childDirected,
                    privacySettings = appServices.privacySettings,
                ),
                privacySettings = appServices.privacySettings,
                listener = listener,
                runnable = { proxy.present(activity = activity, listener = listener) }
            )
        }
    }

    override fun createAdView(): View? = proxy.show()

    override fun createContainer(activity: Activity): AdSize {
        var createdSize = proxy.createBanner(activity = activity)
        // A null size from the proxy falls back to the base container.
        return createdSize ?: super.createContainer(activity)
    }

    /**
     * Rebuilt on every read, so it reflects the current resumeCount and IBA setting; the storage
     * cap is always 1.
     */
    override val adapterInfo get() = AdapterFilterContextImpl.Builder().apply {
        loadCount(resumeCount.get())
        providerNetwork(partnerName)
        adUnit(dataCollector.getAdConfig().getAdUnit().getValue())
        isIbaAdapter(childDirected)
        storageCount(priority)
        storageCap(1)
        // Without static integration, the IBA status and static flag stay at the builder defaults.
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
