/*
 * Adapts an external network's view ad (proxy) to ViewAdAdapter. It follows the same flow as the
 * banner and interstitial adapters: optional static setup, then a coroutine that passes the proxy,
 * params and listener to ExternalAdInitializer with a presentAd lambda. View creation, the filter
 * reason and cleanup go straight to the proxy.
 */
package ads.external

import ads.adapter.AdAdapter
import ads.adapter.AdapterContext
import ads.adapter.toFilterReason
import ads.error.AdRequestError
import ads.error.AdShowError
import ads.events.AdEventListener
import ad.view.ViewAdAdapter
import androidx.annotation.RestrictTo
import android.app.Activity
import android.view.View
import app.service2.AppService
import kotlinx.coroutines.launch
import adsettings.AdSettings
import sdk.ads.AdLoadListener
import sdk.ads.ViewAd

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ExternalMrecAdapter(
    creationContext: AdapterContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private val staticIntegration: Boolean,
    private val proxy: ViewAd
) : ViewAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {

    override fun onPrepareAd(activity: Activity) {
        if (staticIntegration) {
            // Test mode is read from state.common.state at each use rather than cached in a field,
            // so each call sees the value current at that moment.
            AdAdapterParamsFactory.setupStaticIntegration(networkName, state.common.state, appServices)
        }
        appServices.taskExecutorService.scope.launch {
            ExternalAdInitializer.initializeAndExecute(
                activity,
                proxy,
                networkName,
                AdAdapterParamsFactory.createParams(
                    networkName,
                    state.common.state,
                    appServices.legislationService
                ),
                appServices.legislationService,
                listener
            ) { proxy.presentAd(activity, listener) }
        }
    }

    /**
     * May return null when the proxy yields no view; that null is passed on unchanged.
     */
    override fun createView(): View? {
        return proxy.show()
    }

    override fun getAdSettings(): AdSettings {
        return AdSettings.Builder()
            .setNetworkName(networkName)
            .setAdUnitConfig(state.common.adUnit.config)
            .setTestMode(state.common.state)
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

    override fun cleanupAdapter2() {
        proxy.destroy()
    }

    /**
     * An inner class, so each listener forwards errors to the adapter that owns it.
     */
    private inner class MrecCallbackListener : AdLoadListener {
        override fun removeListener(error: AdRequestError) {
            this@ExternalMrecAdapter.notifyAdLoadFailed(error)
        }

        override fun addListener(error: AdShowError) {
            this@ExternalMrecAdapter.notifyAdShowFailed(error)
        }
    }

    /**
     * Set during construction, so it exists before onPrepareAd can pass it to the initializer and
     * to presentAd.
     */
    private val listener = MrecCallbackListener()
}
