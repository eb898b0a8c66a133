/*
 * Adapts an external network's interstitial object (proxy) to AdapterWithCallbacks. onPrepareAd
 * may run static setup first. It then launches a coroutine that hands the proxy, params and
 * callback to ExternalAdInitializer, along with a lambda that calls presentAd. performShow later
 * asks the proxy to show. Load and show errors return through callback, and cleanup destroys the
 * proxy.
 */
package ads.external

import ads.AdapterWithCallbacks
import ads.adapter.AdAdapter
import ads.adapter.AdapterContext
import ads.adapter.toFilterReason
import ads.error.AdRequestError
import ads.error.AdShowError
import ads.events.AdEventListener
import androidx.annotation.RestrictTo
import android.app.Activity
import app.service2.AppService
import kotlinx.coroutines.launch
import adsettings.AdSettings
import sdk.ads.AdLoadListener
import sdk.ads.InterstitialAd2

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
open class ExternalInterstitialAdapter(
    creationContext: AdapterContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private val staticIntegration: Boolean,
    protected val proxy: InterstitialAd2
) : AdapterWithCallbacks(creationContext, appServices, adAdapterCallbackDispatcher) {

    protected val testMode = creationContext.common.state

    init {
        // Unlike the banner adapter, the name is compared as it is, so only the exact lowercase
        // "kidoz" turns strict mode off.
        when (networkName) {
            "kidoz" ->
                adapterSettings.strictMode = false
        }
    }

    override fun onPrepareAd(activity: Activity) {
        if (staticIntegration) {
            AdAdapterParamsFactory.setupStaticIntegration(networkName, testMode, appServices)
        }
        appServices.taskExecutorService.scope.launch {
            ExternalAdInitializer.initializeAndExecute(
                activity,
                proxy,
                networkName,
                AdAdapterParamsFactory.createParams(networkName, testMode, appServices.legislationService),
                appServices.legislationService,
                callback
            ) { proxy.presentAd(activity, callback) }
        }
    }


    /**
     * Showing is fully delegated; this adapter adds no readiness check of its own.
     */
    override fun performShow(activity: Activity) {
        proxy.show(activity)
    }

    /**
     * Unlike the banner settings, no app key, priority or format is set here.
     */
    override fun getAdSettings(): AdSettings {
        return AdSettings.Builder()
            .setNetworkName(networkName)
            .setAdUnitConfig(state.common.adUnit.config)
            .setTestMode(testMode)
            .apply {
                if (staticIntegration) {
                    setExtras(AdAdapterParamsFactory.createExtras(networkName))
                    setStaticIntegration(true)
                }
            }
            .build()
    }

    override fun getFilterReason(): AdAdapter.FilterReason? {
        return proxy.getState()?.toFilterReason()
    }

    override fun getExtras(): Map<String, Any> {
        // Request metadata is appended to the inherited extras. On a shared key the metadata value
        // wins, so {a=1} + {a=2} gives {a=2}. A null context or null metadata adds nothing.
        return super.getExtras() + (requestContext?.getMetadata() ?: emptyMap())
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
