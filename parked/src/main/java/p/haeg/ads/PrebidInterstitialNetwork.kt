/*
 * Adapts Prebid interstitial ads to the base adapter. The request is built for the interstitial
 * format with AdActivity as the display activity, and verification starts as soon as the object is
 * created. Player and network configuration come from a PlayerConfigProvider, which is released
 * together with the adapter. When an ad loads, its MRAID WebView is located and handed to the
 * block checker.
 */
package p.haeg.ads

import android.webkit.WebView
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class PrebidInterstitialNetwork(
    adNetworkParams: AdNetworkParams,
) : BaseAdAdapter(
    adNetworkParams,
    AdNetworkRequest(
        FeaturesParams(
            adNetworkParams.eventBus,
            adNetworkParams.coroutineScope,
            AdSdk.PREBID,
            listOf("com.google.android.gms.ads.AdActivity"),
            AdFormat.INTERSTITIAL,
            adNetworkParams.mediatorExtraData.mediatorSdk,
            adNetworkParams.mediatorExtraData.segmentId,
            ExtraDataHolder()
        )
    ),
    false
), PlayerConfigSource {

    /**
     * Serves both getPlayerConfig and getAdNetworkConfig, and is freed by releaseAdapter().
     */
    private val playerConfigs = PlayerConfigProvider(adNetworkParams)

    init {
        startVerification(
            adNetworkParams.adObject,
            adNetworkParams.mediatorExtraData,
            null,
            VerificationConfig()
        )
        // Metadata is extracted once, at construction. A null extractor passes null.
        viewabilitySDKHandlerBanner.setMetaData(adNetworkParams.metaDataExtractor?.extract())
    }

    fun releaseAdapter() {
        playerConfigs.release()
    }

    override fun getPlayerConfig(adDataType: AdDataType, playerConfigOwner: PlayerConfigOwner): RefPlayerConfigBase? {
        return playerConfigs.getPlayerConfig(adDataType, playerConfigOwner)
    }

    override fun release() {
        // Base release runs before the config provider is freed.
        super.release()
        releaseAdapter()
    }

    override fun getAdNetworkConfig(): AdNetworkConfig2 {
        return playerConfigs.getAdNetworkConfig()
    }


    override fun setupAdOnAdUnit(bannerAdUnit: Any?, adListener: AdListener?) {

        // adWrapper is replaced on each call and becomes null when there is no in-app bidding SDK.
        // The cast requires metaDataExtractor to be a PrebidMetaDataExtractor and throws
        // otherwise.
        adWrapper = adNetworkParams.inAppBidding?.let { adSdk ->
            PrebidBannerAdapter(
                adSdk,
                adNetworkRequest?.featuresParams?.adsNetworkDisplayActivities,
                adNetworkParams.metaDataExtractor as PrebidMetaDataExtractor,
                adListener,
                null,
                eventBus
            )

        }

    }


    override fun onAdLoaded(ad: Any?) {
        super.onAdLoaded(ad)

        // super.onAdLoaded runs first. The WebView search runs only when network details exist,
        // and the object found for PREBID_GAM_INTERSTITIAL_MRAID_WEBVIEW is cast to WebView and
        // inspected.
        getAdNetworkConfig().adNetworksDetails?.let { adNetworkDetails ->
            EndCardDialogFactory.findObject(
                AdObjectType.PREBID_GAM_INTERSTITIAL_MRAID_WEBVIEW,
                WebView::class.java,
                ad,
                adNetworkDetails.getMd()
            ) { args ->
                blockChecker.inspect(args as WebView)
            }
        }
    }

}
