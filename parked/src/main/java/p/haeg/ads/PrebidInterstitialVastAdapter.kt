/*
 * Handles Prebid interstitial VAST ads as an ad network adapter. Its request declares the
 * interstitial format, one display activity class and the mediator SDK and ad unit, and the
 * adapter cannot be shared by several networks. Player and network config come from a
 * PlayerConfigProvider, which is reset after the base release. On load, the adapter builds the ad
 * view and, when the network config has details, sets up an end-card lookup for the VAST web view
 * that attaches the found view. setAdInfo wraps the bidding object in a PrebidBannerAdapter, and
 * verification never waits.
 */
package p.haeg.ads

import android.webkit.WebView
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.configuration.model.adnetworks.player.RefPlayerConfigBase
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

internal class PrebidInterstitialVastAdapter(
    adNetworkParams: AdNetworkParams
) : AdNetworkAdapter(
    adNetworkParams,
    AdNetworkRequest(
        FeaturesParams(
            adNetworkParams.eventBus,
            adNetworkParams.coroutineScope,
            AdSdk.PREBID,
            listOf("com.google.android.gms.ads.AdActivity"),
            AdFormat.INTERSTITIAL,
            adNetworkParams.mediatorExtraData.mediatorSdk,
            adNetworkParams.mediatorExtraData.adUnitId,
            ExtraDataHolder()
        )
    ), canBeUsedByMultipleNetworks = false
), PlayerConfigSource {

    private val playerConfigProvider = PlayerConfigProvider(adNetworkParams)

    fun resetPlayerConfig() {
        playerConfigProvider.reset()
    }

    /**
     * Runs after playerConfigProvider is initialized because it is declared later; the ad object
     * may be null when no metadata extractor is returned.
     */
    init {
        initAdInfo(adNetworkParams.ad, adNetworkParams.mediatorExtraData, null)
        adContextInfo.setAdObject(adNetworkParams.metaDataExtractor()?.adObject())
    }

    override fun getPlayerConfig(
        adDataType: AdDataType,
        playerConfigOwner: PlayerConfigOwner,
    ): RefPlayerConfigBase? {
        return playerConfigProvider.getPlayerConfig(adDataType, playerConfigOwner)
    }

    override fun release() {
        super.release()
        // The provider is reset only after the base release has finished.
        resetPlayerConfig()
    }

    override fun getAdNetworkConfig(): AdNetworkConfig2 {
        return playerConfigProvider.getAdNetworkConfig()
    }

    override fun getVerificationStatus(): VerificationStatus {
        // Display handling does not wait for any verification step.
        return VerificationStatus.DO_NOT_WAIT
    }

    override fun onAdLoaded(params: Any?) {
        // The base class receives a view built from the ad instance, not the raw load params.
        super.onAdLoaded(AdViewFactory.createView(adInstance()))
        // The end-card lookup is set up only when the config has details, and each view it finds
        // is attached to the ad descriptor.
        getAdNetworkConfig().details()?.let {
            EndCardDialogFactory.create(
                ViewSearchType.PREBID_GAM_INTERSTITIAL_VAST_WEBVIEW,
                WebView::class.java,
                params,
                it.vastMD
            ) { view -> adDescriptor.attachView(view) }
        }
    }

    override fun setAdInfo(params: Any?, adInfo: AdInfo2?) {
        // Leaves bannerAdapter null when the ad has no in-app bidding object; the cast throws if
        // the metadata extractor is not a BidAdapterBase.
        bannerAdapter = adInstance().inAppBidding()?.let {
            PrebidBannerAdapter(
                inAppBidding = it,
                classNameList = adNetworkRequest()?.featuresParams()?.displayActivityClassNameList,
                dataExtractor = adInstance().metaDataExtractor() as BidAdapterBase,
                mediatorExtraData = adInfo,
                nativeFormatClass = AdFormatType.INTERSTITIAL_VAST,
                eventBus = eventBus()
            )
        }
    }

    override fun onAdDisplayed(listener: Any?) {
        handleDisplayed(listener)
    }

}
