package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

/**
 * Binds an InMobi banner. The constructor loads the banner config before attachAd, so the field is
 * already resolved (set, or null when no config is registered) when the ad is attached.
 */
class InMobiBannerAdapter : BaseAdNetworkAdapter {

    var inMobiBannerConfig: InMobiBannerConfig? = null

    constructor(adNetworkParams: AdNetworkParams) : super(
        adNetworkParams, networkRequest = create(adNetworkParams), true
    ) {
        loadBannerConfig()
        attachAd(adNetworkParams.ad, adNetworkParams.mediatorExtraData, null)
    }

    fun loadBannerConfig() {
        // The safe cast keeps the config only when the registry returns an InMobiBannerConfig. Any
        // other result, including null, leaves the field null.
        inMobiBannerConfig = AdManagerRegistry.getInstance()
            .getConfig(AdSdk.INMOBI, AdFormat.BANNER)
                as? InMobiBannerConfig
    }

    override fun extractJsonData(data: Any): JSONObject? {
        // Viewability tracking is a side effect of extracting data. It runs on every call, even
        // when no JSONObject comes back.
        adWrapper?.let {
            it.trackingData()?.let { trackingData ->
                viewabilityTracker?.track(trackingData)
            }
        }
        return adWrapper?.adInstance()?.data as? JSONObject
    }

    override fun clearView(view: Any?) = null

    override fun onAdLoaded(ad: Any?) {
        if (adContext.isJsonAd || adWrapper?.adDataType() == AdDataType.JSON) {
            // Either flag marks the ad as JSON before super.onAdLoaded runs, so the base handling
            // already sees it.
            jsonAd = true
        }
        super.onAdLoaded(ad)
    }

    override fun loadAd(ad: Any?, adInfo: AdInfo?) {
        // Without adInfo no wrapper is built, and any earlier adWrapper is kept.
        if (adInfo == null) return
        ClassLookup.runSafely {
            adWrapper = InMobiBannerContract(
                ad,
                adInfo,
                adContext.adContent as? AdAdapterBase<*>
            )
        }
    }

    override fun resolveData(loadedAd: Any?, jsonData: String?): Any? {
        return adContext.adContent?.data
    }

    companion object {
        fun create(adNetworkParams: AdNetworkParams): AdNetworkRequest {
            return AdNetworkRequest(
                FeaturesParams(
                    eventBus = adNetworkParams.eventBus,
                    coroutineScope = adNetworkParams.coroutineScope,
                    adNetwork = AdSdk.INMOBI,
                    settings = emptyList(),
                    adFormat = AdFormat.BANNER,
                    mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                    adUnitId = adNetworkParams.mediatorExtraData.adUnitId,
                    extraDataHolder = ExtraDataHolder()
                )
            )
        }
    }
}
