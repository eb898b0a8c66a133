/*
 * Adapts rewarded ads from the BIGO_ADS SDK. It builds an AdNetworkRequest with an MRAID player
 * config and holds an optional rewarded config from AdManagerRegistry. loadPlayer creates a
 * BigoRewardedPlayer only when that config is present. Load, display and activity-display
 * callbacks each send the ad object to the web-view extractor, tagged with the callback's name.
 * The activity-display callback also posts ON_AD_PLAYER_DATA_READY. The config is read before
 * initAd runs and is read again in resumeTracking.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import ti.h1_2

class BigoRewardedAdapter(
    adNetworkParams: AdNetworkParams
) : BaseAdAdapter(adNetworkParams, createAdapter(adNetworkParams), false) {
    /**
     * loadPlayer and reportEvent both read this config, and it is replaced each time initConfig
     * runs.
     */
    private var bigoConfig: BigoRewardedConfig? = null

    init {
        // The config is read before initAd so that it is already set for anything that runs during
        // initialisation.
        initConfig()
        super.initAd(adNetworkParams.adObject(), adNetworkParams.mediatorExtraData, null, null)
    }

    private fun initConfig() {
        // The safe cast leaves bigoConfig null if the registry has no config of this type.
        bigoConfig = AdManagerRegistry.getInstance()
            .getConfig(AdSdk.BIGO_ADS, AdFormat.REWARDED) as? BigoRewardedConfig
    }

    override fun loadPlayer(data: Any?, info: AdInfo2?) {
        if (data == null) return
        val adInfo = info ?: return
        val adInstance = adData().adInstance() as? AdAdapterBase ?: return
        // Without a config the player is not built, and any earlier player stays in place.
        if (bigoConfig != null) {
            player =
                BigoRewardedPlayer(
                    data,
                    adNetworkRequest()?.config()?.displayActivityClassNameList,
                    AdFormat.REWARDED,
                    adInfo,
                    adInstance,
                    eventBus()
                )
        }
    }

    override fun onAdActivityDisplayed(activity: Activity?) {
        super.onAdActivityDisplayed(activity)
        eventBus().post(AdSdkEvent.ON_AD_PLAYER_DATA_READY, activity)
        reportEvent(activity, "onAdActivityDisplayed")
    }

    override fun resumeTracking() {
        super.resumeTracking()
        // The config is fetched again here, so a config registered after construction, or changed
        // since then, is picked up when tracking resumes.
        initConfig()
    }

    override fun onAdLoaded(ad: Any?) {
        super.onAdLoaded(ad)
        reportEvent(ad, "onAdLoaded")
    }

    override fun onAdDisplayed(ad: Any?) {
        super.onAdDisplayed(ad)
        reportEvent(ad, "onAdDisplayed")
    }

    /**
     * Sends the ad to the web-view extractor. The method name is recorded so that events can be
     * told apart. A null ad is skipped.
     */
    private fun reportEvent(ad: Any?, extractorMethodName: String) {
        ad ?: return

        webViewExtractor().extract(
            AdEvent(
                coroutineScope = adData().scope(), objectType = AdObjectType.BIGO_REWARDED_WV,
                genericFormat = bigoConfig?.genericDetails()?.md ?: 7,
                viewAbilityUtils = blockChecker, adObject = ad, className = BigoRewardedAdapter::class.java, method = extractorMethodName,
                videoViewabilityTracker = viewabilityTracker?.adData()?.apply { setDataType(AdDataType.MRAID) },
            ) { _ -> }
        )
    }

    companion object {
        private fun buildPlayerConfig(
            adNetworkParams: AdNetworkParams
        ): BigoPlayerConfig {
            // No poller params are set here. The tag is the enum name of the media object type.
            return BigoPlayerConfig(
                baseRequest = AdRequestData(
                    adSdk = AdSdk.BIGO_ADS,
                    adFormat = AdFormat.REWARDED,
                    adDataType = AdDataType.MRAID,
                    scope = adNetworkParams.coroutineScope(),
                    adObjectType = AdObjectType.BIGO_REWARDED_MEDIA,
                    executionContext = h1_2.a(),
                    dispatcher = h1_2.c(),
                    tag = AdObjectType.BIGO_REWARDED_MEDIA.name,
                    playerConfigOwner = PlayerConfigOwner.AD
                )
            )
        }

        /**
         * This runs in the constructor's superclass argument, so it uses only adNetworkParams. The
         * display activity names come from BigoActivityNames.
         */
        private fun createAdapter(
            adNetworkParams: AdNetworkParams
        ): AdNetworkRequest = AdNetworkRequest(
            FeaturesParams(
                eventBus = adNetworkParams.eventBus(),
                scope = adNetworkParams.coroutineScope(),
                sdk = AdSdk.BIGO_ADS,
                displayActivityClassNameList = BigoActivityNames.classNames(),
                adFormat = AdFormat.REWARDED,
                mediatorSdk = adNetworkParams.mediatorExtraData.mediatorSdk,
                waterfallMediatorAdUnitId = adNetworkParams.mediatorExtraData
                    .mediatorAdUnitId(),
                playerConfig = buildPlayerConfig(adNetworkParams)
            )
        )
    }
}
