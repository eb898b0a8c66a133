/*
 * Adapts an external InterstitialAdapter proxy to the AdAdapter lifecycle. onPrepareAd hands the
 * proxy, partner name, consent config and callback to ExternalAdapterCommons.initializeAndExecute,
 * whose block asks the proxy to present. The proxy reports back through callback, which maps load,
 * show and failure events onto the base invoke methods. Static integrations first cache the
 * partner's IBA status in IbaConsentManager, which adapterInfo later reads.
 */
package ad.external

import ad.adapter.AdAdapter.AdapterFilterReason
import ad.adapter.CreationContext
import ad.adapter.toFilterReason
import ads.adapter2.AdAdapter
import adapters.AdListener
import adapters.InterstitialAdapter
import ads.errors.AdRequestError
import ads.errors.AdShowError
import ads.events.AdEventListener
import adapter.filter.AdapterFilterContext
import adapter.filter.adapterFilterContext
import android.app.Activity
import app.ads2.AppService
import kotlinx.coroutines.launch

internal open class ExternalRewardedAdapter(
    creationContext: CreationContext,
    appServices: AppService,
    adAdapterCallbackDispatcher: AdEventListener,
    private val staticIntegration: Boolean,
    protected val proxy: InterstitialAdapter
) : AdAdapter(creationContext, appServices, adAdapterCallbackDispatcher) {

    protected val ibaPlacement: Boolean = creationContext.common.isIba
    /**
     * The same listener is given to initialization and to present, so an override here redirects
     * every proxy event.
     */
    open val callback: AdListener = object : AdListener {
        // This overload carries an AdRequestError and reports a failed load.
        override fun onAdLoaded(error: AdRequestError) {
            invokeAdLoadFailed(error)
        }

        override fun onAdLoaded() = invokeAdLoaded()

        override fun onAdShown() = invokeAdShownCallback()

        override fun onAdFailed(error: AdShowError) {
            invokeAdShowFailed(error)
        }
    }

    init {
        // Filtering is turned off for the kidoz network.
        if (adapterName == "kidoz") filterConfig.testVerifySdk = false
    }

    override fun onPrepareAd(activity: Activity) {

        // The status is computed only while the partner is still IBA_NOT_SET, so later placements
        // keep the first result.
        if (staticIntegration) {
            IbaConsentManager.initIbaStatus(partnerName, ibaPlacement, appServices)
        }

        // onPrepareAd returns before loading finishes; outcomes arrive only through callback.
        appServices.taskExecutorService.scope.launch {
            ExternalAdapterCommons.initializeAndExecute(
                activity.applicationContext,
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

    override fun showInActivity(activity: Activity) {
        proxy.show(activity)
    }

    override fun cleanupAdapter() {
        proxy.reset()
    }

    override val adapterInfo: AdapterFilterContext
        get() = adapterFilterContext {
            setProviderNetwork(partnerName)
            setAdUnit(dataCollector.common.adUnit.unitId)
            setIbaAdapter(ibaPlacement)

            if (staticIntegration) {
                // Omitted when initIbaStatus has not run for this partner.
                IbaConsentManager.getIbaSetting(partnerName)?.let { setAdapterIbaStatus(it) }
                setStaticIntegration(staticIntegration)
            }
        }

    override fun getFilterReason(): AdapterFilterReason? {
        // Null when the proxy has no adState.
        return proxy.adState?.toFilterReason()
    }
}
