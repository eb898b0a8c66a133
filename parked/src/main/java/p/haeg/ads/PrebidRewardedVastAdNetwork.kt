/*
 * Adapts Prebid rewarded VAST ads, building a request that names two Prebid classes as
 * dependencies and supplying a handler that pulls out the end-card dialog. The companion object
 * holds rewardedConfig and adViewRef, which every instance shares. The constructor loads the
 * config before calling initialize. onAdLoaded looks for the WebView. onAdDisplayed looks for the
 * InterstitialVideo result in a coroutine, posts its data and stores its holder.
 * extractEndCardDialog then uses that holder once and clears it, and onDestroy clears it as well.
 */
package p.haeg.ads

import android.app.Activity
import android.app.Dialog
import android.webkit.WebView

import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

import java.lang.ref.WeakReference

import kotlinx.coroutines.launch

import org.prebid.mobile.rendering.interstitial.AdInterstitialDialog
import org.prebid.mobile.rendering.views.interstitial.InterstitialVideo

/**
 * The getHandler lambda calls the companion function, so it reads the shared config and view
 * reference at the moment it is invoked.
 */
class PrebidRewardedVastAdNetwork(adNetworkParams : AdNetworkParams) : RewardedAdapterBase(
    adNetworkParams = adNetworkParams,
    adNetworkRequest = AdNetworkRequest(
        FeaturesParams(
            requestType = adNetworkParams.getEventBus(),
            adSdk = adNetworkParams.getCoroutineScope(),
            adSdkClass = AdSdk.PREBID,
            dependencies = listOf(
                "org.prebid.mobile.rendering.interstitial.AdInterstitialDialog",
                "org.prebid.mobile.rendering.views.interstitial.InterstitialVideo"
            ),
            adFormat = AdFormat.REWARDED,
            performanceTypes = adNetworkParams.getMediatorExtraData().getMediatorSdk(),
            customPerformanceKeys = adNetworkParams.getMediatorExtraData().getMediatorVersion(),
            AdRequest(
                AdRequestData(
                    AdSdk.PREBID, AdFormat.REWARDED,
                    AdDataType.VAST, adNetworkParams.getCoroutineScope(),
                    AdObjectType.PREBID_REWARDED_VAST_EXOPLAYER
                )
            ),
            getHandler = { extractEndCardDialog() }
        )
    ), false
) {

    // Shared across instances: the most recent loadRewardedConfig and the most recent displayed ad
    // decide what extraction uses.
    companion object {
        private var rewardedConfig: RewardedAdConfig? = null
        private var adViewRef: WeakReference<Any>? = null

        /**
         * Returns null when the Prebid dialog class is absent at runtime. Otherwise it consumes
         * adViewRef, so a second call passes a null view.
         */
        private fun extractEndCardDialog(): Dialog? {
            if (!ClassChecker.isClassAvailable("org.prebid.mobile.rendering.interstitial.AdInterstitialDialog")) return null
            return EndCardDialogFactory.extract(
                AdObjectType.PREBID_REWARDED_VAST_DIALOG_END_CARD,
                AdInterstitialDialog::class.java,
                adViewRef?.get(),
                rewardedConfig?.getVastDetails()?.getVastMD()
            ).also {
                adViewRef?.clear()
                adViewRef = null
            }
        }
    }

    // rewardedConfig is assigned before initialize runs.
    init {
        loadRewardedConfig()
        initialize(
            adNetworkParams.getAdObject(),
            adNetworkParams.getMediatorExtraData(), null
        )
    }

    private fun loadRewardedConfig() {
        // The cast requires the registry to hold a RewardedAdConfig for Prebid rewarded ads.
        rewardedConfig =
            AdManagerRegistry.getInstance().getConfig(
                AdSdk.PREBID,
                AdFormat.REWARDED
            ) as RewardedAdConfig
    }

    override fun onActivityChanged(activity: Activity?) {
    }

    // Reloads the shared config so later WebView and dialog extractions use the updated details.
    override fun onConfigChanged() {
        super.onConfigChanged()
        loadRewardedConfig()
    }

    override fun getVerificationStatus(): VerificationStatus {
        return VerificationStatus.DO_NOT_WAIT
    }

    override fun onAdLoaded(adObject: Any?) {
        super.onAdLoaded(adObject)
        // Runs the WebView search only when WebView details exist in the config, handing any match
        // to webViewHandler.
        rewardedConfig?.getWebViewDetails()?.apply {
            EndCardDialogFactory.extractWithCallback(
                AdObjectType.PREBID_REWARDED_VAST_WEBVIEW,
                WebView::class.java,
                adObject,
                getVastMD(),
                webViewHandler::onWebViewFound
            )
        }
    }

    override fun onAdDisplayed(adObject: Any?) {
        setMediatorNetwork(getAdNetworkParams().getMediatorExtraData().getMediatorNetwork())
        getEventBus().post(AdEventType.ON_AD_DISPLAYED, adObject)
        // Checks that the class exists so the InterstitialVideo class reference below is only used
        // when Prebid provides it.
        if (ClassChecker.isClassAvailable("org.prebid.mobile.rendering.views.interstitial.InterstitialVideo")) {
            rewardedConfig?.getVastDetails()?.let { details ->
                getAdNetworkParams().getCoroutineScope().launch {
                    EndCardDialogFactory.extractResult(
                        AdObjectType.PREBID_REWARDED_VAST_DIALOG,
                        InterstitialVideo::class.java,
                        adObject,
                        details.getVastMD()
                    )?.let {
                        getEventBus().post(AdEventType.ON_AD_PLAYER_DATA_READY, it.getData())
                        getEventBus().post(AdEventType.ON_AD_DIALOG_DISPLAYED, it.getData())
                        // Kept weakly so the holder is not held alive, and read by
                        // extractEndCardDialog.
                        adViewRef = WeakReference(it.getHolder())
                    }
                }
            }
        }
    }

    // Wraps the loaded object in a Prebid adapter tagged as a rewarded VAST format, reusing the
    // request's dependency list.
    override fun prepareAd(adObject: Any?, adWrapperListener: AdListener?) {
        adAdapter = PrebidBannerAdapter(
            WelvaTiaHolder(adObject),
            getAdNetworkRequest()?.featuresParams?.dependencies,
            AdNetworkParamsWrapper(getAdNetworkParams()),
            adWrapperListener,
            AdFormatType.REWARDED_AD_VAST,
            getEventBus()
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        adViewRef?.clear()
        adViewRef = null
    }
}
