/*
 * Connects an AdMob banner to the shared adapter base. The companion builds the AdNetworkRequest
 * handed to the superclass, and the init block loads the registry config and then calls initAd
 * with the mediator data. createAd installs an AdMobBannerAdHandler. getJsonData passes that
 * handler's pending data to the tracker before returning its extracted JSON.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject

class AdMobBannerAdapter(adNetworkParams: AdNetworkParams) :
    BaseAdNetworkAdapter(adNetworkParams, createAdParams(adNetworkParams), true) {

    private var bannerConfig: AdMobBannerConfig? = null

    init {
        // The config is loaded before initAd so it is already resolved when initAd runs. The safe
        // cast leaves it null if the registry returns null or a config of another type.
        loadBannerConfig()
        initAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    private fun loadBannerConfig() {
        bannerConfig =
            AdManagerRegistry.getInstance().getConfig(AdSdk.ADMOB, AdFormat.BANNER) as? AdMobBannerConfig
    }

    override fun createAd(adObject: Any?, adInfo: AdInfo?) {
        // Without AdInfo no handler is built and adDataHandler keeps its current value.
        if (adInfo == null) return
        // Exceptions from the cast or the handler constructor are logged, not thrown; a null
        // metaDataExtractor fails the non-null cast this way.
        try {
            adDataHandler = AdMobBannerAdHandler(
                adObject,
                adInfo,
                params().isVerificationEnabled,
                params().metaDataExtractor as AdAdapterBase<Any>
            )
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    override fun reset() {
        super.reset()
        // The config is reloaded after the base reset so it reflects the registry at that moment.
        loadBannerConfig()
    }

    companion object {
        /**
         * The features use an empty activity class list and a fresh ExtraDataHolder.
         */
        fun createAdParams(adNetworkParams: AdNetworkParams) =
            AdNetworkRequest(
                FeaturesParams(
                    adNetworkParams.eventDispatcher,
                    adNetworkParams.coroutineScope,
                    AdSdk.ADMOB,
                    emptyList(),
                    AdFormat.BANNER,
                    adNetworkParams.mediatorExtraData.mediatorSdk,
                    adNetworkParams.mediatorExtraData.adUnitId,
                    ExtraDataHolder()
                )
            )
    }

    override fun getNativeView(view: Any?): Void? = null

    override fun getJsonData(data: Any): JSONObject? {
        // The result is null when there is no handler or the extracted data is not a JSONObject.
        adDataHandler?.pendingData()?.let {
            adDataTracker?.onDataReceived(it)
        }
        return adDataHandler?.metaDataExtractor()?.getData() as? JSONObject
    }

    override fun getAdData(view: Any?, adContent: String?) = params().metaDataExtractor?.getData()
}
