/*
 * Handles Bigo rewarded ads. The companion builds a request whose features carry the registered
 * activity class names and a VAST player data holder, and init loads the rewarded config before
 * calling initAd. createAd installs a BigoRewardedAdHandler only when the ad, info, extractor and
 * config are all present. On each activity start the adapter dispatches ON_AD_PLAYER_DATA_READY
 * and reports a display interaction built from the tracked ad data.
 */
package p.haeg.ads

import android.app.Activity
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

class BigoRewardedAdapter2(adNetworkParams: AdNetworkParams) :
    AdNetworkAdapter(adNetworkParams, BigoRewardedAdapter2.createAdParams(adNetworkParams), false) {

    private var rewardedConfig: BigoRewardedConfig? = null

    init {
        loadRewardedConfig()
        initAd(adNetworkParams.adObject, adNetworkParams.mediatorExtraData, null)
    }

    private fun loadRewardedConfig() {
        rewardedConfig =
            AdManagerRegistry.getInstance()
                .getConfig(AdSdk.BIGO_ADS, AdFormat.REWARDED) as? BigoRewardedConfig
    }

    /**
     * Any missing input ends the call silently. A null rewardedConfig, including one whose
     * registry entry had another type, means no handler is created.
     */
    override fun createAd(ad: Any?, adInfo: AdInfo?) {
        if (ad == null) return
        if (adInfo == null) return
        val adapter = params().metaDataExtractor as? AdAdapterBase<Any> ?: return
        if (rewardedConfig == null) return
        adDataHandler = BigoRewardedAdHandler(
            ad, adNetworkRequest()?.featuresParams()
                ?.activityClassNames(), AdFormat.REWARDED, adInfo, adapter, eventDispatcher()
        )
    }

    companion object {

        /**
         * The player data is typed VAST with PlayerConfigOwner.AD, and the object type's name is
         * passed alongside the type itself.
         */
        fun createRewardedMedia(adNetworkParams: AdNetworkParams): PlayerExtraDataHolder {
            val adObjectType = AdObjectType.BIGO_REWARDED_MEDIA
            return PlayerExtraDataHolder(
                AdRequestData(
                    AdSdk.BIGO_ADS, AdFormat.REWARDED, AdDataType.VAST, adNetworkParams.coroutineScope,
                    adObjectType, ti.h1_2.a(), ti.h1_2.c(),
                    adObjectType.name, PlayerConfigOwner.AD
                )
            )
        }

        fun createAdParams(adNetworkParams: AdNetworkParams) =
            AdNetworkRequest(
                FeaturesParams(
                    adNetworkParams.eventDispatcher,
                    adNetworkParams.coroutineScope,
                    AdSdk.BIGO_ADS,
                    BigoRewardedActivityRegistry.getMraidActivityClasses(),
                    AdFormat.REWARDED,
                    adNetworkParams.mediatorExtraData.mediatorSdk,
                    adNetworkParams.mediatorExtraData.adUnitId,
                    createRewardedMedia(adNetworkParams)
                )
            )
    }

    override fun onActivityStarted(activity: Activity?) {
        super.onActivityStarted(activity)
        // The event is dispatched even for a null activity; only the display report is skipped
        // then.
        eventDispatcher().dispatch(AdEvent2.ON_AD_PLAYER_DATA_READY, activity)
        activity.reportDisplayed()
    }

    /**
     * The receiver is the started activity. getMd() falls back to 13 when the config or its
     * details are missing. Tracked ad data, if present, is tagged VAST before the report.
     */
    private fun Any?.reportDisplayed() {
        if (this == null) return
        interactionReporter().report(
            AdInteractionEvent(
                params().coroutineScope,
                AdObjectType.BIGO_REWARDED_WV,
                this,
                rewardedConfig?.adNetworksDetails()?.getMd() ?: 13,
                adTracker,
                BigoRewardedAdapter2::class.java,
                "onAdDisplayed",
                adDataTracker?.adData()?.apply {
                    vastType = AdDataType.VAST
                }
            )
        )
    }

    override fun getVerificationStatus(): VerificationStatus {
        // Returned unconditionally, whatever the ad state.
        return VerificationStatus.DO_NOT_WAIT
    }

    override fun onAdShown(ad: Any?) {
        // Shown ads go straight to handleAd with no extra checks.
        handleAd(ad)
    }

    override fun reset() {
        super.reset()
        loadRewardedConfig()
    }
}
