/*
 * Adapts an IronSource rewarded ad to the shared adapter base. The constructor builds its network
 * request in the companion factory, reads the rewarded config from the registry, then attaches the
 * ad. Loaded and displayed ads go through showWebView, which hands an AdEvent to the webview
 * extractor with an md value taken from the config and the wrapper's config key. rewardedConfig
 * and adWrapper are shared state: loadAd sets the wrapper, resumeTracking refreshes the config,
 * and showWebView reads both.
 */
package p.haeg.ads

import android.app.Activity
import android.webkit.WebView
import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class IronSourceRewardedAdapter : BaseAdAdapter {

    /**
     * Stays null when the registry has no matching config, and showWebView then sends md 0.
     */
    var rewardedConfig: IronSourceRewardedConfig? = null

    constructor(adNetworkParams: AdNetworkParams) : super(
        adNetworkParams, networkRequest = create(adNetworkParams), false
    ) {
        // Loading the config first means the field is already resolved when attachAd runs.
        loadRewardedConfig()
        attachAd(adNetworkParams.ad, adNetworkParams.mediatorExtraData, null, null)
    }

    fun loadRewardedConfig() {
        // The safe cast keeps only an IronSourceRewardedConfig; null or another type leaves the
        // field null, here or on resume.
        rewardedConfig = AdManagerRegistry.getInstance()
            .getConfig(AdSdk.IRONSOURCE, AdFormat.REWARDED)
                as? IronSourceRewardedConfig
    }

    override fun onDisplay(activity: Activity?) {
        super.onDisplay(activity)
        // The display webview event is sent only when an activity is present.
        activity?.let {
            showWebView(activity, "onAdDisplayed")
        }
    }

    override fun resumeTracking() {
        // The config is reloaded on resume, so later showWebView calls read the current md.
        loadRewardedConfig()
    }

    /**
     * Always returns DO_NOT_WAIT, whatever the ad or config state.
     */
    override fun getVerificationStatus(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

    override fun onAdLoaded(ad: Any?) {
        super.onAdLoaded(ad)
        ad?.let {
            try {
                // When the webview loads, the listener reports a verification failure marked
                // AD_VALIDATED_ON_DISPLAY. Any exception is logged, so onAdLoaded never throws
                // after super has run.
                showWebView(it, "onAdLoaded") {
                    // The report is built when the listener fires, so requestId comes from the
                    // wrapper present then, and is null when no wrapper exists.
                    adContext.verificationReporter?.report(
                        AdVerificationFailure(
                            adFormat = AdFormat.REWARDED,
                            adUnitId = adContext.mediatorExtraData.adUnitId,
                            adapterSdkName = adContext.mediatorExtraData.mediationAdapter,
                            adapterId = AdSdk.IRONSOURCE,
                            requestId = adWrapper?.resolveAdData(null),
                            adListener = adContext.ahListener,
                            verificationNotExecuted = DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY
                        )
                    )
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }

    override fun loadAd(ad: Any?, adInfo: AdInfo?) {
        // adInfo is passed to the wrapper as is, even when null, unlike an early return on null.
        try {
            // If construction fails, the error is logged and adWrapper keeps its previous value.
            this.adWrapper = IronSourceRewardedWrapper(
                ad,
                adFormatInfo,
                adInfo,
                adSettings,
                adContext.adContent as? AdAdapterBase<*>,
                adContext.extraParams
            )
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * The ?: 0 covers the whole chain, so with no config, no details or a null lookup result the
     * event carries md 0. The optional listener becomes webViewLoadListener: onAdLoaded supplies
     * one and onDisplay leaves it null.
     */
    fun showWebView(ad: Any, eventType: String, listener: ((WebView?) -> Unit)? = null) {
        webViewExtractor().extract(
            AdEvent(
                coroutineScope = adContext.coroutineScope,
                destination = AdObjectType.IRONSOURCE_REWARDED_WEBVIEW,
                data = ad,
                md = rewardedConfig?.adNetworksDetails?.getActualMd(adWrapper?.configKey(), AdFormat.REWARDED) ?: 0,
                verificationScriptInjector = blockChecker,
                callback = IronSourceRewardedAdapter::class.java,
                eventType = eventType,
                blockListener = viewabilityTracker?.blockListener(),
                webViewLoadListener = listener
            )
        )
    }

    companion object Factory {
        /**
         * Settings come from IronSourceRewardedSettings.getSupportedAdTypes(). The mediator SDK
         * and ad unit id are copied from the mediator extra data, and each request gets a fresh
         * ExtraDataHolder.
         */
        fun create(adNetworkParams: AdNetworkParams): AdNetworkRequest {
            return AdNetworkRequest(
                FeaturesParams(
                    eventBus = adNetworkParams.eventBus,
                    coroutineScope = adNetworkParams.coroutineScope,
                    adNetwork = AdSdk.IRONSOURCE,
                    settings = IronSourceRewardedSettings.getSupportedAdTypes(),
                    adFormat = AdFormat.REWARDED,
                    mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                    adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
                    extraDataHolder = ExtraDataHolder()
                )
            )
        }
    }
}
