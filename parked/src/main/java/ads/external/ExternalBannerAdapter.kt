/*
 * Wraps an external network's banner object (proxy) as a timed banner adapter. Construction
 * adjusts adapterSettings for a few networks. onPrepareAd may run static setup first. It then
 * launches a coroutine that passes the proxy, the built params and callback to
 * ExternalAdInitializer, along with a lambda that calls presentAd. View creation, the filter
 * reason and cleanup are all delegated to the proxy, and its load and show errors come back
 * through callback.
 */
package ads.external

import ads.adapter.AdAdapter
import ads.adapter.BannerContext
import ads.adapter.toFilterReason
import ads.error.AdRequestError
import ads.error.AdShowError
import ads.events.AdEventListener
import adbanner.TimedAdBase
import androidx.annotation.RestrictTo
import android.app.Activity
import android.view.View
import app.service2.AppService
import kotlinx.coroutines.launch
import adview.AdViewHandle
import adsettings.AdSettings
import sdk.ads.AdLoadListener
import sdk.ads.BannerAd2
import java.util.Locale

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
open class ExternalBannerAdapter(
    creationContext: BannerContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private val staticIntegration: Boolean,
    protected val proxy: BannerAd2
) : TimedAdBase(creationContext, appServices, adAdapterCallbackDispatcher) {

    protected val testMode = creationContext.common.state

    init {
        // Network-specific adapter settings
        when (networkName.lowercase(Locale.ROOT)) {
            "kidoz" ->
                adapterSettings.strictMode = false
            "bidmachine" ->
                adapterSettings.cachingEnabled = false
            "bytedance" ->
                adapterSettings.cachingEnabled = false
        }
        proxy.setEventListener(creationContext.adSize)
    }

    override fun onPrepareAd(activity: Activity) {
        super.onPrepareAd(activity)

        // Static setup runs synchronously, before the coroutine below is launched.
        if (staticIntegration) {
            AdAdapterParamsFactory.setupStaticIntegration(networkName, testMode, appServices)
        }

        // The launch returns at once, so onPrepareAd finishes before initialization does;
        // createParams is evaluated only when the coroutine runs.
        appServices.taskExecutorService.scope.launch {
            ExternalAdInitializer.initializeAndExecute(
                activity,
                proxy,
                networkName,
                AdAdapterParamsFactory.createParams(
                    networkName,
                    testMode,
                    appServices.legislationService
                ),
                appServices.legislationService,
                callback
            ) { proxy.presentAd(activity, callback) }
        }
    }

    /**
     * When proxy.createView returns null, the inherited loader is used instead.
     */
    override fun createLoader(activity: Activity): AdViewHandle =
        proxy.createView(activity) ?: super.createLoader(activity)

    override fun createView(): View? {
        return proxy.show()
    }

    override fun getAdSettings(): AdSettings {
        return AdSettings.Builder()
            .setAppKey(appKeys.get())
            .setNetworkName(networkName)
            .setAdUnitConfig(state.common.adUnit.config)
            .setTestMode(testMode)
            .setPriority(priority)
            .setFormat(1)
            .apply {
                if (staticIntegration) {
                    setExtras(AdAdapterParamsFactory.createExtras(networkName))
                    setStaticIntegration(true)
                }
            }
            .build()
    }

    override fun getFilterReason(): AdAdapter.FilterReason? {
        // A null proxy state gives a null filter reason through the safe call.
        return proxy.getState()?.toFilterReason()
    }

    override fun cleanupAdapter2() {
        proxy.destroy()
    }

    open val callback = object : AdLoadListener {
        override fun removeListener(error: AdRequestError) {
            notifyAdLoadFailed(error)
        }

        override fun addListener(error: AdShowError) {
            notifyAdShowFailed(error)
        }
    }
}
