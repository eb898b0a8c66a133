/*
 * Builds a banner adapter for AdSdk.AMAZON. The constructor hands BaseAdAdapter a request made
 * from the params' event bus, scope and mediator data. The init block loads the banner config
 * before initialising, so createAdWrapper can pass that config to the wrapper it creates.
 */
package p.haeg.ads

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class AmazonBannerAdapter(adNetworkParams: AdNetworkParams) : BaseAdAdapter(
    adNetworkParams,
    AdNetworkRequest(
        FeaturesParams(
            adNetworkParams.eventBus,
            adNetworkParams.scope,
            AdSdk.AMAZON,
            listOf(),
            AdFormat.BANNER,
            adNetworkParams.mediatorExtraData.mediatorSdk,
            adNetworkParams.mediatorExtraData.mediatorId,
            ExtraDataHolder()
        )
    ),
    false
) {

    private lateinit var config: AmazonBannerConfig

    init {
        loadConfig()
        initAdapter(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null, AdTrackingOptions())
    }

    fun loadConfig() {
        // The cast throws if the registry holds a config of another type for this SDK and format.
        config = AdManagerRegistry.getInstance().getConfig(AdSdk.AMAZON, AdFormat.BANNER) as AmazonBannerConfig
    }

    override fun createAdWrapper(ad: Any?, adListener: AdListener?) {
        adWrapper = AmazonBannerWrapper(
            adListener,
            networkParams.adObject,
            eventBus,
            networkParams.scope,
            config
        )
    }
}
